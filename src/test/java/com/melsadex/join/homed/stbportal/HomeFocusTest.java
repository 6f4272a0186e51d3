package com.melsadex.join.homed.stbportal;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The D-pad on the home page: DOWN from a row of posters lands on the poster below, not on the row's pager, and a row
 * below the screen scrolls into view; BACK on the titles moves the focus to the default title (我的电视) with its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeFocusTest {

    @Test
    public void downReachesThePosterBelowAndBackOnTheTitlesGoesToMyTv() throws Exception {
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.home(3);
            app.settle(1000);
            // 推荐: its first row (星际远航 … 月球基地), then the 电视剧 row below (山海故事, 纪念礼盒)
            app.keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
            assertEquals("月球基地", posterName(app.focus()));
            app.keys(KEYCODE_DPAD_DOWN);
            assertTrue(posterName(app.focus()), List.of("山海故事", "纪念礼盒").contains(posterName(app.focus())));
            // the next row (the channels) lies below the screen: the page scrolls it into view
            app.keys(KEYCODE_DPAD_DOWN);
            assertTrue(posterName(app.focus()), posterName(app.focus()).endsWith("频道"));
            int[] xy = new int[2];
            app.focus().getLocationOnScreen(xy);
            assertTrue(xy[1] + " + " + app.focus().getHeight(), xy[1] >= 0 && xy[1] + app.focus().getHeight() <= 720);

            app.keys(KEYCODE_BACK);
            app.keys(KEYCODE_DPAD_RIGHT);
            assertEquals("直播", ((MenuEntry) app.focus().getTag()).name);
            app.keys(KEYCODE_BACK);
            assertEquals("我的电视", ((MenuEntry) app.focus().getTag()).name);
            assertEquals("我的电视", home.currentMenuEntry.name);
        } finally {
            app.stub.stop();
        }
    }

    @Test
    public void theSameColumnTreeAgainKeepsTheFocusOnItsPoster() throws Exception {
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.settledHome(6);
            app.keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
            assertEquals("月球基地", posterName(app.focus()));
            // the app fetches the tree again (as on a return to the home after the resume check interval)
            long fetched = StbApp.sApp.lastTypeListUpdateTime;
            StbApp.sApp.updateTypeList(false);
            for (int i = 0; i < 50 && StbApp.sApp.lastTypeListUpdateTime == fetched; i++) {
                app.settle(100);
            }
            app.settle(1000);
            assertTrue(StbApp.sApp.lastTypeListUpdateTime != fetched);
            assertEquals("月球基地", posterName(app.focus()));
        } finally {
            app.stub.stop();
        }
    }

    private static String posterName(View focus) {
        return focus.getTag() instanceof ItemHolder ? ((ItemHolder) focus.getTag()).data.name : String.valueOf(focus);
    }
}
