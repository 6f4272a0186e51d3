package com.melsadex.join.homed.operator.usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemProperties;
import android.view.View;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * "dongle_rom_list" lists the ROM versions the cloud offers; picking one opens the firmware page for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DongleRomListFragmentTest {

    @Test
    public void pickedVersionOpensTheFirmwarePage() throws Exception {
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] list = ("{\"reply\":\"ok\",\"result\":[{\"release_id\":\"r7\",\"version\":\"3.1.0\",\"version_note\":\"rc fix\","
                + "\"file\":\"http://127.0.0.1/rom.img\",\"md5\":\"0123456789abcdef0123456789abcdef\"}]}").getBytes(StandardCharsets.UTF_8);
        cloud.createContext("/s/todolist/idongle/v1/getidongleromlist", ex -> {
            ex.sendResponseHeaders(200, list.length);
            ex.getResponseBody().write(list);
            ex.close();
        });
        cloud.start();
        try {
            SystemProperties.set("persist.sys.ipanel.cloud_host_secure", "http://127.0.0.1:" + cloud.getAddress().getPort());
            RuntimeEnvironment.getApplication();
            Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry("dongle_rom_list")).setup();
            View root = StbApp.sApp.getCurrentActivity().getWindow().getDecorView();
            ArrayList<View> found = new ArrayList<>();
            for (int i = 0; i < 300 && found.isEmpty(); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
                root.findViewsWithText(found, "3.1.0  rc fix", View.FIND_VIEWS_WITH_TEXT);
            }
            assertEquals(1, found.size());
            View item = found.get(0);
            while (!item.isClickable()) item = (View) item.getParent();
            shadowOf(StbApp.sApp).clearNextStartedActivities();
            item.performClick();
            Intent upgrade = shadowOf(StbApp.sApp).getNextStartedActivity();
            assertEquals("dongle_upgrade", upgrade.getStringExtra("_target_"));
            assertEquals("r7", upgrade.getStringExtra("release_id"));
            assertEquals("3.1.0", upgrade.getStringExtra("ver"));
        } finally {
            cloud.stop(0);
        }
    }
}
