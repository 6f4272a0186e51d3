/*
 * Holds request parameters as string pairs in the order they were first put, and renders them as a
 * URL-encoded query string. Each access to the map inside this class locks on the map itself, so
 * put, get, remove and getParamString may be called from different threads. Code that reads the
 * public urlParams directly holds no such lock unless it takes one itself.
 */
package cn.melsadex.android.net.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a request; {@link #toString()} gives them as a URL-encoded query string.
 */
public class RequestParams {
    protected static final String ENCODING = "UTF-8";

    /** The parameters in the order they were first put. */
    public final Map<String, String> urlParams = new LinkedHashMap<>();

    public RequestParams() {
    }

    /**
     * Copies each entry through put, so entries with a null key or value are dropped; a null map
     * gives empty params.
     */
    public RequestParams(Map<String, String> source) {
        if (source != null) {
            for (Map.Entry<String, String> e : source.entrySet()) {
                put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Sets a parameter; a null key or value is ignored.
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            synchronized (urlParams) {
                urlParams.put(key, value);
            }
        }
    }

    /**
     * Stores String.valueOf(value): for example 3 becomes "3" and true becomes "true". A null
     * value is skipped before conversion, so it is never stored as "null".
     */
    public void put(String key, Object value) {
        if (value != null) {
            put(key, String.valueOf(value));
        }
    }

    public String get(String key) {
        synchronized (urlParams) {
            return urlParams.get(key);
        }
    }

    public boolean has(String key) {
        synchronized (urlParams) {
            return urlParams.containsKey(key);
        }
    }

    public void remove(String key) {
        synchronized (urlParams) {
            urlParams.remove(key);
        }
    }

    public int size() {
        synchronized (urlParams) {
            return urlParams.size();
        }
    }

    /**
     * @return "k1=v1&k2=v2", keys and values URL-encoded in UTF-8
     */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        synchronized (urlParams) {
            for (Map.Entry<String, String> e : urlParams.entrySet()) {
                // The separator goes before every pair but the first. For example, {a=1, b="x y"}
                // gives "a=1&b=x+y". With no params the result is "", which getUrlWithQueryString
                // treats as having no query.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, ENCODING);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this exception is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getParamString();
    }
}
