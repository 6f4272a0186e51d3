/*
 * Stands up a local HTTP server in place of the cloud order endpoint, opens the package pay
 * fragment in a stub activity, and checks the order state held in the PaymentManager singleton.
 * The handler answers create and query requests alike, counting queries and reporting the current
 * payStatus. The test flips payStatus from "0" to "1" mid-way. setUp seeds one package with one
 * price so the page has a price to order. The order for that price must stay in orderMap until the
 * page finishes after the paid status.
 */
package com.melsadex.join.homed.stb.pay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.stub.StubActivityA;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

/**
 * The package pay page ("package_pay") orders the focused price from the cloud and keeps the order
 * unpaid until the cloud reports it paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class PackagePayTest {
    /**
     * Created fresh in setUp and stopped in tearDown for each test.
     */
    HttpServer server;
    /**
     * Read by the server thread for each reply and written by the test thread, hence volatile;
     * switching it to "1" is what lets the page finish.
     */
    volatile String payStatus = "0";
    /**
     * Counts requests whose body contains query_order; incremented on the server thread and polled
     * from the test thread.
     */
    volatile int queries;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s/order/create", ex -> {
            String req = read(ex.getRequestBody());
            // Create and query requests share the endpoint path, so only the body text tells a
            // query apart.
            if (req.contains("query_order")) {
                queries++;
            }
            // Every reply carries the same order id o1 together with whatever pay status is
            // current.
            byte[] body = ("{\"code\":0,\"result\":{\"order_id\":\"o1\",\"qr_code\":\"pay://o1\","
                    + "\"init_pay_id\":\"p1\",\"pay_status\":\"" + payStatus + "\"}}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The cloud host is pointed at this server's chosen port, so the page's requests reach the
        // handler above.
        CloudApi.HOST_CLOUD_SECURE = "http://127.0.0.1:" + server.getAddress().getPort();
        SysUtils.setSysSpProp("ipanel.user.phone", "13800000000");
        // The singleton outlives a single test, so orders left from earlier runs are cleared.
        PaymentManager.sMe.orderMap.clear();
        // One package, P1, with a single price, pr1, of amount 1500; pr1 is the key expected in
        // orderMap.
        PaymentManager.sMe.respPackages = HomedDataManager.gson.fromJson("{\"ret\":0,\"list\":[{\"package_id\":1,"
                + "\"package_code\":\"P1\",\"name\":\"VIP\",\"price\":[{\"price_id\":\"pr1\",\"amount\":1500,"
                + "\"reference_amount\":2000,\"usable_duration\":{\"unit\":3,\"value\":1}}]}]}", ResponsePackageidList.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void theOrderStaysUnpaidUntilTheCloudReportsItPaid() {
        Activity page = Robolectric.buildActivity(StubActivityA.class,
                new Intent().putExtra("fragment", PackagePayFragment.class.getName())).setup().get();
        // An entry for pr1 appears once the page has created its order.
        waitFor(() -> PaymentManager.sMe.orderMap.containsKey("pr1"));

        // Each round advances the looper 5 seconds so the page's queries run; two queries show it
        // keeps asking while the order is unpaid.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return queries >= 2;
        });
        assertTrue(PaymentManager.sMe.orderMap.containsKey("pr1"));
        assertFalse(page.isFinishing());

        // From the next reply on, the server reports the order as paid.
        payStatus = "1";
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return page.isFinishing();
        });
        // Once the page has finished, its order is gone from the map.
        assertFalse(PaymentManager.sMe.orderMap.containsKey("pr1"));
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Spins until the condition holds, running main-looper tasks between checks, and fails after
     * 15 seconds of real time. The condition is tested before any idle, so one that already holds
     * returns at once.
     */
    static void waitFor(Condition c) {
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /**
     * Reads the whole stream into a UTF-8 string. The loop stops when read returns -1 at end of
     * stream, and also on a read of 0.
     */
    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
