/*
 * Starts the stub Homed server and brings the box up through a host activity and login. It then
 * connects a second WebSocket client as a phone and sends a remote-key message addressed to the
 * box's device id. The message is resent every 200 ms until the box starts an activity. The
 * started intent must be the host activity targeted at the home page.
 */
package com.melsadex.join.homed.stb.multiscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.stb.CoreDataManager;
import com.melsadex.join.homed.stb.DexManagerTest;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;

import homedstub.HomedStubServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.URI;

/**
 * After start the box keeps the Homed WebSocket open; a phone's remote-control message for the
 * box goes through the server and presses the key on the box, here HOME, which opens the home page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebSocketManagerTest {

    @Test
    public void afterStartAPhonesKeyReachesTheBox() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        // The phone client only sends, so all its callbacks are left empty.
        WebSocketClient phone = new WebSocketClient(new URI(HomedAPI.WS_URL)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        try {
            // With lazy loading on, this call creates the application before its hosts are
            // repointed at the stub.
            RuntimeEnvironment.getApplication();
            // a sandbox that an earlier test started keeps the hosts it read first
            stub.pointApp();
            CoreDataManager.sMe.loadCachedData();
            Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry("app_list")).setup();
            // Both login and a live socket manager are waited for before the phone connects and
            // sends.
            DexManagerTest.waitFor(() -> StbApp.isLogin() && WebSocketManager.get() != null);
            assertNotNull(WebSocketManager.get());
            // connectBlocking returns once the handshake has finished or failed.
            phone.connectBlocking();
            // Activities started during startup are dropped so the next one read is the one the
            // key causes.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

            // The message is a prefix, a pipe and a JSON body; dstdeviceid is filled from the
            // current login so the server can address this box.
            String key = "f02|{\"actiontype\":10103,\"keyvalue\":36,\"dstdeviceid\":" + StbApp.currentLogin.device_id + "}";
            DexManagerTest.waitFor(() -> {
                // the box tells the server who it is once its socket is open
                phone.send(key);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and leaves the decision to the assertions
                    // below.
                    return true;
                }
                // peek leaves the intent in the queue for getNextStartedActivity below.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            });
            Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(home);
            assertEquals(HostActivity.class.getName(), home.getComponent().getClassName());
            assertEquals(HostActivity.ID_HOME, home.getStringExtra("_target_"));
        } finally {
            // The phone is closed and the stub stopped even when an assertion fails.
            phone.close();
            stub.stop();
        }
    }
}
