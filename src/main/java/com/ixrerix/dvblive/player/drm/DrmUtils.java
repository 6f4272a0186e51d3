/*
 * Produces and persists the device serial used for DRM in the "live_sdk_property" preferences,
 * caching it in static fields so later calls skip preference reads. getDrmSn picks one of two
 * schemes by channel id. The legacy scheme stores a ContentIdCodec-encoded serial built from a
 * business serial, a channel prefix and the MAC address, and migrates an older plain-text entry.
 * The new scheme stores an unencoded serial built from a fixed prefix, the channel name and an
 * open device id or the MAC address. generateDrmSn replaces the legacy serial with a time-stamped
 * one.
 */
package com.ixrerix.dvblive.player.drm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.base.utils.DeviceUtils;
import com.ixrerix.dvblive.player.auth.PlayAuthManager;
import com.ixrerix.dvblive.player.util.ContentIdCodec;
import com.ixrerix.dvblive.player.util.PlayerLog;

public class DrmUtils {
    /**
     * The cached legacy serial; once non-empty, getLegacyDrmSn returns it without touching
     * preferences.
     */
    private static String drmSn;

    /**
     * Reassigned to include the channel name whenever isSpecialChannel() holds, in both
     * getLegacyDrmSn and generateDrmSn.
     */
    private static String channelPrefix = "liveSDK";//sn add channel prefix

    /**
     * Loaded once from MULTIPLE_BUSINESS_SN. When non-empty, it is prepended to generated serials
     * and causes stored serials without the P01 prefix to be discarded.
     */
    private static String businessSn;//业务渠道用sn

    public static String unknownSnPrefix = "UN_liveSDK_";
    /**
     * The cached new-scheme serial, returned as is when the context is null or the serial is
     * already loaded.
     */
    public static String newDrmSn;
    public static String openDeviceId;

    /**
     * get the fixed DRM sn
     *
     * @return the DRM sn
     */
    public static String getDrmSn(Context context) {

        String channelId = SdkInitManager.getInstance().getChannelId();

        // Every channel id other than "11", including null, takes the legacy scheme.
        if (!"11".equals(channelId)) {
            return getLegacyDrmSn(context);
        }

        return getNewDrmSn(context);

    }

    public static String getLegacyDrmSn(Context context) {

        // This runs on each call, before the cache check, so the prefix is updated even when a
        // cached serial is returned.
        if (isSpecialChannel()) {
            channelPrefix = "liveSDK" + SdkInitManager.getInstance().getChannelName();
        }

        // Without a context only the cached value is available, which is null before the first
        // successful load.
        if (context == null) {
            return drmSn;
        }
        SharedPreferences spf = context.getSharedPreferences("live_sdk_property", Activity.MODE_PRIVATE);

        // Preferences are read only while nothing is cached.
        if (TextUtils.isEmpty(drmSn)) {


            if (TextUtils.isEmpty(businessSn)) {
                businessSn = spf.getString("MULTIPLE_BUSINESS_SN", "");
            }


            drmSn = spf.getString("save_DRM_SN_BASE64", "");
            // With no encoded entry, the code falls back to the older plain-text key and migrates
            // it.
            if (TextUtils.isEmpty(drmSn)) {
                drmSn = spf.getString("save_DRM_SN", "");
                if (!TextUtils.isEmpty(drmSn)) {
                    SharedPreferences.Editor editor = spf.edit();
                    // The plain serial is kept and re-stored encoded only when there is no
                    // business serial or the serial starts with P01. Otherwise it is dropped and
                    // regenerated below; either way the plain key is removed.
                    if (TextUtils.isEmpty(businessSn) || drmSn.startsWith("P01")) {
                        editor.putString("save_DRM_SN_BASE64", ContentIdCodec.encode(drmSn));
                    } else {
                        drmSn = null;
                    }
                    editor.remove("save_DRM_SN");
                    editor.apply();
                }
            } else {
                // When an encoded entry is found, it is decoded, and the same P01 rule applies if
                // a business serial is set.
                drmSn = ContentIdCodec.decode(drmSn);
                if (!TextUtils.isEmpty(businessSn)) {
                    if (!drmSn.startsWith("P01")) {
                        drmSn = null;
                    }
                }
            }

            // The generated serial is businessSn + channelPrefix + MAC. For example, with an empty
            // businessSn and no special channel it is "liveSDK" followed by the MAC address.
            if (TextUtils.isEmpty(drmSn)) {
                drmSn = channelPrefix + DeviceUtils.getMacAddress();
                drmSn = businessSn + drmSn;
                SharedPreferences.Editor editor = spf.edit();
                editor.putString("save_DRM_SN_BASE64", ContentIdCodec.encode(drmSn));
                editor.apply();
            }
        }

        PlayerLog.debug("DrmUtils", "drmSN: " + drmSn);
        return drmSn;
    }


    public static String getNewDrmSn(Context context) {

        // Without a context only the cached value is returned, which is null before the first
        // load.
        if (context == null) {
            return newDrmSn;
        }

        SharedPreferences spf = context.getSharedPreferences("live_sdk_property", Activity.MODE_PRIVATE);

        if (TextUtils.isEmpty(newDrmSn)) {


            newDrmSn = spf.getString("save_NEW_DRM_SN", "");

            // A legacy encoded serial in preferences triggers PlayAuthManager.updateDrmSnLicense;
            // the value read is also written into the shared drmSn field.
            drmSn = spf.getString("save_DRM_SN_BASE64", "");
            if (!TextUtils.isEmpty(drmSn)) {
                PlayerLog.warn("DrmUtils", "drm update index 1");
                PlayAuthManager.updateDrmSnLicense(context);
            }

            if (TextUtils.isEmpty(openDeviceId)) {
                openDeviceId = spf.getString("OPEN_DEVICE_ID", "");
            }

            if (TextUtils.isEmpty(newDrmSn)) {

                // The MAC fallback is not written back to OPEN_DEVICE_ID; only the finished serial
                // is persisted.
                if (TextUtils.isEmpty(openDeviceId)) {
                    openDeviceId = DeviceUtils.getMacAddress();
                }

                // For example, channel name "ABC" and device id "X" give "UN_liveSDK_ABCX".
                newDrmSn = unknownSnPrefix + SdkInitManager.getInstance().getChannelName() + openDeviceId;

                SharedPreferences.Editor editor = spf.edit();
                editor.putString("save_NEW_DRM_SN", newDrmSn);
                editor.apply();
            }

            PlayerLog.debug("DrmUtils", "sn: " + newDrmSn);

            return newDrmSn;

        }

        return newDrmSn;
    }

    /**
     * regenerate the drm sn
     *
     * @return the drm sn
     */
    public static String generateDrmSn(Context context) {


        if (isSpecialChannel()) {
            channelPrefix = "liveSDK" + SdkInitManager.getInstance().getChannelName();
        }

        // With a null context nothing is regenerated, and the current cached serial, possibly
        // null, is returned.
        if (context != null) {
            SharedPreferences spf = context.getSharedPreferences("live_sdk_property", Activity.MODE_PRIVATE);

            if (TextUtils.isEmpty(businessSn)) {
                businessSn = spf.getString("MULTIPLE_BUSINESS_SN", "");
            }

            // The millisecond timestamp makes the serial differ from the MAC-based one and from
            // regenerations made at other milliseconds.
            drmSn = businessSn + channelPrefix + DeviceUtils.getMacAddress() + System.currentTimeMillis();

            if (spf != null) {
                SharedPreferences.Editor editor = spf.edit();
                editor.putString("save_DRM_SN_BASE64", ContentIdCodec.encode(drmSn));
                // commit writes synchronously, so the new serial is stored before it is returned,
                // unlike the apply calls elsewhere.
                editor.commit();
            }
        }

        return drmSn;
    }


    /**
     * True when the channel name equals one of five fixed names; the name is fetched again for
     * each comparison.
     */
    private static boolean isSpecialChannel() {
        return "JSRHYW".equals(SdkInitManager.getInstance().getChannelName())
                || "KANGJIA".equals(SdkInitManager.getInstance().getChannelName())
                || "XIAOMI".equals(SdkInitManager.getInstance().getChannelName())
                || "HUANQAPP".equals(SdkInitManager.getInstance().getChannelName())
                || "XIAOLANCHUAN".equals(SdkInitManager.getInstance().getChannelName());

    }


}
