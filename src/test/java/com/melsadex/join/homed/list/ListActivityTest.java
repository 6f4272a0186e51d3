/*
 * Opens the host activity's list entry for columns served by the stub server. The first test
 * checks the label texts, the first label's programmes and that the content pager shows index 1.
 * The second measures the banner and the first row's first poster in window coordinates. It then
 * sends RIGHT through the view root and draws frames so the pager can scroll, and checks that the
 * banner keeps focus and that its raised top stays within the rows pager.
 */
package com.melsadex.join.homed.list;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.VerticalViewPager2;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/**
 * "list" on a column shows its labels and, at once, the programmes of the first label; a top-level column's first
 * label shows its top recommend as a banner above the rows, the poster's raised top and the banner's bottom inside
 * the banner's page, and the banner stays on screen when it has the focus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ListActivityTest {

    @Test
    public void showsTheLabelsAndTheFirstLabelsProgrammes() throws Exception {
        HomedStubServer.startAndPointApp();
        // a box without the operator's collector app
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        // Label 103 is the column whose labels and programmes are listed in the assertion below.
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getList().putExtra("label", 103L)).setup().get();
        settle(5000);
        List<String> shown = texts(host.getCurrentActivity().getWindow().getDecorView());
        // The first expected text is the first label with its page counter, spaced exactly as
        // shown.
        assertTrue(shown.toString(), shown.containsAll(List.of("动作  1/2", "喜剧", "科幻", "长城守望", "极速追击")));
        // The expected index of the content pager is 1, not 0, for the first label's page.
        assertEquals("the first label's page is the one shown", 1, ((ListActivity) host.getCurrentActivity()).contentWrap.getCurrentItem());
    }

    @Test
    public void theBannerShowsWholeAboveTheFirstRow() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        // windowFocusChanged(true) gives the window focus so the key events and focus moves below
        // take effect.
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getList().putExtra("label", 101L)).setup().windowFocusChanged(true).get();
        settle(5000);
        VerticalViewPager2 rows = ((ListActivity) host.getCurrentActivity()).getCurrentContentPager();
        // Position 0 of the rows pager holds the banner page; position 1 holds the first row,
        // whose grid's first child is the first poster.
        HomedProgramView banner = (HomedProgramView) rows.getViewForPosition(0).findViewById(R.id.top_focus);
        View poster = ((ViewGroup) rows.getViewForPosition(1).findViewById(R.id.grid)).getChildAt(0);
        // Each array receives x and y; only index 1, the y, is compared.
        int[] b = new int[2], p = new int[2], r = new int[2];
        banner.getLocationInWindow(b);
        poster.getLocationInWindow(p);
        // The sum of top and mPosterTopOffset must not be negative: a top of 20 with an offset of
        // -20 gives 0 and passes, while an offset of -25 fails.
        assertTrue("raised top " + banner.getTop() + " " + banner.mPosterTopOffset, banner.getTop() + banner.mPosterTopOffset >= 0);
        // Strict less-than: the banner's bottom must lie above the first poster's top in the
        // window.
        assertTrue("bottom " + (b[1] + banner.getHeight()) + ", first row " + p[1], b[1] + banner.getHeight() < p[1]);

        // RIGHT from the labels: the banner has the focus and stays on screen
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Both the down and the up event go through the view root's dispatchInputEvent, so the
            // focus system handles them as a real key press; both use the same timestamps.
            host.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, action, KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
        }
        // Twenty rounds of a 50 ms settle followed by a full draw onto a 1280x720 bitmap, the
        // configured screen size, give the pager's scroll frames to advance.
        for (int i = 0; i < 20; i++) {
            settle(50);
            host.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));  // a frame: the pager scrolls on
        }
        assertTrue(String.valueOf(host.getWindow().getDecorView().findFocus()), banner.hasFocus());
        banner.getLocationInWindow(b);
        rows.getLocationInWindow(r);
        // After the scroll, the banner's y plus its offset must not be above the pager's top, so
        // the raised part is still inside the rows area.
        assertTrue("banner at " + b[1] + ", rows at " + r[1], b[1] + banner.mPosterTopOffset >= r[1]);
    }
}
