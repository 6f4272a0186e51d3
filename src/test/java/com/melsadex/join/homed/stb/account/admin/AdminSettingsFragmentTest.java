package com.melsadex.join.homed.stb.account.admin;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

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
}
