package com.melsadex.join.homed.stbportal.ui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.AbsAdapterLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stbportal.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Programs in the cells of an absolute layout: item i takes the host's cell i (dp). A looping line
 * (displaySize > 0) shows displaySize cells over a longer list, starting at offset; its fixed
 * cells (fixedIndex) keep their own item.
 */
@SuppressWarnings("deprecation")
public class ProgramAbsAdapter extends BaseAdapter implements AbsAdapterLayout.ExtAdapterCallback {
    protected final ImageFetcher imgFetcher;
    protected final ProgramAdapter.AdapterHost adapterHost;
    protected List<Program> items;

    public int displaySize;
    public int focusableSize;
    public int scrollDelta;
    public int scrollDirection;
    public List<Integer> fixedIndex = new ArrayList<Integer>();
    protected int offset;

    public ProgramAbsAdapter(ImageFetcher imgFetcher, ProgramAdapter.AdapterHost adapterHost, List<Program> items) {
        this.imgFetcher = imgFetcher;
        this.adapterHost = adapterHost;
        this.items = items;
    }

    public List<Program> getItems() {
        return items;
    }

    public void setItems(List<Program> items) {
        this.items = items;
        notifyDataSetChanged();
        adapterHost.onItemsRefresh();
    }

    public void addItems(List<Program> more) {
        List<Program> list = new ArrayList<Program>(items);
        list.addAll(more);
        setItems(list);
    }

    /**
     * Rebinds the shown views in place when the cells stay the same, else rebuilds.
     */
    public void maybeFastBind(AbsAdapterLayout layout, List<Program> list, BaseLine line) {
        if (list.size() == items.size() && layout.getChildCount() == getCount()) {
            items = list;
            layout.fastRebind();
        } else {
            setItems(list);
        }
    }

    /**
     * Moves the loop so that the program shows in the first looping cell; returns the offset.
     */
    public int setOffsetForItem(Program program) {
        int index = items.indexOf(program);
        if (index >= 0 && displaySize > 0) {
            offset = index;
            notifyDataSetChanged();
        }
        return offset;
    }

    @Override
    public int getCount() {
        return displaySize > 0 ? displaySize : items.size();
    }

    @Override
    public Program getItem(int position) {
        if (items.isEmpty()) {
            return null;
        }
        if (displaySize > 0 && !fixedIndex.contains(position)) {
            return items.get((position + offset) % items.size());
        }
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Program program = getItem(position);
        View v = convertView;
        // a cell of another kind that a subclass made for this position (an ad, the video) is only placed
        if (v == null) {
            v = adapterHost.createItemView(position, program);
            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(adapterHost.getItemLayoutId(), parent, false);
            }
            if (!(v.getTag() instanceof ItemHolder)) {
                v.setTag(new ItemHolder(imgFetcher, adapterHost, v));
            }
        }
        ThemeManager.AbsPosition p = adapterHost.getChildAbsPosition(position);
        if (p != null) {
            v.setLayoutParams(new AbsoluteLayout.LayoutParams(SysUtils.dp2px(p.width), SysUtils.dp2px(p.height),
                    SysUtils.dp2px(p.x), SysUtils.dp2px(p.y)));
            v.setFocusable(p.focusable);
        }
        if (v.getTag() instanceof ItemHolder) {
            ((ItemHolder) v.getTag()).bindData(program, position);
        }
        return v;
    }

    @Override
    public void onViewDetached(View view) {
        if (view.getTag() instanceof ItemHolder) {
            ((ItemHolder) view.getTag()).releaseBitmap();
        }
    }
}
