/*
 * Turns the overlay on through a static flag, drives the home with two UP presses and reads the
 * dialog that appears, along with the overlay's text view. The flag is reset in finally because it
 * is static and would otherwise carry into later tests in the same JVM.
 */
package com.melsadex.join.homed.stbportal;

import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;

import host.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** UP where the focus can go no higher (the member list) shows the overlay: the clock over the home's first block. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi", shadows = Console.ShadowDeviceActivity.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PortalOverlayTest {

    @Test
    public void upAtTheTopShowsClockAndFirstBlock() throws Exception {
        // The flag is set before the host and its home are built.
        BusinessConfig.sPortalOverlay = 1;
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.home(3);
            app.settle(1000);
            // The first UP reaches the top of the page; the second is the press that finds no
            // higher focus.
            app.keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP);
            Dialog overlay = ShadowDialog.getLatestDialog();
            assertTrue(overlay.isShowing());
            // The clock is read from the overlay's own root view, not through the dialog.
            String clock = ((TextView) home.portalOverlay.root.findViewById(tvkit.item.R.id.text)).getText().toString();
            assertTrue(clock, clock.startsWith(new SimpleDateFormat("HH:mm").format(new Date())));
            // The focused view in the overlay must carry an ItemHolder tag with its data bound.
            assertNotNull(((ItemHolder) overlay.getCurrentFocus().getTag()).data);
        } finally {
            BusinessConfig.sPortalOverlay = 0;
            app.stub.stop();
        }
    }
}
