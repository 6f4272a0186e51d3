/*
 * Opens the search page from the home with keyword "x" and waits until poster views appear. It
 * then checks the layout in screen coordinates: each poster is at least 120x150, the names include
 * two known titles, no two visible pager children intersect, and the 删除 and 清空 labels sit inside
 * their cells and end no lower than the cells' parent. Three recursive helpers serve these checks:
 * screenRect, collectPosters and findText.
 */
package com.melsadex.join.homed.stbportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.search.SearchActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The search page lays its results out one line below the other (the result adapter gives each line's height):
 * the lines don't overlap, each result's poster is wide enough for its name, and the keyboard's 删除 and 清空 show
 * their names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchResultsLayoutTest {

    @Test
    public void resultsShowTheirPostersAndNames() throws Exception {
        PortalHost app = new PortalHost();
        try {
            app.home(3);
            app.settle(1000);
            // newIntent on the host's controller delivers the search intent to the running host,
            // whose current activity then becomes the SearchActivity read below.
            app.c.newIntent(EntryRouter.getSearch().putExtra("keyword", "x"));
            app.settle(2000);
            SearchActivity search = (SearchActivity) app.current();
            List<View> posters = new ArrayList<>();
            // Waits at most 20 rounds of 200 ms. The walk runs only while the list is empty, so
            // the first non-empty walk is kept and never added twice.
            for (int i = 0; i < 20 && posters.isEmpty(); i++) {
                app.settle(200);
                collectPosters(search.contentPager, posters);
            }
            List<String> names = new ArrayList<>();
            for (View poster : posters) {
                String name = ((ItemHolder) poster.getTag()).data.name;
                names.add(name);
                assertTrue(name + " " + poster.getWidth() + "x" + poster.getHeight(), poster.getWidth() >= 120 && poster.getHeight() >= 150);
            }
            assertTrue(names.toString(), names.contains("星际远航") && names.contains("小猫钓鱼"));

            // the lines (pages) one below the other
            List<Rect> lines = new ArrayList<>();
            for (int i = 0; i < search.contentPager.getChildCount(); i++) {
                View line = search.contentPager.getChildAt(i);
                // Only children that are shown and have a height are compared.
                if (line.isShown() && line.getHeight() > 0) {
                    lines.add(screenRect(line));
                }
            }
            // Each pair is compared once: j always starts after i.
            for (int i = 0; i < lines.size(); i++) {
                for (int j = i + 1; j < lines.size(); j++) {
                    assertFalse(lines.get(i) + " / " + lines.get(j), Rect.intersects(lines.get(i), lines.get(j)));
                }
            }

            for (String key : new String[]{"删除", "清空"}) {
                TextView label = findText(search.getWindow().getDecorView(), key);
                View cell = (View) label.getParent();
                Rect text = screenRect(label);
                Rect box = screenRect(cell);
                assertTrue(key + " " + text + " in " + box, box.contains(text));
                // The min equals text.bottom only when the label ends at or above the bottom of
                // the cell's parent. For example, text.bottom 700 with a parent bottom of 690
                // gives min 690, and the check fails.
                assertEquals(key, text.bottom, Math.min(text.bottom, screenRect((View) cell.getParent()).bottom));
            }
        } finally {
            app.stub.stop();
        }
    }

    /**
     * Builds the rect from the on-screen origin plus the view's size. A view at x=100, y=40 that
     * is 200 wide and 50 high gives (100, 40, 300, 90).
     */
    private static Rect screenRect(View v) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return new Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight());
    }

    /**
     * Hidden subtrees are skipped whole. A view whose tag is an ItemHolder with data is added
     * without visiting its children, so the inner views of a poster are never counted as posters.
     */
    private static void collectPosters(View v, List<View> out) {
        if (!v.isShown()) {
            return;
        }
        if (v.getTag() instanceof ItemHolder && ((ItemHolder) v.getTag()).data != null) {
            out.add(v);
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectPosters(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Returns the first shown TextView, in pre-order, whose text equals the given string exactly,
     * or null if there is none.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
