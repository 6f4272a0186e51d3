/*
 * Checks the paging arithmetic of ArrayPagerAdapter. It covers how many pages a list fills, which
 * items a page gets, and how replace changes both the list and the page count.
 */
package cn.melsadex.android.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Pages hold itemsPerPage items each; replace overwrites from a position and appends past the end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArrayPagerAdapterTest {

    @Test
    public void pagesOfItemsAndReplace() {
        // The view callbacks do nothing and create no view, because only the item list and the
        // page arithmetic are exercised.
        ArrayPagerAdapter<Integer> adapter = new ArrayPagerAdapter<Integer>() {
            @Override
            public void bindData(View page, int position) {
            }

            @Override
            public View createView(ViewGroup container, int position) {
                return null;
            }
        };
        adapter.setItemsPerPage(3);
        adapter.setItems(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        // Seven items at three per page round up to three pages.
        assertEquals(3, adapter.getCount());
        assertEquals(Arrays.asList(7), adapter.getItemsForPage(2));
        // Position 5 holds 6, so 60 and 70 overwrite 6 and 7, and 80 is appended. The eight items
        // still fill three pages.
        adapter.replace(5, Arrays.asList(60, 70, 80));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 60, 70, 80), adapter.items);
        assertEquals(3, adapter.getCount());
    }
}
