/*
 * Tests PrivacyActivity, which shows the privacy text from an asset in a WebView and closes on
 * back, and checks that the settings screen's privacy row opens it.
 */
package qmcx.meicam.effectsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import qmcx.com.trackercamera.R;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    /** The page loads the asset named by privacy_file_name, which exists; back closes it. */
    @Test
    public void loadsPrivacyAssetAndBackCloses() throws Exception {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        String name = activity.getString(R.string.privacy_file_name);
        assertEquals("file:///android_asset/" + name, shadowOf(activity.webView).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open(name)) {
            // Reading at least one byte shows the asset is packaged and not empty.
            assertTrue(in.read() != -1);
        }
        activity.findViewById(R.id.Privacy_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsPrivacyRowOpensIt() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The row opens PrivacyActivity through a plain startActivity, which the shadow records as
        // the next started activity.
        settings.findViewById(R.id.setting_privacy).performClick();
        assertEquals(PrivacyActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
