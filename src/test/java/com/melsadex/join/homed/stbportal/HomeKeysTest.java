/*
 * A single test drives PortalHost through a sequence in which each key's outcome is checked on
 * MainActivity's fields: focus of titlePager, topUserList and contentLayout, and topUserList's
 * visibility. The settings launch is read from PortalHost.nextStarted, and the mute check sets
 * static BusinessConfig flags first and then reads AudioManager's music stream.
 */
package com.melsadex.join.homed.stbportal;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MENU;
import static android.view.KeyEvent.KEYCODE_VOLUME_MUTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.settings.HomedSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The remote on the home page: UP from the titles opens the user list, DOWN comes back and goes into the page,
 * BACK returns to the titles, MENU four times opens the settings, MUTE (new UI) mutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeKeysTest {

    @Test
    public void keysMoveBetweenUsersTitlesAndPageAndOpenSettings() throws Exception {
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.home(3);
            app.settle(1000);
            // The home is expected to start with focus on the title pager, which the UP and BACK
            // checks below use as their reference point.
            assertTrue(home.titlePager.hasFocus());
            app.keys(KEYCODE_DPAD_UP);
            assertEquals(View.VISIBLE, home.topUserList.getVisibility());
            assertTrue(home.topUserList.hasFocus());
            app.keys(KEYCODE_DPAD_DOWN);
            assertTrue(home.titlePager.hasFocus());
            // Leaving the user list with DOWN hides it again, as GONE rather than INVISIBLE.
            assertEquals(View.GONE, home.topUserList.getVisibility());
            app.keys(KEYCODE_DPAD_DOWN);
            assertTrue(home.contentLayout.hasFocus());
            app.keys(KEYCODE_BACK);
            assertTrue(home.titlePager.hasFocus());

            app.keys(KEYCODE_MENU, KEYCODE_MENU, KEYCODE_MENU, KEYCODE_MENU);
            assertEquals(HomedSettingsActivity.class.getName(), app.nextStarted().getComponent().getClassName());

            // the new UI's own mute, not the system's volume panel
            BusinessConfig.sAppUINewPerform = true;
            // Both flags are set before MUTE is sent, so the press runs under this configuration.
            BusinessConfig.sUseSystemVolumeUI = false;
            app.keys(KEYCODE_VOLUME_MUTE);
            assertTrue(((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC));
        } finally {
            // Reset in finally, so the static flag is back to false for other tests even when an
            // assertion above fails.
            BusinessConfig.sAppUINewPerform = false;
            app.stub.stop();
        }
    }
}
