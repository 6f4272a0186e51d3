package com.melsadex.join.topway.homed.vod.ui.homed;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.melsadex.join.homed.stb.R;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;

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
 * "vod" opened with show_details shows the film's details page: its name, director and actors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VodDetailsFragmentTest {

    @Test
    public void showsTheFilmsDetails() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getVodPlayer().putExtra("id", "7002").putExtra("type", "2").putExtra("show_details", true)).setup();
        settle(4000);
        List<String> shown = texts(controller.get().getCurrentActivity().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("长城守望") && shown.stream().anyMatch(t -> t.contains("李导"))
                && shown.stream().anyMatch(t -> t.contains("王强")));
        controller.pause().stop().destroy();
    }

    @Test
    public void theFilmsPageShowsItsLinesAndTheDpadReachesItsButtons() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getVodPlayer().putExtra("id", "7001").putExtra("type", "2").putExtra("show_details", true)).setup();
        HostActivity host = controller.get();
        settle(4000);
        View page = host.getCurrentActivity().getWindow().getDecorView();
        assertTrue("the info", page.findViewById(R.id.vod_name).isShown());
        View lines = page.findViewById(R.id.vpager);
        assertTrue("the related line", lines.isShown() && lines.getHeight() > 0
                && texts(lines).contains("相关推荐"));
        page.findViewById(R.id.btn_play).requestFocus();
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.btn_book, page.findFocus().getId());
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.btn_collect, page.findFocus().getId());
        controller.pause().stop().destroy();
    }
}
