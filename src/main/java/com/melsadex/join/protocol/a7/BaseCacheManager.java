/*
 * Keeps an in-memory LRU cache of HTTP responses keyed by URL plus request object, with a
 * CachePolicy deciding whether and how long each entry lives. putResponse asks getCachePolicy,
 * builds a CacheResponse that reads the server Date header and hashes the raw body, and stores it
 * unless its server date is older than the policy's updateTimeUtc. getCacheResponse asks the same
 * policy and evicts entries older than validTime or loaded before updateTime. The default policy
 * is NO_CACHE, so nothing is stored or returned unless getCachePolicy yields a positive validTime.
 */
package com.melsadex.join.protocol.a7;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;

import cn.melsadex.android.Log;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;

public class BaseCacheManager {
    /**
     * validTime and updateTime are measured on the SystemClock.elapsedRealtime clock against an
     * entry's dataLoadedTime, while updateTimeUtc is compared with the wall-clock time parsed from
     * the server Date header.
     */
    public static class CachePolicy {
        public long validTime; // client check valid time, 0 ==no cache
        public long updateTime;
        public long updateTimeUtc;
        public long httpCacheValidTime;
        public CachePolicy(long validTime) {
            this.validTime = validTime;
        }
        /**
         * Sets the HTTP cache time and returns this policy so it can be chained after the
         * constructor.
         */
        public CachePolicy http(long validTime) {
            this.httpCacheValidTime = validTime;
            return this;
        }
    }

    public static class CacheKey {
        public final String url;
        public final Object request;
        public int hashCode;
        /**
         * The url must be non-null; the hash is url.hashCode(), then, if a request is given, h *
         * 31 + request.toString().hashCode().
         */
        public CacheKey(String url, Object request) {
            this.url = url;
            this.request = request;
            hashCode = url.hashCode();
            if (request != null) {
                String reqStr = request.toString();
                hashCode = hashCode * 31 + reqStr.hashCode();
            }
        }
        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(Object o) {
            // Equality looks only at the precomputed hash, so the request object itself is never
            // compared.
            if(o instanceof CacheKey) {
                return ((CacheKey) o).hashCode == hashCode;
            }
            return super.equals(o);
        }
    }

    public static class CacheResponse {
        public String url;
        public Object request;
        public Object response;
        public int responseHash;

        //这个lru cache使用时间
        public long dataLoadedTime;
        public long updateTimeUTC; //service时间
        public boolean isFromHttpCache;// for only cache

        public Map<String, List<String>> respHeaders;

        public CacheResponse(Object response, int hashCode) {
            this.response = response;
            responseHash = hashCode;
        }
        public CacheResponse(String url, Object request,
                             Header[] headers,
                             Object response, Map<String, List<String>> respHeaders, String rawUTF8Response) {
            long t1 = SystemClock.currentThreadTimeMillis();
            this.url = url;
            this.request = request;
            this.response = response;
            this.respHeaders = respHeaders;
            // Load time uses the elapsed-realtime clock so age checks in getCacheResponse are not
            // affected by wall-clock changes.
            this.dataLoadedTime = SystemClock.elapsedRealtime();
            if(respHeaders!=null) {
                for (Map.Entry<String, List<String>> en : respHeaders.entrySet()) {
                    if ("date".equalsIgnoreCase(en.getKey())) {
                        if (en.getValue() != null && en.getValue().size() > 0) {
                            ParsePosition pos = new ParsePosition(0);
                            String dateV = en.getValue().get(0);
                            // The header is parsed in GMT with the thread-local format; an
                            // unparsable value leaves updateTimeUTC at 0.
                            Date dt = HTTP_DATE_FORMAT.get().parse(dateV, pos);
                            updateTimeUTC = dt != null ? dt.getTime() : 0;
                            long now = System.currentTimeMillis();
                            if(now > 1588148010000L){ //2020年
                                // 可能是因为将系统时钟设置在2000年以内
                                if (updateTimeUTC > now + 5 * 60 * 1000) {
                                    // 不能相信将来的内容
                                    Log.d(TAG,"Ignore invalid future date header from server "+dateV);
                                    updateTimeUTC = 0;
                                }
                            }
                        }
                    }
                }
            }
            if (headers != null) {
                for (Header h : headers) {
                    if ("Cache-Control".equalsIgnoreCase(h.getName())) {
                        String v = h.getValue();
                        if (v != null && v.toLowerCase().contains("only-if-cached")) {
                            isFromHttpCache = true;
                        }
                        // Only the first Cache-Control request header is examined.
                        break;
                    }
                }
            }
            if (response != null) {
                // The hash skips request-id windows, so two bodies differing only in those ids
                // compare equal in isSameResponse.
                responseHash = responseHash(rawUTF8Response);
            }
            long t2 = SystemClock.currentThreadTimeMillis();
            Log.d(TAG, "response analyze time = " + (t2 - t1) + "ms for " + url +", respHash="+responseHash);
        }

        public boolean isSameResponse(String rawUTF8Response){
            int hash = responseHash(rawUTF8Response);
            return responseHash == hash;
        }
    }
    public long mCacheRefreshTime = SystemClock.elapsedRealtime();

    /**
     * Returns 0 for null or empty text; otherwise a String.hashCode-style sum (hash * 31 + char)
     * over characters outside the skipped windows.
     */
    public static int responseHash(String rawUTF8Response) {
        if (TextUtils.isEmpty(rawUTF8Response)) {
            return 0;
        }
        // \"request_id\":\"1af5ca42-b922-4579-94a0-7d5c6ec34703\"
        final String KEYWORD = "request_id";
        final String ngx_trace_id = "ngx_trace_id";
        String uuidStr = "\"" + KEYWORD + "\":\"";
        // The skipped window is the quoted key prefix plus 36 id characters, 14 + 36 = 50, counted
        // from where the keyword starts, end inclusive.
        int len = uuidStr.length() + 36;
        int uuidIdx = rawUTF8Response.lastIndexOf(KEYWORD);
        int uuidIdxEnd = uuidIdx + len;
        int idx = -1;
        int idxEnd = -1;
        if (uuidIdx != -1) {
            // Looks for an earlier request_id that starts at least a keyword length before the
            // last one; its 50-character window is skipped too.
            idx = rawUTF8Response.lastIndexOf(KEYWORD, uuidIdx - KEYWORD.length());
            if (idx != -1) {
                idxEnd = idx + len;
            }
            // If ngx_trace_id follows the last request_id, the second window is extended to the
            // end of the text, starting at the earlier request_id or, without one, at
            // ngx_trace_id.
            int ngx_idx = rawUTF8Response.indexOf(ngx_trace_id, uuidIdx);
            if (ngx_idx != -1) {
                if (idx == -1) {
                    idx = ngx_idx;
                }
                idxEnd = rawUTF8Response.length();
            }
        }
        int hash = 0;
        int len2 = rawUTF8Response.length();
        for (int i = 0; i < len2; i++) {
            // Both window ends are inclusive: with request_id at index 100 and no other match,
            // indices 100 through 150 are left out.
            if (idx != -1 && i >= idx && i <= idxEnd) {
                continue;
            }
            if (uuidIdx != -1 && i >= uuidIdx && i <= uuidIdxEnd) {
                continue;
            }
            hash = hash * 31 + rawUTF8Response.charAt(i);
        }
        return hash;
    }

    private final LruCache<CacheKey, CacheResponse> mCache;
    private static final String TAG = BaseCacheManager.class.getSimpleName();
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    public static ThreadLocal<DateFormat> HTTP_DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            DateFormatSymbols dfs = new DateFormatSymbols(Locale.US) {
                @Override
                public Object clone() {
                    DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
                    String[][] allZones = new String[][] {{
                            "GMT", "GMT", "GMT", "GMT", "GMT"
                    }};
                    dfs.setZoneStrings(allZones);
                    return dfs;
                }
            };
            DateFormat dtf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", dfs);
            dtf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dtf;
        }
    };

    public BaseCacheManager(int memCacheEntry) {
        mCache = new LruCache<>(memCacheEntry);
    }

    public CacheResponse putResponse(String url, Object request,
                                     Header[] reqHeaders,
                                     Object response, Map<String, List<String>> respHeaders,
                                     String rawUTF8Response) {
        // The policy is consulted first; a validTime of 0 or less means the response is neither
        // built nor stored.
        CachePolicy p = getCachePolicy(url, request);
        if (p.validTime <= 0) {
            return null;
        }
        CacheKey key = getCacheKey(url,request);
        CacheResponse cacheResp = new CacheResponse(url,request, reqHeaders, response, respHeaders, rawUTF8Response);
        // With a positive updateTimeUtc, a response whose Date header was missing or rejected
        // (updateTimeUTC 0) is always dropped here.
        if (p.updateTimeUtc > 0 && p.updateTimeUtc > cacheResp.updateTimeUTC) {
            Log.d(TAG,"drop expired response url="+url+", request="+ request);
            return null;
        }
        synchronized (mCache) {
            mCache.put(key, cacheResp);
        }
        return cacheResp;
    }

    public CacheResponse getCacheResponse(String url,Object request){
        CachePolicy p = getCachePolicy(url, request);
        if(p.validTime <= 0) {
            return null;
        }
        // Only lookups whose policy allows caching count toward requestCount and hitCount.
        requestCount++;
        CacheKey key = getCacheKey(url,request);
        CacheResponse cacheResp = mCache.get(key);
        if (cacheResp != null) {
            long currClock = SystemClock.elapsedRealtime();
            // Example: validTime 60000, loaded at 10000, now 75000 gives 65000 > 60000, so the
            // entry is removed.
            if (currClock - cacheResp.dataLoadedTime > p.validTime
                    || cacheResp.dataLoadedTime < p.updateTime) {
                //失效
                Log.d(TAG, "remove expired cache url =" + url + ", validTime=" + p.validTime + ", updateTime=" + p.updateTimeUtc);
                synchronized (mCache) {
                    mCache.remove(key);
                }
                cacheResp = null;
            }
        }
        if (cacheResp != null) {
            hitCount++;
            Log.d(TAG, "cache hit url = " + url + ", request=" + request);
            Log.d(TAG, "policy = " + p);
            Log.d(TAG, "hitCount=" + hitCount + ", totalRequest=" + requestCount + ", cache entry size=" + mCache.size());
            return cacheResp;
        }
        return null;
    }
    public boolean waitBeforeCheckUpdate(String url, Object request) {
        return false;
    }

    protected int hitCount, requestCount;
    public static CachePolicy NO_CACHE = new CachePolicy(0);

    public CacheKey getCacheKey(String url, Object request) {
        return new CacheKey(url,request);
    }

    /**
     * Returns NO_CACHE for every URL here, which turns off caching.
     */
    public CachePolicy getCachePolicy(String url, Object request) {
        return NO_CACHE;
    }

    public void clearCache(){
        synchronized (mCache) {
            mCache.evictAll();
        }
    }

}
