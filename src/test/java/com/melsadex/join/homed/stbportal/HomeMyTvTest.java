package com.melsadex.join.homed.stbportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ui.widget.FavoriteLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.sd.LabelRecommendLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的电视 shows the user's own lines from the server: after alice has watched a film, it lists it; after she
 * favourited one, its favourites line shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeMyTvTest {

    @Test
    public void myTvListsTheFilmTheUserWatched() throws Exception {
        // streams play, for ten minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.settledHome(3);
            assertTrue(texts(home).toString(), texts(home).contains("观看历史"));
            assertFalse(texts(home).contains("欢乐假期"));

            app.c.newIntent(EntryRouter.getVodPlayer().putExtra("id", "7003").putExtra("type", "2"));
            // the player tells the server where she is after its first ten seconds of play
            for (int i = 0; i < 40 && !app.stub.getData().userByName("alice").history.containsKey(7003L); i++) {
                app.settle(1000);
            }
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

    /**
     * After alice favourited a film (its details page's 收藏, here on the server), My TV's favourites line shows it
     * when she comes back to the home: its poster cell laid out, beside the cell that opens all favourites.
     */
    @Test
    public void myTvListsTheFilmTheUserFavourited() throws Exception {
        PortalHost app = new PortalHost();
        try {
            MainActivity home = app.settledHome(3);
            FavoriteLine line = find(home.contentLayout, FavoriteLine.class);
            assertNotNull("no favourites line", line);
            assertEquals("我的收藏", line.lineEntry.title);

            app.stub.getData().userByName("alice").favorites.add(0, 7001L);
            app.c.newIntent(EntryRouter.getVodPlayer().putExtra("id", "7001").putExtra("type", "2"));
            app.settle(2000);
            app.c.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
            home = app.home(3);
            View poster = null;
            for (int i = 0; i < 20 && poster == null; i++) {
                app.settle(200);
                line = find(home.contentLayout, FavoriteLine.class);
                poster = line == null ? null : cellOf(line, "星际远航");
            }
            assertNotNull("星际远航 not in the favourites line", poster);
            assertTrue(poster.getWidth() + "x" + poster.getHeight(), poster.getWidth() > 100 && poster.getHeight() > 100);
            View all = cellOf(line, "全部");
            assertNotNull(all);
            assertTrue(all.getWidth() + "x" + all.getHeight(), all.getWidth() > 0 && all.getHeight() > 0);
        } finally {
            app.stub.stop();
        }
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The cell of the line that shows the programme (or action) of the name. */
    private static View cellOf(View v, String name) {
        if (v.getTag() instanceof ItemHolder && ((ItemHolder) v.getTag()).data != null
                && name.equals(((ItemHolder) v.getTag()).data.name)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = cellOf(((ViewGroup) v).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
