/*
 * Tests that SettingActivity starts its four checkboxes from CameraConfig, stores the flipped
 * values in the "qmcx_tracker" preferences when back is tapped, and that MainActivity.loadSettings
 * reads those values back into beautySettings.
 */
package qmcx.meicam.effectsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tracking.CameraConfig;
import qmcx.meicam.effectsdk.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void resetConfig() {
        // CameraConfig.instance is shared by every test in the JVM, so its defaults are restored
        // first to keep the checkbox start states known.
        CameraConfig.instance.resetDefaults();
    }

    /** The four boxes start from the config, are saved on back, and the camera screen reads them back. */
    @Test
    public void savesBoxesThatMainActivityReads() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The defaults are continuePhoto and beauty on, mute and high pixel off.
        assertTrue(activity.continueCheckBox.isChecked());
        assertFalse(activity.muteCheckBox.isChecked());
        assertTrue(activity.beautyCheckBox.isChecked());
        assertFalse(activity.highPixelCheckBox.isChecked());
        assertEquals("1.0", activity.versionText.getText().toString());
        activity.privacyRow.performClick();
        assertEquals(PrivacyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Each click flips one box, so every stored value must be the opposite of its default.
        activity.continueCheckBox.performClick();
        activity.muteCheckBox.performClick();
        activity.beautyCheckBox.performClick();
        activity.highPixelCheckBox.performClick();
        // Back both saves and finishes; no separate save action is needed.
        activity.findViewById(qmcx.com.trackercamera.R.id.Setting_back).performClick();
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("qmcx_tracker", Context.MODE_PRIVATE);
        // The defaults passed to getBoolean are the opposite of the expected values, so a key that
        // was never written fails the check.
        assertFalse(prefs.getBoolean("continuePhoto", true));
        assertTrue(prefs.getBoolean("mute", false));
        assertFalse(prefs.getBoolean("beauty", true));
        // The key is spelled "hightPixel".
        assertTrue(prefs.getBoolean("hightPixel", false));

        // The config is reset again so that whatever loadSettings yields can only come from the
        // stored preferences.
        CameraConfig.instance.resetDefaults();
        // MainActivity.onCreate does not complete on this host yet (initBeautyListView meets a null
        // arSceneEffect), so loadSettings runs on the attached activity with the context onCreate sets.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        // loadSettings needs the context field, which onCreate would normally set.
        main.context = main;
        main.loadSettings();
        assertFalse(main.beautySettings.continuePhoto);
        assertTrue(main.beautySettings.mute);
        assertFalse(main.beautySettings.beauty);
        assertTrue(main.beautySettings.highPixel);
    }
}
