package cn.melsadex.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.melsadex.android.reflect.SysUtils;

import java.util.Collection;
import java.util.Collections;

public class RuntimeStore {
    public static final String ACTION = "com.melsadex.join.store.RUNTIME_DATA";

    public static void set(String key, String val) {
        Context ctx = SysUtils.currentApplication();
        Intent intent = ctx.registerReceiver(null, new IntentFilter(ACTION));
        if (intent == null) {
            intent = new Intent(ACTION);
        }
        intent.putExtra(key, val);
        ctx.sendStickyBroadcast(intent);
    }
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
    public static boolean getBoolean(String key) {
        String val = get(key);
        return val != null ? Boolean.parseBoolean(val) : false;
    }
    public static void set(String key, Object val) {
        set(key, String.valueOf(val));
    }
    public static String get(String key) {
        Context ctx = SysUtils.currentApplication();
        Intent intent = ctx.registerReceiver(null, new IntentFilter(ACTION));
        return intent != null ? intent.getStringExtra(key) : null;
    }

    public static boolean del(String key) {
        Context ctx = SysUtils.currentApplication();
        Intent intent = ctx.registerReceiver(null, new IntentFilter(ACTION));
        if (intent != null && intent.getStringExtra(key) != null) {
            intent.removeExtra(key);
            ctx.sendStickyBroadcast(intent);
            return true;
        }
        return false;
    }

    public static void delAll() {
        Context ctx = SysUtils.currentApplication();
        Intent intent = ctx.registerReceiver(null, new IntentFilter(ACTION));
        if (intent != null && intent.getExtras() != null) {
            // getExtras() is a copy; the intent's own extras are replaced
            intent.replaceExtras((Bundle) null);
            ctx.sendStickyBroadcast(intent);
        }
    }

    public static Collection<String> getKeys() {
        Context ctx = SysUtils.currentApplication();
        Intent intent = ctx.registerReceiver(null, new IntentFilter(ACTION));
        if (intent != null && intent.getExtras() != null) {
            return intent.getExtras().keySet();
        }
        return Collections.emptyList();
    }

}
