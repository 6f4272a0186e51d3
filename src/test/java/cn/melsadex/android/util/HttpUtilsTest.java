/*
 * Serves a GBK-encoded body with a matching charset header at /news, and a 404 with a GBK error
 * body at any other path. It then makes three blocking GETs. The plain GET returns the decoded
 * body and the one that gets a 404 throws. With useErrorStream set, the request returns the error
 * text and records the status.
 */
package cn.melsadex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A blocking GET decodes the body in the charset the server names; an error status throws,
 * unless the caller asks for the error body.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtilsTest {

    @Test
    public void bodyInTheServersCharsetAndErrorsOnlyWhenAsked() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/news");
            // These bytes are not valid UTF-8 for the same text, so the first check passes only if
            // the header's charset is used.
            byte[] body = (found ? "新闻" : "no such page").getBytes("GBK");
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=GBK");
            ex.sendResponseHeaders(found ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("新闻", HttpUtils.syncGet(base + "/news"));
            try {
                HttpUtils.syncGet(base + "/old");
                fail();
            } catch (IOException expected) {
            }
            // The context carries options into the request and the response status back out.
            HttpUtils.RequestContext options = new HttpUtils.RequestContext();
            options.useErrorStream = true;
            // The null arguments leave those request options unset.
            assertEquals("no such page", HttpUtils.syncGet(options, base + "/old", null, null, null));
            // respStatus is filled in by the request itself.
            assertEquals(404, options.respStatus);
        } finally {
            server.stop(0);
        }
    }
}
