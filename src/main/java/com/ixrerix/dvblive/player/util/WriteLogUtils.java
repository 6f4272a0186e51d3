/*
 * A message-only logging front end. writeDebug and writeInfo route through PlayerLog under the tag
 * "WriteLogUtils". The other methods funnel into writeLog, which writes through PLog at info
 * level.
 */
package com.ixrerix.dvblive.player.util;

import android.util.Log;

import com.ixrerix.dvblive.base.utils.PLog;

/**
 * 日志输出管理器
 */
public class WriteLogUtils {

    /**
     * This is a separate copy of the level from PlayerLog's, so writeDebug and writeInfo output
     * must pass both gates.
     */
    private static int logLevel = Log.VERBOSE;

    public static void writeDebug(String message, boolean flag) {
        if (logLevel <= Log.DEBUG) {
            PlayerLog.debug("WriteLogUtils", message);
        }
    }

    public static void writeInfo(String message, boolean flag) {
        if (logLevel <= Log.ERROR) {
            PlayerLog.info("WriteLogUtils", message);
        }
    }

    public static void writeWithFlags(String message, boolean flag) {
        // Passes a null tag, so writeLog uses its default tag.
        writeTagged(null, message, flag, false);
    }

    public static void writeFlagged(String message, boolean flag, boolean extraFlag) {
        writeLog(null, message, null, flag, extraFlag);
    }

    public static void writeTagged(String tag, String message, boolean flag, boolean extraFlag) {
        writeLog(tag, message, null, flag, extraFlag);
    }

    /**
     * Every message goes to PLog.i prefixed with "info: ", and a null tag becomes "WriteLogUtils".
     */
    public static void writeLog(String tag, String message, Throwable throwable, boolean flag, boolean extraFlag) {
        String logTag;
        if (tag == null) {
            logTag = "WriteLogUtils";
        } else {
            logTag = tag;
        }
        PLog.i(logTag, "info: " + message);
    }
}
