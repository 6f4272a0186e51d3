/*
 * Checks that the user attributes page lists the mode label and its three options once the app has
 * signed in against the stub server. The home HostActivity is started first so the app logs in,
 * the test waits for the login, and then it builds the page on its own and reads every text under
 * its decor view.
 */
package com.melsadex.join.homed.stb.user.jx.view.activity;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/** The user's labels page shows the label types the server offers, with their labels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UserAttributesActivityTest {

    @Test
    public void showsTheLabelTypes() throws Exception {
        HomedStubServer.startAndPointApp();
        // Binding to this service action is declared to fail, so the app's attempt to bind it
        // during startup does not reach a real service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        // The loop stops as soon as isLogin is true, or after 100 settle(100) calls, whichever
        // comes first.
        for (int i = 0; i < 100 && !StbApp.isLogin(); i++) {
            settle(100);
        }
        Activity page = Robolectric.buildActivity(UserAttributesActivity.class).setup().get();
        settle(2000);
        List<String> shown = texts(page.getWindow().getDecorView());
        // The whole list is the failure message, so a failing run prints everything the page
        // showed.
        assertTrue(shown.toString(), shown.containsAll(List.of("模式：", "标准", "少儿", "长辈")));
    }
}
