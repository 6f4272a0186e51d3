// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sunrain.toolkit.utils.Utils;

/** When the SDK last reported the device active. */
public class ActiveTimeStore {
    private static SharedPreferences prefs() {
        return Utils.getApp().getSharedPreferences("es_active", Context.MODE_PRIVATE);
    }

    public static long getLastActiveTime() {
        return prefs().getLong("last_active", 0L);
    }

    public static void saveLastActiveTime() {
        prefs().edit().putLong("last_active", System.currentTimeMillis()).apply();
    }
}
