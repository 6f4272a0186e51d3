package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;

import java.util.List;

/**
 * A line of program items laid out by its PortalLine config: binding an entry takes the entry's
 * config and shows its programs, or the empty state when it has none. A line may hold a video
 * cell, so it is a BaseVideoLine.
 */
public class GridLine extends BaseVideoLine {
    protected ThemeManager.PortalLine lineConfig;
    private ProgramAdapter.AdapterHost defaultHost;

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

    /**
     * The host of the line's items; lines with their own cell rules override it.
     */
    public ProgramAdapter.AdapterHost getHost() {
        if (defaultHost == null) {
            defaultHost = new BaseLineAdapterHost();
        }
        return defaultHost;
    }

    /**
     * Opens the items of the line that are no programme: the "more" item opens the line's column,
     * an action its intent uri or its column. False leaves the item to the normal launch.
     */
    protected boolean openSpeicalItem(View v, ItemHolder holder) {
        Program data = holder != null ? holder.data : null;
        if (data == null) {
            return false;
        }
        if (data.type == PortalConfig.TYPE_MORE) {
            return PortalConfig.specialBlockLaunch(v.getContext(), null, data);
        }
        if (data instanceof SpecialAction) {
            SpecialAction sa = (SpecialAction) data;
            if (!TextUtils.isEmpty(sa._intent)) {
                return LocalIntentUtils.runIntentUri(v.getContext(), Uri.parse(sa._intent), null);
            }
            if (sa._programType != null) {
                PortalConfig.openMenu(v.getContext(), sa._programType, null);
                return true;
            }
        }
        return false;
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
