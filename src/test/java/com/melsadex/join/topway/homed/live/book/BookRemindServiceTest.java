/*
 * Follows a booking from live TV to its reminder. The test books the following programme on the
 * playing channel and zaps away. It then fires the earliest scheduled alarm by hand through
 * AlarmReceiver and starts the service the receiver asked for. It reads the overlay's texts. After
 * 30 s of main-looper time, the activity the service starts is delivered to the host, and the
 * played list should return to the booked channel.
 */
package com.melsadex.join.topway.homed.live.book;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * A programme booked from live TV: when its alarm goes off, the reminder shows over the screen, counts down 30 s and
 * then plays the booked channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BookRemindServiceTest {

    @Test
    public void theReminderCountsDownAndPlaysTheBookedChannel() throws Exception {
        HomedStubServer.startAndPointApp();
        Application app = RuntimeEnvironment.getApplication();
        // Started before the activity, so every stream played is recorded.
        List<String> played = playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        settle(3000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        AbsChannel channel = live.getStationManager().getPlayChannel();
        // Element 1 of getPF's list for the playing channel is the programme booked.
        AbsEPGEvent next = live.getDataManager().getEpgSource().getPF(channel).get(1);
        // bookEvent must return true; it is called on the business source directly, not through
        // the UI.
        assertTrue(live.getDataManager().getBusinessSource().bookEvent(channel, next));
        // Zaps to another channel, so a later play of 4001 can only come from the reminder.
        key(host, KeyEvent.KEYCODE_CHANNEL_UP);
        settle(2000);

        // Takes the earliest alarm the shadow alarm manager holds.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm fires by calling the receiver with the intent saved in its pending intent,
        // instead of waiting on the clock.
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        // The receiver's startService call is captured by the shadow, not run.
        Intent start = shadowOf(app).getNextStartedService();
        // The service is created and given the captured intent with flags 0 and start id 1.
        BookRemindService service = Robolectric.buildService(BookRemindService.class, start).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        // Some overlay text must end with the booked programme's name; the message lists all the
        // texts.
        assertTrue(texts(service.mOverlay).toString(), texts(service.mOverlay).stream().anyMatch(t -> t.endsWith(next.getName())));

        // 30 s of main-looper time runs the countdown out.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        Intent i = shadowOf(app).getNextStartedActivity();
        // The activity intent the service started is delivered to the running host.
        controller.pause().newIntent(i).resume();
        settle(3000);
        // First 4001, then 4002 after channel up, then 4001 again from the reminder.
        assertEquals(Arrays.asList("live/4001", "live/4002", "live/4001"), played);
        controller.pause().stop().destroy();
    }
}
