package com.melsadex.join.protocol.a7;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.http.AsyncHttpClient;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.ThreadUtils;

import com.melsadex.google.gson.Gson;
import com.melsadex.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * Client of the JSON-over-HTTP APIs. A helper keeps its settings (root url, serializer, headers,
 * content type, cache use) from call to call; callers set what they need right before a call.
 * A RequestParams or null request is sent as a GET with the params as query string; a String is
 * posted as it is and any other object is posted as its JSON. Calls run on the helper's thread
 * pool and answer on the main thread, or on the pool thread after setSyncCallback().
 */
public class ServiceHelper {
    static final String TAG = "ServiceHelper";

    public enum SerializerType {
        JSON, TEXT
    }

    public interface ResponseHandlerT<T> {
        void onResponse(boolean success, T result);
    }

    /**
     * A handler with a stored copy of its own: loadLocalCache runs on the pool thread before the
     * request and shows the copy itself; saveToCache gets a reply whose hash differs from it.
     */
    public interface ResponseCacheHandlerT<T> extends ResponseHandlerT<T> {
        BaseCacheManager.CacheResponse loadLocalCache();

        void saveToCache(T result, int hash);
    }

    /**
     * Gets the fresh reply when an answer already came from the cache and the server's differs.
     */
    public interface UpdateHandler<T> {
        void onUpdateResponse(T result);
    }

    public interface GlobalResponseListener {
        /** Returns true when it consumed the response. */
        boolean onResponse(boolean success, Object result, String url, int status);
    }

    public interface RawResponseListener {
        /** Returns true when it consumed the response. */
        boolean onResponse(String url, boolean success, String content);
    }

    public static GlobalResponseListener sGlobalListener;
    public static RawResponseListener sRawGlobalListener;
    /** The response cache used by calls made after setUseCache(true). */
    public static BaseCacheManager sCacheManager;

    private static final Gson sDefaultGson = new GsonBuilder().create();
    private static final ExecutorService sThreadPool = ThreadUtils.newExecutor(4, 4, TAG);
    private static ServiceHelper sHelper;

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final Set<AtomicReference<Object>> mHandlerRefs = Collections.synchronizedSet(new HashSet<AtomicReference<Object>>());
    private final List<Future<?>> mTasks = new ArrayList<>();
    private ExecutorService mThreadPool = sThreadPool;
    private String mRootUrl;
    private SerializerType mSerializerType = SerializerType.JSON;
    private Header[] mHeaders;
    private String mContentType;
    private boolean mUseCache;
    private boolean mSyncCallback;
    /** Reads and writes the JSON of this helper's calls. */
    public Gson gson = sDefaultGson;
    /** False sends this helper's calls past HttpUtils' transformer (proxy) as they are. */
    public boolean allowTransform = true;

    public static ServiceHelper createOneHelper() {
        return new ServiceHelper();
    }

    /** The helper shared by callers that keep none of their own. */
    public static synchronized ServiceHelper getHelper() {
        if (sHelper == null) {
            sHelper = new ServiceHelper();
        }
        return sHelper;
    }

    public void setRootUrl(String rootUrl) {
        mRootUrl = rootUrl;
    }

    public String getRootUrl() {
        return mRootUrl;
    }

    public void setSerializerType(SerializerType type) {
        mSerializerType = type;
    }

    public void setHeaders(Header[] headers) {
        mHeaders = headers;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setUseCache(boolean useCache) {
        mUseCache = useCache;
    }

    /** The next call answers on its pool thread instead of the main thread. */
    public void setSyncCallback() {
        mSyncCallback = true;
    }

    public void setThreadPool(ExecutorService threadPool) {
        mThreadPool = threadPool;
    }

    public <T> void callServiceAsync(Context context, Object request, Class<T> clazz, ResponseHandlerT<T> handler) {
        callServiceAsync(context, request, clazz, handler, null);
    }

    /**
     * With the cache on and a fresh cached answer, the handler gets it at once and, when an
     * update handler is given, the server is asked again for the update handler.
     */
    public <T> void callServiceAsync(Context context, Object request, final Class<T> clazz,
                                     final ResponseHandlerT<T> handler, final UpdateHandler<T> updateHandler) {
        final Call call = new Call(request);
        final AtomicReference<Object> handlerRef = register(handler);
        final AtomicReference<Object> updateHandlerRef = register(updateHandler);
        submit(new Runnable() {
            @Override
            public void run() {
                final BaseCacheManager.CacheResponse cached = call.getCachedResponse();
                if (cached != null) {
                    post(call, new Runnable() {
                        @Override
                        public void run() {
                            ResponseHandlerT h = (ResponseHandlerT) handlerRef.get();
                            if (h != null) {
                                h.onResponse(true, cached.response);
                            }
                        }
                    });
                    if (updateHandler == null) {
                        removeCallbackHandler(handler, null);
                        return;
                    }
                }
                fetch(call, clazz, handlerRef, updateHandlerRef, cached).run();
            }
        });
    }

    public <T> T callServiceSync(Context context, Object request, Class<T> clazz) {
        return callServiceSync(context, request, clazz, null);
    }

    /**
     * Runs on the caller's thread. A fresh cached answer is returned at once, and the update
     * handler, if any, later gets the server's reply when it differs.
     */
    public <T> T callServiceSync(Context context, Object request, Class<T> clazz, UpdateHandler<T> updateHandler) {
        Call call = new Call(request);
        BaseCacheManager.CacheResponse cached = call.getCachedResponse();
        if (cached != null) {
            if (updateHandler != null) {
                submit(fetch(call, clazz, new AtomicReference<Object>(), register(updateHandler), cached));
            }
            return (T) cached.response;
        }
        HttpUtils.RequestContext requestContext = new HttpUtils.RequestContext();
        String content = call.execute(requestContext);
        return (T) call.parse(content, clazz, requestContext);
    }

    /**
     * The request task. Without an answer shown yet, the handler gets the reply or failure (a
     * handler with a stored copy shows it first); with a cached answer shown, only a different
     * reply goes on, to the update handler.
     */
    private Runnable fetch(final Call call, final Class<?> clazz, final AtomicReference<Object> handlerRef,
                           final AtomicReference<Object> updateHandlerRef,
                           final BaseCacheManager.CacheResponse shown) {
        return new Runnable() {
            @Override
            public void run() {
                final String urlWithQueryString = call.url;
                BaseCacheManager.CacheResponse before = shown;
                if (shown != null && sCacheManager != null) {
                    sCacheManager.waitBeforeCheckUpdate(call.url, call.request);
                } else if (handlerRef.get() instanceof ResponseCacheHandlerT) {
                    before = ((ResponseCacheHandlerT) handlerRef.get()).loadLocalCache();
                }
                final HttpUtils.RequestContext requestContext = new HttpUtils.RequestContext();
                final String content = call.execute(requestContext);
                final Object result = call.parse(content, clazz, requestContext);
                if (handlerRef.get() instanceof ResponseCacheHandlerT && result != null
                        && (before == null || !before.isSameResponse(content))) {
                    ((ResponseCacheHandlerT) handlerRef.get()).saveToCache(result, BaseCacheManager.responseHash(content));
                }
                if (content == null) {
                    final ServiceHelper.ResponseHandlerT handler = (ServiceHelper.ResponseHandlerT) handlerRef.get();
                    if (handler == null || shown != null) {
                        removeCallbackHandler(handler, (ServiceHelper.UpdateHandler) updateHandlerRef.get());
                        return;
                    }
                    post(call, new Runnable() {
                        /**
                         * Reports failure with no result. An exception from the handler is only logged, and the
                         * finally block unregisters the handler pair either way.
                         */
                        @Override
                        public void run() {
                            try {
                                handler.onResponse(false, null);
                            } catch (Exception e) {
                                Log.w("ServiceHelper", "Error in posting response for " + urlWithQueryString, e);
                            } finally {
                                ServiceHelper.this.removeCallbackHandler(handler, (ServiceHelper.UpdateHandler) updateHandlerRef.get());
                            }

                        }
                    });
                } else if (shown == null) {
                    final ServiceHelper.ResponseHandlerT handler = (ServiceHelper.ResponseHandlerT) handlerRef.get();
                    if (handler == null) {
                        return;
                    }
                    post(call, new Runnable() {
                        @Override
                        public void run() {
                            // The raw listener sees the unparsed content first and consumes the response by returning
                            // true. Otherwise the global listener gets the parsed result and status. The handler is
                            // called only if that listener is absent or returns false, with success meaning result is
                            // not null.
                            try {
                                String lastUrl = urlWithQueryString;
                                if (ServiceHelper.sRawGlobalListener != null && ServiceHelper.sRawGlobalListener.onResponse(lastUrl, true, content)) {
                                    // handled by the raw global listener
                                } else {
                                    if (ServiceHelper.sGlobalListener == null || !ServiceHelper.sGlobalListener.onResponse(true, result, lastUrl,
                                            requestContext.respStatus)) {
                                        handler.onResponse(result != null, result);
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("ServiceHelper", "Error in posting response for " + urlWithQueryString, e);
                            } finally {
                                // Runs whether the response was consumed, delivered or threw.
                                ServiceHelper.this.removeCallbackHandler(handler,
                                        (ServiceHelper.UpdateHandler) updateHandlerRef.get());
                            }
                        }
                    });
                } else {
                    final ServiceHelper.UpdateHandler handler = (ServiceHelper.UpdateHandler) updateHandlerRef.get();
                    if (handler == null || shown.isSameResponse(content)) {
                        removeCallbackHandler((ServiceHelper.ResponseHandlerT) handlerRef.get(), handler);
                        return;
                    }
                    post(call, new Runnable() {
                        @Override
                        public void run() {
                            // Same routing as the response path, but final delivery goes to onUpdateResponse, and the
                            // global listener is told success even when result is null.
                            try {
                                String lastUrl = urlWithQueryString;
                                if (ServiceHelper.sRawGlobalListener != null && ServiceHelper.sRawGlobalListener.onResponse(lastUrl, true, content)) {
                                    // handled by the raw global listener
                                } else {
                                    if (ServiceHelper.sGlobalListener == null || !ServiceHelper.sGlobalListener.onResponse(true, result, lastUrl,
                                            requestContext.respStatus)) {
                                        handler.onUpdateResponse(result);
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("ServiceHelper", "Error in posting response for " + urlWithQueryString, e);
                            } finally {
                                // Unregisters this update handler together with the response handler held by the outer
                                // object's reference.
                                ServiceHelper.this.removeCallbackHandler((ServiceHelper.ResponseHandlerT) handlerRef.get(),
                                        handler);
                            }
                        }
                    });
                }
            }
        };
    }

    private AtomicReference<Object> register(Object handler) {
        AtomicReference<Object> ref = new AtomicReference<>(handler);
        if (handler != null) {
            mHandlerRefs.add(ref);
        }
        return ref;
    }

    /** Forgets the handler pair of a finished call. */
    public void removeCallbackHandler(ResponseHandlerT handler, UpdateHandler updateHandler) {
        synchronized (mHandlerRefs) {
            Iterator<AtomicReference<Object>> it = mHandlerRefs.iterator();
            while (it.hasNext()) {
                Object h = it.next().get();
                if (h == null || h == handler || h == updateHandler) {
                    it.remove();
                }
            }
        }
    }

    /** Pending calls of this helper answer no handler any more. */
    public void clearCallbackHandler() {
        synchronized (mHandlerRefs) {
            for (AtomicReference<Object> ref : mHandlerRefs) {
                ref.set(null);
            }
            mHandlerRefs.clear();
        }
        mUiHandler.removeCallbacksAndMessages(null);
    }

    /** Cancels the calls of this helper still running and drops their answers. */
    public void cancelAllTasks() {
        synchronized (mTasks) {
            for (Future<?> task : mTasks) {
                task.cancel(true);
            }
            mTasks.clear();
        }
        clearCallbackHandler();
    }

    private void submit(Runnable task) {
        synchronized (mTasks) {
            Iterator<Future<?>> it = mTasks.iterator();
            while (it.hasNext()) {
                if (it.next().isDone()) {
                    it.remove();
                }
            }
            mTasks.add(mThreadPool.submit(task));
        }
    }

    private void post(Call call, Runnable r) {
        if (call.syncCallback) {
            r.run();
        } else {
            mUiHandler.post(r);
        }
    }

    /** One request with the helper's settings as they were when it was made. */
    private class Call {
        final Object request;
        final String url;
        final String body;
        final Header[] headers = mHeaders;
        final String contentType = mContentType;
        final SerializerType serializerType = mSerializerType;
        final boolean useCache = mUseCache;
        final boolean syncCallback = mSyncCallback;
        final boolean allowTransform = ServiceHelper.this.allowTransform;
        final Gson gson = ServiceHelper.this.gson;

        Call(Object request) {
            this.request = request;
            mSyncCallback = false;
            if (request instanceof RequestParams) {
                url = AsyncHttpClient.getUrlWithQueryString(mRootUrl, (RequestParams) request);
                body = null;
            } else {
                url = mRootUrl != null ? AsyncHttpClient.hookRequest(mRootUrl, null) : null;
                body = request == null || request instanceof String ? (String) request : gson.toJson(request);
            }
        }

        BaseCacheManager.CacheResponse getCachedResponse() {
            return useCache && sCacheManager != null ? sCacheManager.getCacheResponse(url, request) : null;
        }

        /** Returns the reply text, or null when the request failed. */
        String execute(HttpUtils.RequestContext requestContext) {
            requestContext.useCache = useCache;
            requestContext.allowTransform = allowTransform;
            try {
                if (body == null) {
                    Log.d(TAG, "GET " + url);
                    return HttpUtils.syncGet(requestContext, url, headers, "UTF-8", null);
                }
                Log.d(TAG, "POST " + url + " " + body);
                return HttpUtils.syncPost(requestContext, url, headers, new StringEntity(body, "UTF-8"),
                        contentType != null ? contentType : "application/json; charset=UTF-8", "UTF-8", null);
            } catch (Exception e) {
                Log.w(TAG, "request failed, status = " + requestContext.respStatus + ", url = " + url, e);
                return null;
            }
        }

        /** Returns the reply as the serializer reads it, or null; a reply is cached when the cache is on. */
        Object parse(String content, Class<?> clazz, HttpUtils.RequestContext requestContext) {
            if (content == null) {
                return null;
            }
            LogcatUtils.splitAndLog(TAG, content);
            Object result;
            try {
                result = serializerType == SerializerType.TEXT || clazz == String.class ? content : gson.fromJson(content, clazz);
            } catch (Exception e) {
                Log.w(TAG, "failed to parse response of " + url, e);
                return null;
            }
            if (result != null && useCache && sCacheManager != null) {
                sCacheManager.putResponse(url, request, headers, result, requestContext.respHeaders, content);
            }
            return result;
        }
    }
}
