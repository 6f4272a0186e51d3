/*
 * Starts the stub Homed server, opens the mosaic entry in a host activity and lets it settle. It
 * then checks the page type, the number of cells in its grid, and the stream the player was asked
 * to play. The played-stream recording is set up before the activity is built, so the first play
 * request is caught.
 */
package com.melsadex.join.homed.stb.mosaic;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/** "mosaic" plays the mosaic picture under a grid with a cell for each channel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MosaicChannelActivityTest {

    @Test
    public void showsACellForEachChannelOverTheMosaicPicture() throws Exception {
        HomedStubServer.startAndPointApp();
        // Binding the collector service is declared to fail, as on a box without that app.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        // The returned list fills as the player is asked for streams, so it is checked only after
        // settling.
        List<String> played = playedStreams(60 * 1000);
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getMosaic()).setup().get();
        settle(3000);
        assertTrue("the mosaic page is up", host.getCurrentActivity() instanceof MosaicChannelActivity);
        ViewGroup grid = host.getCurrentActivity().findViewById(R.id.grid);
        // The stub channel data yields ten children in the grid.
        assertEquals(10, grid.getChildCount());
        // The list itself is the failure message, showing what was played instead.
        assertTrue(played.toString(), played.contains("live/4100"));
    }
}
