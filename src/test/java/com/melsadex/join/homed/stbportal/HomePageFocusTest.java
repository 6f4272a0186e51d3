package com.melsadex.join.homed.stbportal;

import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The D-pad stays in the page of the column whose title it came from (the theme's inter-page focus setting is "arrows
 * don't cross pages"): in every column's page the arrows reach each of its posters and never a view of another
 * column's page, and the page shown stays that column's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomePageFocusTest {

    @Test
    public void theArrowsReachEveryPosterOfTheColumnAndNoneOfAnother() throws Exception {
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.settledHome(6);
            for (int column = 0; column < home.menuList.size(); column++) {
                if (column > 0) {
                    app.keys(KEYCODE_DPAD_RIGHT);
                }
                String name = home.menuList.get(column).name;
                assertEquals(name, ((MenuEntry) app.focus().getTag()).name);
                explore(app, home, name);
                // back to the column's title
                app.keys(KeyEvent.KEYCODE_BACK);
                assertEquals(name, ((MenuEntry) app.focus().getTag()).name);
            }
        } finally {
            app.stub.stop();
        }
    }

    /**
     * The column's page, searched as the user could: from each view the focus reached, each arrow; the views it
     * reaches are all in the page, and among them are all the page's posters.
     */
    private static void explore(PortalHost app, MainActivity home, String column) throws Exception {
        int item = home.contentLayout.getCurrentItem();
        Set<String> reached = new LinkedHashSet<>();
        Set<String> shown = new LinkedHashSet<>();
        key(app, KEYCODE_DPAD_DOWN);
        check(home, item, column, app.focus(), reached, shown);
        Deque<String> todo = new ArrayDeque<>(reached);
        while (!todo.isEmpty()) {
            String from = todo.poll();
            for (int arrow : new int[]{KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN}) {
                View v = find(home.contentLayout.getViewForPosition(item), from);
                if (v == null || !v.requestFocus()) {
                    break;
                }
                settle(app, 600);
                key(app, arrow);
                View to = app.focus();
                if (arrow == KEYCODE_DPAD_UP && !isIn(to, home.contentLayout)) {
                    // UP from the top row goes to the column's own title (which shows the page anew); DOWN comes back
                    assertTrue(column + ": UP from " + from + " went to " + to, to.getTag() instanceof MenuEntry);
                    assertEquals(column + ": UP from " + from, column, ((MenuEntry) to.getTag()).name);
                    key(app, KEYCODE_DPAD_DOWN);
                    check(home, item, column, app.focus(), reached, shown);
                    continue;
                }
                if (check(home, item, column, to, reached, shown)) {
                    todo.add(name(to));
                }
            }
        }
        assertTrue(column + ": reached " + reached, reached.size() > 1);
        assertTrue(column + ": shown " + shown + ", reached " + reached, reached.containsAll(shown));
    }

    /** The focus is in the column's page, shown; whether it is on a view not reached before. */
    private static boolean check(MainActivity home, int item, String column, View focus, Set<String> reached,
                                 Set<String> shown) {
        assertEquals(column + ": the page shown", item, home.contentLayout.getCurrentItem());
        View page = home.contentLayout.getViewForPosition(item);
        assertNotNull(column, page);
        assertTrue(column + ": focus " + focus + " left the content", isIn(focus, home.contentLayout));
        assertSame(column + ": " + name(focus) + " is in another column's page", page, pageOf(focus, home.contentLayout));
        collectPosters(page, shown);
        return reached.add(name(focus));
    }

    /** The focusable view of the page with the name, or null. */
    private static View find(View v, String name) {
        if (!v.isShown()) {
            return null;
        }
        if (v.isFocusable() && name.equals(name(v))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A remote key, as PortalHost's, with the clock moved on rather than waited for (no server reply is needed). */
    private static void key(PortalHost app, int code) throws Exception {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.c.get().getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, action, code, 0, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
            settle(app, 300);
        }
    }

    private static void settle(PortalHost app, long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 2; i++) {
            app.c.get().getWindow().getDecorView().draw(app.frame);
            ShadowLooper.idleMainLooper();
        }
    }

    private static boolean isIn(View v, View ancestor) {
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static View pageOf(View v, ViewGroup pager) {
        View child = v;
        for (ViewParent p = v.getParent(); p != null && p != pager; p = p.getParent()) {
            child = (View) p;
        }
        return child;
    }

    /** The posters of the page the user sees: focusable views that hold a programme, shown and laid out. */
    private static void collectPosters(View v, Set<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v.getTag() instanceof ItemHolder && v.isFocusable() && ((ItemHolder) v.getTag()).data != null) {
            out.add(name(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectPosters(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static String name(View v) {
        if (v.getTag() instanceof MenuEntry) {
            return "title " + ((MenuEntry) v.getTag()).name;
        }
        if (v.getTag() instanceof ItemHolder && ((ItemHolder) v.getTag()).data != null) {
            return ((ItemHolder) v.getTag()).data.name;
        }
        String id = "";
        try {
            id = v.getId() > 0 ? "#" + v.getResources().getResourceEntryName(v.getId()) : "";
        } catch (RuntimeException e) {
            // an id made in code
        }
        return v.getClass().getSimpleName() + id;
    }
}
