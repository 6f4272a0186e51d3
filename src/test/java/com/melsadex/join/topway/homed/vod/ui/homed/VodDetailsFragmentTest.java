/*
 * Opens the VOD entry with show_details set and checks the details page it lands on. The tests
 * cover the film's texts and score, and the book button starting one purchase screen. They also
 * check that the page survives a cancelled purchase, and that the series page shows its episode
 * line and a related film. Each test starts a HomedStubServer, builds HostActivity from the
 * router's VOD intent and settles, then reads the current activity's views. The cell helper walks
 * the view tree for a shown poster with a given programme name.
 */
package com.melsadex.join.topway.homed.vod.ui.homed;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager2;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.R;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.pay.PayActivity3;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;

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
        // texts collects the shown strings: the name must be a whole text, while the director and
        // actor need only appear inside some text.
        assertTrue(shown.toString(), shown.contains("长城守望") && shown.stream().anyMatch(t -> t.contains("李导"))
                && shown.stream().anyMatch(t -> t.contains("王强")));
        View score = controller.get().getCurrentActivity().findViewById(R.id.vod_detail_score_tv);
        // Passes only if the score's parent is shown and its text is one digit, a dot and one
        // digit: 8.5 matches, 10.0 does not.
        assertTrue("its score", ((View) score.getParent()).isShown() && ((TextView) score).getText().toString().matches("\\d\\.\\d"));
        controller.pause().stop().destroy();
    }

    @Test
    public void bookOnAnUnpaidFilmOpensOnePurchaseScreenAndBackFromItReturnsToTheDetails() throws Exception {
        HomedStubServer.startAndPointApp();
        // Keeping the application's shadow lets the test read the activities started through it.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getVodPlayer().putExtra("id", "7001").putExtra("type", "2").putExtra("show_details", true)).setup();
        HostActivity host = controller.get();
        settle(4000);
        // Focus is put on btn_book directly, so OK acts on it without any navigation.
        host.getCurrentActivity().findViewById(R.id.btn_book).requestFocus();
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        // The first started activity must be the purchase screen; a null next one shows OK started
        // only one.
        Intent pay = app.getNextStartedActivity();
        assertEquals(PayActivity3.class.getName(), pay.getComponent().getClassName());
        assertNull("one purchase screen", app.getNextStartedActivity());
        // BACK on the purchase screen: it hands back a cancel, and the film (it has a trial) stays on its details
        controller.pause().stop();
        // Delivers RESULT_CANCELED, with no data, to the current activity as the answer to the pay
        // intent.
        shadowOf(host.getCurrentActivity()).receiveResult(pay, Activity.RESULT_CANCELED, null);
        controller.restart().start().resume();
        settle(4000);
        // A details page that is not finishing shows the cancel did not close it; its book label
        // keeps its text.
        assertFalse(host.getCurrentActivity().isFinishing());
        assertEquals("订购", ((TextView) host.getCurrentActivity().findViewById(R.id.detail_book)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void theSeriesPageOrdersAnUnboughtEpisodeAndShowsARelatedFilmAsAFilm() throws Exception {
        HomedStubServer.startAndPointApp();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getVodPlayer().putExtra("id", "6001").putExtra("type", "2").putExtra("seriesId", "5001")
                        .putExtra("show_details", true)).setup();
        HostActivity host = controller.get();
        settle(4000);
        View page = host.getCurrentActivity().getWindow().getDecorView();
        assertTrue(texts(page).toString(), texts(page).contains("一座海边小城里几户人家的故事。"));
        // cell only returns the fourth episode's poster if it is shown; it gets focus so the line
        // scrolls to it.
        View fourth = cell(page, "山海故事 第4集");
        fourth.requestFocus();
        // the line starts at the episode before the focused one, which shows whole
        View line = fourth;
        // Climbs from the focused cell to the ViewPager2 that holds it, which is the line whose
        // position is asserted.
        while (!(line instanceof ViewPager2)) {
            line = (View) line.getParent();
        }
        // getCurrentItem is 0-based, so 2 is the line's third item.
        assertEquals(2, ((ViewPager2) line).getCurrentItem());
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        // OK on the unbought episode starts the purchase screen.
        assertEquals(PayActivity3.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // The same page view is searched again for the related film by its name.
        cell(page, "边境风云").requestFocus();
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(4000);
        // The current activity may have changed after OK, so its decor view is fetched again.
        page = host.getCurrentActivity().getWindow().getDecorView();
        // This play_text label shows the related film opened as a film.
        assertEquals("全屏播放", ((TextView) page.findViewById(R.id.play_text)).getText().toString());
        controller.pause().stop().destroy();
    }

    /** The shown poster cell of the programme. */
    static View cell(View v, String name) {
        // A view matches if it is shown and tagged with an ItemHolder whose data is non-null and
        // whose name equals the one given; the view itself is checked before its children.
        if (v.isShown() && v.getTag() instanceof ItemHolder && ((ItemHolder) v.getTag()).data != null
                && name.equals(((ItemHolder) v.getTag()).data.name)) {
            return v;
        }
        // The loop condition also guards the cast, since a non-group view stops it before any
        // child is read; the first match in child order wins, so of two equal names the earlier
        // one is returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = cell(((ViewGroup) v).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        // null when no view in this subtree matches.
        return null;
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
        // A height above 0 shows the line was laid out, not only made visible.
        View lines = page.findViewById(R.id.vpager);
        assertTrue("the related line", lines.isShown() && lines.getHeight() > 0
                && texts(lines).contains("相关推荐"));
        // From btn_play, two RIGHT presses must reach btn_book and then btn_collect, in that
        // order.
        page.findViewById(R.id.btn_play).requestFocus();
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.btn_book, page.findFocus().getId());
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.btn_collect, page.findFocus().getId());
        controller.pause().stop().destroy();
    }
}
