/*
 * Level-gated wrappers over PlayerBaseLog. Each method forwards only when logLevel is at or below
 * the Android Log level it compares against. With logLevel at VERBOSE, the lowest of those levels,
 * every call is forwarded.
 */
package com.ixrerix.dvblive.player.util;

import android.util.Log;

/**
 * 按日志级别控制播放器的log输出
 */
public class PlayerLog {

    /**
     * This is the only gate on output, and it is never reassigned in this class.
     */
    private static int logLevel = Log.VERBOSE;

    public static void verbose(String tag, String msg) {
        // Verbose messages go out at debug level through debug(), not through trace().
        debug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (logLevel <= Log.DEBUG) {
            com.kk.taurus.playerbase.log.PlayerBaseLog.debug(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (logLevel <= Log.ERROR) {
            com.kk.taurus.playerbase.log.PlayerBaseLog.info(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (logLevel <= Log.INFO) {
            com.kk.taurus.playerbase.log.PlayerBaseLog.warn(tag, msg);
        }
    }


    /**
     * Output matches warn(): same gate, same tag and message.
     */
    public static void warnWithFlags(String tag, String message, boolean flag, boolean extraFlag) {
        if (logLevel <= Log.INFO) {
            com.kk.taurus.playerbase.log.PlayerBaseLog.warn(tag, message);
        }
    }

    /**
     * Output matches info(): same gate, same tag and message.
     */
    public static void infoWithFlags(String tag, String message, boolean flag, boolean extraFlag) {
        if (logLevel <= Log.ERROR) {
            com.kk.taurus.playerbase.log.PlayerBaseLog.info(tag, message);
        }
    }

    public static void trace(String tag, String msg) {
        if (logLevel <= Log.VERBOSE) {
            com.kk.taurus.playerbase.log.PlayerBaseLog.verbose(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (logLevel <= Log.WARN) {
            com.kk.taurus.playerbase.log.PlayerBaseLog.error(tag, msg);
        }
    }
}
