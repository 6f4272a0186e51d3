/*
 * Robolectric test of FragmentHelper switching fragments by registered name in a container, with a
 * back stack and an overlay that hides itself. A detail fragment shown with data replaces the list
 * on screen, a volume overlay shown alongside it disappears after its own auto-hide delay unless
 * that delay is restarted, and back steps from the detail to the list and then reports that
 * nothing is left.
 */
package cn.melsadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FragmentHelperTest {
    /**
     * The three fragments differ only in class and, for VolumeFragment, the auto-hide delay; the
     * test names them by simple class name.
     */
    public static class ListFragment extends BaseFragment<Activity> {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }

    public static class DetailFragment extends ListFragment {
    }

    public static class VolumeFragment extends ListFragment {
        @Override
        public int getAutoHideDelay() {
            return 3000;
        }
    }

    @Test
    public void backReturnsToThePreviousFragmentAndOverlaysHideThemselves() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // FragmentHelper is given this id to find the container the fragments go into.
        container.setId(42);
        activity.setContentView(container);
        FragmentHelper helper = new FragmentHelper(activity, 42);
        helper.register(new ListFragment());
        helper.register(new DetailFragment());
        helper.register(new VolumeFragment());

        helper.showFragment("ListFragment");
        helper.showFragment("DetailFragment", "item", true);
        assertSame(helper.getFragmentBy("DetailFragment"), helper.getCurrentFragment());
        assertEquals("item", helper.getCurrentFragment().getData());
        assertFalse(helper.isFragmentVisible("ListFragment"));

        helper.showFragment("VolumeFragment", false);
        assertEquals(2, helper.getVisibleFragments().size());
        // Trace with the 3000 ms delay: 2000 ms pass, resetAutoHide restarts the count, 2000 more
        // (4000 in all) leave the overlay visible, and 1100 more put it 3100 ms past the reset, so
        // it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        helper.resetAutoHide();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(helper.isFragmentVisible("VolumeFragment"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(helper.isFragmentVisible("VolumeFragment"));

        // true means the helper handled back by returning to the previous fragment.
        assertTrue(helper.onBackPressed());
        assertSame(helper.getFragmentBy("ListFragment"), helper.getCurrentFragment());
        assertTrue(helper.isFragmentVisible("ListFragment"));
        assertFalse(helper.isFragmentVisible("DetailFragment"));
        // nothing before the list: the page is to close, the list stays
        assertFalse(helper.onBackPressed());
        assertTrue(helper.isFragmentVisible("ListFragment"));
    }
}
