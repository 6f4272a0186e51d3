/*
 * Streams an HTTP resource over a plain socket, writing the GET request and parsing the response
 * head itself instead of going through HttpURLConnection. open() calls makeConnection, which
 * follows redirects and, on each attempt, writes the request with Range and optional RangeTime
 * headers and parses the status line and headers into responseProperties. The body stream is
 * wrapped when a usable Content-Length is present. read() then returns bytes within bytesToRead.
 * When the response carries an auth random header, a background thread later sends a token
 * request. The socket, body stream and both header maps are shared instance state, so open must
 * come before read, and close releases the socket.
 */
package com.melsadex.join.homed.proxy;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReference;

public class HomedDataSource {
    static final String TAG = "Exo-HomedDataSource";

    /**
     * The current data specification.
     */
    DataSpec dataSpec;

    public HomedDataSource() {
    }

    public String getUri() {
        return uri;
    }

    /**
     * Opens the source to read the specified data.
     */
    public long open(DataSpec dataSpec) throws IOException {
        // openCount is only incremented in the code shown. The two counters are reset so that an
        // instance reused for a new DataSpec counts from zero.
        openCount++;
        this.dataSpec = dataSpec;
        bytesRead = 0;
        bytesSkipped = 0;
        try {
            // makeConnection reuses the socket field whenever it is non-null, so the disconnect in
            // the catch block makes the next open start from a fresh socket.
            makeConnection(dataSpec);
        } catch (IOException e) {
            Log.w(TAG, e);
            disconnect();
            throw new IOException("Unable to connect to " + dataSpec.uri.toString(), e);
        }

        // Check for a valid response code.
        int responseCode = getResponseCode();
        // getResponseCode returns 0 when no status line was parsed, so a missing or unreadable
        // status line is also rejected here.
        if (responseCode < 200 || responseCode > 299) {
            closeConnectionQuietly();
            throw new IOException("invalid resposne code " + responseCode);
        }

        // Set the connection's content length.
        bytesToSkip = 0;
        long contentLength = getContentLength();
        // With dataSpec.length 1000, bytesToRead is 1000. With an unbounded spec, getContentLength
        // yields LENGTH_UNBOUNDED, so reading only stops at the end of the body stream.
        bytesToRead = dataSpec.length != LENGTH_UNBOUNDED ? dataSpec.length
            : (contentLength != LENGTH_UNBOUNDED ? (contentLength - bytesToSkip) : LENGTH_UNBOUNDED);

        opened = true;
        // Returns LENGTH_UNBOUNDED (-1) when neither the spec nor the response fixed a length.
        return bytesToRead;
    }

    private void closeConnectionQuietly() {
        disconnect();
    }

    /**
     * Closes the current connection quietly, if there is one.
     */
    public void close() throws IOException {
        Log.d(TAG, "close");
        // Interrupting the auth thread wakes it from its sleep, and the InterruptedException is
        // swallowed by its catch, so no token request is sent for this connection.
        safeClose(inputStream);
        if (authThread != null) {
            Log.d(TAG, "interrupt auth");
            authThread.interrupt();
            authThread = null;
        }
        safeClose(socket);
        socket = null;
        if (opened) {
            opened = false;
        }
    }

    /**
     * Returns the number of bytes read, or RESULT_END_OF_INPUT (-1) when the bounded length is
     * used up or the stream ends.
     */
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        try {
            skipInternal();
            return readInternal(buffer, offset, readLength);
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Reads up to {@code readLength} bytes, never past the expected length of the content.
     */
    private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        // Example: bytesToRead 1000, bytesRead 900, readLength 4096 gives toRead 100. The cast
        // fits because the minimum is never above readLength.
        int toRead = bytesToRead == LENGTH_UNBOUNDED
            ? readLength : (int) Math.min(readLength, bytesToRead - bytesRead);
        // Also reached when the caller asks for zero bytes.
        if (toRead == 0) {
            return RESULT_END_OF_INPUT;
        }

        int read = inputStream.read(buffer, offset, toRead);
        if (read == -1) {
            // A short body is only an error when a length was expected. An unbounded read treats
            // end of stream as normal completion.
            if (bytesToRead != LENGTH_UNBOUNDED && bytesToRead != bytesRead) {
                // The stream ended before the expected length was read.
                throw new EOFException();
            }
            return RESULT_END_OF_INPUT;
        }

        bytesRead += read;
        return read;
    }

    /**
     * Skips any bytes that need skipping. Else does nothing.
     *
     * @throws InterruptedIOException If the thread is interrupted during the operation.
     * @throws EOFException If the end of the input stream is reached before the target skip count is
     *     reached.
     */
    private void skipInternal() throws IOException {
        // open sets bytesToSkip to 0 and bytesSkipped to 0, so after open this returns at once.
        if (bytesSkipped == bytesToSkip) {
            return;
        }

        // Acquire the shared skip buffer.
        byte[] skipBuffer = skipBufferReference.getAndSet(null);
        if (skipBuffer == null) {
            skipBuffer = new byte[4096];
        }

        while (bytesSkipped != bytesToSkip) {
            // Each pass reads at most the buffer length, so large skips take several reads.
            int readLength = (int) Math.min(bytesToSkip - bytesSkipped, skipBuffer.length);
            int read = inputStream.read(skipBuffer, 0, readLength);
            // Interruption is checked after every read, so a long skip can be cancelled between
            // reads.
            if (Thread.interrupted()) {
                throw new InterruptedIOException();
            }
            if (read == -1) {
                throw new EOFException();
            }
            bytesSkipped += read;
        }

        // Release the shared skip buffer.
        skipBufferReference.set(skipBuffer);
    }

    /**
     * Replaces any earlier values for the name with a one-element list. Keys are case-sensitive,
     * so "Range" and "range" would be separate entries.
     */
    public void setRequestProperty(String name, String value) {
        List<String> p = new ArrayList<String>();
        p.add(value);
        requestProperties.put(name, p);
    }

    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    /**
     * Returns the live map, which processResponse clears and refills on every response. Keys are
     * lowercased, and the status line sits under "0".
     */
    public Map<String, List<String>> getResponseHeaders() {
        return responseProperties;
    }

    /**
     * Returns the live map. Defaults added by writeRequest stay in it across requests, because
     * tryToAddReqHeader only adds a header when the key is absent.
     */
    public Map<String, List<String>> getRequestHeaders() {
        return requestProperties;
    }

    // Internal methods.

    /**
     * Attempts to connect to the specified {@link DataSpec}.
     *
     * @param dataSpec The {@link DataSpec} to use when connecting.
     * @return The content length of the response.
     * @throws IOException If an error occurs connecting to the resource.
     */
    private long makeConnection(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        byte[] postBody = dataSpec.postBody;
        long position = dataSpec.position;
        long length = dataSpec.length;
        Long rangeTime = dataSpec.rangeTime;

        int redirectCount = 0;
        // The post-increment lets up to 21 attempts run (counts 0 through 20). When the limit is
        // hit, the message reports 22.
        while (redirectCount++ <= MAX_REDIRECTS) {
            // On the first pass an existing open socket is reused. After a redirect, disconnect
            // has nulled it, so the request goes to the new host.
            makeConnection(url, postBody, position, length, rangeTime);
            int responseCode = getResponseCode();

            // Follow 300-303 redirects; 307 and 308 are only followed when there is no post body.
            if (responseCode == HttpURLConnection.HTTP_MULT_CHOICE
                || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || (postBody == null
                    && (responseCode == 307 /* HTTP_TEMP_REDIRECT */
                        || responseCode == 308 /* HTTP_PERM_REDIRECT */))) {
                // Clearing postBody means a later 307 or 308 in the same chain is also followed.
                postBody = null;
                String location = getHeaderField("Location");
                // disconnect nulls the socket, so the next makeConnection connects to the redirect
                // target. The response headers survive, so reading Location first is not strictly
                // required.
                disconnect();
                url = handleRedirect(url, location);
                continue;
            }
            // open ignores this return value and calls getContentLength again itself.
            return getContentLength();
        }
        throw new NoRouteToHostException("Too many redirects: " + redirectCount);
    }

    private long getContentLength() {
        String contentLengthHeader = getHeaderField("content-length");
        // The header is only parsed; the length is always reported as unbounded.
        try {
            Long.parseLong(contentLengthHeader);
        } catch (Exception e) {
        }
        return LENGTH_UNBOUNDED;
    }

    /**
     * Closes the current connection, if there is one.
     */
    void disconnect() {
        // responseProperties is not cleared, so getResponseCode and the header getters still
        // reflect the last response after a disconnect.
        safeClose(inputStream);
        safeClose(socket);
        socket = null;
        inputStream = null;
        lastSocketAddress = null;
    }

    private String getHeaderField(String name) {
        // Lowercased because decodeHeader stores every header key in lower case.
        List<String> vals = responseProperties.get(name.toLowerCase());
        if (vals != null && vals.size() > 0) {
            return vals.get(0);
        }
        return null;
    }

    public int getResponseCode() {
        // The "0" entry is [protocol, code, rest of status line]. Example: "HTTP/1.1 206 Partial
        // Content" gives 206. A non-numeric code throws NumberFormatException.
        List<String> vs = responseProperties.get("0");
        if (vs != null && vs.size() > 2) {
            int code = Integer.parseInt(vs.get(1));
            return code;
        } else {
            return 0;
        }
    }

    private boolean isLive() {
        // Called from writeRequest before the new response arrives, so it reads the previous
        // response's transfer type. On a fresh instance it is false.
        String type = getHeaderField(HomedHeadersUtils.K_TRANSFER_TYPE);
        return HomedHeadersUtils.TYPE_LIVE.equalsIgnoreCase(type);
    }

    private void makeConnection(URL url, byte[] postBody, long position, long length, Long rangeTime) throws IOException {
        Log.d(TAG, "makeConnection url=" + url + ", position=" + position + ", rangeTime=" + rangeTime);
        // A still-open socket is reused for the next request on the same connection.
        Socket sock = socket;
        if (sock == null) {
            sock = new Socket();
            socket = sock;
            // The receive buffer is sized before connecting, 128 KiB by default.
            sock.setReceiveBufferSize(bufferSize);
            // The host is resolved once, and the socket connects to the first returned address.
            String ip = InetAddress.getByName(url.getHost()).getHostAddress();
            int port = getPort(url);
            Log.d(TAG, "host=" + url.getHost() + ", ip=" + ip + ", port=" + port);
            InetSocketAddress remoteAddr = new InetSocketAddress(ip, port);
            // Reads time out after 30 s and the connect attempt after 5 s, each surfacing as an
            // IOException.
            sock.setSoTimeout(30000);
            sock.connect(remoteAddr, 5000);

            lastSocketAddress = sock.getLocalSocketAddress();
            Log.d(TAG, "socket connected " + lastSocketAddress
                +", remote=" + sock.getRemoteSocketAddress()
                + ", reuse="+ sock.getReuseAddress());
            // Remembered so that requests on a reused socket can still build the IP-based URL
            // below.
            connectedIp = ip;
            connectedPort = port;
        }
        OutputStream os = sock.getOutputStream();
        writeRequest(os, url, postBody, position, length, rangeTime);
        Log.d(TAG, "header writed done");
        // processResponse consumes the response head from the socket, so inputStream starts at the
        // body.
        inputStream = processResponse(sock.getInputStream());
        Log.d(TAG, "parse resposne header done");

        // uri briefly holds the request URL with its authority replaced by the connected IP and
        // port. That form is handed to doAuthorization, and then uri is reset to the request URL.
        uri = replaceHostInUrl(url.toString(), connectedIp + ":" + connectedPort);
        String authRandom = getHeaderField(HomedHeadersUtils.K_AUTH_RADMON);
        // Authorization runs only for a random value longer than five characters.
        if (!TextUtils.isEmpty(authRandom) && authRandom.length() > 5) {
            String authTime = getHeaderField(HomedHeadersUtils.K_AUTH_TIME);
            String httpSN = getHeaderField(HomedHeadersUtils.K_HTTP_SN);
            doAuthorization(uri, authTime, authRandom, httpSN);
        }
        uri = url.toString();
    }

    public static String replaceHostInUrl(String originalURL, String newAuthority) {
        try {
            // Rebuilds the URI with a lowercased scheme and the new authority, keeping path, query
            // and fragment. If parsing fails, the input is returned unchanged.
            URI uri = new URI(originalURL);
            URI newUri = new URI(uri.getScheme().toLowerCase(Locale.US),
                    newAuthority, uri.getPath(), uri.getQuery(), uri.getFragment());
            return newUri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return originalURL;
        }
    }

    public int getPort(URL url) {
        int port = url.getPort();
        // For http URLs the default port is 80. The last fallback covers protocols without a
        // default.
        if (port == -1) port = url.getDefaultPort();
        if (port == -1) port = 80;
        return port;
    }

    private void writeRequest(OutputStream os, URL url, byte[] postBody, long position, long length,
            Long rangeTime) throws IOException {
        // The writer is flushed but not closed, because closing it would close the socket's output
        // stream.
        Writer writer= new BufferedWriter(new OutputStreamWriter(os));
        String fPath = url.getPath();
        String query = url.getQuery();
        if (query != null) fPath += "?" + query;
        write(writer, "GET " + fPath + " HTTP/1.1\r\n");
        // The Host header always carries an explicit port, even the default one.
        write(writer, "Host: " + url.getHost() + ":"+ getPort(url) + "\r\n");
        // tryToAddReqHeader keeps any value the caller already set, so caller headers win over
        // these defaults.
        tryToAddReqHeader("Accept", "*/*");

        // Example: position 1000 with length 500 gives "bytes=1000-1499". With an unbounded length
        // it gives "bytes=1000-". Range is always overwritten, unlike the defaults.
        String rangeRequest = "bytes=" + position + "-";
        if (length != LENGTH_UNBOUNDED) {
            rangeRequest += (position + length - 1);
        }
        setRequestProperty("Range", rangeRequest);

        // Live is judged from the previous response. For live streams any RangeTime, including one
        // a caller set, is removed.
        if (isLive()) {
            clearRequestProperty("RangeTime");
        } else {
            if (rangeTime != null) {
                setRequestProperty("RangeTime", "" + rangeTime);
            }
            // getResponseCode also refers to the previous response. A fresh instance reports 0, so
            // the default RangeTime of 0 is only added after an earlier 200.
            if (position == 0 && getResponseCode() == 200) {
                tryToAddReqHeader("RangeTime", "0");
            }
        }
        tryToAddReqHeader("Accept-language", "zh-cn");
        tryToAddReqHeader("Accept-Encoding", "gzip, deflate");
        tryToAddReqHeader("User-Agent", "IPANEL AVPLAYER");
        tryToAddReqHeader("Pragma", "no-cache");
        tryToAddReqHeader("Cache-Control", "no-cache");
        tryToAddReqHeader("Connection", "Keep-Alive");
        tryToAddReqHeader("Proxy-Connection", "Keep-Alive");

        // Headers provided
        for (Map.Entry<String, List<String>> e : requestProperties.entrySet()) {
            String key = e.getKey();
            List<String> val = e.getValue();
            // Multiple values for one key are joined into a single line with ", ".
            if (key != null && val != null && val.size() > 0) {
                String msg = key + ": ";
                for (int i = 0; i < val.size(); i ++) {
                    if (i > 0) msg += ", ";
                    msg = msg + val.get(i);
                }
                msg = msg + "\r\n";
                write(writer, msg);
            }
        }

        // The empty line ends the request head. No body is written.
        write(writer, "\r\n");
        writer.flush();
    }

    void write(Writer writer, String msg) throws IOException {
        Log.d(TAG, "  " + msg);
        writer.write(msg);
    }

    void tryToAddReqHeader(String key, String value) {
        // A header removed with clearRequestProperty is added again with its default on the next
        // request.
        if (!requestProperties.containsKey(key)) {
            setRequestProperty(key, value);
        }
    }

    /**
     * Handle a redirect response.
     *
     * @param originalUrl The original URL.
     * @param location The Location header in the response. May be null.
     * @return The next URL.
     * @throws IOException If redirection isn't possible.
     */
    private static URL handleRedirect(URL originalUrl, String location) throws IOException {
        // The ProtocolException reaches open, which wraps it in an IOException naming the URI.
        if (location == null) {
            throw new ProtocolException("Null location redirect");
        }
        // Form the new url.
        URL url = new URL(originalUrl, location);
        // Check that the protocol of the new url is supported.
        String protocol = url.getProtocol();
        // Only plain http is accepted, so a redirect to https fails here.
        if (!"http".equals(protocol)) {
            throw new ProtocolException("Unsupported protocol redirect: " + protocol);
        }
        return url;
    }

    public InputStream processResponse(InputStream is) throws IOException {
        // The pushback capacity equals the buffer size, so every byte read past the head can be
        // pushed back.
        PushbackInputStream inputStream = new PushbackInputStream(is, 8192);
        byte[] buf = new byte[8192];
        int headerEnd = 0;

        int headerBytes = 0;
        // Reading stops when a blank line is found, when the stream ends, or when the 8192-byte
        // buffer is full, because a zero-length read returns 0.
        for (int read = inputStream.read(buf, 0, buf.length);
            read > 0;
            read = inputStream.read(buf, headerBytes, 8192 - headerBytes)) {
            headerBytes += read;
            headerEnd = HomedDataSource.findHeaderEnd(buf, headerBytes);
            if (headerEnd > 0) {
                break;
            }
        }
        // Example: 600 bytes read with the head ending at 400 pushes the 200 body bytes back. If
        // no end was found, headerEnd is 0 and all bytes are pushed back.
        if (headerEnd < headerBytes) {
            inputStream.unread(buf, headerEnd, headerBytes - headerEnd);
        }
        // The whole buffer is parsed, but decodeHeader stops at the first blank line, so trailing
        // body bytes are ignored.
        BufferedReader hin =
            new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf, 0, headerBytes)));
        // Cleared so that headers from an earlier response on this instance do not leak into this
        // one.
        responseProperties.clear();
        HomedDataSource.decodeHeader(hin, responseProperties);

        String value = getHeaderField(HomedHeadersUtils.K_CONTENT_LENGTH);
        if (!TextUtils.isEmpty(value)) {
            try {
                long len = Long.parseLong(value);
                // Only lengths from 1 to 99,999,999 are wrapped. Other values return the raw
                // stream, which ends when the socket input ends.
                if (len > 0 && len < 100000000) {
                    return new BoundedInputStream(inputStream, len, false);
                }
            } catch (Exception e) {
            }
        }

        return inputStream;
    }

    /**
     * Returns the index just past the first CRLFCRLF, or 0 when none is found. Example: "HTTP/1.1
     * 200 OK\r\n\r\n" matches at 15 and returns 19.
     */
    public static int findHeaderEnd(final byte[] buf, int rlen) {
        int splitbyte = 0;
        // The splitbyte + 3 bound keeps all four compared bytes within the rlen bytes read.
        while (splitbyte + 3 < rlen) {
            if (buf[splitbyte] == '\r' && buf[splitbyte + 1] == '\n' && buf[splitbyte + 2] == '\r' && buf[splitbyte + 3] == '\n') {
                return splitbyte + 4;
            }
            splitbyte++;
        }
        return 0;
    }

    /**
     * Decodes the sent headers and loads the data into Key/value pairs
     */
    static void decodeHeader(BufferedReader in, Map<String, List<String>> headers) {
        try {
            // Read the status line
            String inLine;
            boolean statusDone = false;
            // Lines are skipped until one whose first token starts with "http", ignoring case. If
            // input ends first, the map is left without a "0" entry.
            while (!statusDone) {
                inLine = in.readLine();
                if (null == inLine) {
                    return;
                }
                StringTokenizer st = new StringTokenizer(inLine);

                String protocol = st.nextToken();
                if (protocol.toLowerCase().startsWith("http")) {
                    statusDone = true;
                    String responseCode = st.nextToken();
                    List<String> vs = new ArrayList<String>();
                    // The third element is the status line minus the protocol, for example "200
                    // OK".
                    vs.add(protocol);vs.add(responseCode);vs.add(inLine.substring(protocol.length()).trim());
                    headers.put("0", vs);
                    Log.d(TAG, inLine);
                    break;
                }
            }

            String line = in.readLine();
            // Header lines end at the first blank line or at end of input.
            while (line != null && line.trim().length() > 0) {
                Log.d(TAG, line);
                int p = line.indexOf(':');
                if (p >= 0) {
                    // Keys are lowercased with Locale.US and lines without a colon are ignored. A
                    // repeated header keeps only its last value, because put replaces the list.
                    String key = line.substring(0, p).trim().toLowerCase(Locale.US);
                    String value = line.substring(p + 1).trim();

                    List<String> vs = new ArrayList<String>();
                    vs.add(value);
                    headers.put(key, vs);
                }
                line = in.readLine();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Closes a {@link Closeable}, {@link Socket} or {@link ServerSocket}, ignoring I/O errors.
     */
    public static final void safeClose(Object closeable) {
        // Null is ignored, so callers can pass fields that were never set.
        if (closeable == null) {
            return;
        }
        try {
            if (closeable instanceof Closeable) {
                ((Closeable) closeable).close();
            } else if (closeable instanceof Socket) {
                ((Socket) closeable).close();
            } else if (closeable instanceof ServerSocket) {
                ((ServerSocket) closeable).close();
            } else {
                // This IllegalArgumentException is not caught, unlike I/O errors on close.
                throw new IllegalArgumentException("Unknown object to close");
            }
        } catch (IOException e) {
        }
    }

    /**
     * POJO for the properties of a request necessary to create the connection.
     */
    public static class DataSpec {
        public Uri uri;
        public byte[] postBody;
        /**
         * Byte offset of the first requested byte, sent as the start of the Range header.
         */
        public long position;
        /**
         * Byte count to request. LENGTH_UNBOUNDED asks for everything from position onward.
         */
        public int length = LENGTH_UNBOUNDED;
        /**
         * Sent as the RangeTime request header when non-null and the previous response was not
         * live.
         */
        public Long rangeTime;

        @Override
        public boolean equals(Object o) {
            if (o instanceof DataSpec) {
                DataSpec dSpec = (DataSpec) o;
                // Specs with the same uri and rangeTime are equal even when position, length or
                // postBody differ.
                return eqs(uri, dSpec.uri) && eqs(rangeTime, dSpec.rangeTime);
            }
            // A non-DataSpec argument falls back to identity comparison.
            return super.equals(o);
        }
    }

    public static final int RESULT_END_OF_INPUT = -1;
    public static final int LENGTH_UNBOUNDED = -1;

    private static final int MAX_REDIRECTS = 20;

    /**
     * 131072 bytes. The value is read once per instance at construction time.
     */
    public static int DEFAULT_BUFFER_SIZE = 2 * 64 * 1024;

    /**
     * Captured at construction, so later changes to DEFAULT_BUFFER_SIZE only affect new instances.
     */
    private int bufferSize = DEFAULT_BUFFER_SIZE;

    private long bytesToRead;
    private long bytesSkipped;
    private long bytesToSkip;
    private long bytesRead;
    private boolean opened;
    String uri;
    Socket socket;
    Map<String, List<String>> requestProperties = new HashMap<>();
    Map<String, List<String>> responseProperties = new HashMap<>();
    int connectedPort;
    String connectedIp;
    int openCount = 0;
    SocketAddress lastSocketAddress;
    InputStream inputStream;

    private static final AtomicReference<byte[]> skipBufferReference = new AtomicReference<>();
    Thread authThread;
    /**
     * This prefix is hashed together with the server's random value to form the authtoken
     * parameter.
     */
    final String AUTH_AGREE_PASSWORD = "<AUTH_AGREE_PASSWORD>";
    /**
     * Null-tolerant equality: two nulls are equal, and a null never equals a non-null value.
     */
    static boolean eqs(Object o1, Object o2) {
        if (o1 == null) {
            return (o2 == null);
        } else {
            return o1.equals(o2);
        }
    }

    public void doAuthorization(final String url, final String minTime, final String random, final String sn) {
        Log.d(TAG, "doAuthorization random=" + random + ", sn=" + sn);
        authThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Waits AuthTime seconds, for example "5" means 5000 ms. A null or non-numeric
                    // AuthTime throws, the exception is swallowed, and no request is sent.
                    Thread.sleep(Long.parseLong(minTime) * 1000);

                    String md5 = calcMD5(AUTH_AGREE_PASSWORD + random);
                    // The token and serial number are appended with "&" directly onto the IP-based
                    // URL.
                    String authUrl = url + "&authtoken=" + md5 + "&httpsn=" + sn;
                    Log.d(TAG, "authUrl = " + url);

                    URL u = new URL(authUrl);
                    HttpURLConnection connection = (HttpURLConnection)u.openConnection();
                    connection.connect();
                    // Only the response message is logged, and any failure is silently dropped.
                    String resp = connection.getResponseMessage();
                    Log.d(TAG, "auth resp = " + resp);
                } catch (Exception e) {
                }
            }
        };
        authThread.start();
    }

    public static String calcMD5(String s) {
        // The string is encoded with the platform default charset before hashing.
        return calcMD5(new ByteArrayInputStream(s.getBytes()));
    }

    public static String calcMD5(InputStream is) {
        try {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Exception while getting digest", e);
                return null;
            }

            byte[] buffer = new byte[8192];
            int read;

            // Every byte up to end of stream is fed into the digest.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            String output = toHex(md5sum);
            return output;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception on closing MD5 input stream", e);
                }
            }
        }
        return null;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, negatives included, so a 16-byte MD5
            // gives 32 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
