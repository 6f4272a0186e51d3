/*
 * Shows up to four recommended programs in four fixed views, one wide poster and three smaller
 * ones. setLineEntry gives each view a fresh ItemHolder and focus config. It then shows the top
 * programs at once or after the parent entry updates them, using the same state check as the grid
 * line. showItems binds the list by position to p1 through p4, and releaseBitmaps frees the images
 * of all four views.
 */
package com.melsadex.join.homed.stbportal.ui.widget.sd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.ui.ext.R;

import java.util.List;

public class IPRecommendLine extends BaseLine {
    View p1, p2, p3, p4;

    public IPRecommendLine(Context context) {
        super(context);
    }

    public IPRecommendLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPRecommendLine(Context context, int layoutId) {
        super(context, R.layout.portal_line_ip_recommend);
    }

    @Override
    public void setLineEntry(final LineEntry entry) {
        super.setLineEntry(entry);

        // p2 to p4 share one config with the theme's full poster zoom, while p1 gets half that
        // zoom and onTop(false). The holders must be set here, before showTopPrograms, because
        // showItems casts each view's tag to ItemHolder.
        FocusConfig config = new FocusConfig(R.drawable.portal_focus_rect).zoom(getTheme().posterFocusZoom);
        initItem(p2, config);
        initItem(p3, config);
        initItem(p4, config);

        config = new FocusConfig(R.drawable.portal_focus_rect).zoom(getTheme().posterFocusZoom/2).onTop(false);
        initItem(p1, config);

        int state = entry.parent.hasTopPrograms(entry);
        if (state == 1) {
            showTopPrograms(entry);
        }
        else {
            entry.parent.updateTopPrograms(entry, new Runnable() {
                @Override
                public void run() {
                    showTopPrograms(entry);
                }
            });

            if (state == 0) {
                showEmpty();
            }
        }
    }

    protected void showTopPrograms(LineEntry entry) {
        List<Program> list = null;
        if (entry.hasTopPrograms() == 1) {
            list = (List<Program>) entry.data;
        }
        else {
            list = entry.parent.topPrograms;
        }

        if (list != null && list.size() > 0) {
            showItems(list);
        }
        else {
            showEmpty();
        }
    }

    private void showEmpty() {
    }

    protected void showItems(List<Program> list) {
        if (list.size() > 0) {
            // The first program only has its data recorded and the recommend_2.jpg poster loaded
            // from its poster directory at 652 by 260. Without a poster_list, no image is loaded
            // for it.
            ItemHolder itemHolder = (ItemHolder) p1.getTag();
            Program data = list.get(0);
            itemHolder.data = data;
            if (data.poster_list != null) {
                BaseImageFetchTask task = imgFetcher.getBaseTask(data.poster_list.dir + "recommend_2.jpg");
                task.setRealBitmapSize(652, 260);
                imgFetcher.loadImage(task, itemHolder.image);
            }
        }

        // A view is filled only if the list reaches its position. For example, a 2-item list fills
        // p1 and p2 and leaves p3 and p4 with what they held before. Items past the fourth are not
        // shown.
        if (list.size() > 1) {
            bindItem(p2, list.get(1), "500x280");
        }

        if (list.size() > 2) {
            bindItem(p3, list.get(2), "500x280");
        }

        if (list.size() > 3) {
            bindItem(p4, list.get(3), "320x400");
        }
    }

    /**
     * The key picks the image size loaded for this view; the program is also stored on the holder.
     */
    protected void bindItem(View v, Program item, String key) {
        ItemHolder itemHolder = (ItemHolder) v.getTag();
        itemHolder.bindImage(item, key);
        itemHolder.bindTag(item);
        itemHolder.data = item;
    }

    public void initItem(View view, FocusConfig config) {
        ItemHolder holder = new ItemHolder(imgFetcher, null, view);
        view.setTag(holder);
        view.setTag(StbApp.tag_focus_type, config);
    }

    @Override
    public void releaseBitmaps() {
        super.releaseBitmaps();

        ItemHolder.releaseView(p1);
        ItemHolder.releaseView(p2);
        ItemHolder.releaseView(p3);
        ItemHolder.releaseView(p4);
    }

    @Override
    protected void init() {
        super.init();

        // setLineEntry and releaseBitmaps use these four views, so this lookup must come first.
        p1 = findViewById(R.id.p1);
        p2 = findViewById(R.id.p2);
        p3 = findViewById(R.id.p3);
        p4 = findViewById(R.id.p4);
    }
}
