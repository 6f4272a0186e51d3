/*
 * Drives the 个性化推荐 switch of the user profile page with the D-pad and checks where its value ends
 * up: in the stub server's control map for alice under userprofileon, and in
 * StbApp.isUserprofileOn. Each test starts the stub, makes the collector service unbindable,
 * starts the home HostActivity and waits for the login, and then opens the page hosted in a second
 * HostActivity. RIGHT flips the switch, and only pause().stop() makes the page save it, so the
 * tests poll after stopping. The second test reuses one controller to leave the page, return to it
 * and flip the switch again.
 */
package com.melsadex.join.homed.stb.user.jx.view.activity;

import static com.melsadex.join.homed.stb.account.admin.AdminSettingsFragmentTest.press;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** 个性化推荐: the remote turns the switch on; leaving the page saves it, and the app then holds it too. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UserProfileActivityTest {

    @Test
    public void theRecommendSwitchIsSetAndSticks() throws Exception {
        // The returned stub is kept so the saved user data can be read back from it.
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        for (int i = 0; i < 100 && !StbApp.isLogin(); i++) {
            settle(100);
        }
        // getHostedEntry wraps UserProfileActivity in an intent for HostActivity, and the window
        // is given focus before any key is pressed.
        ActivityController<HostActivity> page = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getHostedEntry(UserProfileActivity.class)).setup().windowFocusChanged(true);
        settle(500);
        press(page.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT);
        page.pause().stop();
        // Polls the app-side flag for up to 50 settle(100) calls; both checks must then hold: "1"
        // at the server and true in StbApp.
        for (int i = 0; i < 50 && !StbApp.isUserprofileOn(); i++) {
            settle(100);
        }
        assertEquals("1", stub.getData().userByName("alice").control.get("userprofileon"));
        assertTrue(StbApp.isUserprofileOn());
    }

    @Test
    public void theSwitchTurnedBackOnReturningIsSavedToo() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        for (int i = 0; i < 100 && !StbApp.isLogin(); i++) {
            settle(100);
        }
        ActivityController<HostActivity> page = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getHostedEntry(UserProfileActivity.class)).setup().windowFocusChanged(true);
        settle(500);
        press(page.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT);
        page.pause().stop();
        // Waits until the first flip is stored as "1", so the second flip starts from a known
        // saved state.
        for (int i = 0; i < 50 && !"1".equals(stub.getData().userByName("alice").control.get("userprofileon")); i++) {
            settle(100);
        }
        // back on the same page, the switch goes back to where it was
        page.restart().resume().windowFocusChanged(true);
        settle(500);
        // The same RIGHT key as before; starting from on, it turns the switch off again.
        press(page.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT);
        page.pause().stop();
        // Polls for up to 50 settle(100) calls until the stored value reads "0".
        for (int i = 0; i < 50 && !"0".equals(stub.getData().userByName("alice").control.get("userprofileon")); i++) {
            settle(100);
        }
        assertEquals("0", stub.getData().userByName("alice").control.get("userprofileon"));
    }
}
