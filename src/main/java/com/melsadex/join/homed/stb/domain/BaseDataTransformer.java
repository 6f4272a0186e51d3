package com.melsadex.join.homed.stb.domain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.melsadex.android.net.http.AsyncHttpClient;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.util.HttpUtils;

import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.Map;

/**
 * Gives a page its data from another server (url with params) in the shape of a Homed response;
 * a plug-in class (the list page's "data_cls") overrides transform for its server's format.
 */
public class BaseDataTransformer {
    static final String TAG = BaseDataTransformer.class.getSimpleName();

    public String url;
    public ServiceHelper sHelper;
    public Map<String, Object> params;

    /**
     * Fetches url with params off the UI thread and answers on it.
     */
    public <T> void getDataAsync(Context ctx, final Class<T> cls, final ServiceHelper.ResponseHandlerT<T> handler) {
        final RequestParams rp = new RequestParams();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                rp.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread("data-transformer") {
            @Override
            public void run() {
                T result = null;
                try {
                    result = transform(HttpUtils.syncGet(AsyncHttpClient.getUrlWithQueryString(url, rp)), cls);
                } catch (Exception e) {
                    Log.w(TAG, "getDataAsync " + url, e);
                }
                final T r = result;
                ui.post(() -> handler.onResponse(r != null, r));
            }
        }.start();
    }

    /**
     * Fetches the data of a part of a page (type, e.g. "list") for label on the caller's thread:
     * url with params, the page's own urlParams, the type and the label id.
     */
    public <T> T getExtDataSync(Context ctx, String type, ProgramType label, Map<String, String> urlParams, Class<T> cls)
            throws Exception {
        RequestParams rp = new RequestParams();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                rp.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        if (urlParams != null) {
            for (Map.Entry<String, String> e : urlParams.entrySet()) {
                rp.put(e.getKey(), e.getValue());
            }
        }
        rp.put("type", type);
        if (label != null) {
            rp.put("label", String.valueOf(label.id));
        }
        return transform(HttpUtils.syncGet(AsyncHttpClient.getUrlWithQueryString(url, rp)), cls);
    }

    /**
     * The server's answer as cls; by default it is already in that shape (JSON).
     */
    protected <T> T transform(String response, Class<T> cls) {
        return HomedDataManager.gson.fromJson(response, cls);
    }
}
