/*
 * Walks the operator's login-and-pay page through a QR login and an order on an unbought channel,
 * against two local servers. HomedStubServer serves the live data. SdkServer's answer() sets the
 * JSON each SDK path returns, and its requests list records what was asked. The answers are
 * switched mid-test, taking the page from waiting for a login scan to logged in, then to an order
 * that stays unpaid. The static fields mUserAuthInfo, isThirdLogin and sPendingProduct carry state
 * between the SDK and the page.
 */
package com.melsadex.join.homed.operator.jscn;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixrerix.dvblive.SdkServer;
import com.ixrerix.dvblive.login.LoginManager;
import com.ixrerix.dvblive.pay.entity.JsProduct;
import com.ixrerix.dvblive.pay.entity.PayAuthInfo;
import com.melsadex.join.homed.operator.OperatorAppImpl;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl.UIConfig;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * On a channel not bought the operator's page asks for a QR login through the live-TV SDK, then shows the pending
 * products with the QR of an order, and keeps polling while the pay server says it is unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class JSCNLoginPayFragmentTest {

    @Test
    public void qrLoginThenOrderQrStaysUnpaid() throws Exception {
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        SdkServer server = SdkServer.get();
        // The token tk-1 answered here must reappear in the QR login request asserted below.
        server.answer("/v1/getAppToken", "{code:'A000000',data:{token:'tk-1',period:7200}}");
        // loginState '0' keeps the login polling going without completing a login.
        server.answer("/v1/user/loginPolling", "{code:'A000000',data:{loginState:'0'}}");
        server.answer("/uc/ts", "{code:'A000000',data:{su:'su-1'}}");
        // The user token is fetched and stored before the live page opens, and the test waits
        // until it has arrived.
        LoginManager.getInstance().getUserToken(RuntimeEnvironment.getApplication(), (data, code, desc) -> OperatorAppImpl.mUserAuthInfo = data);
        SdkServer.await(() -> OperatorAppImpl.mUserAuthInfo != null);
        // played is compared by size at the end to show that the payment polling starts no new
        // stream.
        List<String> played = playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        settle(3000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        // Id 64 is mapped to the pay page with a show time that never runs out, so the page stays
        // up while the test waits on it.
        live.getUIManager().getConfigMap().put(64, new UIConfig(64, JSCNLoginPayFragment.class, UIManager.FOREVER_DURATION_OF_SHOW_UI, 1));

        // Pressing 3 tunes channel 003, which the stub user has not bought, and that brings up the
        // page asking for a login.
        key(host, KeyEvent.KEYCODE_3);
        settle(2500);
        JSCNLoginPayFragment page = (JSCNLoginPayFragment) live.getUIManager().getCurrentFragment();
        // The login QR is drawn asynchronously, so the test waits for its image before checking
        // the view.
        SdkServer.await(() -> page.loginQrView.getDrawable() != null);
        assertEquals(View.VISIBLE, page.loginSl.getVisibility());
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/uc/ts?loginType=4") && r.contains("token=tk-1")));

        // Switching the polling answer to loginState '1' lets the next poll complete the login,
        // which sets isThirdLogin.
        server.answer("/v1/user/loginPolling", "{code:'A000000',data:{uid:'u1',loginState:'1',loginType:2}}");
        server.answer("/v1/account/queryUser", "{code:'A000000',data:{userId:'u1',loginState:'1',isVip:0}}");
        settle(2500);
        SdkServer.await(() -> OperatorAppImpl.isThirdLogin);

        server.answer("/v1/account/order", "{code:'A000000',data:{orderInfo:{orderId:'o-1',qrCode:'pay:o-1'}}}");
        server.answer("/v1/account/queryOrder", "{code:'A000000',data:[{orderId:'o-1',status:'1',productId:'p-1'}]}");
        // This is the pending product the page shows. Its price 1990 is in hundredths, so the
        // amount reads 19.90 (1990 / 100).
        OperatorAppImpl.sPendingProduct = new Gson().fromJson("{productList:[{productId:'p-1',productName:'VIP',price:1990,originalPrice:2990}]}",
                new TypeToken<PayAuthInfo.PayDataBean<JsProduct>>() { }.getType());
        // Hiding and showing id 64 again makes the page start over with the login done and a
        // pending product, so it asks for an order instead of a login.
        live.getUIManager().hideUI(64);
        live.getUIManager().showUI(64, null);
        settle(500);
        JSCNLoginPayFragment pay = (JSCNLoginPayFragment) live.getUIManager().getCurrentFragment();
        SdkServer.await(() -> pay.payQrView.getDrawable() != null);
        assertEquals(View.VISIBLE, pay.paySl.getVisibility());
        assertEquals("扫码付款19.90元", pay.payAmount.getText().toString());
        // The order request must name the pending product p-1.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/v1/account/order") && r.contains("p-1")));

        int plays = played.size();
        // Five seconds of main-looper time let the page's order poll fire. The queryOrder answer
        // reports o-1 with status '1', and the page must stay up as unpaid.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        SdkServer.await(() -> server.requests.stream().anyMatch(r -> r.startsWith("/v1/account/queryOrder") && r.contains("o-1")));
        settle(200);
        // Still unpaid: the same page instance stays current and no new stream has been played.
        assertSame(pay, live.getUIManager().getCurrentFragment());
        assertEquals(plays, played.size());
        controller.pause().stop().destroy();
    }
}
