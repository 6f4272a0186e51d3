package com.melsadex.join.rn.api.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.StateListImageFetchTask;

import com.facebook.react.bridge.ReadableMap;
import com.melsadex.join.homed.stbportal.ThemeManager;

/**
 * Turns image sources given by JS into drawables or image tasks, and walks view trees by depth.
 * A source is a map: {"color": "#RRGGBB"} or {"theme": key} give a drawable at once;
 * {"uri": url} is fetched, and "focus" / "select" urls next to it make a state list.
 */
public class JSResUtils {

    public static Drawable toStateDrawable(Context ctx, ReadableMap source) {
        if (source.hasKey("color")) {
            return new ColorDrawable(Color.parseColor(source.getString("color")));
        }
        if (source.hasKey("theme")) {
            return ThemeManager.forContext(ctx).syncGetImgOrGradient(source.getString("theme"));
        }
        return null;
    }

    public static ImageFetchTask toLoadTask(ReadableMap source) {
        String uri = source.hasKey("uri") ? source.getString("uri") : null;
        if (!source.hasKey("focus") && !source.hasKey("select")) {
            return uri != null ? new BaseImageFetchTask(uri) : null;
        }
        StateListImageFetchTask task = new StateListImageFetchTask();
        if (source.hasKey("focus")) {
            task.addStateUrl(new int[]{android.R.attr.state_focused}, source.getString("focus"));
        }
        if (source.hasKey("select")) {
            task.addStateUrl(new int[]{android.R.attr.state_selected}, source.getString("select"));
        }
        if (uri != null) {
            task.addStateUrl(null, uri);
        }
        return task;
    }

    /**
     * The parent at the given depth above the view: depth 0 is its parent.
     */
    public static ViewParent getParentDepth(View view, int depth) {
        ViewParent parent = view.getParent();
        for (int i = 0; i < depth && parent != null; i++) {
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * Follows the first child depth times; null when a group on the way is empty or a leaf.
     */
    public static View getChildDepth(View view, int depth) {
        for (int i = 0; i < depth; i++) {
            if (!(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() == 0) {
                return null;
            }
            view = ((ViewGroup) view).getChildAt(0);
        }
        return view;
    }
}
