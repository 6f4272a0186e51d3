/*
 * Relays each TextureView.SurfaceTextureListener event to a listener held only through a weak
 * reference, so attaching this wrapper to a TextureView does not keep the real listener reachable;
 * once it has been collected, the events are ignored.
 */
package com.melsadex.join.mediaplayer;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.lang.ref.WeakReference;

public class WeakTextureListener implements TextureView.SurfaceTextureListener {
    private final WeakReference<TextureView.SurfaceTextureListener> ref;

    public WeakTextureListener(TextureView.SurfaceTextureListener impl) {
        ref = new WeakReference<>(impl);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        TextureView.SurfaceTextureListener l = ref.get();
        if (l == null) return;
        l.onSurfaceTextureAvailable(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        TextureView.SurfaceTextureListener l = ref.get();
        if (l == null) return;
        l.onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        TextureView.SurfaceTextureListener l = ref.get();
        // With no listener left, false tells the TextureView not to release the SurfaceTexture
        // itself after this call; otherwise the real listener's answer is passed through
        // unchanged.
        if (l == null) return false;
        return l.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        TextureView.SurfaceTextureListener l = ref.get();
        if (l == null) return;
        l.onSurfaceTextureUpdated(surface);
    }
}
