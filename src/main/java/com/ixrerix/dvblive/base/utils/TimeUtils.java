package com.ixrerix.dvblive.base.utils;

import android.os.SystemClock;

/**
 * Clock synced to the server. Until the first sync it reads the device clock.
 */
public class TimeUtils {

    private static long serverTimeMillis;
    private static long syncElapsedRealtime;
    private static boolean updated;

    /**
     * @param second server time in epoch seconds; 0 or less is ignored
     */
    public static synchronized void updateTime(int second) {
        if (second <= 0) {
            return;
        }
        serverTimeMillis = second * 1000L;
        syncElapsedRealtime = SystemClock.elapsedRealtime();
        updated = true;
    }

    public static synchronized boolean isUpdated() {
        return updated;
    }

    public static synchronized long currentTimeMillis() {
        if (!updated) {
            return System.currentTimeMillis();
        }
        return serverTimeMillis + (SystemClock.elapsedRealtime() - syncElapsedRealtime);
    }
}
