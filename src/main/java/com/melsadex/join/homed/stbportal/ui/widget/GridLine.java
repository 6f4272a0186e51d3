package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.LineEntry;

import java.util.List;

/**
 * A line of program items laid out by its PortalLine config: binding an entry takes the entry's
 * config and shows its programs, or the empty state when it has none.
 */
public class GridLine extends BaseLine {
    protected ThemeManager.PortalLine lineConfig;

    public GridLine(Context context) {
        super(context);
    }

    public GridLine(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public void setLineEntry(LineEntry lineEntry) {
        lineConfig = lineEntry.lineConfig;
        List<Program> list = lineEntry.getPrograms();
        if (list == null || list.isEmpty()) {
            showEmpty();
        } else {
            showItems(list);
        }
    }

    protected void showItems(List<Program> list) {
    }

    protected void showEmpty() {
    }

    /**
     * Hook to adjust the items just before they are bound.
     */
    protected void processItems(List<Program> items) {
    }

    /**
     * Called after the adapter has rebuilt its item views.
     */
    protected void onAdapterItemsRefresh() {
    }

    /**
     * The most items the line shows: the config's maxItemNum when set, else its itemCount.
     */
    protected int getItemCount() {
        if (lineConfig == null) {
            return 0;
        }
        return lineConfig.maxItemNum > 0 ? lineConfig.maxItemNum : lineConfig.itemCount;
    }

    protected int dp2px(int dp) {
        return SysUtils.dp2px(dp);
    }

    protected float dp2px(float dp) {
        return SysUtils.dp2px(dp);
    }
}
