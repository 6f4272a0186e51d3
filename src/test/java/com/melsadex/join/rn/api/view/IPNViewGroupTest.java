/*
 * Tests IPNViewGroup's focus shift at an edge, with useJoinFocusFinder on and mFocusShiftEdges
 * mapping "up" to ACT_DOWN_LEFT. A 2 x 2 grid of focusable cells is laid out by hand, so focus
 * search sees real bounds. Pressing up on the top right cell should move focus to the bottom left
 * cell.
 */
package com.melsadex.join.rn.api.view;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IPNViewGroupTest {

    @Test
    public void upShiftedDownThenLeftFocusesTheBottomItemOnTheLeft() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // JS modules that take every call and answer nothing
        ThemedReactContext context = new ThemedReactContext(new ReactApplicationContext(activity), activity) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
            }
        };
        IPNViewGroup group = new IPNViewGroup(context);
        group.useJoinFocusFinder = true;
        group.mFocusShiftEdges = JavaOnlyMap.of("up", IPNViewGroup.ACT_DOWN_LEFT);
        activity.setContentView(group, new ViewGroup.LayoutParams(200, 200));
        // The group is laid out directly, so it has 200 x 200 bounds without waiting for a layout
        // pass.
        group.layout(0, 0, 200, 200);
        // a 2 x 2 grid of 100 x 100 cells: top left, top right, bottom left, bottom right
        View[] cells = new View[4];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new View(activity);
            cells[i].setFocusable(true);
            cells[i].setFocusableInTouchMode(true);
            group.addView(cells[i]);
            // Column is i % 2 and row is i / 2, so i = 3 gives left 100, top 100, right 200,
            // bottom 200, the bottom right cell.
            cells[i].layout(i % 2 * 100, i / 2 * 100, i % 2 * 100 + 100, i / 2 * 100 + 100);
        }
        // Cells[1] is the top right cell, which has nothing above it inside the group.
        cells[1].requestFocus();

        // Only the key-down event is sent.
        group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));

        // Down then left from the top right cell ends at cells[2], the bottom left cell.
        assertSame(cells[2], group.findFocus());
    }
}
