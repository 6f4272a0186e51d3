// Stand-in for the analytics SDK's logger (vendor code no registry serves).
package analytics.core.util.log;

import android.util.Log;

public class Logger2 {
    public static void log(String msg) {
        Log.d("Logger2", msg);
    }
}
