// Stand-in for the vendor toolkit (com.sunrain.toolkit), which no registry serves: the members the
// ES SDK files call, written from their calls.
package com.sunrain.toolkit.utils.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection: headers and a body are set first, the reply is read
 * on the first call of code(), message(), body() or buffer(). I/O errors come as
 * HttpRequestException.
 */
public class HttpRequest {
    public static class HttpRequestException extends RuntimeException {
        public HttpRequestException(IOException cause) {
            super(cause);
        }
    }

    private final HttpURLConnection connection;

    private HttpRequest(String url, String method) {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(url, "GET");
    }

    /** With encode, the names and values of params are URL-encoded into the query. */
    public static HttpRequest get(String url, Map<?, ?> params, boolean encode) {
        StringBuilder sb = new StringBuilder(url);
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<?, ?> e : params.entrySet()) {
            sb.append(sep).append(encode ? enc(e.getKey()) : e.getKey()).append('=')
                    .append(encode ? enc(e.getValue()) : e.getValue());
            sep = '&';
        }
        return get(sb.toString());
    }

    public static HttpRequest post(String url, boolean encode) {
        return new HttpRequest(encode ? url.replace(" ", "%20") : url, "POST");
    }

    private static String enc(Object o) {
        try {
            return URLEncoder.encode(o == null ? "" : o.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public HttpRequest header(String name, String value) {
        connection.setRequestProperty(name, value);
        return this;
    }

    public URL url() {
        return connection.getURL();
    }

    public HttpRequest send(String body) {
        try {
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            return this;
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public int code() {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public String message() {
        try {
            return connection.getResponseMessage();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public BufferedInputStream buffer() {
        try {
            InputStream is = code() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new BufferedInputStream(is);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public String body() {
        try (InputStream is = buffer()) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            return os.toString("UTF-8");
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    @Override
    public String toString() {
        return connection.getRequestMethod() + " " + url();
    }
}
