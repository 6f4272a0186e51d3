/*
 * Gathers static helpers for device-level values and framework internals. Settings are layered:
 * getAppOrSysProp asks the app's private preferences, reached through the current Application, and
 * then the system property, while the Ext variants try '|'-separated keys in order.
 * readObjectValue walks a dotted path part by part, and readPart resolves each part as a key, an
 * index, a method or a field. The remaining helpers reach hidden framework members by reflection
 * and mostly log failures instead of throwing.
 */
package cn.melsadex.android.reflect;

import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.StringUtils;

/**
 * System and reflection helpers: the app's own key/value settings ("sys sp"), system
 * properties, the device id, audio mute, and reading values by path from objects.
 */
public class SysUtils {
    static final String TAG = SysUtils.class.getSimpleName();

    /** The SharedPreferences that hold the app's device settings. */
    public static final String SYS_SP_NAME = ".local_device_settings";
    static final String SP_KEY_DEVICE_UUID = "device_uuid";

    public static final String PROP_SOFTWARE_VER = "ro.build.version.incremental";
    public static final String PROP_HARDWARE_VER = "ro.hardware";

    /** The device id (tv id) is kept and returned only while this is set. */
    public static boolean sEnableDeviceUUID = false;

    /**
     * This stays 0 until setDensity is given a positive value, and until then density() reads the
     * system display metrics.
     */
    private static float sDensity;

    /**
     * Evaluates an expression met in a value path, such as "(func://...)".
     */
    public interface ExternalExpEvaluator {
        /**
         * Receives the current object and the text between the outer parentheses. What it returns
         * becomes the current object for the next part.
         */
        Object eval(Object target, String exp) throws Exception;
    }

    public static Application currentApplication() {
        // May be null when the process has no Application, and getSysSpProp then returns the
        // default.
        return ActivityThread.currentApplication();
    }

    public static void setDensity(float density) {
        sDensity = density;
    }

    private static float density() {
        return sDensity > 0 ? sDensity : Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * @return the pixels of dp, rounded
     */
    public static int dp2px(int dp) {
        // Adding 0.5 before truncating rounds the result: at density 1.5, 3 dp is 4.5 + 0.5 = 5 px
        // and 1 dp is 2 px.
        return (int) (dp * density() + 0.5f);
    }

    public static float dp2px(float dp) {
        return dp * density();
    }

    // ---- the app's device settings ----

    public static SharedPreferences getSysSp(Context ctx) {
        return ctx.getSharedPreferences(SYS_SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getSysSpProp(String key) {
        return getSysSpProp(key, null);
    }

    public static String getSysSpProp(String key, String def) {
        Application app = currentApplication();
        if (app == null) {
            return def;
        }
        try {
            return getSysSp(app).getString(key, def);
        } catch (ClassCastException e) {
            Object v = getSysSp(app).getAll().get(key);
            return String.valueOf(v);
        }
    }

    /**
     * A null value removes the key.
     */
    public static void setSysSpProp(String key, String value) {
        edit(key, value).apply();
    }

    /**
     * commit blocks and returns whether the write succeeded, unlike apply in setSysSpProp.
     */
    public static boolean setSysSpPropSync(String key, String value) {
        return edit(key, value).commit();
    }

    private static SharedPreferences.Editor edit(String key, String value) {
        SharedPreferences.Editor editor = getSysSp(currentApplication()).edit();
        return value == null ? editor.remove(key) : editor.putString(key, value);
    }

    /**
     * Stores every member of a JSON object as a string setting; a null member removes its key.
     */
    public static void setSysSpJson(String json) throws JSONException {
        // Invalid JSON throws here, before an editor exists, so a bad input writes nothing.
        JSONObject jo = new JSONObject(json);
        SharedPreferences.Editor editor = getSysSp(currentApplication()).edit();
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // isNull is true for JSON null, so {"a":1,"b":null} stores a as "1" and removes b. All
            // changes are committed together.
            if (jo.isNull(key)) {
                editor.remove(key);
            } else {
                editor.putString(key, jo.get(key).toString());
            }
        }
        editor.commit();
    }

    // ---- device id ----

    public static String getDeviceId() {
        if (!sEnableDeviceUUID) {
            return null;
        }
        String id = getSysSpProp(SP_KEY_DEVICE_UUID, null);
        // An empty stored id counts as none.
        return TextUtils.isEmpty(id) ? null : id;
    }

    public static boolean hasDeviceId() {
        return getDeviceId() != null;
    }

    public static void saveDeviceId(Context ctx, String id) {
        Log.d(TAG, "saveDeviceId " + id);
        SharedPreferences.Editor editor = getSysSp(ctx).edit();
        // A null or empty id removes the key, so getDeviceId then returns null.
        if (TextUtils.isEmpty(id)) {
            editor.remove(SP_KEY_DEVICE_UUID);
        } else {
            editor.putString(SP_KEY_DEVICE_UUID, id);
        }
        editor.commit();
    }

    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // ---- system properties ----

    public static String getSystemProperty(String key) {
        return getSystemProperty(key, null);
    }

    /**
     * @return the property, or def when it is unset or empty
     */
    public static String getSystemProperty(String key, String def) {
        if (TextUtils.isEmpty(key)) {
            return def;
        }
        // Throwable is caught so that linkage errors from the hidden SystemProperties class also
        // yield def.
        try {
            String v = SystemProperties.get(key);
            // An unset property reads as an empty string, so both an unset and an empty property
            // yield def.
            return TextUtils.isEmpty(v) ? def : v;
        } catch (Throwable e) {
            Log.w(TAG, "failed to get property " + key + ", " + e);
            return def;
        }
    }

    public static void setSystemProperty(String key, String value) {
        try {
            SystemProperties.set(key, value);
        } catch (Throwable e) {
            Log.w(TAG, "failed to set property " + key + ", " + e);
        }
    }

    /**
     * @param keys property names joined by '|', tried in order
     * @return the first one set, or def
     */
    public static String getSystemPropertyExt(String keys, String def) {
        if (!TextUtils.isEmpty(keys)) {
            // For "ro.a|ro.b", ro.a is tried first and then ro.b. getSystemProperty maps empty
            // values to null, so the first non-empty value wins.
            for (String key : keys.split("\\|")) {
                String v = getSystemProperty(key, null);
                if (v != null) {
                    return v;
                }
            }
        }
        return def;
    }

    public static String getAppOrSysProp(String key) {
        return getAppOrSysProp(key, null);
    }

    /**
     * @return the app's setting of key, else the system property, else def
     */
    public static String getAppOrSysProp(String key, String def) {
        // The app's own setting overrides the system property, and an empty one falls through to
        // it.
        String v = getSysSpProp(key, null);
        if (!TextUtils.isEmpty(v)) {
            return v;
        }
        return getSystemProperty(key, def);
    }

    public static String getAppOrSysPropExt(String keys, String def) {
        if (!TextUtils.isEmpty(keys)) {
            for (String key : keys.split("\\|")) {
                String v = getAppOrSysProp(key, null);
                if (!TextUtils.isEmpty(v)) {
                    return v;
                }
            }
        }
        return def;
    }

    // ---- audio ----

    public static void setMute(AudioManager am, int stream, boolean mute) {
        // Flags 0 means no volume UI or sound accompanies the change.
        am.adjustStreamVolume(stream, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    public static boolean isMute(AudioManager am, int stream) {
        return isStreamMute(am, stream);
    }

    public static boolean isStreamMute(AudioManager am, int stream) {
        return am.isStreamMute(stream);
    }

    /**
     * @return the volume the stream had before it was muted, or its volume when not muted
     */
    public static int getLastAudibleStreamVolume(AudioManager am, int stream) {
        // Only a muted stream needs the last audible volume. If the reflective call fails, the
        // method falls through to getStreamVolume as for an unmuted stream.
        if (am.isStreamMute(stream)) {
            try {
                Method m = AudioManager.class.getMethod("getLastAudibleStreamVolume", int.class);
                return (Integer) m.invoke(am, stream);
            } catch (Throwable e) {
                Log.w(TAG, "getLastAudibleStreamVolume failed, " + e);
            }
        }
        return am.getStreamVolume(stream);
    }

    public static void setExactAlarm(long time, AlarmManager am, PendingIntent pi) {
        try {
            // setExact throws SecurityException when exact alarms are not permitted. The alarm is
            // then set inexactly for the same time and type.
            am.setExact(AlarmManager.RTC_WAKEUP, time, pi);
        } catch (SecurityException e) {
            Log.w(TAG, "exact alarm not allowed, " + e);
            am.set(AlarmManager.RTC_WAKEUP, time, pi);
        }
    }

    /**
     * ART (VM version 2 and above) loads every dex of an apk.
     */
    public static boolean isVMMultidexCapable() {
        String version = System.getProperty("java.vm.version");
        if (version != null) {
            try {
                // Only the major number counts: "2.1.0" gives 2 and true, "1.6.0" gives false, and
                // a non-numeric or missing version gives false.
                return Integer.parseInt(version.split("\\.")[0]) >= 2;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    // ---- reflection ----

    /**
     * @return the field of clazz or of one of its superclasses, made accessible, or null
     */
    public static Field getClassField(Class<?> clazz, String name) {
        // Walks from clazz up through its superclasses, so a subclass field hides a field of the
        // same name higher up. A missing field moves the search on, while any other failure stops
        // it and returns null.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable e) {
                Log.w(TAG, "getClassField " + name + " of " + c + ", " + e);
                return null;
            }
        }
        return null;
    }

    public static void clearStaticField(Class<?> clazz, String name) {
        Field f = getClassField(clazz, name);
        // Only static fields are cleared. Setting a primitive one to null throws, which is logged,
        // and the field keeps its value.
        if (f != null && Modifier.isStatic(f.getModifiers())) {
            try {
                f.set(null, null);
            } catch (Exception e) {
                Log.w(TAG, "clearStaticField " + name + ", " + e);
            }
        }
    }

    public static Object readObjectValue(Object obj, String path) {
        // With obj null, clazz is null too and there is no evaluator, so every path reads null.
        return readObjectValue(obj, obj != null ? obj.getClass() : null, path, null);
    }

    public static Object readObjectValue(Object obj, Class<?> clazz, String path) {
        return readObjectValue(obj, clazz, path, null);
    }

    /**
     * Reads a value by a dotted path such as "content.isFocus" or "list.0.name". Each part is a
     * key of a JSONObject or Map, an index of a JSONArray, List or array, a field (static ones
     * when obj is null), or a method without arguments written "name()". A part in parentheses
     * is an expression handed to the evaluator with the current object.
     *
     * @return the value, or null when a part is missing
     */
    public static Object readObjectValue(Object obj, Class<?> clazz, String path, ExternalExpEvaluator evaluator) {
        Object cur = obj;
        Class<?> curClass = obj != null ? obj.getClass() : clazz;
        int start = 0;
        try {
            // Trace of "list.0.name": next is the index of the '.', so the part is "list" and
            // start jumps past the dot; then "0", then "name" up to the end. A part starting with
            // '(' runs to the end index that findMatchingEnd returns, and -1 aborts the read.
            while (start < path.length()) {
                String part;
                int next;
                if (path.charAt(start) == '(') {
                    int end = StringUtils.findMatchingEnd(path, '(', ')', start);
                    if (end == -1) {
                        throw new IllegalArgumentException("no expression end in " + path);
                    }
                    part = path.substring(start, end + 1);
                    next = end + 1;
                } else {
                    next = path.indexOf('.', start);
                    if (next == -1) {
                        next = path.length();
                    }
                    part = path.substring(start, next);
                }
                // Skips the separator. After a parenthesised part this is the character right
                // after ')', which the path format has as '.'.
                start = next + 1;
                // Empty parts, from "a..b" or a trailing dot, are skipped.
                if (part.isEmpty()) {
                    continue;
                }
                if (part.startsWith("(")) {
                    // Without an evaluator, an expression part makes the whole read null.
                    if (evaluator == null) {
                        return null;
                    }
                    cur = evaluator.eval(cur, part.substring(1, part.length() - 1));
                } else {
                    cur = readPart(cur, curClass, part);
                }
                // A null at any step ends the walk, so a missing middle part gives null.
                if (cur == null) {
                    return null;
                }
                // Later parts resolve against the runtime class of the new value. The clazz
                // argument serves only the first part, which lets static fields be read with obj
                // null.
                curClass = cur.getClass();
            }
            return cur;
        } catch (Exception e) {
            Log.w(TAG, "readObjectValue " + path + " of " + obj + ", " + e);
            return null;
        }
    }

    private static Object readPart(Object obj, Class<?> clazz, String part) throws Exception {
        // Keys are tried first, so a Map or JSONObject treats "0" as a key, not an index.
        if (obj instanceof JSONObject) {
            return ((JSONObject) obj).opt(part);
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).get(part);
        }
        // Digits select an index. A number too large for an int throws and becomes null upstream,
        // and an index past the end gives null. On other objects the digits fall through to a
        // field lookup, which finds nothing.
        if (TextUtils.isDigitsOnly(part)) {
            int idx = Integer.parseInt(part);
            if (obj instanceof JSONArray) {
                return ((JSONArray) obj).opt(idx);
            }
            if (obj instanceof List) {
                List<?> list = (List<?>) obj;
                return idx < list.size() ? list.get(idx) : null;
            }
            if (obj != null && obj.getClass().isArray()) {
                return idx < Array.getLength(obj) ? Array.get(obj, idx) : null;
            }
        }
        if (clazz == null) {
            return null;
        }
        // A "name()" part calls the no-argument method name. With obj null only a static method
        // can succeed, since invoking an instance method on null throws and is caught upstream.
        if (part.endsWith("()")) {
            Method m = findMethod(clazz, part.substring(0, part.length() - 2));
            return m == null ? null : m.invoke(obj);
        }
        Field f = getClassField(clazz, part);
        if (f == null) {
            return null;
        }
        // An instance field cannot be read without an object, so the result is null.
        if (obj == null && !Modifier.isStatic(f.getModifiers())) {
            return null;
        }
        return f.get(obj);
    }

    /**
     * Only no-argument methods match, searched from clazz up through its superclasses.
     */
    private static Method findMethod(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /**
     * Lets a system-uid process use WebView: creates the WebView provider that WebViewFactory
     * refuses to create for privileged processes.
     */
    public static void hookWebView() {
        // Returns at once if the provider field is missing or already set, so repeated calls do
        // nothing. Otherwise it gets the provider class and builds a WebViewDelegate through its
        // non-public constructor. It then invokes the static method named by
        // CHROMIUM_WEBVIEW_FACTORY_METHOD and stores the result in sProviderInstance.
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field providerField = getClassField(factoryClass, "sProviderInstance");
            if (providerField == null || providerField.get(null) != null) {
                return;
            }
            Method getProviderClass = factoryClass.getDeclaredMethod("getProviderClass");
            getProviderClass.setAccessible(true);
            Class<?> providerClass = (Class<?>) getProviderClass.invoke(null);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
            delegateConstructor.setAccessible(true);
            Field methodName = getClassField(factoryClass, "CHROMIUM_WEBVIEW_FACTORY_METHOD");
            Method create = providerClass.getMethod((String) methodName.get(null), delegateClass);
            providerField.set(null, create.invoke(null, delegateConstructor.newInstance()));
            Log.i(TAG, "hookWebView done");
        } catch (Throwable e) {
            Log.w(TAG, "hookWebView failed, " + e);
        }
    }

    public static void setVerticalThumbDrawable(View view, Drawable drawable) {
        // API 29 added a public setter, and older versions reach into View's mScrollCache and its
        // scrollBar. If the view has no scroll cache yet, the null dereference is caught and
        // logged, and nothing changes.
        if (Build.VERSION.SDK_INT >= 29) {
            view.setVerticalScrollbarThumbDrawable(drawable);
            return;
        }
        try {
            Object scrollCache = getClassField(View.class, "mScrollCache").get(view);
            Object scrollBar = getClassField(scrollCache.getClass(), "scrollBar").get(scrollCache);
            Method m = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
            m.setAccessible(true);
            m.invoke(scrollBar, drawable);
        } catch (Throwable e) {
            Log.w(TAG, "setVerticalThumbDrawable failed, " + e);
        }
    }

    /**
     * @param speed marquee speed in dp per second (the framework's default is 30)
     */
    public static void setMarqueeSpeed(TextView tv, float speed) {
        try {
            Object marquee = getClassField(TextView.class, "mMarquee").get(tv);
            // Nothing changes while no marquee object exists yet.
            if (marquee != null) {
                float density = tv.getResources().getDisplayMetrics().density;
                // Converts dp per second to pixels per millisecond: a speed of 30 at density 2
                // gives 30 × 2 / 1000 = 0.06.
                getClassField(marquee.getClass(), "mPixelsPerMs").setFloat(marquee, speed * density / 1000f);
            }
        } catch (Throwable e) {
            Log.w(TAG, "setMarqueeSpeed failed, " + e);
        }
    }
}
