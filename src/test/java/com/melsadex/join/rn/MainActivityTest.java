/*
 * Two tests of the React page MainActivity. The first points the bundle URL at a local server that
 * answers 404 to every path. It then waits for the error dialog, checks it has a retry option, and
 * clicks exit, after which the page must be finishing. The second only creates and starts the page
 * and sends a DPAD_DOWN press and release; it passes if dispatching them throws nothing.
 */
package com.melsadex.join.rn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * The React app page offers to retry or leave when its bundle cannot be had; leaving closes it. Its views take the
 * remote's keys (the androidx view code they rest on reads its own R).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void bundleFailureOffersRetryAndExit() throws Exception {
        // Same native library folder setup as in HttpProxyTest.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        try {
            Intent intent = new Intent().putExtra("app_name", "shop").putExtra("bundle_id", "shop")
                    .putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/shop.bundle");
            // setup runs the activity up to resumed, which starts the bundle fetch that fails.
            MainActivity page = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            Dialog dlg = null;
            // Polls for up to 500 turns of 10 ms, idling the main looper each time. If no dialog
            // appears, dlg stays null and the next lookup throws.
            for (int i = 0; i < 500 && dlg == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                dlg = ShadowDialog.getLatestDialog();
            }
            ArrayList<View> exit = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches views whose text contains the given string, ignoring
            // case.
            dlg.getWindow().getDecorView().findViewsWithText(exit, "退出", View.FIND_VIEWS_WITH_TEXT);
            ArrayList<View> retry = new ArrayList<>();
            dlg.getWindow().getDecorView().findViewsWithText(retry, "重试", View.FIND_VIEWS_WITH_TEXT);
            assertTrue(!retry.isEmpty());
            exit.get(0).performClick();
            // Runs what the click posted before checking that the page is finishing.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(page.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void keysReachThePage() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // without its JS engine (a native library) the page is not resumed here; its views are in place once started
        MainActivity page = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("app_name", "demo")).create().start().get();
        // There is no assertion: the test passes if the page accepts the key down and key up
        // without throwing.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
    }
}
