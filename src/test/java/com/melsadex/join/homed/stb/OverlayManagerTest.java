/*
 * Starts a HOME host and adds an overlay whose intent: URI names a fragment class and a
 * URL-encoded layout. It finds the overlay's window as the last view held by the shadow window
 * manager. It checks the fragment view's width and one of its texts, then removes the overlay and
 * checks that the window has no children left.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * An overlay added by id shows its fragment in a window above the pages, sized by its "_layout_";
 * removing the id takes it away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class OverlayManagerTest {

    @Test
    public void anOverlayShowsItsFragmentAboveThePagesUntilRemoved() {
        Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        ShadowLooper.idleMainLooper();
        // %7B%22w%22%3A400%7D is the URL-encoded form of {"w":400}, which gives the width of 400
        // checked below.
        assertTrue(OverlayManager.addOverlay("hint", "intent://?es__class_="
                + "com.melsadex.join.homed.stb.account.admin.AdminSettingsForgotPwdHintFragment&es__layout_=%7B%22w%22%3A400%7D"));
        ShadowLooper.idleMainLooper();

        // The window is looked up after idling, so the added window is already registered.
        ViewGroup overlay = overlayWindow();
        View page = overlay.getChildAt(0);
        // The layout's 400 goes through StbApp.dp2px before the comparison, so the check holds at
        // any screen density.
        assertEquals(StbApp.dp2px(400), page.getLayoutParams().width);
        assertTrue(hasText(page, "我知道了！"));

        OverlayManager.removeOverlay("hint");
        assertFalse(OverlayManager.hasOverlay("hint"));
        // removeOverlay empties the window at once, without idling the looper.
        assertEquals(0, overlay.getChildCount());
    }

    @After
    public void tearDown() {
        // the overlay window is static; later tests of this sandbox start without it
        OverlayManager.onAppBackground();
    }

    /**
     * Takes the most recently added window; any window added after the overlay would be picked
     * instead.
     */
    private static ViewGroup overlayWindow() {
        WindowManagerImpl wm = (WindowManagerImpl) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return (ViewGroup) views.get(views.size() - 1);
    }

    /**
     * Depth-first search that returns at the first TextView whose text is exactly the given
     * string; it does not look inside a TextView's children.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView) {
            return text.equals(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
