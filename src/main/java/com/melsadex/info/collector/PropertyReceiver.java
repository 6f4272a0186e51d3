/*
 * Listens for broadcasts and, for one login-info action, reads token, user id and device id extras
 * and only logs them; nothing is kept.
 */
package com.melsadex.info.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PropertyReceiver extends BroadcastReceiver {

	private static final String TAG = "[Collector]PropReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "recevice intent ! "+intent.getAction());
		if("com.melsadex.join.homed.LOGIN_INFO".equals(intent.getAction())){
			String token = intent.getStringExtra("accessToken");
			int loginUserID= intent.getIntExtra("userId", 0);
			String deviceID = intent.getStringExtra("deviceId");
			// Only whether the token is present is logged, never its text; a missing userId extra
			// shows as 0.
			Log.d("updateInfoDisplay","hasToken :"+(token != null)+",userId :"+loginUserID+",deviceId :"+deviceID);
		}
	}

}
