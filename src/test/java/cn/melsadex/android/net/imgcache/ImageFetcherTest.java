/*
 * Runs image loads against a local HTTP server that serves one 20x10 PNG at /poster.png and a 404
 * for any other path, counting every request. A helper starts a load task and polls until its
 * listener reports a status, idling the main looper between polls so work posted there runs. The
 * tests check the bitmap set on the view and that a repeat load makes no second request. They also
 * check that clearing by URL returns the memory cache to its earlier size, that a missing image
 * ends in a failed status, and that a view keeps an image its cache could not hold.
 */
package cn.melsadex.android.net.imgcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** The loader fetches an image over HTTP, decodes it and sets it on the view on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageFetcherTest {
    private HttpServer server;
    /**
     * Incremented on the server thread and read on the test thread, hence the atomic type.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private String base;

    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/poster.png");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // the loader installs a process-wide disk cache under this test's files dir
        ResponseCache.setDefault(null);
    }

    private int load(ImageFetcher fetcher, String url, ImageView view) throws InterruptedException {
        // Integer.MIN_VALUE marks "no status yet"; the one-element array lets the lambda write it.
        final int[] status = {Integer.MIN_VALUE};
        BaseImageFetchTask task = fetcher.getBaseTask(url);
        task.setListener(s -> status[0] = s);
        fetcher.loadImage(task, view);
        // Up to 500 rounds of 10 ms gives a load about five seconds before the helper returns the
        // unchanged marker.
        for (int i = 0; i < 500 && status[0] == Integer.MIN_VALUE; i++) {
            Thread.sleep(10);
            // Robolectric runs work posted to the main looper only when it is idled, so each round
            // idles it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status[0];
    }

    @Test
    public void loadsIntoImageViewThenFromMemoryAndFailsOnMissingImage() throws Exception {
        ImageFetcher fetcher = SharedImageFetcher.getNewFetcher(RuntimeEnvironment.getApplication(), 1);
        // Read before any load, so it is the baseline the clear below must bring the cache back
        // to.
        long cached = SharedImageFetcher.getMemoryCacheSize();
        ImageView first = new ImageView(RuntimeEnvironment.getApplication());
        assertEquals(0, load(fetcher, base + "/poster.png", first));
        BitmapDrawable d = (BitmapDrawable) first.getDrawable();
        assertEquals(20, d.getBitmap().getWidth());
        assertEquals(10, d.getBitmap().getHeight());
        assertTrue(ImageWorker.isLoadedDrawable(d));

        // the decoded image is kept in memory: no second request
        ImageView second = new ImageView(RuntimeEnvironment.getApplication());
        assertEquals(0, load(fetcher, base + "/poster.png", second));
        // Two loads but one request: the second image came from memory.
        assertEquals(1, hits.get());

        // a task of other decoding parameters still drops every image of its url
        BaseImageFetchTask other = fetcher.getBaseTask(base + "/poster.png");
        other.setEnableGifLoading(true);
        fetcher.clearFromMemoryCache(other);
        // Equal to the size read before the first load, so the poster's bitmap was removed.
        assertEquals(cached, SharedImageFetcher.getMemoryCacheSize());

        ImageView missing = new ImageView(RuntimeEnvironment.getApplication());
        // The 404 ends in STATUS_FAILED, and the view is left without a loaded drawable.
        assertEquals(ImageWorker.STATUS_FAILED, load(fetcher, base + "/none.png", missing));
        assertFalse(ImageWorker.isLoadedDrawable(missing.getDrawable()));
        fetcher.stopFetcher();
    }

    @Test
    public void anImageTheMemoryCacheDropsAtOnceStaysInUseOnItsView() throws Exception {
        // the 20x10 image (800 bytes) outgrows a 100-byte cache as it is put in
        ImageFetcher fetcher = new ImageFetcher(RuntimeEnvironment.getApplication(), new ImageCache(100), 1);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // Status 0 and a loaded drawable show the bitmap reached the view even though the cache
        // could not keep it.
        assertEquals(0, load(fetcher, base + "/poster.png", view));
        assertTrue(ImageWorker.isLoadedDrawable(view.getDrawable()));
        fetcher.stopFetcher();
    }
}
