/*
 * Checks that a HostActivity started for HOME with no target settles on the home page: after two
 * seconds of looper time the current id is ID_HOME and the hosted activity is MainActivity.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melsadex.join.homed.stbportal.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowHostActivityGroup.class})
public class HostActivityStartTest {

    @Test
    public void launchWithoutTargetShowsTheHomePage() {
        // The configured application must be the instance held in StbApp.sApp, or code that
        // reaches the app through sApp would see another object.
        assertSame(RuntimeEnvironment.getApplication(), StbApp.sApp);
        HostActivity host = Robolectric.buildActivity(HostActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        // Two seconds of main-looper time let delayed start-up steps finish before the id is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(HostActivity.ID_HOME, HostActivity.getCurrentId());
        assertTrue(host.getCurrentActivity() instanceof MainActivity);
    }
}
