/*
 * Runs an HTTP GET or POST described by a RequestConfig and delivers the raw body, or a
 * Gson-parsed object, to a CallBack. It runs either on the calling thread or in an AsyncTask. One
 * NetResponse per fetcher collects each request's body, codes and errors and is handed to the
 * callback. Cancelling marks that response, cancels the task and disconnects the current
 * connection on a worker thread. Failed requests that were not cancelled get a null result and an
 * error pingback.
 */
package com.ixrerix.dvblive.base.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixrerix.dvblive.base.utils.ErrorPingBackUtils;
import com.ixrerix.dvblive.base.utils.PLog;
import com.ixrerix.dvblive.base.utils.ThreadUtils;

import java.net.HttpURLConnection;

public class NetworkFetcher implements INetworkFetcher {
    public static final String TAG = "NetworkFetcher";
    private Interceptor interceptor;
    /**
     * Shared by every request made through this fetcher and by its NetTask, so values left from an
     * earlier request stay until overwritten.
     */
    private NetResponse response;
    private NetTask<?> task;
    private HttpURLConnection connection;

    public NetworkFetcher() {
        this(null);
    }

    /**
     * A null argument is replaced by a fresh response, so response is never null after
     * construction.
     */
    public NetworkFetcher(NetResponse response) {
        if (response == null) {
            this.response = new NetResponse();
        } else {
            this.response = response;
        }

    }

    public void setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * cancel(false) does not interrupt a running doInBackground. AsyncTask then calls onCancelled
     * instead of onPostExecute, and disconnectAsync drops any registered connection.
     */
    public void cancelCall() {
        if (task != null) {
            task.cancel(false);
        }
        disconnectAsync(response);
    }

    /**
     * Synchronous path: runs on the calling thread, calls onResponse there, and also returns the
     * same value.
     */
    public <T> T fetch(RequestConfig config, CallBack<T> callBack) {
        return doFetch(config, callBack, false);
    }

    /**
     * Replaces any earlier task reference, so cancelCall and isCanceled afterwards refer only to
     * the latest async request.
     */
    public <T> void fetchAsync(RequestConfig config, CallBack<T> callBack) {
        task = new NetTask<>(config, response, callBack);
        task.start();
    }

    /**
     * Once an async request has been started, the task's cancel state decides. Otherwise the
     * response's disconnect flag does, e.g. a synchronous fetch after cancelCall reports true.
     */
    public boolean isCanceled() {
        boolean ret;
        if (task != null) {
            ret = task.isCancelled();
        } else {
            ret = response.isPositiveDisconnect();
        }
        PLog.d(TAG, "isCanceled=" + ret);
        return ret;
    }

    /**
     * isSubThread suppresses the onResponse calls inside, because the async path delivers the
     * result from onPostExecute instead. An empty method returns null without touching the
     * callback, and any method other than GET or POST throws.
     */
    private <T> T doFetch(RequestConfig config, CallBack<T> callBack, boolean isSubThread) {
        String url = config.getUrl();
        String method = config.getMethod();
        boolean checkCode = config.isCheckCode();
        if (TextUtils.isEmpty(method)) {
            return null;
        }
        if (method.equals("GET")) {
            HttpUtils2.doGet(url, config.getHeaders(), interceptor, config.isTrustAllCertificate(), this, response);
            if (!TextUtils.isEmpty(response.getBody())) {
                // Raw-text mode returns the body string cast to T, so callers should declare T as
                // String or a supertype.
                if (!config.isGsonFormat()) {
                    String result = response.getBody();
                    if (null != result && !isCanceled()) {
                        if (!isSubThread) {
                            callBack.onResponse((T)result, response);
                        }
                        return (T)result;
                    }
                } else {
                    T t = JsonParser.parseAsObject(response.getBody(), checkCode, response, callBack);
                    // With checkCode, success depends only on the response error code equalling
                    // A000000, which parseAsObject fills from the entity. A parsed object with any
                    // other code, or with no code, falls through to the failure path.
                    if (checkCode) {
                        if (!TextUtils.isEmpty(response.getErrorCode()) && response.getErrorCode().equals("A000000")
                            && !isCanceled()) {
                            if (!isSubThread) {
                                callBack.onResponse(t, response);
                            }
                            return t;
                        }
                    } else if (t != null && !isCanceled()) {
                        if (!isSubThread) {
                            callBack.onResponse(t, response);
                        }
                        return t;
                    }
                }
            }

            // Reached on an empty body, a rejected code, a failed parse or a cancel. A cancelled
            // request gets no callback and no pingback.
            boolean cancel = isCanceled();
            PLog.d(TAG, "isCanceled=" + cancel);
            if (!cancel) {
                if (!isSubThread) {
                    callBack.onResponse(null, response);
                }
                ErrorPingBackUtils.sendErrorPingBack(response, config);
            }
        } else if (method.equals("POST")) {
            // Passes the config's request body and its header- and error-stream-extraction flags
            // to HttpUtils2.postJson. The result handling below mirrors the GET branch.
            HttpUtils2.postJson(url, config.getHeaders(), config.getRequestBody(), config.isExtractRespHeader(),
                config.isExtractErrorStream(), interceptor, this, response);
            if (!TextUtils.isEmpty(response.getBody())) {
                if (!config.isGsonFormat()) {
                    String result = response.getBody();
                    if (null != result && !isCanceled()) {
                        if (!isSubThread) {
                            callBack.onResponse((T)result, response);
                        }
                        return (T)result;
                    }
                } else {
                    T t = JsonParser.parseAsObject(response.getBody(), checkCode, response, callBack);
                    if (checkCode) {
                        if (!TextUtils.isEmpty(response.getErrorCode()) && response.getErrorCode().equals("A000000")
                            && !isCanceled()) {
                            if (!isSubThread) {
                                callBack.onResponse(t, response);
                            }
                            return t;
                        }
                    } else if (t != null && !isCanceled()) {
                        if (!isSubThread) {
                            callBack.onResponse(t, response);
                        }
                        return t;
                    }
                }
            }

            boolean cancel = isCanceled();
            PLog.d(TAG, "isCanceled=" + cancel);
            if (!cancel) {
                if (!isSubThread) {
                    callBack.onResponse(null, response);
                }
                ErrorPingBackUtils.sendErrorPingBack(response, config);
            }
        } else {
            throw new RuntimeException("Request mode not support!");
        }
        return null;
    }

    /**
     * Sets the flag at once on the caller's thread, then disconnects on a ThreadUtils worker so
     * the caller does not block. The reference is cleared afterwards, so a later cancel finds
     * nothing to disconnect.
     */
    private void disconnectAsync(NetResponse response) {
        if (response == null) {
            return;
        }
        response.setPositiveDisconnect(true);
        ThreadUtils.execute(new Runnable() {
            public void run() {
                HttpURLConnection connection = getConnection();
                if (connection != null) {
                    connection.disconnect();
                    setConnection(null);
                }
            }
        });
    }

    /**
     * Async wrapper: doInBackground fetches with callbacks suppressed. Afterwards either
     * onPostExecute or onCancelled runs on the main thread to notify the callback.
     */
    private class NetTask<T> extends AsyncTask<String, Integer, T> {

        private final CallBack<T> callback;
        private final RequestConfig config;
        private final NetResponse response;

        protected NetTask(RequestConfig config, NetResponse response, CallBack<T> callback) {
            this.config = config;
            this.callback = callback;
            PLog.d("NetTask", "NetTask: callback=" + callback);
            if (response != null) {
                this.response = response;
            } else {
                this.response = new NetResponse();
            }
        }

        @Override
        protected T doInBackground(String... params) {
            return doFetch(config, callback, true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            PLog.d("NetTask", "onCancelled: ");
            if (callback != null) {
                callback.onCanceled();
            }
        }

        /**
         * Not called for a cancelled task; onCancelled runs instead, so a cancelled async request
         * never reaches onResponse here.
         */
        @Override
        protected void onPostExecute(T t) {
            PLog.d("NetTask", "onPostExecute: t=" + t);
            if (callback != null) {
                if (t != null) {
                    callback.onResponse(t, response);
                } else {
                    callback.onResponse(null, response);
                }
            }
        }

        public void start() {
            executeOnExecutor(ThreadUtils.executorService);
        }
    }

    /**
     * The connection stored here is the one disconnectAsync drops. Access is synchronized because
     * that drop happens on a worker thread.
     */
    protected synchronized void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    private synchronized HttpURLConnection getConnection() {
        return connection;
    }

}
