/*
 * Opens the host activity's patch_list entry for column 103 on the stub server. It checks that the
 * block names and programme names are shown and that focus starts on the first programme, then
 * clicks that programme. Either a hosted video player page or a started activity counts as proof
 * that the programme opened.
 */
package com.melsadex.join.homed.list;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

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

/** "patch_list" shows a column's blocks with their programmes; OK on one opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PatchWallListActivityTest {

    @Test
    public void showsTheBlocksAndOpensAProgramme() throws Exception {
        HomedStubServer.startAndPointApp();
        // Binding to the collector action fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getHostedEntry(HostActivity.ID_PATCH_LIST).putExtra("label", 103L)).setup().get();
        // Gives the blocks time to load from the stub server before the views are read.
        settle(4000);
        List<String> shown = texts(host.getCurrentActivity().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("动作", "喜剧", "科幻", "长城守望", "欢乐假期", "月球基地")));
        View focused = host.getWindow().getDecorView().findFocus();
        // Initial focus must be a TextView showing the first programme; any other view fails with
        // a ClassCastException, and no focus at all fails with a NullPointerException.
        assertEquals("长城守望", ((TextView) focused).getText().toString());
        // performClick takes the place of pressing OK.
        focused.performClick();
        settle(500);
        // The host may switch its current page to a video player, or the click may start a
        // separate activity, which shadowOf records; either outcome passes.
        assertTrue(String.valueOf(host.getCurrentActivity()), host.getCurrentActivity().getClass().getSimpleName().contains("VideoPlayer")
                || shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
    }
}
