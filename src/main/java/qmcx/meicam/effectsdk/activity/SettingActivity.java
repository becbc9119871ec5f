/*
 * Lets the user switch four camera options held in the CameraConfig instance, and shows a fixed
 * resolution label and the app version. onCreate sets each checkbox from that instance.
 * onBackPressed, which the back button also calls, copies the boxes back into it, stores them in
 * the "qmcx_tracker" preferences and finishes. A privacy row opens PrivacyActivity.
 */
package qmcx.meicam.effectsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tracking.CameraConfig;

import qmcx.com.trackercamera.R;

public class SettingActivity extends Activity {
    public CheckBox highPixelCheckBox;
    public CheckBox muteCheckBox;
    public CheckBox continueCheckBox;
    public CameraConfig settings;
    public CheckBox beautyCheckBox;
    public LinearLayout privacyRow;
    public TextView resolutionText;
    public TextView versionText;

    /**
     * Returns this app's package info, or null after any exception, which is printed.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the default back handling. The in-memory settings are updated first, then saved
     * under the keys as written, "hightPixel" included, with a synchronous commit before finish.
     */
    @Override
    public void onBackPressed() {
        settings.mute=muteCheckBox.isChecked();
        settings.continuePhoto=continueCheckBox.isChecked();
        settings.beauty=beautyCheckBox.isChecked();
        settings.highPixel=highPixelCheckBox.isChecked();
        SharedPreferences.Editor editor=getSharedPreferences("qmcx_tracker",MODE_PRIVATE).edit();
        editor.putBoolean("hightPixel",settings.highPixel);
        editor.putBoolean("continuePhoto",settings.continuePhoto);
        editor.putBoolean("mute",settings.mute);
        editor.putBoolean("beauty",settings.beauty);
        editor.commit();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The checkbox states below come from this object, and onBackPressed writes them back into
        // it.
        settings = CameraConfig.getInstance();
        Button backButton = (Button) findViewById(R.id.Setting_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingActivity.this.onBackPressed();
            }
        });
        resolutionText =(TextView) findViewById(R.id.setting_resolution);
        resolutionText.setText("[18:9]8MP");
        continueCheckBox =(CheckBox) findViewById(R.id.setting_continue);
        continueCheckBox.setChecked(settings.continuePhoto);
        muteCheckBox =(CheckBox) findViewById(R.id.setting_mute);
        muteCheckBox.setChecked(settings.mute);
        beautyCheckBox =(CheckBox) findViewById(R.id.setting_beauty);
        beautyCheckBox.setChecked(settings.beauty);
        privacyRow = (LinearLayout) findViewById(R.id.setting_privacy);
        privacyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });
        highPixelCheckBox =(CheckBox) findViewById(R.id.setting_high_pixel);
        highPixelCheckBox.setChecked(settings.highPixel);
        versionText=(TextView) findViewById(R.id.setting_versions);
        PackageInfo info = getPackageInfo(this);
        // versionName is the version name declared for this package.
        versionText.setText(info.versionName);
     }
}
