/*
 * Checks, without any server, how the portal turns a program type tree into columns and how a
 * column draws its focus background. The label helper builds a ProgramType. The first test feeds a
 * root with three children to onRootType on a bare MainActivity, then compares the names of the
 * entries that carry a label. The second test draws a MenuEntry's focus drawable into a bitmap and
 * reads its centre pixel.
 */
package com.melsadex.join.homed.stbportal;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-tvdpi")
public class PortalColumnsTest {

    /**
     * Only name, id and labelPosition are set; children and colours keep their defaults.
     */
    static ProgramType label(String name, long id, int labelPosition) {
        ProgramType pt = new ProgramType();
        pt.name = name;
        pt.id = id;
        pt.labelPosition = labelPosition;
        return pt;
    }

    @Test
    public void columnsFollowTheTypeTree() {
        MainActivity portal = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProgramType root = label("root", 1, 0);
        // Positions above BusinessConfig.sPortalMaxLabelPosition are left out.
        root.children = new ArrayList<>(Arrays.asList(label("Live", 11, PortalConfig.labelLive),
                label("Movies", 12, PortalConfig.labelMovie), label("Hidden", 13, 5000)));
        // onRootType is called directly on the activity, and menuList is read right after it, with
        // no looper idling in between.
        portal.onRootType(root);

        List<String> labels = new ArrayList<>();
        for (MenuEntry e : portal.menuList) {
            // Entries without a label are skipped, so only the columns built from the tree are
            // compared.
            if (e.label != null) {
                labels.add(e.name);
            }
        }
        assertEquals(Arrays.asList("Live", "Movies"), labels);
    }

    /** A column that gives only the start colour of its focus background is drawn in that colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aColumnWithOneFocusColourDrawsItsFocusBackground() {
        ProgramType label = label("Live", 11, PortalConfig.labelLive);
        label.portalL1BgFocusColorStart = "ff8000";
        Drawable focus = new MenuEntry(label).getFocusDrawable(0);
        Bitmap frame = Bitmap.createBitmap(120, 44, Bitmap.Config.ARGB_8888);
        focus.setBounds(0, 0, 120, 44);
        focus.draw(new Canvas(frame));
        // Reads the centre pixel (60, 22) of the 120x44 bitmap. 0xffff8000 is "ff8000" with full
        // alpha, so the start colour is drawn opaque.
        assertEquals(0xffff8000, frame.getPixel(60, 22));
    }
}
