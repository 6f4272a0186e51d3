/*
 * Starts the stub Homed server and sets persist.sys.homed.launch_to to 1 before the lazily loaded
 * application is created. It then starts HostActivity for HOME and checks that the current id is
 * ID_LIVE and that LiveActivity is shown. The server is stopped in finally, whether or not the
 * assertions pass.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemProperties;

import com.melsadex.join.topway.homed.live.LiveActivity;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * A box set to start on live TV opens live, not the home page, when HOME starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HostActivityBootToLiveTest {

    @Test
    public void theLaunchToSettingBootsToLive() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        try {
            // The property is set before getApplication, because LazyApplication defers creating
            // the app until that call, so start-up reads the new value.
            SystemProperties.set("persist.sys.homed.launch_to", "1");
            RuntimeEnvironment.getApplication();
            HostActivity host = Robolectric.buildActivity(HostActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
            // Two seconds of main-looper time let delayed start-up steps run before the current id
            // is read.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals(HostActivity.ID_LIVE, HostActivity.getCurrentId());
            assertTrue(host.getCurrentActivity() instanceof LiveActivity);
        } finally {
            stub.stop();
        }
    }
}
