/*
 * Sends blocking HTTP POST and GET requests through HttpURLConnection and records the outcome in a
 * caller-supplied NetResponse instead of returning it. Both request methods rewrite the URL
 * through SdkInitManager, install a cached TLS socket factory on HTTPS connections, apply headers
 * and 10-second timeouts, let an optional Interceptor inspect the connection and verify the body's
 * checksum, and follow 302/307 responses by calling themselves with the Location URL. An optional
 * NetworkFetcher holds the live connection during the call and is cleared in the finally block.
 * The two socket factories are built lazily and kept in static fields shared by every call.
 */
package com.ixrerix.dvblive.base.net;

import android.text.TextUtils;

import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.base.utils.PLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtils2 {

    /**
     * Built on the first getLenientSocketFactory call; it stays null if building fails, so the
     * next call tries again.
     */
    private static SSLSocketFactory sslSocketFactory;
    /**
     * Built on the first getTrustAllSocketFactory call and, like the lenient one, retried while it
     * is still null.
     */
    private static SSLSocketFactory trustAllSocketFactory;

    private static final LenientTrustManager lenientTrustManager = new LenientTrustManager();
    /**
     * checkClientTrusted does nothing, while server chains are logged and then passed to the same
     * LenientTrustManager that backs the lenient factory; no accepted issuers are reported.
     */
    private static final X509TrustManager trustAllManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            PLog.d("HttpUtils", "checkServerTrusted: chain=" + chain);
            lenientTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * A null header map is replaced by a new one, and a non-null map is modified in place. The key
     * test is case-sensitive, so a caller's "content-type" key does not stop the JSON default from
     * being added too.
     */
    public static void postJson(String url,
                                Map<String, String> headers,
                                String data,
                                boolean extractRespHeader,
                                boolean extractErrorStream,
                                Interceptor interceptor,
                                NetworkFetcher fetcher,
                                NetResponse netResponse) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        if (!headers.containsKey("Content-Type")) {
            headers.put(RequestConfig.CONTENT_TYPE, "application/json");
        }
        doPost(url, headers, data, extractRespHeader, extractErrorStream, interceptor, fetcher, netResponse);
    }



    /**
     * Returns null if TLS context creation fails, because the exception is only printed and the
     * field is left unset.
     */
    private static SSLSocketFactory getTrustAllSocketFactory() {
        if (trustAllSocketFactory == null) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new X509TrustManager[]{trustAllManager}, new SecureRandom());
                trustAllSocketFactory = sc.getSocketFactory();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
        }
        return trustAllSocketFactory;
    }

    /**
     * Same as the full doPost with no NetworkFetcher.
     */
    public static void doPost(String url, Map<String, String> headers, String data, boolean extractRespHeader, boolean extractErrorStream, Interceptor interceptor, NetResponse netResponse) {
        doPost(url, headers, data, extractRespHeader, extractErrorStream, interceptor, null, netResponse);
    }

    /**
     * Status 0 marks a transport failure, 2xx is reported as 200, and any other code is recorded
     * as received. canDisconnect is set to false on every path, including IOException, which doGet
     * never does.
     */
    public static void doPost(String url,
                              Map<String, String> headers,
                              String dataJson,
                              boolean extractRespHeader,
                              boolean extractErrorStream,
                              Interceptor interceptor,
                              NetworkFetcher fetcher,
                              NetResponse netResponse) {
        PLog.d("HttpUtils", "extract=" + extractRespHeader + " " + extractErrorStream);

        // The resolved URL, not the caller's, is what NetResponse holds; each redirect resolves
        // and overwrites it again.
        url = SdkInitManager.getInstance().resolveServerUrl(url);
        netResponse.setUrl(url);

        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            URL urlStr = new URL(url);
            conn = (HttpURLConnection) urlStr.openConnection();
            //Https协议使用自定义的证书校验
            if (url.startsWith("https://") && conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                SSLSocketFactory socketFactory = getLenientSocketFactory();
                httpsConn.setSSLSocketFactory(socketFactory);
            }
            // The fetcher sees the connection before any network I/O starts and keeps it until the
            // finally block.
            if (fetcher != null) {
                fetcher.setConnection(conn);
            }
            // 设置连接超时时间
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);

            // 设置请求方式：
            conn.setRequestMethod(RequestConfig.HTTP_POST);

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            //as we also want to receive response data
            //let's use OutputStream from connection

            conn.setDoOutput(true);
            // Output must be enabled before getOutputStream can be used for the POST body.
            conn.setDoInput(true);

            // A null or empty body skips the output stream entirely; the request is still sent
            // when getResponseCode is called.
            if (!TextUtils.isEmpty(dataJson)) {
                OutputStream outputStream = conn.getOutputStream();
                // getBytes() encodes with the platform default charset, not with a charset taken
                // from the headers.
                outputStream.write(dataJson.getBytes());
                outputStream.flush();
                outputStream.close();
            }

            /*
             * 不需要手动调用connect() 在调用getInputStream()时，会自动调用connect()
             */

            if (interceptor != null) {
                // Runs after the body is written and before the response is read, so the
                // interceptor can act on the connection before the status is fetched.
                interceptor.intercept(netResponse, url, conn);
            }

            // 当返回码为2xx时，读取响应内容
            int code = conn.getResponseCode();

            // The whole 2xx range counts as success, for example 201 or 204.
            if ((code >= 200) && (code < 300)) {
                inputStream = conn.getInputStream();
                String responseContent  = readStream(inputStream);

                netResponse.setCanDisconnect(false);
                // Without an interceptor the body is accepted as is; with one, checkSum decides
                // whether the body is stored at all.
                if (interceptor == null || interceptor.checkSum(url, conn, responseContent)) {
                    netResponse.setBody(responseContent);
                    if (extractRespHeader) {
                        //Extract NSP header
                        String nspStateHeader = conn.getHeaderField("NSP_STATUS");
                        netResponse.setNspStateHeader(nspStateHeader);
                    }
                    // The actual code is not kept here: a 204 is recorded as 200, unlike doGet.
                    netResponse.setStatusCode(200);
                    netResponse.setDesc("success");
                } else {
                    //invalid CheckSum
                    netResponse.setDesc("check sum error");
                    netResponse.setCheckSumError(true);
                    // A checksum failure still reports 200, but sets the flag and leaves the body
                    // unset.
                    netResponse.setStatusCode(200);
                }
            } else {
                // 其他状态码
                if (code == 302 || code == 307) {
                    netResponse.setCanDisconnect(false);
                    String location = conn.getHeaderField("Location");
                    if (!TextUtils.isEmpty(location)) {
                        // The redirect is sent as a POST again with the same headers and body, and
                        // writes into the same NetResponse.
                        doPost(location, headers, dataJson, extractRespHeader, extractErrorStream,interceptor, fetcher, netResponse);
                    } else {
                        netResponse.setDesc("302 empty location");
                        netResponse.setStatusCode(code);
                    }
                } else {
                    String errorMsg = null;
                    netResponse.setCanDisconnect(false);
                    // When extraction is off, errorMsg stays null and appears as "null" in the
                    // description.
                    if (extractErrorStream) {
                        errorMsg = readStream(conn.getErrorStream());
                        netResponse.setErrorMsg(errorMsg);
                    }
                    netResponse.setDesc("server error: statusCode=" + code + ", httpUrl=" + url + " ," + "errorMsg: " + errorMsg);
                    netResponse.setStatusCode(code);
                }
            }

        } catch (IOException e) {
            // Covers malformed URLs, timeouts and read failures alike; status 0 tells them apart
            // from HTTP errors.
            netResponse.setCanDisconnect(false);
            String errorDesc = "server error:" + e.getMessage();
            PLog.d("HttpUtils", "errorDesc=" + errorDesc);
            netResponse.setDesc(errorDesc);
            netResponse.setException(e);
            netResponse.setStatusCode(0);
        } finally {
            // Runs on return, error and exception, so the fetcher never keeps a finished
            // connection; after a redirect both the inner and outer calls clear it.
            if (fetcher != null) {
                fetcher.setConnection(null);
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Lazily creates the factory backed by the shared lenientTrustManager; returns null if TLS
     * context creation fails.
     */
    private static SSLSocketFactory getLenientSocketFactory() {
        if (sslSocketFactory == null) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                LenientTrustManager tm = lenientTrustManager;
                sc.init(null, new LenientTrustManager[]{tm}, new SecureRandom());
                sslSocketFactory = sc.getSocketFactory();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
        }
        return sslSocketFactory;
    }

    /**
     * Reads to end of stream in 1024-byte chunks and decodes with the platform default charset.
     * The stream is not closed here; callers close it in their finally blocks.
     */
    private static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i;
        byte[] buffer = new byte[1024];
        while ((i = is.read(buffer)) != -1) {
            bo.write(buffer, 0, i);
        }
        String result = bo.toString();
        bo.close();
        return result;
    }

    /**
     * Unlike doPost, the caller picks the trust manager, the real 2xx code is kept, and neither
     * response headers nor the error stream are read.
     */
    public static void doGet(String url, Map<String, String> headers, Interceptor interceptor, boolean trustAllCertificate, NetworkFetcher fetcher, NetResponse netResponse) {
        url = SdkInitManager.getInstance().resolveServerUrl(url);
        netResponse.setUrl(url);
        String errorDesc;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            URL urlStr = new URL(url);
            conn = (HttpURLConnection) urlStr.openConnection();
            //Https协议根据trustAllCertificate选择证书校验方式
            if (url.startsWith("https://") && conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                // true selects the trust-all factory; false uses the same lenient factory as
                // doPost.
                SSLSocketFactory socketFactory = trustAllCertificate ? getTrustAllSocketFactory() : getLenientSocketFactory();
                httpsConn.setSSLSocketFactory(socketFactory);
            }
            if (fetcher != null) {
                fetcher.setConnection(conn);
            }
            // 设置请求方式和连接超时时间
            conn.setRequestMethod(RequestConfig.HTTP_GET);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            // Set before the caller's headers, so a caller-supplied "Charset" entry replaces this
            // value.
            conn.setRequestProperty("Charset", "UTF-8");

            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            if (interceptor != null) {
                interceptor.intercept(netResponse, url, conn);
            }

            // 当返回码为2xx时，读取响应内容
            int code = conn.getResponseCode();
            if ((code >= 200) && (code < 300)) {
                inputStream = conn.getInputStream();
                String responseContent = readStream(inputStream);

                if (interceptor == null || interceptor.checkSum(url, conn, responseContent)) {
                    netResponse.setBody(responseContent);
                    netResponse.setDesc("success");
                    // The received code is kept, so a 204 stays 204.
                    netResponse.setStatusCode(code);
                } else {
                    //invalid CheckSum
                    netResponse.setDesc("check sum error");
                    netResponse.setCheckSumError(true);
                    netResponse.setStatusCode(200);
                }
                // The finally block still runs after this return, closing the stream and clearing
                // the fetcher.
                return;
            } else {
                if (code == 302 || code == 307) {
                    String location = conn.getHeaderField("Location");
                    if (!TextUtils.isEmpty(location)) {
                        // Follows the redirect as a new GET with the same headers, interceptor and
                        // certificate choice.
                        doGet(location, headers, interceptor, trustAllCertificate, fetcher, netResponse);
                    } else {
                        netResponse.setDesc("302 empty location");
                        netResponse.setStatusCode(code);
                    }
                } else {
                    // The error body is never read for GET, and the description does not include
                    // the URL.
                    netResponse.setDesc("server error: statusCode=" + code);
                    netResponse.setStatusCode(code);
                }

            }

        } catch (IOException e) {
            errorDesc = "server error:" + e.getMessage();
            PLog.d("HttpUtils", "errorDesc=" + errorDesc);
            netResponse.setDesc(errorDesc);
            netResponse.setException(e);
            netResponse.setStatusCode(0);
        } finally {
            if (fetcher != null) {
                fetcher.setConnection(null);
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
