/*
 * Static helpers that read an app's version name and uid from the package manager, cut a tagged
 * value out of a message string, and measure bytes a package has received. getUidRcvTraffic builds
 * on getUid, takes a TrafficStats count and prefers the per-uid tcp_rcv counter when that file can
 * be read. Lookup failures are printed and become null or -1 instead of exceptions.
 */
package com.melsadex.info.collector.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.TrafficStats;
import android.os.Build;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CollectorTools {
	public static String browserVersion = null;
	private static final String TAG = "[InfoCollector] CollectorTools";
	
	/**
	 * Uses the calling app's own package name; a non-null version is kept in browserVersion and
	 * reused, while a null one is looked up again on the next call.
	 */
	public static String getBrowerVersion(Context ctx) {
		Log.d(TAG, "getBrowerVersion in");	
		if (browserVersion != null) {
			Log.d(TAG, "getBrowerVersion browserVersion="+browserVersion);
			return browserVersion;
		}
		String packageName = ctx.getPackageName();
		browserVersion = getVersion(ctx, packageName);
		Log.d(TAG, "getBrowerVersion get browserVersion="+browserVersion);
		return browserVersion;
	}
	
	/**
	 * Returns the text between the first subMsg and the next ")>" after it, or null if subMsg is
	 * absent; e.g. msg "a<id:42)>b" with subMsg "id:" gives "42".
	 */
	public static String getInfo(String msg,String subMsg) {
		String name = null;
		if (msg.contains(subMsg)) {
			int i = msg.indexOf(subMsg);
			String sub = msg.substring(subMsg.length()+i);
			Log.d(TAG, "getInfo sub="+sub);
			int j = sub.indexOf(")>");
			Log.d(TAG, "getInfo j="+j);
			name = sub.substring(0,j);
		}
		Log.d(TAG, "getInfo msg="+msg+",subMsg="+subMsg+",name="+name);
		return name;
	}
	/**
	 * A null msg or subMsg, an absent subMsg, or no ")>" after it all return oldMsg, so an earlier
	 * value survives an incomplete message.
	 */
	public static String getInfo(String msg, String subMsg, String oldMsg) {
		String name = null;
		if (msg != null && subMsg != null && msg.contains(subMsg)) {
			int i = msg.indexOf(subMsg);
			String sub = msg.substring(subMsg.length()+i);
			Log.d(TAG, "getInfo sub="+sub);
			int j = sub.indexOf(")>");
			Log.d(TAG, "getInfo j="+j);
			name = j >= 0 ? sub.substring(0,j) : null;
		}
		if (name == null) {
			name = oldMsg;
			Log.d(TAG, "getInfo oldMsg");
		}
		Log.d(TAG, "getInfo subMsg="+subMsg+",name="+name);
		return name;
	}
	
	 /**
     * get packageName  version
     *
     * @param packageName
     * @return versionName, null if the package is not found
     */
    public static synchronized String getVersion(Context ctx, String packageName) {
    	Log.d(TAG, "getVersion in packageName="+packageName);
        // Stays null when the package is not installed; static synchronized means calls are
        // serialised on the class.
        String versionName = null;
        try {
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getVersion version="+versionName);
        return versionName;
    }
    
    /**
     * Only logs the package and class of the most recent task's top activity; nothing is returned.
     */
    void getScene(Context context) {
    	android.app.ActivityManager mActivityManager = (android.app.ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
    	String packageName = null;
    	String className = null;
		int SDKVersion = Build.VERSION.SDK_INT;
		Log.d(TAG, "getScene Build.VERSION.SDK_INT="+SDKVersion);
    	ComponentName cn=mActivityManager.getRunningTasks(1).get(0).topActivity;

    	packageName = cn.getPackageName();
    	className = cn.getClassName();
    	
    	Log.d(TAG, "getScene packageName="+packageName+",className="+className);
    }
    public static int getUid(Context context,String packageName) {
        PackageManager pm = context.getPackageManager();
        int uid=-1;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 1);
            uid=ai.uid;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getUid uid="+uid);
        return uid;
    }
    /**
     * Returns TrafficStats.UNSUPPORTED at once if per-uid counts are unavailable; otherwise the
     * TrafficStats value is replaced by the file counter when that parses.
     */
    public static long getUidRcvTraffic(Context context, String packageName) {
    	Log.d(TAG, "getUidRcvTraffic in packageName="+packageName);
    	int uid;
    	long rcvTraffic, UNSUPPORTED=TrafficStats.UNSUPPORTED;
    	RandomAccessFile rafRcv;
    	
        uid = getUid(context, packageName);
        rcvTraffic = TrafficStats.getUidRxBytes(uid);
    	Log.d(TAG, "getUidRcvTraffic rcvTraffic="+rcvTraffic);
    	if (rcvTraffic == UNSUPPORTED) {
    		return UNSUPPORTED;
    	}
    	
    	String tcpRcvPath = "/proc/uid_stat/"+uid+"/tcp_rcv";
    	rafRcv = null;
    	
    	try {
    		rafRcv = new RandomAccessFile(tcpRcvPath,"r");
    		// An empty file gives a null line, which Long.parseLong rejects with
    		// NumberFormatException; that or any I/O error keeps the TrafficStats value.
    		String line = rafRcv.readLine();
    		rcvTraffic = Long.parseLong(line);
    		
    	} catch (java.lang.NumberFormatException e) {
    		e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	// Closed in finally so the handle is released whether or not reading succeeded.
        	if (rafRcv != null) {
        		try {
        			rafRcv.close();
        		} catch (IOException e) {
                    e.printStackTrace();
                }
        	}
        }
    	Log.d(TAG, "getUidRcvTraffic out rcvTraffic="+rcvTraffic);
        return rcvTraffic;
    }
}
