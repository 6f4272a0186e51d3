/*
 * Opens the VOD player through HostActivity with VodDataSource as its data source and the vod_page
 * url of video 7002. Only vod/7002 must be played, the page's name must show, and the first button
 * in btn_wrap must carry its label. Clicking that button must add 7002 to the favorites of user
 * alice on the HomedStubServer.
 */
package com.melsadex.join.homed.stb.component;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.ui.ext.R;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.List;

/**
 * A server-described programme page opened in the player: it plays the page's item, its details
 * are built from the page, and its button runs the action the page gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServerPageTest {

    @Test
    public void thePageShowsItsDetailsAndItsButtonRunsItsAction() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        // Creates the lazily loaded application only after the server is pointed at.
        RuntimeEnvironment.getApplication();
        // Taken before the player opens and checked after four seconds of settling.
        List<String> played = playedStreams(5000);
        // The data source is named by its class name and loads the page from the relative url.
        Activity player = Robolectric.buildActivity(HostActivity.class, EntryRouter.getVodPlayer()
                .putExtra("ds_cls", VodDataSource.class.getName()).putExtra("url", "/component/vod_page?videoid=7002").putExtra("show_details", true))
                .setup().get().getCurrentActivity();
        settle(4000);
        assertEquals(Arrays.asList("vod/7002"), played);
        assertEquals("长城守望", ((TextView) player.findViewById(R.id.vod_name)).getText().toString());
        TextView fav = (TextView) ((ViewGroup) player.findViewById(R.id.btn_wrap)).getChildAt(0);
        assertEquals("收藏", fav.getText().toString());
        fav.performClick();
        settle(1000);
        // The id is 7002L because favorites holds long ids.
        assertTrue(stub.getData().userByName("alice").favorites.contains(7002L));
    }
}
