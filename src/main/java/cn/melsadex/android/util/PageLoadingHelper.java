package cn.melsadex.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import cn.melsadex.android.Log;

/**
 * Loads pages of data in the background, one page at a time and each page once, and hands each
 * page to {@link #onDataUpdate(int, List)} on the main thread.
 * <p>
 * {@link #reset()} forgets the pages asked for; pages still loading then are dropped.
 */
public abstract class PageLoadingHelper<T> {
    static final String TAG = PageLoadingHelper.class.getSimpleName();

    private final Set<Integer> requested = new HashSet<>();
    private final ExecutorService executor = ThreadUtils.newExecutor(1, 1, "PageLoadingHelper", 30);
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private volatile int generation;

    /**
     * Runs in the background.
     *
     * @return the items of page (0 for the first), or null when there are none
     */
    public abstract List<T> syncGetPageData(int page) throws Exception;

    /**
     * Runs on the main thread with each page loaded, also when the page is null.
     */
    public void onDataUpdate(int page, List<T> list) {
    }

    public void requestPage(int page) {
        synchronized (requested) {
            if (page < 0 || !requested.add(page)) {
                return;
            }
        }
        final int gen = generation;
        final int p = page;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (gen != generation) {
                    return;
                }
                List<T> list = null;
                try {
                    list = syncGetPageData(p);
                } catch (Exception e) {
                    Log.w(TAG, "failed to load page " + p + ", " + e);
                }
                final List<T> result = list;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen == generation) {
                            onDataUpdate(p, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks for count pages from page on.
     */
    public void requestPage(int page, int count) {
        for (int i = 0; i < count; i++) {
            requestPage(page + i);
        }
    }

    public void reset() {
        synchronized (requested) {
            generation++;
            requested.clear();
        }
    }

    /**
     * Drops the pages loading now; pages may be asked for again after a reset.
     */
    public void stop() {
        generation++;
    }

    public void runInPool(Runnable r) {
        executor.execute(r);
    }
}
