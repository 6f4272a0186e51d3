/*
 * Runs asynchronous image loads from the main thread and delivers them back to it. load first
 * cancels a different job bound to the same target, checks the URLs, and serves a full
 * memory-cache hit immediately. Otherwise it binds a BitmapWorkerTask to the target, puts an
 * AsyncDrawable placeholder there and submits the worker. The worker waits while paused, runs
 * loadImages (which calls the subclass's processImage and fills the cache), then posts finish,
 * which shows the result only if the worker is still bound and reports to the listener. The
 * release methods hand drawables that are no longer shown to reuseBitmap. The static binding map
 * is shared by all workers and touched on the main thread, and the pause flags are shared across
 * threads under their locks.
 */
package cn.melsadex.android.net.imgcache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.gif2.GifDrawable;
import cn.melsadex.android.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * 异步图片加载的基础：在后台线程取得并解码图片，在主线程设置到View或{@link IDrawableHost}上。
 * 加载期间目标上放置{@link AsyncDrawable}占位，同一目标的新请求会取消旧请求。
 * 子类实现{@link #processImage(BaseImageFetchTask, int)}提供图片数据。
 */
public abstract class ImageWorker {
    static final String TAG = "ImageWorker";
    public static final int STATUS_OK = 0;
    public static final int STATUS_FAILED = -1;
    /** {@link ImageFetchListenerExt#onLoadStateChange(int)}：开始从源加载 */
    public static final int LOAD_STATE_LOADING = 1;
    /** {@link ImageFetchListenerExt#onLoadStateChange(int)}：加载结束 */
    public static final int LOAD_STATE_DONE = 0;

    /**
     * Guards sGlobalPauseWork and is the monitor that globally paused workers wait on.
     */
    private static final Object sPauseLock = new Object();
    private static boolean sGlobalPauseWork = false;
    /** 目标(View或IDrawableHost)各槽位上正在进行的任务，只在主线程访问 */
    private static final Map<Object, Map<String, BitmapWorkerTask>> sBindings = new WeakHashMap<Object, Map<String, BitmapWorkerTask>>();
    /**
     * Used to post finish and load-state callbacks from worker threads to the main thread.
     */
    static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    protected final Context mContext;
    protected final Resources mResources;
    protected final ImageCache mImageCache;
    /**
     * Not final because setExecutor can replace it; only loads started after the change use the
     * new executor.
     */
    protected ExecutorService mExecutor;
    private final Object mPauseWorkLock = new Object();
    /**
     * Guarded by mPauseWorkLock; workers wait on that lock while this is true.
     */
    private boolean mPauseWork = false;
    /**
     * Checked by workers both while waiting for a pause and when they start.
     */
    private boolean mExitTasksEarly = false;
    private boolean mPriorityWorker = false;
    private boolean mAlwaysLoadFromBackground = false;
    /**
     * Workers that have been submitted but have not finished. It is guarded by its own monitor
     * because load, finish and clearTasks all touch it.
     */
    private final Set<BitmapWorkerTask> mRunningTasks = new HashSet<BitmapWorkerTask>();

    protected ImageWorker(Context context, ImageCache cache, int threads) {
        // Keeps the application context when there is one, so the worker does not hold on to a
        // shorter-lived context passed in.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mResources = mContext.getResources();
        mImageCache = cache;
        // Core and maximum pool sizes are both set to threads, a fixed-size pool.
        mExecutor = ThreadUtils.newExecutor(threads, threads, "ImageWorker");
    }

    /**
     * 取得并解码任务中第index个图片，失败返回null。在后台线程调用。
     */
    protected abstract ImageData processImage(BaseImageFetchTask task, int index);

    // ===================== 加载 =====================//

    public void loadImage(String url, View view) {
        loadImage(getBaseTask(url), view);
    }

    /**
     * 加载图片到View：ImageView设置前景，TextView按TEXT_*设置图标，其他设置背景。view为null时只预加载到缓存。
     */
    public void loadImage(ImageFetchTask task, View view) {
        // A null view gives a null target, which only warms the cache and notifies the listener.
        BaseImageFetchTask t = asBaseTask(task);
        load(t, view == null ? null : new ViewTarget(view, resolveType(t, view)));
    }

    public void loadDrawable(String url, IDrawableHost host) {
        loadDrawable(url, null, host);
    }

    public void loadDrawable(String url, String type, IDrawableHost host) {
        BaseImageFetchTask task = getBaseTask(url);
        // A null type is kept and selects the host's "host:null" slot.
        task.setDrawableHostType(type);
        loadDrawable(task, host);
    }

    /**
     * 加载图片到host中任务指定的类型上
     */
    public void loadDrawable(ImageFetchTask task, IDrawableHost host) {
        BaseImageFetchTask t = asBaseTask(task);
        load(t, host == null ? null : new HostTarget(host, t.getDrawableHostType()));
    }

    /**
     * 在当前线程加载并返回图片，host不为null时同时设置到host
     */
    public Drawable syncloadDrawable(ImageFetchTask task, IDrawableHost host) {
        // All loading, including network access, happens on the caller's thread. If host is given,
        // the caller's thread must be allowed to change it.
        BaseImageFetchTask t = asBaseTask(task);
        return syncLoad(t, host == null ? null : new HostTarget(host, t.getDrawableHostType()));
    }

    /**
     * 在当前线程加载图片并设置到View
     * @return 是否成功
     */
    public boolean syncLoadImage(ImageFetchTask task, View view) {
        BaseImageFetchTask t = asBaseTask(task);
        return syncLoad(t, view == null ? null : new ViewTarget(view, resolveType(t, view))) != null;
    }

    public BaseImageFetchTask getBaseTask(String url) {
        return new BaseImageFetchTask(url);
    }

    /**
     * Only the URLs (each with an empty state array), the listener, density, cache policy and
     * loading bitmap are copied into the new task.
     */
    private static BaseImageFetchTask asBaseTask(ImageFetchTask task) {
        if (task instanceof BaseImageFetchTask) {
            return (BaseImageFetchTask) task;
        }
        BaseImageFetchTask t = new StateListImageFetchTask();
        for (int i = 0; i < task.getImageCount(); i++) {
            t.addStateUrl(new int[0], task.getImageUrl(i));
        }
        t.setListener(task.getListener());
        t.setBitmapDensity(task.getBitmapDensity());
        t.setTaskCachePolicy(task.getTaskCachePolicy());
        t.setLoadingBitmap(task.getLoadingBitmap());
        return t;
    }

    private static ImageFetchTask.TaskType resolveType(BaseImageFetchTask task, View view) {
        ImageFetchTask.TaskType type = task.getTaskType();
        // IMAGECORNER never becomes a slot because corners are applied while decoding. It maps to
        // IMAGE on an ImageView and BACKGROUND elsewhere, like IMAGE and null.
        if (type == null || type == ImageFetchTask.TaskType.IMAGE || type == ImageFetchTask.TaskType.IMAGECORNER) {
            return view instanceof ImageView ? ImageFetchTask.TaskType.IMAGE : ImageFetchTask.TaskType.BACKGROUND;
        }
        // A TEXT_* type on a view that is not a TextView falls back to BACKGROUND. For example,
        // TEXT_LEFT on an ImageView sets its background, which keeps the TextView and ImageView
        // casts in ViewTarget valid.
        if (type != ImageFetchTask.TaskType.BACKGROUND && !(view instanceof TextView)) {
            return ImageFetchTask.TaskType.BACKGROUND;
        }
        return type;
    }

    private boolean useCache(BaseImageFetchTask task) {
        return task.getTaskCachePolicy() != ImageFetchTask.CachePolicy.NO_CACHE;
    }

    /**
     * A task with no URLs, or with any null or empty URL, is rejected as a whole.
     */
    private static boolean hasValidUrls(BaseImageFetchTask task) {
        if (task.getImageCount() == 0) {
            return false;
        }
        for (int i = 0; i < task.getImageCount(); i++) {
            String url = task.getImageUrl(i);
            if (url == null || url.length() == 0) {
                return false;
            }
        }
        return true;
    }

    private void load(BaseImageFetchTask task, Target target) {
        // This returns without any callback, because cancelPotentialWork has already moved this
        // task's listener onto the running worker.
        if (target != null && !cancelPotentialWork(task, target)) {
            // the same images are being loaded into this target already
            return;
        }
        if (!hasValidUrls(task)) {
            notifyComplete(task, STATUS_FAILED);
            return;
        }
        // The hit path runs only when every image is cached. The drawable is set on the calling
        // thread and no worker is created.
        if (!mAlwaysLoadFromBackground && useCache(task)) {
            List<ImageData> cached = getFromMemoryCache(task);
            if (cached != null) {
                Drawable d = task.createDrawable(mResources, cached);
                if (target != null) {
                    setFinalDrawable(target, d);
                }
                notifyComplete(task, STATUS_OK);
                return;
            }
        }
        BitmapWorkerTask worker = new BitmapWorkerTask(task, target);
        if (target != null) {
            bind(target, worker);
            // A placeholder is used unless keepExistingBitmap is TRUE and the target already shows
            // something. A null answer therefore means a placeholder too. The replaced drawable is
            // handed to reuseBitmap only after it is off the target.
            if (!Boolean.TRUE.equals(task.keepExistingBitmap()) || target.get() == null) {
                Drawable old = target.get();
                target.set(new AsyncDrawable(mResources, task.getLoadingBitmap(), worker));
                reuseBitmap(old);
            }
        }
        // Registered before submission, so clearTasks can cancel the worker even if it has not
        // started yet.
        synchronized (mRunningTasks) {
            mRunningTasks.add(worker);
        }
        try {
            mExecutor.execute(worker);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "task rejected " + task.getImageUrl(0));
            worker.finish(null);
        }
    }

    private Drawable syncLoad(BaseImageFetchTask task, Target target) {
        if (target != null) {
            // The result is ignored: a synchronous load goes ahead even when the same images are
            // already loading into the target.
            cancelPotentialWork(task, target);
        }
        // With a null worker, cache lookups do not wait on a worker and loaded images register no
        // running task.
        List<ImageData> images = hasValidUrls(task) ? loadImages(task, null) : null;
        if (images == null) {
            notifyComplete(task, STATUS_FAILED);
            return null;
        }
        Drawable d = task.createDrawable(mResources, images);
        if (target != null) {
            setFinalDrawable(target, d);
        }
        notifyComplete(task, STATUS_OK);
        return d;
    }

    /**
     * 全部图片都在内存缓存中时返回它们，否则返回null
     */
    private List<ImageData> getFromMemoryCache(BaseImageFetchTask task) {
        List<ImageData> list = new ArrayList<ImageData>();
        for (int i = 0; i < task.getImageCount(); i++) {
            ImageData data = mImageCache.get(task.getCacheKey(i), null);
            if (data == null) {
                return null;
            }
            list.add(data);
        }
        return list;
    }

    /**
     * 依次取得任务的全部图片(先查内存缓存)，任一失败返回null
     */
    List<ImageData> loadImages(BaseImageFetchTask task, BitmapWorkerTask worker) {
        // Images are loaded one after another on the calling thread, so a task with several URLs
        // takes the sum of their load times.
        List<ImageData> list = new ArrayList<ImageData>();
        boolean cache = useCache(task);
        for (int i = 0; i < task.getImageCount(); i++) {
            String key = task.getCacheKey(i);
            ImageData data = cache ? mImageCache.get(key, worker) : null;
            if (data == null) {
                data = processImage(task, i);
                if (data == null) {
                    Log.w(TAG, "load failed " + task.getImageUrl(i));
                    // The images already gathered end their registration with this worker, and any
                    // bitmap handed back is returned to the reuse pool.
                    endDownload(list, worker);
                    return null;
                }
                data.sourceUrl(task.getImageUrl(i));
                // registered before the cache can evict it, so it stays out of the reuse pool
                if (worker != null) {
                    data.addRunningTask(worker);
                }
                if (cache) {
                    mImageCache.put(key, data);
                }
            }
            list.add(data);
        }
        return list;
    }

    /**
     * The synchronous path passes a null worker and registers nothing, so there is nothing to end.
     */
    private static void endDownload(List<ImageData> list, BitmapWorkerTask worker) {
        if (worker == null) {
            return;
        }
        for (ImageData data : list) {
            Bitmap bmp = data.endDownloadProcess(worker);
            if (bmp != null) {
                ImageCache.addReusableBitmap(bmp);
            }
        }
    }

    private static void notifyComplete(BaseImageFetchTask task, int status) {
        ImageFetchListener l = task.getListener();
        if (l != null) {
            l.OnComplete(status);
        }
    }

    /**
     * 由图片数据生成显示用的Drawable：GIF动画、处理器给出的Drawable或持有引用的{@link RefCountDrawable}
     */
    static Drawable createDrawable(Resources res, ImageData data, int density) {
        // The order matters: GIF data becomes an animation, data without a bitmap uses the
        // drawable a processor supplied, and only bitmap data gets a RefCountDrawable. Its single
        // retain is balanced by the release in reuseBitmap once it leaves a target.
        if (data.isGif()) {
            return data.createGifDrawable(res, density);
        }
        if (data.bitmap == null) {
            return data.drawable;
        }
        RefCountDrawable d = new RefCountDrawable(res, data);
        d.retain();
        return d;
    }

    // ===================== 目标与任务绑定 =====================//

    private static void bind(Target target, BitmapWorkerTask worker) {
        // Any worker already in the same slot is overwritten, so callers cancel it first through
        // cancelPotentialWork.
        Map<String, BitmapWorkerTask> slots = sBindings.get(target.owner());
        if (slots == null) {
            slots = new HashMap<String, BitmapWorkerTask>();
            sBindings.put(target.owner(), slots);
        }
        slots.put(target.slot(), worker);
    }

    private static BitmapWorkerTask getBinding(Target target) {
        Map<String, BitmapWorkerTask> slots = sBindings.get(target.owner());
        return slots == null ? null : slots.get(target.slot());
    }

    /**
     * A slot is removed only if it still holds this worker, so a stale worker finishing late
     * cannot drop a newer worker's binding.
     */
    private static void unbind(Target target, BitmapWorkerTask worker) {
        Map<String, BitmapWorkerTask> slots = sBindings.get(target.owner());
        if (slots != null && slots.get(target.slot()) == worker) {
            slots.remove(target.slot());
        }
    }

    /**
     * 取消目标上加载其他图片的任务
     * @return false表示目标上已有加载相同图片的任务
     */
    private static boolean cancelPotentialWork(BaseImageFetchTask task, Target target) {
        BitmapWorkerTask running = getBinding(target);
        if (running != null) {
            // Same cache keys in the same order and still running means the existing worker is
            // kept. Only the newest caller's listener will hear the result, because the old
            // listener is replaced.
            if (running.isRunning() && running.sameImages(task)) {
                running.task.setListener(task.getListener());
                return false;
            }
            running.cancel();
            unbind(target, running);
        }
        return true;
    }

    /**
     * The guard keeps setting the same instance twice from releasing the drawable that is still
     * being shown.
     */
    private static void setFinalDrawable(Target target, Drawable d) {
        Drawable old = target.get();
        target.set(d);
        if (old != d) {
            reuseBitmap(old);
        }
        if (d instanceof GifDrawable) {
            ((GifDrawable) d).start();
        }
    }

    // ===================== 工作控制 =====================//

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            // Waiters are woken only on resume; pausing just makes later checks block.
            if (!pauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * 暂停或恢复所有非优先的加载器
     */
    public static void setGlobalPauseWork(boolean pauseWork) {
        synchronized (sPauseLock) {
            sGlobalPauseWork = pauseWork;
            if (!pauseWork) {
                sPauseLock.notifyAll();
            }
        }
    }

    /**
     * 优先加载器不受全局暂停影响
     */
    public void setAsPriorityWorker(boolean priority) {
        mPriorityWorker = priority;
    }

    /**
     * 为true时尚未开始的任务直接结束
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Exiting also clears the pause, so workers waiting in waitIfPaused wake, see the exit
        // flag and finish.
        if (exitTasksEarly) {
            setPauseWork(false);
        }
    }

    /**
     * 为true时即使内存缓存命中也经后台线程设置图片
     */
    public void setAlwaysLoadFromBackground(boolean always) {
        mAlwaysLoadFromBackground = always;
    }

    public void setExecutor(ExecutorService executor) {
        mExecutor = executor;
    }

    /**
     * 取消全部未完成的任务
     * @return 取消的任务数
     */
    public int clearTasks() {
        List<BitmapWorkerTask> tasks;
        synchronized (mRunningTasks) {
            tasks = new ArrayList<BitmapWorkerTask>(mRunningTasks);
            mRunningTasks.clear();
        }
        for (BitmapWorkerTask t : tasks) {
            t.cancel();
        }
        return tasks.size();
    }

    /**
     * The worker's own pause is checked first, then the global one, which priority workers skip.
     * An interrupt ends the wait at once and run then checks the cancelled and exit flags.
     */
    private void waitIfPaused() {
        synchronized (mPauseWorkLock) {
            while (mPauseWork && !mExitTasksEarly) {
                try {
                    mPauseWorkLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        if (!mPriorityWorker) {
            synchronized (sPauseLock) {
                while (sGlobalPauseWork && !mExitTasksEarly) {
                    try {
                        sPauseLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    // ===================== 释放 =====================//

    public static void releaseImageView(ImageView iv) {
        // Cancels every slot bound to this view, not only the image slot, and removes the view's
        // binding entry.
        cancelBindings(iv);
        Drawable d = iv.getDrawable();
        iv.setImageDrawable(null);
        reuseBitmap(d);
    }

    public static void releaseViewBackground(View v) {
        Drawable d = v.getBackground();
        v.setBackgroundDrawable(null);
        reuseBitmap(d);
    }

    public static void releaseDrawableHost(IDrawableHost host, String type) {
        // Only cancels the worker. The binding stays until the worker's finish unbinds it, and the
        // cancelled worker's result is not shown.
        BitmapWorkerTask running = getBinding(new HostTarget(host, type));
        if (running != null) {
            running.cancel();
        }
        Drawable d = host.getDrawable(type);
        host.setDrawable(type, null);
        reuseBitmap(d);
    }

    /**
     * 释放View及其全部子View的图片与背景
     */
    public static void releaseViewRecursive(View v) {
        if (v instanceof ImageView) {
            releaseImageView((ImageView) v);
        }
        if (v instanceof IDrawableHost) {
            // A null type releases the host's default slot only.
            releaseDrawableHost((IDrawableHost) v, null);
        }
        // The background is released for every view, ImageViews and hosts included.
        releaseViewBackground(v);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                releaseViewRecursive(vg.getChildAt(i));
            }
        }
    }

    private static void cancelBindings(Object owner) {
        Map<String, BitmapWorkerTask> slots = sBindings.remove(owner);
        if (slots != null) {
            for (BitmapWorkerTask t : slots.values()) {
                t.cancel();
            }
        }
    }

    /**
     * 归还已不再显示的图片：取消占位图片对应的任务，释放位图引用，停止GIF动画
     */
    public static void reuseBitmap(Drawable d) {
        // Placeholders cancel their still-running worker but leave their loading bitmap alone.
        // Reference-counted drawables are released, GIFs stopped, and containers and layers are
        // walked recursively. Any other drawable is ignored.
        if (d == null) {
            return;
        }
        if (d instanceof AsyncDrawable) {
            BitmapWorkerTask t = ((AsyncDrawable) d).getBitmapWorkerTask();
            if (t != null && t.isRunning()) {
                t.cancel();
            }
        } else if (d instanceof RefCountDrawable) {
            ((RefCountDrawable) d).release();
        } else if (d instanceof GifDrawable) {
            ((GifDrawable) d).stop();
        } else if (d instanceof DrawableContainer) {
            // The children of a container such as a StateListDrawable are reached through its
            // constant state, and only the first getChildCount() entries are visited.
            Drawable.ConstantState cs = d.getConstantState();
            if (cs instanceof DrawableContainer.DrawableContainerState) {
                DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) cs;
                Drawable[] children = dcs.getChildren();
                for (int i = 0; i < dcs.getChildCount(); i++) {
                    reuseBitmap(children[i]);
                }
            }
        } else if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                reuseBitmap(ld.getDrawable(i));
            }
        }
    }

    /**
     * @return 图片已加载完成且仍可使用
     */
    public static boolean isLoadedDrawable(Drawable d) {
        // Placeholders and reference-counted drawables that have been released count as not
        // loaded. Any other non-null drawable counts as loaded.
        if (d == null || d instanceof AsyncDrawable) {
            return false;
        }
        return !(d instanceof RefCountDrawable) || !((RefCountDrawable) d).isReleased();
    }

    // ===================== 目标 =====================//

    interface Target {
        /**
         * The owner is the outer key in sBindings; get and set read and replace the drawable in
         * the owner's slot.
         */
        Object owner();

        String slot();

        Drawable get();

        void set(Drawable d);
    }

    static class ViewTarget implements Target {
        final View view;
        final ImageFetchTask.TaskType type;

        ViewTarget(View view, ImageFetchTask.TaskType type) {
            this.view = view;
            this.type = type;
        }

        @Override
        public Object owner() {
            return view;
        }

        @Override
        public String slot() {
            // Slots are enum names such as "TEXT_LEFT". HostTarget prefixes "host:", so a View
            // that is also an IDrawableHost keeps the two kinds of slot apart.
            return type.name();
        }

        private int compoundIndex() {
            // Indices follow the order of getCompoundDrawables: left, top, right, bottom.
            switch (type) {
                case TEXT_LEFT:
                    return 0;
                case TEXT_TOP:
                    return 1;
                case TEXT_RIGHT:
                    return 2;
                case TEXT_BOTTOM:
                    return 3;
                default:
                    return -1;
            }
        }

        @Override
        public Drawable get() {
            int idx = compoundIndex();
            if (idx >= 0) {
                return ((TextView) view).getCompoundDrawables()[idx];
            }
            // The ImageView cast holds because resolveType gives IMAGE only for ImageViews.
            return type == ImageFetchTask.TaskType.IMAGE ? ((ImageView) view).getDrawable() : view.getBackground();
        }

        @Override
        public void set(Drawable d) {
            int idx = compoundIndex();
            if (idx >= 0) {
                TextView tv = (TextView) view;
                Drawable[] ds = tv.getCompoundDrawables();
                ds[idx] = d;
                // setCompoundDrawables draws with the drawable's existing bounds. Empty bounds are
                // set to the intrinsic size so the icon does not draw at zero size.
                if (d != null && d.getBounds().isEmpty()) {
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                }
                tv.setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
            } else if (type == ImageFetchTask.TaskType.IMAGE) {
                ((ImageView) view).setImageDrawable(d);
            } else {
                view.setBackgroundDrawable(d);
            }
        }
    }

    static class HostTarget implements Target {
        final IDrawableHost host;
        final String type;

        HostTarget(IDrawableHost host, String type) {
            this.host = host;
            this.type = type;
        }

        @Override
        public Object owner() {
            return host;
        }

        @Override
        public String slot() {
            return "host:" + type;
        }

        @Override
        public Drawable get() {
            return host.getDrawable(type);
        }

        @Override
        public void set(Drawable d) {
            host.setDrawable(type, d);
        }
    }

    // ===================== 占位图片与任务 =====================//

    /**
     * 加载期间放在目标上的占位图片，显示任务的loading图片
     */
    public static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> taskReference;
        /**
         * Captured from the task when the placeholder is made; zero or less means unknown.
         */
        private final int realWidth;
        private final int realHeight;

        public AsyncDrawable(Resources res, Bitmap loadingBitmap, BitmapWorkerTask task) {
            super(res, loadingBitmap);
            taskReference = new WeakReference<BitmapWorkerTask>(task);
            realWidth = task.task.getRealBitmapWidth();
            realHeight = task.task.getRealBitmapHeight();
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }

        /**
         * @return 任务仍在加载中；加载失败后占位图片保留，此时返回false
         */
        public boolean isRunning() {
            BitmapWorkerTask t = taskReference.get();
            return t != null && t.isRunning();
        }

        @Override
        public int getIntrinsicWidth() {
            // With no loading bitmap and a known real width such as 200, the placeholder reports
            // 200, so layout can reserve the final size. Otherwise the BitmapDrawable value is
            // used.
            return getBitmap() == null && realWidth > 0 ? realWidth : super.getIntrinsicWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return getBitmap() == null && realHeight > 0 ? realHeight : super.getIntrinsicHeight();
        }
    }

    /**
     * 后台加载一个任务的全部图片，完成后在主线程设置到目标
     */
    public class BitmapWorkerTask implements Runnable {
        final BaseImageFetchTask task;
        final Target target;
        /**
         * Both flags are volatile because the main thread writes them and worker threads read
         * them.
         */
        private volatile boolean cancelled;
        private volatile boolean done;

        BitmapWorkerTask(BaseImageFetchTask task, Target target) {
            this.task = task;
            this.target = target;
        }

        public boolean isRunning() {
            return !done && !cancelled;
        }

        /**
         * Cancelling only sets the flag. A load already in progress runs to the end, and finish
         * then skips showing the result and skips the listener.
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * Compares cache keys index by index; a different image count means different images.
         */
        boolean sameImages(BaseImageFetchTask other) {
            if (other.getImageCount() != task.getImageCount()) {
                return false;
            }
            for (int i = 0; i < task.getImageCount(); i++) {
                if (!task.getCacheKey(i).equals(other.getCacheKey(i))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void run() {
            // A cancelled or exiting worker still posts finish(null) to the main thread, so its
            // running entry and binding are cleared. If it was not cancelled, its listener gets
            // STATUS_FAILED.
            waitIfPaused();
            if (cancelled || mExitTasksEarly) {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(null);
                    }
                });
                return;
            }
            final ImageFetchListener l = task.getListener();
            // The LOADING state is posted before any loading starts, so on the main thread it
            // arrives before finish's DONE.
            if (l instanceof ImageFetchListenerExt) {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageFetchListenerExt) l).onLoadStateChange(LOAD_STATE_LOADING);
                    }
                });
            }
            List<ImageData> images = null;
            try {
                // Throwable is caught so even an OutOfMemoryError during decode ends with a null
                // result, not a lost worker.
                images = loadImages(task, this);
            } catch (Throwable e) {
                Log.w(TAG, "load error " + task.getImageUrl(0), e);
            }
            final List<ImageData> result = images;
            // finish always runs on the main thread because it touches views and sBindings.
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish(result);
                }
            });
        }

        /**
         * 在主线程设置结果并通知监听器，被取消的任务只归还图片
         */
        void finish(List<ImageData> images) {
            synchronized (mRunningTasks) {
                mRunningTasks.remove(this);
            }
            // Checked before unbinding. A worker whose slot now holds another worker shows
            // nothing, even if it was never cancelled.
            boolean bound = target != null && getBinding(target) == this;
            // done first, so replacing this task's own placeholder does not cancel it
            done = true;
            if (bound) {
                unbind(target, this);
                if (images != null && !cancelled) {
                    setFinalDrawable(target, task.createDrawable(mResources, images));
                }
            }
            // The result drawable is created before this worker's registration on the images ends.
            // For a cancelled or unbound worker, endDownload may hand bitmaps back to the reuse
            // pool.
            if (images != null) {
                endDownload(images, this);
            }
            // A cancelled worker notifies nothing, not even LOAD_STATE_DONE.
            if (!cancelled) {
                ImageFetchListener l = task.getListener();
                if (l instanceof ImageFetchListenerExt) {
                    ((ImageFetchListenerExt) l).onLoadStateChange(LOAD_STATE_DONE);
                }
                notifyComplete(task, images != null ? STATUS_OK : STATUS_FAILED);
            }
        }
    }
}
