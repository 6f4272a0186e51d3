/*
 * Reports device activation once the stored last activation in ActiveTimeStore is not from today.
 * register sends one right away if none was sent today, using the time since AppStartTime's mark,
 * and then listens for the once-a-minute time-tick broadcast. On a day with no activation yet,
 * onReceive picks a random moment within the next hour and sends an activation with boot time 0 on
 * the first tick at or after it.
 */
package dradelor.sdk.core.count;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.sunrain.toolkit.utils.Utils;
import com.sunrain.toolkit.utils.log.L;

import dradelor.sdk.core.utils.ActiveTimeStore;

import java.text.SimpleDateFormat;
import java.util.Random;

public class TimeTickReceiver extends BroadcastReceiver {

    /**
     * Pending random report time in milliseconds; 0 means none has been chosen.
     */
    private long nextActiveTime;

    private static void reportActiveFromStart() {
        // Milliseconds since the start mark: a mark of 5000 and a current uptime of 12000 give
        // 7000.
        int spend = (int) (SystemClock.uptimeMillis() - AppStartTime.startUptime);
        reportActive(spend);
    }

    private static void reportActive(int bootTimes) {
        L.logIF("active " + bootTimes);
        new ActiveEvent().setActiveType(0).setBootTimes(bootTimes).sendDefault();
        ActiveTimeStore.saveLastActiveTime();
    }

    public void register() {
        if (!DateUtils.isToday(ActiveTimeStore.getLastActiveTime())) {
            reportActiveFromStart();
        }
        // Unregisters first so that calling register twice does not register this receiver twice;
        // the exception thrown when it was not registered is ignored.
        try {
            Utils.getApp().unregisterReceiver(this);
        } catch (Exception ignored) {
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        Utils.getApp().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DateUtils.isToday(ActiveTimeStore.getLastActiveTime())) {
            if (nextActiveTime == 0) {
                // Random delay from 0 up to just under one hour; a draw of 1,800,000 reports about
                // 30 minutes after the first tick of the day with no activation.
                nextActiveTime = System.currentTimeMillis() + (new Random().nextInt(3600000));
                L.logIF("rand active" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(nextActiveTime));
            }
            if (System.currentTimeMillis() < nextActiveTime) {
                if (L.DEBUG) L.logD("未到随机时间");
                return;
            }
            // Cleared before reporting so that a later day picks a fresh random time.
            nextActiveTime = 0;
            reportActive(0);
        }
    }
}
