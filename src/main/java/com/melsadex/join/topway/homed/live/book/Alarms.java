/*
 * Schedules one exact alarm for the earliest upcoming booked program, timed
 * getsLiveBookAlertDefaultTime seconds before it starts. setNextAlert first cancels any pending
 * alarm and prunes stale bookings from the business data source. It then sorts the rest by start
 * time and packs the first into a broadcast for AlarmReceiver. setNextAlert and disableAlert build
 * the broadcast with the same action, package and request code 0, so the cancel matches the
 * scheduled alarm.
 */
package com.melsadex.join.topway.homed.live.book;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Alarms {

    /**
     * AlarmReceiver compares incoming broadcasts against this action.
     */
    public static final String ALARM_ALERT_ACTION = "com.melsadex.join.one.live.ALARM_ALERT";

    /**
     * Extra keys that AlarmReceiver reads back to rebuild the event.
     */
    static final String ALARM_ALERT_OBJ  = "intent.extra.alarm.json";
    static final String ALARM_ALERT_CLASS = "intent.extra.alarm.cls";

    public static class ComparatorBookProgram implements Comparator<Object> {
        public int compare(Object arg0, Object arg1) {
            AbsEPGEvent program0 = (AbsEPGEvent) arg0;
            AbsEPGEvent program1 = (AbsEPGEvent) arg1;
            // Orders events by ascending start time, so index 0 of a sorted list is the earliest
            // program.
            return (int) (program0.getStartTime() - program1.getStartTime());
        }
    }

    /**
     * Set alarm to the next expiring program time. If there are no upcoming
     * programs the alarm service is disabled.
     */

    public static void setNextAlert(final Context context) {
        // Cancelling first means no stale alarm remains when the early return below finds no event
        // to book.
        disableAlert(context);

        BussinessDataSource bds = LiveApp.getInstance().dataSourceManager.getBusinessSource();

        List<AbsEPGEvent> tmps = bds.getBookedEvents();

        List<AbsEPGEvent> list = new ArrayList<AbsEPGEvent>();
        for (AbsEPGEvent book : tmps) {
            // Example: with a default time of 60 and a start of S ms, the alert falls at S minus
            // 60000 ms.
            long alertTime = book.getStartTime() - BusinessConfig.getsLiveBookAlertDefaultTime * 1000;
            long endTime = book.getEndTime();
            long now = TimeHelper.currentTime();

            LogHelper.d("setNextAlert book.getStartTime():" + alertTime + "  book.getEndTime():" + endTime + "  System.currentTimeMillis():" + now);
            // Three cases apply. An ended event is deleted. An event whose alert is still ahead is
            // kept. An event whose alert has passed but which has not ended gets no alarm, and it
            // is deleted only when IPTV is enabled.
            if (endTime < now) {
                LogHelper.d("setNextAlert drop expired event " + book.getName() + ", startTime=" + book.getStartTime());
                bds.deleteBookedEvent(book.getStartTime());
            } else if (alertTime > now) {
                list.add(book);
            } else {
                if (BusinessConfig.sEnableIPTVFunction) {
                    LogHelper.d("setNextAlert iptv drop expired event " + book.getName() + ", startTime = " + book.getStartTime());
                    bds.deleteBookedEvent(book.getStartTime());
                }
            }
        }

        Collections.sort(list, new ComparatorBookProgram());
        int length = list.size();

        if (length == 0) {
            LogHelper.i("setNextAlert no valid event to book");
            return;
        }

        AbsEPGEvent tmp = list.get(0);

        // Uses the same formula as the filter above, so this time is always later than the now
        // checked there.
        long atTimeInMillis = tmp.getStartTime() - BusinessConfig.getsLiveBookAlertDefaultTime * 1000;

        Intent intent = new Intent(ALARM_ALERT_ACTION);
        intent.setPackage(context.getPackageName());
        // Storing the concrete class name with the JSON lets the receiver deserialize the right
        // subclass.
        intent.putExtra(ALARM_ALERT_OBJ, HomedDataManager.gson.toJson(tmp));
        intent.putExtra(ALARM_ALERT_CLASS, tmp.getClass().getName());

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with this request code, so the
        // new extras take effect.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // atTimeInMillis is on the TimeHelper.currentTime clock used above. It passes through
        // TimeHelper.toSysTime before reaching the alarm.
        SysUtils.setExactAlarm(TimeHelper.toSysTime(atTimeInMillis), am, sender);

        LogHelper.d("setNextAlert at " + new Date(atTimeInMillis));
    }


    /**
     * Intent matching ignores extras, so this extra-less intent with the same action, package and
     * request code finds the alarm set in setNextAlert.
     */
    static void disableAlert(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent0 = new Intent(ALARM_ALERT_ACTION);
        alarmIntent0.setPackage(context.getPackageName());
        PendingIntent sender0 = PendingIntent.getBroadcast(context, 0, alarmIntent0,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(sender0);
    }

}
