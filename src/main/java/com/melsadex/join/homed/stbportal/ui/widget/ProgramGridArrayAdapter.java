package com.melsadex.join.homed.stbportal.ui.widget;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.homed.Program;

import java.util.List;

/**
 * A ProgramGridAdapter whose items fill lines of lineSize cells, by rows or (ORIENTATION_HORIZONTAL)
 * by columns; the host gets focus leaving the grid.
 */
public class ProgramGridArrayAdapter extends ProgramGridAdapter implements WeightGridLayout.OnUnhandledFocusDirectionListener {
    private int orientation = ArrayLoopWeightGridAdapter.ORIENTATION_VERTICAL;
    private int lineSize;

    public ProgramGridArrayAdapter(ImageFetcher imgFetcher, ProgramAdapter.AdapterHost host, List<Program> items) {
        super(imgFetcher, host, items);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public int getXSize() {
        if (lineSize <= 0) {
            return super.getXSize();
        }
        return orientation == ArrayLoopWeightGridAdapter.ORIENTATION_HORIZONTAL ? Math.max(1, (getCount() + lineSize - 1) / lineSize) : lineSize;
    }

    @Override
    public int getYSize() {
        if (lineSize <= 0) {
            return super.getYSize();
        }
        return orientation == ArrayLoopWeightGridAdapter.ORIENTATION_HORIZONTAL ? lineSize : Math.max(1, (getCount() + lineSize - 1) / lineSize);
    }

    @Override
    public boolean onUnhandledDirection(int direction) {
        return host.onUnhandledDirection(direction);
    }
}
