/*
 * Finds a handler object by reflection and forwards calls to it: when the class loads, it looks up
 * a class by name through the application class loader and reads its static "sMe" field as a Func.
 * Every public method then passes a method name and its arguments to Func.call. When the lookup
 * failed, each method does nothing or returns a fixed default, so callers never have to check
 * whether the handler is present.
 */
package com.melsadex.join.homed.operator;

import android.content.Context;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.Func;
import cn.melsadex.android.Log;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.HiddenApiReflection;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class XHookDelegate {
    /**
     * Null when the class, the field or the cast failed; every method tests it first.
     */
    static Func xhook;
    static {
        // Any Throwable during loading, field lookup or the cast is swallowed, which leaves xhook
        // null and turns every method into a no-op.
        try {
            Class<?> cls = StbApp.sApp.getClassLoader().loadClass("com.melsadex.xhook.NativeHandler");
            xhook = (Func) HiddenApiReflection.findField(cls, "sMe").get(null);
            Log.i("XHookDelegate", "xhook=" + xhook + ", cls = " + cls);
        } catch (Throwable e) {
        }
    }

    public static boolean getEnable() {
        if (xhook == null)
            return false;
        // The result is unboxed, so a null return from the target would throw NullPointerException
        // here.
        return (Boolean) xhook.call("getEnable");
    }

    public static void setEnable(boolean enable) {
        if (xhook != null)
            xhook.call("setEnable", enable);
    }

    public static long getMsgIdx() {
        if (xhook == null)
            return 0;
        // Returns 0 when the handler is absent; the non-null case unboxes a Long the same way
        // getEnable unboxes a Boolean.
        return (Long) xhook.call("getMsgIdx");
    }

    public static void init(Context appCtx, Map<String, String> params) {
        if (xhook != null)
            xhook.call("init", appCtx, params);

    }

    public static void initBgProcess(Context ctx, CallbackT<String> callback) {
        if (xhook != null)
            xhook.call("initBgProcess", ctx, callback);
    }

    public static void setTagLevels(String levels) {
        if (xhook != null)
            xhook.call("setTagLevels", levels);
    }

    public static void setLogPrioDelta(int delta) {
        if (xhook != null)
            xhook.call("setLogPrioDelta", delta);
    }

    public static void flushLog() {
        if (xhook != null)
            xhook.call("flushLog");
    }

    public static void setLogId(String sLogId) {
        if (xhook != null)
            xhook.call("setLogId", sLogId);
    }

    public static Integer getTagValue(String sLogLevel) {
        if (xhook == null) {
            // Unlike the other getters, this one returns null rather than a default, so callers
            // must handle null.
            return null;
        }
        return (Integer) xhook.call("getTagValue", sLogLevel);
    }

    public static void setLogLevel(Integer level) {
        if (xhook != null)
            xhook.call("setLogLevel", level);
    }

    public static List<File> getFinishedLogFiles() {
        // Collections.emptyList is immutable, so callers must not add to the list returned here.
        if (xhook == null)
            return Collections.emptyList();
        return (List<File>) xhook.call("getFinishedLogFiles");
    }

    public static void setLogFileCallback(CallbackT<String> logFileCB) {
        if (xhook != null)
            xhook.call("setLogFileCallback", logFileCB);
    }

    public static void printFdInfo(PrintWriter out, int limit) {
        if (xhook != null)
            xhook.call("printFdInfo", out, limit);
    }
}
