/*
 * Starts the stub media server, opens the host activity's details entry with a film that carries
 * only its id, type, name and director, and lets the page load. It then checks that the hosted
 * page is ProgramDetailActivity2 and that it shows the name, the director label and the director,
 * plus a longer text that contains the name, which only the server's data can supply.
 */
package com.melsadex.join.homed.detail2;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.Serializable;
import java.util.List;

/** "details" of a film completes it from the media server: its name, director, actors and introduction. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProgramDetailActivity2Test {

    @Test
    public void showsTheFilmsDetails() throws Exception {
        HomedStubServer.startAndPointApp();
        // Declaring the collector action unbindable makes binding to it fail, as on a box without
        // that service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        Program film = new Program();
        film.id = 7001;
        film.type = 2;
        film.name = "星际远航";
        film.director = "陈导";
        HostActivity host = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getHostedEntry(HostActivity.ID_DETAILS).putExtra("program", (Serializable) film)).setup().get();
        // Gives the page's loading from the stub server time to finish before the views are read.
        settle(3000);
        List<String> shown = texts(host.getCurrentActivity().getWindow().getDecorView());
        // The name has four characters, so a text holding it and longer than six is more than the
        // bare title passed in.
        assertTrue(shown.toString(), host.getCurrentActivity() instanceof ProgramDetailActivity2
                && shown.containsAll(List.of("星际远航", "导演", "陈导")) && shown.stream().anyMatch(t -> t.contains("星际远航") && t.length() > 6));
    }
}
