/*
 * Tests BrowseActivity, the hub screen, against Robolectric's Bluetooth shadows. setUp clears the
 * shared BleClient, reports BLE support, grants the screen's permissions, turns the adapter on and
 * then starts the activity, so the scan is running before any test advertises a device.
 * advertise() feeds a named device to the single LE scan callback. The tests then follow four
 * paths: a known gimbal connects and completes the handshake, a flagged address gets a warning
 * popup instead of a connection, the privacy popup stores consent, and destroying the screen stops
 * the search animation.
 */
package qmcx.meicam.effectsdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.ble.BleClient;
import qmcx.com.trackercamera.R;
import qmcx.meicam.effectsdk.MainActivity;
import qmcx.meicam.screenrecord.ScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {

    private ActivityController<BrowseActivity> controller;
    private BrowseActivity activity;

    @Before
    public void setUp() {
        // BleClient.instance is static and outlives each test, so it is cleared here to stop a
        // link from an earlier test from showing through.
        BleClient.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        // The feature flag, the granted permissions and the enabled adapter must all be set before
        // setup(), because the activity checks them while it starts and only then begins scanning.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(BrowseActivity.permissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(BrowseActivity.class).setup();
        activity = controller.get();
    }

    /** The gimbal advertising itself, as the scan sees it. */
    private BluetoothDevice advertise(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("QM-Aipai(BLE)");
        // Delivers the advertisement straight to the one callback the activity registered, with
        // RSSI -50 and an empty scan record.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        return device;
    }

    /** Found, connected, handshake after discovery, status image swapped for the icon; entries carry BTStatus. */
    @Test
    public void gimbalIsConnectedAndEntriesCarryStatus() {
        BluetoothDevice device = advertise("11:22:33:44:55:66");
        // Connecting creates a GATT on the device's shadow, and index 0 is that first connection.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BleClient.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleClient.characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(characteristic);
        // The service and its characteristic must be discoverable before the connection change,
        // because discovery runs on connect and the handshake write goes to this characteristic.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Checks the first frame written after discovery, compared byte for byte.
        assertArrayEquals(new byte[]{-1, -4}, shadowOf(gatt).getLatestWrittenBytes());

        // Runs two seconds of main-looper time so the delayed UI switch from status image to
        // Bluetooth icon takes place.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.Browse_BTStatus).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Browse_BTIcon).getVisibility());

        // Both entries must pass BTStatus true to the screens they open, first MainActivity for
        // Vlog and then ScreenActivity for Live.
        activity.findViewById(R.id.Browse_Vlog).performClick();
        Intent vlog = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), vlog.getComponent().getClassName());
        assertTrue(vlog.getBooleanExtra("BTStatus", false));
        activity.findViewById(R.id.Browse_Live).performClick();
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenActivity.class.getName(), live.getComponent().getClassName());
        assertTrue(live.getBooleanExtra("BTStatus", false));
    }

    /** A flagged device is not connected: the warning popup shows, and its button finishes. */
    @Test
    public void flaggedDeviceShowsWarningThatFinishes() {
        BluetoothDevice device = advertise("2B:80:02:44:55:66");
        // Lets anything the scan result posts run; afterwards the device must have no GATT, which
        // shows no connection was tried.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        assertTrue(activity.popupWindow.isShowing());
        activity.popupWindow.getContentView().findViewById(R.id.warning_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The hub's own privacy popup: OK stores the consent. */
    @Test
    public void privacyOkStoresConsent() {
        // Opens the popup directly, anchored on the decor view, rather than waiting for the
        // activity to decide to show it.
        activity.CreatPrivacyPopupWnd(activity.getWindow().getDecorView());
        activity.popupWindow.getContentView().findViewById(R.id.privacy_ok).performClick();
        // The consent is the boolean "privacy" in the "qmcx_tracker" preferences, which reads
        // false until OK is tapped.
        assertTrue(activity.getSharedPreferences("qmcx_tracker", Context.MODE_PRIVATE).getBoolean("privacy", false));
    }

    /** With no gimbal found, the search animation ends with the screen. */
    @Test
    public void destroyStopsSearchAnimation() {
        controller.destroy();
        // iconFrame is read after destroy and again after a second of looper time; if the two
        // values match, no animation tick ran once the screen was gone.
        int frame = activity.iconFrame;
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(frame, activity.iconFrame);
    }
}
