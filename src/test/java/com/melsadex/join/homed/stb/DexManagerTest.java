/*
 * Runs a local HttpServer on a free port that serves a plug-in descriptor JSON for any non-.dex
 * path and a small dex file for .dex paths. It then starts StubActivityA with a "_dex_" extra that
 * points at a descriptor. The descriptor carries the file's real MD5 only for paths beginning with
 * /good, so one page should show the plug-in fragment and the other should finish. The second test
 * holds back a descriptor with a latch until the page has been destroyed. waitFor pumps the main
 * looper while work on other threads completes, and other test classes reuse it.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import cn.melsadex.android.util.HashUtils;

import com.melsadex.join.homed.stb.stub.StubActivityA;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A stub page loads its plug-in from a "_dex_" app item: the file is downloaded and loaded only
 * when its MD5 matches the item's; otherwise the page closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class DexManagerTest {
    /**
     * setUp rebuilds the server and base for each test, so every test gets its own port.
     */
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        // Only the hash of these bytes matters here; the entry named in the descriptor is
        // android.app.Fragment, a framework class.
        byte[] dex = "dex\n035 plug-in".getBytes("UTF-8");
        File f = File.createTempFile("plugin", ".dex");
        Files.write(f.toPath(), dex);
        // The MD5 is taken from the same bytes the server returns, so a /good download matches.
        String md5 = HashUtils.calculateMD5(f);
        // Port 0 lets the OS pick a free port; base reads the chosen port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // For /good.json the id is the text between the slash and the first dot, "good"; every
            // other descriptor path gets the fixed MD5, which does not match the file.
            byte[] body = path.endsWith(".dex") ? dex : ("{\"status\":0,\"id\":\"" + path.substring(1, path.indexOf('.'))
                    + "\",\"file\":\"p.dex\",\"entry\":\"android.app.Fragment\",\"md5\":\""
                    + (path.startsWith("/good") ? md5 : "0123456789abcdef0123456789abcdef") + "\"}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void aPlugInIsLoadedOnlyWhenItsMd5Matches() {
        // android.app.Fragment is expected as the exact class of the fragment placed in
        // android.R.id.content.
        Activity good = Robolectric.buildActivity(StubActivityA.class, new Intent().putExtra("_dex_", base + "/good.json")).setup().get();
        waitFor(() -> good.getFragmentManager().findFragmentById(android.R.id.content) != null);
        Fragment plugin = good.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(Fragment.class, plugin.getClass());
        assertFalse(good.isFinishing());

        // /bad.json carries the fixed MD5, so this page is expected to finish instead of loading.
        Activity bad = Robolectric.buildActivity(StubActivityA.class, new Intent().putExtra("_dex_", base + "/bad.json")).setup().get();
        waitFor(bad::isFinishing);
        assertTrue(bad.isFinishing());
    }

    @Test
    public void aPageLeftWhileItsPlugInLoadsDoesNotCrash() throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        // HttpServer routes a request to the context with the longest matching path prefix, so
        // /late.json comes here and not to "/".
        server.createContext("/late.json", ex -> {
            try {
                // The wait is capped at 10 seconds, so if the test never counts down the server
                // thread does not hang.
                left.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // await clears the interrupt flag when it throws, so the flag is set again.
                Thread.currentThread().interrupt();
            }
            // This MD5 does not match either, so the page is expected to end up finishing whatever
            // happens.
            byte[] body = "{\"status\":0,\"id\":\"late\",\"file\":\"p.dex\",\"entry\":\"android.app.Fragment\",\"md5\":\"0123456789abcdef0123456789abcdef\"}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        ActivityController<StubActivityA> page = Robolectric.buildActivity(StubActivityA.class, new Intent()
                .putExtra("_dex_", base + "/late.json").putExtra("loading_msg", "loading")).setup();
        // The page goes through pause, stop and destroy before the descriptor is released, so the
        // reply reaches a destroyed page.
        page.pause().stop().destroy();
        left.countDown();
        // The test passes if isFinishing becomes true and the late reply raises no exception.
        waitFor(page.get()::isFinishing);
        assertTrue(page.get().isFinishing());
    }

    /**
     * Polls done for up to 10 seconds and idles the main looper on each pass so posted callbacks
     * run; it returns silently on timeout, so callers assert afterwards.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }
}
