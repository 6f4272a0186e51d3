/*
 * Makes a subject cell whose programs are placed by an AbsAdapterLayout that fills the cell. init
 * adds that layout, and showProgramList binds the list through a ProgramAbsAdapter. The adapter's
 * host maps each item index to the matching position of the root position's sub-line.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.melsadex.android.widget.AbsAdapterLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAbsAdapter;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;

import java.util.List;

/**
 * A subject cell that lays the subject's programs out in the cells of its position's sub-line
 * (AbsPosition.subLine).
 */
public class AbsSubjectContainer extends BaseSubjectContainer {
    protected AbsAdapterLayout absAdapterLayout;

    protected final ProgramAdapter.AdapterHost host = new BaseContainerAdapterHost() {
        @Override
        public ThemeManager.AbsPosition getChildAbsPosition(int position) {
            // Item n takes the n-th position of the sub-line; with no sub-line configured, every
            // index maps to null.
            ThemeManager.PortalLine subLine = rootPosition.subLine;
            return subLine == null ? null : subLine.getAbsPosition(position);
        }
    };

    public AbsSubjectContainer(Context context, BaseLine line, ThemeManager.AbsPosition position) {
        super(context, line, position);
    }

    @Override
    protected void init() {
        // Clipping is turned off on both the cell and the layout, so children drawn beyond their
        // bounds are not cut off.
        setClipChildren(false);
        absAdapterLayout = new AbsAdapterLayout(getContext());
        absAdapterLayout.setClipChildren(false);
        addView(absAdapterLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onItemInit(ItemHolder holder, ProgramAdapter.AdapterHost adapterHost) {
        // The layout's selector is styled from the line's theme each time an item is set up.
        ThemeSelectorHelper.setupSelector(absAdapterLayout.getViewGroupSelector(), rootLine.getTheme());
    }

    @Override
    protected void showProgramList(List<Program> list) {
        super.showProgramList(list);
        if (list == null) {
            return;
        }
        // The adapter is made on the first non-null list and reused after that, so later lists
        // only replace its items; a null list returns early and leaves the current items shown.
        ProgramAbsAdapter adapter = (ProgramAbsAdapter) absAdapterLayout.getAdapter();
        if (adapter == null) {
            absAdapterLayout.setAdapter(new ProgramAbsAdapter(rootLine.imgFetcher, host, list));
        } else {
            adapter.setItems(list);
        }
    }
}
