/*
 * Starts live play against the server from HomedStubServer, then sends the "voice_search_next_tv"
 * broadcast through the application. The test expects the played list to grow from "live/4001" to
 * "live/4001" then "live/4002", so the open live page moved to the next channel.
 */
package com.melsadex.join.topway.homed.live.voice;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.List;

/**
 * The voice service's "next channel" broadcast zaps the live page it finds open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VoiceControlManagerTest {

    @Test
    public void nextChannelCommandZapsTheLivePage() throws Exception {
        HomedStubServer.startAndPointApp();
        Application app = RuntimeEnvironment.getApplication();
        List<String> played = playedStreams(3600 * 1000);
        // No controller is kept: the activity is only set up and left open, since the broadcast
        // must find a live page.
        Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        settle(3000);
        // Sent through the application context; the 1500 ms settle gives the zap time to open the
        // next stream.
        app.sendBroadcast(new Intent("voice_search_next_tv"));
        settle(1500);
        assertEquals(Arrays.asList("live/4001", "live/4002"), played);
    }
}
