package com.melsadex.join.homed.stbportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A portal launched for one label shows that label's sub-columns; a new intent focuses the column it names, and
 * one for another label rebuilds the portal.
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
}
