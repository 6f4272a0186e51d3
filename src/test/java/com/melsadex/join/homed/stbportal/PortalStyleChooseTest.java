/*
 * With sPortalDirectStyleChange on, opens the style dialog with MENU and searches its pager for
 * the page named "暖橙". It clicks that page's image, then checks that style id 2 is recorded both
 * in the server's user record for alice and in StbApp.currentLogin. The flag is cleared in
 * finally.
 */
package com.melsadex.join.homed.stbportal;

import static android.view.KeyEvent.KEYCODE_MENU;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/** With direct style change, MENU on the home page lists every portal's styles; picking one stores it and logs in again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PortalStyleChooseTest {

    @Test
    public void choosingAPortalStyleLogsInAgainWithIt() throws Exception {
        BusinessConfig.sPortalDirectStyleChange = true;
        PortalHost app = new PortalHost();
        try {
            app.home(3);
            app.settle(1000);
            app.keys(KEYCODE_MENU);
            app.settle(1000);
            // The latest dialog is the one MENU opened; its pager holds the style pages.
            ViewGroup pager = ShadowDialog.getLatestDialog().findViewById(R.id.pager);
            View warm = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                // If several pages match, the last one wins. warm stays null when none match, and
                // the click below then throws.
                if ("暖橙".contentEquals(((TextView) page.findViewById(R.id.name)).getText())) {
                    warm = page.findViewById(R.id.img);
                }
            }
            // The click goes to the page's image view, not to the page itself.
            warm.performClick();
            app.settle(1000);
            // Two settles give both the server's store and the login that follows it time to
            // finish before the checks.
            app.settle(1000);
            assertEquals(2, app.stub.getData().userByName("alice").styleId);
            assertEquals(2, StbApp.currentLogin.style_id);
        } finally {
            BusinessConfig.sPortalDirectStyleChange = false;
            app.stub.stop();
        }
    }
}
