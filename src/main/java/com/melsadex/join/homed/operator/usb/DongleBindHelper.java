package com.melsadex.join.homed.operator.usb;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The vGate device this TV is bound to, among those of "vgate.lan.alive": its type and identifier
 * (VGateDeviceInfo.getIdentifier()) are kept in the system properties "vgate.bind.type" and
 * "vgate.bind.id". While a device is bound, only it is used.
 */
public class DongleBindHelper {
    static final String TAG = "DongleBindHelper";
    static final String KEY_BIND_TYPE = "vgate.bind.type";
    static final String KEY_BIND_ID = "vgate.bind.id";

    /**
     * The ART plug-in reports the device unbound: one device on the LAN is bound at once; with
     * several the user picks one (VGateSelectFragment).
     */
    public static void checkDeviceBinding() {
        List<VGateDeviceInfo> devices = new ArrayList<>();
        try {
            String lanAlive = KVStore.defaultStore().getAppKV("vgate.lan.alive");
            JSONArray jsa = new JSONArray(TextUtils.isEmpty(lanAlive) ? "[]" : lanAlive);
            for (int i = 0; i < jsa.length(); i++) {
                JSONObject jobj = jsa.getJSONObject(i);
                if (jobj.has("DeviceType")) {
                    devices.add(new VGateDeviceInfo(jobj));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "checkDeviceBinding bad vgate.lan.alive", e);
        }
        Log.d(TAG, "checkDeviceBinding devices = " + devices);
        if (devices.size() == 1) {
            setBindDevice(devices.get(0).deviceType, devices.get(0).getIdentifier());
        } else if (devices.size() > 1) {
            Intent intent = EntryRouter.getFragmentEntry(VGateSelectFragment.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StbApp.sApp.startActivity(intent);
        }
    }

    public static void setBindDevice(String type, String id) {
        Log.d(TAG, "setBindDevice type = " + type + ", id = " + id);
        SysUtils.setSysSpProp(KEY_BIND_TYPE, type);
        SysUtils.setSysSpProp(KEY_BIND_ID, id);
        DongleManager.sMe.refreshVGateRouterList();
        if ("usb".equalsIgnoreCase(type)) {
            DongleManager.sMe.mayBeOpenUsb();
        }
    }

    /**
     * The user left the choice without picking: the old binding is dropped, so every device is
     * used again.
     */
    public static void cancelBind() {
        Log.d(TAG, "cancelBind");
        SysUtils.setSysSpProp(KEY_BIND_TYPE, null);
        SysUtils.setSysSpProp(KEY_BIND_ID, null);
        DongleManager.sMe.refreshVGateRouterList();
    }

    /**
     * Keeps only the bound device's entries of a "vgate.lan.alive" server list. When the bound
     * device is not among them, the list is left whole.
     */
    public static void filterBindDevice(List<JSONObject> servers) {
        String type = SysUtils.getSysSpProp(KEY_BIND_TYPE);
        String id = SysUtils.getSysSpProp(KEY_BIND_ID);
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
            return;
        }
        List<JSONObject> bound = new ArrayList<>();
        for (JSONObject jobj : servers) {
            VGateDeviceInfo info = new VGateDeviceInfo(jobj);
            if (TextUtils.equals(type, info.deviceType) && TextUtils.equals(id, info.getIdentifier())) {
                bound.add(jobj);
            }
        }
        Log.d(TAG, "filterBindDevice " + type + "/" + id + " found " + bound.size() + " of " + servers.size());
        if (!bound.isEmpty()) {
            servers.retainAll(bound);
        }
    }

    /**
     * Opens the bound USB device when it is attached. Returns the open result, or -1 when no USB
     * device is bound or it is not attached.
     */
    public static int openBindDevice() {
        String type = SysUtils.getSysSpProp(KEY_BIND_TYPE);
        String id = SysUtils.getSysSpProp(KEY_BIND_ID);
        // the identifier of a USB device is its serial number, readable from Lollipop on
        if (!"usb".equalsIgnoreCase(type) || TextUtils.isEmpty(id) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return -1;
        }
        Map<String, UsbDevice> usbs = DongleManager.sMe.protocol.mUsbManager.getDeviceList();
        if (usbs != null) {
            for (UsbDevice device : usbs.values()) {
                String serial;
                try {
                    serial = device.getSerialNumber();
                } catch (SecurityException e) {
                    serial = null;
                }
                if (TextUtils.equals(id, serial)) {
                    Log.d(TAG, "openBindDevice " + device.getDeviceName());
                    return DongleManager.sMe.doOpenUsb(device);
                }
            }
        }
        Log.d(TAG, "openBindDevice bound device " + id + " not attached");
        return -1;
    }
}
