/*
 * Opens the home and draws frames until the goods poster shows, then clicks it and opens the
 * product page in the same host. It checks the product's name, price and two editions, adds it to
 * the cart and opens the cart page. Two helpers are shared with other tests: page returns the
 * decor view of the host's current activity. find searches a view tree depth first for a clickable
 * view whose texts include a string.
 */
package com.melsadex.join.homed.stb.eshop;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/**
 * The goods programme of the home opens its product page, and what the page adds to the cart
 * shows in the cart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProductDetailsFragmentTest {

    @Test
    public void theGoodsPosterOpensItsProductWhoseCartKeepsIt() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().windowFocusChanged(true);
        View poster = null;
        // 1280x720 pixels match the w1280dp-h720dp mdpi screen at one pixel per dp.
        Canvas frame = new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        // Up to 100 rounds, each settling 100 ms and drawing a frame, ending as soon as find
        // returns the poster; if it never shows, poster stays null and the click below throws.
        for (int i = 0; i < 100 && (poster = find(page(host), "纪念礼盒")) == null; i++) {
            settle(100);
            // a frame, as the display draws it: the home lays its lines out as they show
            page(host).draw(frame);
        }
        poster.performClick();
        // The click starts an activity; its intent is handed back to the same host as a new
        // intent.
        host.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        settle(2000);
        List<String> product = texts(page(host));
        assertTrue(product.toString(), product.containsAll(List.of("纪念礼盒", "￥99", "纪念礼盒 标准版", "纪念礼盒 珍藏版")));

        find(page(host), "加入购物车").performClick();
        settle(1000);
        host.newIntent(EntryRouter.getHostedEntry(HostActivity.ID_SHOPPING_CART));
        settle(2000);
        List<String> cart = texts(page(host));
        // The cart must list the goods and a checkout count of 1.
        assertTrue(cart.toString(), cart.contains("纪念礼盒") && cart.contains("去结算(1)"));
    }

    /**
     * Read again on every call, because the host changes its current activity with each new
     * intent.
     */
    static View page(ActivityController<HostActivity> host) {
        return host.get().getCurrentActivity().getWindow().getDecorView();
    }

    /** The clickable view that shows the text. */
    static View find(View v, String text) {
        // A clickable view that matches is returned before its children are searched, so an outer
        // clickable match wins over an inner one.
        if (v.isClickable() && texts(v).contains(text)) {
            return v;
        }
        // Only ViewGroups are walked, children in index order; the first non-null result ends the
        // search, and null means no match anywhere.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
