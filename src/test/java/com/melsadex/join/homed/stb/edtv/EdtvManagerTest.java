package com.melsadex.join.homed.stb.edtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemProperties;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.edtv.OttoEdtvSceneEvent;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CoreDataManager;
import com.melsadex.join.homed.stb.DexManagerTest;
import com.melsadex.join.homed.stb.StbApp;
import com.sun.net.httpserver.HttpServer;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * Entering a live channel asks the EDTV server for that channel's interactions and shows the one
 * that is on now in its web dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EdtvManagerTest {

    @Test
    public void aChannelsInteractionIsShownWhileItIsOn() throws Exception {
        HttpServer edtv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + edtv.getAddress().getPort();
        edtv.createContext("/EDTV/", ex -> {
            String q = ex.getRequestURI().getQuery();
            long now = System.currentTimeMillis() / 1000;
            String json = ex.getRequestURI().getPath().endsWith("get_interaction")
                    ? (q.contains("scene=3") && q.contains("targetid=4201") ? "{\"ret\":0,\"relation_list\":[{\"interaction_id\":9,"
                    + "\"relation_id\":3,\"title\":\"vote\",\"priority\":1,\"timetype\":1,\"starttime\":" + (now - 60) + ",\"endtime\":"
                    + (now + 600) + ",\"display\":{\"showtimes\":1,\"interval\":60,\"displaytimes\":1}}]}" : "{\"ret\":0,\"relation_list\":[]}")
                    : "{\"ret\":0,\"template_url\":\"" + base + "/vote/\"}";
            byte[] body = json.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        edtv.start();
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        try {
            RuntimeEnvironment.getApplication();
            // a sandbox that an earlier test started keeps the hosts it read first
            stub.pointApp();
            SystemProperties.set("persist.sys.homed.edtv", base);
            HomedAPI.update();
            CoreDataManager.sMe.loadCachedData();
            DexManagerTest.waitFor(StbApp::isLogin);

            OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(3, 1, "4201"));
            ShadowLooper.idleMainLooper(BusinessConfig.sEdtvSceneEnterRequestDelay, TimeUnit.MILLISECONDS);
            // the answers come back on the main looper at any time, and the info is asked for 5 s after the list
            DexManagerTest.waitFor(() -> {
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                return EdtvManager.getCurrentEdtvDialog() != null;
            });

            EdtvDialog shown = EdtvManager.getCurrentEdtvDialog();
            assertTrue(shown.isShowing());
            assertEquals(9, shown.interaction.interaction_id);
            assertEquals(base + "/vote/template/index_stb.html", shadowOf(shown.mWebView).getLastLoadedUrl());
        } finally {
            stub.stop();
            edtv.stop(0);
        }
    }
}
