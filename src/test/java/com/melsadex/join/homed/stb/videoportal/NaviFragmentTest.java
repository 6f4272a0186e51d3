/*
 * Routes a running HostActivity to the "video_portal" entry against HomedStubServer and checks
 * both what is listed and what plays. It starts the server, takes the list of played streams,
 * builds HostActivity and lets it settle, then delivers the entry intent from EntryRouter. After
 * that it reads the visible texts, presses DOWN three times and expects "vod/7014" among the
 * played streams.
 */
package com.melsadex.join.homed.stb.videoportal;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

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

import java.util.Arrays;
import java.util.List;

/**
 * "video_portal" opened from the home lists the column's programmes and channels beside the columns, and the
 * focused one plays behind the panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NaviFragmentTest {

    @Test
    public void theColumnsProgrammesAreListedAndTheFocusedOnePlays() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        // The list is taken before the activity is built, so playback started by the routing and
        // key presses below can show up in it.
        List<String> played = playedStreams(60 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity host = controller.get();
        settle(4000);
        // The entry intent goes to the already running host through newIntent, so the home set up
        // above is what routes to the portal.
        controller.newIntent(EntryRouter.getEntry("video_portal"));
        settle(3000);
        List<String> shown = texts(host.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("推荐", "星际远航", "未来城市", "综合频道")));
        // Three DOWN presses move the focus down the list, and the test expects the item focused
        // there to be the one that plays vod/7014 once settled.
        key(host, KeyEvent.KEYCODE_DPAD_DOWN);
        key(host, KeyEvent.KEYCODE_DPAD_DOWN);
        key(host, KeyEvent.KEYCODE_DPAD_DOWN);
        settle(3000);
        assertTrue(played.toString(), played.contains("vod/7014"));
        // The host is taken through pause, stop and destroy so its lifecycle ends before the next
        // test.
        controller.pause().stop().destroy();
    }
}
