/*
 * Performs blocking HTTP GET and POST requests over HttpURLConnection, returning the body as a
 * decoded string or streaming it into a caller's OutputStream, and can block until the device
 * reports a network connection. Requests go through openConnection, which either hands the URL to
 * a pluggable HttpTransformer or first checks that the host resolves within three seconds on a
 * shared thread pool; both routes then pass through maybeFixTLSVersion. Static hooks are shared by
 * all callers: the content transformer wraps response streams, and addTrustCert accumulates
 * certificates into the trust managers used when building SSL socket factories. RequestContext
 * carries timeouts and cache settings in, and status, headers and length back out.
 */
package cn.melsadex.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.http.CompositeX509TrustManager;
import cn.melsadex.android.reflect.SysUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.HeaderValueParser;

public class HttpUtils {
    /**
     * Log tag shared by every method here, including those of the nested classes.
     */
    final static String TAG = HttpUtils.class.getSimpleName();

    /**
     * Copied into each RequestContext when it is constructed; DEFAULT_CONTEXT is built during
     * class initialization, so it keeps the value this field had then, and later changes affect
     * only contexts created afterwards.
     */
    public static boolean sDefaultUseErrorStream = false;

    /**
     * Hook for wrapping a response body stream; the connection is passed so the wrapper can
     * inspect response headers before choosing how to wrap.
     */
    public static interface HttpContentTransformer {
        public InputStream transform(HttpURLConnection httpUrlConn,
                InputStream content);
    }

    /**
     * When non-null, applied to the response body in syncGet and syncPost and by
     * transformHttpContent and getInputStream; when null, streams are used as returned by the
     * connection.
     */
    public static HttpContentTransformer httpContentTransformer;
    /**
     * When non-null, openConnection hands URLs to it unless allowTransform is false; that route
     * skips the built-in DNS check and the hostname verifier.
     */
    public static HttpTransformer httpTransformer;

    /**
     * Used by every overload that takes no RequestContext; its output fields reflect the most
     * recent request made through it.
     */
    public static RequestContext DEFAULT_CONTEXT = new RequestContext();

    /**
     * Stays null until trustAllHosts runs; afterwards it is set on each HttpsURLConnection opened
     * through the non-transformer path of openConnection.
     */
    private static HostnameVerifier DO_NOT_VERIFY = null;

    /**
     * Reused across calls: connect and syncPost reset respStatus to -1 and respHeaders to null
     * before each request, so values from an earlier request never survive a failed one.
     */
    public static class RequestContext {
        /**
         * Milliseconds, passed to setConnectTimeout: 5 * 1000 = 5000 ms.
         */
        public int connTimeout = 5 * 1000;
        /**
         * Milliseconds, passed to setReadTimeout: 30 * 1000 = 30000 ms per blocking read.
         */
        public int socketTimeout = 30 * 1000;
        /**
         * Holds -1 until a response code has been read; it stays -1 when opening or connecting
         * throws.
         */
        public int respStatus;
        /**
         * Taken from getContentLength, which reports -1 when the server sends no length.
         */
        public long contentLength;
        /**
         * When true, a response whose input stream fails but which has an error stream yields that
         * error body as the result instead of an exception.
         */
        public boolean useErrorStream = sDefaultUseErrorStream;
        public Map<String, String> reqHeaders;
        public Map<String, List<String>> respHeaders;
        /**
         * Consulted only when the response is copied into a caller-supplied OutputStream.
         */
        public IOUtils.ICopyProgress progress;
        /**
         * Setting this false makes requests bypass httpTransformer and use the direct path.
         */
        public boolean allowTransform = true;
        /**
         * Null leaves the connection's own caching default untouched; true or false is applied
         * with setUseCaches.
         */
        public Boolean useCache;
    }

    /**
     * Transformer that behaves like the direct path without a transformer: it keeps URIs
     * unchanged, reports no proxy host and applies no extra configuration.
     */
    public static class BaseHttpTransformer implements HttpTransformer {
        @Override
        public HttpURLConnection openConnection(String url) throws IOException {
            URL fullUrl = new URL(url);
            // Fails with UnknownHostException when the host does not resolve within 3000 ms,
            // before any socket is opened.
            if (!checkDNSResolve(fullUrl.getHost(), 3 * 1000)) {
                throw new UnknownHostException("Faile to resolve "
                        + fullUrl.getHost() + " in 3 seconds");
            }
            Log.d(TAG, "connect to: " + url);
            HttpURLConnection connection = (HttpURLConnection) fullUrl.openConnection();
            return connection;
        }

        @Override
        public URI getOriginUri(URI transformedUri) {
            return transformedUri;
        }

        @Override
        public String getProxyHost() {
            return null;
        }

        @Override
        public String getProxyHostFor(String cdnUrl) {
            return getProxyHost();
        }

        @Override
        public int configConnection(HttpURLConnection connection) {
            // openConnection ignores this return value.
            return -1;
        }
    }

    /**
     * openConnection must return a connection that is not yet connected, because callers still set
     * timeouts, the request method and request properties on it afterwards.
     */
    public static interface HttpTransformer {
        HttpURLConnection openConnection(String cdnUrl) throws IOException;

        URI getOriginUri(URI transformedUri);

        String getProxyHost();

        String getProxyHostFor(String cdnUrl);

        int configConnection(HttpURLConnection connection);
    }

    /**
     * Replaces the process-wide default SSL socket factory with one whose server check defers to
     * the platform trust manager. It also records a hostname verifier that defers to the current
     * default verifier; that verifier is applied only in openConnection's direct path. If creating
     * the context fails, the stack trace is printed and the previous default stays in place.
     */
    public static void trustAllHosts() {
        DO_NOT_VERIFY = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
        // Create a trust manager that validates server chains against the platform defaults
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[] {};
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                    String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                    String authType) throws CertificateException {
                // A new TrustManagerFactory is built on each check; a lookup failure surfaces as
                // CertificateException, which fails the handshake.
                defaultTrustManager().checkServerTrusted(chain, authType);
            }
        } };

        // Install the trust manager
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializing the factory with a null KeyStore loads the platform's default trust store, and
     * the first X509TrustManager it returns is used. Algorithm and keystore errors are wrapped, so
     * callers only ever see CertificateException.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }

    /**
     * The overloads fill in null headers, a null charset (meaning UTF-8), no output stream and
     * DEFAULT_CONTEXT, ending in the RequestContext version.
     */
    public static String syncGet(String url) throws MalformedURLException,
            UnknownHostException, IOException, UnsupportedEncodingException {
        return syncGet(url, null, null);
    }

    public static String syncGet(String url, Header[] headers,
            String defaultCharset) throws MalformedURLException,
            UnknownHostException, IOException, UnsupportedEncodingException {
        return syncGet(url, headers, defaultCharset, null);
    }

    public static String syncGet(String url, Header[] headers,
            String defaultCharset, OutputStream saveTo)
            throws MalformedURLException, UnknownHostException, IOException,
            UnsupportedEncodingException {
        return syncGet(DEFAULT_CONTEXT, url, headers, defaultCharset, saveTo);
    }

    public static String syncGet(RequestContext options, String url,
            Header[] headers, String defaultCharset, OutputStream saveTo)
            throws MalformedURLException, UnknownHostException, IOException,
            UnsupportedEncodingException {
        if (url != null
                && (url.startsWith("asset://") || url.startsWith("file://"))) {
            return IOUtils.syncGet(SysUtils.currentApplication(), url,
                    defaultCharset, saveTo);
        }
        HttpURLConnection connection = connect(options, url, headers);
        try {
            InputStream inputStream = null;
            try {
                // For an error status, getInputStream throws; the catch then decides whether the
                // error body counts as the result.
                inputStream = connection.getInputStream();
            } catch (IOException e) {
                if (options.useErrorStream) {
                    inputStream = connection.getErrorStream();
                } else {
                    // Here the error body is only decoded and logged, so the original exception is
                    // still thrown below.
                    InputStream errorStream = connection.getErrorStream();
                    if (errorStream != null) {
                        String charset = getCharSet(connection, defaultCharset);
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        IOUtils.streamCopy(errorStream, bao);
                        String error = bao.toString(charset);
                        Log.d(TAG, "error for "
                                + url + ", statusCode = "
                                + connection.getResponseCode());
                        Log.d(TAG, error);
                    }
                }
                // Rethrows the original exception whenever no usable stream was found, including
                // when useErrorStream is true but the connection has no error stream.
                if (inputStream == null)
                    throw e;
            }
            options.contentLength = connection.getContentLength();
            if (httpContentTransformer != null) {
                inputStream = httpContentTransformer.transform(connection,
                        inputStream);
            }
            // With no saveTo, the whole body is buffered in memory and decoded with the response
            // charset. Otherwise the raw bytes are copied out with progress reporting, and null is
            // returned.
            if (saveTo == null) {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                String charset = getCharSet(connection, defaultCharset);
                Log.d(TAG, "charset = " + charset);
                IOUtils.streamCopy(inputStream, bao);
                return bao.toString(charset);
            } else {
                IOUtils.streamCopy(inputStream, saveTo, options.progress);
                return null;
            }
        } finally {
            // Runs after the body has been fully read or copied, so no caller ever receives a live
            // stream from this method.
            connection.disconnect();
        }
    }

    public static HttpURLConnection connect(String url)
            throws MalformedURLException, UnknownHostException, IOException {
        return connect(DEFAULT_CONTEXT, url, null);
    }

    /**
     * Opens and configures a connection and sends the request, leaving the body unread; the caller
     * owns the returned connection and must disconnect it. getResponseCode is the call that
     * performs the request, so every request property has to be set before it.
     */
    public static HttpURLConnection connect(RequestContext options, String url,
            Header[] headers) throws MalformedURLException,
            UnknownHostException, IOException {
        options.respStatus = -1;
        options.respHeaders = null;
        HttpURLConnection connection = openConnection(url, options.allowTransform);
        try {
            connection.setConnectTimeout(options.connTimeout);
            connection.setReadTimeout(options.socketTimeout);
            if (options.useCache != null) {
                connection.setUseCaches(options.useCache);
                Log.d(TAG, "useCache=" + options.useCache);
            }
            if (headers != null) {
                for (Header h : headers) {
                    Log.d(TAG, "header " + h.getName() + "=" + h.getValue());
                    connection.setRequestProperty(h.getName(), h.getValue());
                }
            }
            options.respStatus = connection.getResponseCode();
            options.respHeaders = connection.getHeaderFields();
            return connection;
        } catch (IOException e) {
            // On failure the connection is released here, because the caller never receives it.
            connection.disconnect();
            throw e;
        }
    }

    /**
     * Lets callers that read a connection themselves apply the same content hook that syncGet and
     * syncPost use.
     */
    public static InputStream transformHttpContent(HttpURLConnection connection,
            InputStream inputStream) {
        if (httpContentTransformer != null) {
            return httpContentTransformer.transform(connection, inputStream);
        }
        return inputStream;
    }

    public static InputStream getInputStream(HttpURLConnection connection)
            throws IOException {
        if (httpContentTransformer != null)
            return httpContentTransformer.transform(connection,
                    connection.getInputStream());
        return connection.getInputStream();
    }

    public static HttpURLConnection openConnection(String url)
            throws IOException {
        return openConnection(url, true);
    }

    public static HttpURLConnection openConnection(
            String url, boolean allowTransform) throws IOException {
        return openConnection(url, allowTransform, true);
    }

    /**
     * The two shorter overloads default allowTransform and allowDnsCheck to true.
     */
    public static HttpURLConnection openConnection(
            String url, boolean allowTransform, boolean allowDnsCheck) throws IOException {
        if (allowTransform && httpTransformer != null) {
            HttpURLConnection connection = httpTransformer.openConnection(url);
            // Lets the transformer adjust the connection before the TLS handling below; its int
            // result is not used.
            httpTransformer.configConnection(connection);
            maybeFixTLSVersion(connection);
            return connection;
        }

        URL fullUrl = new URL(url);
        // The DNS check can be skipped per call with allowDnsCheck, or globally through
        // sEnableDNSChceck, which makes checkDNSResolve return true.
        if (allowDnsCheck && !checkDNSResolve(fullUrl.getHost(), 3 * 1000)) {
            throw new UnknownHostException("Faile to resolve "
                    + fullUrl.getHost() + " in 3 seconds");
        }
        Log.d(TAG, "connect to: " + url);
        HttpURLConnection connection = (HttpURLConnection) fullUrl.openConnection();
        maybeFixTLSVersion(connection);
        if (DO_NOT_VERIFY != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(DO_NOT_VERIFY);
        }
        return connection;
    }

    /**
     * Below API 20, every HTTPS connection gets an SSLSocketFactoryCompat. On API 20 and later, a
     * custom factory is set only after addTrustCert or setTrustManagers has supplied trust
     * managers; otherwise the connection keeps its default factory. A new SSLContext is built for
     * each connection, and any failure is rethrown as IOException.
     */
    public static void maybeFixTLSVersion(HttpURLConnection connection)
            throws IOException {
        if (connection instanceof HttpsURLConnection) {
            if (Build.VERSION.SDK_INT < 20) {
                try {
                    ((HttpsURLConnection) connection)
                            .setSSLSocketFactory(new SSLSocketFactoryCompat());
                } catch (Exception e) {
                    throw new IOException(
                            "SSL socket factory create exception", e);
                }
            } else if (sTrustManagers != null) {
                try {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, getTrustManagers(), null);
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
                } catch (Exception e) {
                    throw new IOException(
                            "SSL socket factory create exception", e);
                }
            }
        }
    }

    /**
     * The overloads fill in no content type override, a null charset, no headers, no output stream
     * and DEFAULT_CONTEXT.
     */
    public static String syncPost(String url, HttpEntity entity)
            throws ClientProtocolException, IOException {
        return syncPost(url, entity, null);
    }

    public static String syncPost(String url, HttpEntity entity,
            String contentType) throws ClientProtocolException, IOException {
        return syncPost(url, entity, contentType, null);
    }

    public static String syncPost(String url, HttpEntity entity,
            String contentType, String defaultCharset)
            throws ClientProtocolException, IOException {
        return syncPost(url, null, entity, contentType, defaultCharset);
    }

    public static String syncPost(String url, Header[] headers,
            HttpEntity entity, String contentType, String defaultCharset)
            throws ClientProtocolException, IOException {
        return syncPost(url, headers, entity, contentType, defaultCharset, null);
    }

    public static String syncPost(String url, Header[] headers,
            HttpEntity entity, String contentType, String defaultCharset,
            OutputStream saveTo) throws ClientProtocolException, IOException {
        return syncPost(DEFAULT_CONTEXT, url, headers, entity, contentType,
                defaultCharset, saveTo);
    }

    /**
     * Follows the same flow as syncGet, except that it writes the entity body before reading the
     * status. entity is dereferenced, so it must be non-null.
     */
    public static String syncPost(RequestContext options, String url,
            Header[] headers, HttpEntity entity, String contentType,
            String defaultCharset, OutputStream saveTo)
            throws ClientProtocolException, IOException {
        options.respStatus = -1;
        options.respHeaders = null;
        HttpURLConnection connection = openConnection(url, options.allowTransform);
        try {
            connection.setConnectTimeout(options.connTimeout);
            connection.setReadTimeout(options.socketTimeout);
            if (options.useCache != null) {
                connection.setUseCaches(options.useCache);
                Log.d(TAG, "useCache=" + options.useCache);
            }
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            if (headers != null) {
                for (Header h : headers) {
                    connection.setRequestProperty(h.getName(), h.getValue());
                    Log.d(TAG, "header " + h.getName() + "=" + h.getValue());
                }
            }
            // setRequestProperty replaces earlier values, so the entity's Content-Type overrides
            // one in headers, and an explicit contentType argument overrides both.
            Header h = entity.getContentType();
            if (h != null) {
                connection.setRequestProperty(h.getName(), h.getValue());
            }
            Header contentEncoding = entity.getContentEncoding();
            if (contentEncoding != null) {
                connection.setRequestProperty(contentEncoding.getName(),
                        contentEncoding.getValue());
            }
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }

            // getOutputStream opens the connection, so every request property has to be set above
            // this line.
            OutputStream outputStream = connection.getOutputStream();
            IOUtils.streamCopy(entity.getContent(), outputStream);
            // Reading the response code finishes the request after the body has been written.
            options.respStatus = connection.getResponseCode();
            options.respHeaders = connection.getHeaderFields();
            InputStream inputStream = null;
            try {
                inputStream = connection.getInputStream();
            } catch (IOException e) {
                if (options.useErrorStream) {
                    inputStream = connection.getErrorStream();
                } else {
                    InputStream errorStream = connection.getErrorStream();
                    if (errorStream != null) {
                        String charset = getCharSet(connection, defaultCharset);
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        IOUtils.streamCopy(errorStream, bao);
                        String error = bao.toString(charset);
                        Log.d(TAG, "error for "
                                + url + ", statusCode = "
                                + connection.getResponseCode());
                        Log.d(TAG, error);
                    }
                }
                if (inputStream == null)
                    throw e;
            }
            if (httpContentTransformer != null) {
                inputStream = httpContentTransformer.transform(connection,
                        inputStream);
            }
            options.contentLength = connection.getContentLength();
            if (saveTo == null) {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                String charset = getCharSet(connection, defaultCharset);
                Log.d(TAG, "charset = " + charset);
                IOUtils.streamCopy(inputStream, bao);
                return bao.toString(charset);
            } else {
                IOUtils.streamCopy(inputStream, saveTo, options.progress);
                return null;
            }
        } finally {
            connection.disconnect();
        }
    }

    public static String getCharSet(URLConnection connection)
            throws IOException {
        return getCharSet(connection, "UTF-8");
    }

    /**
     * Takes the charset parameter of the first Content-Type element: "text/html; charset=GBK"
     * gives "GBK", while "application/json" gives defaultCharset, or "UTF-8" when that is null.
     * The value is returned as sent and is not checked, so a later decode can throw
     * UnsupportedEncodingException.
     */
    public static String getCharSet(URLConnection connection, String defaultCharset)
            throws IOException {
        if (defaultCharset == null) {
            defaultCharset = "UTF-8";
        }

        String contentType = connection.getContentType();
        if (contentType != null) {
            HeaderValueParser parser = new BasicHeaderValueParser();
            HeaderElement values[] = BasicHeaderValueParser
                    .parseElements(contentType, parser);
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    return param.getValue();
                }
            }
        }
        // Only HTTP connections fall back to the default; any other URLConnection without a
        // charset parameter raises IOException.
        if (connection instanceof HttpURLConnection) {
            return defaultCharset;
        } else {
            throw new IOException("Unabled to determine character encoding");
        }
    }

    /**
     * Uses the current application, any network type and a timeout of 0, which Object.wait treats
     * as no limit, so this blocks until a connection is reported.
     */
    public static boolean syncWaitForNetworkConnect() {
        return syncWaitForNetworkConnect(SysUtils.currentApplication(), null,
                0);
    }

    /**
     * Custom broadcast whose int extra "state" is copied into usbNetState by the waiting receiver.
     */
    public final static String USB_PROXY_CONN_ACTION = "cn.melsadex.action.PROXY_CONN_CHANGE";

    /**
     * The value 1 makes isConnected return true whatever the system networks report; other values
     * defer to ConnectivityManager.
     */
    public static int usbNetState = 0;

    /**
     * Returns true at once when already connected. Otherwise it listens for connectivity and USB
     * proxy broadcasts and waits on the filter's monitor for up to timeOut ms, then returns a
     * fresh connectivity check.
     */
    public static boolean syncWaitForNetworkConnect(Context ctx,
            final Integer netType, long timeOut) {
        if (!isConnected(ctx, netType)) {
            Log.d(TAG, "syncWaitForNetworkConnect type=" + netType
                    + ", timeout=" + timeOut);
            final IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(USB_PROXY_CONN_ACTION);

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "syncWaitForNetworkConnect onReceive intent="
                            + intent.toUri(0));
                    if (USB_PROXY_CONN_ACTION.equals(intent.getAction())) {
                        usbNetState = intent.getIntExtra("state", 0);
                    }
                    // Notifies and unregisters while holding the monitor the waiting thread uses,
                    // so the waiter cannot miss the signal.
                    if (isConnected(context, netType)) {
                        synchronized (filter) {
                            filter.notifyAll();
                            try {
                                context.unregisterReceiver(this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };

            // The receiver is registered before the re-check under the lock. A broadcast arriving
            // between the first check and wait must take the same lock to notify, and the waiter
            // re-checks before waiting, so the event is not lost.
            ctx.registerReceiver(receiver, filter);
            synchronized (filter) {
                if (!isConnected(ctx, netType)) {
                    try {
                        // An interrupt is printed and swallowed; the return value then depends
                        // only on the final connectivity check.
                        filter.wait(timeOut);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return isConnected(ctx, netType);
        }
        return true;
    }

    public static boolean isConnected() {
        return isConnected(SysUtils.currentApplication(), null);
    }

    /**
     * A null netType checks the active network; otherwise it checks the network of that
     * ConnectivityManager type. Both return false when no NetworkInfo exists.
     */
    public static boolean isConnected(Context context, Integer netType) {
        if (usbNetState == 1) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (netType != null) {
            NetworkInfo netInfo = cm.getNetworkInfo(netType);
            return netInfo != null && netInfo.isConnected();
        } else {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        }
    }

    /**
     * When false, checkDNSResolve returns true without a lookup unless force is set.
     */
    public static boolean sEnableDNSChceck = true;

    public static boolean checkDNSResolve(String host, int timeOut) {
        return checkDNSResolve(host, timeOut, false);
    }

    /**
     * InetAddress.getByName takes no timeout, so the lookup runs on sPool and the caller waits at
     * most timeOut ms. On timeout the task is cancelled with interruption. A timeout, an
     * interruption or an exception from the lookup all yield false.
     */
    public static boolean checkDNSResolve(String host, int timeOut,
            boolean force) {
        if (!sEnableDNSChceck && !force) {
            return true;
        }
        Log.d(TAG, "checkDNSResolve host = " + host);
        Future<InetAddress> future = sPool.submit(new DNSChecker(host));
        try {
            InetAddress inetAddress =
                    future.get(timeOut, TimeUnit.MILLISECONDS);
            Log.d(TAG, "checkDNSResolve host = " + host + ", result="
                    + inetAddress);
            // A null result means DNSChecker caught UnknownHostException.
            return inetAddress != null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
            future.cancel(true);
        }
        Log.d(TAG, "checkDNSResolve failed for host = " + host + " in timeOut = " + timeOut);
        return false;
    }

    /**
     * Executor shared by all DNS checks; built by ThreadUtils with the arguments shown.
     */
    private static ExecutorService sPool = ThreadUtils.newExecutor(3, 10, "HttpUtils");

    /**
     * Returns null for an unresolvable host rather than throwing. Any other exception reaches
     * checkDNSResolve wrapped in ExecutionException.
     */
    public static class DNSChecker implements Callable<InetAddress> {
        private String host;

        public DNSChecker(String host) {
            this.host = host;
        }

        @Override
        public InetAddress call() throws Exception {
            try {
                return InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                Log.i(TAG, "failed to resolve " + host + ", "
                        + e.getLocalizedMessage());
            }
            return null;
        }
    }

    /**
     * Parses exactly one X.509 certificate and closes the stream even when parsing fails. It then
     * builds a new in-memory keystore of the platform default type; load(null, null) initializes
     * it empty, which is required before setCertificateEntry. The fixed alias "ca" suffices
     * because each store holds one entry.
     */
    public static KeyStore createX509KeyStore(InputStream certStream)
            throws CertificateException, KeyStoreException, IOException,
            NoSuchAlgorithmException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = new BufferedInputStream(certStream);
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
        } finally {
            IOUtils.closeSilently(caInput);
        }

        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        return keyStore;
    }

    /**
     * Null means SSL contexts fall back to the platform trust managers. The field is read whenever
     * maybeFixTLSVersion or SSLSocketFactoryCompat() builds a context; connections that already
     * have a factory keep it.
     */
    private static TrustManager[] sTrustManagers = null;

    /**
     * Synchronized so that two concurrent first additions cannot each create a composite and lose
     * one certificate. When the first entry is already a composite, the new store is appended to
     * it; otherwise the whole array is replaced. Errors are logged and the trust set is left
     * unchanged.
     */
    public static synchronized void addTrustCert(InputStream certStream) {
        CompositeX509TrustManager tm = null;
        try {
            if (sTrustManagers != null && sTrustManagers.length > 0 &&
                    sTrustManagers[0] instanceof CompositeX509TrustManager) {
                tm = (CompositeX509TrustManager) sTrustManagers[0];
            }
            if (tm == null) {
                setTrustManagers(new CompositeX509TrustManager(
                        createX509KeyStore(certStream)));
            } else {
                tm.addKeyStore(createX509KeyStore(certStream));
            }
        } catch (Exception e) {
            Log.w(TAG, "addTrustCert failed", e);
        }
    }

    /**
     * Replaces the array with a single entry, which discards certificates gathered by addTrustCert
     * unless trustManager already contains them.
     */
    public static void setTrustManagers(TrustManager trustManager) {
        sTrustManagers = new TrustManager[] { trustManager };
    }

    private static TrustManager[] getTrustManagers() {
        return sTrustManagers;
    }

    /**
     * Wraps a delegate factory and, on API 16 to 19, sets TLSv1.2 as the only enabled protocol on
     * each SSL socket it returns; on other API levels sockets pass through unchanged.
     */
    public static class SSLSocketFactoryCompat extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        /**
         * When sTrustManagers is null, the context falls back to the default trust managers.
         */
        public SSLSocketFactoryCompat() throws KeyManagementException,
                NoSuchAlgorithmException {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, getTrustManagers(), null);
            this.delegate = sc.getSocketFactory();
        }

        public SSLSocketFactoryCompat(SSLSocketFactory delegate) {
            if (delegate == null) {
                throw new NullPointerException();
            }
            this.delegate = delegate;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        private final static String[] TLS_V12_ONLY = { "TLSv1.2" };

        /**
         * Those API levels support TLSv1.2 but do not enable it by default; sockets that are not
         * SSLSocket are returned untouched.
         */
        private Socket enableTls12(Socket socket) {
            if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 20) {
                if (socket instanceof SSLSocket) {
                    ((SSLSocket) socket)
                            .setEnabledProtocols(TLS_V12_ONLY);
                }
            }
            return socket;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port,
                boolean autoClose) throws IOException {
            // Layered variant: wraps the already connected socket s and closes it with the SSL
            // socket when autoClose is true.
            return enableTls12(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port,
                InetAddress localHost, int localPort) throws IOException {
            return enableTls12(delegate.createSocket(host, port, localHost,
                    localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port)
                throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port,
                InetAddress localAddress, int localPort) throws IOException {
            return enableTls12(delegate.createSocket(address, port,
                    localAddress, localPort));
        }
    }

    public static String resolvePath(String root, String value) {
        if (value.startsWith("http://") || value.startsWith("https://"))
            return value;

        if (value.startsWith("/")) {
            int idx = root.indexOf("//");
            if (idx != -1) {
                idx = root.indexOf('/', idx + 2);
                if (idx != -1)
                    return root.substring(0, idx) + value;
            }
        }

        // For a relative value, everything after root's last '/' is dropped; a root with no '/'
        // leaves value unchanged.
        int idx = root.lastIndexOf('/');
        if (idx != -1)
            return root.substring(0, idx + 1) + value;
        return value;
    }
}
