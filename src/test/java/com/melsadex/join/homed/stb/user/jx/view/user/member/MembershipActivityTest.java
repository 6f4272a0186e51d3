/*
 * Checks the home member list page against a local HTTP server that answers only the user list
 * call, with two users. The server starts before each test and stops after it, and the app is
 * aimed at it through HomedConf.HOST_ACCESS. The test starts the page the way the app does, builds
 * the HostActivity from the recorded intent, and then polls the visible texts until the list
 * appears.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.member;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.ShadowHostActivityGroup;
import com.melsadex.join.homed.stb.ShadowSdkSandboxActivityAuthority;
import com.melsadex.join.homed.stb.StbApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp",
        shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowHostActivityGroup.class})
public class MembershipActivityTest {
    private HttpServer server;

    @Before
    public void startHomed() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // host address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/account/user/get_list", ex -> {
            // show_name picks the label: dad has 2 and is expected as his nick_name Papa, while
            // kid has 1 and is expected as his user_name kid, so Junior must not appear.
            byte[] body = ("{\"ret\":0,\"user_list\":[{\"user_id\":11,\"user_name\":\"dad\",\"nick_name\":\"Papa\",\"show_name\":2},"
                    + "{\"user_id\":12,\"user_name\":\"kid\",\"nick_name\":\"Junior\",\"show_name\":1}]}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // HOST_ACCESS is set before HomedAPI.update runs, so update sees the stub's address.
        HomedConf.HOST_ACCESS = "http://127.0.0.1:" + server.getAddress().getPort();
        HomedAPI.update();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once and frees the port before the next test.
        server.stop(0);
    }

    @Test
    public void theMemberPageShowsTheMembersOfTheHome() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MembershipActivity.startActivity(from);
        Intent entry = shadowOf(from).getNextStartedActivity();
        HostActivity host = Robolectric.buildActivity(HostActivity.class, entry).setup().get();
        List<String> texts = new ArrayList<>();
        // Runs for up to 10 s, 20 ms apart: each pass runs the queued main-thread work and
        // rebuilds the text list from scratch, and the loop stops once kid is shown.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !texts.contains("kid"); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            texts.clear();
            collect(host.getWindow().getDecorView(), texts);
        }
        assertTrue(host.getCurrentActivity() instanceof MembershipActivity);
        assertTrue(texts.toString(), texts.contains("Papa") && texts.contains("kid") && !texts.contains("Junior"));
    }

    // Walks the views depth-first in child order; a TextView counts only if isShown, which is
    // false when the view or any of its ancestors is hidden.
    static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
