package com.melsadex.join.homed.stbportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A portal launched for one label shows that label's sub-columns, also when opened from the home after the column
 * tree came; a new intent focuses the column it names, and one for another label rebuilds the portal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SubPortalLaunchTest {

    static List<String> names(MainActivity portal) {
        List<String> names = new ArrayList<>();
        for (MenuEntry e : portal.menuList) {
            names.add(e.name);
        }
        return names;
    }

    @Test
    public void showsTheLabelsColumnsAndFollowsANewLabel() throws Exception {
        PortalHost app = new PortalHost(new Intent().putExtra("_target_", HostActivity.ID_PATCHWALL).putExtra("label", "103"));
        try {
            MainActivity portal = app.home(3);
            assertFalse(portal.isDefaultHome);
            assertEquals(List.of("动作", "喜剧", "科幻"), names(portal));
            app.c.newIntent(new Intent().putExtra("_target_", HostActivity.ID_PATCHWALL).putExtra("label", "103").putExtra("focus_label", "1032"));
            app.settle(1000);
            assertEquals("喜剧", portal.currentMenuEntry.name);

            app.c.newIntent(new Intent().putExtra("_target_", HostActivity.ID_PATCHWALL).putExtra("label", "100"));
            app.settle(1000);
            assertEquals(List.of("推荐", "直播", "电影", "电视剧", "少儿"), names(portal));
        } finally {
            app.stub.stop();
        }
    }

    /**
     * Opened from the home, after the column tree was loaded and posted (a long label, as the box's am start --el
     * gives it): the portal builds from the tree the app holds, shows the label's columns with their posters and
     * takes the focus on its first column's title.
     */
    @Test
    public void openedAfterTheHomeShowsTheLabelsColumnsAndPosters() throws Exception {
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.settledHome(3);
            app.c.pause().newIntent(new Intent().putExtra("_target_", HostActivity.ID_PATCHWALL).putExtra("label", 103L)).resume();
            app.settle(1000);
            MainActivity portal = (MainActivity) app.current();
            assertNotSame(home, portal);
            assertFalse(portal.isDefaultHome);
            assertEquals(List.of("动作", "喜剧", "科幻"), names(portal));
            assertEquals("动作", ((MenuEntry) app.focus().getTag()).name);

            // the column's lines come from the server; a theme or column tree arriving meanwhile builds the portal
            // anew, with the focus back on the titles
            for (int i = 0; i < 10 && !(app.focus().getTag() instanceof ItemHolder); i++) {
                for (int k = 0; k < 20 && !hasPoster(portal.contentLayout.getCurrentView()); k++) {
                    app.settle(100);
                }
                app.keys(KeyEvent.KEYCODE_DPAD_DOWN);
            }
            assertTrue(String.valueOf(app.focus()), app.focus().getTag() instanceof ItemHolder);
            assertEquals("长城守望", ((ItemHolder) app.focus().getTag()).data.name);
        } finally {
            app.stub.stop();
        }
    }

    /** A label whose lines hold only posters: the first poster takes the focus once the lines come. */
    @Test
    public void aLabelOfPostersStartsWithTheFirstPosterFocused() throws Exception {
        PortalHost app = new PortalHost(new Intent().putExtra("_target_", HostActivity.ID_PATCHWALL).putExtra("label", 105L));
        try {
            for (int i = 0; i < 50 && !(app.focus().getTag() instanceof ItemHolder); i++) {
                app.settle(200);
            }
            assertTrue(String.valueOf(app.focus()), app.focus().getTag() instanceof ItemHolder);
            assertEquals("小猫钓鱼", ((ItemHolder) app.focus().getTag()).data.name);
        } finally {
            app.stub.stop();
        }
    }

    private static boolean hasPoster(View v) {
        if (v == null || !v.isShown()) {
            return false;
        }
        if (v.getTag() instanceof ItemHolder && v.getWidth() > 0) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasPoster(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
