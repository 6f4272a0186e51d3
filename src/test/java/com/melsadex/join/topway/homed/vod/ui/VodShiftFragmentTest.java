/*
 * Plays a film in the VOD player against a HomedStubServer and checks what the D-pad keys do over
 * it. It reads the play state from the player's VideoPlayerControl and the shown overlay from its
 * UIManager. The first test pauses with OK, resumes with BACK, and opens the seek bar with RIGHT,
 * which shows the film's name. The second checks which button on the pause page has focus and
 * resumes with it. It then checks that a second RIGHT on the seek bar moves the position at least
 * 5000 ms forward.
 */
package com.melsadex.join.topway.homed.vod.ui;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerControl;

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
 * Over a playing film, OK pauses it under the pause overlay, BACK plays on, and RIGHT shows the seek bar with its name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VodShiftFragmentTest {

    @Test
    public void okPausesBackResumesAndRightShowsTheSeekBar() throws Exception {
        HomedStubServer.startAndPointApp();
        // With LazyApplication ON, this creates the application before the activity is built.
        RuntimeEnvironment.getApplication();
        List<String> played = playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getVodPlayer().putExtra("id", "7002").putExtra("type", "2")).setup();
        HostActivity host = controller.get();
        settle(4000);
        assertEquals(Arrays.asList("vod/7002"), played);
        VideoPlayerActivity vod = (VideoPlayerActivity) host.getCurrentActivity();
        // No settle between the key and the check: the play state must change while the key is
        // handled.
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(VideoPlayerControl.STATE_PAUSED, vod.videoPlayerControl.getPlayState());
        // The overlay UIDs 108 here and 106 below are compared as plain ints, not as UIManager
        // constants.
        assertEquals("the pause overlay", 108, vod.getUIManager().getCurrentUID());
        key(host, KeyEvent.KEYCODE_BACK);
        assertEquals(VideoPlayerControl.STATE_PLAYING, vod.videoPlayerControl.getPlayState());
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        settle(500);
        assertEquals(106, vod.getUIManager().getCurrentUID());
        List<String> shown = texts(vod.getWindow().getDecorView());
        // Passing shown.toString() as the message prints every text found if the film's name is
        // missing.
        assertTrue(shown.toString(), shown.contains("长城守望"));
        controller.pause().stop().destroy();
    }

    @Test
    public void thePausePagesButtonHasTheFocusAndRightSeeks() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        // The returned list is not kept; this test checks the playback position, not the streams.
        playedStreams(60 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getVodPlayer().putExtra("id", "7014").putExtra("type", "2")).setup();
        HostActivity host = controller.get();
        settle(4000);
        VideoPlayerActivity vod = (VideoPlayerActivity) host.getCurrentActivity();
        // The first OK pauses and opens the pause page; after 500 ms play_continue must hold
        // focus, so the second OK resumes playback.
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(500);
        assertEquals(R.id.play_continue, vod.getWindow().getDecorView().findFocus().getId());
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(VideoPlayerControl.STATE_PLAYING, vod.videoPlayerControl.getPlayState());
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        settle(500);
        // The first RIGHT opened the seek bar, and its position becomes the baseline: from 12000,
        // the second RIGHT must reach 17000 or more.
        long before = vod.videoPlayerControl.getCurrentPosition();
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        settle(300);
        assertTrue(before + " then " + vod.videoPlayerControl.getCurrentPosition(),
                vod.videoPlayerControl.getCurrentPosition() >= before + 5000);
        controller.pause().stop().destroy();
    }
}
