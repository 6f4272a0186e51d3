/*
 * Relays every SurfaceHolder.Callback event to a callback reached only through a weak reference,
 * so registering this wrapper on a SurfaceHolder does not by itself keep the real callback
 * reachable; once the referent is collected, events are dropped.
 */
package com.melsadex.join.mediaplayer;

import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

public class WeakSurfaceCallback implements SurfaceHolder.Callback {
    /**
     * Cleared only by the garbage collector and never reassigned; each method reads it once into a
     * local before forwarding.
     */
    private final WeakReference<SurfaceHolder.Callback> ref;

    public WeakSurfaceCallback(SurfaceHolder.Callback callback) {
        this.ref = new WeakReference<>(callback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        SurfaceHolder.Callback callback = ref.get();
        if (callback == null) return;
        callback.surfaceCreated(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        SurfaceHolder.Callback callback = ref.get();
        if (callback == null) return;
        callback.surfaceChanged(surfaceHolder, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        SurfaceHolder.Callback callback = ref.get();
        if (callback == null) return;
        callback.surfaceDestroyed(surfaceHolder);
    }
}
