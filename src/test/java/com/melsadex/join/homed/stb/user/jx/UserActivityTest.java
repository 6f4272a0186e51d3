package com.melsadex.join.homed.stb.user.jx;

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

/** "user_center" lists the entries of the user centre as the operator app builds them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UserActivityTest {

    @Test
    public void listsTheEntries() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_USER_CENTER)).setup().get();
        settle(4000);
        List<String> shown = texts(host.getWindow().getDecorView());
        assertTrue(shown.toString(), host.getCurrentActivity() instanceof UserActivity
                && shown.containsAll(List.of("个人中心", "观看历史", "我的收藏", "节目预约", "已购单片")));
    }
}
