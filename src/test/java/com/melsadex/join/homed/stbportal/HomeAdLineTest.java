/*
 * Opens the home through PortalHost, moves RIGHT five times to 少儿 and checks that its ad cell's
 * image changes from ad300001 to ad300002. adCell finds the cell depth-first, shown reads the URL
 * of the image the cell holds, and waitShown polls through settle until a given URL appears.
 */
package com.melsadex.join.homed.stbportal;

import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.net.imgcache.RefCountDrawable;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.homed.stbportal.ui.SpecialMediaHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The kids' column ends with a line whose ad cell shows the ads of its slot from the server's ad
 * list, each in turn after its show time and interval.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeAdLineTest {

    static HomedProgramView adCell(View v) {
        // A view that fails any of the three tests is not returned, though its children are still
        // searched, so a hidden ad cell is passed over.
        if (v instanceof HomedProgramView && v.getTag() instanceof SpecialMediaHolder && v.isShown()) {
            return (HomedProgramView) v;
        }
        // The loop condition tests instanceof on each pass, so for a leaf view the loop body never
        // runs and the method returns null without a bad cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            HomedProgramView cell = adCell(((ViewGroup) v).getChildAt(i));
            if (cell != null) {
                return cell;
            }
        }
        return null;
    }

    static String shown(HomedProgramView cell) {
        Drawable d = cell.getDrawable(null);
        // Any other drawable, including null before an image is set, yields null, which waitShown
        // treats as not shown yet.
        return d instanceof RefCountDrawable ? ((RefCountDrawable) d).getImageData().sourceUrl : null;
    }

    static void waitShown(PortalHost app, HomedProgramView cell, String url) throws Exception {
        // At most 50 rounds of 100 ms, about 5 s; on timeout the loop just ends and leaves the
        // assertion after it to fail.
        for (int i = 0; i < 50 && !url.equals(shown(cell)); i++) {
            app.settle(100);
        }
    }

    @Test
    public void theAdCellShowsTheSlotsAdsInTurn() throws Exception {
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.home(6);
            app.settle(1000);
            app.keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
            app.settle(1000);
            assertEquals("少儿", home.currentMenuEntry.name);
            HomedProgramView cell = adCell(home.contentLayout);
            assertNotNull(cell);
            String first = app.stub.getBaseUrl() + "/img/ad300001/560x200.png";
            waitShown(app, cell, first);
            assertEquals(first, shown(cell));

            // 5 s shown, then 1 s before the next
            app.settle(6000);
            String second = app.stub.getBaseUrl() + "/img/ad300002/560x200.png";
            waitShown(app, cell, second);
            assertEquals(second, shown(cell));
        } finally {
            app.stub.stop();
        }
    }
}
