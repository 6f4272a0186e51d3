/*
 * Points CloudApi's secure host at a local HttpServer whose /s/order/create answers with a QR code
 * and a pay status the test can change. It runs ProductOrderFragment.pay for an order and sets up
 * the activity that pay starts in StubActivityA. The page must stay open while the status is "0",
 * even after it has asked twice, and must finish once the status turns "1". Both fields are
 * written on one thread and read on another, so they are volatile.
 */
package com.melsadex.join.homed.stb.eshop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.melsadex.cloud.model.payment.OrderInfo;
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

import java.net.InetSocketAddress;
import java.time.Duration;

/**
 * Paying an unpaid order of the order list: its QR code shows and the order stays unpaid until the
 * cloud reports it paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class ProductOrderFragmentTest {
    HttpServer server;
    /**
     * Read by the server on each request; setting it to "1" is what lets the page close.
     */
    volatile String payStatus = "0";
    /**
     * Counts the order requests the page has made.
     */
    volatile int queries;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s/order/create", ex -> {
            queries++;
            byte[] body = ("{\"code\":0,\"result\":{\"order_id\":\"o9\",\"qr_code\":\"pay://o9\",\"pay_status\":\""
                    + payStatus + "\"}}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The host is static, so it is set before pay runs.
        CloudApi.HOST_CLOUD_SECURE = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void anUnpaidOrderStaysUnpaidUntilPaid() {
        OrderInfo order = HomedDataManager.gson.fromJson("{\"order_id\":\"o9\",\"status\":0,\"total_fees\":1500,"
                + "\"init_pay\":{\"pay_id\":\"p9\"},\"product\":[{\"product_name\":\"TV\"}]}", OrderInfo.class);
        // pay starts an activity; its intent is taken from the shadow application and run in
        // StubActivityA.
        ProductOrderFragment.pay(StbApp.sApp, order);
        Intent started = shadowOf(StbApp.sApp).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(StubActivityA.class, started).setup().get();
        // Each poll moves the main looper's clock five seconds so delayed queries fire; a second
        // request shows the page asked again while unpaid.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return queries >= 2;
        });
        assertFalse(page.isFinishing());

        payStatus = "1";
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return page.isFinishing();
        });
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Checks the condition first and returns at once if it holds. Otherwise it idles the main
     * looper and yields between checks, failing with "timed out" once 15 s of wall time pass.
     */
    static void waitFor(Condition c) {
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
