/*
 * Opens HostActivity through EntryRouter's live-zone entry with chnl_id "4005". It waits, then
 * checks that the current activity is LiveZonesActivity. It presses channel up and expects the
 * only stream played to be "live/4005". The helpers from LiveForHomeActivityTest record streams
 * played and advance both clocks.
 */
package com.melsadex.join.topway.homed.live;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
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
 * "live_zone" on one channel plays that channel alone: zapping stays on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LiveZonesActivityTest {

    @Test
    public void aOneChannelZonePlaysOnlyThatChannel() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        // The recorder is installed before the activity is built, so the first play is counted.
        List<String> played = playedStreams(3600 * 1000);
        // The extra names the single channel the zone is opened on.
        Intent zone = EntryRouter.getEntry(HostActivity.ID_LIVE_ZONE).putExtra("chnl_id", "4005");
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, zone).setup();
        settle(3000);
        // The host must have routed the entry to the zone page, not the plain live page.
        assertEquals(LiveZonesActivity.class, controller.get().getCurrentActivity().getClass());
        key(controller.get(), KeyEvent.KEYCODE_CHANNEL_UP);
        settle(2000);
        // A single entry shows channel up did not tune another channel.
        assertEquals(Arrays.asList("live/4005"), played);
        controller.pause().stop().destroy();
    }
}
