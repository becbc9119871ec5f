/*
 * Tests tempactivity: its ttttm button finishes the activity, and its navigation host starts on
 * FirstFragment, with each fragment's button moving to the other one.
 */
package qmcx.meicam.effectsdk;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import qmcx.com.trackercamera.R;

@RunWith(RobolectricTestRunner.class)
public class tempactivityTest {

    @Test
    public void buttonCloses() {
        tempactivity activity = Robolectric.buildActivity(tempactivity.class).setup().get();
        activity.findViewById(R.id.ttttm).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The host shows FirstFragment; each fragment's button navigates to the other. */
    @Test
    public void fragmentsNavigateToEachOtherAndBack() {
        tempactivity activity = Robolectric.buildActivity(tempactivity.class).setup().get();
        assertTrue(shown(activity) instanceof FirstFragment);
        activity.findViewById(R.id.button_first).performClick();
        // Navigation changes are committed through the main looper, so it is idled before the
        // shown fragment is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof SecondFragment);
        activity.findViewById(R.id.button_second).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof FirstFragment);
    }

    /**
     * The outer lookup finds the navigation host fragment, and the shown destination is found in
     * the host's child fragment manager under the same container id.
     */
    private static Fragment shown(tempactivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }
}
