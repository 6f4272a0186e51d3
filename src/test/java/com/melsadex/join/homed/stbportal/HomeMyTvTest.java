package com.melsadex.join.homed.stbportal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ui.widget.sd.LabelRecommendLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的电视 shows the user's own line from the server: after alice has watched a film, it lists it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeMyTvTest {

    @Test
    public void myTvListsTheFilmTheUserWatched() throws Exception {
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.home(3);
            app.settle(1000);
            assertTrue(texts(home).toString(), texts(home).contains("观看历史"));
            assertFalse(texts(home).contains("欢乐假期"));

            app.c.newIntent(EntryRouter.getVodPlayer().putExtra("id", "7003").putExtra("type", "2"));
            app.settle(3000);
            app.c.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
            home = app.home(3);
            for (int i = 0; i < 20 && !texts(home).contains("欢乐假期"); i++) {
                app.settle(200);
            }
            assertTrue(texts(home).toString(), texts(home).contains("欢乐假期"));
        } finally {
            app.stub.stop();
        }
    }

    /** The texts of My TV's line (the only label recommend line of the home). */
    private static List<String> texts(MainActivity home) {
        List<String> texts = new ArrayList<>();
        collect(home.contentLayout, texts, false);
        return texts;
    }

    private static void collect(View view, List<String> texts, boolean inMyTv) {
        inMyTv |= view instanceof LabelRecommendLine;
        if (inMyTv && view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, inMyTv);
            }
        }
    }
}
