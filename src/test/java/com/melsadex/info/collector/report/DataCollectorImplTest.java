/*
 * Starts a local HTTP server, points DataCollectorImpl at it through a proxied IConfig, and feeds
 * it two messages when only one message type is enabled for sending. After flush, the test waits
 * for the single request body and expects just the enabled message, wrapped by buildFullMessage.
 * The static config is set before init and reset afterwards.
 */
package com.melsadex.info.collector.report;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataCollectorImplTest {

    @Test
    public void collectedMessageIsPostedToCollectorServer() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the OS choose a free port; the collector URL below reads the chosen port
        // back from the server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/collect", ex -> {
            // Each request body is queued as UTF-8 text so the test thread can wait for it.
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 response with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            DataStrategy strategy = new DataStrategy();
            strategy.enable = 1;
            // Only type 0101 is in the send list, so the 0102 message below is expected never to
            // reach the server.
            strategy.sendArray = Collections.singletonList("0101");
            DataResource resource = new DataResource();
            resource.HMasterAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/collect";
            // The dynamic proxy answers three IConfig methods by name and returns null for every
            // other method.
            DataCollectorImpl.config = (IConfig) Proxy.newProxyInstance(IConfig.class.getClassLoader(),
                    new Class<?>[]{IConfig.class}, (p, m, a) -> {
                        switch (m.getName()) {
                            case "getDefaultDataStrategy": return strategy;
                            case "getDefaultDataResource": return resource;
                            // For the 0101 call the arguments are type, "2" and the body, giving
                            // "<[0101,2]><(ID,5)>".
                            case "buildFullMessage": return "<[" + a[0] + "," + a[1] + "]>" + a[2];
                            default: return null;
                        }
                    });
            DataCollectorImpl collector = new DataCollectorImpl();
            collector.init(RuntimeEnvironment.getApplication());
            collector.processNewMessage("0102", "1", "<(ID,7)>");
            collector.processNewMessage("0101", "2", "<(ID,5)>");
            collector.flush();

            // poll returns null after ten seconds without a request, which fails the assertion.
            assertEquals("<[0101,2]><(ID,5)>", received.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
            // The static config is reset so later tests don't see this proxy.
            DataCollectorImpl.config = null;
        }
    }
}
