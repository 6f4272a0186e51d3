/*
 * Builds Calendars for days counted from today and turns Calendars or pairs of millisecond times
 * into labels and comparisons, all in the device's default time zone.
 */
package com.melsadex.join.homed.stb.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Days on the app's clock (TimeHelper) and their labels.
 */
public class DateUtil {
    /**
     * Ordered to match Calendar.DAY_OF_WEEK, which runs from SUNDAY (1) to SATURDAY (7).
     */
    static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /**
     * Midnight of the day dayOffset days from today.
     */
    public static Calendar getBeginOfDay(int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(TimeHelper.startWithDay(dayOffset));
        return c;
    }

    public static String getWeekDay(Calendar c) {
        // Subtracting 1 maps SUNDAY (1) to index 0 and SATURDAY (7) to index 6.
        return WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * "MM-dd".
     */
    public static String getDate_Format_01(Calendar c) {
        // A new formatter per call keeps threads from sharing one SimpleDateFormat, and
        // Locale.ROOT keeps the digits independent of the device language.
        return new SimpleDateFormat("MM-dd", Locale.ROOT).format(c.getTime());
    }

    /**
     * "yyyy-MM-dd".
     */
    public static String getDate(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime());
    }

    public static boolean isSameDay(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        // Both the year and the day of year must match, so the same date in different years is not
        // the same day.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameHourMinute(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        // Only the hour and minute are compared, so 08:30 today and 08:30 a week later count as
        // equal.
        return ca.get(Calendar.HOUR_OF_DAY) == cb.get(Calendar.HOUR_OF_DAY) && ca.get(Calendar.MINUTE) == cb.get(Calendar.MINUTE);
    }
}
