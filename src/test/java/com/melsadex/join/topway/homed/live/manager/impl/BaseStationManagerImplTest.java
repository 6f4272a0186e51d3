/*
 * Opens the live entry of HostActivity with the toShift extra set, against the server that
 * HomedStubServer.startAndPointApp starts. It checks that the station manager is in shift mode and
 * that the only stream played is "shift/4001". It then checks that DPAD_CENTER makes
 * isPlayingMedia false. The key, settle and playedStreams helpers come from
 * LiveForHomeActivityTest.
 */
package com.melsadex.join.topway.homed.live.manager.impl;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.topway.homed.live.LiveActivity;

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
 * "live" opened with toShift plays the channel's time-shift stream (not its live one), and OK pauses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BaseStationManagerImplTest {

    @Test
    public void toShiftPlaysTheShiftStreamAndOkPausesIt() throws Exception {
        // The server is started before RuntimeEnvironment.getApplication() is first called. With
        // LazyApplication ON, the application is created only on that call.
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        // The list is asked for before the activity is built, so the first stream opened on entry
        // is in it.
        List<String> played = playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getLive().putExtra("toShift", true)).setup();
        HostActivity host = controller.get();
        settle(4000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        assertTrue(live.getStationManager().isShiftMode());
        // Exactly one stream has played, and it is the shift stream of 4001, so no live stream was
        // opened before it.
        assertEquals(Arrays.asList("shift/4001"), played);
        assertTrue(live.getStationManager().isPlayingMedia());
        // DPAD_CENTER is the OK key; after it the station manager reports no media playing.
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(live.getStationManager().isPlayingMedia());
        controller.pause().stop().destroy();
    }
}
