/*
 * Wraps android.util.Log behind a global on/off switch and routes every message to the single
 * LiveSdk tag with the caller's tag prefixed in brackets, e.g. tag "Net" and message "x" become
 * "[Net]x". Debug output can be promoted to info level through setLogDebugToInfo.
 */
package com.ixrerix.dvblive.base.utils;

import android.util.Log;

/**
 * “LiveSdk”是默认（一组全局配置使用这个tag）的Log的TAG 方法的参数中的“TAG”是每个模块或流程自己定义的TAG
 */
public class PLog {
    /**
     * Compile-time true, so the per-tag else branches below never run.
     */
    public static final boolean LOG_ONE_TAG = true;
    public static final String LOG_TAG = "LiveSdk";
    /**
     * Mutable global switch read on each call; when false, every logging method returns without
     * writing anything.
     */
    public static boolean LOG_OPEN = true;
    public static boolean LOG_DEBUG_TO_INFO;//debug显示为info

    public static void v(String tag, String msg) {
        if (!LOG_OPEN)
            return;
        if (LOG_ONE_TAG) {
            Log.v(LOG_TAG, "[" + tag + "]" + msg);
        } else
            Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (!LOG_OPEN)
            return;
        if (LOG_ONE_TAG) {
            Log.i(LOG_TAG, "[" + tag + "]" + msg);
        } else
            Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (!LOG_OPEN)
            return;
        if (LOG_ONE_TAG) {
            Log.w(LOG_TAG, "[" + tag + "]" + msg);
        } else
            Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (!LOG_OPEN)
            return;
        if (LOG_ONE_TAG) {
            Log.e(LOG_TAG, "[" + tag + "]" + msg);
        } else
            Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (!LOG_OPEN)
            return;

        // When set, d writes at info level instead of debug, keeping the same tag and prefix.
        if (LOG_DEBUG_TO_INFO) {
            if (LOG_ONE_TAG) {
                Log.i(LOG_TAG, "[" + tag + "]" + msg);
            } else
                Log.i(tag, msg);
        } else {
            if (LOG_ONE_TAG) {
                Log.d(LOG_TAG, "[" + tag + "]" + msg);
            } else
                Log.d(tag, msg);
        }

    }

    public static void setLogDebugToInfo(boolean flag) {
        LOG_DEBUG_TO_INFO = flag;
    }
}
