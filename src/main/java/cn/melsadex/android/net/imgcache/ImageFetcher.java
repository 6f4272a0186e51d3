/*
 * Turns an image URL into decoded ImageData on a worker thread, as the concrete source behind
 * ImageWorker's asynchronous loading. processImage first looks for a processor registered for the
 * URL's scheme. Without one, openStream opens the http(s), file, asset, plain path or content
 * source and the bytes are read fully, then passed to decode. decode samples and decodes the bytes
 * and hands the bitmap to postProcess for rounded corners and density. The processor map and the
 * external file cache can be replaced from any thread while workers read them.
 */
package cn.melsadex.android.net.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 从http(s)、file://、asset://、content://地址或按scheme注册的{@link IImageProcessor}取得图片并解码。
 * Http响应经{@link CustomHttpResponseCache}缓存在磁盘上，解码结果缓存在共享的内存缓存中。
 * 由{@link SharedImageFetcher}创建。
 */
public class ImageFetcher extends ImageWorker {
    static final String TAG = "ImageFetcher";
    /**
     * Milliseconds, applied to both the connect and the read timeout, so one request can block a
     * worker for up to 15 seconds in each phase.
     */
    private static final int HTTP_TIMEOUT = 15000;

    /**
     * Concurrent map, so processors registered from the main thread are visible to worker threads
     * that read it in processImage.
     */
    private final Map<String, IImageProcessor> mProcessors = new ConcurrentHashMap<String, IImageProcessor>();
    private volatile ExternalFileCache mExternalFileCache;

    public ImageFetcher(Context context, ImageCache cache, int threads) {
        super(context, cache, threads);
    }

    /**
     * 创建按状态加载多张图片的任务
     */
    public StateListImageFetchTask getTask() {
        return new StateListImageFetchTask();
    }

    /**
     * 注册按URI scheme处理图片的处理器，如"region"处理region://地址
     */
    public void addImageProcessor(String scheme, IImageProcessor processor) {
        mProcessors.put(scheme, processor);
    }

    /**
     * 设置外置文件缓存，加载网络图片前先按文件名从中读取
     */
    public void setExternalFileCache(ExternalFileCache cache) {
        mExternalFileCache = cache;
    }

    /**
     * 从内存缓存移除任务各url的图片(不论解码参数)，下次加载重新读取
     */
    public void clearFromMemoryCache(ImageFetchTask task) {
        // A task that is not a base task is replaced by a base task built from its first URL only,
        // so for such tasks only that URL is evicted.
        BaseImageFetchTask t = task instanceof BaseImageFetchTask ? (BaseImageFetchTask) task : getBaseTask(task.getImageUrl(0));
        for (int i = 0; i < t.getImageCount(); i++) {
            mImageCache.removeUrl(t.getImageUrl(i));
        }
    }

    /**
     * 取消全部任务并关闭本加载器的线程
     */
    public void stopFetcher() {
        // The exit flag is set first because it also clears the pause, which wakes waiting workers
        // so they end at once. After shutdown, later loads are rejected and end through the
        // rejected-task path.
        setExitTasksEarly(true);
        clearTasks();
        mExecutor.shutdown();
    }

    @Override
    protected ImageData processImage(BaseImageFetchTask task, int index) {
        String url = task.getImageUrl(index);
        // Plain paths such as "/sdcard/a.png" have a null scheme, and they skip the lookup because
        // ConcurrentHashMap throws on a null key.
        String scheme = Uri.parse(url).getScheme();
        IImageProcessor processor = scheme != null ? mProcessors.get(scheme) : null;
        if (processor != null) {
            // Extended processors also receive the external file cache and build the whole
            // ImageData. A plain processor's bitmap still goes through postProcess for corners and
            // density.
            if (processor instanceof IImageProcessorExt) {
                return ((IImageProcessorExt) processor).processImageData(mExternalFileCache, url, task);
            }
            Bitmap bmp = processor.processBitmap(url, task);
            return bmp == null ? null : new ImageData(postProcess(bmp, task));
        }
        byte[] bytes = null;
        InputStream in = null;
        // Any failure while opening or reading (I/O, security, a bad URL) is logged and leaves
        // bytes null, so the task fails with a null result instead of throwing on the worker.
        try {
            in = openStream(url, task);
            if (in != null) {
                bytes = IOUtils.IS2ByteArray(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "fetch " + url + " failed: " + e);
        } finally {
            IOUtils.closeSilently(in);
        }
        // An empty body counts as a failure, the same as no stream.
        return bytes == null || bytes.length == 0 ? null : decode(bytes, task);
    }

    /**
     * 打开图片地址的输入流，地址不可用时返回null
     */
    protected InputStream openStream(String url, BaseImageFetchTask task) throws IOException {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            ExternalFileCache efc = mExternalFileCache;
            if (efc != null && uri.getLastPathSegment() != null) {
                InputStream in = efc.getInputStream(uri.getLastPathSegment());
                if (in != null) {
                    return in;
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT);
            conn.setReadTimeout(HTTP_TIMEOUT);
            // NO_CACHE turns off HttpURLConnection's response cache for this request only.
            conn.setUseCaches(task.getTaskCachePolicy() != ImageFetchTask.CachePolicy.NO_CACHE);
            int code = conn.getResponseCode();
            // Any status outside 200..299, for example 304 or 404, gives a null stream, and the
            // connection is disconnected because its body is never read.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "http " + code + " for " + url);
                conn.disconnect();
                return null;
            }
            return conn.getInputStream();
        } else if ("file".equalsIgnoreCase(scheme)) {
            return new FileInputStream(uri.getPath());
        } else if ("asset".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            return mContext.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        } else if (scheme == null) {
            // With no scheme, the whole string is used as a file path.
            return new FileInputStream(new File(url));
        }
        return mContext.getContentResolver().openInputStream(uri);
    }

    /**
     * 解码图片数据：GIF(启用时)保留原始数据以生成动画，其他按任务的尺寸、配置解码
     */
    protected ImageData decode(byte[] bytes, BaseImageFetchTask task) {
        // A JPEG that starts with the SOI marker FF D8 but does not end with the EOI marker FF D9
        // gets FF D9 appended. For example, 1000 bytes become 1002 bytes.
        if (SharedImageFetcher.sEnableJpegEOIfix && bytes.length > 4 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8
                && ((bytes[bytes.length - 2] & 0xff) != 0xff || (bytes[bytes.length - 1] & 0xff) != 0xd9)) {
            byte[] fixed = new byte[bytes.length + 2];
            System.arraycopy(bytes, 0, fixed, 0, bytes.length);
            fixed[bytes.length] = (byte) 0xff;
            fixed[bytes.length + 1] = (byte) 0xd9;
            bytes = fixed;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass reads only the header. A non-positive width or height means the data
        // could not be parsed as an image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.w(TAG, "not an image, length = " + bytes.length);
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Picks the largest power of two that keeps the longer side at or above the requested
        // size. For 4000x3000 with size 1000: 4000/2=2000 gives 2, 4000/4=1000 gives 4, and
        // 4000/8=500 stops, so the decode is about 1000x750.
        if (task.getSize() > 0) {
            int max = Math.max(options.outWidth, options.outHeight);
            while (max / (options.inSampleSize * 2) >= task.getSize()) {
                options.inSampleSize *= 2;
            }
        }
        if (task.getBitmapConfig() != null) {
            options.inPreferredConfig = task.getBitmapConfig();
        }
        // A mutable result can later be placed in the reuse pool and serve as an inBitmap target,
        // which Android requires to be mutable.
        options.inMutable = true;
        // GIFs are recognised by their "GIF" header. They skip bitmap reuse and keep their raw
        // bytes so an animation can be built from them.
        boolean gif = task.isGifLoadingEnabled() && bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
        Bitmap bmp = null;
        if (!gif) {
            // The decode tries to reuse a pooled bitmap first. An incompatible pooled bitmap
            // throws IllegalArgumentException, and inBitmap is then cleared so the fallback decode
            // allocates a fresh bitmap.
            options.inBitmap = ImageCache.getReusableBitmap(options);
            if (options.inBitmap != null) {
                try {
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                } catch (IllegalArgumentException e) {
                    bmp = null;
                }
                options.inBitmap = null;
            }
        }
        if (bmp == null) {
            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
        if (bmp == null) {
            return null;
        }
        bmp = postProcess(bmp, task);
        // For a GIF, the full byte array is kept as a stream next to the first-frame bitmap for
        // later animation.
        return gif ? new ImageData(bmp, new ByteArrayInputStream(bytes)) : new ImageData(bmp);
    }

    /**
     * 设置密度，按需裁剪圆角
     */
    private static Bitmap postProcess(Bitmap bmp, BaseImageFetchTask task) {
        // Rounding draws the source through a clamped BitmapShader into a new ARGB_8888 bitmap of
        // the same size with a pixel radius of getCorners(). The returned bitmap is the new one
        // and the source is not recycled here.
        if (task.getCorners() > 0) {
            Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            float r = task.getCorners();
            new Canvas(out).drawRoundRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), r, r, paint);
            bmp = out;
        }
        // The density is set on the final bitmap, so a BitmapDrawable built from it scales by this
        // density instead of the bitmap's default.
        if (task.getBitmapDensity() > 0) {
            bmp.setDensity(task.getBitmapDensity());
        }
        return bmp;
    }
}
