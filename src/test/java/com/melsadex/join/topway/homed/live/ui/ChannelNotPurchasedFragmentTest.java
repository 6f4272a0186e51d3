/*
 * Starts live play against the server from HomedStubServer and waits for the first channel to
 * play. It then presses the digit 3. The test expects the text
 * StringConfig.sLiveChannelNotPurchased on screen, and only the first stream, "live/4001", in the
 * played list, so nothing new was opened for the channel.
 */
package com.melsadex.join.topway.homed.live.ui;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StringConfig;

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
 * A channel of a package the user has not bought is not played: the purchase prompt shows instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChannelNotPurchasedFragmentTest {

    @Test
    public void anUnboughtChannelShowsThePromptAndIsNotPlayed() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        // Taken before the activity is built so the stream opened on entry is recorded as well.
        List<String> played = playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        settle(3000);
        // The digit key tunes by channel number; the asserts below expect the purchase prompt for
        // this channel.
        key(host, KeyEvent.KEYCODE_3);
        settle(4000);
        assertTrue(texts(host.getCurrentActivity().getWindow().getDecorView()).contains(StringConfig.sLiveChannelNotPurchased));
        // One entry only: the stream from the start is still the sole one, so the unbought channel
        // opened none.
        assertEquals(Arrays.asList("live/4001"), played);
        controller.pause().stop().destroy();
    }
}
