/*
 * Tests the catch-up list, the rank list's filter row, and how they are reached through
 * HostActivity against the server from HomedStubServer. The first test opens "btv_list" directly.
 * It expects both group tabs and the channels of "免费频道" only, then clicks a channel and expects
 * its breadcrumb and a date starting "今天(". The second starts HostActivity with no entry, then
 * sends the list entry as a new intent. The third fills a FilterView twice and checks that the
 * added choice shows. find walks the view tree for an exact text.
 */
package com.melsadex.join.topway.homed.search.jx.list;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.filter.ItemType;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.topway.homed.search.jx.filter.FilterView;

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
 * "btv_list" (catch-up) shows the stand-in's channel groups as type tabs over the channels of the first group; a
 * channel opens its dates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainListActivityTest {

    @Test
    public void showsTheGroupsTheirChannelsAndAChannelsDates() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getBtvList()).setup();
        HostActivity host = controller.get();
        settle(5000);
        View root = host.getCurrentActivity().getWindow().getDecorView();
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.containsAll(List.of("免费频道", "高清频道包", "综合频道", "新闻频道", "戏曲频道")));
        // "电影频道" belongs to the other group, so its absence shows only the first group's channels
        // are listed.
        assertFalse("a channel of the other group", shown.contains("电影频道"));

        // The match is a TextView that may not take clicks itself. The loop climbs its parents to
        // the first clickable one, which would loop forever if none is clickable.
        View channel = find(root, "新闻频道");
        while (!channel.isClickable()) {
            channel = (View) channel.getParent();
        }
        channel.performClick();
        settle(2000);
        shown = texts(root);
        // After the click, the screen shows the breadcrumb "新闻频道 > " and at least one date label
        // starting "今天(".
        assertTrue(shown.toString(), shown.contains("新闻频道 > ") && shown.stream().anyMatch(t -> t.startsWith("今天(")));
        controller.pause().stop().destroy();
    }

    @Test
    public void openedAfterTheStartItBuildsFromTheColumnTreeTheAppHolds() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        // Built with no intent, so the host first starts on its default page and settles for 5000
        // ms.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity host = controller.get();
        settle(5000);
        // The list entry arrives as a new intent after the start, through pause, newIntent and
        // resume. The same groups and channels must still be shown.
        controller.pause().newIntent(EntryRouter.getBtvList()).resume();
        settle(3000);
        List<String> shown = texts(host.getCurrentActivity().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("免费频道", "高清频道包", "综合频道", "戏曲频道")));
        controller.pause().stop().destroy();
    }

    @Test
    public void aFilterRowRefilledWithMoreChoicesShowsThemAll() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        // A plain Activity hosts the FilterView alone, so the row is tested without the list page.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FilterView row = new FilterView(activity);
        activity.setContentView(row);
        // The row is filled with two choices, then refilled with three under the same FilterItem
        // (2, "地区"). The test expects the third choice, "香港", to appear after the second fill.
        row.setItems(new FilterView.FilterItem(2, "地区", List.of(new ItemType(-1, "全部"), new ItemType(1, "内地"))), null);
        settle(200);
        row.setItems(new FilterView.FilterItem(2, "地区", List.of(new ItemType(-1, "全部"), new ItemType(1, "内地"), new ItemType(2, "香港"))), null);
        settle(200);
        assertTrue(texts(row).toString(), texts(row).contains("香港"));
    }

    /**
     * Depth-first and pre-order: the view itself is tested before its children, and the first
     * TextView whose text equals the given one exactly is returned. The result is null when no
     * view in the tree matches, including when v is a leaf that doesn't match.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
