/*
 * Takes the voice fragment that the home registers under its class's simple name. It checks that
 * the query text lists "看直播" first under global_live, then runs that command through an Intent
 * carrying _command. Finally it checks that the next started activity targets ID_LIVE.
 */
package com.melsadex.join.homed.stbportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The home page's voice scene, as the voice service asks for it and runs a command: "看直播" opens live TV. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PortalVoiceTest {

    @Test
    public void liveCommandOpensLive() throws Exception {
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.home(3);
            PortalVoiceControlFragment voice = (PortalVoiceControlFragment) home.getFragmentManager()
                    .findFragmentByTag(PortalVoiceControlFragment.class.getSimpleName());
            // This is a substring match on the raw JSON text, so "看直播" must be the first entry of
            // the global_live array.
            assertTrue(voice.onQuery().contains("\"global_live\":[\"看直播\""));
            voice.onExecute(new Intent().putExtra("_command", "global_live"));
            // The started intent is read right after onExecute, with no settle in between.
            assertEquals(HostActivity.ID_LIVE, app.nextStarted().getStringExtra("_target_"));
        } finally {
            app.stub.stop();
        }
    }
}
