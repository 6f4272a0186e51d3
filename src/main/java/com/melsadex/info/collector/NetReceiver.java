/*
 * Reports network state changes. On a connectivity or ethernet change it works out whether any
 * network is connected and lets a config whose direct superclass is ConfigDefaultV2 report that
 * state. When the network is down, it sends a "0309" record with EC 10001. On a wifi state change
 * it sends "0201" with WS 1 or 0, plus the SSID for Config_FuJian. A separate custom action sets
 * the static wuhan_networkOk flag.
 */
package com.melsadex.info.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.melsadex.info.collector.report.DataCollectorImpl;

public class NetReceiver extends BroadcastReceiver {
	public static final String NETWORKOK = "com.melsadex.wuhan.network.ok";
	public static final String TAG = "[Collector] NetReceiver";
	private ConnectivityManager mConnectivityManager;
	private NetworkInfo[] netInfos;
	public static String netErrorString = "";
	/**
	 * Static, so the last computed connection state is visible to other classes in the process.
	 */
	public static boolean isConnected = false;
	/**
	 * An instance field, so it carries over between broadcasts only when the same receiver
	 * instance handles them.
	 */
	int count = 0;
	private String wifiSSID;
	
    public static volatile boolean wuhan_networkOk = false;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "NetReceiver action = "+action);
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
				|| action.equals("android.net.ethernet.ETHERNET_STATE_CHANGE")) {
			Log.d(TAG, "NetReceiver ConnectivityManager.CONNECTIVITY_ACTION");
			isConnected = getNetworkInfo(context,null);
			Log.d(TAG, "NetReceiver isConnect = " + isConnected);
			Log.d(TAG, "NetReceiver configName=" + DataCollectorImpl.configName);
			// The match is on the simple name of the direct superclass only. A config two levels
			// below ConfigDefaultV2 does not match.
			if(DataCollectorImpl.configName!=null&&DataCollectorImpl.config.getClass().getSuperclass().getSimpleName().equals("ConfigDefaultV2")){
				Log.d(TAG, "NetReceiver ConfigDefaultV2 reportNetworkInfo");
				DataCollectorImpl.config.reportNetworkInfo(context,isConnected);
			}
			if (!isConnected) {
				// Config_AnHui reports only once count exceeds 1. From count 0, the first
				// disconnect sets count to 1, the second sets it to 2, and the third sends the
				// report. Any other non-null config reports every time. A null configName falls to
				// the else branch and only increments count.
				if((DataCollectorImpl.configName!=null && (DataCollectorImpl.configName.equals("Config_AnHui") && count > 1 ||!DataCollectorImpl.configName.equals("Config_AnHui"))))
				{
					StringBuffer sBuffer = new StringBuffer("<(EC,10001)>");
					Log.d(TAG, "NetReceiver reportCollectInfo DataCollectorImpl.configName="+DataCollectorImpl.configName);
					// Config_FuJian adds a D field with a fixed text after the error code.
					if(DataCollectorImpl.configName.equals("Config_FuJian"))
				  	{
						Log.d(TAG, "NetReceiver Config_FuJian");
						sBuffer.append("<&><(D,\u7f51\u7edc\u8fde\u63a5\u9519\u8bef\u30105242\u3011)>");
				  	}
					CollectorManagerService.reportCollectInfo("0309",sBuffer.toString());
					Log.d(TAG, "NetReceiver reportCollectInfo 0309");
				}else {
					count++;
					Log.d(TAG, "NetReceiver count="+count);
				}
				
			}
			
		} else if(action.equals("android.net.wifi.STATE_CHANGE")){
			Log.d(TAG, "NetReceiver android.net.wifi.STATE_CHANGE");
			// "WIFI" is compared with NetworkInfo.getTypeName(). Passing it also refreshes
			// wifiSSID through getWifiSSID before the lookup.
			boolean wifiConnect = getNetworkInfo(context,"WIFI");
			String status = "0";
			if(wifiConnect){
				status = "1";
			}
			Log.d(TAG, "NetReceiver android.net.wifi.STATE_CHANGE wifiConnect="+wifiConnect+",status="+status);
			StringBuffer sb = new StringBuffer("<(WS,"+status+")>");
			if(DataCollectorImpl.configName!=null&&DataCollectorImpl.configName.equals("Config_FuJian")){
				Log.d(TAG, "NetReceiver android.net.wifi.STATE_CHANGE wifiSSID="+wifiSSID);
				// The SSID comes from the getWifiSSID call made just above, with quotes removed,
				// or is empty when unknown.
				sb.append("<&><(SID,"+wifiSSID+")>");
			}
			String msg = sb.toString();
			Log.d(TAG, "NetReceiver android.net.wifi.STATE_CHANGE msg="+msg);
			CollectorManagerService.reportCollectInfo("0201", msg);
			Log.d(TAG, "NetReceiver reportCollectInfo 0201");
			Log.d(TAG, "NetReceiver android.net.wifi.STATE_CHANGE reportWifiStatus");
		}
		// A plain if rather than else-if, so this check runs for every action, including those
		// handled above.
		if(NETWORKOK.equals(action))
		{
			wuhan_networkOk = true;
			Log.d(TAG, "networkOk");
		}
	}

	/**
	 * <获取网络状态>
	 * 
	 * @param context
	 *            <context>
	 * @return <Boolean>
	 */
	private Boolean getNetworkInfo(Context context,String type) {
		// With type null, returns true if any network is connected. With a type, the loop stops at
		// the first entry that matches the type and returns its state. For [ETHERNET connected,
		// WIFI down] with "WIFI", the result is false.
		Boolean isConnect = false;
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if(type!=null&&type.equals("WIFI"))
		{
			getWifiSSID(context);
		}
		netInfos = mConnectivityManager.getAllNetworkInfo();
		Log.d(TAG, "getNetworkInfo netInfos size = " + netInfos.length);
		if (netInfos != null && netInfos.length != 0) {
			for (NetworkInfo info : netInfos) {
				Log.d(TAG, "getNetworkInfo info = " + info.isConnected());
				String netType = info.getTypeName();
				Log.d(TAG, "getNetworkInfo netType="+netType);
				// An empty type is treated the same as null, so it means "any connected network".
				if (type != null&&!type.equals("") &&netType!=null&&!netType.equals("")&&netType.equals(type)) {
					isConnect = info.isConnected();
					Log.d(TAG, "getNetworkInfo 1 netType="+netType+",connected="+isConnect);
					break;
				}else if ((type == null || type.equals("")) && info.isConnected()) {
					isConnect = true;
					Log.d(TAG, "getNetworkInfo 2 netType="+netType+" true");
					break;
				}
			}
		}
		Log.d(TAG, "getNetworkInfo connected = " + isConnect);
		return isConnect;
	}

	private void getWifiSSID(Context context) {
		Log.d(TAG, "getWifiSSID in");
		WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String name = wifiInfo.getSSID();
        Log.d(TAG, "getWifiSSID name="+name);
        // When the SSID is not available it contains "unknown ssid" and is replaced by "".
        // Otherwise the surrounding quotes are stripped, so "\"home\"" becomes home.
        if(name.contains("unknown ssid"))
        {
        	wifiSSID = "";
        }
        else {
        	wifiSSID = name.replace("\"", "");
		}
        Log.d(TAG, "getWifiSSID wifiSSID="+wifiSSID);
	}
}
