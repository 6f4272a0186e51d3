package com.melsadex.join.homed.stb.user.jx;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import homedstub.HomedStubData;
import homedstub.HomedStubServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * A tab loads the user's items from the server when it is shown, a history card reading how far it was watched in
     * percent; MENU, then 删除单条, then OK on an item deletes it; the card now in its place has the focus, and BACK
     * leaves delete mode only.
     */
    @Test
    public void aTabListsTheServersItemsAndMenuDeletesOne() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        stub.getData().userByName("alice").history.put(7001L, 600L);
        stub.getData().userByName("alice").history.put(7002L, 600L);
        HostActivity host = startCentre();
        List<String> shown = show(host, "观看历史");
        assertTrue(shown.toString(), shown.contains("星际远航") && shown.contains("长城守望"));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("上次观看到\\d+%")));

        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT);
        deleteFocused(host);
        assertEquals(List.of(7001L), List.copyOf(stub.getData().userByName("alice").history.keySet()));
        assertTrue(focused(host).toString(), focused(host).contains("星际远航"));
        press(host.getWindow(), KeyEvent.KEYCODE_BACK);
        assertTrue(host.getCurrentActivity() instanceof UserActivity);
        assertTrue(focused(host).toString(), focused(host).contains("星际远航"));
        assertTrue(texts(host.getWindow().getDecorView()).contains("按菜单键删除记录"));
    }

    /**
     * RIGHT goes on from the last card of a page (two rows of five) to the next page; deleting the one card of the last
     * page gives the focus to the card before it, on the page before.
     */
    @Test
    public void rightCrossesPagesAndDeletingTheLastCardFocusesTheOneBefore() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        for (long id = 7001; id <= 7011; id++) {
            stub.getData().userByName("alice").history.put(id, 600L);
        }
        HostActivity host = startCentre();
        show(host, "观看历史");
        for (int i = 0; i < 11; i++) {
            press(host.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertTrue(focused(host).toString(), focused(host).contains("星际远航"));
        deleteFocused(host);
        assertEquals(10, stub.getData().userByName("alice").history.size());
        assertTrue(focused(host).toString(), focused(host).contains("长城守望"));
    }

    /**
     * Deleting the one card of 观看历史 gives the focus back to its entry and shows the tab's message, shown again when
     * the tab is visited again; an entry without a page (互相分享) shows none.
     */
    @Test
    public void anEmptiedTabShowsItsMessageEachVisitAndAnEntryWithoutAPageShowsNone() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        stub.getData().userByName("alice").history.put(7002L, 600L);
        HostActivity host = startCentre();
        show(host, "观看历史");
        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT);
        deleteFocused(host);
        assertEquals(List.of("观看历史"), focused(host));
        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_UP);
        settle(2000);
        assertTrue(texts(host.getWindow().getDecorView()).contains("您还没有观看记录"));
        show(host, "互相分享");
        assertEquals(List.of(), texts(host.getCurrentActivity().findViewById(R.id.user_activity_fl_content_layout)));
    }

    /** Opened with extra_fragment 2 (我的收藏) the centre has that entry focused; LEFT from its card returns to it. */
    @Test
    public void opensOnTheEntryAskedForAndLeftFromACardReturnsToIt() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        stub.getData().userByName("alice").favorites.add(7003L);
        HostActivity host = startCentre(2);
        assertEquals(List.of("我的收藏"), focused(host));
        settle(2000);
        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(focused(host).toString(), focused(host).contains("欢乐假期"));
        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(List.of("我的收藏"), focused(host));
    }

    /** RIGHT moves from a tab's first card to its second: 观看历史, 我的收藏, 节目预约. */
    @Test
    public void rightMovesAlongTheCards() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        HomedStubData.User alice = stub.getData().userByName("alice");
        alice.history.put(7001L, 600L);
        alice.history.put(7002L, 600L);
        alice.favorites.add(7002L);
        alice.favorites.add(7003L);
        alice.reminders.add(400120L);
        alice.reminders.add(400121L);
        HostActivity host = startCentre();
        show(host, "观看历史");
        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT);
        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(focused(host).toString(), focused(host).contains("星际远航"));
        assertSecondCard(host, "我的收藏", "欢乐假期");
        assertSecondCard(host, "节目预约", "晚间新闻");
    }

    /** A card of 观看历史 and of 我的收藏 shows its poster over most of its height. */
    @Test
    public void aCardShowsItsPosterAtAPostersSize() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        stub.getData().userByName("alice").history.put(7002L, 600L);
        stub.getData().userByName("alice").favorites.add(7003L);
        HostActivity host = startCentre();
        for (String tab : List.of("观看历史", "我的收藏")) {
            show(host, tab);
            press(host.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT);
            View card = host.getWindow().getDecorView().findFocus();
            View poster = card.findViewById(R.id.poster_iv);
            assertTrue(tab + " " + poster.getHeight() + " of " + card.getHeight(), poster.getHeight() * 3 > card.getHeight() * 2);
            press(host.getWindow(), KeyEvent.KEYCODE_DPAD_LEFT);
        }
    }

    /** The focused card of 节目预约 shows its focus: its name takes the theme's text focus colour until RIGHT moves on. */
    @Test
    public void theFocusedBookCardShowsItsFocus() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        stub.getData().userByName("alice").reminders.add(400120L);
        stub.getData().userByName("alice").reminders.add(400121L);
        HostActivity host = startCentre();
        show(host, "节目预约");
        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT);
        TextView name = host.getWindow().getDecorView().findFocus().findViewById(R.id.program_name_tv);
        assertEquals(ThemeManager.mainTheme.primaryTextFocusColor, name.getCurrentTextColor());
        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNotEquals(ThemeManager.mainTheme.primaryTextFocusColor, name.getCurrentTextColor());
    }

    /** Back to the top of the menu, down to the tab, then RIGHT twice: the tab's second card has the focus. */
    private static void assertSecondCard(HostActivity host, String tab, String second) throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            press(host.getWindow(), i < 2 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_UP);
        }
        show(host, tab);
        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT);
        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(focused(host).toString(), focused(host).contains(second));
    }

    private static HostActivity startCentre() throws InterruptedException {
        return startCentre(-1);
    }

    /** The centre, opened on the entry of the type fragment (extra_fragment) unless it is -1. */
    private static HostActivity startCentre(int fragment) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        // a box has no touch screen: its windows are never in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Intent entry = EntryRouter.getHostedEntry(HostActivity.ID_USER_CENTER);
        if (fragment != -1) {
            entry.putExtra("extra_fragment", fragment);
        }
        HostActivity host = Robolectric.buildActivity(HostActivity.class, entry).setup().windowFocusChanged(true).get();
        settle(3000);
        return host;
    }

    /** MENU, 删除单条, then OK on the focused card. */
    private static void deleteFocused(HostActivity host) throws InterruptedException {
        press(host.getWindow(), KeyEvent.KEYCODE_MENU);
        press(ShadowDialog.getLatestDialog().getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        settle(500);
        press(host.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        settle(1000);
    }

    private static List<String> focused(HostActivity host) {
        return texts(host.getWindow().getDecorView().findFocus());
    }

    /** 我的追剧 lists the series followed, 我的收藏 the favourites. */
    @Test
    public void theSeriesAndTheCollectionTabsOpen() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        stub.getData().userByName("alice").followedSeries.add(5001L);
        stub.getData().userByName("alice").favorites.add(7003L);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_USER_CENTER)).setup()
                .windowFocusChanged(true).get();
        settle(3000);
        List<String> series = show(host, "我的追剧");
        assertTrue(series.toString(), series.contains("山海故事") && !series.contains("欢乐假期"));
        List<String> collection = show(host, "我的收藏");
        assertTrue(collection.toString(), collection.contains("欢乐假期"));
    }

    /** The texts shown once the menu entry name has the focus. */
    private static List<String> show(HostActivity host, String name) throws InterruptedException {
        for (int i = 0; i < 10 && !texts(host.getWindow().getDecorView().findFocus()).contains(name); i++) {
            press(host.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
        }
        settle(2000);
        return texts(host.getWindow().getDecorView());
    }

    /** A remote key, as the system hands it to the window. */
    private static void press(Window window, int code) throws InterruptedException {
        if (!window.getDecorView().hasWindowFocus()) {
            window.getDecorView().getViewRootImpl().windowFocusChanged(true);
        }
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            window.getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, action, code, 0, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
            settle(100);
        }
    }
}
