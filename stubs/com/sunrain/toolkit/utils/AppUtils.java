// Stand-in for the vendor toolkit (com.sunrain.toolkit), which no registry serves: the members the
// ES SDK files call, written from their calls.
package com.sunrain.toolkit.utils;

import android.content.pm.PackageInfo;

public final class AppUtils {
    public static String getAppPackageName() {
        return Utils.getApp().getPackageName();
    }

    private static PackageInfo info() {
        try {
            return Utils.getApp().getPackageManager().getPackageInfo(getAppPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersionName() {
        PackageInfo pi = info();
        return pi == null ? "" : pi.versionName;
    }

    public static int getAppVersionCode() {
        PackageInfo pi = info();
        return pi == null ? -1 : pi.versionCode;
    }
}
