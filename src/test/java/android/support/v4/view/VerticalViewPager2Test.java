/*
 * Robolectric tests of D-pad focus in VerticalViewPager2 with small adapters whose pages each hold
 * one focusable TextView. Each test lays the view out by hand at a fixed size after every change
 * and turns off scroll animation so positions settle at once, then checks which view holds or
 * would get focus and which item is current. They cover moving down line by line, a focus search
 * entering from a view beside the pager, and a down key that must skip a page with nothing
 * focusable.
 */
package android.support.v4.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.widget.ArrayPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VerticalViewPager2Test {

    /**
     * Every page is a FrameLayout whose only child is the 100 by 40 TextView that bindData labels
     * "line N" with the item; the tests read focus results back through that text.
     */
    static class Lines extends ArrayPagerAdapter<Integer> {
        @Override
        public void bindData(View page, int position) {
            ((TextView) ((ViewGroup) page).getChildAt(0)).setText("line " + getItem(position));
        }

        @Override
        public View createView(ViewGroup container, int type) {
            FrameLayout page = new FrameLayout(container.getContext());
            TextView tv = new TextView(container.getContext());
            tv.setFocusable(true);
            page.addView(tv, new FrameLayout.LayoutParams(100, 40));
            return page;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page asks for a quarter of the pager, so several lines are laid out at once.
            return 0.25f;
        }
    }

    private static void layout(View v) {
        // A LinearLayout is the row holding the 100-wide key beside the 200-wide pager, so it is
        // measured 300 wide; the pager alone is measured 200 wide, both 400 high with exact specs.
        v.measure(View.MeasureSpec.makeMeasureSpec(v instanceof LinearLayout ? 300 : 200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), 400);
    }

    @Test
    public void downKeyMovesFocusLineByLineAndTheCurrentItemFollows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerticalViewPager2 pager = new VerticalViewPager2(activity);
        Lines lines = new Lines();
        List<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < 10; i++) {
            items.add(i);
        }
        lines.setItems(items);
        pager.setAdapter(lines);
        pager.setFocusItemOffset(-1);
        // Without animation each scroll completes during the key dispatch, so the layout after it
        // sees the final position.
        pager.disableScrollAnimation = true;
        activity.setContentView(pager, new ViewGroup.LayoutParams(200, 400));
        layout(pager);

        assertTrue(pager.getCurrentView().requestFocus());
        for (int i = 0; i < 6; i++) {
            // Keys go through the window's decor view so they take the normal dispatch path to the
            // focused view and the pager; the layout after each key binds and places the newly
            // shown lines.
            assertTrue(activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
            layout(pager);
        }
        assertEquals("line 6", ((TextView) pager.findFocus()).getText().toString());
        // the focused line is kept one below the top line
        assertEquals(5, pager.getCurrentItem());
    }

    @Test
    public void focusFromOutsideTakesNoLineOffScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        TextView key = new TextView(activity);
        key.setFocusable(true);
        row.addView(key, new LinearLayout.LayoutParams(100, 40));
        VerticalViewPager2 pager = new VerticalViewPager2(activity);
        Lines lines = new Lines();
        lines.setItems(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        pager.setAdapter(lines);
        pager.disableScrollAnimation = true;
        row.addView(pager, new LinearLayout.LayoutParams(200, 400));
        activity.setContentView(row, new ViewGroup.LayoutParams(300, 400));
        layout(row);
        // The current item is set only after the first layout gives the pager its size, and the
        // second layout places the pages for that item.
        pager.setCurrentItem(4, false);
        layout(row);

        // lines 0-3 are above the screen: nothing above the key; to its right the first line shown
        assertTrue(key.requestFocus());
        assertNull(key.focusSearch(View.FOCUS_UP));
        assertEquals("line 4", ((TextView) key.focusSearch(View.FOCUS_RIGHT)).getText().toString());
    }

    @Test
    public void downKeyPastAPageWithNothingToFocusScrollsToTheFocusedPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerticalViewPager2 pager = new VerticalViewPager2(activity);
        // Page 2's line is made unfocusable and every page takes the full pager, so one page shows
        // at a time.
        Lines pages = new Lines() {
            @Override
            public void bindData(View page, int position) {
                super.bindData(page, position);
                ((ViewGroup) page).getChildAt(0).setFocusable(position != 2);
            }

            @Override
            public float getPageWidth(int position) {
                return 1f;
            }
        };
        pages.setItems(Arrays.asList(0, 1, 2, 3));
        pager.setAdapter(pages);
        // From page 1 the focus search may look up to two pages ahead, which lets it pass over
        // page 2 and reach page 3.
        pager.setInterPageFocusSeekRange(2);
        pager.disableScrollAnimation = true;
        activity.setContentView(pager, new ViewGroup.LayoutParams(200, 400));
        layout(pager);
        pager.setCurrentItem(1, false);
        layout(pager);

        assertTrue(pager.getCurrentView().requestFocus());
        assertTrue(activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        layout(pager);
        assertEquals("line 3", ((TextView) pager.findFocus()).getText().toString());
        // the focused page is the one on screen
        assertEquals(pager.getCurrentView().getTop(), pager.getScrollY());
    }
}
