package com.melsadex.join.rn;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.multicast.proxy.NanoHTTPD;

import com.melsadex.join.homed.stb.tools.ApiProxy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HttpProxy extends ApiProxy.BaseProxy {
    /**
     * A single static counter, so ids are unique across instances and threads; the first id is 1.
     */
    private static final AtomicLong reqId = new AtomicLong();
    public static final int PORT = 29261;
    static final String TAG = HttpProxy.class.getSimpleName();
    private NanoHTTPD httpd;
    /**
     * Set by each constructor. notifyResponse looks up pending requests only in the most recently
     * constructed instance.
     */
    private static HttpProxy sMe;
    private String homedHost;
    // map of <request id>, <request>
    Map<Long, RequestData> pendingMap = new ConcurrentHashMap<>();
    /**
     * Holds only the task query parameter taken from the string passed to init.
     */
    String task;

    public HttpProxy() {
        sMe = this;
        httpd = new NanoHTTPD("127.0.0.1", PORT) {
            @Override
            public Response serve(IHTTPSession session) {
                Map<String, String> parms = session.getParms();
                Map<String, String> headers = session.getHeaders();
                Map<String, String> files = new HashMap<>();
                // rq keeps references to the same maps, so the parameters and files that parseBody
                // adds afterwards are still part of what is forwarded.
                RequestData rq = new RequestData(session.getUri(), session.getMethod(), headers, parms, files);
                if (Method.POST.equals(session.getMethod()) || Method.PUT.equals(session.getMethod())) {
                    try {
                        // For a body that is not a form, NanoHTTPD stores the raw body in files
                        // under the key postData, and form fields go into the parameter map.
                        session.parseBody(files);
                    } catch (IOException ioe) {
                        Log.e(TAG, "error parse body", ioe);
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT,
                                "Internal server error: " + ioe.getMessage());
                    } catch (ResponseException re) {
                        Log.e(TAG, "error parse body", re);
                        return newFixedLengthResponse(re.getStatus(), NanoHTTPD.MIME_PLAINTEXT, re.getMessage());
                    } catch (Exception e) {
                        // Any other parse failure is only logged, and the request is still
                        // forwarded with whatever was parsed.
                        Log.w(TAG, "failed parse body " + e);
                    }
                }
                // put request
                pendingMap.put(rq.id, rq);
                UIUtils.callApp("FetchService", "onHttpRequest", rq.id,
                        rq.uri, rq.method, rq.headers, rq.params, rq.files);
                // wait for resp
                synchronized (rq) {
                    try {
                        // The flag is checked under the same monitor that notifyResponse uses. A
                        // response that arrived before this point is therefore not missed, and
                        // waiting for the full 20000 ms is avoided.
                        if (!rq.responded) {
                            rq.wait(20 * 1000);
                        }
                    } catch (InterruptedException e) {
                        // 中断时按当前结果返回
                    }
                }
                pendingMap.remove(rq.id);
                // rq is passed as the status object, so the status code and description come from
                // the values that notifyResponse stored.
                return newFixedLengthResponse(rq, rq.respMime, rq.respText);
            }
        };
    }

    @Override
    public int init(String task, String host) {
        Log.d(TAG, "init homedHost  = " + host + ", params = " + task);
        homedHost = host;
        // The whole string goes to startTask, and only its task query parameter is kept. An empty
        // string, or a string without that parameter, returns -1 without starting the server.
        if (!TextUtils.isEmpty(task)) {
            this.task = Uri.parse(task).getQueryParameter("task");
            RNApplication.startTask(task);
        }
        if (TextUtils.isEmpty(this.task)) {
            return -1;
        }
        try {
            httpd.start();
        } catch (IOException e) {
            Log.w(TAG, "failed to listen on " + PORT, e);
            return -1;
        }
        RNApplication.preload();
        return 0;
    }

    @Override
    public String getProxyUrl(String url) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(homedHost)) {
            Uri uri = Uri.parse(url);
            if ("ws".equalsIgnoreCase(uri.getScheme())) {
                return url;
            }
            String authority = uri.getAuthority();
            // With homedHost h and authority x.h.y, the substring from h gives h.y, and cutting at
            // the last dot gives h. The result is the local server address followed by /h, which
            // drops the original path and query.
            int homedIndex = authority.indexOf(homedHost);
            if (homedIndex != -1) {
                authority = authority.substring(homedIndex);
                int dot = authority.lastIndexOf(".");
                if (dot != -1) {
                    authority = authority.substring(0, dot);
                    return "http://127.0.0.1:29261/" + authority;
                }
            }
        }
        return super.getProxyUrl(url);
    }

    /**
     * Carries the incoming request and, in the transient fields, the response; the wait/notify on
     * this object links the server thread with notifyResponse.
     */
    public static class RequestData implements NanoHTTPD.Response.IStatus {
        public final long id;
        public final Map<String, String> params;
        public final String method;
        public final String uri;
        public final Map<String, String> headers;
        public final Map<String, String> files;

        public RequestData(String uri, NanoHTTPD.Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
            this.id = reqId.incrementAndGet();
            this.uri = uri;
            // Stored as the enum name, for example POST, so the app layer receives a plain string.
            this.method = method.name();
            this.headers = headers;
            this.params = parms;
            this.files = files;
        }

        @Override
        public String getDescription() {
            return respDesc;
        }

        @Override
        public int getRequestStatus() {
            return respStatus;
        }

        // response
        public transient String respMime;
        public transient String respText;
        public transient int respStatus;
        public transient String respDesc;
        public transient boolean responded;
    }

    public static void notifyResponse(long id, int status, String desc, String mime, String content) {
        // An unknown id, or one already removed after a timeout, is ignored.
        RequestData req = sMe.pendingMap.get(id);
        if (req != null) {
            req.respStatus = status;
            req.respDesc = desc;
            req.respMime = mime;
            req.respText = content;
            // The response fields are written before this block, and setting the flag inside the
            // lock wakes the waiting server thread.
            synchronized (req) {
                req.responded = true;
                req.notifyAll();
            }
        }
    }
}
