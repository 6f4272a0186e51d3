/*
 * End-to-end tests of the live TV screens against HomedStubServer, driving HostActivity with
 * remote key events. playedStreams installs a ShadowMediaPlayer info provider. It opens each
 * source URL, reads the first transport stream packet and records the stream name carried in it,
 * so tests can compare the list of streams played. settle alternates idling the main looper with
 * real sleeps, so server and player threads keep pace with scheduled UI work. key sends a down and
 * an up event. texts gathers shown text depth first. The other live test classes import these
 * helpers.
 */
package com.melsadex.join.topway.homed.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.util.DateUtil;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * "live" opened from the router plays the channel of the stand-in through the app's player, the remote zaps, opens
 * the programme guide (where OK on a past programme plays it) and starts the shift at a typed time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LiveForHomeActivityTest {

    @Test
    public void playsTheChannelAndZapsWithChannelUpAndDigits() throws Exception {
        HomedStubServer.startAndPointApp();
        Application app = RuntimeEnvironment.getApplication();
        // The provider is installed before the activity is built, so the first channel's play is
        // recorded too.
        List<String> played = playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        settle(3000);
        // Only the starting channel has played so far.
        assertEquals(Arrays.asList("live/4001"), played);

        // Channel up must move to 4002.
        key(host, KeyEvent.KEYCODE_CHANNEL_UP);
        settle(1000);
        // A single digit 5 must tune 4005; the test settles 4 s after the key before checking.
        key(host, KeyEvent.KEYCODE_5);
        settle(4000);
        assertEquals(Arrays.asList("live/4001", "live/4002", "live/4005"), played);

        // The first row of the history channel table must be the last channel zapped to.
        Cursor last = app.getContentResolver().query(Uri.parse("content://" + LiveTVProvider.AUTHORITY + "/historychannel"), null, null, null, null);
        last.moveToFirst();
        assertEquals("4005", last.getString(last.getColumnIndex("channel_id")));
        // The pull broadcast must be answered with an APPSendToSTBBroadcast, checked as the latest
        // intent sent.
        app.sendBroadcast(new Intent("com.melsadex.join.service.StbSendToAPPBroadcastPull"));
        settle(100);
        // The shadow application keeps every broadcast sent, in order.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.melsadex.join.service.APPSendToSTBBroadcast", sent.get(sent.size() - 1).getAction());
        controller.pause().stop().destroy();
    }

    @Test
    public void theEpgListsEachDaysProgrammesWithTimesAndNames() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        // the channel's info bar hides after 5 s
        settle(6000);
        // Right is pressed, then the UI manager is asked whether fragment 18 is added; the failure
        // message names the current fragment.
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        settle(1000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        assertTrue(String.valueOf(live.getUIManager().getCurrentFragment()), live.getUIManager().isFragmentAdded(18));
        // After left, the page holds R.id.list and R.id.epg_date; the first date text must start
        // with the fixed label checked below.
        key(host, KeyEvent.KEYCODE_DPAD_LEFT);
        settle(1000);
        View list = live.findViewById(R.id.list);
        assertTrue(texts(live.findViewById(R.id.epg_date)).get(0).startsWith("昨天"));
        TextView name = list.findViewById(R.id.name);
        // The time item comes from the tvkit.item resources, not the app's R.
        TextView time = list.findViewById(tvkit.item.R.id.time);
        // One text holds start and end times on two lines.
        assertEquals("00:00\n02:00", time.getText().toString());
        assertEquals("深夜剧场", name.getText().toString());
        // the row is tall enough for its name and times to show (the old one gave them no height)
        assertTrue(name.getHeight() + " px", name.getHeight() >= name.getLineHeight());
        // The time view is checked the same way as the name.
        assertTrue(time.getHeight() + " px", time.getHeight() >= time.getLineHeight());
        controller.pause().stop().destroy();
    }

    @Test
    public void aShiftTimeTypedWithDigitsStartsTheShiftThere() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        List<String> played = playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        // the channel's info bar hides after 5 s
        settle(6000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        // Start of today on the app's clock, in milliseconds.
        long dayStart = DateUtil.getBeginOfDay(0).getTimeInMillis();
        // Ten minutes ago, but no earlier than one second past midnight, floored to whole seconds.
        // For example, 14:20:30.700 gives 14:10:30, while 00:05:30 gives 00:00:01.
        long target = Math.max(dayStart + 1000, TimeHelper.currentTime() - 10 * 60 * 1000) / 1000 * 1000;
        long s = (target - dayStart) / 1000;
        // Formats the offset from midnight as six digits hhmmss; 51030 s gives "141030".
        String digits = String.format("%02d%02d%02d", s / 3600, s / 60 % 60, s % 60);
        // F3 and half a second of settling come before the digits are typed.
        key(host, KeyEvent.KEYCODE_F3);
        settle(500);
        // as on a device, the page's focus is its window's (Robolectric's is what a test sets)
        shadowOf(live).setCurrentFocus(live.getWindow().getCurrentFocus());
        // Keeps the shadow activity's current focus in step with every later focus change in the
        // window.
        live.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(live).setCurrentFocus(now));
        // Each of the six digits is typed with right pressed between them, and none before the
        // first.
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            // Digit key codes run in order from KEYCODE_0, so the character '7' maps to KEYCODE_7.
            key(host, KeyEvent.KEYCODE_0 + digits.charAt(i) - '0');
        }
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(3000);
        // The last stream must be the first one renamed from live/ to shift/, for example
        // "live/4001" to "shift/4001".
        assertTrue(played.toString(), played.get(played.size() - 1).equals(played.get(0).replace("live/", "shift/")));
        long at = live.getStationManager().getPlayTime();
        // The play position must fall within 10 s at or after the typed time; the message shows
        // the digits and how far off it was.
        assertTrue(digits + ": " + (at - target), at >= target && at < target + 10000);
        controller.pause().stop().destroy();
    }

    @Test
    public void okOnAPastProgrammeInTheEpgPlaysItAsCatchUp() throws Exception {
        HomedStubServer.startAndPointApp();
        Application app = RuntimeEnvironment.getApplication();
        List<String> played = playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        // the channel's info bar hides after 5 s
        settle(6000);
        // Right and left are sent without settling between them.
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(host, KeyEvent.KEYCODE_DPAD_LEFT);
        settle(1000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        // The first row of the guide list is used.
        View row = ((ViewGroup) live.findViewById(R.id.list)).getChildAt(0);
        // The row's tag carries the programme it shows, kept to check the event id later.
        AbsEPGEvent yesterday = (AbsEPGEvent) row.getTag();
        row.performClick();
        // The click starts a player activity; the shadow captures the intent instead of launching
        // it.
        Intent player = shadowOf(app).getNextStartedActivity();
        assertNotNull("the player is opened", player);
        // The captured intent is delivered to the same host activity through newIntent.
        controller.pause().newIntent(player).resume();
        settle(3000);
        // Catch-up plays a stream named "lookback/" plus the programme's event id.
        assertEquals("lookback/" + yesterday.getEventId(), played.get(played.size() - 1));
        controller.pause().stop().destroy();
    }

    /** The texts the view shows, itself and within. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Empty TextViews add nothing.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        } else if (!(v instanceof ViewGroup) && v.getTag() instanceof ItemHolder && ((ItemHolder) v.getTag()).data != null) {
            out.add(((ItemHolder) v.getTag()).data.name); // a poster cell, which draws its own name
        }
        // The loop condition also checks ViewGroup, so leaves run no iterations; children are
        // added after the view's own text.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /**
     * The streams the platform player gets (what its local URL relays names them, e.g. "live/4001"); each plays for ms.
     */
    public static List<String> playedStreams(int ms) {
        List<String> played = new ArrayList<>();
        // Robolectric calls the provider for each data source given to a shadow player; returning
        // null gives that source no media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The source URL is held in DataSource's private dataSource field, read here
                // through reflection.
                Field f = DataSource.class.getDeclaredField("dataSource");
                f.setAccessible(true);
                // 188 bytes is one MPEG transport stream packet, and 0x47 is its sync byte.
                byte[] packet = new byte[188];
                try (InputStream in = new URL((String) f.get(source)).openStream()) {
                    // One read may return fewer bytes; fewer than 20, or a missing sync byte,
                    // rejects the source.
                    if (in.read(packet) < 20 || packet[0] != 0x47) {
                        return null;
                    }
                }
                // The name is taken from 40 bytes after the 4-byte packet header; trim drops
                // trailing zero padding, so "live/4001" followed by zeros becomes "live/4001".
                played.add(new String(packet, 4, 40, "US-ASCII").trim());
                // The stream reports ms as its duration, with no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(ms, 0);
            } catch (Exception e) {
                // Any failure, such as a missing field or a refused connection, rejects the source
                // without throwing on the player's thread.
                return null;
            }
        });
        return played;
    }

    public static void key(Activity a, int code) {
        // Down and up share one time for both down time and event time, with repeat count 0.
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
    }

    /** Lets the app run for about ms of its clock, in real time, as the servers and the player threads run. */
    public static void settle(long ms) throws InterruptedException {
        // Steps of 50 ms: 3000 gives 60 steps; a value not a multiple of 50 rounds up, so 120 runs
        // three steps, 150 ms.
        for (long i = 0; i < ms; i += 50) {
            // The main looper's clock moves 50 ms, running what is due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives server and player threads the same 50 ms.
            Thread.sleep(50);
        }
    }
}
