/*
 * Restarts the launcher after this app's own package has been replaced. On
 * ACTION_MY_PACKAGE_REPLACED it starts the intent from EntryRouter.getRealHome(). Any other
 * broadcast is only logged.
 */
package com.melsadex.join.homed.stb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppInstallReceiver extends BroadcastReceiver {
	final private static String TAG = AppInstallReceiver.class.getSimpleName();


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG,"onReceive "+intent.toString());
		if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
			Log.d(TAG,"onReceive restart home");
			Intent updateIntent = EntryRouter.getRealHome();
			context.startActivity(updateIntent);
		}
	}
}
