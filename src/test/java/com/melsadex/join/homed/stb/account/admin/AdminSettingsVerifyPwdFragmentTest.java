/*
 * Turns the child lock on for the logged-in user and drives the password page that guards column
 * management and the lock switch. The static helpers settle, type and startLocked are shared with
 * PayLimitTest. startLocked must run first: it points the app at the stub, waits for login, sets
 * the lock mode and empties the started-activity queue. The next started intent can then be
 * checked after each password.
 */
package com.melsadex.join.homed.stb.account.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.stub.StubActivityA;
import com.melsadex.join.homed.stb.stub.StubActivityX;
import com.melsadex.join.homed.stb.user.jx.presenter.UserPresenter;
import com.melsadex.join.ui.ext.R;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * With the child lock on, column management asks the parent's password first (a wrong one is
 * refused and nothing opens, the right one opens it), and the lock goes off only with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdminSettingsVerifyPwdFragmentTest {

    /**
     * Six rounds, each 100 ms of main-looper time plus 50 ms of real sleep, so replies from other
     * threads have time to be posted and run.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    static void type(Activity page, String digits) throws Exception {
        for (char d : digits.toCharArray()) {
            long t = SystemClock.uptimeMillis();
            // Digit key codes are consecutive, so '7' gives KEYCODE_0 + 7, which is KEYCODE_7.
            int code = KeyEvent.KEYCODE_0 + d - '0';
            // The focused view is looked up again for each event, since focus may move while
            // typing; with nothing focused this call throws.
            page.getWindow().getDecorView().findFocus().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
            page.getWindow().getDecorView().findFocus().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        }
        settle();
    }

    /** Starts the portal, logs in and has the parent turn the child lock on. */
    static ActivityController<HostActivity> startLocked(HomedStubServer stub) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        // The app is pointed at the stub before the home activity starts its requests.
        stub.pointApp();
        ActivityController<HostActivity> c = Robolectric.buildActivity(HostActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        for (int i = 0; i < 100 && !StbApp.isLogin(); i++) {
            settle();
        }
        // Mode 2 switches the child lock on. Settling lets the request reach the stub.
        AccountAdminManager.get().setMode(2, null, null);
        settle();
        // Intents started during setup are dropped, so the next getNextStartedActivity returns
        // only what the test causes.
        shadowOf(StbApp.sApp).clearNextStartedActivities();
        return c;
    }

    @Test
    public void theParentsPasswordGuardsColumnManagementAndTheLockSwitch() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        try {
            ActivityController<HostActivity> c = startLocked(stub);

            // Instead of opening column management, the menu starts the password page as a hosted
            // fragment.
            UserPresenter.openMenu(c.get().getCurrentActivity(), 23, "栏目管理", null);
            Intent verify = shadowOf(StbApp.sApp).getNextStartedActivity();
            assertEquals(AdminSettingsVerifyPwdFragment.class.getName(), verify.getStringExtra("fragment"));
            // Robolectric does not start the intent itself, so the page is built from it by hand.
            Activity page = Robolectric.buildActivity(StubActivityX.class, verify).setup().get();
            type(page, "123456");
            assertEquals("密码错误，请重新输入", ((TextView) page.findViewById(R.id.hint1)).getText().toString());
            assertFalse(page.isFinishing());
            // After the wrong password the page shows the error, stays open and starts nothing.
            assertNull(shadowOf(StbApp.sApp).getNextStartedActivity());
            type(page, "111111");
            assertTrue(page.isFinishing());
            // The right password finishes the page and starts column management, named by the
            // _target_ extra.
            assertEquals("ColumnManagementActivity", shadowOf(StbApp.sApp).getNextStartedActivity().getStringExtra("_target_"));

            // the lock switch of the settings opens the page without a mode: the right password turns it off
            c.newIntent(EntryRouter.getHostedEntry("child_lock_vfy"));
            settle();
            page = c.get().getCurrentActivity();
            assertTrue(page instanceof StubActivityA);
            type(page, "654321");
            // After a wrong password the server still keeps mode 2, stored as a long, and the page
            // stays current.
            assertEquals(2L, stub.getData().userByName("alice").restrict.get("mode"));
            assertSame(page, c.get().getCurrentActivity());
            type(page, "111111");
            // The right password sets the mode to 0 on the server and in the local state, and the
            // host moves to another page.
            assertEquals(0L, stub.getData().userByName("alice").restrict.get("mode"));
            assertEquals(0, AccountAdminManager.get().getState().mode);
            assertNotSame(page, c.get().getCurrentActivity());
        } finally {
            // The stub is stopped in finally so it does not outlive a failed test.
            stub.stop();
        }
    }
}
