/*
 * Starts HomedStubServer, launches HostActivity with a home intent and waits until MainActivity
 * has at least three columns. It then sends two DPAD_RIGHT presses through the view root and
 * checks that the focus lands on 直播 and that its MenuEntry is the one the home shows.
 */
package com.melsadex.join.homed.stbportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;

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
 * Started against the stand-in server, the home page shows its columns in the title, and a column
 * title reached with the remote shows that column's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeColumnsTest {

    @Test
    public void theServersColumnsShowAndTheFocusedTitleShowsItsPage() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        try {
            // a box without the operator's collector app
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
            stub.pointApp();
            ActivityController<HostActivity> c = Robolectric.buildActivity(HostActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().windowFocusChanged(true);
            MainActivity home = (MainActivity) c.get().getCurrentActivity();
            // Up to 100 rounds, each advancing the main looper 100 ms and sleeping 50 ms of real
            // time so work on other threads can progress. A null list means no columns have
            // arrived yet, and the loop stops once three exist.
            for (int i = 0; i < 100 && (home.menuList == null || home.menuList.size() < 3); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            // Index 1, not 0, is expected to be 推荐, so one column comes before it.
            assertEquals("推荐", home.menuList.get(1).name);
            for (int i = 0; i < 2; i++) {
                long t = SystemClock.uptimeMillis();
                // Each press is a DOWN then an UP with the same timestamp, sent through
                // ViewRootImpl so focus search runs as for a real remote key, with 500 ms of
                // looper time after each half.
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    c.get().getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, action,
                            KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
                    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                }
            }
            View focus = c.get().getWindow().getDecorView().findFocus();
            assertEquals("直播", ((MenuEntry) focus.getTag()).name);
            // assertSame requires the focused title's tag to be the very MenuEntry object the home
            // holds as current, not just one with the same name.
            assertSame(focus.getTag(), home.currentMenuEntry);
        } finally {
            stub.stop();
        }
    }
}
