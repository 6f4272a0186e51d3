/*
 * History grouping codes for today, week and earlier, numbered 0 to 2, plus a title height.
 */
package com.melsadex.join.homed.stb.user.jx.constants;

/**
 * 播放历史常量类
 */
public class HistoryConstants {
    public static final int HISTORY_TYPE_TODAY = 0;
    public static final int HISTORY_TYPE_WEEK = 1;
    public static final int HISTORY_TYPE_EARLIER = 2;
    public static final int TITEL_HEIGHT = 50;
}
