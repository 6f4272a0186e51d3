package com.kk.taurus.playerbase.utils;

import android.util.Log;

/**
 * Tagged log at an explicit priority (android.util.Log levels).
 */
public class PriorityLog {

    private static final PriorityLog instance = new PriorityLog();

    public static PriorityLog getInstance() {
        return instance;
    }

    /**
     * The two flags are kept for callers and not used.
     */
    public void log(String tag, String msg, int priority, boolean flag, boolean extraFlag) {
        if (com.kk.taurus.playerbase.log.PlayerBaseLog.LOG_OPEN) {
            Log.println(priority, tag, msg);
        }
    }
}
