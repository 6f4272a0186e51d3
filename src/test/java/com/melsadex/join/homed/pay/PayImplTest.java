package com.melsadex.join.homed.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.pay.PayDelegate;
import com.melsadex.join.ui.user.R;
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
import java.util.function.BooleanSupplier;

/**
 * A one-time purchase of a programme stays unpaid until the fee manager reports the order paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class PayImplTest {
    private HttpServer server;
    private volatile boolean orderPaid;
    private volatile int queries;

    @Before
    public void startFeeManager() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        reply("/feemanager/ordermanager/create_order", "{\"ret\":0,\"order_id\":\"o1\"}");
        reply("/feemanager/ordermanager/pay", "{\"ret\":0,\"pay_id\":\"p1\",\"code_url\":\"weixin://wxpay/o1\"}");
        server.createContext("/feemanager/ordermanager/query_order_status", ex -> {
            queries++;
            byte[] body = ("{\"ret\":0,\"order_status\":" + (orderPaid ? 1 : 0) + "}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        HomedConf.HOST_SLAVE = "http://127.0.0.1:" + server.getAddress().getPort();
        HomedConf.HOST_ACCESS = HomedConf.HOST_SLAVE;
        HomedAPI.update();
    }

    private void reply(String path, String json) {
        server.createContext(path, ex -> {
            byte[] body = json.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void theOrderStaysUnpaidUntilTheFeeManagerReportsItPaid() throws Exception {
        assertTrue(PayDelegate.sMe instanceof PayImpl);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PriceItem item = HomedDataManager.gson.fromJson("{\"target_id\":5,\"target_type\":3,\"target_name\":\"Film\","
                + "\"price\":[{\"price_id\":\"pr1\",\"amount\":1500}]}", PriceItem.class);
        item.price.get(0).item = item;
        final String[] paid = new String[1];
        PayDelegate.sMe.showOneTimePlayDialog(activity, "101", item, (code, orderId) -> {
            paid[0] = orderId;
            return 0;
        });
        PayWayDialog dialog = (PayWayDialog) PayDelegate.sMe.getShowingDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) dialog.findViewById(R.id.recharge_pay_lv)).getChildAt(0).requestFocus();

        waitFor(() -> queries >= 2);
        assertNull(paid[0]);
        assertTrue(dialog.isShowing());

        orderPaid = true;
        waitFor(() -> paid[0] != null);
        assertEquals("o1", paid[0]);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
