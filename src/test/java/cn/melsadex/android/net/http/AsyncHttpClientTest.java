/*
 * Checks how a URL and request params become one GET URL. Params are form-encoded in insertion
 * order and appended with "?", or with "&" when the URL already has a query. A process-wide hook
 * may rewrite both before encoding.
 */
package cn.melsadex.android.net.http;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class AsyncHttpClientTest {

    /**
     * The hook is static, so clearing it after each test keeps one test's rewrite out of the next.
     */
    @After
    public void clearHook() {
        AsyncHttpClient.setRequestParamsHook(null);
    }

    @Test
    public void paramsAreEncodedInOrderAndJoinAnExistingQuery() {
        RequestParams params = new RequestParams();
        params.put("keyword", "a b&c=中");
        params.put("pageidx", 1);
        // A null value is left out of the query, as the expected URLs show.
        params.put("skipped", (String) null);
        // The space becomes "+", "&" and "=" are escaped, and the non-ASCII character becomes its
        // percent-encoded UTF-8 bytes.
        assertEquals("http://h/search?keyword=a+b%26c%3D%E4%B8%AD&pageidx=1",
                AsyncHttpClient.getUrlWithQueryString("http://h/search", params));
        assertEquals("http://h/s?x=1&keyword=a+b%26c%3D%E4%B8%AD&pageidx=1",
                AsyncHttpClient.getUrlWithQueryString("http://h/s?x=1", params));
        assertEquals("http://h/s", AsyncHttpClient.getUrlWithQueryString("http://h/s", new RequestParams()));
    }

    @Test
    public void hookRewritesUrlAndParamsFirst() {
        AsyncHttpClient.setRequestParamsHook(new AsyncHttpClient.RequestParamsHook() {
            @Override
            public String hookRequests(String url, RequestParams ps) {
                ps.put("dummy", "7");
                return url.replace("old", "new");
            }
        });
        RequestParams params = new RequestParams();
        params.put("id", "3");
        // The host is already rewritten and "dummy" follows "id", so the hook ran before the query
        // was built.
        assertEquals("http://new/api?id=3&dummy=7", AsyncHttpClient.getUrlWithQueryString("http://old/api", params));
    }
}
