/*
 * Robolectric tests of BleClient. They cover the frames buildCommand produces for five commands
 * and how the client reacts to GATT connection changes. linked() builds a client on a shadowed
 * Bluetooth stack, registers a discoverable service carrying the client's service and
 * characteristic UUIDs plus a client configuration descriptor, and then simulates a successful
 * connection. The tests then check the descriptor's value or simulate a disconnection to see
 * whether scanning resumes.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleClientTest {

    /**
     * Byte 0 XOR byte 2 is 0xed minus the command's table value at a random index 1..11 (over
     * many frames every one of them, and nothing else, turns up); byte 1 is even.
     */
    @Test
    public void buildCommandFrames() {
        BleClient client = new BleClient(RuntimeEnvironment.getApplication(), null);
        int[] commands = {0x11, 0x22, 0x33, 0x44, 0x55};
        // tables[c] pairs with commands[c]: 0x11 is 17, 0x22 is 34, and so on up to 0x55, which is
        // 85.
        int[][] tables = {client.valuesFor17, client.valuesFor34, client.valuesFor51, client.valuesFor68, client.valuesFor85};
        for (int c = 0; c < commands.length; c++) {
            Set<Integer> expected = new HashSet<>();
            for (int r = 1; r <= 11; r++) {
                // Worked case: if a table holds 0x20 at index r, the expected XOR is 0xed - 0x20 =
                // 0xcd.
                expected.add(0xed - tables[c][r]);
            }
            Set<Integer> sent = new HashSet<>();
            // Over 500 random frames the chance of any of the 11 indices never turning up is
            // negligible. So a sent set equal to the expected set shows every index is reachable
            // and no other value occurs.
            for (int i = 0; i < 500; i++) {
                byte[] frame = client.buildCommand(commands[c]);
                // Java bytes are signed, so the mask turns the XOR into 0..255 to match the
                // expected set; for example -51 becomes 205.
                sent.add((frame[0] ^ frame[2]) & 0xff);
                assertEquals(0, frame[1] & 1);
            }
            assertEquals(expected, sent);
        }
    }

    /** The standard client characteristic configuration descriptor. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** A client connected to a gimbal whose characteristic has the client configuration descriptor. */
    private static BleClient linked(String address) {
        Application app = RuntimeEnvironment.getApplication();
        // Declares BLE support on the shadowed package manager before initBluetooth runs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BleClient client = new BleClient(app, null);
        client.initBluetooth();
        client.connect(address);
        // The service is registered on client.gatt after connect, and the connected state is
        // simulated last, so the service is already there when the connection is reported.
        BluetoothGattService service = new BluetoothGattService(BleClient.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleClient.characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(client.gatt).addDiscoverableService(service);
        shadowOf(client.gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return client;
    }

    /** After discovery, notifications are switched on in the client configuration descriptor. */
    @Test
    public void discoveryEnablesNotifications() {
        BleClient client = linked("11:22:33:44:55:66");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                client.characteristic.getDescriptor(CLIENT_CONFIG).getValue());
    }

    /** A dropped link scans again to reconnect; the app's own disconnect() ends the session. */
    @Test
    public void onlyADropScansAgain() {
        BleClient dropped = linked("11:22:33:44:55:66");
        // A disconnection the app did not ask for.
        shadowOf(dropped.gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(dropped.scanning);

        BleClient ended = linked("66:55:44:33:22:11");
        ended.disconnect();
        // The stack reports the disconnection afterwards.
        shadowOf(ended.gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // This is the same stack report as in the dropped case; only the earlier disconnect() call
        // differs.
        assertFalse(ended.scanning);
    }
}
