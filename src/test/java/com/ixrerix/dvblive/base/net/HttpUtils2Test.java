/*
 * Builds a self-signed certificate with the JDK keytool and serves it from a local HTTPS server
 * that answers ok with 200 on every path. It then sends one GET through HttpUtils2.doGet, which
 * fills in the passed response object. The test expects that response to carry no body and a
 * status other than 200. The server and the temporary key store are removed afterwards whether or
 * not the asserts pass.
 */
package com.ixrerix.dvblive.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A GET to an https server whose certificate no trusted root signs fails, also when the request
 * asks to trust all certificates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtils2Test {

    @Test
    public void trustAllGetRefusesAnUntrustedServer() throws Exception {
        // createTempFile reserves a unique name; deleting that file and making directories under
        // the same name gives a fresh, empty directory.
        File dir = File.createTempFile("httputils2", "");
        dir.delete();
        dir.mkdirs();
        File keyStoreFile = new File(dir, "server.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // Reading all of keytool's output before waitFor keeps it from blocking on a full pipe;
        // exit code 0 means the key store was written.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its own key, and the trust managers
        // and random source fall back to the defaults.
        sslContext.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            NetResponse response = new NetResponse();
            HttpUtils2.doGet("https://127.0.0.1:" + server.getAddress().getPort() + "/", null, null, true, null, response);
            assertNull(response.getBody());
            assertNotEquals(200, response.getStatusCode());
        } finally {
            // stop(0) closes the server at once; the key store is deleted before its directory
            // because a non-empty directory cannot be deleted.
            server.stop(0);
            keyStoreFile.delete();
            dir.delete();
        }
    }
}
