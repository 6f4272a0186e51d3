/*
 * Swaps each http or https data source for a loopback URL served by a one-stream NanoHTTPD proxy,
 * so the platform player reads bytes that HomedDataSource fetches. Every setDataSource goes
 * through proxyUrl, which first stops the previous proxy, and reset and release stop it too, so a
 * player holds at most one proxy. Each request to the proxy opens a fresh HomedDataSource at the
 * position in its Range header. The bytes are streamed back with the upstream length, range and
 * type.
 */
package com.melsadex.join.homed.proxy;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.multicast.proxy.NanoHTTPD;

import com.melsadex.join.mediaplayer.MediaPlayerWrap;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The player of Homed streams: android.media.MediaPlayer plays an http(s) URL through a local proxy on 127.0.0.1,
 * which fetches it with {@link HomedDataSource} (its Range, time-shift and stream-authorisation headers) and relays
 * the bytes; other URLs go to the platform player as they are.
 */
public class HomedProxyMediaPlayer extends MediaPlayerWrap {
    static final String TAG = HomedProxyMediaPlayer.class.getSimpleName();
    private static final String DEFAULT_MIME = "video/mp2t";

    private StreamProxy mProxy;

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(proxyUrl(path, null));
    }

    @Override
    public void setDataSource(Context ctx, Uri uri) throws IOException {
        super.setDataSource(ctx, Uri.parse(proxyUrl(uri.toString(), null)));
    }

    @Override
    public void setDataSource(Context ctx, Uri uri, Map<String, String> headers) throws IOException {
        super.setDataSource(ctx, Uri.parse(proxyUrl(uri.toString(), headers)));
    }

    /**
     * The local URL that relays url (an http(s) one), or url itself.
     */
    String proxyUrl(String url, Map<String, String> headers) throws IOException {
        // Stopping first means a new source, even a non-http one, never leaves the old proxy
        // running.
        stopProxy();
        String scheme = Uri.parse(url).getScheme();
        // A null scheme, as for a plain file path, also takes this branch, and the URL is returned
        // as is.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return url;
        }
        mProxy = new StreamProxy(url, headers);
        mProxy.start();
        // The port is the one the system picked for port 0; the /stream path is not checked, as
        // serve always relays url.
        String local = "http://127.0.0.1:" + mProxy.getListeningPort() + "/stream";
        Log.d(TAG, "proxy " + url + " as " + local);
        return local;
    }

    private void stopProxy() {
        if (mProxy != null) {
            mProxy.stop();
            mProxy = null;
        }
    }

    @Override
    public void reset() {
        super.reset();
        stopProxy();
    }

    @Override
    public void release() {
        super.release();
        stopProxy();
    }

    /**
     * Relays one stream: each request (with its Range) opens the stream at that position.
     */
    static class StreamProxy extends NanoHTTPD {
        private final String url;
        private final Map<String, String> headers;

        StreamProxy(String url, Map<String, String> headers) {
            super("127.0.0.1", 0);
            this.url = url;
            this.headers = headers;
        }

        @Override
        public Response serve(IHTTPSession session) {
            // A new source per request, so each Range request the player sends when seeking opens
            // the upstream at its own offset.
            final HomedDataSource source = new HomedDataSource();
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    source.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            HomedDataSource.DataSpec spec = new HomedDataSource.DataSpec();
            spec.uri = Uri.parse(url);
            spec.position = rangeStart(session.getHeaders().get("range"));
            try {
                source.open(spec);
            } catch (IOException e) {
                Log.w(TAG, "open " + url, e);
                // An upstream that cannot be opened is answered with 404 and no body.
                return new Response(Response.Status.NOT_FOUND, "text/plain", null, 0) {
                };
            }
            // header() looks names up in lower case and uses only the first value of each.
            String length = header(source, HomedHeadersUtils.K_CONTENT_LENGTH);
            String range = header(source, HomedHeadersUtils.K_CONTENT_RANGE);
            String mime = header(source, "Content-Type");
            InputStream body = new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    // Both 0 and -1 from the three-argument read end the stream; the mask returns
                    // the byte as 0 to 255.
                    return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return source.read(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    // Closing the body is what closes the upstream source.
                    source.close();
                }
            };
            // Status is 206 when upstream sent a Content-Range and 200 otherwise; the length is -1
            // when upstream gave none.
            Response response = new Response(range != null ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    mime != null ? mime : DEFAULT_MIME, body, length != null ? Long.parseLong(length.trim()) : -1) {
            };
            if (range != null) {
                response.addHeader(HomedHeadersUtils.K_CONTENT_RANGE, range);
            }
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }

        static long rangeStart(String range) {
            // Example: "bytes=100-199" gives 100; "bytes=100" with no dash parses the whole rest;
            // "bytes=-500" leaves an empty start that fails to parse, so 0; a missing or non-bytes
            // header also gives 0.
            if (TextUtils.isEmpty(range) || !range.startsWith("bytes=")) {
                return 0;
            }
            String start = range.substring("bytes=".length(), range.indexOf('-') > 0 ? range.indexOf('-') : range.length());
            try {
                return Long.parseLong(start.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        static String header(HomedDataSource source, String name) {
            List<String> values = source.getResponseHeaders().get(name.toLowerCase());
            return values != null && !values.isEmpty() ? values.get(0) : null;
        }
    }
}
