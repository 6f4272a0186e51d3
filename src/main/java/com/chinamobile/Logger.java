/*
 * Wraps android.util.Log with a level filter and a tag built on each call. Each factory call
 * returns a new Logger bound to the given name. Each method writes only when LEVEL is at or below
 * that method's Log priority.
 */
package com.chinamobile;

import android.util.Log;

/**
 * 日志采集器简略版
 */
public class Logger {
    // 自定义的日志级别
    private int LEVEL = Log.INFO;
    private final static String APP_TAG = "LIB_DEV_INFO";
    private final String CLASS_NAME;

    private Logger(String tag) {
        CLASS_NAME = tag;
    }

    public static Logger getLogger(final Class cls) {
        return getLogger(cls.getSimpleName());
    }

    public static Logger getLogger(final String tag) {
        return new Logger(tag);
    }

    /**
     * LEVEL stays at Log.INFO (4), which is above DEBUG (3), so both debug methods write nothing.
     */
    public void debug(String msg) {
        if (LEVEL <= Log.DEBUG) {
            Log.d(getTag(), msg);
        }
    }

    public void debug(String msg, Throwable throwable) {
        if (LEVEL <= Log.DEBUG) {
            Log.d(getTag(), msg, throwable);
        }
    }

    public void info(String msg) {
        if (LEVEL <= Log.INFO) {
            Log.i(getTag(), msg);
        }
    }

    public void info(String msg, Throwable throwable) {
        if (LEVEL <= Log.INFO) {
            Log.i(getTag(), msg, throwable);
        }
    }

    public void warn(String msg) {
        if (LEVEL <= Log.WARN) {
            Log.w(getTag(), msg);
        }
    }

    public void warn(String msg, Throwable throwable) {
        if (LEVEL <= Log.WARN) {
            Log.w(getTag(),msg, throwable);
        }
    }

    public void error(String msg) {
        if (LEVEL <= Log.ERROR) {
            Log.e(getTag(), msg);
        }
    }

    public void error(String msg, Throwable throwable) {
        if (LEVEL <= Log.ERROR) {
            Log.e(getTag(),msg, throwable);
        }
    }

    /**
     * Rebuilt on every call, so the tag names the calling thread. A call on a pool worker yields
     * pool-1-thread-2, then the fixed text, then APP_TAG and the class name after a colon.
     */
    private String getTag() {
        return Thread.currentThread().getName() + " 3.2.1 " + APP_TAG + ":" + CLASS_NAME;
    }

}
