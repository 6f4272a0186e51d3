// Stand-in for the vendor toolkit (com.sunrain.toolkit), which no registry serves: the members the
// ES SDK files call, written from their calls.
package com.sunrain.toolkit.utils.log;

import android.util.Log;

/** Log: the plain calls only while DEBUG, the ...F ones always. */
public final class L {
    public static boolean DEBUG = false;
    private static final String TAG = "ES";

    public static void logD(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public static void logI(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public static void logDF(String msg) {
        Log.d(TAG, msg);
    }

    public static void logIF(String msg) {
        Log.i(TAG, msg);
    }

    public static void logWF(String msg) {
        Log.w(TAG, msg);
    }

    public static void logEF(String msg) {
        Log.e(TAG, msg);
    }
}
