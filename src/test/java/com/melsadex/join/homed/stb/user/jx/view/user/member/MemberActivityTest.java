/*
 * Checks alice's member page and its 用户信息 page against the stub server: the level text, the home
 * shown as valid, and how the D-pad moves through the info rows. openMember and openMemberInfo are
 * shared helpers, also imported by the phone page test, that bring one HostActivity to each page
 * in turn. openMember starts the user center, waits until the app is logged in with a token the
 * stub issued, and then routes member 2001 into the same host with newIntent. openMemberInfo
 * presses OK there and routes the started intent back into the host.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.member;

import static com.melsadex.join.homed.stb.account.admin.AdminSettingsFragmentTest.press;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.view.user.info.MyInfoActivity;
import com.melsadex.join.homed.stb.user.jx.view.user.info.NicknameActivity;
import com.melsadex.join.ui.user.R;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/** A member's page (成员管理 → a member): its level, and 用户信息, whose rows take the D-pad and open their forms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MemberActivityTest {

    @Test
    public void showsTheMembersLevel() throws Exception {
        ActivityController<HostActivity> host = openMember(HomedStubServer.startAndPointApp());
        assertTrue(texts(host.get().getWindow().getDecorView()).toString(),
                texts(host.get().getWindow().getDecorView()).contains("等级：普通会员"));
    }

    /** OK on 用户信息 opens the info page with the focus on 用户昵称; DOWN moves down the rows; OK on 用户昵称 opens its form. */
    @Test
    public void theInfoPagesRowsTakeTheDpad() throws Exception {
        ActivityController<HostActivity> host = openMemberInfo(HomedStubServer.startAndPointApp());
        Activity info = host.get().getCurrentActivity();
        assertTrue(texts(info.getWindow().getDecorView()).toString(), texts(info.getWindow().getDecorView()).contains("13900001001"));
        assertEquals(R.id.user_info_nick_name_layout, host.get().getWindow().getDecorView().findFocus().getId());
        press(host.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_DOWN);
        press(host.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_DOWN);
        // Two DOWN presses from the nickname row land on the phone row, so the phone row sits two
        // rows below it.
        assertEquals(R.id.user_info_phone_layout, host.get().getWindow().getDecorView().findFocus().getId());
        press(host.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_UP);
        press(host.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_UP);
        // Two UP presses return to the nickname row, so OK here targets its form.
        press(host.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        // The started activity is only read from the info page's shadow, not opened, so the check
        // covers just the target class.
        assertEquals(NicknameActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    /** 关联家庭 on the info page shows alice's home as valid. */
    @Test
    public void theInfoPageShowsTheHomeValid() throws Exception {
        ActivityController<HostActivity> host = openMemberInfo(HomedStubServer.startAndPointApp());
        List<String> shown = texts(host.get().getCurrentActivity().getWindow().getDecorView());
        // Both halves matter: (正常) must be present and (失效) must not, so a page that listed both
        // states would fail.
        assertTrue(shown.toString(), shown.contains("阳光之家") && shown.contains("(正常)") && !shown.contains("(失效)"));
    }

    /** alice's member page, opened once the box has signed her in on this server. */
    public static ActivityController<HostActivity> openMember(HomedStubServer server) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getHostedEntry(HostActivity.ID_USER_CENTER)).setup().windowFocusChanged(true);
        // Up to 200 settle(100) calls. Checking the token as well ties the login to this stub's
        // token table, so a reported login without a token from this server does not count.
        for (int i = 0; i < 200 && !(StbApp.isLogin() && server.getData().tokens.containsKey(StbApp.currentLogin.access_token)); i++) {
            settle(100);
        }
        // The member page replaces the user center inside the same host; user id 2001 selects
        // whose member page is shown.
        host.newIntent(EntryRouter.getHostedEntry(MemberActivity.class).putExtra(MemberActivity.EXTRA_USER_ID, "2001"));
        settle(2000);
        return host;
    }

    /** The info page of alice's member page (OK on 用户信息). */
    public static ActivityController<HostActivity> openMemberInfo(HomedStubServer server) throws InterruptedException {
        ActivityController<HostActivity> host = openMember(server);
        press(host.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        // Robolectric only records the intent that OK started, so it is passed to the host to
        // actually show the info page.
        host.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        settle(2000);
        // The current activity is the failure message, naming whatever opened instead.
        assertTrue(String.valueOf(host.get().getCurrentActivity()), host.get().getCurrentActivity() instanceof MyInfoActivity);
        return host;
    }
}
