/*
 * Robolectric tests that load a small JSON theme into ThemeManager and check what the portal code
 * derives from it. They cover a button's text, a patch-wall line's child positions and height, the
 * fixed lines of the My TV entry, the selected text colour, a settings item that starts an
 * activity from an intent uri, and the description shown by a poster-left cell. ThemeManager is
 * used only through static calls, so each test loads its theme, or an edited copy, before reading
 * from it.
 */
package com.melsadex.join.homed.stbportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.FrameLayout;

import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stbportal.ui.MediaLayoutFactory;
import com.melsadex.join.homed.stbportal.ui.MediaLayoutLImgNameMeta;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemePortalLinesTest {
    /**
     * One theme "t", which is also mainTheme, with a "mytv" column whose only line is type 8
     * "Settings", a "portal_search" button and custom line type 105 with two 200x120 children at x
     * 0 and x 220. Other tests edit this text with String.replace on exact substrings, such as the
     * "primaryFocusColor" key and the mytv lines array, so those substrings must stay as they are.
     */
    static final String THEME = "{\"version\":1,\"mainTheme\":\"t\","
            + "\"themeList\":[{\"id\":\"t\",\"primaryBgColor\":\"#101010\",\"primaryFocusColor\":\"#ff8000\","
            + "\"portalColumnConfigMap\":{\"mytv\":{\"lines\":[{\"type\":8,\"name\":\"Settings\"}]}}}],"
            + "\"commonConfig\":{\"buttonConfig\":{\"portal_search\":{\"text\":\"Search\",\"bg_focus\":\"#ff0000\"}},"
            + "\"portalCustomType\":{\"105\":{\"type\":105,\"name\":\"Row\",\"childPositions\":["
            + "{\"x\":0,\"y\":0,\"width\":200,\"height\":120},{\"x\":220,\"y\":0,\"width\":200,\"height\":120}]}}}}";

    @Test
    public void themeJsonGivesButtonsAndPatchWallLines() {
        assertTrue(ThemeManager.loadTheme(new ByteArrayInputStream(THEME.getBytes()), false));
        assertEquals("Search", ThemeManager.getButton("portal_search").text);

        // A patch-wall block of layout 5 (type 105) brings only its name; the theme lays it out.
        ThemeManager.PortalLine block = new ThemeManager.PortalLine();
        block.type = 105;
        block.name = "Block";
        // calcHeight is expected to copy the theme's type 105 layout into lineConfig while keeping
        // the block's own name, and to set pixelHeight to the children's height of 120 plus 70.
        LineEntry line = PortalConfig.calcHeight(new LineEntry(new MenuEntry("", 0), block));
        assertEquals(2, line.lineConfig.childPositions.size());
        assertEquals("Block", line.lineConfig.name);
        assertEquals(120 + 70, line.pixelHeight);

        // The home's My TV entry, which has no label, takes the theme's "mytv" lines.
        List<LineEntry> myTv = new ArrayList<>();
        PortalConfig.addFixedLineEntry(new MenuEntry("My TV", 1), myTv);
        // The entry's type comes from the theme's single mytv line, type 8, which this assertion
        // expects to equal LINE_SETTINGS.
        assertEquals(PortalConfig.LINE_SETTINGS, myTv.get(0).type);
    }

    /** A selected text (a chosen tab, a checked button) takes the theme's selected text colour. */
    @Test
    public void selectedTextTakesTheThemesSelectedTextColour() {
        // The new key is inserted just before "primaryFocusColor", so it lands inside theme "t".
        assertTrue(ThemeManager.loadTheme(new ByteArrayInputStream(THEME.replace("\"primaryFocusColor\"",
                "\"primaryTextSelectedColor\":\"#00ff00\",\"primaryFocusColor\"").getBytes()), false));
        ColorStateList colors = ThemeManager.getTheme("t").getTextColorList(false);
        // The six-digit colour #00ff00 has no alpha, so it is expected back fully opaque as
        // 0xff00ff00; the default 0 is returned if no state matches, which fails the check.
        assertEquals(0xff00ff00, colors.getColorForState(new int[]{android.R.attr.state_selected}, 0));
    }

    /** A settings item of the theme whose intent is an "intent://" uri opens that page when clicked. */
    @Test
    public void settingsItemWithIntentUriOpensItsPage() {
        // Adds a staticLineData "settings" list beside the mytv lines, with one item whose intent
        // uri names both the package and the class to open.
        assertTrue(ThemeManager.loadTheme(new ByteArrayInputStream(THEME.replace("\"lines\":[{\"type\":8,\"name\":\"Settings\"}]",
                "\"lines\":[{\"type\":8,\"name\":\"Settings\"}],\"staticLineData\":{\"settings\":[{\"id\":9,\"name\":\"Wifi\","
                        + "\"intent\":\"intent://x?package=com.example.wifi&className=com.example.wifi.Main\"}]}").getBytes()), false));
        List<LineEntry> myTv = new ArrayList<>();
        PortalConfig.addFixedLineEntry(new MenuEntry("My TV", 1), myTv);
        // A real Activity gives the views a context, and Robolectric records the activities it
        // starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        BaseLine line = PortalConfig.createLine(container, myTv.get(0));
        container.addView(line);
        line.doSetLineEntry(myTv.get(0));

        // The settings grid may sit at any depth inside the line, so the helper searches for it.
        WeightGridLayout grid = grid(line);
        // Asks the adapter for item 0 directly, with no layout pass.
        View item = grid.getAdapter().getView(0, null, grid);
        item.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity gives null when nothing was started; the ternary turns that into
        // a failed comparison instead of a NullPointerException.
        assertEquals("com.example.wifi.Main", started == null ? null : started.getComponent().getClassName());
    }

    /** A poster-left cell (layout 9) shows the programme's description beside its name. */
    @Test
    public void posterLeftCellShowsTheDescription() {
        assertTrue(ThemeManager.loadTheme(new ByteArrayInputStream(THEME.getBytes()), false));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Layout 9 must produce a MediaLayoutLImgNameMeta, or the cast throws.
        MediaLayoutLImgNameMeta cell = (MediaLayoutLImgNameMeta) MediaLayoutFactory.create(activity, 9, null);
        // The host returns the same image key for every position.
        ItemHolder holder = new ItemHolder(SharedImageFetcher.getNewFetcher(activity, 1), new ProgramAdapter.SimpleAdapterHost() {
            @Override
            public String getImgKey(int position) {
                return "246x346";
            }
        }, cell);
        Program p = new Program();
        p.name = "Film";
        p.abstract_ = "A film about a wall.";
        holder.bindData(p, 0);
        assertEquals("A film about a wall.", cell.descView.getText().toString());
    }

    /**
     * Depth-first search that returns v itself if it is a WeightGridLayout, otherwise the first
     * match among its children in order, or null. The loop condition re-checks instanceof, so a
     * view that is not a ViewGroup skips the loop.
     */
    private static WeightGridLayout grid(View v) {
        if (v instanceof WeightGridLayout) {
            return (WeightGridLayout) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            WeightGridLayout g = grid(((android.view.ViewGroup) v).getChildAt(i));
            if (g != null) {
                return g;
            }
        }
        return null;
    }
}
