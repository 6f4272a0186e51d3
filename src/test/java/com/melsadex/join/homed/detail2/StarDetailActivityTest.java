/*
 * Opens the host activity's star entry for star ids that the stub server serves and checks what
 * the page shows. One test checks the star's name and films. One delivers a second star through a
 * new intent and checks that it replaces the first and that focus moves onto the new star's item.
 * One clicks a film and checks that its stream is played. The clickable helper finds the view to
 * click by its shown text.
 */
package com.melsadex.join.homed.detail2;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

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

/** "star" shows the star's name and the films the star is in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StarDetailActivityTest {

    @Test
    public void showsTheStarAndTheFilms() throws Exception {
        HomedStubServer.startAndPointApp();
        // Binding to the collector action fails, as on a box without that service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getStar().putExtra("sublemmaid", "3001")).setup().get();
        settle(3000);
        List<String> shown = texts(host.getCurrentActivity().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("林远", "星际远航", "月球基地")));
    }

    @Test
    public void aSecondStarReplacesTheFirst() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getStar().putExtra("sublemmaid", "3001")).setup();
        settle(3000);
        // newIntent hands the second star to the existing host instead of building a new activity.
        controller.newIntent(EntryRouter.getStar().putExtra("sublemmaid", "3007"));
        settle(3000);
        List<String> shown = texts(controller.get().getCurrentActivity().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("海蓝", "海边的风")));
        // The first star's name must be gone, so the page was rebuilt for the new star rather than
        // added to.
        assertFalse(shown.toString(), shown.contains("林远"));
        // the singer's page (music only) takes the focus
        View focus = controller.get().getCurrentActivity().getWindow().getDecorView().findFocus();
        // String.valueOf keeps the failure message readable when nothing has focus.
        assertTrue(String.valueOf(focus), focus != null && texts(focus).contains("海边的风"));
    }

    @Test
    public void aStarsFilmPlays() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        // The argument is 60 * 1000, sixty seconds in milliseconds; the returned list is read
        // after the click.
        List<String> played = playedStreams(60 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getStar().putExtra("sublemmaid", "3005")).setup();
        settle(3000);
        // Clicks the innermost clickable view that shows this film title; a null result from
        // clickable would throw here.
        clickable(controller.get().getCurrentActivity().getWindow().getDecorView(), "未来城市").performClick();
        // as the box, the started page goes to the host
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        settle(4000);
        // The film is expected to be played as the stream "vod/7014".
        assertTrue(played.toString(), played.contains("vod/7014"));
    }

    /** The innermost clickable view that shows the text. */
    static View clickable(View v, String text) {
        // Search is depth first: children are tried before the view itself, so a clickable child
        // that shows the text wins over a clickable parent around it.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = clickable(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // When no child matches, the view itself is returned only if it is clickable and its texts
        // include the exact string; null lets the caller's loop try the next sibling.
        return v.isClickable() && texts(v).contains(text) ? v : null;
    }
}
