/*
 * Starts the host activity as the home screen and waits for login against the stub server. It then
 * opens song 8001 with MusicPlayerActivity.open and builds the music page from the intent that
 * call started. ShadowMediaPlayer reports every source as 60 seconds long, so the timer's total is
 * known. The first test checks the credits, the next lyric line, the timer and that OK shows the
 * control panel with the play button focused. The second checks that OK pauses the song after a
 * pause and resume, because the timer stops moving.
 */
package com.melsadex.join.homed.music;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.ui.music.R;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/** "music" plays a song from the media server and shows its credits and, from its lyrics, the line to come. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MusicPlayerActivityTest {

    @Test
    public void showsTheSongAndItsLyrics() throws Exception {
        HomedStubServer.startAndPointApp();
        // Binding to the collector action fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        // The ACTION_MAIN intent with CATEGORY_HOME opens the host as the home page; the loop
        // below waits for the login that follows.
        HostActivity host = Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        // Up to 100 rounds of settle(100), about ten seconds, stopping as soon as StbApp reports a
        // login; the test goes on even if login never happens.
        for (int i = 0; i < 100 && !StbApp.isLogin(); i++) {
            settle(100);
        }
        // Every data source reports 60000 ms with no preparation delay, so the timer's total reads
        // 01:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MusicPlayerActivity.open(host, "8001");
        MusicPlayerActivity page = Robolectric.buildActivity(MusicPlayerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        settle(3000);
        List<String> shown = texts(page.getWindow().getDecorView());
        String next = ((TextView) page.findViewById(R.id.music_textView_nextLine)).getText().toString().trim();
        // The singer credit must be longer than its 3-character label, and the next lyric line
        // must not be empty after trimming.
        assertTrue(shown + " / " + next, shown.stream().anyMatch(t -> t.startsWith("演唱:") && t.length() > 3) && !next.isEmpty());
        String timer = ((TextView) page.findViewById(R.id.music_control_timer)).getText().toString();
        // "/01:00" comes from the 60000 ms duration; the elapsed part must have moved past 00:00,
        // so playback advanced.
        assertTrue("the song plays: " + timer, timer.endsWith("/01:00") && !timer.startsWith("00:00"));
        // the control panel starts hidden, so that BACK leaves the page; OK shows it with the play button focused
        assertEquals(View.INVISIBLE, page.mLayoutControlContent.getVisibility());
        // onKeyDown is called directly with a DPAD_CENTER down event, without going through the
        // window's key dispatch.
        page.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, page.mLayoutControlContent.getVisibility());
        assertTrue(page.mImageViewPlayOrPause.isFocused());
    }

    @Test
    public void okPausesTheSongAfterThePageCameBack() throws Exception {
        HomedStubServer.startAndPointApp();
        // Binding to the collector action fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        // Waits up to about ten seconds for the login, as in the first test.
        for (int i = 0; i < 100 && !StbApp.isLogin(); i++) {
            settle(100);
        }
        // Every source again reports 60000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MusicPlayerActivity.open(host, "8001");
        ActivityController<MusicPlayerActivity> controller = Robolectric.buildActivity(MusicPlayerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        settle(3000);
        // the user leaves the page for a moment and comes back: the song is loaded again
        controller.pause().resume();
        settle(3000);
        MusicPlayerActivity page = controller.get();
        page.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Half a second lets the key take effect before the timer is sampled.
        settle(500);
        String timer = ((TextView) page.findViewById(R.id.music_control_timer)).getText().toString();
        settle(1500);
        // The assertion fails if the timer text changed during the next 1.5 seconds.
        assertEquals("OK pauses the song", timer, ((TextView) page.findViewById(R.id.music_control_timer)).getText().toString());
    }
}
