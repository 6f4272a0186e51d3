/*
 * Declares native entry points to init and deinit a dongle, set BLE devices, connect, disconnect
 * and write GATT data, plus two empty private BLE data and status callbacks.
 */
package com.melsadex.join.iot.usb_dongle;

public class ExtDongle {
    native int setBleDevices(byte[] ble_devs, int len);
    native int deinit();
    native int init();
    native int writeBleGatt(int connectId, int gatt_handle, int len, byte[] data, int property);
    native int bleConnect(byte[] addr);
    native int bleDisconnect(byte[] addr);

    private void onBleData(int connect_id, byte[] data, int len) {

    }

    private void onBleStatusChange(String status, int handle, byte[] data, int property) {

    }
}
