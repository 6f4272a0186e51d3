/*
 * Static helpers that turn epoch milliseconds into display strings through SimpleDateFormat
 * patterns, reformat yyyyMMdd-style strings, and do calendar arithmetic on the current time in the
 * default time zone. Some methods use the shared static formatters below; others build a new
 * formatter per call. formatSeries and the two ymd converters call each other. A string longer
 * than 8 characters is first reduced to yyyyMMdd by formatSeries, and an 8-character string given
 * to formatSeries is handed on to ymdToM_D.
 */
package com.melsadex.join.homed.stb.user.utils;

import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 时间处理工具
 */
public class DateUtils {

	public static final String TAG = DateUtils.class.getSimpleName();

	/**
	 * Durations in milliseconds. The products are computed in int, which holds even the largest of
	 * them, a day of 86,400,000 ms.
	 */
	public static final long MINUTE = 60 * 1000;

	public static final long HOUR = 60 * 60 * 1000;

	public static final long DAY = 24 * 60 * 60 * 1000;

	public static SimpleDateFormat formatter_h = new SimpleDateFormat("HH:mm");
	public static SimpleDateFormat formatter_md = new SimpleDateFormat("MM/dd");
	public static SimpleDateFormat formatter_ymd = new SimpleDateFormat(
			"yy-MM-dd hh:mm:ss");
	public static SimpleDateFormat formatter_ymd_hm = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	public static SimpleDateFormat formatter_ymd_hm_01 = new SimpleDateFormat(
			"yyyy年MM月dd日 HH:mm");
	public static SimpleDateFormat formatter_ymd_hm_02 = new SimpleDateFormat(
			"yyyy年MM月dd日");
	public static SimpleDateFormat formatter_ymd_hm_03 = new SimpleDateFormat(
			"yyyy-MM-dd");
	public static SimpleDateFormat formatter_ymd_hm_04 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Returns the epoch millis of local midnight, amount days from today: 0 gives the start of
	 * today, -1 the start of yesterday and 1 the start of tomorrow. Clearing the time fields
	 * before adding puts the result on midnight whatever the current clock time.
	 */
	public static long getLongTime(int amount) {

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, amount); // 精确到天
		return calendar.getTime().getTime(); // 取设定日期的时间戳

	}

	public static String getEventTime(long startTimeL, long endTimeL) {
		return formatter_h.format(new Date(startTimeL)) + " - "
				+ formatter_h.format(new Date(endTimeL));
	}

	/**
	 * Produces "MM/dd", three spaces, then the "HH:mm - HH:mm" range. The date part uses only the
	 * start time, so an event running past midnight shows its start day.
	 */
	public static String getEventDateTime(long startTimeL, long endTimeL) {
		StringBuffer sb = new StringBuffer();
		sb.append(formatter_md.format(new Date(startTimeL)));
		sb.append("   ");
		sb.append(getEventTime(startTimeL, endTimeL));
		return sb.toString();
	}

	/**
	 * yyyyMMdd --> y-M-D
	 */
	public static String ymdToY_M_D(String date) {
		// These checks ensure at least 8 characters reach the substrings. Longer input is first
		// turned into yyyyMMdd by formatSeries, or left as it is when it is not a number.
		if (TextUtils.isEmpty(date) || date.length() < 8) {
			return date;
		}

		if (date.length() > 8) {
			date = formatSeries(date);
		}

		LogHelper.i(TAG + " ymdToY_M_D :" + date);

		StringBuffer sb = new StringBuffer();
		sb.append(date.substring(0, 4));
		sb.append("-");
		sb.append(date.substring(4, 6));
		sb.append("-");
		// Everything after the sixth character becomes the day part, e.g. "12345678" gives
		// "1234-56-78".
		sb.append(date.substring(6));
		return sb.toString();
	}

	/**
	 * yyyyMMdd --> M-D
	 */
	public static String ymdToM_D(String date) {
		if (TextUtils.isEmpty(date) || date.length() < 8) {
			return date;
		}
		if (date.length() > 8) {
			date = formatSeries(date);
		}
		LogHelper.i(TAG + " ymdToM_D :" + date);
		StringBuffer sb = new StringBuffer();
		// Drops the year part: "12345678" gives "56-78".
		sb.append(date.substring(4, 6));
		sb.append("-");
		sb.append(date.substring(6));
		return sb.toString();
	}

	/**
	 * 时间戳转字符串 yy-MM-dd hh:mm:ss
	 */
	public static String toYMDWithTime(long millis) {
		return formatter_ymd.format(new Date(millis));
	}

	public static String toYMDWithTime2(long millis) {
		return formatter_ymd_hm_04.format(new Date(millis));
	}

	/**
	 * 时间戳转字符串 hh:mm:ss
	 */
	public static String toTime(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss");
		return format.format(new Date(millis));
	}

	/**
	 * 时间戳转字符串 yyyy/MM/dd
	 */
	public static String toYMD(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		return format.format(new Date(millis));
	}

	/**
	 * 时间戳转字符串 yyyyMMdd
	 */
	public static String toYMDStyle(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		return format.format(new Date(millis));
	}

	/**
	 * 时间戳转字符串 yyyy-MM-dd
	 */
	public static String toY_M_D(long millis) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return simpleDateFormat.format(new Date(millis));
	}

	/**
	 * 时间戳转字符串 yyyy-MM-dd HH:mm
	 */
	public static String toY_M_D_H_S(long millis) {
		return formatter_ymd_hm.format(new Date(millis));
	}

	/**
	 * 时间戳转字符串 yyyy年MM月dd日 HH:mm
	 */
	public static String toY_M_D_H_S_01(long millis) {
		return formatter_ymd_hm_01.format(new Date(millis));
	}

	/**
	 * 时间戳转字符串 yyyy年MM月dd日
	 */
	public static String toY_M_D_H_S_02(long millis) {
		return formatter_ymd_hm_02.format(new Date(millis));
	}

	/**
	 * 时间戳转字符串 yyyy-MM-dd
	 */
	public static String toY_M_D_H_S_03(long millis) {
		return formatter_ymd_hm_03.format(new Date(millis));
	}

	/**
	 * 时间戳转字符串 yyyy-MM
	 */
	public static String toY_M(long millis) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
		return simpleDateFormat.format(new Date(millis));
	}

	/**
	 * 获取当前月添加month月之后那个月第一天的毫秒值
	 */
	public static long getMonthInMillis(int month) {
		Log.d(TAG, "getMonthInMillis offset " + month);
		Calendar calendar = Calendar.getInstance();
		// Moving to day 1 before adding months keeps the result on the first of the month. The
		// current clock time is kept, so month = 1 gives the first of next month at the present
		// hour and minute, not midnight.
		calendar.set(Calendar.DATE, 1);
		calendar.add(Calendar.MONTH, month);

		long time = calendar.getTimeInMillis();

		Log.d(TAG, "getMonthInMillis " + DateUtils.toY_M_D(time) + " time "
				+ time);
		return calendar.getTimeInMillis();
	}

	/**
	 * 获取month年之后的年份
	 */
	public static int getYear(int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, month);
		int m = calendar.get(Calendar.YEAR) ;
		Log.d(TAG, "getMonth " + m);
		return m;
	}

	/**
	 * 获取month之后的月份
	 */
	public static int getMonth(int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, month);
		// Calendar.MONTH is zero-based, so January is 0 and December is 11. Only the month is
		// returned: adding 1 in December gives 0, and the year change is lost.
		int m = calendar.get(Calendar.MONTH);
		Log.d(TAG, "getMonth " + m);
		return m;
	}

	/**
	 * 计算h
	 */
	public static int toHour(long longTime) {
		// The argument is in seconds. It is scaled to milliseconds, then divided and truncated, so
		// both 5400 s and 7199 s give 1 hour.
		return (int) ((longTime * 1000) / HOUR);
	}

	/**
	 * 计算day
	 */
	public static int toDay(long longTime) {
		// Same seconds input and truncation: 90000 s gives 1 day, 86399 s gives 0.
		return (int) ((longTime * 1000) / DAY);
	}

	public static String formatSeries(String series) {
		// Null or empty input gives an empty string, not null.
		if (TextUtils.isEmpty(series)) {
			return "";
		}
		// Exactly 8 characters is taken as yyyyMMdd and reduced to MM-dd through ymdToM_D. For
		// that length, ymdToM_D does not call back here.
		if (series.length() == 8) {
			return ymdToM_D(series);
		} else if (series.length() > 8) {
            try {
                // 10位是精确到秒的，补成毫秒
                if(series.length() == 10) {
                    series += "000";
                }
                // Any other length above 8, including 13-digit millis, is parsed as milliseconds
                // and printed as yyyyMMdd. A non-numeric string is logged and falls through to be
                // returned unchanged.
                long longValue = Long.parseLong(series);
                return toYMDStyle(longValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
		}
		// Reached for non-empty strings shorter than 8 characters and for unparsable ones longer
		// than 8.
		return series;
	}

	/**
	 * 通过有效期 计算 到期日期
	 */
	public static String getDieTime(String mEndTime, int dueDate) {
		// Starts from the current time, so when mEndTime fails to parse, the due date is counted
		// from now instead.
		Date d = new Date();
		SimpleDateFormat sf = new SimpleDateFormat("yy-MM-dd hh:mm:ss");
		try {
			d = sf.parse(mEndTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(d);
		// Adds dueDate days to the parsed end time; only the date part is returned, as yyyy-MM-dd.
		calendar.add(Calendar.DATE, dueDate);
		d = calendar.getTime();
		return toY_M_D_H_S_03(d.getTime());
	}

	/**
	 * 通过有效期 计算 到期日期
	 */
	public static long getDueTime(String mEndTime, int dueDate) {
		// Same parse and fallback to now as getDieTime, but returns epoch millis instead of a
		// formatted date.
		Date d = new Date();
		SimpleDateFormat sf = new SimpleDateFormat("yy-MM-dd hh:mm:ss");
		try {
			d = sf.parse(mEndTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(d);
		calendar.add(Calendar.DATE, dueDate);
		d = calendar.getTime();
		return d.getTime();
	}
}
