/*
 * Drives LoginManager against SdkServer. It fetches an app token and waits for the SDK to settle
 * after re-initializing with it, then checks the login state twice. The first poll reports a
 * logged-in user, so the manager queries the account with the token and records VIP data, login
 * state and login type. The second poll reports nobody logged in, and the test expects all of that
 * state to be undone.
 */
package com.ixrerix.dvblive.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ixrerix.dvblive.SdkServer;
import com.ixrerix.dvblive.base.utils.AuthHelper;
import com.ixrerix.dvblive.login.entity.UserAuthInfo;
import com.ixrerix.dvblive.login.entity.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginManagerTest {

    @Test
    public void userTokenThenLoginStateWithVipInfo() throws Exception {
        SdkServer server = SdkServer.get();
        // Answers for the three endpoints the flow calls; the token lives for 7200 seconds.
        server.answer("/v1/getAppToken", "{code:'A000000',message:'ok',data:{token:'tk-1',period:7200}}");
        server.answer("/v1/user/loginPolling", "{code:'A000000',data:{uid:'u1',loginState:'1',loginType:2}}");
        server.answer("/v1/account/queryUser", "{code:'A000000',data:{userId:'u1',loginState:'1',isVip:1,vipEndTime:'2030-01-01'}}");
        Context context = RuntimeEnvironment.getApplication();
        LoginManager manager = LoginManager.getInstance();

        AtomicReference<UserAuthInfo> token = new AtomicReference<>();
        // await idles the main looper while it waits, so a callback posted there can set the
        // reference.
        manager.getUserToken(context, (data, code, desc) -> token.set(data));
        SdkServer.await(() -> token.get() != null);
        assertEquals("tk-1", token.get().getToken());
        assertTrue(manager.checkUserTokenValid(token.get()));
        // the SDK is initialized again with the user token, which passes the network check
        SdkServer.await(() -> AuthHelper.detectNetworkState == 0);

        AtomicReference<String> code = new AtomicReference<>();
        AtomicReference<UserInfo> user = new AtomicReference<>();
        manager.checkLoginState("tk-1", (info, errorCode, desc) -> {
            user.set(info);
            code.set(errorCode);
        });
        SdkServer.await(() -> code.get() != null);
        assertEquals("A000000", code.get());
        assertEquals(1, user.get().getIsVip());
        assertTrue(AuthHelper.isLogin());
        // loginType 2 from the poll answer is stored as the string "2" in the gitv_sdk_SP
        // preferences.
        assertEquals("2", context.getSharedPreferences("gitv_sdk_SP", Context.MODE_PRIVATE).getString("login_type", null));
        // The account query carried tk-1 as its token header, which the request log places between
        // the query and the body.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/v1/account/queryUser") && r.contains(" tk-1 ")));

        // a poll that finds nobody logged in clears the login and fails with code 42
        server.answer("/v1/user/loginPolling", "{code:'A000000',data:{loginState:'0'}}");
        // Cleared so that await waits for the new callback instead of seeing the old code.
        code.set(null);
        manager.checkLoginState("tk-1", (info, errorCode, desc) -> code.set(errorCode));
        SdkServer.await(() -> code.get() != null);
        assertTrue(code.get(), code.get().startsWith("0805-42"));
        assertFalse(AuthHelper.isLogin());
        // The stored login type is removed along with the login.
        assertNull(context.getSharedPreferences("gitv_sdk_SP", Context.MODE_PRIVATE).getString("login_type", null));
    }
}
