/*
 * Tests ScreenActivity, the live-mode screen that lists sharing apps, asks for screen capture and
 * starts ScreenRecordService. setUp marks the first-run guide as done with ScreenTime 1 and
 * installs a BleClient whose GATT and characteristic sit on Robolectric's shadows, so frames sent
 * to the gimbal can be read back. start() can remove the app-ops service so the overlay check
 * answers "not allowed", and grantCapture() answers the capture request and returns the service
 * intent. The tests follow the full record-and-stop path, a missing app, the Chinese list, the
 * first-run guide and overlay popup, and recording without an overlay.
 */
package qmcx.meicam.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import app.ble.BleClient;
import app.effect.config.EffectConfig;
import qmcx.com.trackercamera.R;

@RunWith(RobolectricTestRunner.class)
public class ScreenActivityTest {
    private Application app;
    private BleClient gimbal;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // ScreenTime 1 skips the first-run guide; guideThenOverlayPopup clears it to bring the
        // guide back.
        app.getSharedPreferences("qmcx_tracker", Context.MODE_PRIVATE).edit().putInt("ScreenTime", 1).commit();
        // A gimbal link on Robolectric's GATT, so the frames BleClient writes can be read back.
        gimbal = new BleClient(app, null);
        // The GATT is built directly on a remote device with the client's own callback, so no scan
        // or handshake is needed before frames are written.
        gimbal.gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .connectGatt(app, false, gimbal.gattCallback);
        BluetoothGattService service = new BluetoothGattService(BleClient.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gimbal.characteristic = new BluetoothGattCharacteristic(BleClient.characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(gimbal.characteristic);
        // Installing the client as the static instance is what lets the screen reach this gimbal.
        BleClient.instance = gimbal;
        // The capture-callback rule of Android 14 holds only for apps targeting 34 or later; this
        // app targets 28, but Robolectric turns every unlisted compat change on.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(
                Collections.<Long>emptySet(), Collections.singleton(269849258L)));
    }

    @After
    public void tearDown() {
        // The overrides are global to the JVM and would otherwise carry over into the next test.
        Compatibility.clearOverrides();
    }

    private ScreenActivity start(boolean overlayAllowed) {
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class);
        // The system service must be removed before setup(), because the screen checks the overlay
        // permission while it starts.
        if (!overlayAllowed) {
            // No app-ops service: the check the screen makes answers "not allowed".
            Shadow.<ShadowContextImpl>extract(controller.get().getBaseContext()).removeSystemService(Context.APP_OPS_SERVICE);
        }
        ScreenActivity activity = controller.setup().get();
        // Runs work the screen posts during start, such as showing popups.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void assertRows(ScreenActivity activity, int[] names, int[] icons) {
        assertEquals(names.length, activity.appListView.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            // getView with a null convertView inflates a fresh row each time, so the rows are
            // checked as the adapter builds them.
            View row = activity.appListView.getAdapter().getView(i, null, activity.appListView);
            assertEquals(app.getString(names[i]), ((TextView) row.findViewById(R.id.app_name)).getText().toString());
            // getCreatedFromResId shows which drawable resource the row icon came from.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.app_icon)).getDrawable()).getCreatedFromResId());
        }
    }

    /** Grants the screen-capture request the last tap made; returns the intent handed to ScreenRecordService. */
    private Intent grantCapture(ScreenActivity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The capture request must use request code 1000, which the screen matches when the result
        // comes back.
        assertEquals(1000, request.requestCode);
        // A Binder stands in the projection extra that a real grant would carry.
        Intent grant = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, grant);
        // A granted result must start ScreenRecordService; its intent is returned so the service
        // can be built from it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecordService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Live mode's job: pick an installed app and grant capture: ScreenRecordService starts from the
     * screen's intent, the float window shows and the app opens; the float window's stop button
     * stops the service and sends 0x33 to the gimbal.
     */
    @Test
    public void installedAppRecordsWithFloatWindowAndStops() {
        ScreenActivity activity = start(true);
        assertNull(activity.popupWindow);
        // With the default locale the list shows the share apps from EffectConfig, in that order.
        assertRows(activity, EffectConfig.shareAppNameIds, EffectConfig.shareAppIcons);
        String pkg = EffectConfig.sharePackageNames[0];
        // Installed, with a launcher activity.
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        // The launcher activity and its MAIN/LAUNCHER filter make the package look installed and
        // launchable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        activity.appListView.performItemClick(null, 0, 0);
        ServiceController<ScreenRecordService> service =
                Robolectric.buildService(ScreenRecordService.class, grantCapture(activity)).create().startCommand(0, 1);
        // The service must run in the foreground with a notification while capturing.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        // The capture makes a virtual display named "mediaProjection", and it is the first one
        // after the default display, id 1.
        assertEquals("mediaProjection", displays.getDisplay(1).getName());
        assertTrue(activity.recording);
        ShadowLooper.idleMainLooper();
        // The float window is attached only after the posted work runs, and then the chosen app is
        // launched.
        assertTrue(activity.floatView.isAttachedToWindow());
        assertEquals(pkg, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // bt_play on the float window stops recording; it must stop the service, clear recording
        // and drop the float view.
        activity.floatView.findViewById(R.id.bt_play).performClick();
        assertEquals(ScreenRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(activity.recording);
        assertNull(activity.floatView);
        byte[] frame = shadowOf(gimbal.gatt).getLatestWrittenBytes();
        // The last frame written to the gimbal gives a value equal to 0xed minus the unsigned XOR
        // of bytes 0 and 2, e.g. an XOR of 0x20 gives 0xcd. That value must be found in
        // valuesFor51 from index 1 up to, but not including, 12; binarySearch needs that range to
        // be sorted.
        int tableValue = 0xed - ((frame[0] ^ frame[2]) & 0xff);
        assertTrue(Arrays.binarySearch(gimbal.valuesFor51, 1, 12, tableValue) >= 0);
        service.destroy();
    }

    @Test
    public void missingAppGivesToast() {
        ScreenActivity activity = start(true);
        // Entry 1's package is not installed here, so the tap must only show app_msg and ask for
        // no capture.
        activity.appListView.performItemClick(null, 1, 1);
        assertEquals(app.getString(R.string.app_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleShowsLiveList() {
        // The zh qualifier switches the list to the live apps and their icons.
        assertRows(start(true), EffectConfig.liveAppNameIds, EffectConfig.liveAppIcons);
    }

    /** First run: the guide's three images, then the overlay popup, whose Allow opens the overlay settings. */
    @Test
    public void guideThenOverlayPopup() {
        // Clearing the preferences removes ScreenTime, so the guide shows on this start.
        app.getSharedPreferences("qmcx_tracker", Context.MODE_PRIVATE).edit().clear().commit();
        ScreenActivity activity = start(false);
        ImageView guide = activity.popupWindow.getContentView().findViewById(R.id.guide_view);
        assertTrue(activity.popupWindow.isShowing());
        // Two taps step through the guide to img_screen_msg4, and the third closes it and stores
        // ScreenTime 1.
        guide.performClick();
        guide.performClick();
        assertEquals(R.mipmap.img_screen_msg4, shadowOf(guide.getDrawable()).getCreatedFromResId());
        guide.performClick();
        assertEquals(1, app.getSharedPreferences("qmcx_tracker", Context.MODE_PRIVATE).getInt("ScreenTime", 0));
        // privacy_ok is the overlay popup's Allow; it closes the popup and asks for the overlay
        // settings for a result.
        activity.popupWindow.getContentView().findViewById(R.id.privacy_ok).performClick();
        assertNull(activity.popupWindow);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // Coming back cancelled shows the permission failure toast and leaves overlayPermitted
        // false.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.Screen_Permission_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.overlayPermitted);
    }

    /** Overlay not granted: the last entry, tapped while the overlay popup still shows, records without a float window. */
    @Test
    public void overlayNotGrantedRecordsWithoutFloatWindow() {
        ScreenActivity activity = start(false);
        assertTrue(activity.popupWindow.isShowing());
        // The last entry is tapped while the overlay popup still shows; recording must go ahead,
        // but with no float window.
        activity.appListView.performItemClick(null, activity.appList.size() - 1, 0);
        grantCapture(activity);
        assertNull(activity.floatView);
    }

    /** Overlay declined: recording the last entry (no package) goes without a float window and goes home. */
    @Test
    public void declinedOverlayRecordsWithoutFloatWindow() {
        ScreenActivity activity = start(false);
        // privacy_cancel declines the overlay, closing the popup without opening settings.
        activity.popupWindow.getContentView().findViewById(R.id.privacy_cancel).performClick();
        activity.appListView.performItemClick(null, activity.appList.size() - 1, 0);
        grantCapture(activity);
        assertNull(activity.floatView);
        // The last entry has no package, so after the grant the screen sends the user to the home
        // screen instead of opening an app.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
