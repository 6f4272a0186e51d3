/*
 * Builds a zip holding one bundle file and serves it, with a JSON reply, from a local HTTP server
 * on a free port. The first test points CloudApi.HOST_CLOUD at that server and calls
 * downloadBundle with only a name, twice. With a wrong fileMd5 it expects no file and nothing
 * cached for version "3". With the zip's real MD5 it expects the unpacked script, version "3" and
 * a cache hit. The second test fetches a bundle from a given URL and checks that
 * deleteUnusedBundles(30) leaves the file in place. Both tests set nativeLibraryDir before any
 * download.
 */
package com.melsadex.join.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsadex.join.homed.stb.CloudApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A React app bundle from the cloud is kept only when its download matches the MD5 the cloud
 * gives.
 */
@RunWith(RobolectricTestRunner.class)
public class RNApplicationTest {

    @Test
    public void bundleIsKeptOnlyWhenItsMd5Matches() throws Exception {
        // The archive is built in memory; closing the ZipOutputStream at the end of the try writes
        // the zip's trailer, so pack is only complete after that.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.android.bundle"));
            zip.write("var app = 1;".getBytes(StandardCharsets.UTF_8));
        }
        byte[] pack = bytes.toByteArray();
        // BigInteger(1, …) reads the digest as a positive number, and %032x pads it to 32 hex
        // digits, so a digest whose first byte is 0x0a prints as "0a…" rather than "a…".
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pack)));
        // The handler runs on the server's thread, so the reported digest sits in an
        // AtomicReference; the test changes it between the two downloads. The first value is fixed
        // and is not the zip's digest.
        AtomicReference<String> cloudMd5 = new AtomicReference<>("0123456789abcdef0123456789abcdef");
        // Port 0 lets the system pick a free port; the base URL below reads the port it chose.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            // A path ending in ".zip" gets the archive; any other path gets the JSON, whose
            // packZipUrl points back at this same server, so both requests reach it.
            byte[] body = ex.getRequestURI().getPath().endsWith(".zip") ? pack
                    : ("{\"data\":{\"packZipUrl\":\"" + base + "/app.zip\",\"fileMd5\":\"" + cloudMd5.get()
                    + "\",\"versionCode\":\"3\"}}").getBytes(StandardCharsets.UTF_8);
            // The length is sent before the body, and close() ends the exchange so the client sees
            // a complete reply.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // a device gives every app its native library folder; Robolectric leaves it unset
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // The static host is saved here and restored in finally, so later tests talk to the
        // original host.
        String cloud = CloudApi.HOST_CLOUD;
        CloudApi.HOST_CLOUD = base;
        try {
            // Reported MD5 differs from the download, so no file is returned.
            assertNull(RNApplication.sMe.downloadBundle("shop", null, null, null));
            // The rejected download must not leave a bundle cached for version "3".
            assertNull(RNApplication.sMe.getCachedBundle("shop", "3"));

            cloudMd5.set(md5);
            File bundle = RNApplication.sMe.downloadBundle("shop", null, null, null);
            // The returned file holds the zip entry's text, so the archive was unpacked, not
            // stored as is.
            assertEquals("var app = 1;", new String(Files.readAllBytes(bundle.toPath()), StandardCharsets.UTF_8));
            assertEquals("3", RNApplication.sMe.getBundleVer("shop"));
            assertEquals(bundle, RNApplication.sMe.getCachedBundle("shop", "3"));
        } finally {
            CloudApi.HOST_CLOUD = cloud;
            server.stop(0);
        }
    }

    @Test
    public void aBundleJustFetchedIsNotDeletedAsUnused() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "var news = 1;".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        try {
            // Version "2" and a direct URL are passed and the last argument stays null; the server
            // answers every path with plain script text, not a zip.
            File bundle = RNApplication.sMe.downloadBundle("news", "2",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/news.bundle", null);
            // Cleanup runs at once after the fetch, so a bundle still in use must survive it.
            RNApplication.sMe.deleteUnusedBundles(30);
            assertTrue(bundle.exists());
        } finally {
            server.stop(0);
        }
    }
}
