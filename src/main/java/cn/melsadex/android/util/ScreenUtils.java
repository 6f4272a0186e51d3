package cn.melsadex.android.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.melsadex.android.Log;

/**
 * View geometry helpers.
 */
public class ScreenUtils {
    static final String TAG = ScreenUtils.class.getSimpleName();

    public static int getLeftInWindow(View v) {
        return getLeftInWindow(v, null);
    }

    /**
     * @return the left of v in the content of host (an ancestor of v), or in its window when host
     * is null, with translations and scrolling counted
     */
    public static int getLeftInWindow(View v, View host) {
        float left = 0;
        View view = v;
        while (view != null && view != host) {
            left += view.getLeft() + view.getTranslationX();
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            view = (View) parent;
            left -= view.getScrollX();
        }
        if (view != null && view == host) {
            left += host.getScrollX();
        }
        return (int) left;
    }

    public static int getTopInWindow(View v) {
        return getTopInWindow(v, null);
    }

    public static int getTopInWindow(View v, View host) {
        float top = 0;
        View view = v;
        while (view != null && view != host) {
            top += view.getTop() + view.getTranslationY();
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            view = (View) parent;
            top -= view.getScrollY();
        }
        if (view != null && view == host) {
            top += host.getScrollY();
        }
        return (int) top;
    }

    /**
     * @return whether v is parent or lies inside parent
     */
    public static boolean isSubChild(View parent, View v) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            if (p == parent) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether v is shown and at most dx/dy pixels of its width/height are cut off
     */
    public static boolean isFullyVisible(View v, int dx, int dy) {
        Rect r = new Rect();
        if (!v.isShown() || !v.getGlobalVisibleRect(r)) {
            return false;
        }
        return r.width() >= v.getWidth() - dx && r.height() >= v.getHeight() - dy;
    }

    /**
     * @return the root views of all windows of this process
     */
    @SuppressWarnings("unchecked")
    public static List<View> getWindowManagerViews() {
        try {
            Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
            Object instance = wmg.getMethod("getInstance").invoke(null);
            Field f = wmg.getDeclaredField("mViews");
            f.setAccessible(true);
            Field lock = wmg.getDeclaredField("mLock");
            lock.setAccessible(true);
            synchronized (lock.get(instance)) {
                return new ArrayList<>((List<View>) f.get(instance));
            }
        } catch (Throwable e) {
            Log.w(TAG, "getWindowManagerViews " + e);
            return new ArrayList<>();
        }
    }
}
