/*
 * Thin wrappers over android.util.Log at the debug, info, warn, verbose and error levels, and
 * every call is skipped while the shared LOG_OPEN switch is false.
 */
package com.kk.taurus.playerbase.log;

import android.util.Log;

/**
 * The player library's log.
 */
public class PlayerBaseLog {

    /**
     * This is global and mutable, so turning it off silences all five levels at once for every
     * caller in the process.
     */
    public static boolean LOG_OPEN = true;

    public static void debug(String tag, String msg) {
        if (LOG_OPEN) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (LOG_OPEN) Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (LOG_OPEN) Log.w(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        if (LOG_OPEN) Log.v(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (LOG_OPEN) Log.e(tag, msg);
    }
}
