package com.melsadex.join.homed.stb.multiscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.stb.DexManagerTest;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;

/**
 * The box keeps the Homed WebSocket open; a phone's remote-control message presses the key on
 * the box, here HOME, which opens the home page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class WebSocketManagerTest {

    @Test
    public void aPhonesKeyMessagePressesTheKeyOnTheBox() throws Exception {
        WebSocketServer phoneSide = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.send("f02|{\"actiontype\":10103,\"keyvalue\":36}");
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        phoneSide.start();
        try {
            DexManagerTest.waitFor(() -> phoneSide.getPort() > 0);
            HomedConf.HOST_WS = "ws://127.0.0.1:" + phoneSide.getPort() + "/chat";
            HomedAPI.update();
            WebSocketManager.init(StbApp.sApp).restart();
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

            DexManagerTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(HostActivity.class.getName(), home.getComponent().getClassName());
            assertEquals(HostActivity.ID_HOME, home.getStringExtra("_target_"));
        } finally {
            WebSocketManager.get().disconnect();
            phoneSide.stop();
        }
    }
}
