/*
 * Seeds StbApp.root with a two-child column tree parsed by HomedDataManager.gson, starts
 * VideoPortalActivity and runs the main looper. It then checks that the data provider holds both
 * children as root items and that the fragment under navId is visible.
 */
package com.melsadex.join.homed.stb.videoportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Client "video_portal" shows its navigation over the column tree.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class VideoPortalActivityTest {

    @Test
    public void showsTheNavigationOverTheColumns() {
        // The tree is set before the activity is built, and its two children, ids 10 and 11, are
        // what the size check of 2 counts.
        StbApp.root = HomedDataManager.gson.fromJson("{\"id\":1,\"name\":\"root\",\"children\":["
                + "{\"id\":10,\"name\":\"movies\"},{\"id\":11,\"name\":\"series\"}]}", ProgramType.class);
        VideoPortalActivity act = Robolectric.buildActivity(VideoPortalActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, act.dataProvider.rootTreeItemList.size());
        assertTrue(act.getFragmentHelper().isFragmentVisible(act.navId));
    }
}
