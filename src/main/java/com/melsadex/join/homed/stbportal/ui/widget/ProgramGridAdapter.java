/*
 * Lays a program list out in a WeightGridLayout: column and row counts, spans and spacing are read
 * from the AdapterHost each time the layout asks, and every cell view carries an ItemHolder that
 * binds its program. setItems swaps the list and notifies the layout.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.homed.Program;

import java.util.List;

/**
 * Programs in a WeightGridLayout, one cell each; the grid size and spaces come from the host.
 */
public class ProgramGridAdapter extends WeightGridLayout.WeightGridAdapter {
    protected final ImageFetcher imgFetcher;
    protected final ProgramAdapter.AdapterHost host;
    protected List<Program> items;

    public ProgramGridAdapter(ImageFetcher imgFetcher, ProgramAdapter.AdapterHost host, List<Program> items) {
        this.imgFetcher = imgFetcher;
        this.host = host;
        this.items = items;
    }

    public void setItems(List<Program> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getXSize() {
        int x = host.getGridXSize();
        // Without a host column count all items share one row: 5 items give 5 columns, and an
        // empty list still gives 1, so the grid never has zero columns.
        return x > 0 ? x : Math.max(1, getCount());
    }

    @Override
    public int getYSize() {
        int y = host.getGridYSize();
        // Without a host row count the grid has a single row.
        return y > 0 ? y : 1;
    }

    @Override
    public int getChildXSize(int position) {
        return host.getGridChildXSize(position);
    }

    @Override
    public int getChildYSize(int position) {
        return host.getGridChildYSize(position);
    }

    @Override
    public int getXSpace() {
        return host.getGridXSpace();
    }

    @Override
    public int getYSpace() {
        return host.getGridYSpace();
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Program getItem(int position) {
        // No bounds check here: a position outside the list, or a null list, throws.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled view is reused only when it holds an ItemHolder; otherwise the host may
        // supply a custom view, and the item layout is inflated when it returns null.
        if (v == null || !(v.getTag() instanceof ItemHolder)) {
            v = host.createItemView(position, getItem(position));
            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(host.getItemLayoutId(), parent, false);
            }
            // Any view lacking an ItemHolder tag gets one, so the cast below always holds.
            if (!(v.getTag() instanceof ItemHolder)) {
                v.setTag(new ItemHolder(imgFetcher, host, v));
            }
        }
        ((ItemHolder) v.getTag()).bindData(getItem(position), position);
        return v;
    }
}
