package cn.melsadex.android.net.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.http.AsyncHttpClient;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.ThreadUtils;

/**
 * Calls JSON APIs with GET in the background and hands the response text to a listener on the
 * main thread.
 */
public class JSONApiHelper {
    static final String TAG = JSONApiHelper.class.getSimpleName();

    public enum CallbackType {
        /** The response is neither taken from nor kept in the HTTP cache. */
        NoCache,
        /** The response is fetched from the server and replaces what the HTTP cache holds. */
        ForceUpdate
    }

    public interface StringResponseListener {
        /**
         * @param content the response text, or null when the call failed
         */
        void onResponse(String content);
    }

    public static class ConnectSettings {
        final List<Header> headers = new ArrayList<>();
        /** The HTTP status of the last call made with these settings; 0 before it, -1 when no server answered. */
        public volatile int responseCode;

        public ConnectSettings setReqHeader(String name, String value) {
            headers.add(new BasicHeader(name, value));
            return this;
        }
    }

    private static final ExecutorService sExecutor = ThreadUtils.newExecutor(2, 2, "JSONApiHelper", 30);
    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

    public static void callJSONAPI(Context ctx, CallbackType type, String url, RequestParams params,
                                   StringResponseListener listener) {
        callJSONAPI(ctx, type, null, url, params, listener);
    }

    public static void callJSONAPI(Context ctx, final CallbackType type, final ConnectSettings settings, String url,
                                   RequestParams params, final StringResponseListener listener) {
        final String fullUrl = AsyncHttpClient.getUrlWithQueryString(url, params);
        final List<Header> headers = new ArrayList<>();
        if (settings != null) {
            headers.addAll(settings.headers);
        }
        if (type == CallbackType.ForceUpdate) {
            headers.add(new BasicHeader("Cache-Control", "no-cache"));
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String content = null;
                HttpUtils.RequestContext options = new HttpUtils.RequestContext();
                try {
                    options.useCache = type != CallbackType.NoCache;
                    content = HttpUtils.syncGet(options, fullUrl, headers.toArray(new Header[0]), "UTF-8", null);
                } catch (Exception e) {
                    Log.w(TAG, "callJSONAPI " + fullUrl + " failed, " + e);
                }
                if (settings != null) {
                    settings.responseCode = options.respStatus;
                }
                final String result = content;
                if (listener != null) {
                    sUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(result);
                        }
                    });
                }
            }
        });
    }

    public static boolean isOnline(Context ctx) {
        return HttpUtils.isConnected(ctx, null);
    }
}
