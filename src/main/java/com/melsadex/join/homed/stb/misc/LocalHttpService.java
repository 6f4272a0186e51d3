package com.melsadex.join.homed.stb.misc;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.multicast.proxy.NanoHTTPD;
import cn.melsadex.android.util.NetUtils;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;


import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;

public class LocalHttpService {
    static final String TAG = LocalHttpService.class.getSimpleName();

    private final NanoHTTPD httpd;
    /**
     * The single instance is created at class load; the constructor builds the server object but
     * does not start it.
     */
    private static final LocalHttpService sMe = new LocalHttpService();
    /**
     * Holds up to five recent tokens, newest last; getToken guards it with its own lock.
     */
    private final List<String> validToken;   //当前投屏的Token
    /**
     * Addresses granted access, in grant order, joined with ';' into dlna.whitelist.
     */
    private final List<String> allowedIp;    //允许投屏的Ip
    /**
     * elapsedRealtime of the latest token creation; every stored token is checked for expiry
     * against this one timestamp.
     */
    private long lastTokenTime;  //最后一次刷新时间
    private static final String TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom tokenRandom = new SecureRandom();

    public static String getCastAuthUrl() throws SocketException {
        // Interfaces are tried in the given priority order, and the first one with a non-loopback
        // IPv4 address is used.
        List<NetworkInterface> list = NetUtils.filterMainNetworks(NetUtils.getNetworkPriorityList("wlan0","wlan","eth0","eth1"));
        String ipv4;
        if (!list.isEmpty()) {
            for (NetworkInterface nif : list) {
                ipv4 = null;
                Enumeration<InetAddress> aenu = nif.getInetAddresses();
                // When an interface has several IPv4 addresses, the last one enumerated is kept.
                while (aenu.hasMoreElements()) {
                    InetAddress addr = aenu.nextElement();
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (isIPv4) ipv4 = sAddr;
                    }
                }
                if (!TextUtils.isEmpty(ipv4)) {
                    LocalHttpService sMe = LocalHttpService.sMe;
                    sMe.start();
                    // The port is the fixed server port, and the token is the current one, which
                    // getToken may create on this call.
                    String authUrl = String.format(Locale.ROOT, "http://%s:%d/auth/%s", ipv4, sMe.port, sMe.getToken());
                    Log.d(TAG, "getCastAuthUrl " + authUrl);
                    return authUrl;
                }
            }
        }
        // With no usable interface, StbApp.IP is used instead; if that is empty too, the result is
        // null and the server is not started here.
        Log.i(TAG, "Failed to get valid networks interface fallback to " + StbApp.IP);
        if (!TextUtils.isEmpty(StbApp.IP)) {
            LocalHttpService sMe = LocalHttpService.sMe;
            sMe.start();
            String authUrl = String.format(Locale.ROOT, "http://%s:%d/auth/%s", StbApp.IP, sMe.port, sMe.getToken());
            Log.d(TAG, "getCastAuthUrl " + authUrl);
            return authUrl;
        }
        return null;
    }

    /**
     * Fields are assigned before the server is built, so the overrides below can use them.
     */
    private LocalHttpService() {
        port = 9151;
        validToken = new ArrayList<>();
        allowedIp = new ArrayList<>();
        httpd = new NanoHTTPD(port) {
            @Override
            public Response newFixedLengthResponse(Response.IStatus status, String mimeType, String txt) {
                // Every fixed-length response gains a wildcard CORS header, so pages from other
                // origins can read the auth result.
                Response response = super.newFixedLengthResponse(status, mimeType, txt);
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }

            @Override
            public Response serve(String uri, Method method, Map<String, String> headers,
                                  Map<String, String> parms, Map<String, String> files) {
                try {
                    // Only requests without a postData entry are inspected here; everything else
                    // goes to the base server's handling.
                    if (files != null) {
                        String content = files.get("postData");
                        Log.i(TAG, " content: " + content);
                        if (content == null) {
                            Uri fullUri = Uri.parse(uri);
                            String path = fullUri.getEncodedPath();
                            Log.i(TAG, " path: " + path);
                            if (path != null && path.startsWith("/auth/")) {
                                String token = fullUri.getLastPathSegment();
                                // The client address is read from the remote-addr header, and an
                                // empty value fails the check.
                                String clientIp = headers.get("remote-addr");
                                Log.d(TAG, "auth ip = " + clientIp + ", token = " + token);
                                // Any stored token is accepted, but only while the newest token is
                                // under five minutes old, because expiry uses the shared
                                // timestamp.
                                if (validToken.contains(token) && isTokenTimeValid() && !TextUtils.isEmpty(clientIp)) {
                                    // A repeated auth from the same address succeeds without
                                    // rebuilding the property or announcing again.
                                    if (!allowedIp.contains(clientIp)) {
                                        allowedIp.add(clientIp);
                                        StringBuilder sb = new StringBuilder();
                                        for (String ip : allowedIp) {
                                            if (sb.length() > 0) sb.append(";");
                                            sb.append(ip);
                                        }
                                        // Example: if address A and then address B authenticate,
                                        // the property value becomes A;B.
                                        System.setProperty("dlna.whitelist", sb.toString());
                                        Log.d(TAG, "set dlna.whitelist: " + sb);
                                        Log.d(TAG, "try dlna announce");
                                        LocalIntentUtils.evalFunc("func://cn.melsadex.dlna.UPnPService.announce");
                                    }
                                    return newFixedLengthResponse("Auth success, add " + clientIp);
                                } else {
                                    return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain",
                                            "invalid token");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors return a 500 whose body holds the exception and its stack trace.
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain",
                            "error " + e + "\n" + writer);
                }
                // Paths other than /auth/ fall back to the base server's response.
                return super.serve(uri, method, headers, parms, files);
            }
        };
    }

    /**
     * A new eight-character token is made when none exists or the last one is five minutes old;
     * otherwise, the newest token is returned unchanged.
     */
    public String getToken() {
        synchronized (validToken) {
            if (validToken.isEmpty() || !isTokenTimeValid()) {
                lastTokenTime = SystemClock.elapsedRealtime();
                validToken.add(newToken(8));
                // Past five tokens the oldest is dropped, so a link stops working once five newer
                // tokens exist.
                if (validToken.size() > 5) {
                    validToken.remove(0);
                }
            }
            return validToken.get(validToken.size() - 1);
        }
    }

    private String newToken(int length) {
        StringBuilder sb = new StringBuilder(length);
        // Each character is drawn from the 62 letters and digits using SecureRandom.
        for (int i = 0; i < length; i++) {
            sb.append(TOKEN_CHARS.charAt(tokenRandom.nextInt(TOKEN_CHARS.length())));
        }
        return sb.toString();
    }

    private boolean isTokenTimeValid() {
        // 5 * 60 * 1000 ms is five minutes, measured on the monotonic elapsed clock.
        return SystemClock.elapsedRealtime() - lastTokenTime < 5 * 60 * 1000;
    }

    private int port;

    public void start() {
        // A server that is already running is left alone; a start failure is only printed and
        // leaves the server unstarted.
        if (!httpd.wasStarted()) {
            try {
                httpd.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
