/*
 * Opens the live entry of HostActivity and reads every text in the current activity's decor view
 * through the texts helper. First it expects the playing channel's name "综合频道" on the info bar.
 * INFO must remove that name from the view. RIGHT must then show the name of the present EPG event
 * of the playing channel. The expected programme name is taken from the app's own EPG source, not
 * written into the test.
 */
package com.melsadex.join.topway.homed.live.manager.impl.homed;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.topway.homed.live.LiveActivity;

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
 * Over live play, tuning shows the info bar of the channel, INFO toggles it, and RIGHT shows its programme guide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomedUIManagerImplTest {

    @Test
    public void tuningShowsTheInfoBarInfoHidesItAndRightShowsTheGuide() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        settle(3000);
        // Collects the texts of the whole window after the 3000 ms settle. The assert message
        // prints them, so a failure shows what was on screen.
        List<String> shown = texts(host.getCurrentActivity().getWindow().getDecorView());
        assertTrue("the info bar shows on tuning: " + shown, shown.contains("综合频道"));
        // INFO on the visible info bar should hide it, so the channel name is no longer among the
        // texts.
        key(host, KeyEvent.KEYCODE_INFO);
        settle(500);
        assertFalse(texts(host.getCurrentActivity().getWindow().getDecorView()).contains("综合频道"));
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        settle(2000);
        shown = texts(host.getCurrentActivity().getWindow().getDecorView());
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        // The expected programme is asked of the data manager's EPG source for the channel the
        // station manager is playing. The test passes whatever that event's name is, as long as
        // the guide shows it.
        String present = live.getDataManager().getEpgSource().getPresentEvent(live.getStationManager().getPlayChannel()).getName();
        assertTrue(present + " in " + shown, shown.contains(present));
        controller.pause().stop().destroy();
    }
}
