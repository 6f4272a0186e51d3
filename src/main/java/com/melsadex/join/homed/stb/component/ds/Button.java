package com.melsadex.join.homed.stb.component.ds;

import android.text.TextUtils;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;

/**
 * A button with a text (and icon) per state: normal, focus, select (toggled on) and select_focus.
 * A missing state falls back to the nearer one, down to normal.
 */
public class Button {
    public ImageText normal;
    public ImageText focus;
    public ImageText select;
    public ImageText select_focus;
    public boolean focusable = true;
    public LocalAction click_action;

    public ImageText getByState(boolean selected, boolean focused) {
        ImageText ret = null;
        if (selected && focused) {
            ret = select_focus != null ? select_focus : select != null ? select : focus;
        } else if (selected) {
            ret = select;
        } else if (focused) {
            ret = focus;
        }
        if (ret == null) {
            ret = normal;
        }
        return ret != null ? ret : new ImageText();
    }

    /**
     * Loads the icon of the normal state into the view (as the task type places it), or clears
     * the drawables when there is none.
     */
    public void loadFor(TextView view, ImageFetcher fetcher, ImageFetchTask.TaskType taskType) {
        ImageText it = getByState(false, false);
        String url = it.image == null ? null : it.image.getUrl(view.getContext(), null);
        if (TextUtils.isEmpty(url)) {
            view.setCompoundDrawables(null, null, null, null);
            return;
        }
        BaseImageFetchTask task = fetcher.getBaseTask(url);
        task.setTaskType(taskType);
        fetcher.loadImage(task, view);
    }

    /**
     * Takes over the states and the action of an updated button.
     */
    public void updateValue(Button other) {
        normal = other.normal;
        focus = other.focus;
        select = other.select;
        select_focus = other.select_focus;
        focusable = other.focusable;
        click_action = other.click_action;
    }
}
