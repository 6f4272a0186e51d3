/*
 * Drives a Robolectric host activity through a key remap and a typed channel number, then checks
 * the activity the app starts afterwards. The key map is loaded into the KeyConfigManager
 * singleton before the host page is built. The started-activity queue is then cleared, so only the
 * zap is seen. Finally, the main looper is advanced by exactly the configured input delay so the
 * pending switch runs.
 */
package com.melsadex.join.homed.stb.keys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Collections;

/**
 * The scene's key map turns the red key into a digit; digits typed on a page collect into a
 * channel number, and after the input delay the box zaps to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class KeyConfigManagerTest {

    @Test
    public void aRemappedKeyAndDigitsZapToTheChannelNumber() {
        // The test relies on the delayed path, so the fast-switch flag is set off before any key
        // is sent; being static, it stays off for later tests in the same sandbox.
        BusinessConfig.sLiveNumberInputFastSwitch = false;
        // keyNameFrom holds the source key as its numeric key code written as text, while keyName
        // names the target key.
        VKeyAction red = new VKeyAction();
        red.dispatch = 1;
        red.keyNameFrom = String.valueOf(KeyEvent.KEYCODE_PROG_RED);
        red.keyName = "KEYCODE_2";
        // The map is keyed by scene, and "app_list" is the same entry the host is opened on below,
        // so the remap applies to that page.
        KeyConfigManager.get().loadKeyConfig(Collections.singletonMap("app_list", Collections.singletonList(red)));
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry("app_list")).setup().get();
        ShadowLooper.idleMainLooper();
        // Drops whatever activity startup launched, so the next started activity read below is the
        // one the digits cause.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // Each key is sent as a down then an up: 1 first, then red, which the map turns into 2, so
        // the expected number is 12.
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_PROG_RED}) {
            host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // Advancing the clock by exactly the input delay lets the pending switch run; with less,
        // no activity would be started and the read below would return null.
        ShadowLooper.idleMainLooper(BusinessConfig.sChannelNumberInputDelay, TimeUnit.MILLISECONDS);

        Intent live = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("live", live.getStringExtra("_target_"));
        assertEquals("12", live.getStringExtra("live_channel_number_tag"));
    }
}
