/*
 * Drives the channel-group panel of live play from the remote. OK opens the channel list, and LEFT
 * must bring up GroupChannelFragment showing the groups with the playing channel's group expanded.
 * Moving the focus over the groups swaps the channel numbers shown. RIGHT enters the channels, and
 * OK plays channel 4. A second RIGHT returns to JscnChannelListFragment.
 */
package com.melsadex.join.topway.homed.live.ui;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melsadex.join.homed.operator.ui.JscnChannelListFragment;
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
 * LEFT in the channel list shows the channel groups (favourites first) with the playing channel's group open; a
 * group's channels follow the focus, OK plays one and RIGHT goes back to the channel list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupChannelFragmentTest {

    @Test
    public void leftInTheChannelListShowsTheGroupsAndPlaysAGroupsChannel() throws Exception {
        // Touch mode is switched off so the key presses move focus as on a remote; in touch mode,
        // views not focusable in touch mode take no focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Adds channel 4006 to alice's favourites on the server before the app starts, so the "收藏"
        // group has a channel to show ("006").
        HomedStubServer.startAndPointApp().getData().userByName("alice").favorites.add(4006L);
        RuntimeEnvironment.getApplication();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        settle(3000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        // OK over live play opens the channel list, which LEFT then leaves for the group panel.
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(500);
        key(host, KeyEvent.KEYCODE_DPAD_LEFT);
        settle(500);
        UIFragment ui = live.getUIManager().getCurrentFragment();
        assertTrue(String.valueOf(ui), ui instanceof GroupChannelFragment);
        List<String> shown = texts(ui.getView());
        // The groups are listed with the playing channel's group open: its channels 001 and 010
        // show, and 003, from another group, does not.
        assertTrue(shown.toString(), shown.containsAll(List.of("收藏", "免费频道", "高清频道包", "001", "010")) && !shown.contains("003"));

        // UP moves the focus onto the favourites group, and the panel at once lists its one
        // channel 006, so texts 0 to 4 are the three groups, then that channel.
        key(host, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(List.of("收藏", "免费频道", "高清频道包", "006", "纪实频道"), texts(ui.getView()).subList(0, 5));
        // Two DOWN presses move from the favourites past the first group to the group holding 003
        // and 004. Its channels replace those of the first group, so 001 is gone.
        key(host, KeyEvent.KEYCODE_DPAD_DOWN);
        key(host, KeyEvent.KEYCODE_DPAD_DOWN);
        settle(300);
        shown = texts(ui.getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("003", "电影频道", "004")) && !shown.contains("001"));
        // RIGHT moves into that group's channels and DOWN steps from the first to the second, so
        // OK tunes channel number 4.
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(host, KeyEvent.KEYCODE_DPAD_DOWN);
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(1000);
        assertEquals(4, live.getStationManager().getPlayChannel().getChannelNumber());
        // RIGHT from the group panel returns to the channel list fragment.
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        settle(500);
        ui = live.getUIManager().getCurrentFragment();
        assertTrue(String.valueOf(ui), ui instanceof JscnChannelListFragment);
        controller.pause().stop().destroy();
    }
}
