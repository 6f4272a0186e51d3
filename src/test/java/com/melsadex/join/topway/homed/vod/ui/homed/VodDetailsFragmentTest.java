package com.melsadex.join.topway.homed.vod.ui.homed;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertTrue;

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
}
