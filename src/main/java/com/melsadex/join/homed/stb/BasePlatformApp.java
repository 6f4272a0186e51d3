/*
 * Default platform hooks. create() loads PlatformAppImpl by reflection and falls back to this base
 * when that class cannot be loaded or used. Most methods return neutral values, such as null,
 * false or the unchanged flags, so callers get default behaviour unless a subclass overrides them.
 * setInterceptHomeKey is the one method with real work: for a system user it writes a system
 * property.
 */
package com.melsadex.join.homed.stb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.io.File;

public class BasePlatformApp {
    protected String TAG = getClass().getSimpleName();

    public static BasePlatformApp create() {
        try {
            Class<?> cls = Class.forName("com.melsadex.join.homed.platform.PlatformAppImpl");
            return (BasePlatformApp) cls.newInstance();
        } catch (Throwable e) {
            return new BasePlatformApp();
        }
    }

    public void onAppCreateBegin(Context appCtx) {
    }

    public void onAppCreateEnd(Context appCtx) {
    }

    public void onAppCreateBg(Context appCtx) {
    }

    public void onHostClientChange(String activityClsName) {

    }

    public String getDeviceNo() {
        return null;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Direct Encrypted SharedPreferences.
     *
     * @param context
     * @param fileName SharedPreferences file name
     * @param mode mode
     * @return If the platform use direct encrypted SP, it's not null
     */
    public SharedPreferences getDESharedPreferences(Context context, String fileName, int mode) {
        // Null means the platform gives no such preferences, and callers must fall back.
        return null;
    }

    /**
     * Platform can modify the window flags used for media playback.
     *
     * @param flags
     * @return the flags to use
     */
    public int getMediaPlayWindowFlags(int flags) {
        return flags;
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return false;
    }

    public void setInterceptHomeKey(boolean interceptHomeKey) {
        // Only a system user writes the property; for any other user the call does nothing.
        if (HomedDataManager.isSystemUser()) {
            String key = "sys.ipanel.home_locked";
            SystemProperties.set(key, interceptHomeKey ? "1" : "0");
            Log.d(TAG, "setInterceptHomeKey interceptHomeKey =" + interceptHomeKey + ", key=" + key + ", val=" + SystemProperties.get(key));
        }
    }

    public boolean silentInstallPkg(Context ctx, File temp, String packageName) {
        return false;
    }
}
