/*
 * Tests CommonActivity, the older user-centre pages, as HostActivity hosts them, against
 * HomedStubServer. openOldCentre starts the stub and opens the user centre. It waits until the app
 * is logged in with a token the stub knows and 用户管理 is shown, then clicks it and passes the
 * started intent back to the host through follow. It also fills the controller and server fields
 * that follow and the bill test use. Time is driven by hand: waitFor polls a condition while
 * idling the main looper for up to 20 s of real time, settle advances the looper in 50 ms steps,
 * and key sends a remote key through the window's ViewRootImpl.
 */
package com.melsadex.join.homed.stb.user;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.ShadowHostActivityGroup;
import com.melsadex.join.homed.stb.ShadowSdkSandboxActivityAuthority;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.data.homed.HomedAddMemberDataProvider;
import com.melsadex.join.homed.stb.user.data.menu.HomedMenuUserManagement;

import homedstub.HomedStubData;
import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The old user centre ("common" pages): 用户管理 of the user centre opens it with its menu, a row of a page opens its
 * page and BACK returns to the page that opened it; its channel page locks a channel with the remote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi",
        shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowHostActivityGroup.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CommonActivityTest {
    // Set by openOldCentre or by the test itself; follow hands new intents to the host through it.
    private ActivityController<HostActivity> controller;
    // The stub server of the running test, whose data is read to check what the pages sent.
    private HomedStubServer server;

    @Test
    public void userManagementOpensTheOldCentreWithTheUsersInfo() throws Exception {
        HostActivity host = openOldCentre();
        assertTrue(page(host).dataProvider instanceof HomedMenuUserManagement);
        // Waits for 阳光之家 before checking the whole list, and the list itself is the failure
        // message.
        waitFor(() -> texts(host.getWindow().getDecorView()).contains("阳光之家"));
        assertTrue(texts(host.getWindow().getDecorView()).toString(), texts(host.getWindow().getDecorView()).containsAll(
                java.util.List.of("我的信息", "我的账单", "成员管理", "多终端登录", "爱丽丝", "13900001001", "女", "阳光之家")));
    }

    @Test
    public void aRowOpensItsPageAndBackReturnsToTheEntryThatOpenedIt() throws Exception {
        HostActivity host = openOldCentre();
        CommonActivity centre = page(host);
        // Focus alone, not a click, makes the centre show the 成员管理 page with its 添加成员 button.
        row(host, "成员管理").requestFocus();
        waitFor(() -> find(host.getWindow().getDecorView(), "添加成员") != null);
        assertTrue(texts(host.getWindow().getDecorView()).contains("鲍勃"));

        ((View) find(host.getWindow().getDecorView(), "添加成员").getParent()).performClick();
        // Clicking the parent of 添加成员 starts a page, and follow delivers its intent to the host,
        // which must then show a new CommonActivity backed by HomedAddMemberDataProvider.
        follow(host);
        assertTrue(page(host) != centre && page(host).dataProvider instanceof HomedAddMemberDataProvider);

        // Finishing the new page must bring back the same centre instance, still listing 鲍勃.
        page(host).finish();
        settle(1000);
        assertEquals(centre, page(host));
        assertTrue(texts(host.getWindow().getDecorView()).toString(), texts(host.getWindow().getDecorView()).contains("鲍勃"));
    }

    @Test
    public void scrollingTheMenuShowsThePageOfTheEntryUnderTheFocus() throws Exception {
        HostActivity host = openOldCentre();
        row(host, "我的信息").requestFocus();
        // Eight DOWNs from 我的信息 reach 频道管理, with 200 ms of looper time after each so the menu can
        // scroll.
        for (int i = 0; i < 8; i++) {
            key(host, KeyEvent.KEYCODE_DPAD_DOWN);
            settle(200);
        }
        assertEquals("频道管理", ((TextView) host.getWindow().getDecorView().findFocus().findViewById(com.melsadex.join.ui.user.R.id.tv_menu)).getText().toString());
        waitFor(() -> texts(host.getWindow().getDecorView()).contains("综合频道"));
        assertTrue(texts(host.getWindow().getDecorView()).toString(), texts(host.getWindow().getDecorView()).contains("综合频道"));
    }

    /** Opened on 频道管理, the ninth entry of a menu of eight rows, the page has that entry focused. */
    @Test
    public void aPageOpenedOnAnEntryBelowTheRowsShownHasItsFocus() throws Exception {
        server = HomedStubServer.startAndPointApp();
        // With lazy loading on, this creates the application now, after the stub server is
        // running.
        RuntimeEnvironment.getApplication();
        // Opens the common page directly rather than through the user centre, naming the entry it
        // starts on.
        controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getHostedEntry(HostActivity.ID_COMMOM).putExtra(CommonActivity.EXTRA_NAME, "频道管理")).setup();
        controller.windowFocusChanged(true);
        View decor = controller.get().getWindow().getDecorView();
        waitFor(() -> decor.findFocus() != null);
        assertEquals(java.util.List.of("频道管理"), texts(decor.findFocus()));
    }

    @Test
    public void aChannelIsLockedOnTheChannelPageWithTheRemote() throws Exception {
        HostActivity host = openOldCentre();
        row(host, "我的信息").requestFocus();
        for (int i = 0; i < 8; i++) {
            key(host, KeyEvent.KEYCODE_DPAD_DOWN);
            settle(200);
        }
        waitFor(() -> texts(host.getWindow().getDecorView()).contains("综合频道"));
        // from 频道管理 into the row beside it (008), past its show, top and favourite buttons to its lock
        for (int i = 0; i < 4; i++) {
            key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        View lock = host.getWindow().getDecorView().findFocus();
        // After four RIGHTs the focus must be the lock button of the row that shows 财经频道.
        assertEquals(com.melsadex.join.ui.user.R.id.channel_lock_layout, lock.getId());
        assertTrue(texts((View) lock.getParent()).contains("财经频道"));
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        HomedStubData.User alice = server.getData().userByName("alice");
        // The channel at index 7 of the stub's list is the one whose lock was pressed.
        long channel = server.getData().channels.get(7).id;
        TextView state = lock.findViewById(com.melsadex.join.ui.user.R.id.channel_lock_tv);
        // Waits for the label to change, then checks that the lock was also stored for alice on
        // the stub.
        waitFor(() -> "已加锁".contentEquals(state.getText()));
        assertEquals("已加锁", state.getText().toString());
        assertTrue(alice.locks.contains(channel));
    }

    /**
     * 我的账单 lists the user's orders from the fee manager, each with its name, amount, time and state under the
     * headings; the focus moves among the orders only, not into the rows that fill the page, and LEFT returns to 我的账单.
     */
    @Test
    public void theBillListsTheUsersOrders() throws Exception {
        HostActivity host = openOldCentre();
        // orders of a package's prices, made by the test's own calls, not paid
        for (String price : new String[]{"9001-1", "9001-12"}) {
            // Each GET creates an unpaid order on the stub under the current login's token;
            // reading the body waits for the reply, and the stream is closed either way.
            try (InputStream in = new URL(server.getBaseUrl() + "/feemanager/ordermanager/create_order?accesstoken="
                    + StbApp.currentLogin.access_token + "&targetid=9001&priceid=" + price).openStream()) {
                in.readAllBytes();
            }
        }
        // Takes the creation seconds of the first order the stub's map yields; times 1000 gives
        // milliseconds for Date, formatted to the minute in the default time zone to match the
        // focused row.
        long created = server.getData().orders.values().iterator().next().created;
        row(host, "我的账单").requestFocus();
        waitFor(() -> texts(host.getWindow().getDecorView()).contains("120元"));
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The first order's row holds name, amount, creation time and state, in that order.
        assertEquals(java.util.List.of("影视VIP", "15元", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ROOT)
                .format(new java.util.Date(created * 1000)), "未支付"), texts(host.getWindow().getDecorView().findFocus()));
        key(host, KeyEvent.KEYCODE_DPAD_DOWN);
        key(host, KeyEvent.KEYCODE_DPAD_DOWN);
        // After two DOWNs the focus must still be on an order, the 120元 one, rather than on a
        // filler row.
        assertTrue(texts(host.getWindow().getDecorView().findFocus()).toString(), texts(host.getWindow().getDecorView().findFocus()).contains("120元"));
        key(host, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(java.util.List.of("我的账单"), texts(host.getWindow().getDecorView().findFocus()));
    }

    /** The user centre as the box opens it, then OK on its 用户管理. */
    private HostActivity openOldCentre() throws Exception {
        server = HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_USER_CENTER)).setup();
        controller.windowFocusChanged(true);
        HostActivity host = controller.get();
        // signed in on this server (a login of an earlier test in this process names a token it doesn't know)
        waitFor(() -> StbApp.isLogin() && server.getData().tokens.containsKey(StbApp.currentLogin.access_token)
                && find(host.getWindow().getDecorView(), "用户管理") != null);
        // 用户管理 opens the old centre by starting a page, which follow then hands to the host.
        row(host, "用户管理").performClick();
        follow(host);
        waitFor(() -> find(host.getWindow().getDecorView(), "我的信息") != null);
        return host;
    }

    private static CommonActivity page(HostActivity host) {
        // Throws ClassCastException if the host is showing anything other than a CommonActivity.
        return (CommonActivity) host.getCurrentActivity();
    }

    private static View row(HostActivity host, String name) {
        // Returns the parent of the first shown TextView with that text; find gives null when
        // there is none, and this then throws NullPointerException.
        return (View) find(host.getWindow().getDecorView(), name).getParent();
    }

    /** The page a page started goes to the host, as the box hands it the intent. */
    private void follow(HostActivity host) throws InterruptedException {
        // The started intent is recorded on the application or on the host, depending on which
        // context started it, so the application is checked first.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(host).getNextStartedActivity();
        }
        // Delivers the intent to the running host's onNewIntent rather than building a new host,
        // then gives it 1.5 s of looper time.
        controller.newIntent(next);
        settle(1500);
    }

    private static TextView find(View v, String text) {
        // Searches depth-first in child order for the first TextView whose text equals the given
        // text exactly and that is shown, meaning it and all its ancestors are visible.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A remote key, as the box's input reaches the focused window. */
    private static void key(Activity a, int code) {
        long t = SystemClock.uptimeMillis();
        // Goes through ViewRootImpl's input path rather than View.dispatchKeyEvent, so the
        // window's focus handling sees it as real input; both events share the same down time.
        a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
        // Lets the DOWN be handled before the UP is sent; the UP itself is left for the caller's
        // next idle.
        shadowOf(Looper.getMainLooper()).idle();
        a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
    }

    private static void settle(long ms) throws InterruptedException {
        // Takes one step per 50 ms of ms: settle(1000) runs 20 steps, advancing the looper 1000 ms
        // while sleeping about 400 ms of real time so that background threads can answer.
        for (long i = 0; i < ms; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each step and stops at 20 s of real time without failing, so
        // callers assert the condition afterwards; each step advances the looper 200 ms and sleeps
        // 20 ms.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }
}
