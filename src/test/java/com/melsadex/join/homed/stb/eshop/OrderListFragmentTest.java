/*
 * Buys product 5101 from its page on the HomedStubServer and confirms payment in the dialog. The
 * activity that the purchase starts is run in StubActivityA. The order list is then opened twice
 * through the same host. The first time the order shows as awaiting payment; after the server
 * marks it paid, it shows as paid. Reusing the host with newIntent makes each visit load the list
 * again.
 */
package com.melsadex.join.homed.stb.eshop;

import static com.melsadex.join.homed.stb.eshop.ProductDetailsFragmentTest.find;
import static com.melsadex.join.homed.stb.eshop.ProductDetailsFragmentTest.page;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.stub.StubActivityA;

import homedstub.HomedStubData;
import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Goods bought on their product page make an order that the order list shows unpaid until it is paid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OrderListFragmentTest {

    @Test
    public void listsTheBoughtGoodsUnpaidUntilPaid() throws Exception {
        HomedStubServer server = HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        // _target_ set to ID_PRODUCT, with the id extras, opens the product page directly in the
        // host.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class,
                new Intent().putExtra("_target_", HostActivity.ID_PRODUCT).putExtra("id", "5101").putExtra("series_id", "5101")).setup();
        settle(2000);
        // The phone property is set before the buy button is clicked.
        SysUtils.setSysSpProp("ipanel.user.phone", "13800138000");
        find(page(host), "立即购买").performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认支付").performClick();
        // The intent that the confirm click started is set up in StubActivityA and given a second
        // to settle.
        Robolectric.buildActivity(StubActivityA.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        settle(1000);
        // The server holds one order here, the one just made. Its amount is 9900, which the list
        // shows as ￥99 (9900 / 100).
        HomedStubData.Order order = server.getData().orders.values().iterator().next();
        assertEquals(9900, order.amount);

        host.newIntent(EntryRouter.getHostedEntry(HostActivity.ID_ORDER_LIST));
        settle(2000);
        List<String> orders = texts(page(host));
        assertTrue(orders.toString(), orders.contains("纪念礼盒（待支付￥99）"));
        // markPaid changes only the server; the list is opened again so it reads the new status.
        server.markPaid(order.id);
        host.newIntent(EntryRouter.getHostedEntry(HostActivity.ID_ORDER_LIST));
        settle(2000);
        orders = texts(page(host));
        assertTrue(orders.toString(), orders.contains("纪念礼盒（已支付￥99）") && !orders.contains("纪念礼盒（待支付￥99）"));
    }
}
