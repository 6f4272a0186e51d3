/*
 * Drives the VOD player end to end through HostActivity, launched with the router's VOD intent
 * against a HomedStubServer. Each test waits with settle, then reads the collected stream names
 * from playedStreams or the player's UI state. One test covers an episode playing, then the next,
 * with the related list at hand. Another covers the loading overlay and the related row reached
 * with DOWN. A third covers replay, and the last covers the continue dialog's continue button on
 * its own.
 */
package com.melsadex.join.topway.homed.vod;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.topway.homed.live.manager.UIManager;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * "vod" opened from the router on an episode the user has bought plays it through the app's player, then the next;
 * meanwhile the related programmes are at hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VideoPlayerActivityTest {

    @Test
    public void playsTheEpisodeAndTheNextOneWhenItEnds() throws Exception {
        // Records a purchase on the server before the player opens, as the class comment's bought
        // episode needs.
        HomedStubServer.startAndPointApp().markBought("alice", 9001);
        // Because of LazyApplication ON, touching the application here creates it before the
        // activity is built.
        RuntimeEnvironment.getApplication();
        // The argument differs between tests: 5000 here, where a next stream is expected after
        // more settling, and 3600 * 1000 in the tests that expect the first stream only.
        List<String> played = playedStreams(5000);
        // The extras pick episode 6001, type "2" and series 5001, so the player knows which series
        // to continue.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getVodPlayer().putExtra("id", "6001").putExtra("type", "2").putExtra("seriesId", "5001")).setup();
        settle(4000);
        // After 4000 ms only the opened episode has started.
        assertEquals(Arrays.asList("vod/6001"), played);
        List<String> related = new ArrayList<>();
        // Reads the related list straight from the activity's recommend manager rather than from
        // the screen.
        for (Program p : ((VideoPlayerActivity) controller.get().getCurrentActivity()).mRecommendManager.getProgramList(RecommendManager.TYPE_RELATE)) {
            related.add(p.name);
        }
        // The whole list is compared, so both membership and order matter.
        assertEquals("by its director and actors", Arrays.asList("星际远航", "欢乐假期", "深海救援", "月球基地", "笑傲人生", "边境风云"), related);
        settle(5000);
        // The settled time is now 9000 ms, past the 5000 given to playedStreams, and episode 6002
        // has started after 6001.
        assertEquals(Arrays.asList("vod/6001", "vod/6002"), played);
        // Takes the activity through pause, stop and destroy, so the player does not keep running
        // after the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void aFilmLoadsUnderTheLoadingOverlayAndDownOffersItsRelatedFilmsOneOfWhichOkPlays() throws Exception {
        HomedStubServer server = HomedStubServer.startAndPointApp();
        server.markBought("alice", 9001);
        RuntimeEnvironment.getApplication();
        List<String> played = playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller;
        // the stand-in answers nothing meanwhile: the film's info is still on its way
        synchronized (server) {
            // Building the activity while holding the server's monitor lets the assertion below
            // run before any reply can arrive.
            controller = Robolectric.buildActivity(HostActivity.class,
                    EntryRouter.getVodPlayer().putExtra("id", "7014").putExtra("type", "2")).setup();
            // Checked inside the lock, so the loading overlay is seen while the film's info is
            // still pending.
            assertEquals(UIManager.ID_UI_VOD_LOADING, ((VideoPlayerActivity) controller.get().getCurrentActivity()).getUIManager().getCurrentUID());
        }
        VideoPlayerActivity vod = (VideoPlayerActivity) controller.get().getCurrentActivity();
        settle(4000);
        assertEquals(Arrays.asList("vod/7014"), played);
        assertEquals("the loading overlay is gone", -1, vod.getUIManager().getCurrentUID());
        // DOWN over the playing film is expected to open the related row with its first entry
        // focused.
        key(controller.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        settle(500);
        assertEquals(UIManager.ID_UI_VOD_RECOMMEND, vod.getUIManager().getCurrentUID());
        // The focused view's tag is an ItemHolder, whose data names the programme it shows.
        assertEquals("星际远航", ((ItemHolder) vod.getWindow().getDecorView().findFocus().getTag()).data.name);
        key(controller.get(), KeyEvent.KEYCODE_DPAD_CENTER);
        settle(4000);
        // OK on that entry switches playback from 7014 to 7001.
        assertEquals(Arrays.asList("vod/7014", "vod/7001"), played);
        controller.pause().stop().destroy();
    }

    @Test
    public void replayPlaysTheProgrammeAgain() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        List<String> played = playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getVodPlayer().putExtra("id", "7008").putExtra("type", "2")).setup();
        settle(4000);
        ((VideoPlayerActivity) controller.get().getCurrentActivity()).videoPlayerControl.replay();
        settle(1000);
        // The replay is called on the control directly, not through a key; the same stream name
        // twice means 7008 was started again.
        assertEquals(Arrays.asList("vod/7008", "vod/7008"), played);
        controller.pause().stop().destroy();
    }

    @Test
    public void theContinueButtonOfTheContinueDialogResumes() {
        // A bare Activity is enough to host the dialog; no player is involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> chosen = new ArrayList<>();
        // Each callback appends its own word, so the list shows exactly which ones fired; clicking
        // btn_continue in what showContinueDialog returns must fire onContinue only.
        VodContinueDialog.showContinueDialog(activity, "film", "", 95, 0, new VodContinueDialog.OnDialogResult() {
            public void onContinue() {
                chosen.add("continue");
            }

            public void onRestart() {
                chosen.add("restart");
            }

            public void onCacnel() {
                chosen.add("cancel");
            }
        }).findViewById(R.id.btn_continue).performClick();

        // A list holding only "continue" shows that neither restart nor cancel fired as well.
        assertEquals(Arrays.asList("continue"), chosen);
    }
}
