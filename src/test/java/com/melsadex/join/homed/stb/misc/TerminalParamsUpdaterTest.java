/*
 * Runs a local JDK HTTP server that answers the terminal parameters request with version 7, points
 * the app's slave host at it, and triggers the updater twice. The first check must produce one
 * broadcast carrying the data object as JSON text. The second check sees the same version and must
 * add none. The helper counts only intents with the updater's action, so other broadcasts of the
 * app do not disturb the count.
 */
package com.melsadex.join.homed.stb.misc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.DexManagerTest;
import com.melsadex.join.homed.stb.StbApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * When the network is up, the terminal parameters of the server are fetched and broadcast to
 * other apps; the same version is not broadcast again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
public class TerminalParamsUpdaterTest {

    @Test
    public void newParametersAreBroadcastOnce() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back when building the
        // host URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/homed/terminal/get_parameters", ex -> {
            // Every request gets this same reply, so the second check sees version "7" again.
            byte[] body = "{\"ret\":0,\"version\":\"7\",\"updatetime\":0,\"data\":{\"periodofupdate\":60,\"volume\":30}}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            HomedConf.HOST_SLAVE = "http://127.0.0.1:" + server.getAddress().getPort();
            // The updater is enabled through the terminal.params option; the map is reset to null
            // in finally.
            BusinessConfig.sExtOptions = new HashMap<>(Collections.singletonMap("terminal.params", "1"));
            // The shared network state is forced to connected so the check is made as if the
            // network were up.
            StbApp.netState.connected = true;
            TerminalParamsUpdater.sMe.checkUpdate();
            // The fetch completes off the test's direct call, so the looper is idled and then
            // polled until the first broadcast is recorded.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            DexManagerTest.waitFor(() -> broadcasts().size() > 0);
            TerminalParamsUpdater.sMe.checkUpdate();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            // After the second check, a real sleep and another idle give any late broadcast time
            // to arrive before counting.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();

            List<Intent> sent = broadcasts();
            assertEquals(1, sent.size());
            assertEquals(30, new JSONObject(sent.get(0).getStringExtra("data")).getInt("volume"));
        } finally {
            server.stop(0);
            // Static options are reset so later tests in the sandbox do not run with the updater
            // enabled.
            BusinessConfig.sExtOptions = null;
        }
    }

    /**
     * Collects, in recorded order, the broadcasts the shadow application has sent, keeping only
     * those with the updater's action.
     */
    private static List<Intent> broadcasts() {
        List<Intent> list = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (TerminalParamsUpdater.ACTION.equals(i.getAction())) {
                list.add(i);
            }
        }
        return list;
    }
}
