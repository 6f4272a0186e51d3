/*
 * Carries I10Protocol data over a WebSocket and serves as its own factory, so create always
 * returns this instance. The connection is opened lazily. Its URI joins a base from a system
 * property, the device MAC without dashes and the dongle serial as the "sn" query parameter, and
 * no client is made while the serial is empty. sendData sends directly while the client is open;
 * otherwise it queues up to 100 messages, which onOpen flushes. Binary frames go to the registered
 * listener, and a serial change or a closed connection triggers a new client.
 */
package com.melsadex.join.homed.operator.usb;

import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.StringUtils;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.iot.usb_dongle.ble.I10Protocol;
import com.squareup.otto.Subscribe;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebsocketI10Sink implements I10Protocol.DataSinkFactory, I10Protocol.DataSink {
    static final String TAG = WebsocketI10Sink.class.getSimpleName();
    I10Protocol.DataListener listener;
    private WebSocketClient client;
    /**
     * Accessed from sendData and from the client's onOpen callback, so both lock on the list.
     */
    private final List<byte[]> pendingMsg = new ArrayList<>();
    /**
     * 0 initially and after each new client, 1 once open, -1 after the current client closes, -2
     * when connecting was skipped for lack of a serial.
     */
    int state = 0;
    /**
     * Serial used by the current client; sendData compares the dongle's serial against it.
     */
    String lastSn;

    public WebsocketI10Sink() {
        // Registers with the Otto bus so onDongleInfoLoaded receives events.
        OttoUtils.registerOnUiThread(this);
    }

    @Subscribe
    public void onDongleInfoLoaded(DongleProtocol.OttoDongleInfoLoaded event) {
        // Retries only when the last attempt was skipped because no serial was known.
        if (client == null && state == -2) {
            connectWS();
        }
    }

    @Override
    public I10Protocol.DataSink create() {
        if (client == null) {
            connectWS();
        }
        return this;
    }

    private void connectWS() {
        String HOST_CLOUD_SECURE = SysUtils.getSysSpProp("epen.i10.ws", "wss://api.pen-cloud.example:50443");
        // For example, a MAC of "00-11-22" becomes "001122" in the path.
        String uri = HOST_CLOUD_SECURE + "/penchannelservice/dataprocessing/pen/" + StbApp.MAC.replaceAll("-", "");
        String sn = DongleManager.sMe.protocol.dongleSn;
        if (!TextUtils.isEmpty(sn)) {
            uri = uri + "?sn=" + sn;
            lastSn = sn;
            // Read before state is reset, so a client made after a close reports its open as a
            // reconnect.
            final boolean reconnect = state == -1;
            state = 0;
            Log.i(TAG, "create uri = " + uri);
            client = new WebSocketClient(URI.create(uri)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.i(TAG, "onOpen " + handshakedata.getHttpStatusMessage() + " state = " + state + ", isOpen = " + isOpen());
                    // A state of -1 when this client was created means the previous current client
                    // had closed, so the listener is told this open is a reconnect.
                    if (reconnect && listener != null) {
                        Log.i(TAG, "notify reconnect");
                        listener.onReconnect();
                    }
                    // Queued messages are sent in the order they were added, before state becomes
                    // 1.
                    synchronized (pendingMsg) {
                        for (byte[] data : pendingMsg) {
                            send(data);
                        }
                        pendingMsg.clear();
                    }
                    state = 1;
                }

                @Override
                public void onMessage(String message) {
                    Log.d(TAG, "onText " + message);
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    if (listener != null) {
                        Log.d(TAG, "onMessage limit = " + bytes.limit() + ", capacity = " + bytes.capacity());
                        Log.d(TAG, "onMessage " + StringUtils.toHex(bytes.array()));
                        // The buffer's whole backing array is handed to the listener.
                        listener.onData(bytes.array());
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.i(TAG, "onClose code = " + code + ", reason = " + reason);
                    // An older client closing after it was replaced leaves the new client's state
                    // alone.
                    if (client == this) {
                        state = -1;
                    }
                }

                @Override
                public void onError(Exception ex) {
                    Log.w(TAG, "onError", ex);
                }
            };
            client.connect();
        } else {
            state = -2;
            Log.d(TAG, "connectWS skipped, no sn");
        }
    }

    @Override
    public DongleProtocol getProtocol() {
        return DongleManager.sMe.protocol;
    }

    @Override
    public void sendData(byte[] data) {
        Log.v(TAG, "sendData len = " + data.length + ", " + StringUtils.toHex(data, 0, 10));
        String sn = DongleManager.sMe.protocol.dongleSn;
        if (!TextUtils.isEmpty(sn)) {
            // A serial change closes the old client and starts a new one; that client is not yet
            // open, so this data goes to the queue.
            if (!TextUtils.equals(sn, lastSn)) {
                Log.d(TAG, "reconnect on sn change from " + lastSn + " to " + sn);
                if (client != null) {
                    client.close();
                }
                connectWS();
            }
        }
        if (client != null && client.isOpen()) {
            client.send(data);
        } else {
            synchronized (pendingMsg) {
                pendingMsg.add(data);
                // At most 100 messages are kept; the 101st add drops the oldest.
                if (pendingMsg.size() > 100) {
                    pendingMsg.remove(0);
                }
            }
            // A client still connecting only queues; a reconnect starts only once the client is
            // closing or closed.
            if (client != null && (client.isClosing() || client.isClosed())) {
                Log.i(TAG, "connection lost, try to reconnect");
                connectWS();
            }
        }
    }

    @Override
    public void setDataListener(I10Protocol.DataListener l) {
        this.listener = l;
    }
}
