/*
 * Turns the booked-program alarm broadcast into a reminder. It rebuilds the event from the
 * class-name and JSON extras that Alarms.setNextAlert stored, then starts BookRemindService with
 * it as a Serializable extra.
 */
package com.melsadex.join.topway.homed.live.book;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;

import java.io.Serializable;

public class AlarmReceiver extends  BroadcastReceiver {

    static final String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.i(TAG, "receive the broadcast " + intent.toUri(0));

        if (Alarms.ALARM_ALERT_ACTION.equals(intent.getAction())) {
            LogHelper.i(TAG, "receive the broadcast------start  BookRemindService");

            // When sLiveBookAlertDisplay is 1, the reminder is only shown while the app is on top.
            // Otherwise the broadcast is dropped and no service is started.
            if (BusinessConfig.sLiveBookAlertDisplay == 1 && !StbApp.isOnTop()) {
                return;
            }

            String cls = intent.getStringExtra(Alarms.ALARM_ALERT_CLASS);
            String json = intent.getStringExtra(Alarms.ALARM_ALERT_OBJ);
            try {
                // Loading the stored class lets gson rebuild the concrete event subclass. A failed
                // lookup, failed parse or failed Serializable cast is caught below and only
                // printed.
                Class<?> eventCls = Class.forName(cls);
                Serializable event = (Serializable) HomedDataManager.gson.fromJson(json, eventCls);

                Intent playAlarm = new Intent(context, BookRemindService.class);
                playAlarm.putExtra("intent.extra.alarm", event);
                context.startService(playAlarm);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
