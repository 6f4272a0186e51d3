/*
 * Shows a set of registered overlays as fragments inside a single full-screen FrameLayout that is
 * added straight to the WindowManager. It is not focusable and not touchable, so input goes to the
 * activity beneath it. When system windows are allowed, the container is a TYPE_PHONE window with
 * no token. Otherwise it is an application panel bound to the foreground activity's window token,
 * and it is torn down and rebuilt whenever that activity changes or is destroyed. showOverlay
 * builds the container and shows every entry, onAppBackground removes all fragments and the
 * container while keeping the registry, and addOverlay/removeOverlay update the registry and any
 * live container. Retries go through a main-looper handler at 100 ms.
 */
package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IntentUtils;

import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OverlayManager
{
    final static String TAG = OverlayManager.class.getSimpleName();

    /**
     * Starts from the device check, but showOverlay sets it to false after a failed system-window
     * addView; nothing shown here sets it back to true.
     */
    private static boolean systemWindowAllowed = DeviceCompatibilityUtils.sysWindowAllowed();

    /**
     * Insertion order is the order showOverlay adds entry views, so later entries are drawn above
     * earlier ones. Writes and the loops in showOverlay and onAppBackground lock on this map.
     */
    private final static Map<String, OverlayEntry> overlayEntries = new LinkedHashMap<>();
    /**
     * The activity whose fragment manager hosts the overlay fragments, and in panel mode whose
     * window token the container uses. It is set only after a successful addView and cleared in
     * onAppBackground.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * One registered overlay. fragment is non-null only while shown in the container, intent
     * carries the "_class_" and "_layout_" extras, and state is set only by setOverlayState;
     * activeOverlays reports entries whose state is 1.
     */
    static class OverlayEntry
    {
        public Fragment fragment;
        public String id;
        public Intent intent;
        public int state;
    }

    /**
     * Non-null exactly while the container is attached to the window manager; showOverlay also
     * uses it as its "already shown" guard.
     */
    private static ViewGroup overlay;

    /**
     * Message 0 is a delayed retry of showOverlay; every sender removes pending 0 messages first,
     * so at most one retry is queued.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper())
    {
        @Override public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                OverlayManager.showOverlay();
            }
        }
    };

    private static WindowManager mWindowManager;

    public static final String ARG_COMPONENT_NAME = "arg_component_name";
    public static final String ARG_LAUNCH_OPTIONS = "arg_launch_options";

    /**
     * Does nothing visible if the container already exists or no overlays are registered, because
     * of the guards in showOverlay.
     */
    public static void onAppForeground()
    {
        Log.d(TAG, "onAppForeground");
        showOverlay();
    }

    /**
     * Only in panel mode: picks a non-paused HostActivity over the app's current activity, and
     * rebuilds when it differs from the hosting one. If activityRef is null (no container shown),
     * nothing happens here. For example, hosting A and resuming B gives a teardown on A followed
     * by showOverlay on B.
     */
    public static void onActivityResume()
    {
        if (!systemWindowAllowed)
        {
            Activity activity = StbApp.sApp.getCurrentActivity();
            HostActivity hostActivity = HostActivity.getHostActivity();
            if (hostActivity != null && !hostActivity.isPaused)
                activity = hostActivity;
            Log.d(TAG, "onActivityResume activity = " + activity);
            if (activity != null && activityRef != null && activityRef.get() != activity)
            {
                Log.d(TAG, "activity changed from " + activityRef.get() + " to " + activity);
                onAppBackground();
                showOverlay();
            }
        }
    }

    /**
     * Reacts only when the destroyed activity is the one hosting the overlay. It tears down first,
     * then rebuilds only if another activity is current; if the destroyed one is still reported as
     * current, the overlay stays down.
     */
    public static void onActivityDestroy(Activity activity)
    {
        if (!systemWindowAllowed)
        {
            if (activityRef != null && activityRef.get() == activity)
            {
                Log.d(TAG, "onActivityDestroy " + activity);
                onAppBackground();
                Activity currentActivity = StbApp.sApp.getCurrentActivity();
                HostActivity hostActivity = HostActivity.getHostActivity();
                if (hostActivity != null && !hostActivity.isPaused)
                    currentActivity = hostActivity;
                if (currentActivity != null && currentActivity != activity)
                {
                    Log.d(TAG, "onActivityDestroy change from " + activity + " to " + currentActivity);
                    showOverlay();
                }
            }
        }
    }

    /**
     * Builds a new list on each call with the ids of entries in state 1, in registration order.
     */
    public static Collection<String> activeOverlays()
    {
        List<String> ids = new ArrayList<>();
        for (OverlayEntry entry : overlayEntries.values())
        {
            if (entry.state == 1)
            {
                ids.add(entry.id);
            }
        }
        return ids;
    }

    /**
     * True from a successful addOverlay until removeOverlay, whether or not the entry is currently
     * displayed.
     */
    public static boolean hasOverlay(String id)
    {
        return overlayEntries.containsKey(id);
    }

    /**
     * Returns false for an empty id or URI, a duplicate id, or a URI that IntentUtils cannot turn
     * into an intent. The entry is registered before display, so even if showing fails now, a
     * later showOverlay shows it. With a live container only this entry is shown; otherwise
     * showOverlay builds the container and shows all entries.
     */
    public static boolean addOverlay(String id, String intentUriString)
    {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(intentUriString))
        {
            Log.d(TAG, "addOverlay invalid param id = " + id + ", intent=" + intentUriString);
            return false;
        }
        if (overlayEntries.containsKey(id))
        {
            Log.d(TAG, "addOverlay skip duplicate id " + id);
            return false;
        }
        OverlayEntry entry = new OverlayEntry();
        entry.id = id;
        entry.intent = IntentUtils.getIntentFromUri(StbApp.sApp, Uri.parse(intentUriString));
        Log.d(TAG, "addOverlay intent " + intentUriString);
        if (entry.intent == null)
            return false;
        synchronized (overlayEntries)
        {
            overlayEntries.put(id, entry);
        }
        if (overlay != null)
        {
            showEntry(entry);
        } else
        {
            showOverlay();
        }
        return true;
    }

    /**
     * The entry leaves the registry first. Its fragment and view are detached only if the hosting
     * activity is still usable and a fragment exists; otherwise the entry is simply dropped.
     */
    public static void removeOverlay(String id)
    {
        OverlayEntry entry;
        synchronized (overlayEntries)
        {
            entry = overlayEntries.remove(id);
        }
        if (entry == null)
        {
            Log.d(TAG, "removeOverlay invalid id " + id);
            return;
        }
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (isValidActivity(activity) && entry.fragment != null)
        {
            Log.d(TAG, "removeOverlay id = " + id + ", fragment = " + entry.fragment);
            // taken first: the removal below clears the fragment's view
            View view = entry.fragment.getView();
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.remove(entry.fragment);
            transaction.commitAllowingStateLoss();
            // Runs the removal synchronously, so the fragment is gone before its view is taken out
            // of the container.
            activity.getFragmentManager().executePendingTransactions();
            overlay.removeView(view);
            entry.fragment = null;
        }
    }

    public static boolean setOverlayState(String id, int state)
    {
        OverlayEntry entry = overlayEntries.get(id);
        if (entry != null)
        {
            Log.d(TAG, "setOverlayState id = " + entry + ", state = " + state);
            entry.state = state;
            return true;
        }
        return false;
    }

    /**
     * Instantiates the fragment class named by the "_class_" extra through DexManager. It passes
     * the id and the intent extras as arguments and adds the fragment without a container, tagged
     * TAG_id. It then forces the transaction and attaches the resulting view to the overlay
     * container itself. Any failure is only logged.
     */
    private static void showEntry(OverlayEntry entry)
    {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (isValidActivity(activity))
        {
            String clsStr = entry.intent.getStringExtra("_class_");
            try
            {
                Fragment fragment = (Fragment) DexManager.loadClass(clsStr).newInstance();
                Bundle args = new Bundle();
                args.putString(ARG_COMPONENT_NAME, entry.id);
                args.putBundle(ARG_LAUNCH_OPTIONS, entry.intent.getExtras());
                fragment.setArguments(args);
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                // No container view id is given, so the fragment manager does not place the view;
                // the overlay.addView call below does.
                transaction.add(fragment, TAG + "_" + entry.id);
                transaction.commitAllowingStateLoss();
                // Forces onCreateView to run now, so getView returns the created view instead of
                // null.
                activity.getFragmentManager().executePendingTransactions();
                View view = fragment.getView();
                // Recorded even when the view is null, so removeOverlay and onAppBackground still
                // remove the fragment.
                entry.fragment = fragment;
                Log.d(TAG, "showEntry " + entry.id + ", view = " + view);
                if (view != null)
                {
                    // Fills the container by default; a "_layout_" JSON extra can override size,
                    // gravity and margins.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    if (entry.intent.hasExtra("_layout_"))
                    {
                        String layout = entry.intent.getStringExtra("_layout_");
                        Log.d(TAG, "showEntry parse layout " + layout);
                        try
                        {
                            // Example: {"w":300,"margin":{"l":10}} gives width dp2px(300), height
                            // still MATCH_PARENT, leftMargin dp2px(10) and the other margins
                            // dp2px(0), since optInt defaults to 0. On a parse error, fields set
                            // before it stay, and the view is still added.
                            JSONObject jsonObject = new JSONObject(layout);
                            if (jsonObject.has("w"))
                                lp.width = SysUtils.dp2px(jsonObject.optInt("w"));
                            if (jsonObject.has("h"))
                                lp.height = SysUtils.dp2px(jsonObject.optInt("h"));
                            if (jsonObject.has("gravity"))
                                lp.gravity = ThemeWidgetBuilder.parseGravity(jsonObject.getString("gravity"));
                            if (jsonObject.has("margin"))
                            {
                                JSONObject margin = jsonObject.getJSONObject("margin");
                                lp.leftMargin = SysUtils.dp2px(margin.optInt("l"));
                                lp.rightMargin = SysUtils.dp2px(margin.optInt("r"));
                                lp.topMargin = SysUtils.dp2px(margin.optInt("t"));
                                lp.bottomMargin = SysUtils.dp2px(margin.optInt("b"));
                            }
                        } catch (Exception e)
                        {
                            Log.w(TAG, "failed to parse layout: " + layout, e);
                        }
                    }
                    overlay.addView(view, lp);
                }
            } catch (Throwable t)
            {
                Log.w(TAG, "showEntry failed " + entry.intent, t);
            }
        } else
        {
            Log.w(TAG, "showEntry " + entry.id + ", no active activity");
        }
    }

    private static void showOverlay()
    {
        // Needs at least one registered entry, and at most one container exists at a time.
        if (overlay != null || overlayEntries.isEmpty()) return;
        if (mWindowManager == null)
            mWindowManager = (WindowManager) StbApp.sApp.getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // TYPE_PHONE is a system window needing no token; the panel type must be attached to the
        // activity's window token.
        mLayoutParams.type = systemWindowAllowed ?
                WindowManager.LayoutParams.TYPE_PHONE :
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        Activity activity = StbApp.sApp.getCurrentActivity();
        HostActivity hostActivity = HostActivity.getHostActivity();
        if (hostActivity != null && !hostActivity.isPaused)
            activity = hostActivity;
        if (activity == null)
        {
            Log.d(TAG, "showOverlay no active activity");
        } else
        {
            // The decor view has no token until its window is attached; in that case showOverlay
            // is retried in 100 ms instead of failing.
            mLayoutParams.token = activity.getWindow().getDecorView().getWindowToken();
            if (mLayoutParams.token == null)
            {
                uiHandler.removeMessages(0);
                uiHandler.sendEmptyMessageDelayed(0, 100);
                return;
            }
            FrameLayout view = new FrameLayout(activity);
            // The token was still fetched first so that system-window mode also waits until the
            // activity's window is attached.
            if (systemWindowAllowed)
                mLayoutParams.token = null;
            Log.d(TAG, "show overlay layout = " + mLayoutParams);
            Log.d(TAG, "show overlay view = " + view + ", sysWindowAllowed = " + systemWindowAllowed);
            Log.d(TAG, "show overlay activity = " + activity);
            try
            {
                mWindowManager.addView(view, mLayoutParams);
                // State is recorded only after addView succeeds, so a failure leaves the manager
                // in the "not shown" state and a later call can try again.
                overlay = view;
                activityRef = new WeakReference<Activity>(activity);
                synchronized (overlayEntries)
                {
                    for (OverlayEntry entry : overlayEntries.values())
                    {
                        showEntry(entry);
                    }
                }
            } catch (Throwable e)
            {
                Log.w(TAG, "window addView failed for type " + mLayoutParams.type +
                        ", systemWindowAllowed = " + systemWindowAllowed, e);
                // The first system-window failure switches to panel mode for the rest of the
                // process and retries in 100 ms; a failure in panel mode is not retried here.
                if (systemWindowAllowed)
                {
                    systemWindowAllowed = false;
                    uiHandler.removeMessages(0);
                    uiHandler.sendEmptyMessageDelayed(0, 100);
                }
            }
        }
    }

    /**
     * A full teardown and rebuild, so every entry's fragment is created again from its intent.
     */
    public static void onThemeUpdate()
    {
        Log.d(TAG, "onThemeUpdate");
        OverlayManager.onAppBackground();
        OverlayManager.showOverlay();
    }

    /**
     * Removes all entry fragments in one transaction if the hosting activity is still usable;
     * otherwise it only drops the references. Entries stay registered, so the next showOverlay
     * recreates them. Errors from removing the window are logged and teardown continues.
     */
    public static void onAppBackground()
    {
        if (overlay != null)
        {
            Log.d(TAG, "onAppBackground remove overlay " + overlay);
            synchronized (overlayEntries)
            {
                Activity activity = activityRef != null ? activityRef.get() : null;
                FragmentTransaction transaction = null;
                if (isValidActivity(activity))
                {
                    transaction = activity.getFragmentManager().beginTransaction();
                }
                for (OverlayEntry entry : overlayEntries.values())
                {
                    if (entry.fragment != null)
                    {
                        if (transaction != null)
                            transaction.remove(entry.fragment);
                        entry.fragment = null;
                    }
                }
                if (transaction != null)
                {
                    transaction.commitAllowingStateLoss();
                    activity.getFragmentManager().executePendingTransactions();
                }
            }
            try
            {
                mWindowManager.removeView(overlay);
            } catch (Throwable t)
            {
                Log.w(TAG, "removeView failed ", t);
            }
            // Detaches the fragment views from the container.
            overlay.removeAllViews();
            overlay = null;
            activityRef = null;
        }
    }

    private static boolean isValidActivity(Activity activity)
    {
        // A destroyed or finishing activity must not receive fragment transactions, so both count
        // as invalid.
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

}
