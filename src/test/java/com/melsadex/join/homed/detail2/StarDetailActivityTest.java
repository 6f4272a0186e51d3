package com.melsadex.join.homed.detail2;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/** "star" shows the star's name and the films the star is in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StarDetailActivityTest {

    @Test
    public void showsTheStarAndTheFilms() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getStar().putExtra("sublemmaid", "3001")).setup().get();
        settle(3000);
        List<String> shown = texts(host.getCurrentActivity().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("林远", "星际远航", "月球基地")));
    }
}
