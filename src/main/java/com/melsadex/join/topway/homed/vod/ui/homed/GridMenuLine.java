/*
 * Shows a row as a weight grid of custom cells instead of a program pager. init, run from the base
 * constructor, takes grid1, stretches it to full height, and hides grid2. Each showProgramList
 * sets a fresh ItemAdapter, which sizes columns from the entry and delegates view creation and
 * binding to each IDataBinder in the entry data.
 */
package com.melsadex.join.topway.homed.vod.ui.homed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;

import java.util.Collection;

public class GridMenuLine extends BaseMenuLine {
    protected WeightGridLayout grid1;


    public GridMenuLine(Context context, int layoutId) {
        super(context, layoutId);
    }

    /**
     * The layout must provide grid1 and grid2, because both are used without null checks.
     */
    @Override
    void init() {
        super.init();

        grid1 = (WeightGridLayout)findViewById(R.id.grid1);
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)grid1.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.bottomMargin = SysUtils.dp2px(26);
        findViewById(R.id.grid2).setVisibility(GONE);
        grid1.setFocusOnSelectedChildFirst(true);
        ThemeSelectorHelper.setupSelector(getViewGroupSelector(), theme, true);
    }

    /**
     * Replaces the pager logic completely; a new adapter is built on every call, so the grid
     * always reflects the current entry.
     */
    @Override
    protected void showProgramList() {
        grid1.setAdapter(new ItemAdapter());
    }

    /**
     * The column count is the entry's xSize; looping is off and the layout is horizontal. The
     * entry data must be a collection of IDataBinder.
     */
    class ItemAdapter extends ArrayLoopWeightGridAdapter<IDataBinder> {
        public ItemAdapter() {
            super(GridMenuLine.this.menuLineEntry.xSize);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems((Collection<IDataBinder>) GridMenuLine.this.menuLineEntry.data);
        }

        @Override
        public void bindData(View convertView, int position) {
            (getItem(position)).bindData(convertView, position);
        }


        @Override
        public View createView(ViewGroup parent, int position) {
            // Each cell item creates its own view, receiving grid1 as its parent group.
            return (getItem(position)).createView(parent.getContext(), position, grid1);
        }

        @Override
        public int getXSpace() {
            return GridMenuLine.this.menuLineEntry.xSpace;
        }
    }
}
