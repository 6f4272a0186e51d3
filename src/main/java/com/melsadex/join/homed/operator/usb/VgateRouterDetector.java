/*
 * Detects VGate routers and USB gateways from the JSON array stored under "vgate.lan.alive",
 * through a single shared instance. Each updateDeviceList call keeps entries that have both
 * DeviceType and Server, drops USB entries whose DeviceId is not a currently attached USB device,
 * and lets DongleBindHelper filter the result. The first usable server becomes currentVgateIp.
 * When the current dongle type is a LAN VGate type, the call also maintains the stored "vgate.lan"
 * address and device info keys and posts channel or device change events. deviceList holds the
 * servers' DeviceInfo strings and is cached in the key-value store, with the startup cache
 * standing in during the first minute when nothing is found.
 */
package com.melsadex.join.homed.operator.usb;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.JSONUtil;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.otto.OttoVGateDeviceChange;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedDataSourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * vgate router 检测类
 */
public class VgateRouterDetector {

    /**
     * Replaced on every update; until the first update it holds the cached list from the previous
     * run.
     */
    public List<String> deviceList = new ArrayList<>();
    static String TAG = VgateRouterDetector.class.getSimpleName();

    /**
     * Created when the class loads; the constructor is private, so this is the only instance.
     */
    public static VgateRouterDetector sMe = new VgateRouterDetector();

    public String currentVgateIp;
    private final String KEY_CACHE = "vgater.cache";
    /**
     * Elapsed realtime at construction, the start of the one-minute cache window.
     */
    private long startTime;
    /**
     * Loaded only in the constructor; stays null when the cache is empty or cannot be parsed.
     */
    private List<String> cacheDevices;

    private VgateRouterDetector() {
        startTime = SystemClock.elapsedRealtime();

        String cache = KVStore.defaultStore().getAppKV(KEY_CACHE);
        if (!TextUtils.isEmpty(cache)) {
            Log.d(TAG, "cache = " + cache);
            try {
                cacheDevices = JSONUtil.fromJSONArray(cache, String.class);
                deviceList.addAll(cacheDevices);
            } catch (JSONException e) {

            }
        }
    }

    public void updateDeviceList() {
        // A build config value of "0" makes the whole update a no-op, leaving every field and
        // stored key unchanged.
        if ("0".equals(BusinessConfig.getBuildConfig("VGATE_R_DETECT"))) {
            Log.d(TAG, "updateDeviceList skip, vgate router detect disabled");
            return;
        }
        List<String> list = new ArrayList<>();
        String vgateIp = null;
        List<String> gateways = new ArrayList<>();
        List<JSONObject> servers = new ArrayList<>();
        Map<String, String> gwLocation = new HashMap<>();

        String lanAlive = KVStore.defaultStore().getAppKV("vgate.lan.alive");
        if (!TextUtils.isEmpty(lanAlive)) {
            Log.d(TAG, "vgate.lan.alive = " + lanAlive);
            try {
                JSONArray jsa = new JSONArray(lanAlive);
                Set<String> validDeviceIds = new HashSet<>();
                // Attached USB device ids are turned into decimal strings so they can be compared
                // with the DeviceId string in the JSON.
                Map<String, UsbDevice> usbs = DongleManager.sMe.protocol.mUsbManager.getDeviceList();
                if (usbs != null) {
                    for (Map.Entry<String, UsbDevice> entry : usbs.entrySet()) {
                        UsbDevice device = entry.getValue();
                        validDeviceIds.add("" + device.getDeviceId());
                    }
                }
                Log.d(TAG, "usb validDeviceIds = " + validDeviceIds);
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject jobj = jsa.getJSONObject(i);
                    String ip = jobj.optString("ip");
                    if (jobj.has("DeviceType") && jobj.has("Server")) {
                        // For example, an entry with DeviceType "USB" and DeviceId "1003" is
                        // skipped when only device 1002 is attached, and the continue also skips
                        // its ip and location.
                        if ("usb".equalsIgnoreCase(jobj.optString("DeviceType"))
                                && !validDeviceIds.contains(jobj.optString("DeviceId"))) {
                            Log.d(TAG, "usb device not found, " + jobj);
                            continue;
                        }
                        servers.add(jobj);
                    }
                    String location = null;
                    Iterator<String> keys = jobj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // The location key is matched without regard to case, and the first match
                        // is used.
                        if ("location".equalsIgnoreCase(key)) {
                            location = jobj.getString(key);
                            break;
                        }
                    }
                    if (!TextUtils.isEmpty(ip)) {
                        Log.d(TAG, "add local lan ip " + ip + ", location = " + location);
                        gateways.add(ip);
                        gwLocation.put(ip, location);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "failed to parse " + lanAlive, e);
            }

            DongleBindHelper.filterBindDevice(servers);
        }

        JSONObject result = null;
        // Every server with DeviceInfo adds it to the list. Only the first server with a Server
        // address sets vgateIp, and for entries without DeviceInfo this applies only when the type
        // is exactly "usb" in lower case.
        for (JSONObject jobj : servers) {
            String info = jobj.optString("DeviceInfo");
            if (!TextUtils.isEmpty(info)) {
                list.add(info);
                if (vgateIp == null) {
                    String ip = jobj.optString("Server");
                    if (!TextUtils.isEmpty(ip)) {
                        vgateIp = ip;
                        try {
                            // The "sn" written here comes from DeviceID for info-bearing entries
                            // and from SerialNumber for USB entries, and kvSave stores it.
                            jobj.putOpt("sn", jobj.optString("DeviceID"));
                        } catch (Exception e) {
                        }
                        result = jobj;
                    }
                }
            } else {
                if (vgateIp == null) {
                    if ("usb".equals(jobj.optString("DeviceType"))) {
                        String ip = jobj.optString("Server");
                        if (!TextUtils.isEmpty(ip)) {
                            vgateIp = ip;
                            try {
                                jobj.putOpt("sn", jobj.optString("SerialNumber"));
                            } catch (Exception e) {
                            }
                            result = jobj;
                        }
                    }
                }
            }
        }
        String deviceType = DongleManager.sMe.currentDeviceType;
        Log.i(TAG, "vgateIp = " + vgateIp + " currentDeviceType = " + deviceType);
        // A gateway appearing while no dongle type is known asks the channel source to reload.
        if (!TextUtils.isEmpty(vgateIp) && deviceType == null) {
            Log.d(TAG, "new vgate router detected, try to update channel list");
            OttoUtils.postOnUiThread(new HomedDataSourceManager.OttoHomedChannelSourceChanged());
        }
        currentVgateIp = vgateIp;
        // The stored "vgate.lan" address is kept only while the dongle type is one of the two LAN
        // types.
        if (isVgateLanDevice(deviceType)) {
            String last = KVStore.defaultStore().getAppKV("vgate.lan");
            Log.d(TAG, "mmkv set vgate.lan = " + vgateIp + ", last = " + last);
            if (!TextUtils.isEmpty(vgateIp)) {
                // A device change event is posted only when the address differs from the stored
                // one, with the device type passed as both arguments.
                if (!TextUtils.equals(last, vgateIp)) {
                    Log.d(TAG, "vgate router IP changed, try to restart live play");
                    OttoUtils.postOnUiThread(new OttoVGateDeviceChange(deviceType, deviceType));
                }
                KVStore.defaultStore().setAppKV("vgate.lan", vgateIp);

                if (result != null) {
                    kvSave(result);
                }
            } else {
                // With no gateway found, the stored address is removed and the channel list is
                // asked to reload.
                KVStore.defaultStore().removeAppKV("vgate.lan");
                Log.d(TAG, "vgate router lost, try to update channel list");
                OttoUtils.postOnUiThread(new HomedDataSourceManager.OttoHomedChannelSourceChanged());
            }
        }

        // 根据缓存逻辑:
        // 1. 如果当前没有发现设备, 且时间在1分钟内，则返回缓存的设备列表
        // 2. 其他情况下，更新缓存列表为当前设备列表

        Log.d(TAG, "updateDeviceList list = " + list);
        deviceList = list;

        // For example, 30 s after construction with nothing found, the cached devices are appended
        // and the cache is left as is; at 90 s with nothing found, the cache is overwritten with
        // an empty array.
        if (SystemClock.elapsedRealtime() - startTime < 60 * 1_000L && deviceList.isEmpty()) {
            if (cacheDevices != null) {
                deviceList.addAll(cacheDevices);
            }
        } else {
            KVStore.defaultStore().setAppKV(KEY_CACHE, JSONUtil.toJSONArray(deviceList).toString());
        }

        if (!TextUtils.isEmpty(vgateIp) && deviceType == null) {
            Log.d(TAG, "no currentDeviceType, try to update device list");
            // Same condition as above: a gateway is known but no dongle type yet, so DongleManager
            // is asked for its device list.
            DongleManager.sMe.getDeviceList();
        }
    }

    public static boolean isVgateLanDevice(String deviceType) {
        return TextUtils.equals("vgate-r", deviceType)
                || TextUtils.equals("dvbgw-usb", deviceType);
    }

    void kvSave(JSONObject result) {
        // Smartcard and descrambler keys are written only when those objects exist; the serial key
        // is always written, as an empty string when "sn" is absent.
        KVStore ks = KVStore.defaultStore();
        JSONObject smartCard = result.optJSONObject("smartcard");
        if (smartCard != null) {
            ks.setAppKV("vgate.smartcard.info", smartCard.toString());
            ks.setAppKV("vgate.getInfo.smartcard.status", smartCard.optString("status"));
        }
        JSONObject ds = result.optJSONObject("descrambler");
        if (ds != null) {
            ks.setAppKV("vgate.getInfo.descrambler.num", ds.optString("number"));
        }
        ks.setAppKV("vgate.getInfo.sn", result.optString("sn"));
    }
}
