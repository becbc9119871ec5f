/*
 * Finds, connects to and talks with one BLE peripheral through Android's GATT API, and reports to
 * a BleListener. initBluetooth must run first to set adapter. startScan then runs timed LE scans,
 * and the scan callback filters devices by name and either reports a matching address prefix to
 * the listener or calls connect. Once the link is up, service discovery leads to
 * enableNotifications, which stores the characteristic that sendBytes, sendHandshake and
 * sendCommand write to and starts a read that onCharacteristicRead checks. The scan and GATT
 * callbacks both set the shared flags connected, scanning and connectionState.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.storage.ToastUtil;

import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

public class BleClient {
    /**
     * Set by the first getInstance call; the constructor is public, so other instances can also
     * exist and they do not touch this field.
     */
    public static BleClient instance;
    public Context context;
    public BluetoothAdapter adapter;
    public Handler handler;
    public boolean scanning;
    public BluetoothGatt gatt;
    public BluetoothDevice device;
    public static final UUID serviceUuid = UUID.fromString("0000ce00-0000-1000-8000-00805f9b34fb");
    public static final UUID characteristicUuid = UUID.fromString("0000ce01-0000-1000-8000-00805f9b34fb");
    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public BluetoothGattCharacteristic characteristic;
    /**
     * Only connect() and disconnect() change this, and nothing sets STATE_CONNECTED, so once
     * connect() has run it stays STATE_CONNECTING until disconnect().
     */
    public int connectionState = STATE_DISCONNECTED;

    /**
     * Set only from onConnectionStateChange, so it follows the real link; the scan code reads it
     * to decide whether to connect or rescan.
     */
    public boolean connected = false;

    /**
     * Later calls return the first instance and ignore their context and listener arguments.
     */
    public static BleClient getInstance(Context context, BleListener listener) {
        if (null == instance) {
            instance = new BleClient(context, listener);
        }
        return instance;
    }

    public BleClient(Context context, BleListener listener) {
        this.context = context;
        this.listener = listener;
        // A Handler built with no Looper binds to the calling thread's Looper, so the scan timers
        // posted in scanLeDevices run on the thread that created this client.
        handler = new Handler();
    }

    /**
     * Values 0 and 2 equal the platform's BluetoothProfile connection states, which is what lets
     * onConnectionStateChange compare newState against them.
     */
    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;
    /**
     * Set before the read in enableNotifications and cleared by the first successful read
     * callback, so each enableNotifications call leads to at most one handshake from
     * onCharacteristicRead.
     */
    public boolean readPending = false;

    public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            final String name = bluetoothDevice.getName();
            // The name must be non-empty and occur inside the fixed string, so a shorter name that
            // is a substring of it also matches.
            if (!TextUtils.isEmpty(name) && "QM-Aipai(BLE)".contains(name)) {
                if (scanning) {
                    // Stopping the scan also clears every runnable pending on handler, which
                    // cancels the 5 s stop timer and any queued rescan.
                    scanLeDevices(false);
                }
                if (!connected) {
                    device = bluetoothDevice;
                    address = device.getAddress();
                    // The first eight characters of a MAC address string are its first three
                    // octets with their colons.
                    String tag = address.substring(0, 8);
                    ToastUtil.printLog("--------------------------" + tag);

                    // Devices with this prefix are only reported to the listener and not connected
                    // here; every other match is connected at once.
                    if (tag.equals("2B:80:02")) {
                        if (null != listener) {
                            listener.onDeviceFound();
                        }
                    } else {
                        connect(address);
                    }

                }
            }
        }
    };

    /**
     * When enabled, this scans for 5 s, stops, and then, if still not connected, waits 5 s and
     * scans again. The second scan posts no stop of its own, so it runs until a match or
     * disconnect() stops it. Disabling also removes the runnables already posted to handler.
     */
    public final void scanLeDevices(final boolean enable) {
        if (enable) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    ToastUtil.printLog("startLeScan 10s timeout!");
                    adapter.stopLeScan(scanCallback);
                    if (!connected) {
                        // connected is read when the timer fires, so the rescan is queued only if
                        // no link came up during the first window.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scanning = true;
                                ToastUtil.printLog("startLeScan 10s timeout!");
                                adapter.startLeScan(scanCallback);
                            }
                        }, 5000);
                    }
                }
            }, 5000);
            scanning = true;
            adapter.startLeScan(scanCallback);
        } else {
            scanning = false;
            adapter.stopLeScan(scanCallback);
            // Passing null removes all callbacks and messages on this handler, not only the scan
            // timers.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Needs a gatt whose services are already discovered, so it is called from
     * onServicesDiscovered. It stores the found characteristic in the field that sendBytes writes
     * to. If the service is missing, it logs and leaves characteristic as it was. If the
     * characteristic is missing, the field becomes null and sendBytes then returns false.
     */
    public void enableNotifications() {
        String message = "";
        if (null != adapter && gatt != null) {
            BluetoothGattService gattService = this.gatt.getService(serviceUuid);
            if (gattService == null) {
                message = "gattService为空";
            } else {
                characteristic = gattService.getCharacteristic(characteristicUuid);
                if (characteristic != null) {
                    //设置标识位 ，手机app等待接收数据
                    readPending=true;
                    //读取指定特征的数据  系统会收到onCharacteristicRead回调
                    gatt.readCharacteristic(characteristic);
                    // setCharacteristicNotification only enables delivery on the phone side; the
                    // descriptor write below is what asks the peripheral to send notifications.
                    this.gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        this.gatt.writeDescriptor(descriptor);
                    }
                    return;
                } else {
                    message = "mGattCharacteristic";
                }
            }
        } else {
            message = "BluetoothAdapter为空";
        }
        Log.d("BluetoothBLE Clinet", message);
    }

    /**
     * A single instance serves every connection, because connect() passes it to each connectGatt
     * call.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status is only logged; the branch is chosen by newState alone.
            ToastUtil.printLog("--------onConnectionStateChange success----- status:"+status);
            if (newState == STATE_CONNECTED) {
                connected = true;
                ToastUtil.printLog("BluetoothLeService connected！");
                if (null != listener) {
                    listener.onConnectionChanged(true);
                }
                Log.i("BluetoothBLE Clinet", "Connected to GATT server.");
                // Discovery starts on the current gatt field, and its result arrives in
                // onServicesDiscovered.
                Log.i("BluetoothBLE Clinet", "Attempting to start service discovery:" +
                        BleClient.this.gatt.discoverServices());

            } else if (newState == STATE_DISCONNECTED) {
                connected = false;
                ToastUtil.printLog("BluetoothLeService disconnected！");
                if (null != listener) {
                    listener.onConnectionChanged(false);
                }
                // A drop restarts scanning; a disconnect the app asked for with disconnect() does not.
                if (connectionState != STATE_DISCONNECTED) {
                    scanLeDevices(true);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Must run first because it sets the characteristic that sendBytes needs; without
                // it the write below returns false.
                enableNotifications();
                ToastUtil.printLog("BluetoothLeService services discovered！");
                try {
                    // These are the same two bytes that sendHandshake sends after the read in
                    // onCharacteristicRead, so a full setup can send the pair twice.
                    sendBytes(new byte[]{-1, -4});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ToastUtil.printLog("--------onServicesDiscovered success----- status:"+status);
            } else {
                Log.w("BluetoothBLE Clinet", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("BluetoothBLE Clinet", "--------------------------------- onCharacteristicRead:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ToastUtil.printLog("BluetoothLeService data available！");
                // Only the read started by enableNotifications is handled; other successful reads
                // find readPending false and are ignored.
                if (readPending) {
                    //设置接收为false
                    readPending = false;
                    byte[] value = characteristic.getValue();
                    ToastUtil.printLog("value.length = =="+value.length);
                    //接收的数据正确  接收的是固定长度为22位。0-3为1，2，3，4开头
                    if (value.length == 22 && value[0]==1 && value[1]==2 && value[2]==3 && value[3]==4){
                        //接收数据正确
                        if (null != listener) {
                            listener.onDeviceFound();
                        }

                    }

                    // Sent whether or not the value matched. For example, a 22-byte value starting
                    // 1, 2, 3, 4 first reports the device and then gets the handshake, while a
                    // 20-byte value only gets the handshake.
                    sendHandshake();
                }


            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            ToastUtil.printLog("--------onCharacteristicChanged----- status:");
            // Notified values are only logged; nothing passes them on to the listener.
            byte[] value = characteristic.getValue();
            ToastUtil.printLog("--------接收到蓝牙设备的消息:----- value:"+Arrays.toString(value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ToastUtil.printLog("--------write success----- status:"+status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            ToastUtil.printLog("--------onDescriptorWrite----- status:");
            descriptor.getCharacteristic().getUuid();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            ToastUtil.printLog("--------onReadRemoteRssi----- rssi = "+rssi);
        }
    };

    /**
     * Any exception from the write is printed and not rethrown, and the false that sendBytes
     * returns when no characteristic is set is dropped.
     */
    public void sendHandshake(){
        try {
            sendBytes(new byte[]{-1, -4});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public BleListener listener = null;

    /**
     * Returns false without writing until enableNotifications has found the characteristic;
     * otherwise it returns whether the platform accepted the write, whose outcome later reaches
     * onCharacteristicWrite.
     */
    public boolean sendBytes(byte[] bytes) {
        if (characteristic != null) {
            characteristic.setValue(bytes);
            return this.gatt.writeCharacteristic(this.characteristic);
        }
        return false;
    }

    public void release() {
    }

    /**
     * 设备是否支持BLE功能
     */
    public  int initBluetooth() {

        // Returns -1 when the device lacks BLE, 0 when there is no adapter and 1 when ready;
        // adapter is not assigned on -1, and startScan, scanLeDevices and connect need it set.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return -1;
        }
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (adapter == null) {
            return 0;
        }
        return 1;
    }

    public boolean startScan() {
        // Requires adapter from initBluetooth; when Bluetooth is off it returns false and no scan
        // starts.
        if (!adapter.isEnabled()) {
            //未开启蓝牙
            return false;
        }
        scanLeDevices(true);
        return true;
    }

    /**
     * Taken from the latest name-matching scan result while not connected.
     */
    public String address;
    public boolean busy = false;

    public void sendCommand(int command) {

        // lock serializes callers, so each one sets and writes its own three bytes before the next
        // one changes the characteristic value.
        synchronized (lock) {
        try {

                ToastUtil.printLog("-------------------send=" + command + "----------------------------");
                // The result of sendBytes is dropped, so callers get no sign of whether the write
                // started.
                sendBytes(buildCommand(command));



        } catch (Exception e) {
            e.printStackTrace();
        }
        }
    }


    public final Object lock = new Object();

    public void disconnect() {
        if (null == adapter || gatt == null) {
            Log.w("BluetoothBLE Clinet", "BluetoothAdapter not initialized");
            return;
        }
        // Set before gatt.disconnect() so the resulting callback sees STATE_DISCONNECTED and does
        // not restart scanning.
        connectionState = STATE_DISCONNECTED;
        this.gatt.disconnect();
       // This also clears every pending scan timer on handler.
       scanLeDevices(false);
    }

    public boolean connect(String address) {
        if (adapter == null || address == null) {
            Log.w("BluetoothBLE Clinet", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Closes the earlier client before a new one replaces the field.
        if (gatt != null) {
            gatt.close();
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.d("BluetoothBLE Clinet", "没有设备");
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        gatt = device.connectGatt(context, false, gattCallback);
        Log.d("BluetoothBLE Clinet", "Trying to create a new connection.");
        // Leaving STATE_DISCONNECTED here arms the rescan-on-drop check in
        // onConnectionStateChange.
        connectionState = STATE_CONNECTING;
        return true;

    }

    /**
     * Builds three bytes. Byte 0 is the code XORed with a random key, byte 1 is random with its
     * lowest bit cleared, and byte 2 is the key, so XORing bytes 0 and 2 gives back the code. For
     * example, 0x22 with r = 3 picks valuesFor34[3] = 24, giving 0xed - 24 = 213 (0xD5); with key
     * 0x0F, byte 0 is 0xD5 ^ 0x0F = 0xDA and byte 2 is 0x0F.
     */
    public final byte[] buildCommand(int command) {
        byte[] commandData = new byte[]{0x00, 0x00, 0x00};
        // r runs from 1 to 11 inclusive.
        int r = randomBelow(11) + 1;
        int tableValue = 0;
        if (command == 0x11) {
            tableValue = valuesFor17[r];
        } else if (command == 0x22) {
            tableValue = valuesFor34[r];
        } else if (command == 0x33) {
            tableValue = valuesFor51[r];
        } else if (command == 0x44) {
            tableValue = valuesFor68[r];
        } else if (command == 0x55) {
            tableValue = valuesFor85[r];
        }
        // For the five known codes, every table value at index 1 to 11 is below 0xed, so the sent
        // code is always 0xed minus tableValue. For example, 0x11 with r = 1 gives 0xed - 13 = 224.
        // Any other code leaves tableValue at 0 and is sent as 0xed.
        if (tableValue < 0xed) {
            command = (0xed - tableValue);
        }

        // key and random run from 0 to 254 because randomBelow excludes its bound; the byte cast
        // keeps the low eight bits, so values above 127 become negative bytes.
        int key = randomBelow(0xff);
        commandData[0] = (byte) (command ^ key);
        byte random = (byte) randomBelow(0xff);
        // Masking with 0xfe clears bit 0, so byte 1 is always even; for example, 0x37 becomes
        // 0x36.
        commandData[1] = (byte) (random & 0xfe);
        commandData[2] = (byte) key;
        return commandData;
    }

    /**
     * Each code from 0x11 to 0x55 has its own table, and buildCommand reads one entry at a random
     * position from 1 to 11.
     */
    public int[] valuesFor17 = new int[]{8, 13, 14, 22, 23, 32, 37, 39, 41, 45, 58, 60, 72, 77, 78, 86, 87, 96, 101, 103, 105, 109, 122, 124, 136, 141, 142, 150, 151, 160, 165, 167, 169, 173, 186, 188, 200, 205, 206, 214, 215, 224, 229, 231, 233, 237, 250, 252};
    public int[] valuesFor34 = new int[]{0, 4, 9, 24, 25, 28, 29, 33, 36, 38, 50, 59, 64, 68, 73, 88, 89, 92, 93, 97, 100, 102, 114, 123, 128, 132, 137, 152, 153, 156, 157, 161, 164, 166, 178, 187, 192, 196, 201, 216, 217, 220, 221, 225, 228, 230, 242, 251};
    public int[] valuesFor51 = new int[]{2, 10, 11, 26, 30, 34, 40, 42, 43, 46, 47, 51, 66, 74, 75, 90, 94, 98, 104, 106, 107, 110, 111, 115, 130, 138, 139, 154, 158, 162, 168, 170, 171, 174, 175, 179, 194, 202, 203, 218, 222, 226, 232, 234, 235, 238, 239, 243};
    public int[] valuesFor68 = new int[]{1, 5, 6, 7, 15, 16, 20, 27, 44, 54, 61, 62, 65, 69, 70, 71, 79, 80, 84, 91, 108, 118, 125, 126, 129, 133, 134, 135, 143, 144, 148, 155, 172, 182, 189, 190, 193, 197, 198, 199, 207, 208, 212, 219, 236, 246, 253, 254};
    public int[] valuesFor85 = new int[]{12, 17, 18, 19, 21, 31, 48, 49, 52, 53, 55, 63, 76, 81, 82, 83, 85, 95, 112, 113, 116, 117, 119, 127, 140, 145, 146, 147, 149, 159, 176, 177, 180, 181, 183, 191, 204, 209, 210, 211, 213, 223, 240, 241, 244, 245, 247, 255};

    /**
     * Creates a new Random on each call and returns 0 to range - 1; range must be positive, or
     * nextInt throws IllegalArgumentException.
     */
    public final int randomBelow(int range) {
        return new Random().nextInt(range);
    }
}
