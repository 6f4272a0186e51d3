package com.melsadex.join.homed.operator.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.plugin.BaseAIVoiceHandler;
import com.melsadex.join.plugin.BaseVideoTalkHandler;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The voice key opens a cloud ASR session for the dongle mic, but not while a video call holds the mic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class AIVoiceHandlerTest {

    @Test
    public void voiceKeyOpensCloudAsrUnlessAVideoCallHoldsTheMic() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer asr = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onMessage(WebSocket ws, String message) {
                received.add(message);
            }

            public void onMessage(WebSocket ws, ByteBuffer bytes) {
            }

            public void onStart() {
                started.countDown();
            }

            public void onOpen(WebSocket ws, ClientHandshake handshake) {
                received.add("open " + handshake.getResourceDescriptor());
            }

            public void onClose(WebSocket ws, int code, String reason, boolean remote) {
            }

            public void onError(WebSocket ws, Exception ex) {
            }
        };
        asr.start();
        try {
            started.await(10, TimeUnit.SECONDS);
            BaseAIVoiceHandler.get().setOption("wsurl", "ws://127.0.0.1:" + asr.getPort() + "/asr");
            HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
            ShadowLooper.idleMainLooper();

            VideoTalkVoiceHandler.sMe.onVideoCallState(BaseVideoTalkHandler.OnVideoCallStateListener.STATE_CALL_CONNECTED, null, null);
            voiceKey(host);
            assertNull(received.poll(1, TimeUnit.SECONDS));

            VideoTalkVoiceHandler.sMe.onCallEnd("call-1", null);
            voiceKey(host);
            assertEquals("open /asr", received.poll(10, TimeUnit.SECONDS));
        } finally {
            BaseAIVoiceHandler.get().setOption("wsurl", null);
            asr.stop();
        }
    }

    static void voiceKey(HostActivity host) {
        long t = SystemClock.uptimeMillis();
        host.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, 0,
                KeyEvent.META_ALT_ON | KeyEvent.META_ALT_RIGHT_ON));
        ShadowLooper.idleMainLooper();
    }
}
