/*
 * Wraps two native upgrade calls behind one shared instance, turning any Throwable they raise,
 * including a missing native binding, into a logged error and a -1 result.
 */
package com.ralterix;

import android.util.Log;

public class UpgradeManager {
    static final String TAG = "UpgradeManager";

    public final static UpgradeManager sMe = new UpgradeManager();

    /**
     * Callers cannot tell a caught Throwable from a native result of -1.
     */
    public int check(String updateUrl, int updateTime) {
        try {
            return upgradeCheck(updateUrl, updateTime);
        } catch (Throwable e) {
            Log.e(TAG, "check", e);
            return -1;
        }
    }
    public int start(String dir) {
        try {
            return upgradeStart(dir);
        } catch (Throwable e) {
            Log.e(TAG, "start", e);
            return -1;
        }
    }

    public native int upgradeCheck(String updateUrl, int updateTime);
    public native int upgradeStart(String dir);
}
