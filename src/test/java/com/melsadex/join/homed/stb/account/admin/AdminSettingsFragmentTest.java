package com.melsadex.join.homed.stb.account.admin;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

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
import java.util.Map;

/** "child_lock" shows the home's restrictions as the account server keeps them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdminSettingsFragmentTest {

    @Test
    public void showsTheRestrictions() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_CHILD_LOCK)).setup().get();
        settle(4000);
        List<String> shown = texts(host.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("儿童锁设置", "儿童锁", "时间设置", "密码设置", "支付限制", "身份验证"))
                && shown.get(shown.indexOf("儿童锁") + 1).equals("关闭"));
    }

    /** On 时间设置 the remote's RIGHT steps the daily limit of the focused row up, and the server keeps it. */
    @Test
    public void theTimeLimitIsSetWithTheRemote() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_CHILD_LOCK)).setup();
        for (int i = 0; i < 100 && !StbApp.isLogin(); i++) {
            settle(100);
        }
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getFragmentEntry(AdminSettingsTimeLimitFragment.class))
                .setup().windowFocusChanged(true).get();
        settle(1000);
        // the first row has the focus from the start (the pager hands it to its page)
        press(host.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT);
        settle(1000);
        Map<?, ?> work = (Map<?, ?>) stub.getData().userByName("alice").restrict.get("work_time");
        assertEquals("30", String.valueOf(work.get("duration")));
    }

    /** A key of the remote, as the system hands it to the window. */
    public static void press(View window, int code) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            window.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, action, code, 0, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD));
            settle(100);
        }
    }
}
