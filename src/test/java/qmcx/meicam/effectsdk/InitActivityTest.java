/*
 * Robolectric tests of InitActivity's launch flow, driven by the "qmcx_tracker" preferences keys
 * "VersionCode" and "privacy". A first launch shows a three-page pager whose last page reveals a
 * start button, and that button opens the privacy popup. Accepting stores both keys and opens
 * BrowseActivity, while declining finishes without storing anything. When the stored version
 * matches, the pager is skipped: the popup appears if privacy is still unaccepted, otherwise
 * BrowseActivity opens. Tests seed the preferences before building the activity and idle the main
 * looper so that posted popups and delayed starts run.
 */
package qmcx.meicam.effectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import qmcx.com.trackercamera.R;
import qmcx.meicam.effectsdk.activity.BrowseActivity;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    /**
     * The same preferences file the app uses. Robolectric gives each test a fresh application, so
     * each test starts with empty preferences.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("qmcx_tracker", Context.MODE_PRIVATE);
    }

    /** The start's job: a first launch shows the what's-new pager of three pages. */
    @Test
    public void firstLaunchShowsWhatsNewPager() {
        // setup() runs create, start and resume, so the pager is already built here.
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.Main_Viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, pager.getVisibility());
    }

    /** Start button only on the last page; it opens the privacy popup; accepting is stored and opens the hub. */
    @Test
    public void lastPageStartAcceptPrivacyOpensBrowse() {
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class).setup();
        InitActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.Main_Viewpager);
        // setCurrentItem without smooth scrolling is followed by an explicit idle scroll-state
        // call so that the activity re-checks the current page.
        pager.setCurrentItem(1, false);
        activity.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        // Page 1 of 0..2 keeps the start button gone, and only page 2, the last, shows it.
        assertEquals(View.GONE, activity.experience.getVisibility());
        pager.setCurrentItem(2, false);
        activity.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(View.VISIBLE, activity.experience.getVisibility());

        activity.experience.performClick();
        assertTrue(activity.privacyPopupWindow.isShowing());
        activity.privacyPopupWindow.getContentView().findViewById(R.id.privacy_ok).performClick();
        // Accepting dismisses the popup and drops the activity's reference to it.
        assertNull(activity.privacyPopupWindow);
        // One second of main-looper time lets the start of BrowseActivity run, so it is delayed or
        // posted.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The preferences are read only after destroy, so writes made at any point up to
        // destruction count.
        controller.destroy();
        assertTrue(prefs().getBoolean("privacy", false));
        // The stored version is the activity's appVersionName, the value later compared to skip
        // the pager.
        assertEquals(activity.appVersionName, prefs().getString("VersionCode", null));
    }

    @Test
    public void decliningFinishesWithoutStoring() {
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class).setup();
        InitActivity activity = controller.get();
        activity.experience.performClick();
        activity.privacyPopupWindow.getContentView().findViewById(R.id.privacy_cancel).performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
        // The key is absent, not just false, so declining writes nothing.
        assertFalse(prefs().contains("privacy"));
    }

    @Test
    public void secondLaunchOfSameVersionSkipsPager() {
        InitActivity first = Robolectric.buildActivity(InitActivity.class).setup().get();
        // The version comes from a real launch so the seeded value matches whatever appVersionName
        // is under test.
        prefs().edit().putString("VersionCode", first.appVersionName).putBoolean("privacy", true).commit();
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        // No adapter means the pager was never set up on this launch.
        assertNull(activity.pagerAdapter);
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(BrowseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Same version, privacy not yet accepted: the popup comes up by itself, and its link opens the policy. */
    @Test
    public void sameVersionWithoutPrivacyShowsPopup() {
        // The test relies on "1.0" matching the version under test, so only the privacy key is
        // missing.
        prefs().edit().putString("VersionCode", "1.0").commit();
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        // The popup is posted, so it shows only after the looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.privacyPopupWindow.isShowing());
        activity.privacyPopupWindow.getContentView().findViewById(R.id.privacy_go).performClick();
        // The class is checked by name string, not by class reference.
        assertEquals("qmcx.meicam.effectsdk.activity.PrivacyActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Back from the policy page, onStart runs again and the popup already shown stays the only one. */
    @Test
    public void returningFromPolicyKeepsOnePopup() {
        prefs().edit().putString("VersionCode", "1.0").commit();
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class).setup();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = controller.get().privacyPopupWindow;
        // Walks the lifecycle through leaving and coming back, so onStart and onResume run a
        // second time.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        // The same instance still showing proves that the second onStart neither replaced it nor
        // opened another one.
        assertSame(popup, controller.get().privacyPopupWindow);
        assertTrue(popup.isShowing());
    }
}
