package com.melsadex.join.homed.pay;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** 订购 on a film of a package opens the purchase screen with the package's prices; a price is paid through its pay ways. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PayActivity3Test {

    @Test
    public void showsThePackagePricesAndWaitsForThePayment() throws Exception {
        HomedStubServer server = HomedStubServer.startAndPointApp();
        PayWayDialog ways = openWays();
        // the focused way orders the price; DOWN moves once to the next way, which orders once (the rows rebind on the move)
        View dialog = ways.getWindow().getDecorView();
        assertEquals("微信支付", texts(dialog.findFocus()).get(0));
        String wechat = ways.createOrderId;
        key(ways, KeyEvent.KEYCODE_DPAD_DOWN);
        String alipay = ways.createOrderId;
        assertTrue(wechat + " " + alipay, wechat != null && alipay != null && !alipay.equals(wechat));
        settle(1000);
        assertEquals("支付宝支付", texts(dialog.findFocus()).get(0));
        assertEquals(alipay, ways.createOrderId);
        // the order is polled and stays unpaid until the fee manager has it paid
        poll();
        assertTrue(ways.isShowing());
        server.markPaid(ways.createOrderId);
        poll();
        assertFalse(ways.isShowing());
    }

    @Test
    public void aBalanceThatDoesNotCoverThePriceOpensTheRechargeAndPaysNothing() throws Exception {
        HomedStubServer server = HomedStubServer.startAndPointApp();
        PayWayDialog ways = openWays();
        for (int i = 0; i < 3; i++) {
            key(ways, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals("余额支付", texts(ways.getWindow().getDecorView().findFocus()).get(0));
        key(ways, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BalanceRechargeDialog);
        assertFalse(server.getData().orders.get(ways.createOrderId).paid);
        // 30元 opens its pay ways: the focused way makes an unpaid recharge order of 3000 fen for its QR code
        key(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_DPAD_CENTER);
        PayWayDialog recharge = (PayWayDialog) ShadowDialog.getLatestDialog();
        assertTrue(recharge instanceof RechargePayWayDialog);
        assertEquals(3000, server.getData().orders.get(recharge.createOrderId).amount);
        assertFalse(server.getData().orders.get(recharge.createOrderId).paid);
    }

    /** In pay style 1 the prices follow an empty first slot, and the screen lists them. */
    @Test
    public void theSecondStyleListsThePrices() throws Exception {
        HomedStubServer.startAndPointApp();
        BusinessConfig.sPayStyle = 1;
        try {
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
            HostActivity host = Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
            for (int i = 0; i < 100 && !StbApp.isLogin(); i++) {
                settle(100);
            }
            EntryRouter.openPay(host, "7001", "2", "星际远航");
            Activity page = Robolectric.buildActivity(PayActivity3.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            settle(2000);
            List<String> shown = texts(page.getWindow().getDecorView());
            assertTrue(shown.toString(), shown.containsAll(List.of("15.0", "120.0")));
        } finally {
            BusinessConfig.sPayStyle = 0;
        }
    }

    /** The pay ways of the first price of 星际远航's purchase screen. */
    static PayWayDialog openWays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        for (int i = 0; i < 100 && !StbApp.isLogin(); i++) {
            settle(100);
        }
        EntryRouter.openPay(host, "7001", "2", "星际远航");
        Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(PayActivity3.class, pay).setup().get();
        settle(2000);
        List<String> shown = texts(page.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("15.0", "120.0")));
        page.getWindow().getDecorView().findFocus().performClick();
        settle(1000);
        return (PayWayDialog) ShadowDialog.getLatestDialog();
    }

    static void key(Dialog ways, int code) throws Exception {
        long t = SystemClock.uptimeMillis();
        ways.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        ways.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        settle(1000);
    }

    static void poll() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle(1000);
    }
}
