package cn.melsadex.android.otto;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import cn.melsadex.android.Log;

/**
 * The app's event bus, with helpers that register, unregister and post on the main thread.
 */
public class OttoUtils {
    static final String TAG = OttoUtils.class.getSimpleName();

    private static final Bus sBus = new Bus(ThreadEnforcer.ANY);
    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

    public static Bus getBus() {
        return sBus;
    }

    private static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Posts the event from the main thread's queue, after what is already queued there.
     */
    public static void postOnUiThread(final Object event) {
        sUiHandler.post(new Runnable() {
            @Override
            public void run() {
                sBus.post(event);
            }
        });
    }

    public static void postDelayedOnUiThread(final Object event, long delayMillis) {
        sUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sBus.post(event);
            }
        }, delayMillis);
    }

    /**
     * Posts the event at once when called on the main thread, else as the next message there.
     */
    public static void postNowOnUi(final Object event) {
        if (isUiThread()) {
            sBus.post(event);
        } else {
            sUiHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    sBus.post(event);
                }
            });
        }
    }

    /**
     * Registers the object on the main thread. An object already registered stays registered
     * once.
     */
    public static void registerOnUiThread(final Object obj) {
        if (isUiThread()) {
            register(obj);
        } else {
            sUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    register(obj);
                }
            });
        }
    }

    private static void register(Object obj) {
        try {
            sBus.register(obj);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "register " + obj + ": " + e.getMessage());
        }
    }

    /**
     * Unregisters the object; one that is not registered is ignored.
     */
    public static void unregister(Object obj) {
        try {
            sBus.unregister(obj);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "unregister " + obj + ": " + e.getMessage());
        }
    }
}
