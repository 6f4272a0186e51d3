package com.melsadex.join.homed.operator.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melsadex.join.homed.stb.StbApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The TV todo list as the cloud answers it: a component whose download does not match its hash
 * is not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class DongleUpgradeApiTest {

    @Test
    public void componentWithWrongHashIsNotInstalled() throws Exception {
        List<String> served = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] todo = ("{\"reply\":\"ok\",\"txid\":\"tx1\",\"result\":[{\"todo\":\"update_app_component\",\"id\":\"cmp\","
                + "\"release_id\":\"r2\",\"url\":\"" + base + "/cmp.zip\",\"md5\":\"0123456789abcdef0123456789abcdef\"}]}")
                .getBytes(StandardCharsets.UTF_8);
        byte[] zip = zip();
        server.createContext("/", ex -> {
            served.add(ex.getRequestURI().getPath());
            byte[] body = ex.getRequestURI().getPath().endsWith(".zip") ? zip : todo;
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            shadowOf(Looper.getMainLooper()).idle();
            DongleUpgradeApi.sMe.new TodoContext(new DongleUpgradeApi.TVTodoRequest(), DongleManager.sMe.getTodoWorker(0))
                    .redirect(base + "/s/todolist/tvmiddleware/v1");
            for (int i = 0; i < 500 && (DongleManager.sMe.lastTodoState == null || DongleManager.sMe.lastTodoState.idx < 1); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("tx1", DongleManager.sMe.lastTodoState.txid);
            assertEquals("/cmp.zip", served.get(served.size() - 1));
            File staged = new File(StbApp.sApp.getFilesDir(), "app_patch/20000");
            assertFalse(new File(staged, "dex/a.dex").exists());
            assertFalse(new File(staged, "release_loading.json").exists());
        } finally {
            server.stop(0);
        }
    }

    static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("a.dex"));
            out.write(1);
            out.putNextEntry(new ZipEntry("module.loading"));
            out.write("{\"cmp\":{\"id\":\"r2\",\"api\":\"1\",\"files\":[\"a.dex\"]}}".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
