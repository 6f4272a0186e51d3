/*
 * Checks that USBLiveServiceImpl, called from another app's uid whose licence cannot be verified,
 * answers the init call through the registered callback with a failure status, and then rejects a
 * later call with a RemoteException. The uid is set on the shadow binder before the callback is
 * registered, and the main looper is idled so the answer is in the list before it is read.
 */
package com.melsadex.join.homed.stb.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.RemoteException;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.service.ICoreServiceCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Another app that calls the USB-live service is told when its licence is not verified, and its
 * later calls are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
public class USBLiveServiceImplTest {

    @Test
    public void anAppWithoutAVerifiedLicenceIsRefused() throws Exception {
        List<String> answers = new ArrayList<>();
        USBLiveServiceImpl service = new USBLiveServiceImpl();
        // Makes the service see uid 10123 as its caller, the same uid the callback is registered
        // under below.
        ShadowBinder.setCallingUid(10123);
        service.registerCallback(new ICoreServiceCallback.Stub() {
            @Override
            public void onCallback(int opCode, int reqCode, String data) {
                answers.add(opCode + " " + data);
            }

            @Override
            public void notify(int opCode, String data) {
            }
        }, 10123);

        service.callOneway(1, 0, "{\"clientId\":\"c1\",\"appId\":\"a1\",\"appToken\":\"t1\"}");
        ShadowLooper.idleMainLooper();
        // The callback stores "opCode data", so the first answer must be op 1 with status -1 and
        // the no-verifier code in its message.
        assertEquals("1 {\"status\":-1,\"msg\":\"sdk verify failed code = " + Security.ERROR_NO_VERIFIER + "\"}", answers.get(0));
        try {
            service.callOneway(2, 1, "{\"channelId\":\"4201\"}");
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage().contains("please call init first"));
        }
    }
}
