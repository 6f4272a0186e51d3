/*
 * Calls CmdHub.volumeOp with several operation codes against the application's AudioManager and
 * reads the music volume after each call. The first call is made without MODIFY_AUDIO_SETTINGS and
 * the rest with it, so the test covers both the permission gate and the range handling.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Volume commands (from voice or remote) set the music volume absolutely, by percent or by
 * delta, within 0..max; without the audio-settings permission they change nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
public class CmdHubTest {

    @Test
    public void volumeCommandsStayWithinRangeAndNeedThePermission() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Without the permission, this call leaves the volume at 5.
        CmdHub.volumeOp(4, 8);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Granting the permission on the shadow application is what lets the same call take
        // effect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        CmdHub.volumeOp(4, 8);
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        CmdHub.volumeOp(5, 20);
        // Integer division: with a max of 15, 20 * 15 / 100 is 3, so the expected volume is 11.
        assertEquals(8 + 20 * max / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Out-of-range requests end at the bounds: -100 gives 0, and 200 gives max below.
        CmdHub.volumeOp(2, -100);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        CmdHub.volumeOp(6, 200);
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
