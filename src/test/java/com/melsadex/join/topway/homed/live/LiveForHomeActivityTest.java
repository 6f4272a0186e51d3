package com.melsadex.join.topway.homed.live;

import static org.junit.Assert.assertEquals;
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
 * "live" opened from the router plays the channel of the stand-in through the app's player, and the remote zaps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LiveForHomeActivityTest {

    @Test
    public void playsTheChannelAndZapsWithChannelUpAndDigits() throws Exception {
        HomedStubServer.startAndPointApp();
        Application app = RuntimeEnvironment.getApplication();
        List<String> played = playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        settle(3000);
        assertEquals(Arrays.asList("live/4001"), played);

        key(host, KeyEvent.KEYCODE_CHANNEL_UP);
        settle(1000);
        key(host, KeyEvent.KEYCODE_5);
        settle(4000);
        assertEquals(Arrays.asList("live/4001", "live/4002", "live/4005"), played);

        Cursor last = app.getContentResolver().query(Uri.parse("content://" + LiveTVProvider.AUTHORITY + "/historychannel"), null, null, null, null);
        last.moveToFirst();
        assertEquals("4005", last.getString(last.getColumnIndex("channel_id")));
        app.sendBroadcast(new Intent("com.melsadex.join.service.StbSendToAPPBroadcastPull"));
        settle(100);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.melsadex.join.service.APPSendToSTBBroadcast", sent.get(sent.size() - 1).getAction());
        controller.pause().stop().destroy();
    }

    /** The texts the view shows, itself and within. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field f = DataSource.class.getDeclaredField("dataSource");
                f.setAccessible(true);
                byte[] packet = new byte[188];
                try (InputStream in = new URL((String) f.get(source)).openStream()) {
                    if (in.read(packet) < 20 || packet[0] != 0x47) {
                        return null;
                    }
                }
                played.add(new String(packet, 4, 40, "US-ASCII").trim());
                return new ShadowMediaPlayer.MediaInfo(ms, 0);
            } catch (Exception e) {
                return null;
            }
        });
        return played;
    }

    public static void key(Activity a, int code) {
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
    }

    /** Lets the app run for about ms of its clock, in real time, as the servers and the player threads run. */
    public static void settle(long ms) throws InterruptedException {
        for (long i = 0; i < ms; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
