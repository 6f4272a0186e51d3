/*
 * Checks LoadingHelper against a VideoPlayerActivity subclass that records the calls for the
 * purchase screen, the loading result and the end-of-trial screen instead of acting on them. The
 * first test drives the free-trial path. A token with a 60 s trial reports valid data, and a
 * VideoPlayerControl built on the same player pauses once a seek reaches the trial length. A null
 * token with zero trial reports nothing and opens payment instead. The second test starts with no
 * current login and expects a login-timeout message queued on the player's handler.
 */
package com.melsadex.join.topway.homed.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadingHelperTest {

    /**
     * Counts calls so the assertions can read what LoadingHelper and VideoPlayerControl asked of
     * the player; loaded stays null until onLoadingDone runs, which tells "never called" apart
     * from false.
     */
    static class Player extends VideoPlayerActivity {
        int payOpened, trialOver;
        Boolean loaded;

        @Override
        public void openPay() {
            payOpened++;
        }

        @Override
        public void onLoadingDone(boolean validData) {
            loaded = validData;
        }

        @Override
        public void showTryWatchOverFragment() {
            trialOver++;
            // Sets trialWatchOver as well as counting, so any code that reads that field sees the
            // trial as over.
            trialWatchOver = true;
        }
    }

    @Test
    public void unpaidProgrammeStopsAtTheEndOfItsTrial() {
        Player player = new Player();
        Video video = new Video();
        video.is_purchased = 0;
        video.free_trial_time = 60;
        player.vodInfo = video;

        new LoadingHelper(player).onFreeTrial("trial-token", 60);
        assertEquals(Boolean.TRUE, player.loaded);
        VideoPlayerControl control = new VideoPlayerControl(player, new VideoSurface(RuntimeEnvironment.getApplication()));
        // Seeks are in milliseconds: 59000 is one second short of the 60 s trial, so no
        // end-of-trial call is expected yet; 60000 reaches it and must pause playback.
        control.seek(59 * 1000);
        assertEquals(0, player.trialOver);
        control.seek(60 * 1000);
        assertEquals(1, player.trialOver);
        assertEquals(VideoPlayerControl.STATE_PAUSED, control.getPlayState());

        video.free_trial_time = 0;
        // Reset to null so the assertNull below shows the second onFreeTrial call never reached
        // onLoadingDone.
        player.loaded = null;
        new LoadingHelper(player).onFreeTrial(null, 0);
        assertNull(player.loaded);
        assertEquals(1, player.payOpened);
    }

    @Test
    public void startingBeforeTheLoginSetsTheLoginTimeout() {
        // With no current login, homedStart is expected to schedule the login-timeout message
        // rather than carry on.
        StbApp.currentLogin = null;
        Player player = new Player();
        player.id = "6001";
        new LoadingHelper(player).homedStart();
        assertTrue(player.mHandler.hasMessages(VideoPlayerActivity.MSG_LOGIN_TIMEOUT));
    }
}
