/*
 * Streams audio from DuiVoiceHandler to a local WebSocket server and counts the binary bytes that
 * arrive. The handler is built through its private constructor and given an already connected
 * client through a private field. It is then initialized, fed four reads and ended. Frame sizes
 * are summed until an empty frame arrives or ten seconds pass with none. After 44 is taken off
 * each frame, the total must equal all the audio pushed.
 */
package com.melsadex.ai.voice.dui;

import static org.junit.Assert.assertEquals;

import com.melsadex.join.plugin.BaseAIVoiceHandler;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DuiVoiceHandlerTest {

    @Test
    public void theBacklogIsSentBeforeTheEndMarker() throws Exception {
        BlockingQueue<Integer> frames = new LinkedBlockingQueue<>();
        CountDownLatch started = new CountDownLatch(1);
        // Port 0 picks a free port; only the sizes of binary frames are recorded, and text
        // messages and events are ignored.
        WebSocketServer asr = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onMessage(WebSocket ws, ByteBuffer bytes) {
                frames.add(bytes.remaining());
            }

            @Override
            public void onMessage(WebSocket ws, String message) {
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
        // Waits until the server is listening before the client connects.
        started.await(10, TimeUnit.SECONDS);
        Constructor<DuiVoiceHandler> constructor = DuiVoiceHandler.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        DuiVoiceHandler dui = constructor.newInstance();
        // An empty listener, since only the frames sent to the server are checked.
        dui.setOnVoiceResultListener(new BaseAIVoiceHandler.OnVoiceResultListener() {
            public void onLocalCmd(int type, String text, String intent) {
            }

            public void onAsrResult(int type, String text, String context) {
            }

            public void onNlpResult(int type, String text, String intent) {
            }

            public void onTtsResult(int type, String text, String context) {
            }
        });
        DuiVoiceHandler.MyCustomWebSocketClient client = dui.new MyCustomWebSocketClient(URI.create("ws://127.0.0.1:" + asr.getPort()));
        client.connectBlocking();
        // Puts the test's connected client into the handler's private field.
        Field field = DuiVoiceHandler.class.getDeclaredField("myCustomWebsocketClient");
        field.setAccessible(true);
        field.set(dui, client);
        try {
            // four 4096-byte reads: each push sends one 3200-byte chunk, 3584 bytes stay cached
            dui.asrInit(null);
            for (int i = 0; i < 4; i++) {
                dui.asrPushData(new byte[4096], 0, 4096);
            }
            dui.asrEnd();
            int pcm = 0;
            // A null poll means ten seconds passed without a frame; a frame of size 0 ends the
            // count as the end marker.
            for (Integer size = frames.poll(10, TimeUnit.SECONDS); size != null && size > 0; size = frames.poll(10, TimeUnit.SECONDS)) {
                pcm += size - 44;
            }
            // Four chunks of 3200 make 12800, and the 3584-byte backlog brings the total to 16384
            // = 4 × 4096, so every byte pushed was sent before the end marker.
            assertEquals(4 * 4096, pcm);
        } finally {
            // Closes the client and the server even when the assert fails.
            client.closeBlocking();
            asr.stop();
        }
    }
}
