/*
 * Signs in from "user_login" against the stub account server. A home launch comes first and the
 * test waits for the app to be ready. Then a second HostActivity is started on the login entry for
 * one user, and six-digit passwords are typed as remote keys. The page must stay open on a wrong
 * password and finish, or switch the login, on the right one.
 */
package com.melsadex.join.homed.stb.account;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** "user_login" checks the typed password with the account server: a wrong one keeps the page, the right one signs in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UserLoginActivityTest {

    @Test
    public void onlyTheRightPasswordSignsIn() throws Exception {
        // Starts the stub server and points the app's server addresses at it, before any activity
        // makes a request.
        HomedStubServer.startAndPointApp();
        // With the collector action unbindable, the app's bindService call for it fails in the
        // test and no service is connected.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        // The home launch runs first so the app's startup and login get going before the login
        // page is opened.
        Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        // Waits up to 100 rounds of 100 ms for the home screen to be registered.
        for (int i = 0; i < 100 && StbApp.sHome == null; i++) {
            settle(100);
        }
        HostActivity host = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getHostedEntry(HostActivity.ID_USER_LOGIN).putExtra(UserLoginActivity.EXTRA_USER, "alice")).setup().get();
        // The page the host's LocalActivityManager started; the tests' ShadowHostActivityGroup
        // makes this call report it.
        Activity page = host.getCurrentActivity();
        type(host, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6);
        // Passes only when the page is a UserLoginActivity that is still open after the wrong
        // password.
        assertFalse(!(page instanceof UserLoginActivity) || page.isFinishing());
        // "111111" is the password the server accepts for alice, so the page finishes.
        type(host, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);
        assertTrue(page.isFinishing());
    }

    /** bob keeps his own 6-digit password; after it the app logs him in with the box's login. */
    @Test
    public void aMemberWithAPasswordIsSwitchedToWithHisOwn() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        // This test waits for the box's login rather than for the home screen, since switching
        // users needs an existing login.
        for (int i = 0; i < 100 && !StbApp.isLogin(); i++) {
            settle(100);
        }
        HostActivity host = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getHostedEntry(HostActivity.ID_USER_LOGIN).putExtra(UserLoginActivity.EXTRA_USER, "bob")).setup().get();
        Activity page = host.getCurrentActivity();
        // Bob keeps his own password, so the one alice uses leaves his page open.
        type(host, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);
        assertFalse(page.isFinishing());
        type(host, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_4);
        // The login switch comes back asynchronously, so the test polls up to 50 rounds of 100 ms
        // before the final check.
        for (int i = 0; i < 50 && !"bob".equals(StbApp.currentLogin.user_name); i++) {
            settle(100);
        }
        assertEquals("bob", StbApp.currentLogin.user_name);
    }

    /**
     * Sends every key to the page first and then settles once for 1.5 s, so the password check
     * against the server can reply.
     */
    static void type(Activity page, int... codes) throws Exception {
        for (int code : codes) {
            key(page, code);
        }
        settle(1500);
    }
}
