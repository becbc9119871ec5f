/*
 * Decides what a launch shows, using the shared preferences file "qmcx_tracker". When the saved
 * version name differs from the installed one, onStart fills the ViewPager with three full-screen
 * images, and the experience button on the last page leads to the privacy popup or straight to
 * BrowseActivity. When the versions match, an accepted privacy flag opens BrowseActivity after one
 * second; otherwise the popup appears. Choices made here are written to preferences only in
 * onDestroy, which openBrowseDelayed reaches by finishing the activity.
 */
package qmcx.meicam.effectsdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.preview.PreviewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import qmcx.com.trackercamera.R;
import qmcx.meicam.effectsdk.activity.BrowseActivity;
import qmcx.meicam.effectsdk.activity.PrivacyActivity;

/**主界面*/
public class InitActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * The array length sets both the page count and the last page index: with three images the
     * valid pages are 0 to 2, and page 2 shows the experience button.
     */
    public static final int[] whatsNewImages = {R.drawable.whatsnew_00,
            R.drawable.whatsnew_01, R.drawable.whatsnew_02};

    public static final String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
    };
    public SharedPreferences sharedPreferences;
    public ViewPager viewPager;//滑动容器
    public PopupWindow privacyPopupWindow = null;//隐私申明界面容器
    public int currentPage;
    public PreviewPagerAdapter pagerAdapter;
    /**
     * Set by the popup's accept button; onDestroy turns it into the saved "privacy" flag.
     */
    public boolean isAcceptPrivacy = false;
    public String appVersionName;
    /**
     * Set by the experience button; onDestroy then saves appVersionName, so the what's-new pages
     * are skipped on the next launch with the same version.
     */
    public boolean needSaveVer = false;
    public List<View> pagerList;
    public Button experience;

    public void CreatPrivacyPopupWnd(View parentView) {

        // PopupWnd - 灰化背景
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dimming uses half alpha on the window plus FLAG_DIM_BEHIND; dismissPrivacyPopup restores
        // both.
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // view 实例化
        View view = LayoutInflater.from(this).inflate(R.layout.popup_privacy, null);
        privacyPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button button = view.findViewById(R.id.privacy_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss隐私申明界面
                dismissPrivacyPopup();
                // Declining closes the activity without setting the accepted flag, so the popup
                // returns on the next launch.
                finish();
            }
        });
        // 隐私申明同意按钮
        button = view.findViewById(R.id.privacy_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 记录用户同意隐私申明
                isAcceptPrivacy = true;
                // dismiss隐私申明界面
                dismissPrivacyPopup();
                openBrowseDelayed();
            }
        });
        // 隐私申明查看按钮
        TextView textView = view.findViewById(R.id.privacy_go);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 启动隐私申明界面Activity
                Intent intent = new Intent(InitActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });
        privacyPopupWindow.setOutsideTouchable(false);
        privacyPopupWindow.setFocusable(false);
        privacyPopupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }

    public final void dismissPrivacyPopup() {

        privacyPopupWindow.dismiss();
        // Clearing the field lets the null check posted from onStart build a new popup later.
        privacyPopupWindow = null;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Returns null when the package lookup throws, after printing the stack trace.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pi;
    }

    public final boolean loadPrivacyAccepted(){

        // False until an onDestroy has saved an accepted privacy notice.
        return  sharedPreferences.getBoolean("privacy", false);
    }

    public final void setCurrentPage(int page){

        // Out-of-range pages and repeats are ignored: with three images, 3 and -1 are dropped, and
        // 2 is stored as the last page.
        if(page < 0 || page > whatsNewImages.length-1 || currentPage == page){
            return;
        }
        else{
            currentPage = page;
        }
    }

    public final void openBrowseDelayed(){

        // The one-second delay runs on a Handler bound to the calling thread's looper. The pager
        // and button are hidden first, then BrowseActivity is started and this activity is
        // finished, which reaches onDestroy and its saves.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                viewPager.setVisibility(View.GONE);
                experience.setVisibility(View.GONE);
                Intent intent = new Intent(InitActivity.this, BrowseActivity.class);
                startActivity(intent);
                InitActivity.this.finish();
            }
        }, 1000);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // Every scroll callback hides the button; it comes back only through
        // onPageScrollStateChanged while on the last page.
        experience.setVisibility(View.GONE);
    }

    // remembers the page index
    @Override
    public void onPageSelected(int page) {
        setCurrentPage(page);
    }

    // shows the experience button on the last page
    @Override
    public void onPageScrollStateChanged(int state) {
        if(currentPage == whatsNewImages.length-1){
            experience.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_init);
        PackageInfo packageInfo = getPackageInfo(this);
        // appVersionName must be set here, before onStart compares it with the saved version.
        appVersionName = packageInfo.versionName;

        experience = findViewById(R.id.Main_Experience);
        experience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One tap only: a second would post another start or stack another popup.
                experience.setEnabled(false);
                needSaveVer = true;
                if (loadPrivacyAccepted()) {
                    openBrowseDelayed();
                } else {
                    CreatPrivacyPopupWnd(getWindow().getDecorView());

                }
            }
        });
        viewPager = findViewById(R.id.Main_Viewpager);


    }

    @Override
    public void onDestroy() {

        if(isAcceptPrivacy){   //【版本验证】-保存是否需要弹出隐私申明的标志

            SharedPreferences.Editor sEditor = sharedPreferences.edit();
            sEditor.putBoolean("privacy", true);
            // commit writes synchronously, so the flags are stored before the activity is gone.
            sEditor.commit();
        }
        if (needSaveVer) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("VersionCode", appVersionName);
            editor.commit();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Whatever the grant results, browsing opens after the delay.
        openBrowseDelayed();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {

        // Preferences are opened here rather than in onCreate; loadPrivacyAccepted and onDestroy
        // rely on onStart having run first.
        sharedPreferences = getSharedPreferences("qmcx_tracker", MODE_PRIVATE);
        // The default "0.0" makes the first launch show the what's-new pages, unless the installed
        // version name is itself "0.0".
        String version = sharedPreferences.getString("VersionCode", "0.0");
        // 【版本验证】- 相同版本打开隐私申明
        if (!version.equals(appVersionName)) { // 如果版本号不同，显示新版本界面
            // Each start in this branch, including a return from another activity, builds a fresh
            // list of image pages and a new adapter.
            pagerList = new ArrayList<>();
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            for (int i = 0; i < whatsNewImages.length; i++) {
                final ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(mParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageResource(whatsNewImages[i]);
                pagerList.add(imageView);
            }

            pagerAdapter = new PreviewPagerAdapter(pagerList);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(this);
            viewPager.invalidate();
        } else {
            // When the versions match the pages are skipped, and an accepted notice goes straight
            // to browsing after the delay.
            if (loadPrivacyAccepted()) {
                openBrowseDelayed();
            } else {
                View parentView = getWindow().getDecorView();
                // Posted so the popup is shown only once the decor view is attached. A PopupWindow
                // cannot be shown before its parent window has a token. Back from the policy page
                // onStart runs again, and the popup already shown stays.
                parentView.post(new Runnable() {
                    @Override
                    public void run() {

                        if (privacyPopupWindow == null) {
                            CreatPrivacyPopupWnd(getWindow().getDecorView());
                        }
                    }
                });
            }

        }
        super.onStart();
    }

}
