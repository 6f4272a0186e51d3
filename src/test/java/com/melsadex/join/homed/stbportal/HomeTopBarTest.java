package com.melsadex.join.homed.stbportal;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.account.UserLoginActivity;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.account.admin.AdminSettingsVerifyPwdFragment;
import com.melsadex.join.homed.stb.stub.StubActivityX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The top bar of the home page shows the clock and the server's weather; UP opens the member list, and choosing
 * another member (bob, who keeps a password) asks for his login, or first for the parents' password while the child
 * lock is on; the list leaves 搜索 its place, and LEFT reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeTopBarTest {

    @Test
    public void showsClockAndWeatherAndSwitchesToAnotherMember() throws Exception {
        PortalHost app = new PortalHost();
        try {
            long start = System.currentTimeMillis();
            MainActivity home = app.settledHome(3);
            // the clock shows a minute of the start (it may have turned since)
            List<String> minutes = new ArrayList<>();
            for (long t = start; t < System.currentTimeMillis() + 60000; t += 60000) {
                minutes.add(new SimpleDateFormat("HH:mm").format(new Date(t)));
            }
            assertTrue(minutes.toString(), minutes.contains(home.timeView.getText().toString()));
            assertTrue(home.weatherView.getText().toString(), home.weatherView.getText().toString().matches("海滨市 \\S+ \\d+℃"));

            app.keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
            Intent login = app.nextStarted();
            assertEquals(HostActivity.ID_USER_LOGIN, login.getStringExtra("_target_"));
            assertEquals("bob", login.getStringExtra(UserLoginActivity.EXTRA_USER));

            // with the child lock on, the switch asks for the parents' password first
            AccountAdminManager.get().setChildLocked(true);
            app.keys(KEYCODE_DPAD_CENTER);
            Intent verify = app.nextStarted();
            assertEquals(StubActivityX.class.getName(), verify.getComponent().getClassName());
            assertEquals(AdminSettingsVerifyPwdFragment.class.getName(), verify.getStringExtra("fragment"));
            assertNull(app.nextStarted());
        } finally {
            AccountAdminManager.get().setChildLocked(false);
            app.stub.stop();
        }
    }

    /** The member list has its place at the right of the bar, so LEFT from it reaches 搜索, which opens the search. */
    @Test
    public void leftFromTheMemberListReachesSearch() throws Exception {
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.settledHome(3);
            app.keys(KEYCODE_DPAD_UP);
            assertTrue(String.valueOf(app.focus()), home.topUserList.hasFocus());
            int[] list = new int[2];
            int[] search = new int[2];
            home.topUserList.getLocationOnScreen(list);
            home.btnSearch.getLocationOnScreen(search);
            assertTrue(list[0] + " / " + search[0], list[0] >= search[0] + home.btnSearch.getWidth());

            app.keys(KEYCODE_DPAD_LEFT);
            assertSame(home.btnSearch, app.focus());
            // the search opens for a user logged in
            for (int i = 0; i < 50 && !StbApp.isLogin(); i++) {
                app.settle(100);
            }
            app.keys(KEYCODE_DPAD_CENTER);
            Intent opened = app.nextStarted();
            assertNotNull(opened);
            assertEquals(HostActivity.ID_SEARCH, opened.getStringExtra("_target_"));
        } finally {
            app.stub.stop();
        }
    }
}
