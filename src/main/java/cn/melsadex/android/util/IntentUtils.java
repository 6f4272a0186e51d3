package cn.melsadex.android.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import cn.melsadex.android.Log;

/**
 * Builds and starts intents described by a URI or a JSON object.
 * <p>
 * URI form: {@code intent://?package=P&className=C&action=A&data=D&type=T&category=C1,C2&flags=F}
 * followed by extras whose names carry their type: {@code es_name} (String), {@code ei_} (int),
 * {@code el_} (long), {@code eb_} or {@code ez_} (boolean), {@code ed_} (double), {@code ef_}
 * (float). A class name starting with "." is taken in the package. A package alone stands for
 * its launch intent. Other URIs are viewed (ACTION_VIEW).
 * <p>
 * JSON form: the same names as members, and "extras" as an object of plain values.
 */
public class IntentUtils {
    static final String TAG = IntentUtils.class.getSimpleName();

    public interface IntentHandler {
        void startActivity(Context ctx, Intent intent);
    }

    /** Starts every activity that these helpers start; may be replaced. */
    public static IntentHandler sIntentHandler = new IntentHandler() {
        @Override
        public void startActivity(Context ctx, Intent intent) {
            // Only an Activity can start an activity into its own task; from any other context the
            // framework needs FLAG_ACTIVITY_NEW_TASK.
            if (!(ctx instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(intent);
        }
    };

    /**
     * @return whether an activity was started for the uri
     */
    public static boolean runIntentUri(Context ctx, Uri uri) {
        // Exceptions from bad flags or numbers in the URI, or from starting, such as no activity
        // being found, are logged and turned into false.
        try {
            Intent intent = getIntentFromUri(ctx, uri);
            if (intent == null) {
                Log.w(TAG, "runIntentUri no intent for " + uri);
                return false;
            }
            sIntentHandler.startActivity(ctx, intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "runIntentUri failed for " + uri + ", " + e);
            return false;
        }
    }

    public static Intent getIntentFromUri(Context ctx, Uri uri) {
        // Any other scheme, or none, becomes a plain view intent, so this path never yields null.
        if (!"intent".equals(uri.getScheme())) {
            return new Intent(Intent.ACTION_VIEW, uri);
        }
        Intent intent = build(ctx, uri.getQueryParameter("package"), firstOf(uri.getQueryParameter("className"),
                uri.getQueryParameter("class")), uri.getQueryParameter("action"));
        // Null only when a package alone was given and it has no launch intent.
        if (intent == null) {
            return null;
        }
        setDataAndType(intent, uri.getQueryParameter("data"), uri.getQueryParameter("type"));
        addCategories(intent, uri.getQueryParameter("category"));
        addFlags(intent, uri.getQueryParameter("flags"));
        // Every query name is offered, package and action too, but putTypedExtra keeps only names
        // shaped like ei_count, so ei_count=5 becomes int extra count 5.
        for (String name : uri.getQueryParameterNames()) {
            putTypedExtra(intent, name, uri.getQueryParameter(name));
        }
        return intent;
    }

    public static Intent fromJson(Context ctx, String json) throws JSONException {
        return fromJson(ctx, new JSONObject(json));
    }

    public static Intent fromJson(Context ctx, JSONObject json) throws JSONException {
        Intent intent = build(ctx, json.optString("package", null),
                firstOf(json.optString("className", null), json.optString("class", null)), json.optString("action", null));
        if (intent == null) {
            return null;
        }
        setDataAndType(intent, firstOf(json.optString("data", null), json.optString("uri", null)), json.optString("type", null));
        // A categories array and a comma-separated category string may both appear, and both are
        // added.
        Object categories = json.opt("categories");
        if (categories instanceof JSONArray) {
            JSONArray array = (JSONArray) categories;
            for (int i = 0; i < array.length(); i++) {
                intent.addCategory(array.getString(i));
            }
        }
        addCategories(intent, json.optString("category", null));
        addFlags(intent, json.optString("flags", null));
        // Top-level members named like typed extras work as in the URI form; optString turns a
        // number such as 5 into the text 5 before putTypedExtra parses it.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            putTypedExtra(intent, key, json.optString(key));
        }
        // Here the JSON type, not a name prefix, picks the extra type: Integer, Long and Boolean
        // stay as they are, any other Number such as 1.5 becomes a double, and strings, objects
        // and arrays go in as their text.
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            keys = extras.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object v = extras.get(key);
                if (v instanceof Integer) {
                    intent.putExtra(key, (Integer) v);
                } else if (v instanceof Long) {
                    intent.putExtra(key, (Long) v);
                } else if (v instanceof Boolean) {
                    intent.putExtra(key, (Boolean) v);
                } else if (v instanceof Number) {
                    intent.putExtra(key, ((Number) v).doubleValue());
                } else if (v != JSONObject.NULL) {
                    intent.putExtra(key, v.toString());
                }
            }
        }
        return intent;
    }

    /**
     * @return the leanback (TV) launch intent of the package, else its launcher intent, or null
     */
    public static Intent getLaunchIntent(Context ctx, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return null;
        }
        PackageManager pm = ctx.getPackageManager();
        Intent intent = pm.getLeanbackLaunchIntentForPackage(pkg);
        return intent != null ? intent : pm.getLaunchIntentForPackage(pkg);
    }

    private static Intent build(Context ctx, String pkg, String cls, String action) {
        // A package with no class and no action means launching the app; its launch intent, even
        // null, is returned as is.
        if (!TextUtils.isEmpty(pkg) && TextUtils.isEmpty(cls) && TextUtils.isEmpty(action)) {
            return getLaunchIntent(ctx, pkg);
        }
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        if (!TextUtils.isEmpty(cls)) {
            // A class without a package is taken in this app's package; a leading dot makes it
            // relative, so package com.a with .Main gives com.a.Main.
            if (TextUtils.isEmpty(pkg)) {
                pkg = ctx.getPackageName();
            }
            intent.setComponent(new ComponentName(pkg, cls.startsWith(".") ? pkg + cls : cls));
        } else if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        }
        return intent;
    }

    private static String firstOf(String a, String b) {
        return !TextUtils.isEmpty(a) ? a : b;
    }

    private static void setDataAndType(Intent intent, String data, String type) {
        // Both are set in one call because setData and setType each clear the other.
        if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(type)) {
            intent.setDataAndType(Uri.parse(data), type);
        } else if (!TextUtils.isEmpty(data)) {
            intent.setData(Uri.parse(data));
        } else if (!TextUtils.isEmpty(type)) {
            intent.setType(type);
        }
    }

    private static void addCategories(Intent intent, String categories) {
        if (!TextUtils.isEmpty(categories)) {
            for (String c : categories.split(",")) {
                intent.addCategory(c.trim());
            }
        }
    }

    private static void addFlags(Intent intent, String flags) {
        if (!TextUtils.isEmpty(flags)) {
            // Integer.decode takes decimal, 0x hex or leading-zero octal, so 0x10000000 and
            // 268435456 are the same flag; other text throws NumberFormatException.
            intent.addFlags(Integer.decode(flags));
        }
    }

    private static void putTypedExtra(Intent intent, String name, String value) {
        // A typed name needs at least four characters, with e first and _ third: the second
        // character picks the type and the rest is the key, so eb_on=true gives boolean on.
        if (name.length() < 4 || name.charAt(0) != 'e' || name.charAt(2) != '_' || value == null) {
            return;
        }
        String key = name.substring(3);
        // An unknown type letter puts nothing; the number parsers throw on bad text, while
        // parseBoolean gives false for anything but true in any case.
        switch (name.charAt(1)) {
            case 's':
                intent.putExtra(key, value);
                break;
            case 'i':
                intent.putExtra(key, Integer.parseInt(value));
                break;
            case 'l':
                intent.putExtra(key, Long.parseLong(value));
                break;
            case 'b':
            case 'z':
                intent.putExtra(key, Boolean.parseBoolean(value));
                break;
            case 'd':
                intent.putExtra(key, Double.parseDouble(value));
                break;
            case 'f':
                intent.putExtra(key, Float.parseFloat(value));
                break;
        }
    }
}
