/*
 * Time helpers for reports: today's Modified Julian Day, the current time as text, and a fixed
 * reference instant. getCurTime builds on getUsualTime, polling the clock until it reaches that
 * instant.
 */
package com.melsadex.info.collector.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
	
	public static final String TAG = "[Collector] TimeUtil";

	/** 
     * 获取当前日期的修正儒略日(MJD)
     * @return long 类型 
     */  
    public static long getMjd()  
    {  
    	Calendar now = Calendar.getInstance();  
    	int yearI = now.get(Calendar.YEAR);  
    	int monthJ = now.get(Calendar.MONTH) + 1;  
    	int dayK = now.get(Calendar.DAY_OF_MONTH);  
    	Log.d(TAG, "getMjd I="+yearI+",J="+monthJ+",K="+dayK);
    	// Integer Julian Day Number; Java division truncates, so (monthJ - 14) / 12 is -1 for
    	// January and February, else 0. For year 2020, month 1, day 1 the terms are 1 - 32075 +
    	// 2490639 + 336 - 51 = 2458850.
    	long jd=dayK - 32075
    			+1461 * (yearI + 4800 + (monthJ - 14) / 12) / 4
    			+367 * (monthJ - 2 - (monthJ - 14) / 12 * 12) / 12
    			-3 * ((yearI + 4900 + (monthJ - 14) / 12) / 100) / 4;
    	double jdDouble=jd;
    	// 2458850 - 2400000.5 = 58849.5; keeping the text before the dot gives 58849.
    	jdDouble = jdDouble-2400000.5;
    	String mjdStr = String.valueOf(jdDouble).toString();

    	int pos = mjdStr.indexOf(".");
    	long mjd = 0; 
    	if (pos == -1) {
    		mjd = Long.parseLong(mjdStr);
    	} else {
    		mjd = Long.parseLong(mjdStr.substring(0,pos));
    	}
    	Log.d(TAG, "getMjd mjd="+mjd);
    	return mjd;
    }  
    
    /**
     * 以2015-05-30 07:15:37的格式获取当前时钟
     * @return 2015-05-30 07:15:37
     */
    public static String getCurrentUTCTime(){
    	// Formats in the default time zone, so the text is local time unless that zone is UTC.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	long ctms = System.currentTimeMillis();
    	String dateStr = formatter.format((ctms));
    	Log.d(TAG, "getCurrentUTCTime dateStr="+dateStr);
    	return dateStr;
    }
    
    /***
     * 得到一个时间起点,用于系统时间点更改的纠错
     * @return
     */
    public static long getUsualTime(){
    	long tempstamp = 0;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
			Date date = formatter.parse("2020-01-01"); 
			Calendar cal = Calendar.getInstance(); 
			cal.setTime(date); 
			tempstamp=cal.getTimeInMillis();
			Log.d(TAG, "getUsualTime tempstamp="+tempstamp);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	// Returns 0 if parsing fails, which every clock value passes.
    	return tempstamp;
    }
    
    public static long getCurTime(){
    	int count=0;
    	long usualTime = getUsualTime();
    	long curTime = 0;
    	// Polls every 200 ms up to 1000 times, so an unset clock blocks about 200 s; at least one
    	// sleep always happens, and interrupts are only printed.
    	do{
    		curTime = System.currentTimeMillis();
    		count++;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}while(curTime < usualTime && count < 1000);
    	Log.d(TAG, "getCurTime count="+count+",curTime="+curTime+",usualTime="+usualTime);
    	return curTime;
    }
}
