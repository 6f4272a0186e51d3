/*
 * Wraps a decoded image (a bitmap, a drawable, or GIF data) with reference counting that decides
 * when the bitmap may be handed back for release. Three counters track holders, cache holders and
 * deferred cache releases, and a weakly held list tracks worker tasks still loading into the
 * image. The bitmap is returned by only one of endDownloadProcess, cacheRelease or release: the
 * first call that sees both counters at zero and no live task. GIF input is kept either as raw
 * bytes with a parsed header or as a pre-decoded frame list, and createGifDrawable later turns it
 * into an animated drawable.
 */
package cn.melsadex.android.net.imgcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cn.melsadex.android.Log;
import cn.melsadex.android.gif.GifAnimationDrawable;
import cn.melsadex.android.gif.GifDecoder;
import cn.melsadex.android.gif2.GifBitmapProvider;
import cn.melsadex.android.gif2.GifDrawable;
import cn.melsadex.android.gif2.GifHeader;
import cn.melsadex.android.gif2.GifHeaderParser;
import cn.melsadex.android.gif2.StandardGifDecoder;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IOUtils;

import com.ralletro.internal.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageData {
    private final static String TAG = "ImageData";
    /**
     * Read once at class load from the app or system property. When true, counter changes are
     * logged and the stack of the first release is kept for duplicate-release reports.
     */
    static boolean DEBUG = Boolean.parseBoolean(SysUtils.getAppOrSysProp("persist.sys.img.debug", "false"));

    public final Bitmap bitmap;
    public Drawable drawable;
    /**
     * Allocation size in bytes, measured at construction when a bitmap is given and left at 0
     * otherwise. getBitmapSize() computes its own total and does not update this field.
     */
    public int bitmapSize;

    /**
     * 0 while unreleased. endDownloadProcess, cacheRelease and release set it to 1, 2 and 3 when
     * they hand out the bitmap, so any later release attempt is reported as a duplicate.
     */
    private int releaseWay = 0;
    private Throwable releaseStack = null;

    private ByteBuffer gifBuffer;
    private GifHeader gifHeader;
    private List<GifDecoder.GifFrame> frameList;
    private String bitmapInfo;
    private final AtomicInteger mRefCount = new AtomicInteger();
    private final AtomicInteger mCacheRefCount = new AtomicInteger();
    /**
     * Cache releases deferred by pendingCacheRelease(). retain, cacheRetain, endDownloadProcess
     * and cacheRelease first subtract this from mCacheRefCount and reset it to 0.
     */
    private final AtomicInteger mCachePendingReleaseCount = new AtomicInteger();
    /**
     * Guards mRunningTask. The release paths take it while already holding this object's monitor,
     * so the lock order is the object first, then mutex.
     */
    private final Object mutex = new Object();
    /**
     * Holds weak references, so a task that has been garbage-collected no longer counts as
     * running. The list is created lazily on the first add.
     */
    private List<WeakReference<ImageWorker.BitmapWorkerTask>> mRunningTask;

    public String sourceUrl;

    public ImageData(Drawable drawable) {
        this.drawable = drawable;
        this.bitmap = null;
    }

    public ImageData(Bitmap bitmap) {
        this(bitmap, null);
    }

    public ImageData(Bitmap bitmap, InputStream gifIn) {
        this.bitmap = bitmap;

        if (bitmap != null) {
            bitmapInfo = bitmap.getWidth() + "x" + bitmap.getHeight() + ", mutable=" + bitmap.isMutable();
            bitmapSize = BitmapUtils.getAllocationByteCount(bitmap);
        }

        // Version 2 keeps the whole GIF as bytes plus a parsed header; any other version decodes
        // every frame up front into frameList.
        if (gifIn != null) {
            if (SharedImageFetcher.sGifDecoderVer == 2) {
                gifBuffer = decodeStream(gifIn);
            } else {
                frameList = GifDecoder.decodeGifFrames(gifIn);
            }
        }
    }

    public ImageData sourceUrl(String u) {
        sourceUrl = u;
        return this;
    }

    /**
     * Reads the whole stream into memory and returns it wrapped when it starts with "GIF" and the
     * parsed header has status 0 or more than one frame; otherwise returns null. It sets gifHeader
     * as a side effect and clears it on rejection. The stream is closed on every path, and an
     * IOException is logged and yields null.
     */
    public ByteBuffer decodeStream(InputStream is) {
        if (is != null) {
            try {
                byte[] bytes = new byte[6]; // GIF89a or GIF87a
                StringBuilder sb = new StringBuilder();
                // A single read, so fewer than 6 bytes may arrive; only the first three must be
                // "GIF". At end of stream got is -1, the loop is skipped and the empty id is
                // rejected.
                int got = is.read(bytes, 0, bytes.length);
                for (int i = 0; i < got; i++) {
                    sb.append((char) bytes[i]);
                }
                String id = sb.toString();
                if (!id.startsWith("GIF")) {
                    return null;
                }

                ByteArrayOutputStream buffer = new ByteArrayOutputStream(64 * 1024);
                // The signature bytes already consumed are written first, so the buffer holds the
                // complete file for the header parser.
                buffer.write(bytes, 0, got);
                bytes = new byte[16384];
                while ((got = is.read(bytes, 0, bytes.length)) != -1) {
                    buffer.write(bytes, 0, got);
                }
                buffer.flush();
                ByteBuffer buf = ByteBuffer.wrap(buffer.toByteArray());

                gifHeader = new GifHeaderParser().setData(buf).parseHeader();
                if (gifHeader.getStatus() == 0 || gifHeader.getNumFrames() > 1) {
                    return buf;
                } else {
                    gifHeader = null;
                }
            } catch (IOException e) {
                Log.w(TAG, "Error reading data from stream", e);
            } finally {
                IOUtils.closeSilently(is);
            }
        }
        return null;
    }

    /**
     * Expects GIF data from the constructor. The version 2 path wraps the buffer and header in a
     * streaming decoder, while the other path reuses the pre-decoded frames. A positive
     * targetDensity is first set on each frame bitmap; 0 or less leaves densities untouched.
     */
    public Drawable createGifDrawable(Resources res, int targetDensity) {
        Drawable out;
        if (gifBuffer != null) {
            out = new GifDrawable(
                    new StandardGifDecoder(new GifBitmapProvider(),
                            gifHeader,
                            gifBuffer),
                    res, this);
            Log.d(TAG, "createGifDrawable sourceUrl = " + sourceUrl + ", " + out);
        } else {
            if (targetDensity > 0) {
                for (GifDecoder.GifFrame f : frameList) {
                    if (f.image != null) {
                        f.image.setDensity(targetDensity);
                    }
                }
            }
            out = new GifAnimationDrawable(res, frameList);
        }
        return out;
    }

    /**
     * Adds the bitmap size as measured by ImageCache, the GIF buffer's capacity and every non-null
     * frame bitmap. For example, a 40000-byte bitmap plus a 12000-byte buffer gives 52000.
     */
    public int getBitmapSize() {
        int size = ImageCache.getBitmapSize(bitmap);

        if (gifBuffer != null) {
            size += gifBuffer.capacity();
        }

        if (frameList != null) {
            for (GifDecoder.GifFrame f : frameList) {
                if (f.image == null) continue;
                size += ImageCache.getBitmapSize(f.image);
            }
        }
        return size;
    }

    public boolean isGif() {
        return isGif(false);
    }

    /**
     * 返回解到的 gif 图片的帧数，如果不是 gif 则返回 0
     * 没有 decode 之前返回 0
     */
    public int getGifFrameCount() {
        if (gifHeader != null) {
            return gifHeader.getNumFrames();
        }
        if (frameList != null) {
            return frameList.size();
        }
        return 0;
    }

    /**
     * A GIF byte buffer always counts. For a frame list, gifOnly accepts any non-empty list,
     * otherwise at least two frames are needed: a one-frame list gives false from isGif() but true
     * from isGif(true).
     */
    public boolean isGif(boolean gifOnly) {
        if (gifBuffer != null) {
            return true;
        }

        return frameList != null && frameList.size() > (gifOnly ? 0 : 1);
    }

    /**
     * Adds a holder unless the bitmap was already handed out; in that case the state is logged and
     * false is returned, so the caller must not use the image. Pending cache releases are folded
     * in before returning.
     */
    public synchronized boolean retain() {
        if (hasBeenReleased()) {
            printInfo("retain");
            return false;
        }
        int val = mRefCount.incrementAndGet();
        if (mCachePendingReleaseCount.get() > 0) {
            mCacheRefCount.addAndGet(-mCachePendingReleaseCount.getAndSet(0));
        }
        if (DEBUG) {
            Log.d(TAG, bitmap + " retain " + val);
        }
        return true;
    }

    /**
     * Records a worker still loading into this image. While any recorded task is alive, no release
     * path returns the bitmap.
     */
    public void addRunningTask(ImageWorker.BitmapWorkerTask t) {
        synchronized (mutex) {
            if (mRunningTask == null) {
                mRunningTask = new ArrayList();
            }
            mRunningTask.add(new WeakReference<>(t));
        }
    }

    /**
     * Removes the given task and also prunes references whose tasks were already collected.
     */
    public void removeRunningTask(ImageWorker.BitmapWorkerTask task) {
        synchronized (mutex) {
            if (mRunningTask != null) {
                Iterator<WeakReference<ImageWorker.BitmapWorkerTask>> iterator = mRunningTask.iterator();
                while (iterator.hasNext()) {
                    WeakReference<ImageWorker.BitmapWorkerTask> taskRef = iterator.next();
                    if (taskRef.get() == null || taskRef.get() == task) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public boolean hasRunningTask() {
        synchronized (mutex) {
            if (mRunningTask != null) {
                for (WeakReference<ImageWorker.BitmapWorkerTask> taskRef : mRunningTask) {
                    if (taskRef.get() != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Same as retain but counts a cache holder. Folding happens before the increment, so a count
     * of 2 with 2 pending becomes 0, then 1.
     */
    public synchronized boolean cacheRetain() {
        if (hasBeenReleased()) {
            printInfo("cacheRetain");
            return false;
        }

        if (mCachePendingReleaseCount.get() > 0) {
            mCacheRefCount.addAndGet(-mCachePendingReleaseCount.getAndSet(0));
        }
        int val = mCacheRefCount.incrementAndGet();
        if (DEBUG) {
            Log.d(TAG, bitmap + " cacheRetain " + val);
        }
        return true;
    }

    /**
     * Called when a download task finishes. It drops the task and returns the bitmap only if no
     * other live task remains, both counters are zero and no earlier release happened. A null
     * return means the image is still owned or was already released.
     */
    public synchronized Bitmap endDownloadProcess(ImageWorker.BitmapWorkerTask task) {
        if (mCachePendingReleaseCount.get() > 0) {
            mCacheRefCount.addAndGet(-mCachePendingReleaseCount.getAndSet(0));
        }

        synchronized (mutex) {
            removeRunningTask(task);
            if (hasRunningTask()) {
                return null;
            }

            if (DEBUG) {
                Log.d(TAG, bitmap + " endDownloadProcess ");
            }
            if (mCacheRefCount.get() == 0 && mRefCount.get() == 0) {
                if (DEBUG) {
                    Log.d(TAG, bitmap + " endDownloadProcess release");
                }
                // A second release is logged along with the stack of the first (kept only in debug
                // mode) and returns null, so the bitmap is never handed out twice.
                if (releaseWay != 0) {
                    Log.w(TAG, new Throwable(bitmap + " duplicate release 1, last release = " + releaseWay + ", info=" + bitmapInfo));
                    if (releaseStack != null) {
                        Log.w(TAG, releaseStack);
                    }
                    return null;
                }
                releaseWay = 1;
                if (DEBUG) {
                    releaseStack = new Throwable(new Date().toString());
                }
                return bitmap;
            }
            return null;
        }
    }

    /**
     * Defers one cache release without any zero check; it takes effect at the next call that folds
     * pending releases.
     */
    public synchronized void pendingCacheRelease() {
        mCachePendingReleaseCount.incrementAndGet();
    }

    /**
     * Folds pending releases, then drops one cache holder. If the folded count is not positive,
     * nothing is decremented and null is returned.
     */
    public synchronized Bitmap cacheRelease() {
        if (mCachePendingReleaseCount.get() > 0) {
            mCacheRefCount.addAndGet(-mCachePendingReleaseCount.getAndSet(0));
        }

        if (mCacheRefCount.get() > 0) {
            synchronized (mutex) {
                int val = mCacheRefCount.decrementAndGet();
                boolean hasRunningTask = hasRunningTask();
                if (DEBUG) {
                    Log.d(TAG, bitmap + " cacheRelease " + val + ", refCount=" + mRefCount.get() + " hasRunningTask=" + hasRunningTask);
                }
                // Example: cache count 1, no holders and no live task gives val 0, so the bitmap
                // is returned with releaseWay 2.
                if (val == 0 && mRefCount.get() == 0 && !hasRunningTask) {
                    if (releaseWay != 0) {
                        Log.w(TAG, new Throwable(bitmap + " duplicate release 2, last release = " + releaseWay + ", info=" + bitmapInfo));
                        if (releaseStack != null) {
                            Log.w(TAG, releaseStack);
                        }
                        return null;
                    }
                    releaseWay = 2;
                    if (DEBUG) {
                        releaseStack = new Throwable(new Date().toString());
                    }
                    return bitmap;
                }
            }
        }
        return null;
    }

    /**
     * Only holders and live tasks block reuse; cache holders do not.
     */
    public boolean canReusedFromCache() {
        return mRefCount.get() == 0 && !hasRunningTask();
    }

    /**
     * Drops one holder and returns the bitmap when that was the last holder, no cache holder or
     * live task remains, and no earlier release happened. Unlike the cache paths, this does not
     * fold pending cache releases, so they still count in mCacheRefCount.
     */
    public synchronized Bitmap release() {
        if (mRefCount.get() > 0) {
            synchronized (mutex) {
                int val = mRefCount.decrementAndGet();
                boolean hasRunningTask = hasRunningTask();
                if (DEBUG) {
                    Log.d(TAG, bitmap + " release " + val + ", mCacheRefCount=" + mCacheRefCount.get() + " hasRunningTask=" + hasRunningTask);
                }
                // Example: refCount 1, cache count 0 and no task gives val 0, so releaseWay
                // becomes 3 and the bitmap is returned. A further call sees refCount 0 and returns
                // null without logging.
                if (val == 0 && mCacheRefCount.get() == 0 && !hasRunningTask) {
                    if (releaseWay != 0) {
                        Log.w(TAG, new Throwable(bitmap + " duplicate release 3, last release = " + releaseWay + ", info=" + bitmapInfo));
                        if (releaseStack != null) {
                            Log.w(TAG, releaseStack);
                        }
                        return null;
                    }
                    releaseWay = 3;
                    if (DEBUG) {
                        releaseStack = new Throwable(new Date().toString());
                    }
                    return bitmap;
                }
            }
        }
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        // Logs an image collected without ever being released, but only when its bitmap is
        // mutable.
        if (releaseWay == 0 && bitmap != null && bitmap.isMutable()) {
            printInfo("finalize ");
        }
        super.finalize();
    }

    public boolean hasBeenReleased() {
        return releaseWay > 0;
    }

    public void printInfo() {
        printInfo("info");
    }

    /**
     * Logs at warning level whether or not DEBUG is set, and takes mutex through hasRunningTask().
     */
    public void printInfo(String tag) {
        Log.w(TAG, tag
                + " mRefCount=" + mRefCount
                + ", mCacheRefCount=" + mCacheRefCount
                + "(" + mCachePendingReleaseCount + ")"
                + ", bitmap=" + bitmap
                + ", releaseWay=" + releaseWay
                + ", hasRunningTask=" + hasRunningTask()
                + ", info=" + bitmapInfo
                + ", url=" + sourceUrl);
    }
}
