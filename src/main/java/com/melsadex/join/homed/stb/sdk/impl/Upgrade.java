package com.melsadex.join.homed.stb.sdk.impl;

import android.util.Log;

import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.sdk.SdkInf;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Firmware upgrade of the USB device for the SDK's app: the partitions it gives (JSON image
 * entries) are written by the dongle manager.
 */
public class Upgrade {
    static final String TAG = "SdkUpgrade";

    /**
     * Settings of the upgrade ("rcMac": the remote to upgrade …), set through SdkInf.setProp.
     */
    public static final Map<String, String> upgradeProps = new ConcurrentHashMap<>();

    /**
     * Upgrades the partitions (type 1 dongle, 2 remote control) off the calling thread; callback
     * gets 0 when done, -1 and the reason on failure.
     */
    public static void upgradePartitions(final int type, final JSONArray partitions, final SdkInf.Callback callback) {
        new Thread("sdk-upgrade") {
            @Override
            public void run() {
                int code = 0;
                String msg = null;
                try {
                    List<DongleProtocol.ImageInfo> images = new ArrayList<>();
                    for (int i = 0; i < partitions.length(); i++) {
                        DongleProtocol.ImageInfo info = HomedDataManager.gson.fromJson(
                                partitions.getJSONObject(i).toString(), DongleProtocol.ImageInfo.class);
                        info.deviceType = type;
                        images.add(info);
                    }
                    DongleManager.sMe.updatePartitions(images, type, upgradeProps.get("rcMac"));
                } catch (Exception e) {
                    Log.w(TAG, "upgradePartitions", e);
                    code = -1;
                    msg = String.valueOf(e.getMessage());
                }
                if (callback != null) {
                    callback.onResult(code, msg);
                }
            }
        }.start();
    }
}
