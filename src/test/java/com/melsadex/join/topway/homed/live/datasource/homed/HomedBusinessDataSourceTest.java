/*
 * Tests the business data source of a fresh HomedDataSourceManager on Robolectric's Android. setUp
 * registers LiveTVProvider under its authority, installs the new manager on the LiveApp singleton
 * and takes its business source, so each test starts from its own manager. The booking test stores
 * an EPG event and reads it back through the content resolver. It then checks the alarm set 30
 * seconds before the event, hands that alarm to AlarmReceiver, and deletes the booking. The lock
 * tests set a parental password through AccountAdminManager and drive lockChannel and
 * unlockChannel against it, gathering unlock results posted on the Otto bus.
 */
package com.melsadex.join.topway.homed.live.datasource.homed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.LiveTVProvider;
import com.melsadex.join.topway.homed.live.book.AlarmReceiver;
import com.melsadex.join.topway.homed.live.book.BookRemindService;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomedBusinessDataSourceTest {
    Application app;
    HomedBusinessDataSource bds;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // No user is logged in, so bookings are kept on the box (tests of one JVM share the app's statics).
        StbApp.currentLogin = null;
        Robolectric.setupContentProvider(LiveTVProvider.class, LiveTVProvider.AUTHORITY);
        HomedDataSourceManager dsm = new HomedDataSourceManager(app) {
        };
        // Stored on LiveApp.getInstance() so that code reaching the manager through the singleton
        // sees this one rather than one left by an earlier test.
        LiveApp.getInstance().dataSourceManager = dsm;
        bds = (HomedBusinessDataSource) dsm.getBusinessSource();
    }

    /**
     * Wraps a bare Channel that sets only its id, the name "CH" plus the id, and is_lock. The
     * tests pass 1 for a channel isChannelLocked reports locked, and 0 for an open one.
     */
    static HomedChannel channel(long id, int lock) {
        Channel c = new Channel();
        c.chnl_id = id;
        c.chnl_name = "CH" + id;
        c.is_lock = lock;
        return new HomedChannel(c);
    }

    @Test
    public void bookingIsStoredAndItsReminderFires() {
        // The event starts one hour ahead on TimeHelper's clock and lasts 1800 s. For a start S,
        // the alarm is expected at TimeHelper.toSysTime(S - 30000), which is 30 s earlier and
        // converted to system time.
        long start = TimeHelper.currentTime() + 3600 * 1000;
        BookEPGEvent event = new BookEPGEvent("101", 0, "9", "News", start, start + 1800 * 1000);
        assertTrue(bds.bookEvent(channel(101, 0), event));
        // Booking the same event a second time returns false, which is why the provider is
        // expected to hold exactly one row.
        assertFalse(bds.bookEvent(channel(101, 0), event));

        Cursor c = app.getContentResolver().query(HomedBusinessDataSource.BOOK_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        assertTrue(bds.isEventBooked("101", start));

        // Idles the main looper so anything posted to it has run before the alarm manager's shadow
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(TimeHelper.toSysTime(start - 30 * 1000), alarm.getTriggerAtMs());

        // Delivers the intent saved in the alarm's PendingIntent by hand, as a trigger would. The
        // receiver is expected to start BookRemindService with the booked event in the
        // "intent.extra.alarm" extra.
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BookRemindService.class.getName(), service.getComponent().getClassName());
        BookEPGEvent reminded = (BookEPGEvent) service.getSerializableExtra("intent.extra.alarm");
        assertEquals("News", reminded.getName());
        assertEquals(start, reminded.getStartTime());

        // Deletion is keyed by the event's start time alone. Once the one booking is removed,
        // getBookedEvents is empty.
        assertTrue(bds.deleteBookedEvent(start));
        assertTrue(bds.getBookedEvents().isEmpty());
    }

    /**
     * Holds the success flag of each OttoChannelUnlockedEvent in arrival order. onUnlocked fills
     * it only after this instance is registered on the bus.
     */
    final List<Boolean> unlockResults = new ArrayList<>();

    @Subscribe
    public void onUnlocked(BussinessDataSource.OttoChannelUnlockedEvent e) {
        unlockResults.add(e.success);
    }

    @Test
    public void lockedChannelOpensOnlyWithTheParentalPassword() {
        // Reads the account state, then sets the parental password to "1234" with emulateApi on.
        // isChannelLocked and unlockChannel below are checked against that password.
        AccountAdminManager.emulateApi = true;
        AccountAdminManager.get().getState();
        AccountAdminManager.get().pwd(1, "1234", null, null, null);
        OttoUtils.getBus().register(this);
        HomedChannel locked = channel(102, 1);
        assertTrue(bds.isChannelLocked(locked));

        // A wrong password and an empty one each leave the channel locked, and each adds a false
        // result.
        bds.unlockChannel(locked, "0000");
        bds.unlockChannel(locked, "");
        assertTrue(bds.isChannelLocked(locked));
        bds.unlockChannel(locked, "1234");
        assertFalse(bds.isChannelLocked(locked));
        // Unlocking is per channel: another channel built with lock 1 is still reported locked.
        assertTrue(bds.isChannelLocked(channel(103, 1)));

        // The results are read only after the main looper is idled. They are expected in call
        // order: two failures, then the success.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[false, false, true]", unlockResults.toString());
    }

    @Test
    public void lockingWithTheParentalPasswordLocksTheChannel() {
        AccountAdminManager.emulateApi = true;
        AccountAdminManager.get().getState();
        AccountAdminManager.get().pwd(1, "1234", null, null, null);
        HomedChannel open = channel(104, 0);
        // Locking a channel built open (lock 0) with the set password makes isChannelLocked report
        // it locked.
        bds.lockChannel(open, "1234");
        assertTrue(bds.isChannelLocked(open));
    }
}
