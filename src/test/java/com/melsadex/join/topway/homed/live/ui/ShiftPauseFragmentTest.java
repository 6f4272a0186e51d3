/*
 * Starts time-shift play on the live page and checks the play status the station manager reports.
 * The status is 2 while shift play runs. OK turns it to 3 and shows ShiftPauseFragment, whose
 * focused 继续观看 button a second OK presses to return to 2. After that, isFragmentAdded(22) must be
 * false.
 */
package com.melsadex.join.topway.homed.live.ui;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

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

/**
 * OK pauses the time-shift play and shows the pause overlay, whose 继续观看 (focused) plays on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShiftPauseFragmentTest {

    @Test
    public void okPausesTheShiftWithTheOverlayWhoseContinuePlaysOn() throws Exception {
        // Touch mode is off so the pause overlay's button can hold the focus that the second OK
        // acts on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        settle(3000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        // Shift play is started by call rather than by a key. The 3000 ms settle gives it time
        // before the status is read.
        live.startShiftPlayByMode(-1L, 1);
        settle(3000);
        assertEquals(2, live.getStationManager().getPlayStatus());

        // The first OK, with no overlay yet, pauses play and adds the overlay.
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(500);
        assertEquals(3, live.getStationManager().getPlayStatus());
        assertTrue(live.getUIManager().getCurrentFragment() instanceof ShiftPauseFragment);
        // The second OK lands on the overlay's focused button rather than on play.
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(500);
        assertEquals(2, live.getStationManager().getPlayStatus());
        assertFalse(live.getUIManager().isFragmentAdded(22));
        controller.pause().stop().destroy();
    }
}
