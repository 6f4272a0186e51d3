/*
 * Opens the info bar's menu during live play and picks its third entry, 推荐. The test expects
 * RecommendFragment with the texts "相关推荐", "猜你喜欢", "新闻频道" and "财经频道", and a poster set on
 * R.id.recommend_poster. It does this twice: the first round backs out, through LiveInfoFragment,
 * to plain play, so the second opening starts from a fresh panel. In the second round, DOWN and OK
 * must tune "新闻频道".
 */
package com.melsadex.join.topway.homed.live.ui;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melsadex.join.homed.operator.ui.LiveInfoFragment;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.base.UIFragment;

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
 * 推荐 of the info bar's menu shows the channels related to the one playing, with their posters; OK plays one, and BACK from a fresh
 * panel goes back to the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RecommendFragmentTest {

    @Test
    public void theMenusRecommendationsPlayARelatedChannel() throws Exception {
        // Touch mode is off so DPAD keys move the focus through the menu and the panel.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        settle(3000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        // Round 0 opens the panel and backs out. Round 1 opens it again and leaves it up for the
        // play step after the loop.
        for (int round = 0; round < 2; round++) {
            key(host, KeyEvent.KEYCODE_MENU);
            settle(300);
            // From the first menu entry, two RIGHT presses reach the third, and OK opens it.
            key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
            key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
            key(host, KeyEvent.KEYCODE_DPAD_CENTER);
            settle(1500);
            UIFragment ui = live.getUIManager().getCurrentFragment();
            assertTrue(String.valueOf(ui), ui instanceof RecommendFragment);
            List<String> shown = texts(ui.getView());
            assertTrue(shown.toString(), shown.containsAll(List.of("相关推荐", "猜你喜欢", "新闻频道", "财经频道")));
            // A non-null drawable shows the poster image was loaded into the view, not only that
            // the view exists.
            assertTrue(((ImageView) ui.getView().findViewById(R.id.recommend_poster)).getDrawable() != null);
            if (round == 0) {
                // The first BACK from the fresh panel returns to the menu fragment. The second
                // closes that too before the next round.
                key(host, KeyEvent.KEYCODE_BACK);
                assertTrue(String.valueOf(live.getUIManager().getCurrentFragment()), live.getUIManager().getCurrentFragment() instanceof LiveInfoFragment);
                key(host, KeyEvent.KEYCODE_BACK);
                settle(500);
            }
        }
        // DOWN moves the focus from its start in the panel to the "新闻频道" entry, which OK then
        // plays.
        key(host, KeyEvent.KEYCODE_DPAD_DOWN);
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(2000);
        assertEquals("新闻频道", live.getStationManager().getPlayChannel().getChannelName());
        controller.pause().stop().destroy();
    }
}
