/*
 * Runs LogReporter.updateLogConfig against a local HttpServer that HOST_CLOUD_SECURE is pointed
 * at. The handler queues each request body and answers with log level W and tag levels "Net=E".
 * The test checks the request's action, that the level reaches the static sLogLevel, and that the
 * config is written to logConfig.json in the app's files directory.
 */
package com.melsadex.join.homed.operator.log;

import static org.junit.Assert.assertEquals;

import com.melsadex.join.homed.operator.usb.DongleUpgradeApi;
import com.melsadex.join.homed.stb.StbApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The log service's config for the running release is kept and its level applied to the log
 * hook.
 */
@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {

    @Test
    public void logConfigOfTheReleaseIsKeptAndApplied() throws Exception {
        BlockingQueue<String> asked = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back below to build the host URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s/logger", ex -> {
            asked.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"reply\":\"ok\",\"result\":{\"log_level\":\"W\",\"tag_levels\":\"Net=E\"}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // HOST_CLOUD_SECURE is a shared static, so its value is kept here and restored in the
        // finally block.
        String cloud = DongleUpgradeApi.HOST_CLOUD_SECURE;
        DongleUpgradeApi.HOST_CLOUD_SECURE = "http://127.0.0.1:" + server.getAddress().getPort();
        // Cleared so the wait below ends only once this update has set a level.
        LogReporter.sLogLevel = null;
        try {
            LogReporter.updateLogConfig();
            // Blocks up to 10 s for the request; if none arrives poll returns null and building
            // the JSONObject fails the test.
            JSONObject request = new JSONObject(asked.poll(10, TimeUnit.SECONDS));
            assertEquals("get_log_config", request.getString("action"));
            // sLogLevel is set after the reply is handled on another thread, so the loop waits up
            // to 500 rounds of 10 ms, about 5 s.
            for (int i = 0; i < 500 && LogReporter.sLogLevel == null; i++) {
                Thread.sleep(10);
            }
            assertEquals("W", LogReporter.sLogLevel);
            File kept = new File(StbApp.sApp.getFilesDir(), "logConfig.json");
            // tag_levels is read back from the kept file rather than from memory, proving the
            // config was written.
            assertEquals("Net=E", new JSONObject(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8)).getString("tag_levels"));
        } finally {
            DongleUpgradeApi.HOST_CLOUD_SECURE = cloud;
            server.stop(0);
        }
    }
}
