/*
 * Forwards each call to android.util.Log only when the static sLevel is at or below that call's
 * level, and otherwise returns 0 instead of the platform's result. getStackTraceString is passed
 * through with no level check.
 */
package cn.melsadex.android;

/**
 * android.util.Log with a level switch: messages below {@link #sLevel} are dropped.
 */
public final class Log {
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;

    /**
     * Public and changeable at any time. For example, setting it to WARN makes v, d and i return
     * 0, while w and e still write.
     */
    public static int sLevel = VERBOSE;

    private Log() {
    }

    public static int v(String tag, String msg) {
        return sLevel <= VERBOSE ? android.util.Log.v(tag, msg) : 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return sLevel <= VERBOSE ? android.util.Log.v(tag, msg, tr) : 0;
    }

    public static int d(String tag, String msg) {
        return sLevel <= DEBUG ? android.util.Log.d(tag, msg) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return sLevel <= DEBUG ? android.util.Log.d(tag, msg, tr) : 0;
    }

    public static int i(String tag, String msg) {
        return sLevel <= INFO ? android.util.Log.i(tag, msg) : 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return sLevel <= INFO ? android.util.Log.i(tag, msg, tr) : 0;
    }

    public static int w(String tag, String msg) {
        return sLevel <= WARN ? android.util.Log.w(tag, msg) : 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return sLevel <= WARN ? android.util.Log.w(tag, msg, tr) : 0;
    }

    /**
     * Logs only the throwable under the tag, with no message text.
     */
    public static int w(String tag, Throwable tr) {
        return sLevel <= WARN ? android.util.Log.w(tag, tr) : 0;
    }

    public static int e(String tag, String msg) {
        return sLevel <= ERROR ? android.util.Log.e(tag, msg) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return sLevel <= ERROR ? android.util.Log.e(tag, msg, tr) : 0;
    }

    /**
     * Not gated by sLevel, so it builds the trace text even when the log call it feeds is dropped.
     */
    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }
}
