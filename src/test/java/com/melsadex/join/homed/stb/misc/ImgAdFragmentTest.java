/*
 * Sends the screen-off broadcast twice, once with show_flag true and once with it false, and
 * checks the ad page the app opens and then finishes. The stub Homed server is started first so
 * the app's hosts point at it. The intent the app starts is both inspected and reused to build the
 * real stub activity, so the second broadcast reaches a live page.
 */
package com.melsadex.join.homed.stb.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.stub.StubActivityY;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The screen-off notice opens the configured image ad in its stub page, and the notice to hide
 * closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ImgAdFragmentTest {
    /**
     * The show and hide notices share this one action; only the show_flag extra tells them apart.
     */
    static final String ACTION = "com.melsadex.action.MSG_SHOW_SCREEN_OFF_NOTIFY";

    @Test
    public void theScreenOffNoticeOpensAndClosesTheAd() throws Exception {
        HomedStubServer.startAndPointApp();
        // The ad id set here must come back unchanged as the adid extra of the started intent.
        BusinessConfig.sHomedAdScreen = "ad_screen_1";
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION).putExtra("show_flag", true));
        // Idling the main looper runs the receiver, which starts the ad page.
        ShadowLooper.idleMainLooper();
        Intent ad = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StubActivityY.class.getName(), ad.getComponent().getClassName());
        assertEquals(ImgAdFragment.class.getName(), ad.getStringExtra("fragment"));
        assertEquals("ad_screen_1", ad.getStringExtra("adid"));

        // Building the activity from the captured intent gives the page the fragment and adid
        // extras the app chose.
        Activity page = Robolectric.buildActivity(StubActivityY.class, ad).setup().get();
        assertFalse(page.isFinishing());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION).putExtra("show_flag", false));
        // The hide notice is handled on the main looper, so it must run before finishing can be
        // seen.
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }
}
