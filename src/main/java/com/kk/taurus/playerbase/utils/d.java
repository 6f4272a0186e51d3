package com.kk.taurus.playerbase.utils;

import android.util.Log;

/**
 * Tagged log at an explicit priority (android.util.Log levels).
 */
public class d {

    private static final d instance = new d();

    public static d a() {
        return instance;
    }

    /**
     * The two flags are kept for callers and not used.
     */
    public void a(String tag, String msg, int priority, boolean flag, boolean extraFlag) {
        if (com.kk.taurus.playerbase.log.PlayerBaseLog.LOG_OPEN) {
            Log.println(priority, tag, msg);
        }
    }
}
