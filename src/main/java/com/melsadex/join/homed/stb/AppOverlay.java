/*
 * Shows one non-focusable, non-touchable themed button, built from the theme item "app.overlay",
 * as a floating window over the app. App, activity and theme lifecycle hooks add or remove it. The
 * static fields overlay and activityRef record the view that is currently added and the activity
 * it was attached to. In system-window mode it uses TYPE_PHONE with no token. Otherwise it
 * attaches a TYPE_APPLICATION_PANEL to the visible activity's window token and re-attaches when
 * the visible activity changes. A missing token or a failed system-window add is retried through a
 * main-looper handler message 0 after 100 ms.
 */
package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;

import java.lang.ref.WeakReference;

public class AppOverlay {
    static final String TAG = AppOverlay.class.getSimpleName();
    private static WindowManager mWindowManager;
    /**
     * Starts from the device check but can be switched to false after a failed addView, and
     * nothing here sets it back to true.
     */
    private static boolean systemWindowAllowed = DeviceCompatibilityUtils.sysWindowAllowed();
    /**
     * Non-null exactly while a view is added, because it is set only after addView succeeds;
     * showOverlay returns early while it is set.
     */
    private static View overlay;
    /**
     * Compared by identity in onActivityResume and onActivityDestroy to tell which activity the
     * panel belongs to.
     */
    private static WeakReference<Activity> activityRef;

    /**
     * Message 0 is the only retry message; each sender removes pending ones first, so repeated
     * retries collapse into one pending attempt.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showOverlay();
                    break;
            }
        }
    };

    public static void onAppForeground() {
        showOverlay();
    }

    public static void onActivityResume() {
        // A system window is not tied to an activity, so activity switches are ignored in that
        // mode.
        if (!systemWindowAllowed) {
            Activity activity = StbApp.sApp.getCurrentActivity();
            HostActivity hostActivity = HostActivity.getHostActivity();
            // A host activity that is not paused wins over the current activity, the same choice
            // showOverlay makes.
            if(hostActivity != null && !hostActivity.isPaused){
                activity = hostActivity;
            }
            // Acts only when an overlay is already shown; a cleared weak reference yields null,
            // which also differs and forces a re-attach.
            if (activity != null && activityRef != null && activityRef.get() != activity) {
                Log.d(TAG, "activity changed from " + activityRef.get() + " to " + activity);
                onAppBackground();
                showOverlay();
            }
        }
    }

    public static void onActivityDestroy(Activity activity) {
        if (!systemWindowAllowed) {
            if (activityRef != null && activityRef.get() == activity) {
                Log.d(TAG, "onActivityDestroy " + activity);
                onAppBackground();
            }
        }
    }

    private static void showOverlay() {
        // At most one overlay exists; callers that need a rebuild remove it first through
        // onAppBackground.
        if (overlay != null) return;
        if (mWindowManager == null)
            mWindowManager = (WindowManager) StbApp.sApp.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.type = systemWindowAllowed ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        Activity activity = StbApp.sApp.getCurrentActivity();
        HostActivity hostActivity = HostActivity.getHostActivity();
        if(hostActivity != null && !hostActivity.isPaused){
            activity = hostActivity;
        }
        if (activity != null) {
            mLayoutParams.token = activity.getWindow().getDecorView().getWindowToken();
            // The decor view has no token until its window is attached, so the add is tried again
            // in 100 ms.
            if (mLayoutParams.token == null) {
                // window not attached yet, retry later
                uiHandler.removeMessages(0);
                uiHandler.sendEmptyMessageDelayed(0, 100);
                return;
            }
            // Without this theme item nothing is shown and no retry is scheduled.
            ThemeManager.ButtonItem item = ThemeManager.getButton("app.overlay");
            if (item != null) {
                View view = ThemeWidgetBuilder.buildButton(StbApp.sApp, ThemeManager.mainTheme, 24);
                ThemeWidgetBuilder.setButtonStyle(view, ThemeManager.mainTheme, item, 0);
                ThemeWidgetBuilder.setButtonText(view, item);
                // Bounds give an absolute top-left position, and a size only when positive; e.g.
                // bounds (100,50,300,110) give x=100, y=50, width 200, height 60.
                if (item.bounds != null) {
                    if (item.bounds.width() > 0) mLayoutParams.width = item.bounds.width();
                    if (item.bounds.height() > 0) mLayoutParams.height = item.bounds.height();
                    mLayoutParams.x = item.bounds.left;
                    mLayoutParams.y = item.bounds.top;
                    mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                } else {
                    // Without bounds the button is anchored to the bottom-right corner, and the
                    // margins act as offsets from that corner.
                    mLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    if (item.margin != null) {
                        mLayoutParams.x = item.margin.right;
                        mLayoutParams.y = item.margin.bottom;
                    }
                }
                // A system-type window is added without an activity token.
                if(systemWindowAllowed)mLayoutParams.token = null;
                Log.d(TAG, "show overlay layout = " + mLayoutParams);
                Log.d(TAG, "show overlay view = " + view + ", sysWindowAllowed = " + systemWindowAllowed);
                Log.d(TAG, "show overlay activity = " + activity + ", systemWindowAllowed = " + systemWindowAllowed);
                try {
                    mWindowManager.addView(view, mLayoutParams);
                    overlay = view;
                    activityRef = new WeakReference<>(activity);
                } catch (Throwable e) {
                    Log.w(TAG, "window addView failed for type " + mLayoutParams.type + ", systemWindowAllowed = " + systemWindowAllowed, e);
                    // Falls back once to application-panel mode and rebuilds after 100 ms; a
                    // failure in that mode is only logged.
                    if (systemWindowAllowed) {
                        // fall back to an application window and retry
                        systemWindowAllowed = false;
                        uiHandler.removeMessages(0);
                        uiHandler.sendEmptyMessageDelayed(0, 100);
                    }
                }
            }
        } else {
            Log.d(TAG, "showOverlay no active activity");
        }
    }

    public static void onThemeUpdate() {
        Log.d(TAG, "onThemeUpdate");
        // Removing first is required, since showOverlay does nothing while an overlay exists, so
        // the new theme would never apply.
        onAppBackground();
        showOverlay();
    }

    public static void onAppBackground() {
        if (overlay != null) {
            Log.d(TAG, "remove overlay " + overlay);
            try {
                mWindowManager.removeView(overlay);
            } catch (Throwable t) {
                Log.w(TAG, "removeView failed ", t);
            }
            // Cleared even when removeView throws, so a later showOverlay can add a new view.
            overlay = null;
            activityRef = null;
        }
    }
}
