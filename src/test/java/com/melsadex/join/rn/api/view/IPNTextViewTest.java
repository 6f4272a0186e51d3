/*
 * Checks IPNTextView's style switching on focus. One view gets separate normal, focus and select
 * style maps, takes focus, then loses it to a sibling. The test expects getCurrent to return the
 * very normal map object afterwards. Both views sit in a FrameLayout in a started Activity, so
 * requestFocus can move focus between them.
 */
package com.melsadex.join.rn.api.view;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IPNTextViewTest {

    @Test
    public void aTextViewThatLosesFocusGoesBackToTheNormalStyle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The root must be in the activity's window before focus can be given to its children.
        activity.setContentView(root, new ViewGroup.LayoutParams(200, 200));
        IPNTextView text = new IPNTextView(activity);
        IPNTextView other = new IPNTextView(activity);
        for (IPNTextView view : new IPNTextView[]{text, other}) {
            // When the window is in touch mode, requestFocus only takes views that are focusable
            // in touch mode, so both flags are set.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            root.addView(view);
        }
        JavaOnlyMap normal = JavaOnlyMap.of("size", 10);
        text.setNormalStyle(normal);
        text.setFocusStyle(JavaOnlyMap.of("size", 20));
        text.setSelectStyle(JavaOnlyMap.of("size", 30));
        text.requestFocus();
        // Focus callbacks may be posted, so the main looper is idled after each focus change.
        ShadowLooper.idleMainLooper();

        other.requestFocus();
        ShadowLooper.idleMainLooper();

        // assertSame checks identity: the view must hand back the map passed to setNormalStyle,
        // not a copy or the focus map.
        assertSame(normal, text.getCurrent());
    }
}
