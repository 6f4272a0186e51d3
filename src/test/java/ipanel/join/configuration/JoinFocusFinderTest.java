/*
 * Checks JoinFocusFinder's directional search on a 1280x720 frame. A candidate in the source's
 * beam beats a nearer one outside it, a direction with nothing in it gives null, and a null source
 * yields a. searchFocus with a D-pad key moves the real focus.
 */
package ipanel.join.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JoinFocusFinderTest {

    private static View add(FrameLayout root, int l, int t, int r, int b) {
        View v = new View(root.getContext());
        // Being focusable in touch mode also makes the view focusable, so requestFocus succeeds
        // even in touch mode.
        v.setFocusableInTouchMode(true);
        root.addView(v);
        v.layout(l, t, r, b);
        return v;
    }

    @Test
    public void aViewInBeamWinsOverANearerOneOutOfIt() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        root.layout(0, 0, 1280, 720);
        View a = add(root, 0, 0, 100, 100);
        View right = add(root, 400, 50, 500, 150);
        // This view is nearer to a than right is, but its top at 110 lies below a's bottom at 100,
        // so it is outside a's horizontal beam.
        add(root, 110, 110, 210, 210);
        View below = add(root, 0, 400, 100, 500);
        JoinFocusFinder finder = JoinFocusFinder.getInstance();

        assertEquals(right, finder.findNextFocus(root, a, View.FOCUS_RIGHT));
        assertNull(finder.findNextFocus(root, a, View.FOCUS_LEFT));
        assertEquals(a, finder.findNextFocus(root, null, View.FOCUS_RIGHT));

        assertTrue(a.requestFocus());
        assertTrue(finder.searchFocus(root, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(below.isFocused());
    }
}
