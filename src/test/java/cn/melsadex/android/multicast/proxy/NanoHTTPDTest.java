/*
 * Runs a NanoHTTPD subclass on loopback for each test and talks raw HTTP to it over a socket. The
 * subclass adds a header in newFixedLengthResponse and serves /stream through a Response whose
 * sendBody it overrides, so the tests check that both the server's own answers and a custom body
 * writer are used. exchange sends one request and reads until the server closes the connection.
 */
package cn.melsadex.android.multicast.proxy;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class NanoHTTPDTest {
    private NanoHTTPD server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back through getListeningPort.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response newFixedLengthResponse(Response.IStatus status, String mimeType, String txt) {
                Response r = super.newFixedLengthResponse(status, mimeType, txt);
                r.addHeader("X-Served-By", "test");
                return r;
            }

            @Override
            public Response serve(IHTTPSession session) {
                if ("/stream".equals(session.getUri())) {
                    // a live body of unknown length, sent as UdpProxy sends its buffer
                    CircularByteBuffer buffer = new CircularByteBuffer(64, false);
                    try {
                        buffer.getOutputStream().write("ts-packets".getBytes("UTF-8"));
                        buffer.getOutputStream().close();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    // Long.MAX_VALUE gives no real length; the override ignores pending and copies
                    // in 4-byte reads until read returns no more data, e.g. "ts-packets" goes out
                    // as 4, 4 and 2 bytes.
                    return new Response(Response.Status.OK, "video/mp2t", buffer.getInputStream(), Long.MAX_VALUE) {
                        @Override
                        protected void sendBody(OutputStream out, long pending) throws IOException {
                            byte[] b = new byte[4];
                            int n;
                            while ((n = data.read(b, 0, b.length)) > 0) {
                                out.write(b, 0, n);
                            }
                        }
                    };
                }
                // A request without a name parameter would answer "name=null".
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "name=" + session.getParms().get("name"));
            }
        };
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String exchange(String request) throws IOException {
        Socket socket = new Socket("127.0.0.1", server.getListeningPort());
        try {
            // The timeout makes a connection that never closes fail the read instead of hanging
            // the test.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(request.getBytes("UTF-8"));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            // Reads to end of stream, so it relies on the server closing after the answer, as
            // Connection: close asks.
            while ((n = in.read(b)) != -1) {
                bao.write(b, 0, n);
            }
            return bao.toString("UTF-8");
        } finally {
            socket.close();
        }
    }

    @Test
    public void servesParamsAndAnswersThroughTheOverriddenFactory() throws Exception {
        String resp = exchange("GET /?name=tv HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
        assertTrue(resp, resp.startsWith("HTTP/1.1 200 OK"));
        assertTrue(resp, resp.contains("X-Served-By: test"));
        // endsWith shows the plain body follows the blank line directly, with no chunk framing.
        assertTrue(resp, resp.endsWith("\r\n\r\nname=tv"));

        // the server's own error answer also goes through the subclass
        String bad = exchange("BOGUS\r\n\r\n");
        // A request line holding only a method is rejected with 400 before serve is reached.
        assertTrue(bad, bad.startsWith("HTTP/1.1 400 Bad Request"));
        assertTrue(bad, bad.contains("X-Served-By: test"));
    }

    @Test
    public void responseSubclassStreamsItsOwnBody() throws Exception {
        String resp = exchange("GET /stream HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
        assertTrue(resp, resp.startsWith("HTTP/1.1 200 OK"));
        assertTrue(resp, resp.contains("Content-Type: video/mp2t"));
        assertTrue(resp, resp.endsWith("\r\n\r\nts-packets"));
    }
}
