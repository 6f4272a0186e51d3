/*
 * Keeps a process-wide store of string values in the extras of one Intent, held in a volatile
 * field. Each write builds a fresh copy of the current Intent, changes it and publishes it in one
 * assignment, so a reader that took the reference sees one whole snapshot. Values of every type
 * are stored as text, and the typed getters parse them back.
 */
package cn.melsadex.android.util;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collection;
import java.util.Collections;

public class RuntimeStore {
    public static final String ACTION = "com.melsadex.join.store.RUNTIME_DATA";
    // Held in this process, not in a sticky broadcast that any other app could read or replace.
    // Writers change a copy and then put it here.
    private static volatile Intent sData;

    public static void set(String key, String val) {
        Intent intent = sData != null ? new Intent(sData) : null;
        if (intent == null) {
            intent = new Intent(ACTION);
        }
        intent.putExtra(key, val);
        sData = intent;
    }
    /**
     * A missing key gives 0, but a stored value that is not a decimal integer, such as "1.5",
     * makes parseInt throw NumberFormatException.
     */
    public static int getInt(String key) {
        String val = get(key);
        return val != null ? Integer.parseInt(val) : 0;
    }
    public static long getLong(String key) {
        String val = get(key);
        return val != null ? Long.parseLong(val) : 0;
    }
    public static float getFloat(String key) {
        String val = get(key);
        return val != null ? Float.parseFloat(val) : 0;
    }
    /**
     * parseBoolean gives true only for "true" in any letter case, so any other text gives false.
     */
    public static boolean getBoolean(String key) {
        String val = get(key);
        return val != null ? Boolean.parseBoolean(val) : false;
    }
    /**
     * String.valueOf turns a null val into the text "null", which getInt and getLong cannot parse.
     */
    public static void set(String key, Object val) {
        set(key, String.valueOf(val));
    }
    public static String get(String key) {
        Intent intent = sData;
        return intent != null ? intent.getStringExtra(key) : null;
    }

    /**
     * Returns true only when the key was present; an absent key leaves the store untouched.
     */
    public static boolean del(String key) {
        Intent intent = sData != null ? new Intent(sData) : null;
        if (intent != null && intent.getStringExtra(key) != null) {
            intent.removeExtra(key);
            sData = intent;
            return true;
        }
        return false;
    }

    public static void delAll() {
        Intent intent = sData != null ? new Intent(sData) : null;
        if (intent != null && intent.getExtras() != null) {
            // getExtras() is a copy; the intent's own extras are replaced
            intent.replaceExtras((Bundle) null);
            sData = intent;
        }
    }

    /**
     * The keys come from a copy of the extras, so changing the returned set does not change the
     * store.
     */
    public static Collection<String> getKeys() {
        Intent intent = sData;
        if (intent != null && intent.getExtras() != null) {
            return intent.getExtras().keySet();
        }
        return Collections.emptyList();
    }

}
