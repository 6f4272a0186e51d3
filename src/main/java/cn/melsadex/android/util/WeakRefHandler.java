/*
 * A Handler that holds its Callback only through a WeakReference, so the handler and its queued
 * messages do not keep the callback alive. Once the callback is collected, messages go to
 * Handler's own empty handleMessage, so callers must keep a strong reference themselves.
 */
package cn.melsadex.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class WeakRefHandler extends Handler {

    public WeakRefHandler(Looper looper, Callback callback) {
        super(looper, new WeakRefCallback(callback));
    }

    public WeakRefHandler(Callback callback) {
        // Uses the calling thread's looper, so the handler must be built on a thread that has one.
        super(Looper.myLooper(), new WeakRefCallback(callback));
    }

    private static class WeakRefCallback implements Callback {

        private WeakReference<Callback> callbackRef;

        private WeakRefCallback(Callback callback) {
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (callbackRef != null) {
                Callback cb = callbackRef.get();
                if (cb != null) {
                    return cb.handleMessage(msg);
                }
            }
            return false;
        }
    }
}
