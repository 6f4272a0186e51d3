package com.kk.taurus.playerbase.utils;

import android.content.Context;
import android.net.TrafficStats;

public class TrafficUtils {

    /**
     * Bytes this app has received over the network since boot, or 0 when the platform does not
     * count them.
     */
    public static long getAppRxBytes(Context context) {
        if (context == null) {
            return 0;
        }
        long bytes = TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }
}
