/*
 * Runs ActionHelper on buttons parsed from a minimal vod_page JSON, with a plain Activity as the
 * page. A function action named finish must leave the page finishing. A url action goes to a local
 * HttpServer whose /fav answer carries an update_item. The test waits on the main looper for that
 * reply, applies the item to the button, and checks the button's texts by state and its next url.
 * The server is created before each test and stopped after it.
 */
package com.melsadex.join.homed.stb.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.component.ds.Button;
import com.melsadex.join.homed.stb.component.ds.InputResponse;
import com.melsadex.join.homed.stb.component.ds.VodPage;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The click_action of a button of a server-described page, as the details page runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
public class ActionHelperTest {
    HttpServer server;
    String host;
    Activity page;

    @Before
    public void setUp() throws Exception {
        // Port 0 on loopback lets the system pick a free port; host then holds the resulting base
        // url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fav", ex -> {
            // The answer gives a text for the normal and for the selected-focused state, plus a
            // click_action that replaces /fav with /unfav.
            byte[] body = ("{\"ret\":0,\"update_item\":{\"normal\":{\"text\":\"收藏\"},"
                    + "\"select_focus\":{\"text\":\"已收藏\"},\"click_action\":{\"url\":\"/unfav\"}}}").getBytes("UTF-8");
            // The length sent is the byte count of the UTF-8 body, which differs from its char
            // count for these texts.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Wraps one button JSON in the smallest vod_page that gson maps to VodPage, so the button sits
     * at details.top.buttons index 0.
     */
    VodPage pageWith(String button) {
        return DataHelper.gson.fromJson("{\"type\":\"vod_page\",\"item\":{\"id\":\"1\"},\"details\":{\"type\":\"details\","
                + "\"top\":{\"type\":\"details_top\",\"buttons\":[" + button + "]}}}", VodPage.class);
    }

    @Test
    public void aFunctionActionRunsOnThePage() {
        Button finish = pageWith("{\"click_action\":{\"function\":{\"func_name\":\"finish\"}}}").details.top.buttons.get(0);
        // A function action acts on the page it is given; here finish is called on it.
        ActionHelper.run(page, finish.click_action, ServiceHelper.createOneHelper());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aServerActionAnswersTheButtonToShowNext() {
        Button fav = pageWith("{\"click_action\":{\"url\":\"" + host + "/fav\"}}").details.top.buttons.get(0);
        final AtomicReference<InputResponse<Button>> got = new AtomicReference<>();
        // The callback keeps only the response; its success flag is not checked.
        ActionHelper.run(page, fav.click_action, ServiceHelper.createOneHelper(), Button.class,
                (success, response) -> got.set(response));
        // Idles the main looper and yields until the callback has set got or ten seconds pass; on
        // a timeout got stays null and the next line throws.
        long end = System.currentTimeMillis() + 10000;
        while (got.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        fav.updateValue(got.get().update_item);
        // getByState(true, true) picks the select_focus item and getByState(false, false) the
        // normal one.
        assertEquals("已收藏", fav.getByState(true, true).text);
        assertEquals("收藏", fav.getByState(false, false).text);
        assertEquals("/unfav", fav.click_action.url);
    }
}
