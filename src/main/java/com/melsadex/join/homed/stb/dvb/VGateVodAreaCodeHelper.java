/*
 * Fetches a VOD area code from another component over an Otto event bus, but only when DVB live is
 * enabled and the VOD type is 1. needGetAreaCode and syncGetAreaCode apply that same config check.
 * syncGetAreaCode registers a subscriber, posts a startup request and then blocks on a shared
 * holder. The subscriber fills that holder and wakes the waiter when a matching notifyAreaCode
 * reply arrives.
 */
package com.melsadex.join.homed.stb.dvb;

import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.otto.OttoMsgFromArt;
import com.melsadex.join.homed.stb.otto.OttoMsgToArt;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

import tv.ipanel.util.Holder;

public class VGateVodAreaCodeHelper {
    static final String TAG = VGateVodAreaCodeHelper.class.getSimpleName();
    static final String NAME = "art.name@VodAreaCode";
    static final Holder<String> resultHolder = new Holder<>();

    /**
     * True only when the DVB-live, VOD-type-1 check passes and no region id is known yet.
     */
    public static boolean needGetAreaCode()
    {
        if (!BusinessConfig.sVgateUseDvbLive || BusinessConfig.sVgateVodType != 1)
            return false;
        return TextUtils.isEmpty(HomedDataManager.getRegionId());
    }

    /**
     * Reply subscriber that ignores any message whose name differs from NAME. For notifyAreaCode
     * it stores the areacode, which is empty if absent, and wakes all waiters.
     */
    static final Object ottoObj = new Object() {
        @Subscribe
        public void onMsgFromArt(OttoMsgFromArt msg) {
            if (!NAME.equals(msg.name))
                return;
            try {
                JSONObject jsonObject = new JSONObject(msg.message);
                String action = jsonObject.optString("action");
                switch (action) {
                    case "notifyAreaCode":
                        Log.i(TAG, "on action " + action + ", " + msg.message);
                        resultHolder.data = jsonObject.optString("areacode");
                        synchronized (resultHolder) {
                            resultHolder.notifyAll();
                        }
                        break;
                }
            } catch (Exception ex) {
                Log.w(TAG, "failed to parse " + msg.message, ex);
            }
        }
    };

    /**
     * Returns 0 when no lookup is needed, when a stored area code already exists, or when a
     * non-empty reply arrived in time. Returns -1 on timeout, on an empty reply, or on
     * interruption.
     */
    public static int syncGetAreaCode()
    {
        if (!BusinessConfig.sVgateUseDvbLive || BusinessConfig.sVgateVodType != 1)
            return 0;
        String areacode = KVStore.defaultStore().getAppKV("ipanel.vod.areacode");
        if (!TextUtils.isEmpty(areacode)) {
            return 0;
        }
        int ret = -1;
        OttoUtils.registerOnUiThread(ottoObj);
        OttoMsgToArt toArt = new OttoMsgToArt();
        toArt.name = NAME;
        toArt.message = "{\"action\":\"notifyStartup\"}";
        Log.i(TAG, "syncGetAreaCode notify");
        OttoUtils.postOnUiThread(toArt);
        synchronized (resultHolder) {
            try {
                // Waits at most 3000 ms, and a timeout looks the same as a wake-up, so success is
                // judged only by whether data is non-empty.
                resultHolder.wait(3000);
                Log.i(TAG, "syncGetAreaCode result = " + resultHolder.data);
                if (!TextUtils.isEmpty(resultHolder.data)) {
                    ret = 0;
                }
            } catch (InterruptedException ex) {
                return -1;
            }
        }
        return ret;
    }
}
