package cn.melsadex.android.net.http;

/**
 * Builds request urls. A {@link RequestParamsHook} set with
 * {@link #setRequestParamsHook(RequestParamsHook)} rewrites every request first.
 */
public class AsyncHttpClient {

    public interface RequestParamsHook {
        /**
         * May add to or change ps.
         *
         * @return the url to request
         */
        String hookRequests(String url, RequestParams ps);
    }

    private static volatile RequestParamsHook sRequestParamsHook;

    public static void setRequestParamsHook(RequestParamsHook hook) {
        sRequestParamsHook = hook;
    }

    public static RequestParamsHook getRequestParamsHook() {
        return sRequestParamsHook;
    }

    /**
     * @return the url as the hook rewrites it, or url when no hook is set
     */
    public static String hookRequest(String url, RequestParams params) {
        RequestParamsHook hook = sRequestParamsHook;
        if (hook != null) {
            String hooked = hook.hookRequests(url, params);
            if (hooked != null) {
                return hooked;
            }
        }
        return url;
    }

    /**
     * @return the (hooked) url with the params appended as its query, after "?" or, when the url
     * has a query already, after "&"
     */
    public static String getUrlWithQueryString(String url, RequestParams params) {
        url = hookRequest(url, params);
        if (params == null) {
            return url;
        }
        String query = params.getParamString();
        if (query.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }
}
