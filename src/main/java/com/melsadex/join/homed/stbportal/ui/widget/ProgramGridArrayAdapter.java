/*
 * Adapts a program list to the looping weight grid of ArrayLoopWeightGridAdapter, sizing its
 * window and row width from the AdapterHost whenever items are set. Cell views come from the host
 * or the item layout, each tagged with an ItemHolder that binds the program; spans, spacing and
 * unhandled focus moves go to the host.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;

import com.melsadex.join.homed.lib.data.homed.Program;

import java.util.Collection;
import java.util.List;

/**
 * Programs in a WeightGridLayout that shows a window of the host's grid size (x * y cells) over its
 * items, filled by rows; a line set to ORIENTATION_HORIZONTAL with lineSize rows scrolls by columns
 * (changeOffset). Looping follows the host; focus leaving the grid goes to the host.
 */
public class ProgramGridArrayAdapter extends ArrayLoopWeightGridAdapter<Program> {
    protected final ImageFetcher imgFetcher;
    protected final ProgramAdapter.AdapterHost host;

    public ProgramGridArrayAdapter(ImageFetcher imgFetcher, ProgramAdapter.AdapterHost host, List<Program> items) {
        super(0);
        this.imgFetcher = imgFetcher;
        this.host = host;
        // Orientation and host are set before setItems because the override reads both; loop is
        // read from the host only here.
        this.orientation = ORIENTATION_VERTICAL;
        this.loop = host.loopItems();
        setItems(items);
    }

    @Override
    public void setItems(Collection<Program> items, int offset) {
        int x = host.getGridXSize();
        int y = host.getGridYSize();
        int n = Math.max(1, items.size());
        // A fixed window needs both grid sizes: x=4, y=2 gives 8 cells; otherwise every item is
        // shown, with at least 1 for an empty list.
        displaySize = x > 0 && y > 0 ? x * y : n;
        if (orientation == ORIENTATION_VERTICAL) {
            // Only a vertical grid takes its row width here: x=4 gives rows of 4, x=0 puts all
            // items in one row; a horizontal grid keeps the lineSize it already has.
            lineSize = x > 0 ? x : n;
        }
        super.setItems(items, offset);
    }

    @Override
    public View createView(ViewGroup parent, int position) {
        View v = host.createItemView(position, getItem(position));
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(host.getItemLayoutId(), parent, false);
        }
        if (!(v.getTag() instanceof ItemHolder)) {
            v.setTag(new ItemHolder(imgFetcher, host, v));
        }
        return v;
    }

    /**
     * The cast relies on createView having tagged every cell with an ItemHolder.
     */
    @Override
    public void bindData(View cellView, int position) {
        ((ItemHolder) cellView.getTag()).bindData(getItem(position), position);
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
    public boolean onUnhandledDirection(int direction) {
        return host.onUnhandledDirection(direction);
    }
}
