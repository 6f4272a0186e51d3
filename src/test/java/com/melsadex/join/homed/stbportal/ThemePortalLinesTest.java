package com.melsadex.join.homed.stbportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;

import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemePortalLinesTest {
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
        LineEntry line = PortalConfig.calcHeight(new LineEntry(new MenuEntry("", 0), block));
        assertEquals(2, line.lineConfig.childPositions.size());
        assertEquals("Block", line.lineConfig.name);
        assertEquals(120 + 70, line.pixelHeight);

        // The home's My TV entry, which has no label, takes the theme's "mytv" lines.
        List<LineEntry> myTv = new ArrayList<>();
        PortalConfig.addFixedLineEntry(new MenuEntry("My TV", 1), myTv);
        assertEquals(PortalConfig.LINE_SETTINGS, myTv.get(0).type);
    }

    /** A selected text (a chosen tab, a checked button) takes the theme's selected text colour. */
    @Test
    public void selectedTextTakesTheThemesSelectedTextColour() {
        assertTrue(ThemeManager.loadTheme(new ByteArrayInputStream(THEME.replace("\"primaryFocusColor\"",
                "\"primaryTextSelectedColor\":\"#00ff00\",\"primaryFocusColor\"").getBytes()), false));
        ColorStateList colors = ThemeManager.getTheme("t").getTextColorList(false);
        assertEquals(0xff00ff00, colors.getColorForState(new int[]{android.R.attr.state_selected}, 0));
    }
}
