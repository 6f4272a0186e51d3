/*
 * Drives the news list page with key events fed through the window's view root, as a remote would,
 * and follows the focus from the label column into the news column and then on to the news page.
 * The home entry is launched first, and the test waits until login and the app root exist. The
 * news page is then opened on label 106 in a second host whose window is given focus, so key
 * events reach the focused view. The controller field is shared by the helpers, and every key
 * press is followed by a settle so layout and focus changes finish before the next check.
 */
package com.melsadex.join.homed.stb.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.ShadowHostActivityGroup;
import com.melsadex.join.homed.stb.ShadowSdkSandboxActivityAuthority;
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

import java.time.Duration;

/**
 * The news column (资讯) with the remote: its labels (本地, 天气) take the focus, the focused label lists its news,
 * RIGHT goes to them and OK opens one on the news page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp",
        shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowHostActivityGroup.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewsListActivityTest {
    // Controller of the host holding the news page; focus() and key() read its window, so it must
    // be set before they run.
    ActivityController<HostActivity> c;

    @Test
    public void theLabelsListTheirNewsAndOkOpensOne() throws Exception {
        HomedStubServer server = HomedStubServer.startAndPointApp();
        try {
            // a box without the operator's collector app
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
            Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
            // Polls for up to 20 seconds of real time. Each round advances the main looper 200 ms
            // and sleeps 20 ms so background loading can finish.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (!StbApp.isLogin() || StbApp.root == null); Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            // Window focus is granted so the decor view can hold focus and receive the key events
            // sent below.
            c = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_NEWS_LIST).putExtra("label", 106L))
                    .setup().windowFocusChanged(true);
            // The host shows the news page as its current activity, and it is kept here to read
            // its second list.
            NewsListActivity news = (NewsListActivity) c.get().getCurrentActivity();
            settle();

            // the labels take the focus, the first one first
            assertEquals("本地", ((ProgramType) focus().getTag()).name);
            // DOWN moves the focus from the first label, 本地, to the next one, 天气.
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals("天气", ((ProgramType) focus().getTag()).name);
            // Up to 50 settles, each advancing about 200 ms of looper time, wait for the weather
            // label's news to fill list2.
            for (int i = 0; i < 50 && news.list2.getChildCount() == 0; i++) {
                settle();
            }
            // RIGHT moves the focus from the labels into the news list, landing on its first item.
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertTrue(news.list2.hasFocus());
            assertEquals("本周天气晴好", ((TextView) focus()).getText().toString());

            // The centre key acts as OK on the focused news item and starts the news page.
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(EntryRouter.getNews().getComponent(), open.getComponent());
            // The news id travels as text: the focused item's numeric id, converted with
            // String.valueOf.
            assertEquals(String.valueOf(((Program) focus().getTag()).id), open.getStringExtra("news_id"));
        } finally {
            server.stop();
        }
    }

    // Returns the view holding focus anywhere in the host window, or null when none does.
    private View focus() {
        return c.get().getWindow().getDecorView().findFocus();
    }

    // Advances looper time by 200 ms, gives background threads 50 ms of real time, then runs what
    // they posted.
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Sends a down and then an up with the same timestamp, each as a keyboard-sourced event
    // through the view root, settling after each so the page has handled it.
    private void key(int code) throws Exception {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            c.get().getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, action, code, 0, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
            settle();
        }
    }
}
