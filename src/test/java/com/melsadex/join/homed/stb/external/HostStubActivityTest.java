/*
 * Checks both ways a host stub loads an activity the manifest lacks. HostStubActivityA takes a
 * class name in "_class_". HostStubActivityB takes a "_dex_" url, served here by a local
 * HttpServer that answers with the JSON description and the dex file it names. In both cases the
 * current activity must be an AppListActivity.
 */
package com.melsadex.join.homed.stb.external;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.melsadex.android.util.HashUtils;

import com.melsadex.join.homed.stb.DexManagerTest;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.app.AppListActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;

/**
 * A host stub runs an activity that the manifest does not declare, named by "_class_" or as the
 * entry of a "_dex_" plug-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class HostStubActivityTest {

    @Test
    public void anUndeclaredActivityRunsInsideTheStub() throws Exception {
        HostStubActivityA byClass = Robolectric.buildActivity(HostStubActivityA.class,
                new Intent().putExtra("_class_", AppListActivity.class.getName())).setup().get();
        assertTrue(byClass.getCurrentActivity() instanceof AppListActivity);

        // The md5 in the description is computed from this same string, which the .dex path
        // returns, so the downloaded file matches it.
        String dex = "dex\n035 grid";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Any path ending in .dex gets the dex body; every other path gets the JSON naming
            // grid.dex and AppListActivity as the entry.
            byte[] body = (ex.getRequestURI().getPath().endsWith(".dex") ? dex : "{\"status\":0,\"id\":\"grid\",\"file\":\"grid.dex\","
                    + "\"entry\":\"" + AppListActivity.class.getName() + "\",\"md5\":\"" + HashUtils.calculateMD5(dex) + "\"}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            HostStubActivityB byDex = Robolectric.buildActivity(HostStubActivityB.class, new Intent().putExtra("_dex_",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/grid.json")).setup().get();
            // The plug-in is loaded after setup returns, so the test polls until the stub has a
            // current activity.
            DexManagerTest.waitFor(() -> byDex.getCurrentActivity() != null);
            assertTrue(byDex.getCurrentActivity() instanceof AppListActivity);
        } finally {
            // Stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
