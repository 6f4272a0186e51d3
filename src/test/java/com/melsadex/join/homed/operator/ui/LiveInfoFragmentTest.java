/*
 * Drives the live-TV activity inside HostActivity with remote-control keys, against the local
 * HomedStubServer. It uses key to send a key, settle to let time pass and texts to collect the
 * visible strings. It then checks which operator fragment the UI manager shows and what it holds.
 * The first test changes channel and opens the list, the second works the info bar's menu and the
 * stub's favourites, and the third checks LEFT time-shift on a bought and a free channel.
 */
package com.melsadex.join.homed.operator.ui;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.base.UIFragment;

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

/**
 * Over live play the operator's overlays stand in for the player's: its info bar on a channel change, its channel
 * list on OK, the bar's menu on MENU.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LiveInfoFragmentTest {

    @Test
    public void channelUpShowsTheOperatorInfoBarAndOkItsChannelList() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        // Three seconds let the first channel start playing before any key is sent.
        settle(3000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();

        // Channel up moves to 002, whose number and name the info bar must show.
        key(host, KeyEvent.KEYCODE_CHANNEL_UP);
        settle(500);
        UIFragment ui = live.getUIManager().getCurrentFragment();
        assertTrue(String.valueOf(ui), ui instanceof LiveInfoFragment);
        List<String> shown = texts(ui.getView());
        assertTrue(shown.toString(), shown.contains("新闻频道") && shown.contains("002"));

        // OK on the info bar opens the channel list, which must show 002 and 010 among its rows.
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(500);
        ui = live.getUIManager().getCurrentFragment();
        assertTrue(String.valueOf(ui), ui instanceof JscnChannelListFragment);
        shown = texts(ui.getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("002", "新闻频道", "010", "戏曲频道")));
        controller.pause().stop().destroy();
    }

    @Test
    public void menuFocusesTheInfoBarsMenuWhoseItemsFavourAndListTheChannels() throws Exception {
        // a box has no touch screen
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        HomedStubServer server = HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        settle(3000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();

        // MENU opens the info bar with focus on its first item, the channel-list entry.
        key(host, KeyEvent.KEYCODE_MENU);
        settle(300);
        assertTrue(String.valueOf(live.getUIManager().getCurrentFragment()), live.getUIManager().getCurrentFragment() instanceof LiveInfoFragment);
        assertEquals("频道列表", focusedText(live));
        // Three steps right reach the favourite item.
        for (int i = 0; i < 3; i++) {
            key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals("收藏", focusedText(live));
        // MENU on the open bar refreshes it and leaves the focus where it is
        key(host, KeyEvent.KEYCODE_MENU);
        settle(300);
        assertEquals("收藏", focusedText(live));

        // OK marks the playing channel as a favourite. The item's text changes and the stub's
        // record for alice now holds the playing channel's id.
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(1000);
        assertEquals("已收藏", focusedText(live));
        long playing = Long.parseLong(live.getStationManager().getPlayChannel().getChannelId());
        assertTrue(server.getData().userByName("alice").favorites.contains(playing));

        // Three steps left return to the channel-list item, and OK on it opens the list.
        for (int i = 0; i < 3; i++) {
            key(host, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(500);
        UIFragment ui = live.getUIManager().getCurrentFragment();
        assertTrue(String.valueOf(ui), ui instanceof JscnChannelListFragment);
        controller.pause().stop().destroy();
    }

    @Test
    public void leftSeeksBackIntoTimeShiftOnABoughtChannelOnly() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        // 003 is in the HD package alice has not bought, 001 is free
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getLive().putExtra("uni_id", "4003")).setup();
        HostActivity host = controller.get();
        // once the info bar of the channel change has gone, LEFT shows it with the play time focused
        settle(6000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        // ch runs 3 then 1. Two CHANNEL_DOWN presses take 003 to 001, and the loop stops at -1
        // after the second pass.
        for (int ch = 3; ch >= 1; ch -= 2) {
            assertEquals(ch, live.getStationManager().getPlayChannel().getChannelNumber());
            // The first LEFT brings the bar up with the play time focused; the second seeks back
            // from there.
            key(host, KeyEvent.KEYCODE_DPAD_LEFT);
            settle(300);
            key(host, KeyEvent.KEYCODE_DPAD_LEFT);
            settle(1000);
            // The seek enters time-shift only on 001; on the unbought 003 it must not.
            assertEquals(ch == 1, live.getStationManager().isShiftMode());
            key(host, KeyEvent.KEYCODE_CHANNEL_DOWN);
            key(host, KeyEvent.KEYCODE_CHANNEL_DOWN);
            // Six seconds let the bar from the channel change go away, so the next pass starts
            // from the same state.
            settle(6000);
        }
        controller.pause().stop().destroy();
    }

    /**
     * Returns the text of the focused view in the current fragment. It throws if nothing has focus
     * or if the focused view is not a TextView.
     */
    static String focusedText(LiveActivity live) {
        return String.valueOf(((TextView) live.getUIManager().getCurrentFragment().getView().findFocus()).getText());
    }
}
