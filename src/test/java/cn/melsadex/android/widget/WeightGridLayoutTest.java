/*
 * Lays a WeightGridLayout out at 320 by 100 with a looping adapter of five strings, then checks
 * cell bounds and D-pad focus movement. The first test measures and lays out by hand and moves
 * focus right across every cell. It then presses right once more past the last cell, where focus
 * stays put and the cells show the next items. The second test asks the adapter to jump to the
 * last item and expects the last cell to hold focus with that item.
 */
package cn.melsadex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeightGridLayoutTest {

    /**
     * Five letters shown through three cells; bindData writes each item's text into the TextView
     * that createView makes.
     */
    static class Adapter extends ArrayLoopWeightGridAdapter<String> {
        Adapter() {
            super(3);
            setItems(Arrays.asList("a", "b", "c", "d", "e"));
        }

        @Override
        public void bindData(View cellView, int position) {
            ((TextView) cellView).setText(getItem(position));
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView tv = new TextView(parent.getContext());
            // Cells have to be focusable so that requestFocusByPosition and the D-pad keys can
            // land on them.
            tv.setFocusable(true);
            return tv;
        }

        @Override
        public int getXSpace() {
            return 10;
        }
    }

    /**
     * Sends a key-down through the window's decor view and returns whether some view consumed it,
     * which every press assert requires.
     */
    private static boolean press(Activity activity, int keyCode) {
        return activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void laysOutCellsByWeightAndMovesFocusThenScrollsAtTheEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WeightGridLayout grid = new WeightGridLayout(activity);
        grid.setAdapter(new Adapter());
        activity.setContentView(grid, new ViewGroup.LayoutParams(320, 100));
        // Measures and lays out right away so the cell bounds exist for the asserts without
        // waiting for a frame.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 100);

        // three columns of (320 - 2 * 10) / 3 = 100 with 10 between them
        View second = grid.getChildByOriginPosition(1);
        // The second cell starts after the first cell and one gap, 100 + 10 = 110, and ends 100
        // later at 210.
        assertEquals(110, second.getLeft());
        assertEquals(210, second.getRight());
        assertEquals(100, second.getHeight());

        assertTrue(grid.requestFocusByPosition(0));
        assertTrue(press(activity, KeyEvent.KEYCODE_DPAD_RIGHT));
        // getOriginPositionFor gives the index of the cell that holds the focused view; starting
        // at 0, one right press reaches 1.
        assertEquals(1, grid.getOriginPositionFor(grid.findFocus()));
        assertTrue(press(activity, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(2, grid.getOriginPositionFor(grid.findFocus()));

        // no cell further right: the looping adapter moves its window by one instead
        assertTrue(press(activity, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(2, grid.getOriginPositionFor(grid.findFocus()));
        // Cell 2 showed c before the press; after the window moves by one it shows d.
        assertEquals("d", ((TextView) grid.findFocus()).getText().toString());
    }

    @Test
    public void jumpToTheLastItemFocusesItsCellInTheGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WeightGridLayout grid = new WeightGridLayout(activity);
        // The adapter is kept in a variable because the jump is asked of the adapter, with the
        // grid passed in.
        Adapter adapter = new Adapter();
        grid.setAdapter(adapter);
        activity.setContentView(grid, new ViewGroup.LayoutParams(320, 100));
        assertTrue(grid.requestFocusByPosition(0));

        // the window moves to c, d, e and the last cell of the grid takes the focus
        assertTrue(adapter.jumpToLastItemAndRequestFocus(grid));
        assertEquals(2, grid.getOriginPositionFor(grid.findFocus()));
        assertEquals("e", ((TextView) grid.findFocus()).getText().toString());
    }
}
