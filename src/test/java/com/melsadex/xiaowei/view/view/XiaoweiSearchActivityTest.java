package com.melsadex.xiaowei.view.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.operator.VGateVoiceHandler;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A spoken search opens the voice search page, which shows what the search service finds for
 * the recognised title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class XiaoweiSearchActivityTest {

    @Test
    public void voiceSearchShowsTheFoundProgrammes() throws Exception {
        // the behaviour collector app is not installed: its service cannot be bound
        shadowOf(StbApp.sApp).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bs/", ex -> {
            String query = URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8");
            String name = query.replaceAll(".*[?&]name=([^&]*).*", "$1");
            byte[] body = ("{\"ret\":0,\"total\":1,\"list\":[{\"id\":7,\"type\":2,\"name\":\"" + name + " 全集\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String slave = HomedConf.HOST_SLAVE;
        HomedConf.HOST_SLAVE = "http://127.0.0.1:" + server.getAddress().getPort();
        HomedAPI.update();
        try {
            String result = "{\"skill_info\":{\"id\":\"8dab4796-fa37-1441-5aa5-db156440700d\"},\"response_data\":"
                    + "{\"intentName\":\"Inf_search\",\"slots\":[{\"title\":\"西游记\"}]}}";
            VGateVoiceHandler.processCmd("{\"type\":\"responsed\",\"from\":\"xiaowei\",\"result\":\"OK\",\"responsed\":{\"result\":"
                    + JSONObject.quote(result) + "}}");
            shadowOf(Looper.getMainLooper()).idle();

            HostActivity host = Robolectric.buildActivity(HostActivity.class,
                    shadowOf(StbApp.sApp).getNextStartedActivity()).setup().get();
            XiaoweiSearchActivity page = (XiaoweiSearchActivity) host.getCurrentActivity();
            for (int i = 0; i < 1000 && page.listData == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, page.listData.size());
            assertEquals("西游记 全集", page.listData.get(0).name);
            assertTrue(page.keyWords.contains("西游记"));
        } finally {
            HomedConf.HOST_SLAVE = slave;
            HomedAPI.update();
            server.stop(0);
        }
    }
}
