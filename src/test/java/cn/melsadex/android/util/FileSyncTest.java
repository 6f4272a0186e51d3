/*
 * Serves theme.json from a local server whose body the test can change and leaves missing.json
 * unserved, so its download fails. It runs three blocking syncs of both URLs into one folder.
 * Listeners record each update or failure by path. After the main looper is idled, the list shows
 * that the second, unchanged download was not reported and the changed third one was, and the
 * first file holds the latest body.
 */
package cn.melsadex.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * URLs are kept in sync with files of a folder: a changed file is replaced and reported, an
 * unchanged one is left, a failed one is reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileSyncTest {
    /**
     * Volatile because the server thread reads it while the test thread changes it.
     */
    volatile String theme = "{\"version\":1}";

    @Test
    public void onlyChangedFilesAreReplacedAndReported() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/theme.json", ex -> {
            byte[] body = theme.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "theme");
        folder.mkdirs();
        // Files follow the order of the URLs given here, so getFile(0) below is theme.json's.
        FileSync sync = new FileSync(folder, base + "/theme.json", base + "/missing.json");
        List<String> events = new ArrayList<>();
        // Cutting off the base leaves only the path, whatever port the server took.
        sync.setListener(src -> events.add("updated " + src.substring(base.length())));
        sync.setOnFileFailedListener(src -> events.add("failed " + src.substring(base.length())));
        try {
            sync.syncSync();
            // The same body comes back, so theme.json is not reported again, while missing.json
            // fails again.
            sync.syncSync();
            theme = "{\"version\":2}";
            sync.syncSync();
        } finally {
            server.stop(0);
        }
        // Runs any report posted to the main looper before the list is checked.
        ShadowLooper.idleMainLooper();

        assertEquals("[updated /theme.json, failed /missing.json, failed /missing.json, updated /theme.json, failed /missing.json]",
                events.toString());
        assertEquals("{\"version\":2}", new String(Files.readAllBytes(sync.getFile(0).toPath()), "UTF-8"));
    }
}
