package com.melsadex.join.homed.stbportal;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

/**
 * On Hisi boxes the home window may not get key focus after boot until another window has come and
 * gone. An invisible 1x1 system window is shown for a moment to settle the window focus.
 */
public class HisiBootFocusFixer {
    static final String TAG = HisiBootFocusFixer.class.getSimpleName();

    public static void showInvisibleSysAlert(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final View view = new View(context);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(1, 1,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
        try {
            wm.addView(view, lp);
        } catch (RuntimeException e) {
            Log.w(TAG, "showInvisibleSysAlert failed", e);
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                wm.removeView(view);
            }
        }, 500);
    }
}
