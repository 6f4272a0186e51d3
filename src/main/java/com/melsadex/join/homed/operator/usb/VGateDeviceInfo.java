/*
 * Holds one VGate device entry, built either from four explicit strings or from a JSON object read
 * with optString, so absent keys become empty strings rather than nulls. getIdentifier picks the
 * field used to match a device against its binding. Objects from the four-argument constructor
 * leave productName and deviceInfo null, so getIdentifier can return null for them.
 */
package com.melsadex.join.homed.operator.usb;

import android.os.Build;

import org.json.JSONObject;

public class VGateDeviceInfo {
    public String deviceType;
    public String deviceId;
    public String serialNumber;
    public String server;

    // usb
    public String productName;

    // others
    public String deviceInfo;


    public VGateDeviceInfo(String deviceType, String deviceId, String serialNumber, String server) {
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.serialNumber = serialNumber;
        this.server = server;
    }

    public VGateDeviceInfo(JSONObject jobj) {
        deviceType = jobj.optString("DeviceType");
        // 兼容 DeviceID 写法
        deviceId = jobj.optString("DeviceId", jobj.optString("DeviceID"));
        serialNumber = jobj.optString("SerialNumber");
        server = jobj.optString("Server");

        productName = jobj.optString("ProductName");
        deviceInfo = jobj.optString("DeviceInfo");
    }

    public String getIdentifier() {
        // USB devices use the serial number on Lollipop and later and the product name before it;
        // every other type uses deviceInfo.
        if ("usb".equalsIgnoreCase(deviceType)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return serialNumber;
            }
            return productName;
        }
        return deviceInfo;
    }

    @Override
    public String toString() {
        return "VGateDeviceInfo{" +
                "deviceType='" + deviceType + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", server='" + server + '\'' +
                '}';
    }
}
