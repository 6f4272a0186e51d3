package com.melsadex.join.homed.operator.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsadex.join.homed.stb.StbApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A "report_tv_info" todo of the cloud: the system info is collected and posted to the url it
 * names.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoCollectManagerTest {

    @Test
    public void reportTodoPostsTheSystemInfo() throws Exception {
        BlockingQueue<String> posted = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", ex -> {
            posted.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
        try {
            DongleUpgradeApi.TodoEntry todo = new DongleUpgradeApi.TodoEntry();
            todo.todo = DongleUpgradeApi.OP_UPLOAD_INFO;
            todo.report_url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
            DongleManager.sMe.getTodoWorker(0).processTodos(DongleUpgradeApi.sMe.new TodoContext(null, null),
                    new DongleUpgradeApi.TodoEntry[]{todo});

            JSONObject info = new JSONObject(posted.poll(20, TimeUnit.SECONDS));
            String pkg = StbApp.sApp.getPackageName();
            assertEquals(pkg, info.getString("package_name"));
            assertTrue(info.getJSONObject("build").has("fingerprint"));
            assertTrue(info.getJSONArray("apps").toString().contains("\"package\":\"" + pkg + "\""));
        } finally {
            server.stop(0);
        }
    }
}
