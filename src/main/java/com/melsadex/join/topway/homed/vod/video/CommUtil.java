/*
 * Static helpers for the player. They format second-based timestamps as date or time text, build
 * time-shifted playback URLs from those timestamps, and make small checks for numbers, locale and
 * empty strings. Each formatter parses its string argument as whole seconds and returns null for
 * zero. Otherwise it multiplies by 1000 and formats in the device's default time zone. Both URL
 * builders call getAllFromUTC for their start and end times.
 */
package com.melsadex.join.topway.homed.vod.video;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具类
 *
 */
public class CommUtil {
    private static String TAG = "CommUtil";

    public CommUtil() {
    }

    /**
     * 根据格林尼治时间转为系统日期，格式为HH:mm
     * @param utcTime 格林尼治时间
     * @return 格式化后的日期
     */
    public static String getHHmmFromUTC(String utcTime){
        // A null or non-numeric string makes Long.parseLong throw NumberFormatException, and
        // nothing here catches it. Example: "3600" becomes 3,600,000 ms, which prints as 01:00
        // when the default zone is UTC.
        long utcTimeL = Long.parseLong(utcTime);
        if (utcTimeL == 0){
            Log.e(TAG,"argu error,utcTime:"+utcTime);
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        long mills = utcTimeL*1000;
        Date date = new Date();
        date.setTime(mills);
        return dateFormat.format(date);
    }

    /**
     * 根据格林尼治时间转为系统日期，格式为HH:mm:ss
     * @param utcTime 格林尼治时间
     * @return 格式化后的日期
     */
    public static String getHHmmssFromUTC(String utcTime){
        long utcTimeL = Long.parseLong(utcTime);
        if (utcTimeL == 0){
            Log.e(TAG,"argu error,utcTime:"+utcTime);
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        long mills = utcTimeL*1000;
        Date date = new Date();
        date.setTime(mills);
        return dateFormat.format(date);
    }

    /**
     * 根据格林尼治时间转为系统日期，格式为yyyyMMddHHmmss
     * @param utcTime 格林尼治时间
     * @return 格式化后的日期
     */
    public static String getAllFromUTC(String utcTime){
        long utcTimeL = Long.parseLong(utcTime);
        if (utcTimeL == 0){
            Log.e(TAG,"argu error,utcTime:"+utcTime);
            return null;
        }
        // Gives fourteen digits; for example, 1,000,000,000 seconds gives 20010909014640 in UTC.
        // The URL builders below embed this form.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        long mills = utcTimeL*1000;
        Date date = new Date();
        date.setTime(mills);
        return dateFormat.format(date);
    }

    public static String getAllFromUTC8(String utcTime){
        long utcTimeL = Long.parseLong(utcTime);
        if (utcTimeL == 0){
            return null;
        }
        // Only the date is kept here, unlike getAllFromUTC; the time zone is still the device
        // default.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        long mills = utcTimeL*1000;
        Date date = new Date();
        date.setTime(mills);
        return dateFormat.format(date);
    }

    /**
     * 根据回看的UL，组装成完整的播放URL
     * @param urlHead 回看的UL,即event_url
     * @param startTm 开始时间
     * @param endTm 结束时间
     * @return 组装结束的URL
     */
    public static String getBackPlayUrl(String urlHead,String startTm,String endTm){
    	String url = null;
        if(urlHead.startsWith("http://")) {
        	url = urlHead + "?tsstarttime=" + getAllFromUTC(startTm) + "&tsendtime=" +
        			getAllFromUTC(endTm);
        	Log.d(TAG, "getBackPlayUrl url=" + url);
        }
        
        return url;
    }
    
    public static String getRtspBackPlayUrl(String urlHead,String startTm,String endTm,String fromSeries){
        // Unlike getBackPlayUrl there is no prefix check. fromSeries is appended verbatim after
        // etime, so it must carry its own separator if it adds parameters.
        String url = urlHead + "?stime=" + getAllFromUTC(startTm) + "&etime=" +
        			getAllFromUTC(endTm)+fromSeries;
        Log.d(TAG, "getBackPlayUrl url=" + url);
        return url;
    }

    /**
     * 根据播放时间计算海报的下标
     * @param position 播放时间或进度条的位置
     * @return 海报的下标
     */
    public static long getPosterTime(long position){
        // Integer division truncates: 12,345 gives 12.
        long time = position / 1000;
        return time;
    }

    /**
     * 是否是即系数字
     * @param str 字符串
     * @return 为数字，返回true，否则返回false
     */
    public static boolean isNumeric(String str){
        if(str == null) {
			return false;
		}
        // The pattern allows zero digits, so an empty string returns true; a sign or decimal point
        // returns false.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    /**
     * 是否是英文语言
     * @param ctx
     * @return
     */
    public static boolean isEnglish(Context ctx) {
        Resources resources = ctx.getResources();
        Configuration config = resources.getConfiguration();
        Locale currentLocale = config.locale;
        String language = currentLocale.getLanguage();
        // Compares the language code only, so en-US and en-GB both count as English.
        if (TextUtils.equals("en", language)) {
            return true;
        }
        return false;
    }

    // 获取参数异常时 字符串里的直接显示默认的一个字符串，不要 null
    public static String getSafeValue(String value, String defaultValue) {
        // TextUtils.isEmpty is true for both null and "", so either falls back to defaultValue.
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public static String replacePlaceholders(String source, String channelId, String from, String load, String o_id) {
        // Replacements run in this order on the already-replaced text, so a channelId containing
        // $From would itself be replaced by from. A null source or replacement makes this throw.
        return source.replace("$Channel", channelId).replace("$From", from).replace("$Load", load).replace("$O_ID", o_id);
    }
}
