/*
 * Opens the rank list through HostActivity with a contentType extra and checks the texts on screen
 * after a 3000 ms settle. With 1101 it expects the rank tabs "电影榜" and "综艺榜" and the films "星际远航"
 * and "未来城市", but not "山海故事". With 1001 it expects the tab "收视榜" with the channels "综合频道" and
 * "戏曲频道", and no film title.
 */
package com.melsadex.join.topway.homed.search.jx.rank;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertFalse;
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
 * "rank_list" opened on the film rank shows the rank tabs and the stand-in's films, no series; the viewing chart shows
 * its channels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RankListActivityTest {

    @Test
    public void showsTheFilmRank() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getRankList().putExtra("contentType", 1101L)).setup();
        settle(3000);
        List<String> shown = texts(controller.get().getCurrentActivity().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("电影榜", "综艺榜", "星际远航", "未来城市")));
        // "山海故事" is left out of the film rank, so the list holds only the film entries.
        assertFalse(shown.toString(), shown.contains("山海故事"));
        controller.pause().stop().destroy();
    }

    @Test
    public void theViewingChartListsChannels() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getRankList().putExtra("contentType", 1001L)).setup();
        settle(3000);
        List<String> shown = texts(controller.get().getCurrentActivity().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("收视榜", "综合频道", "戏曲频道")));
        // A film title from the other rank must not show here, so the chart replaced the film list
        // rather than adding to it.
        assertFalse(shown.toString(), shown.contains("星际远航"));
        controller.pause().stop().destroy();
    }
}
