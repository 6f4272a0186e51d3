package com.kk.taurus.playerbase.log;

import android.util.Log;

/**
 * The player library's log: a debug, b info, c warn, d verbose, e error.
 */
public class a {

    public static boolean LOG_OPEN = true;

    public static void a(String tag, String msg) {
        if (LOG_OPEN) Log.d(tag, msg);
    }

    public static void b(String tag, String msg) {
        if (LOG_OPEN) Log.i(tag, msg);
    }

    public static void c(String tag, String msg) {
        if (LOG_OPEN) Log.w(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (LOG_OPEN) Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (LOG_OPEN) Log.e(tag, msg);
    }
}
