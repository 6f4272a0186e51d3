package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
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

    private View inflate(int layout) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.setTheme(R.style.StbOneAppTheme);
        return LayoutInflater.from(ctx).inflate(layout, null);
    }

    /** The user centre hosts (user.jx.UserActivity, user.CommonActivity): title, page, label menu, fragment container. */
    @Test
    public void userCentreHosts() {
        for (int layout : new int[]{R.layout.user_activity_main, R.layout.user_activity_main2}) {
            View v = inflate(layout);
            assertTrue(v.findViewById(R.id.user_activity_tv_title) instanceof TextView);
            assertTrue(v.findViewById(R.id.user_activity_fl_content_page) instanceof TextView);
            assertTrue(v.findViewById(R.id.user_activity_grid_label_list) instanceof WeightGridLayout);
            assertTrue(v.findViewById(R.id.user_activity_fl_content_layout) instanceof ViewGroup);
        }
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
}
