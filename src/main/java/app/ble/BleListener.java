/*
 * Callbacks from BleClient for a recognized device and for GATT link changes.
 */
package app.ble;

public interface BleListener {
    public void onDeviceFound();

    public void onConnectionChanged(boolean connected);
}
