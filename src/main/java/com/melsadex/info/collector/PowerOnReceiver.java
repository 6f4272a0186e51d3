/*
 * On the area-code broadcast, asks the current DataCollectorImpl config to send the power-on
 * report again. This happens only when DataCollectorImpl.sendPowerAgain is set and a config
 * exists; any other action is only logged.
 */
package com.melsadex.info.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melsadex.info.collector.report.DataCollectorImpl;

public class PowerOnReceiver extends BroadcastReceiver {
	private static final String TAG = "PowerOnReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "power on action = "+action);
		if (action.equals("com.melsadex.get.wuhan.areacode")) {
			Log.d(TAG, "DataCollectorImpl.sendPowerAgain"+ DataCollectorImpl.sendPowerAgain);
			if (DataCollectorImpl.sendPowerAgain) {
				if(DataCollectorImpl.config!=null)
				{
					DataCollectorImpl.config.sendPowerOn();
				}
			}
		}
	}

}
