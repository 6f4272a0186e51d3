package com.melsadex.info.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melsadex.info.collector.report.DataCollectorImpl;

/**
 * The collector service's 5 s alarm: lets the collector send its heartbeat and queued reports
 * when they are due.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DataCollectorImpl collector = DataCollectorImpl.dataCollectorImpl;
        if ("android.intent.action.ipanel.ALARM_CHECK".equals(intent.getAction()) && collector != null) {
            collector.checkReport();
        }
    }
}
