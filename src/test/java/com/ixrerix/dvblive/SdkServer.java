/*
 * Runs one local HTTP server for the whole test JVM and points every server URL of the SDK config
 * at it. Each request is logged with its path, raw query, token header and body. Pingback bodies
 * are also kept as raw bytes. Replies come from a path-to-JSON map that the constructor seeds with
 * the clock, province info and network detection answers. get() builds a new config on each call,
 * passes the random AES key as hex for the province info key, and runs SDK initialization again.
 * await idles the Robolectric main looper while it waits, so work posted there can run.
 */
package com.ixrerix.dvblive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixrerix.dvblive.base.SdkConfig;
import com.ixrerix.dvblive.base.SdkInitManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test server for the SDK's servers on 127.0.0.1: it answers the info server (clock, province info
 * with fields encrypted under a key of its own), network detection and pingbacks, and whatever a
 * test sets with answer(path, json). The SDK config points every server at it.
 */
public final class SdkServer {

    /**
     * Shared by every caller of get(), so the port, key and logs carry over between tests; tests
     * take counts before they act.
     */
    private static SdkServer instance;
    public final String base;
    /**
     * Entries look like "path?query token body"; a missing query or token header appears as the
     * text null.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<byte[]> pingbacks = new CopyOnWriteArrayList<>();
    /**
     * Read on the server's handler thread and written by tests, hence the concurrent map.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final byte[] key = new byte[16];

    private SdkServer() throws Exception {
        new SecureRandom().nextBytes(key);
        // Port 0 lets the system pick a free port; base is built from the bound port once the
        // server has started.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            requests.add(path + "?" + exchange.getRequestURI().getRawQuery() + " " + exchange.getRequestHeaders().getFirst("token")
                    + " " + new String(body, StandardCharsets.UTF_8));
            if (path.endsWith("pingback.pb")) pingbacks.add(body);
            String answer = answers.get(path);
            byte[] out = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
            // An unknown path gets {} with 404, except paths containing pingback, which get {}
            // with 200; a known path gets its JSON with 200.
            exchange.sendResponseHeaders(answer == null && !path.contains("pingback") ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        long now = System.currentTimeMillis() / 1000;
        // Server time in seconds, valid for 7200 seconds: with now = 1000 the expiry is 8200.
        answer("/autime", "{code:'A000000',data:{time:" + now + ",interval:7200,expire:" + (now + 7200) + "}}");
        String host = "'" + base + "'";
        // All four hosts point back at base, so requests to them also land on this server.
        answer("/provInfo/0.json", "{code:'A000000',data:{pc:'JSRH',uuid:'" + encrypt("uuid-1") + "',pkey:'" + encrypt("pkey-1")
                + "',hosts:{dispHost:" + host + ",epgBaseUrl:" + host + ",userUrl:" + host + ",userAuthUrl:" + host + "}}}");
        answer("/detectNetwork", "{code:'A000000',data:{detectNetwork:0,area:'0'}}");
    }

    public static synchronized SdkServer get() throws Exception {
        if (instance == null) instance = new SdkServer();
        // A new config is built on every call, and initialize runs again even when the server
        // already exists.
        SdkConfig config = new SdkConfig();
        config.setProvinceCode("32");
        config.setProvinceName("JS");
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, so the 16 key bytes make 32 characters.
        for (byte b : instance.key) hex.append(String.format("%02x", b));
        config.setProvinceInfoKey(hex.toString());
        for (String server : new String[]{"http://info.service.example", "https://info.service.example", "https://token.example",
                "https://login.example", "https://billing.example", "https://pay-api.example", "http://pingback.example",
                instance.base.replace("http:", "https:")}) {
            // Each listed URL, including the https form of base, maps to the plain http base.
            config.setServerUrl(server, instance.base);
        }
        SdkInitManager.getInstance().initialize(null, config);
        return instance;
    }

    /**
     * JSON answered for a path; single quotes stand for double quotes.
     */
    public void answer(String path, String json) {
        // Every apostrophe becomes a double quote, so JSON given here cannot contain a literal
        // apostrophe.
        answers.put(path, json.replace('\'', '"'));
    }

    private String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        StringBuilder hex = new StringBuilder();
        // The ciphertext is written as hex: uuid-1 is 6 bytes, padded to one 16-byte block, which
        // gives 32 hex characters.
        for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of idling the main looper and sleeping 20 ms, 500 × 20 ms = 10
        // s, and checks the condition before each round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last check catches a condition that became true during the final sleep.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
