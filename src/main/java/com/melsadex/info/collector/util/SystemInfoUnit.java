/*
 * Static probes of the device for reports: app version, screen size, OS release, SIM operator,
 * connection type and whether a named service runs. Each call queries the matching Android system
 * service or Build field again, except getBrowerVersion, which caches the host app's version in a
 * public static field. Most results are plain strings, with "未知" (unknown) or an empty string for
 * values that cannot be classified.
 */
package com.melsadex.info.collector.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

public class SystemInfoUnit {
	private static final String TAG = "[Collector]SysInfoUnit";
	public static String browserVersion = null;
	
	
	/**
	 * Uses the calling app's own package name; a non-null version is cached and reused, a null one
	 * is looked up again next time.
	 */
	public static String getBrowerVersion(Context ctx) {
		Log.d(TAG, "getBrowerVersion in");	
		if (browserVersion != null) {
			Log.d(TAG, "getBrowerVersion browserVersion="+browserVersion);
			return browserVersion;
		}
		String packageName = ctx.getPackageName();
		browserVersion = getAppVersion(ctx, packageName);
		Log.d(TAG, "getBrowerVersion get browserVersion="+browserVersion);
		return browserVersion;
	}
	
	 /**
     * get packageName  version
     * @param packageName
     * @return version, null if the package is not found
     */
    public static String getAppVersion(Context ctx, String packageName) {
    	Log.d(TAG, "getAppVersion in packageName="+packageName);
        String version = null;
        try {
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            version = packInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getAppVersion version="+version);
        return version;
    }
    /**
     * get screen size
     * @param context
     * @return screenwidth + ";" + screenheight
     */
    public static  String getScreenSize(Context context) { 
    	// Builds "width;height" in pixels, e.g. "1920;1080".
    	Log.d(TAG, "getScreenSize s");
    	DisplayMetrics display = context.getResources().getDisplayMetrics(); 
    	int screenWidth =0, screenHeight=0;
    	// Above API 16, Display.getRealSize is called by reflection to get the full physical size;
    	// if that call fails the Point keeps its zero fields and the result is "0;0". Older levels
    	// use DisplayMetrics.
    	if(Build.VERSION.SDK_INT > 16){ 
    	Point pt = new Point(); 
    		try {
    				Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    				Display.class.getMethod("getRealSize", Point.class).invoke(defaultDisplay, pt);
    			} catch (Exception e) { 
    	    		e.printStackTrace();
    			}
    		screenWidth = pt.x; 
    		screenHeight = pt.y; 
    		} else { 
    			screenWidth = display.widthPixels;
    	    		screenHeight = display.heightPixels; 
    		} 
    	String screen = Integer.toString(screenWidth)+";"+Integer.toString(screenHeight);
    	Log.d(TAG, "getScreenSize e screen="+screen);
    	return screen;
    } 
    
    /**
     * Same "width;height" form, taken straight from the resources' DisplayMetrics with no
     * API-level branch and no getRealSize call.
     */
    public static String getDefaultMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getResources().getDisplayMetrics();
        String metrics = Integer.toString(dm.widthPixels)+";"+Integer.toString(dm.heightPixels); //获取屏幕分辨率
    	Log.d(TAG, "getDefaultMetrics e metrics="+metrics);
        return metrics;
    }

    public static String getOSVersion() {
    	String version = android.os.Build.VERSION.RELEASE;
    	Log.d(TAG, "getOSVersion version="+ version);
    	return version;
    }
    
	/**
	 * Maps the SIM operator code (MCC+MNC) to a fixed label: four known codes map to three names,
	 * any other non-empty code gives "未知", and an empty code leaves the result as an empty string.
	 */
	public static String getNetOperator(Context context) {

		TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String netOperator = "";

		String iNumeric = mTelephonyManager.getSimOperator();

		if (iNumeric.length() > 0) {

			if (iNumeric.equals("46000") || iNumeric.equals("46002")) {
				netOperator = "中国移动";
			} else if (iNumeric.equals("46003")) {
				netOperator = "中国电信";
			} else if (iNumeric.equals("46001")) {
				netOperator = "中国联通";
			} else {
				netOperator = "未知";
			}
		}
		Log.w(TAG, "运营商：" + netOperator);
		return netOperator;
	}
	
	/**
	 * Classifies the active connection: "WIFI", a 2G/3G/4G label for mobile subtypes, or "未知" when
	 * nothing is connected or the type is neither Wi-Fi nor mobile, e.g. Ethernet.
	 */
	public static String getNetMode(Context context) {
		String netMode = "未知";

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

		if (activeNetInfo != null && activeNetInfo.isConnected()) {

			int nType = activeNetInfo.getType();

			if (nType == ConnectivityManager.TYPE_WIFI) {
				netMode = "WIFI";
			} else if (nType == ConnectivityManager.TYPE_MOBILE) {

				int nSubType = activeNetInfo.getSubtype();

				switch (nSubType) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_GPRS:
					netMode = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					netMode = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					netMode = "4G";
					break;
				// Subtypes not listed above are classified by name: TD-SCDMA, WCDMA and CDMA2000
				// count as 3G, and any other name is returned as is.
				default:
					String _strSubTypeName = activeNetInfo.getSubtypeName();
					// TD-SCDMA, WCDMA, CDMA2000 = 3G
					if (_strSubTypeName.equalsIgnoreCase("TD-SCDMA") || _strSubTypeName.equalsIgnoreCase("WCDMA")
							|| _strSubTypeName.equalsIgnoreCase("CDMA2000")) {
						netMode = "3G";
					} else {
						netMode = _strSubTypeName;
					}
					break;
				}
			}
		}
		Log.w(TAG, "联网方式:" + netMode);
		return netMode;
	}

	/* 活动的服务是否在运行 */
	public static boolean isServiceRunning(Context context, String serviceName) {
		// A null or empty name can never match a running service, so false is returned before
		// querying.
		if (serviceName == null || serviceName.equals("")) {
			Log.d(TAG, "isServiceRunning return false serviceName is null");
			return false;
		}

		// Integer.MAX_VALUE asks for every running service; matching is on the exact fully
		// qualified class name, so a short name like "MyService" never matches.
		List<ActivityManager.RunningServiceInfo> runningService = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo service : runningService) {
			if (serviceName.equals(service.service.getClassName())) {
				Log.d(TAG, "isServiceRunning get service");
				return true;
			}
		}
		Log.d(TAG, "isServiceRunning return false");
		return false;
	}
}
