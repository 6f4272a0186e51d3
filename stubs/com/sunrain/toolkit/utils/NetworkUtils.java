// Stand-in for the vendor toolkit (com.sunrain.toolkit), which no registry serves: the members the
// ES SDK files call, written from their calls.
package com.sunrain.toolkit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public final class NetworkUtils {
    public enum NetworkType {
        NETWORK_ETHERNET("ethernet"), NETWORK_WIFI("wifi"), NETWORK_MOBILE("mobile"), NETWORK_NO("none");

        private final String name;

        NetworkType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NO;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.NETWORK_ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            default:
                return NetworkType.NETWORK_MOBILE;
        }
    }

    public static String getEthMac() {
        return readMac("eth0");
    }

    public static String getWifiMac() {
        return readMac("wlan0");
    }

    private static String readMac(String iface) {
        String mac = FileIOUtils.readFile2String(new File("/sys/class/net/" + iface + "/address"));
        return mac == null ? "" : mac.trim();
    }
}
