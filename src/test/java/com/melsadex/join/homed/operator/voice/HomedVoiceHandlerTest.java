package com.melsadex.join.homed.operator.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.plugin.BaseAIVoiceHandler;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Recorded speech goes to the cloud ASR over a WebSocket with the page context, and the action
 * the service answers with is run.
 */
@RunWith(RobolectricTestRunner.class)
public class HomedVoiceHandlerTest {

    @Test
    public void speechIsSentAndTheAnsweredActionRuns() throws Exception {
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer asr = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onMessage(WebSocket ws, String message) {
                received.add(message);
                if (message.contains("\"END\"")) {
                    ws.send("{\"from\":\"PROCESS\",\"type\":\"ACTION\",\"intent_reply\":{\"intent_info\":\"homed://live?chnlid=101\"}}");
                }
            }

            @Override
            public void onMessage(WebSocket ws, ByteBuffer bytes) {
                received.add(bytes.remaining());
            }

            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket ws, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket ws, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket ws, Exception ex) {
            }
        };
        asr.start();
        shadowOf(Looper.getMainLooper()).idle();
        BaseAIVoiceHandler voice = BaseAIVoiceHandler.get();
        try {
            started.await(10, TimeUnit.SECONDS);
            voice.setOption("wsurl", "ws://127.0.0.1:" + asr.getPort() + "/asr");
            voice.asrInit(null);
            JSONObject start = new JSONObject((String) received.poll(10, TimeUnit.SECONDS));
            assertEquals("START", start.getString("action"));
            assertEquals("pcm", start.getString("format"));
            assertTrue(start.has("context_info"));
            voice.asrPushData(new byte[640], 0, 640);
            voice.asrEnd();
            assertTrue((Integer) received.poll(10, TimeUnit.SECONDS) > 0);
            assertEquals("END", new JSONObject((String) received.poll(10, TimeUnit.SECONDS)).getString("action"));
            Intent action = null;
            for (int i = 0; i < 500 && action == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                action = shadowOf(StbApp.sApp).getNextStartedActivity();
            }
            assertEquals("homed://live?chnlid=101", action.getDataString());
        } finally {
            voice.setOption("wsurl", null);
            asr.stop();
        }
    }

    @Test
    public void anAvatarSessionGoesToTheConfiguredServer() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer asr = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onMessage(WebSocket ws, String message) {
                received.add(message);
            }

            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket ws, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket ws, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket ws, Exception ex) {
            }
        };
        asr.start();
        shadowOf(Looper.getMainLooper()).idle();
        BaseAIVoiceHandler voice = BaseAIVoiceHandler.get();
        try {
            started.await(10, TimeUnit.SECONDS);
            voice.setOption("wsurl", "ws://127.0.0.1:" + asr.getPort() + "/asr");
            voice.setOption(HomedVoiceHandler.AVATAR_SESSION_ID, "s1");
            voice.asrInit(null);
            String start = received.poll(10, TimeUnit.SECONDS);
            assertEquals("s1", new JSONObject(String.valueOf(start)).getString(HomedVoiceHandler.AVATAR_SESSION_ID));
        } finally {
            voice.setOption(HomedVoiceHandler.AVATAR_SESSION_ID, null);
            voice.setOption("wsurl", null);
            asr.stop();
        }
    }
}
