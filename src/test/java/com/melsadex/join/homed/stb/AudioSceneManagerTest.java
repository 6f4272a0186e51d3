/*
 * Drives a HOME-category HostActivity through the home page and a hosted app_list page, with a
 * different music volume set on each. It then leaves app_list and opens it again, and checks that
 * each page gets its own volume back. The ext option map is replaced for this test and cleared in
 * tearDown, so later tests in the same sandbox run without the scene option.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * With scene volumes on, each page of the host keeps the volume it was left at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class AudioSceneManagerTest {

    @After
    public void tearDown() {
        BusinessConfig.sExtOptions = null;
    }

    @Test
    public void eachPageGetsBackItsOwnVolume() {
        BusinessConfig.sExtOptions = new HashMap<>(Collections.singletonMap("audio.scene_volume", "1"));
        // the manager keeps the AudioManager of the app that first used it
        AudioManager am = ReflectionHelpers.getField(AudioSceneManager.sMe, "am");
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        // Volume 3 is set while the home page is current, so it is the value the home scene should
        // get back.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        host.newIntent(EntryRouter.getEntry("app_list"));
        // Volume 9 is set after app_list opened, so it belongs to that page's scene.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);

        // Finishing the hosted page returns to home; idling the main looper lets the restore run
        // before the volume is read.
        host.get().getCurrentActivity().finish();
        ShadowLooper.idleMainLooper();
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.newIntent(EntryRouter.getEntry("app_list"));
        // Advancing the clock by 200 ms, not just idling, lets delayed main-looper work of the
        // reopened page run before the check.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
