/*
 * Runs ServiceHelper against a local HttpServer and checks that replies are parsed into the
 * requested class and delivered to the callback on the main thread, and that an HTTP 500 arrives
 * as a failure with a null result. It also covers two BaseCacheManager rules: replies are compared
 * by a hash that ignores request_id, and a reply whose Date header uses another format is still
 * cached. A new server is started before each test and stopped after it.
 */
package com.melsadex.join.protocol.a7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseRequest;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceHelperTest {
    private HttpServer server;
    private String host;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; host is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoing the raw query in the token shows how the parameters were sent; account=u1 yields
        // "T-account=u1".
        server.createContext("/account/login", ex -> reply(ex, 200,
                "{\"ret\":0,\"access_token\":\"T-" + ex.getRequestURI().getRawQuery() + "\",\"user_id\":7}"));
        // quote turns the method and body into a JSON string literal, so quotes inside the body
        // cannot break the reply.
        server.createContext("/set", ex -> reply(ex, 200,
                "{\"ret\":0,\"ret_msg\":" + org.json.JSONObject.quote(ex.getRequestMethod() + " " + read(ex.getRequestBody())) + "}"));
        // Always answers 500, to exercise the failure path.
        server.createContext("/broken", ex -> reply(ex, 500, "{}"));
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void repliesAreParsedIntoTheResponseClassOnTheMainThread() {
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setRootUrl(host + "/account/login");
        RequestParams params = new RequestParams();
        params.put("account", "u1");
        // Slot 0 is success, slot 1 the parsed result, slot 2 whether the callback ran on the main
        // looper.
        Object[] got = call(helper, params, RespLogin.class);
        assertEquals(true, got[0]);
        RespLogin login = (RespLogin) got[1];
        assertTrue(login.isSuccess());
        assertEquals("T-account=u1", login.access_token);
        assertEquals(7, login.user_id);
        assertEquals(true, got[2]);

        BaseRequest request = new BaseRequest();
        request.accesstoken = "tok";
        helper.setRootUrl(host + "/set");
        BaseResponse set = (BaseResponse) call(helper, request, BaseResponse.class)[1];
        // The request object is expected to go out as a POST with its accesstoken serialised as
        // JSON.
        assertEquals("POST {\"accesstoken\":\"tok\"}", set.ret_msg);
    }

    @Test
    public void aFailedCallReachesTheHandlerAsFailure() {
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setRootUrl(host + "/broken");
        Object[] got = call(helper, null, RespLogin.class);
        assertEquals(false, got[0]);
        assertNull(got[1]);
    }

    /**
     * The array holds the callback's outputs, because the lambda cannot assign the caller's
     * locals.
     */
    private static <T> Object[] call(ServiceHelper helper, Object request, Class<T> clazz) {
        final Object[] got = new Object[3];
        helper.callServiceAsync(RuntimeEnvironment.getApplication(), request, clazz, (success, result) -> {
            got[0] = success;
            got[1] = result;
            got[2] = Looper.myLooper() == Looper.getMainLooper();
        });
        // Polls for up to ten seconds of wall time. Each turn idles the main looper so a posted
        // callback can run, then yields so the worker thread can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (got[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertFalse("no answer", got[0] == null);
        return got;
    }

    @Test
    public void repliesDifferingOnlyInRequestIdAreTheSame() {
        BaseCacheManager.CacheResponse shown = new BaseCacheManager.CacheResponse("{}", BaseCacheManager.responseHash(
                "{\"request_id\":\"1af5ca42-b922-4579-94a0-7d5c6ec34703\",\"ret\":0}"));
        // The two replies differ only in the last characters of request_id and are expected to
        // count as the same.
        assertTrue(shown.isSameResponse("{\"request_id\":\"1af5ca42-b922-4579-94a0-7d5c6ec34799\",\"ret\":0}"));
    }

    @Test
    public void aReplyWithAnotherDateFormatIsCached() {
        // This policy caches every URL for 60000 ms, one minute.
        BaseCacheManager cache = new BaseCacheManager(4) {
            @Override
            public CachePolicy getCachePolicy(String url, Object request) {
                return new CachePolicy(60000);
            }
        };
        // The Date header uses the older form with the weekday name and a two-digit year.
        cache.putResponse(host + "/a", null, null, "{}",
                Collections.singletonMap("Date", Collections.singletonList("Sunday, 06-Nov-94 08:49:37 GMT")), "{}");
        assertEquals("{}", cache.getCacheResponse(host + "/a", null).response);
    }

    /**
     * Sends the exact byte length with the headers, then the body; close ends the exchange.
     */
    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Reads until read returns no more bytes, which is -1 at end of stream, then decodes the
     * result as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
