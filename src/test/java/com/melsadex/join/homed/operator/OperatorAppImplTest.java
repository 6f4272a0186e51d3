/*
 * Uses SdkServer to script the SDK's replies for the app token, login polling and network
 * detection, then starts the operator session twice. The first session gets detectNetwork 0 with
 * area 5: the SDK is initialised, the token is stored and area 5 is saved. The second gets
 * detectNetwork 2 with area 9: mNetInfo stays null and the saved area is still 5.
 */
package com.melsadex.join.homed.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ixrerix.dvblive.SdkServer;
import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.base.utils.AuthHelper;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The operator app's live-TV SDK session: the SDK is initialised from the province info, the user
 * token fetched and the network area kept for the time-shift check; a forbidden region is not kept.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorAppImplTest {

    @Test
    public void sessionKeepsTheAreaOfAnAllowedRegionOnly() throws Exception {
        SdkServer server = SdkServer.get();
        // Each reply is registered for one request path.
        server.answer("/v1/getAppToken", "{code:'A000000',data:{token:'tk-1',period:7200}}");
        server.answer("/v1/user/loginPolling", "{code:'A000000',data:{loginState:'0'}}");
        server.answer("/detectNetwork", "{code:'A000000',data:{detectNetwork:0,area:'5'}}");
        Context context = RuntimeEnvironment.getApplication();

        OperatorAppImpl.startSession(context);
        // Blocks until mNetInfo is set by the first session.
        SdkServer.await(() -> OperatorAppImpl.mNetInfo != null);
        assertEquals("JSRH", SdkInitManager.getInstance().getPartnerCode());
        assertEquals("uuid-1", SdkInitManager.getInstance().getUuid());
        assertEquals("tk-1", OperatorAppImpl.mUserAuthInfo.getToken());
        assertEquals("5", SharedPreferencesManager.getInstance(context).getValueString("area"));

        // The second session reads this reply for /detectNetwork.
        server.answer("/detectNetwork", "{code:'A000000',data:{detectNetwork:2,area:'9'}}");
        // mNetInfo is cleared so the assertion after the second session shows whether it was set
        // again.
        OperatorAppImpl.mNetInfo = null;
        OperatorAppImpl.startSession(context);
        // Waits until the SDK has recorded state 2 from the second reply.
        SdkServer.await(() -> AuthHelper.detectNetworkState == 2);
        // Idling the main looper runs any result handling posted there before the checks.
        ShadowLooper.idleMainLooper();
        assertNull(OperatorAppImpl.mNetInfo);
        // The saved area stays 5 rather than 9, because the area of a region with state 2 is not
        // kept.
        assertEquals("5", SharedPreferencesManager.getInstance(context).getValueString("area"));
    }
}
