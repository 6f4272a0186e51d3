/*
 * Returns the Bluetooth devices currently connected through the input-device (HID host) profile.
 * On the first call with Bluetooth enabled, it binds a profile proxy through a static
 * ServiceListener. The proxy arrives later through a callback, so early calls return an empty
 * list. Once the proxy is stored, it asks the proxy for connected devices; if that list is empty,
 * it checks each bonded device's connection state instead. All state is static and shared by every
 * caller.
 */
package com.melsadex.join.homed.operator.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.melsadex.android.Log;

import com.melsadex.join.homed.stb.PermissionManager;
import com.melsadex.join.homed.stb.StbApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothHidUtils {
    static final String TAG = "BluetoothHidUtils";
    /**
     * Created once, on the first enabled-adapter call; it is reset to null only when
     * getProfileProxy returns false, which lets the next call try binding again.
     */
    private static BluetoothProfile.ServiceListener hidDeviceServiceListener;
    /**
     * Written only by the listener callbacks: set when the service connects and cleared when it
     * disconnects, so a null value means no proxy is available yet or any longer.
     */
    private static BluetoothProfile hidDeviceProfile;
    /**
     * Cleared when binding the proxy throws, which makes every later call return an empty list for
     * the rest of the process.
     */
    private static boolean supportBleHid = true;

    public static List<BluetoothDevice> getConnectedHidDevices(Context context) {
        List<BluetoothDevice> ret = new ArrayList<>();
        // API level 18 or below, or a previous binding failure, gives an empty list without
        // touching Bluetooth.
        if (Build.VERSION.SDK_INT <= 18 || !supportBleHid) {
            return ret;
        }
        // Without the BLUETOOTH permission, nothing is queried and the list stays empty.
        if (PermissionManager.sMe.checkPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return ret;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return ret;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) return ret;

        if (bluetoothAdapter.isEnabled()) {
            if (hidDeviceServiceListener == null) {
                try {
                    hidDeviceServiceListener = new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            Log.d(TAG, "onServiceConnected: " + profile + " " + proxy.getClass());
                            hidDeviceProfile = proxy;
                        }

                        @Override
                        public void onServiceDisconnected(int profile) {
                            Log.d(TAG, "onServiceDisconnected: " + profile);
                            hidDeviceProfile = null;
                        }
                    };
                    // 4 is the (hidden) input device / HID host profile
                    if (!bluetoothAdapter.getProfileProxy(StbApp.sApp, hidDeviceServiceListener, 4)) {
                        // The listener is dropped so the next call builds a new one and retries
                        // the bind.
                        hidDeviceServiceListener = null;
                        Log.d(TAG, "getProfileProxy failed");
                        return ret;
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "getProfileProxy failed", e);
                    supportBleHid = false;
                }
            }

            // getProfileProxy delivers the proxy asynchronously, so the call that first binds it
            // normally returns empty here.
            if (hidDeviceProfile == null) return ret;
            List<BluetoothDevice> devices = hidDeviceProfile.getConnectedDevices();
            // An empty or null connected list falls back to asking the profile about each bonded
            // device, keeping only those in STATE_CONNECTED.
            if (devices == null || devices.isEmpty()) {
                Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
                Log.d(TAG, "getConnectedHidDevices bonded: " + bonded);
                if (bonded != null && !bonded.isEmpty()) {
                    for (BluetoothDevice bluetoothDevice : bonded) {
                        int connected = hidDeviceProfile.getConnectionState(bluetoothDevice);
                        Log.d(TAG, "getConnectedHidDevices: " + bluetoothDevice + " " + connected);
                        if (connected == BluetoothProfile.STATE_CONNECTED) {
                            ret.add(bluetoothDevice);
                        }
                    }
                    return ret;
                }
            }
            Log.d(TAG, "getConnectedHidDevices: " + devices);
            // Reached when the profile reported devices, or when the fallback found no bonded
            // devices; the profile's own list is returned unchanged.
            return devices;
        }
        return ret;
    }
}
