package com.melsadex.join.homed.stb.util;

import android.text.TextUtils;

import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The app's clock and its time formats. The clock is the system clock corrected by the offset the
 * broadcast time (TOT/TDT) gave when the system clock was far off (setLocalUtcTime); toSysTime
 * turns a time of this clock back into the system's. Times are ms unless a name says otherwise.
 */
public class TimeHelper {

    public static final SimpleDateFormat formatter_a = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    public static final SimpleDateFormat formatter_b = new SimpleDateFormat("HH:mm", Locale.ROOT);
    public static final SimpleDateFormat formatter_h = new SimpleDateFormat("HH:mm", Locale.ROOT);
    public static final SimpleDateFormat formatter_i = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

    static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * This clock minus the system clock.
     */
    private static volatile long sOffset;

    public static long currentTime() {
        return System.currentTimeMillis() + sOffset;
    }

    public static Calendar currentCal() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTime());
        return c;
    }

    /**
     * The broadcast says it is utcMillis now.
     */
    public static void setLocalUtcTime(long utcMillis) {
        sOffset = utcMillis - System.currentTimeMillis();
    }

    /**
     * A time of this clock on the system clock (for AlarmManager).
     */
    public static long toSysTime(long time) {
        return time - sOffset;
    }

    /**
     * Start of the day dayOffset days from today (0 today, -1 yesterday).
     */
    public static long startWithDay(int dayOffset) {
        Calendar c = currentCal();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        return c.getTimeInMillis();
    }

    /**
     * The key of the day dayOffset days from today, "yyyyMMdd".
     */
    public static String changeOffsetToKey(int dayOffset) {
        return format("yyyyMMdd", startWithDay(dayOffset));
    }

    /**
     * Whole days from a to b.
     */
    public static long between(long a, long b) {
        return (b - a) / DAY;
    }

    static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(time));
    }

    public static String getCurrentDate() {
        return format("yyyy-MM-dd", currentTime());
    }

    public static String getDetailTime(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    public static String getDetailTime_e(long time) {
        return format("yyyyMMddHHmmss", time);
    }

    public static String getHMSTime(long time) {
        return format("HH:mm:ss", time);
    }

    public static String getHourTime(long time) {
        return format("HH:mm", time);
    }

    public static String getNowTime(long time) {
        return format("HH:mm", time);
    }

    /**
     * Time of a shift start or end as the shift play URL wants it.
     */
    public static String getStartModeShiftTime(long time) {
        return format("yyyyMMddHHmmss", time);
    }

    /**
     * A duration of seconds as "mm:ss", or "HH:mm:ss" from an hour on.
     */
    public static String getTime(int seconds) {
        if (seconds < 0) seconds = 0;
        int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%02d:%02d", m, s);
    }

    public static String getTime_hh_mm_ss(int seconds) {
        if (seconds < 0) seconds = 0;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * A duration of ms as "HH:mm:ss".
     */
    public static String getTotalTime(long ms) {
        return getTime_hh_mm_ss((int) (ms / 1000));
    }

    /**
     * A duration of ms in whole minutes, "90分钟".
     */
    public static String getTotalTime_MM(long ms) {
        return (ms / 60000) + "分钟";
    }

    /**
     * "HH:mm" as minutes of the day, -1 when it does not read.
     */
    public static int parseHM(String hm) {
        if (TextUtils.isEmpty(hm)) return -1;
        String[] parts = hm.trim().split(":");
        try {
            return Integer.parseInt(parts[0]) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" as a date, null when neither reads.
     */
    public static Date getDateFromString(String s) {
        if (TextUtils.isEmpty(s)) return null;
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.ROOT).parse(s);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /**
     * date lies from daysBefore days ago to daysAfter days ahead.
     */
    public static boolean isWithinDays(Date date, int daysBefore, int daysAfter) {
        if (date == null) return false;
        long now = currentTime();
        return date.getTime() >= now - daysBefore * DAY && date.getTime() <= now + daysAfter * DAY;
    }

    /**
     * True when time lies in the event from start (included) to end (excluded).
     */
    public static boolean isPlaying(long start, long end, long time) {
        return time >= start && time < end;
    }

    /**
     * Percent of the event played at now.
     */
    public static int getCurrentEventProgress(long start, long end, long now) {
        if (end <= start) return 0;
        long p = (now - start) * 100 / (end - start);
        return (int) Math.max(0, Math.min(100, p));
    }

    public static int getCurrentEventProgress(AbsEPGEvent event, long now) {
        return event == null ? 0 : getCurrentEventProgress(event.getStartTime(), event.getEndTime(), now);
    }

    public static int getCurrentEventProgress(AbsEPGEvent event) {
        return getCurrentEventProgress(event, currentTime());
    }
}
