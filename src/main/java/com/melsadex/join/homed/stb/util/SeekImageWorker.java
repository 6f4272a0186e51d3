package com.melsadex.join.homed.stb.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;

import com.melsadex.join.topway.homed.vod.IQiyiState;

/**
 * Shows the preview image (iframe) of the seek position in an image view. While the user keeps
 * seeking only the last position asked for is loaded, once the requests pause for a moment.
 */
public class SeekImageWorker {
    static final long DELAY = 200;
    private static boolean sRegionProcAdded;

    private final ImageView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String pending;
    private String shown;
    private final Runnable loader = new Runnable() {
        @Override
        public void run() {
            if (pending != null && !pending.equals(shown)) {
                shown = pending;
                SharedImageFetcher.getSharedFetcher(view.getContext()).loadImage(pending, view);
            }
        }
    };

    public SeekImageWorker(ImageView view) {
        this.view = view;
    }

    public void load(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        pending = url;
        handler.removeCallbacks(loader);
        handler.postDelayed(loader, DELAY);
    }

    /**
     * A preview that is a region of a sprite image (the player's seek previews): the shared
     * fetcher cuts it out through the "region" image processor.
     */
    public void load(IQiyiState.RegionImage img) {
        if (img == null) {
            return;
        }
        synchronized (SeekImageWorker.class) {
            if (!sRegionProcAdded) {
                IQiyiState.addRegionProcTo(SharedImageFetcher.getSharedFetcher(view.getContext()));
                sRegionProcAdded = true;
            }
        }
        load(img.toRegionUri());
    }

    /**
     * Drops what waits and the image shown.
     */
    public void stop() {
        handler.removeCallbacks(loader);
        pending = null;
        shown = null;
        ImageWorker.releaseImageView(view);
    }
}
