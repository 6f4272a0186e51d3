/*
 * Acts as the process-wide java.net ResponseCache and routes each request to one of three disk LRU
 * caches: core data, API responses or images. install builds the single instance and registers it
 * as the default. get and put then map the URI back to its origin form, pick a cache through
 * getCacheFor and delegate to it. Each disk entry is keyed by the MD5 hex of the URI and holds two
 * values: index 0 is a JSON header map that carries the request URL, and index 1 is the body.
 * SnapshotRequest writes entries and SnapshotResponse reads them back.
 */
package cn.melsadex.android.net.imgcache;

import android.content.Context;
import android.net.http.HttpResponseCache;

import cn.melsadex.android.Log;
import cn.melsadex.android.Logger;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 统一管理API/图片/核心数据的DiskCache
 *
 */
public class CustomHttpResponseCache extends ResponseCache {

    static final String TAG = CustomHttpResponseCache.class.getSimpleName();
    
    /**
     * 响应按类别进行分类，以单独存放。
     *
     */
    public interface CustomResponseCategorize {
        /**
         * 获取缓存分类：-1表示不缓存，1表示核心数据，其他值按普通方式处理
         * @param uri
         * @return
         */
        int getCategory(URI uri);
        
        /**
         * 获取分配的缓存对象
         * @param uri
         * @return 返回null表示不做特别处理
         */
        ResponseCache getCache(URI uri);
    }

    /**
     * 获取Cache管理器，在完成初始化前此值为null
     * @return
     */
    public static CustomHttpResponseCache get() {
        return sMe;
    }
    
    private DiskHttpResponseCache apiCache;
    private DiskHttpResponseCache coreDataCache;
    private DiskHttpResponseCache imgCache;
    
    private CustomResponseCategorize categorize;
    /**
     * Stays null until install succeeds; the static get() exposes it.
     */
    private static CustomHttpResponseCache sMe;
    
    /**
     * 安装Cache管理器
     * @param context
     * @param maxCacheSize
     * @param categorize
     * @throws IOException 缓存初始化失败
     */
    public static void install(Context context, long maxCacheSize, CustomResponseCategorize categorize) throws IOException {
        // The previous instance is closed first, so its disk caches are released before a new one
        // opens the same directories.
        if (sMe != null)
            sMe.close();
        
        sMe = new CustomHttpResponseCache(context, maxCacheSize, categorize);
    }
    
    private CustomHttpResponseCache(Context context, long maxCacheSize, CustomResponseCategorize categorize) throws IOException {
        this.categorize = categorize;
        
        // The API budget comes from SharedImageFetcher.sHttpResponseCacheSize, not from
        // maxCacheSize: half of it, capped at 6 MiB but never under a twentieth. With 50 MiB that
        // is max(2.5, min(6, 25)) = 6 MiB; with 4 MiB it is max(0.2, 2) = 2 MiB.
        long maxApiCacheSize = Math.max(SharedImageFetcher.sHttpResponseCacheSize / 20, Math.min(6 * 1024 * 1024, SharedImageFetcher.sHttpResponseCacheSize / 2));
        long maxCoreCacheSize = maxApiCacheSize / 2;

        Log.d(TAG, "http response cache size=" + maxCacheSize + ", apiSize=" + maxApiCacheSize + ", coreSize=" + maxCoreCacheSize);
        
        File dir = context.getFilesDir();
        List<String> delDirNames = Arrays.asList("http_core_data_cache", "http_data_cache", "httpcache");
        // Directories under these three names are removed recursively whenever present, before the
        // caches in the names ending in 2 are opened.
        for (String s : delDirNames) {
            File inst = new File(dir, s);
            if (inst.exists()) {
                Log.d(TAG, "delete old httpCache " + inst.getAbsolutePath());
                IOUtils.deleteRecursive(inst, true);
            }
        }
        
        coreDataCache = new DiskHttpResponseCache(new File(dir, "http_core_data_cache2"), 1, maxApiCacheSize);
        apiCache = new DiskHttpResponseCache(new File(dir, "http_data_cache2"), 1, maxApiCacheSize);
        Log.d(TAG, "http response cache install api done");
        // Images get what is left of maxCacheSize after the API size and half of it; with
        // maxCacheSize 50 MiB and a 6 MiB API size that is 50 - 6 - 3 = 41 MiB.
        imgCache = new DiskHttpResponseCache(new File(dir, "httpcache2"), 1, maxCacheSize - maxApiCacheSize - maxCoreCacheSize);
        // From here on, every URLConnection that uses the default response cache goes through this
        // object's get and put.
        HttpResponseCache.setDefault(this);
        Log.d(TAG, "http response cache install end " + HttpResponseCache.getDefault() + ", installed=" + HttpResponseCache.getInstalled());
    }

    @Override
    public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) throws IOException {
        // When a transformer is set, the URI is replaced by its getOriginUri result, and put does
        // the same, so reads and writes use the same key.
        if (HttpUtils.httpTransformer != null) {
            uri = HttpUtils.httpTransformer.getOriginUri(uri);
        }
        ResponseCache cache = getCacheFor(uri);
        if (cache == null)
            return null;
        
        CacheResponse resp = cache.get(uri, requestMethod, requestHeaders);

        // Hit statistics count only image-cache lookups; 3 hits over 4 lookups logs percent 0.75.
        boolean isImgCache = cache == imgCache;
        if (isImgCache)
            total++;
        if (resp != null) {
            if (isImgCache) {
                hit++;
                Log.d(TAG, "img cache hit uri=" + uri + ", hit=" + hit + "/" + total + ", percent=" + (hit/(float)total));
            } else
                Log.d(TAG, "cache hit uri=" + uri);
            // Above debug level 50, both header maps are dumped for each hit.
            if (Logger.DEBUG_LEVEL > 50) {
                Log.d(TAG, "request headers: ");
                for (Map.Entry<String, List<String>> p : requestHeaders.entrySet()) {
                    Log.d(TAG, "  " + p.getKey() + "=" + p.getValue());
                }
                Log.d(TAG, "response headers: ");
                for (Map.Entry<String, List<String>> p : resp.getHeaders().entrySet()) {
                    Log.d(TAG, "  " + p.getKey() + "=" + p.getValue());
                }
            }
        }
        return resp;
    }

    /**
     * Running counters for image-cache lookups and hits, reset only when a new instance is built.
     */
    private int total, hit;
    
    /**
     * 获取缓存管理对象
     * @param uri
     * @return
     */
    private ResponseCache getCacheFor(URI uri) {
        // A null URI skips every check and falls back to the API cache.
        if (uri != null) {
            if (categorize != null) {
                // A cache chosen by the categorizer wins. Otherwise category 1 picks the core
                // cache, -1 turns caching off by returning null, and any other value falls through
                // to the extension check.
                ResponseCache cache = categorize.getCache(uri);
                if (cache != null)
                    return cache;
                else switch (categorize.getCategory(uri)) {
                    case 1:
                        return coreDataCache;
                    case -1:
                        return null;
                    default:
                        break;
                }
            }
            
            // 通过文件类型进行判断
            String path = uri.getRawPath();
            if (path != null) {
                // Only the text after the last dot of the raw path counts, ignoring case and the
                // query: /a/b.JPG goes to the image cache, while /v1.2/list yields 2/list and,
                // like /x.json, falls back to the API cache.
                int ext = path.lastIndexOf(".");
                if (ext != -1) {
                    String s = path.substring(ext + 1);
                    if ("jpg".equalsIgnoreCase(s) || "png".equalsIgnoreCase(s) || "gif".equalsIgnoreCase(s) ||
                            "tif".equalsIgnoreCase(s) || "jpeg".equalsIgnoreCase(s))
                        return imgCache;
                }
            }
        }
        return apiCache;
    }
    

    @Override
    public CacheRequest put(URI uri, URLConnection connection) throws IOException {
        if (HttpUtils.httpTransformer != null) {
            uri = HttpUtils.httpTransformer.getOriginUri(uri);
        }
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            // Only GET responses are stored; a connection that is not an HttpURLConnection skips
            // this check.
            if (!"get".equalsIgnoreCase(http.getRequestMethod()))
                return null;
        }
        ResponseCache cache = getCacheFor(uri);
        if (cache == null)
            return null;
        Log.d(TAG, "cache put uri=" + uri + ", connection = " + connection);
        return cache.put(uri, connection);
    }
    
    /**
     * 获取当前API与图片缓存大小之和
     * @return
     */
    public long size() {
        // The core data cache is not counted here or in maxSize, while flush, close and delete act
        // on all three caches.
        return apiCache.size() + imgCache.size();
    }

    public long maxSize() {
        return apiCache.maxSize() + imgCache.maxSize();
    }
    
    public void flush() {
        apiCache.flush();
        imgCache.flush();
        coreDataCache.flush();
    }
    
    public void close() throws IOException {
        apiCache.close();
        imgCache.close();
        coreDataCache.close();
    }
    
    public void delete() throws IOException {
        Log.w(TAG, "delete");
        apiCache.delete();
        imgCache.delete();
        coreDataCache.delete();
    }

    public static class DiskHttpResponseCache extends ResponseCache {
        private DiskLruCache diskLruCache;
        
        public DiskHttpResponseCache(File directory, int version, long maxSize) throws IOException {
            // Each entry holds two values, headers at index 0 and body at index 1, matching
            // SnapshotResponse and SnapshotRequest.
            diskLruCache = DiskLruCache.open(directory, version, 2, maxSize);
            Log.d(TAG, "diskLruCache loaded " + directory + ", size = " + diskLruCache.size());
        }
        
        /**
         * Keys are the hex MD5 of the URI's UTF-8 string form; MD5 and UTF-8 are required on every
         * Java platform, and any exception is rethrown as AssertionError rather than declared.
         */
        public String hashKey(URI uri) {
            try {
                MessageDigest digest;
                digest = MessageDigest.getInstance("MD5");
                byte[] d = digest.digest(uri.toString().getBytes("UTF-8"));
                return HashUtils.toHex(d);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) throws IOException {
            if (uri == null)
                return null;
            
            String key = hashKey(uri);
            DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
            // The stored request URL must equal the URI string, so a different URI landing on the
            // same key is rejected and its body stream is closed instead of returned; a header
            // parse failure leaves url null and also counts as a miss.
            if (snapshot != null) {
                SnapshotResponse resp = new SnapshotResponse(snapshot);
                // 校验URL
                if (resp.url != null && resp.url.equals(uri.toString()))
                    return resp;
                else
                    IOUtils.closeSilently(resp.getBody());
            }
            return null;
        }

        @Override
        public CacheRequest put(URI uri, URLConnection connection) throws IOException {
            if (uri == null)
                return null;
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Any status outside 200 to 299, such as 304 or 404, is not written.
                int res = http.getResponseCode();
                // 只缓存2xx响应
                if (res < 200 || res >= 300)
                    return null;

            }
            String key = hashKey(uri);
            DiskLruCache.Editor editor = diskLruCache.edit(key);
            // A null editor means nothing is written for this response.
            if (editor != null)
                return new SnapshotRequest(editor, connection);
            else
                return null;
        }

        public void close() throws IOException {
            diskLruCache.close();
        }

        /**
         * Flush failures are swallowed, so callers need not handle IOException.
         */
        public void flush() {
            try {
                diskLruCache.flush();
            } catch (IOException e) {
                // ignore
            }
        }

        public void delete() throws IOException {
            Log.d(TAG, "delete cache size = " + diskLruCache.size() + ", dir =" + diskLruCache.getDirectory());
            diskLruCache.delete();
        }

        public long size() {
            return diskLruCache.size();
        }

        public long maxSize() {
            return diskLruCache.maxSize();
        }

    }
    
    public static class SnapshotResponse extends CacheResponse {

        InputStream body;
        Map<String, List<String>> headers;
        public String url;
        
        public SnapshotResponse(DiskLruCache.Snapshot snapshot) {
            // 0: headers; 1: body
            body = snapshot.getInputStream(1);
            try {
                String header = snapshot.getString(0);
                headers = (Map) JSONUtil.fromJSONMap(new JSONObject(header), new JSONUtil.SimplePType(String.class));
                // JSON keys are strings, so the list stored under "null" is moved back to the null
                // key, where HttpURLConnection header maps keep the status line.
                headers.put(null, headers.remove("null"));
                // The request URL travels as the pseudo-header _req_url_ and is removed here, so
                // callers never see it among the response headers.
                List<String> url = headers.remove("_req_url_");
                if (url != null && url.size() > 0) {
                    this.url = url.get(0);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public InputStream getBody() throws IOException {
            return body;
        }

        @Override
        public Map<String, List<String>> getHeaders() throws IOException {
            return headers;
        }
    }

    public static class SnapshotRequest extends CacheRequest {

        DiskLruCache.Editor editor;
        
        public SnapshotRequest(DiskLruCache.Editor editor, URLConnection connection) {
            this.editor = editor;
            editor.autoCommitIndex = 1;
            // 0: headers; 1: body
            try {
                // Headers are saved as JSON at index 0 straight away, with the connection URL
                // added under _req_url_ for the URL check in get; if this fails, only a warning is
                // logged.
                JSONObject headers = JSONUtil.toJSON(connection.getHeaderFields());
                JSONArray url = new JSONArray();
                url.put(connection.getURL().toString());
                headers.put("_req_url_", url);
                this.editor.set(0, headers.toString());
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public void abort() {
            // Abort failures are ignored, so abort never throws.
            try {
                editor.abort();
            } catch (Exception e) {
            }
        }

        @Override
        public OutputStream getBody() throws IOException {
            return editor.newOutputStream(1);
        }
    }
}
