/*
 * Checks that each screen layout inflates under the class-level TV configuration and that every
 * view id the screens look up is present with the class they cast it to. Each test inflates a
 * layout through the shared inflate helper, then runs instanceof checks with findViewById. The
 * portal test also checks views found inside their wraps and the kind of layout params certain
 * views carry.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.support.v4.view.ViewPager2;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.ScrollTextViewX;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.homed.stbportal.ui.TitleWrapper;
import com.melsadex.join.homed.stbportal.ui.TopTitleWidget;
import com.melsadex.join.mediaplayer.VideoSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each screen's layout inflates and holds the views its code looks up, of the classes the code casts them to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1280dp-h720dp-television")
public class ScreenLayoutsTest {

    /**
     * Returns the root of the layout, inflated without a parent against the app theme; a missing
     * id or wrong class then shows up as a failed instanceof check, and a layout that cannot
     * inflate throws.
     */
    private View inflate(int layout) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The theme is set before inflating, because styled attributes in the layouts resolve
        // against the context's theme.
        ctx.setTheme(R.style.StbOneAppTheme);
        // With a null root nothing is attached and the returned root gets no layout params of its
        // own. Params are checked only on descendants, whose params their parent makes.
        return LayoutInflater.from(ctx).inflate(layout, null);
    }

    /** The user centre hosts (user.jx.UserActivity, user.CommonActivity): title, page, label menu, fragment container. */
    @Test
    public void userCentreHosts() {
        // Both host layouts must offer the same four ids, since either one can back the user
        // centre screen.
        for (int layout : new int[]{R.layout.user_activity_main, R.layout.user_activity_main2}) {
            View v = inflate(layout);
            assertTrue(v.findViewById(R.id.user_activity_tv_title) instanceof TextView);
            // Despite its name, the page id must be a TextView and not a container.
            assertTrue(v.findViewById(R.id.user_activity_fl_content_page) instanceof TextView);
            assertTrue(v.findViewById(R.id.user_activity_grid_label_list) instanceof WeightGridLayout);
            // Any ViewGroup passes here, because fragments are only added into it.
            assertTrue(v.findViewById(R.id.user_activity_fl_content_layout) instanceof ViewGroup);
        }
    }

    /** The cards of the old user centre that show portals and styles (CommonFragment_12) and icons (CommonFragment_11). */
    @Test
    public void userCentreGridCards() {
        View v = inflate(R.layout.user_fragment_common_12);
        assertTrue(v.findViewById(R.id.img_style) instanceof ImageView);
        assertTrue(v.findViewById(R.id.grid_style) instanceof WeightGridLayout);
        assertTrue(v.findViewById(R.id.sr_layout) instanceof SelectorRelativeLayout);
        assertTrue(v.findViewById(R.id.rl_bottom_bg) instanceof RelativeLayout);
        assertTrue(v.findViewById(R.id.no_data) instanceof TextView);
        // The same variable is reused for the second card. Its lookups are separate, though
        // sr_layout shares its id with the first card.
        v = inflate(R.layout.user_fragment_common_11);
        assertTrue(v.findViewById(R.id.sr_layout) instanceof SelectorRelativeLayout);
        assertTrue(v.findViewById(R.id.grid_user_icon) instanceof WeightGridLayout);
        assertTrue(v.findViewById(R.id.current_page_tv) instanceof TextView);
        assertTrue(v.findViewById(R.id.total_page_tv) instanceof TextView);
        assertTrue(v.findViewById(R.id.user_icon_type_tv) instanceof TextView);
    }

    /** The live player (LiveForHomedActivity): the video, the station frame, the two UI levels and the background ad. */
    @Test
    public void livePlayer() {
        View v = inflate(R.layout.live_activity_live);
        assertTrue(v.findViewById(R.id.video) instanceof VideoSurface);
        assertTrue(v.findViewById(R.id.frame) instanceof ViewGroup);
        assertTrue(v.findViewById(R.id.first_level) instanceof ViewGroup);
        assertTrue(v.findViewById(R.id.second_level) instanceof ViewGroup);
        assertTrue(v.findViewById(R.id.broadcast_ad) instanceof ImgAdView2);
    }

    /** The home portal (stbportal.MainActivity.initViews), under the parents whose RelativeLayout rules it sets. */
    @Test
    public void portalMain() {
        View v = inflate(R.layout.portal_activity_main);
        // The root itself is the selector layout, so it is checked directly rather than looked up.
        assertTrue(v instanceof SelectorRelativeLayout);
        assertTrue(v.findViewById(R.id.title_widget) instanceof TopTitleWidget);
        assertTrue(v.findViewById(R.id.bg_img) instanceof BgImgView);
        assertTrue(v.findViewById(R.id.title_wrap) instanceof TitleWrapper);
        assertTrue(v.findViewById(R.id.title) instanceof ViewPager2);
        assertTrue(v.findViewById(R.id.content) instanceof ViewPager2);
        assertTrue(v.findViewById(R.id.scroll_msg) instanceof ScrollTextViewX);
        assertTrue(v.findViewById(R.id.logo) instanceof ImageView);
        // The next lookups go through these three wraps, so they pass only when each view sits
        // inside its own wrap and not just anywhere in the layout.
        View top = v.findViewById(R.id.top_wrap), right = v.findViewById(R.id.right_wrap), btns = v.findViewById(R.id.btn_line);
        assertTrue(top.findViewById(R.id.user_list) instanceof FlowAdapterLayout);
        assertTrue(top.findViewById(R.id.btn_uname) instanceof Button);
        assertTrue(top.findViewById(R.id.btn_upic) instanceof ImageView);
        assertTrue(right.findViewById(R.id.weather) instanceof TextView);
        assertTrue(right.findViewById(R.id.time) instanceof TextView);
        assertTrue(right.findViewById(R.id.net_state) instanceof ImageView);
        assertTrue(right.findViewById(R.id.rank_icon) instanceof ImageView);
        // All three portal buttons sit in the button line and must be Buttons.
        for (int id : new int[]{R.id.btn_search, R.id.btn_settings, R.id.btn_user_center}) {
            assertTrue(btns.findViewById(id) instanceof Button);
        }
        // the activity casts these views' (and the scroll message's wrap's) layout params to RelativeLayout's
        for (View x : new View[]{btns, v.findViewById(R.id.user_list), v.findViewById(R.id.right_layout),
                v.findViewById(R.id.top_shadow), (View) v.findViewById(R.id.scroll_msg).getParent()}) {
            // A descendant's params come from its parent's generateLayoutParams, so each pass also
            // shows that the view's parent is a RelativeLayout.
            assertTrue(x.getLayoutParams() instanceof RelativeLayout.LayoutParams);
        }
        // These three views are only required to exist; their class is not checked.
        assertTrue(v.findViewById(R.id.top_bg) != null && v.findViewById(R.id.ext_holder) != null
                && v.findViewById(R.id.scroll_msg_icon) != null);
    }
}
