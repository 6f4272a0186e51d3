package cn.melsadex.android.multicast.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;

/**
 * A player asks the proxy over HTTP for a multicast stream and gets its datagrams, in order, as
 * one MPEG-TS body.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UdpProxyTest {
    /**
     * volatile so the sender thread sees the test thread clear it.
     */
    volatile boolean streaming = true;

    @Test
    public void aMulticastStreamIsServedOverHttp() throws Exception {
        int udpPort;
        // The probe finds a free port and is closed at once so the proxy's receiver can bind it.
        try (DatagramSocket probe = new DatagramSocket()) {
            udpPort = probe.getLocalPort();
        }
        String group = "239.255.42.99";
        UdpProxy proxy = new UdpProxy(0, 2);
        proxy.start();
        // a live stream: datagrams of seven TS packets keep coming, each filled with its number
        Thread stream = new Thread(() -> {
            try (DatagramSocket s = new DatagramSocket()) {
                for (int i = 0; streaming; i++) {
                    // 1316 bytes is seven 188-byte TS packets.
                    byte[] ts = new byte[1316];
                    // The byte cast wraps the number every 256 datagrams.
                    Arrays.fill(ts, (byte) i);
                    s.send(new DatagramPacket(ts, ts.length, InetAddress.getByName(group), udpPort));
                    Thread.sleep(2);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        stream.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + proxy.getListeningPort()
                    + "/?url=udp://" + group + ":" + udpPort).openConnection();
            c.setReadTimeout(10000);
            assertEquals("video/mp2t", c.getContentType());
            // Room for 49 datagrams of body.
            byte[] body = new byte[49 * 1316];
            new DataInputStream(c.getInputStream()).readFully(body);
            c.disconnect();
            for (int i = 1; i < 49; i++) {
                // Reading begins mid-stream, so body[0] may be any fill value; each following
                // datagram must be one greater modulo 256, e.g. body[0] = 250 makes datagram 10
                // hold (byte) 260 = 4, so none is lost, repeated or reordered, and the next check
                // shows each 1316-byte block is one whole datagram.
                assertEquals((byte) (body[0] + i), body[i * 1316]);
                assertEquals(body[i * 1316], body[i * 1316 + 1315]);
            }
        } finally {
            // the receivers stop before the stream ends
            proxy.stop();
            streaming = false;
            stream.join();
        }
    }

    @Test
    public void aReceiverThatFailedIsNotServedAgain() throws Exception {
        // The open socket holds the port during the first request.
        DatagramSocket taken = new DatagramSocket();
        int udpPort = taken.getLocalPort();
        String group = "239.255.42.97";
        String url = "/?url=udp://" + group + ":" + udpPort;
        UdpProxy proxy = new UdpProxy(0, 2);
        proxy.start();
        Thread stream = new Thread(() -> {
            try (DatagramSocket s = new DatagramSocket()) {
                for (int i = 0; streaming; i++) {
                    byte[] ts = new byte[1316];
                    Arrays.fill(ts, (byte) i);
                    s.send(new DatagramPacket(ts, ts.length, InetAddress.getByName(group), udpPort));
                    Thread.sleep(2);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        stream.start();
        try {
            // the port is taken, so the first receiver cannot bind and the body ends at once
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + proxy.getListeningPort() + url).openConnection();
            // Connection: close makes the next request open a new connection instead of reusing
            // this one.
            c.setRequestProperty("Connection", "close");
            c.setReadTimeout(10000);
            try {
                // Either an empty body (-1) or an IOException is accepted.
                assertEquals(-1, c.getInputStream().read());
            } catch (IOException e) {
                // a body cut short of its length
            }
            c.disconnect();
            // Freeing the port lets a new receiver bind it.
            taken.close();
            // once the port is free, the next player gets the stream
            c = (HttpURLConnection) new URL("http://127.0.0.1:" + proxy.getListeningPort() + url).openConnection();
            c.setReadTimeout(10000);
            // Receiving a full 49 datagrams shows the failed receiver was replaced rather than
            // reused.
            new DataInputStream(c.getInputStream()).readFully(new byte[49 * 1316]);
            c.disconnect();
        } finally {
            proxy.stop();
            streaming = false;
            stream.join();
        }
    }

    @Test
    public void theProxyStopsWhileNoDatagramComes() throws Exception {
        int udpPort;
        try (DatagramSocket probe = new DatagramSocket()) {
            udpPort = probe.getLocalPort();
        }
        UdpProxy proxy = new UdpProxy(0, 2);
        proxy.start();
        // preload starts receiving the group though no datagram is ever sent to it.
        proxy.preload("udp://239.255.42.98:" + udpPort);
        // stop runs on its own thread so a stop that blocks on a receive fails the assertion after
        // 5 s instead of hanging the test.
        Thread stop = new Thread(proxy::stop);
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }
}
