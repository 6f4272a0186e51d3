/*
 * Starts HttpProxy, sends an HTTP request to its proxy URL from a background task, and waits for
 * the request to appear in pendingMap. It then checks how the path and query were parsed, answers
 * through IPNBridge.notifyProxyResp, and expects the background request to receive that status and
 * body. The request blocks until the bridge answers, so it runs in a CompletableFuture while the
 * test thread plays the JS side.
 */
package com.melsadex.join.rn;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;
import com.melsadex.join.rn.api.IPNBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A Homed request to the local proxy is handed to the JS fetch service and answered with what
 * the JS side returns through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpProxyTest {

    @Test
    public void requestIsAnsweredThroughTheJsBridge() throws Exception {
        // a device gives every app its native library folder; Robolectric leaves it unset
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        HttpProxy proxy = new HttpProxy();
        // init returns 0 on success.
        assertEquals(0, proxy.init("proxy?task=fetch", "homed.example"));
        String url = proxy.getProxyUrl("http://slave.homed.example") + "/media/channel/get_list?pageidx=1";
        // Any exception is turned into its text, so the final assertion shows what went wrong
        // instead of the future failing.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                return conn.getResponseCode() + " " + new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return e.toString();
            }
        });
        // Waits up to 3000 turns of 10 ms, about 30 seconds, for the proxy to register the
        // request.
        for (int i = 0; i < 3000 && proxy.pendingMap.isEmpty(); i++) {
            Thread.sleep(10);
        }
        HttpProxy.RequestData request = proxy.pendingMap.values().iterator().next();
        // The proxy is expected to put "/homed" before the request path and to move the query into
        // params.
        assertEquals("/homed/media/channel/get_list", request.uri);
        assertEquals("1", request.params.get("pageidx"));

        new IPNBridge(new ReactApplicationContext(RuntimeEnvironment.getApplication()))
                .notifyProxyResp(request.id, 200, "200 OK", "application/json", "{\"ret\":0}");
        // The reply is expected to be the status code, a space, then the body, read within ten
        // seconds.
        assertEquals("200 {\"ret\":0}", answer.get(10, TimeUnit.SECONDS));
    }
}
