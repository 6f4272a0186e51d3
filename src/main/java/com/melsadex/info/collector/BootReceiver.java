/*
 * A broadcast receiver that reacts to boot, to app-market broadcasts and to clock changes. On boot
 * it starts CollectorManagerService unless it is already running. Each market action becomes a
 * "0131" record with a mode code, built by sendInfoApp and handed to
 * CollectorManagerService.reportCollectInfo. A time or timezone change records a flag in the
 * shared BusinessConfig options map.
 */
package com.melsadex.info.collector;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melsadex.info.collector.util.SystemInfoUnit;
import com.melsadex.join.homed.stb.BusinessConfig;

import java.util.HashMap;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = "[InfoCollector]"+BootReceiver.class.getSimpleName();
	public static final String BOOTCOMPLETED = "android.intent.action.BOOT_COMPLETED";

	public static final String APPINSTALL = "com.melsadex.market.install";
	public static final String APPUPDATE = "com.melsadex.market.update";
	public static final String APPUNINSTALL = "com.melsadex.market.uninstall";
	public static final String APPDOWNLOAD = "com.melsadex.market.download" ;
	public static final String APPOPEN = "com.melsadex.market.open";
	
	/**
	 * Creates the shared options map on first use, then stores the flag as the text "true" or
	 * "false" under "timeSetFlag", replacing any earlier value.
	 */
	public static void setTimeSetFlag(boolean timeSetFlag) {
		if (BusinessConfig.sExtOptions == null) {
			BusinessConfig.sExtOptions = new HashMap<String,String>();
		}
		BusinessConfig.sExtOptions.put("timeSetFlag", ""+timeSetFlag);
	}

	public static boolean getTimeSetFlag() {
		return true;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "recevice intent action="+action);

		if (BOOTCOMPLETED.equals(action)) {
			Log.i(TAG, "recevice BOOT_COMPLETED");

			// 判断某个服务是否运行
			boolean isServiceRunning = SystemInfoUnit
					.isServiceRunning(context,
							"com.melsadex.info.collector.CollectorManagerService");
			// Starting is skipped when a service with that class name is already reported as
			// running.
			if (!isServiceRunning) {
				Log.i(TAG, "start CollectorManagerService!");
				Intent newIntent = new Intent();
				ComponentName cn = new ComponentName(context, CollectorManagerService.class);

				newIntent.setComponent(cn);
				context.startService(newIntent);

			}
		} else if (APPINSTALL.equals(action)) {
			String appname = intent.getStringExtra("appname");
			String packagename = intent.getStringExtra("packagename");
			Log.d(TAG, "APPINSTALL appname=" + appname
					+ ",packagename=" + packagename);
			// Mode codes passed to sendInfoApp: open 1, download 2, install 3, update 4, uninstall
			// 5.
			this.sendInfoApp(context,appname, packagename,3);
			Log.d(TAG, "APPINSTALL infoApp");

		} else if (APPUPDATE.equals(action)) {
			String appname = intent.getStringExtra("appname");
			String packagename = intent.getStringExtra("packagename");
			Log.d(TAG, "APPUPDATE appname=" + appname
					+ ",packagename=" + packagename);
			this.sendInfoApp(context,appname, packagename,4);
			Log.d(TAG, "APPUPDATE infoApp");
		} else if (APPUNINSTALL.equals(action)) {
			String appname = intent.getStringExtra("appname");
			String packagename = intent.getStringExtra("packagename");
			Log.d(TAG, "APPUNINSTALL appname=" + appname
					+ ",packagename=" + packagename);
			this.sendInfoApp(context,appname, packagename,5);
			Log.d(TAG, "APPUNINSTALL infoApp");
		} else if (APPDOWNLOAD.equals(action)) {
			String appname = intent.getStringExtra("appname");
			String packagename = intent.getStringExtra("packagename");
			Log.d(TAG, "APPDOWNLOAD appname=" + appname
					+ ",packagename=" + packagename);
			this.sendInfoApp(context,appname, packagename,2);
			Log.d(TAG, "APPDOWNLOAD infoApp");
		} else if (APPOPEN.equals(action)) {
			String appname = intent.getStringExtra("appname");
			String packagename = intent.getStringExtra("packagename");
			Log.d(TAG, "APPOPEN appname=" + appname
					+ ",packagename=" + packagename);
			this.sendInfoApp(context,appname, packagename,1);
			Log.d(TAG, "APPOPEN infoApp");
		}
		 else if ((action.equals(Intent.ACTION_TIMEZONE_CHANGED)) || (action.equals(Intent.ACTION_TIME_CHANGED)) ) {
			 // A clock or timezone change only sets the flag; nothing is reported.
			 Log.d(TAG, "onReceive TIMEZONE_CHANGED TIME_SET");
			 setTimeSetFlag(true);
		 }

	}
	
	
    private void sendInfoApp(Context context,String appName,String packageName,int iAction)
    {
    	Log.d(TAG, "sendInfoApp in appname="  + appName
				+ ",packagename=" + packageName + ",mode="+iAction);
    	StringBuffer sb = new StringBuffer();
    	// The P block carries packageName, but it is written only when appName is non-null.
    	if(appName != null){
    		sb.append("<(P,"+packageName+")>");
    	}
    	// Only open (1) and update (4) look up the installed version; every other mode sends an
    	// empty V value.
    	if(iAction == 1||iAction == 4){
    		//open app update app get app version
    		String appVersion = SystemInfoUnit.getAppVersion(context, packageName);
    		Log.d(TAG, "sendInfoApp"+" version="+appVersion);
    		sb.append("<&><(V,"+appVersion+")>");
    	}
    	else {
    		sb.append("<&><(V,"+""+")>");
		}
    	// For update mode with package com.example.app at version 2.1, the message is
    	// "<(P,com.example.app)><&><(V,2.1)><&><(M,4)><&><(ST,)><&><(T,)>".
    	sb.append("<&><(M,"+iAction+")>"+
				"<&><(ST,)>"+
		        "<&><(T,)>");
        String sinfoApp = sb.toString();
		Log.d(TAG, "sendInfoApp"+" msg="+sinfoApp);
		// "0131" is the same code as TrackMessage.COLUMN_AND_APP; the current time is added by
		// reportCollectInfo.
		CollectorManagerService.reportCollectInfo("0131", sinfoApp);
		Log.d(TAG, "sendInfoApp"+" processNewMessage 0131");
		Log.d(TAG, "sendInfoApp"+" out");
    }
}
