/*
 * Logs in through the home HostActivity against the HomedStubServer, then opens the bonus points
 * page as a hosted entry. It compares the page's texts before and after a click on its sign view.
 * The first text must change and start with the points label, and the sign label must give way to
 * the signed-in one. A view must still hold focus afterwards.
 */
package com.melsadex.join.homed.stb.bonuspoints;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melsadex.join.homed.stb.EntryRouter;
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

/** "bonous_point" shows the member's points; signing in adds the day's points once, and the page keeps a focus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BonusPointsActivityTest {

    @Test
    public void signingInAddsThePointsOnce() throws Exception {
        HomedStubServer.startAndPointApp();
        // bindService for the collector action returns false under the shadow, so the host does
        // not wait on that service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        // Waits up to 100 rounds of settle(100) for the login and stops as soon as StbApp.isLogin
        // is true; the loop itself does not fail if the login never comes.
        for (int i = 0; i < 100 && !StbApp.isLogin(); i++) {
            settle(100);
        }
        // A second host is built straight on the points entry; two seconds of settling let the
        // page load its data.
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_BONOUS_POINT)).setup().get();
        settle(2000);
        List<String> before = texts(host.getWindow().getDecorView());
        ((BonusPointsActivity) host.getCurrentActivity()).signView.performClick();
        settle(2000);
        List<String> after = texts(host.getWindow().getDecorView());
        // Index 0 is compared before and after, so signing in must change that first text.
        assertTrue(before + " / " + after, before.contains("签到") && after.contains("今日已签到")
                && !before.get(0).equals(after.get(0)) && after.get(0).startsWith("我的积分："));
        assertTrue("a control keeps the focus", host.getWindow().getDecorView().findFocus() != null);
    }
}
