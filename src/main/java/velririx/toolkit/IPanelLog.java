/*
 * Static wrappers that pass a tag and message straight to Android's Log at info or debug level.
 */
package velririx.toolkit;

import android.util.Log;

/**
 * Log of the toolkit.
 */
public class IPanelLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
