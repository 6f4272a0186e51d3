/*
 * Drives the portal home with remote keys to its third column and checks the inline video block
 * found there. Both tests start a PortalHost, wait for three columns, press RIGHT twice, then use
 * activeVideoLine to walk the content layout and find the playing line. The second test also mutes
 * the music stream and posts the mute event on the bus twice before checking playback. Each test
 * stops the server in finally, so it stops even when an assertion fails.
 */
package com.melsadex.join.homed.stbportal;

import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.otto.OttoMuteState;
import com.melsadex.join.homed.stbportal.ui.widget.VideoAbsLayoutLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** On the "直播" column the block that plays (template play 1) shows the first channel live in its small window. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InlineVideoTest {

    /**
     * Searches depth-first and pre-order. The view itself is returned if it is an active
     * VideoAbsLayoutLine; otherwise the first match among its children, in child order, is
     * returned, or null if there is none.
     */
    static VideoAbsLayoutLine activeVideoLine(View v) {
        if (v instanceof VideoAbsLayoutLine && ((VideoAbsLayoutLine) v).isActive()) {
            return (VideoAbsLayoutLine) v;
        }
        // The instanceof test sits in the loop condition, so for a leaf view the loop ends before
        // any cast to ViewGroup.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            VideoAbsLayoutLine line = activeVideoLine(((ViewGroup) v).getChildAt(i));
            if (line != null) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void liveColumnPlaysItsFirstChannelInline() throws Exception {
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.home(3);
            // The settle gives the column tree and its pages time to arrive before any key is
            // sent.
            app.settle(1000);
            // Two RIGHT presses move along the column titles; the next assertion pins that they
            // land on "直播".
            app.keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
            app.settle(1000);
            assertEquals("直播", home.currentMenuEntry.name);
            VideoAbsLayoutLine line = activeVideoLine(home.contentLayout);
            assertTrue(line.videoPlayHelper.isPlaying());
            // 4001 is the channel id the block is expected to play, read from the helper's active
            // program.
            assertEquals(4001, line.videoPlayHelper.activeProgram.chnl_id);
            assertTrue(line.channel.getText().toString(), line.channel.getText().toString().contains("综合频道"));
        } finally {
            app.stub.stop();
        }
    }

    /** Muted, the small window keeps playing under its mute icon when the mute state comes again (as on each resume). */
    @Test
    public void theMuteStateComingAgainKeepsTheWindowPlaying() throws Exception {
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.home(3);
            app.settle(1000);
            app.keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
            app.settle(1000);
            VideoAbsLayoutLine line = activeVideoLine(home.contentLayout);
            // The music stream is muted first, so the system's mute state agrees with the event
            // posted below.
            SysUtils.setMute((AudioManager) home.getSystemService(Context.AUDIO_SERVICE), AudioManager.STREAM_MUSIC, true);
            OttoMuteState muted = new OttoMuteState();
            muted.mute = true;
            // The same event is posted twice, with a settle after each, so the window must still
            // be playing after the repeat and not only after the first one.
            for (int i = 0; i < 2; i++) {
                OttoUtils.getBus().post(muted);
                app.settle(300);
            }
            assertTrue(line.videoPlayHelper.isPlaying());
        } finally {
            app.stub.stop();
        }
    }
}
