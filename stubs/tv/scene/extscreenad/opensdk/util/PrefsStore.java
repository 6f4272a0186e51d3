// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The ad SDK's settings, kept in the shared preferences "scene_ad". */
public class PrefsStore {
    private static PrefsStore sInstance;
    private final SharedPreferences sp;

    private PrefsStore(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("scene_ad", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrefsStore(context);
        }
        return sInstance;
    }

    public long getLong(String key, long def) { return sp.getLong(key, def); }
    public int getInt(String key, int def) { return sp.getInt(key, def); }
    public boolean getBoolean(String key, boolean def) { return sp.getBoolean(key, def); }
    public String getString(String key, String def) { return sp.getString(key, def); }
    public void put(String key, long value) { sp.edit().putLong(key, value).apply(); }
    public void put(String key, int value) { sp.edit().putInt(key, value).apply(); }
    public void put(String key, boolean value) { sp.edit().putBoolean(key, value).apply(); }
    public void put(String key, String value) { sp.edit().putString(key, value).apply(); }

    public void putInts(String[] keys, int[] values) {
        SharedPreferences.Editor e = sp.edit();
        for (int i = 0; i < keys.length; i++) {
            e.putInt(keys[i], values[i]);
        }
        e.apply();
    }
}
