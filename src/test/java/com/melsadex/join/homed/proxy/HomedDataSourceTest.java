package com.melsadex.join.homed.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Homed stream source: a stream that asks for authorisation gets it on the same stream with the serial number
 * it gave; a refused stream does not open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomedDataSourceTest {
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private HttpServer server;

    private HomedDataSource.DataSpec spec(int status, String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            queries.add(ex.getRequestURI().getQuery());
            ex.getResponseHeaders().add(HomedHeadersUtils.K_AUTH_RADMON, "r4nd0m42");
            ex.getResponseHeaders().add(HomedHeadersUtils.K_AUTH_TIME, "0");
            ex.getResponseHeaders().add(HomedHeadersUtils.K_HTTP_SN, "77");
            ex.sendResponseHeaders(status, 188);
            ex.getResponseBody().write(new byte[188]);
            ex.close();
        });
        server.start();
        HomedDataSource.DataSpec spec = new HomedDataSource.DataSpec();
        spec.uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return spec;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aStreamAskingForAuthorisationGetsIt() throws Exception {
        HomedDataSource source = new HomedDataSource();
        source.open(spec(200, "/vod/1.ts?playtoken=P1"));
        for (int i = 0; i < 40 && queries.size() < 2; i++) {
            Thread.sleep(50);
        }
        String auth = queries.get(1);
        assertTrue(auth, auth.matches("playtoken=P1&authtoken=[0-9a-f]{32}&httpsn=77"));
        source.close();
    }

    @Test
    public void aRefusedStreamDoesNotOpen() throws Exception {
        try {
            new HomedDataSource().open(spec(403, "/vod/1.ts?playtoken=P1"));
            fail();
        } catch (IOException expected) {
            assertEquals(1, queries.size());
        }
    }
}
