/*
 * Lays out one horizontal row of program items. showItems trims the incoming list to the row's
 * slot count, passes it through PortalConfig.setupMore, sizes the adapter layout to fit, and binds
 * the result to a new or reused ProgramAbsAdapter. The untrimmed input is kept in a field, so
 * getItemCount reports its size on later calls.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stbportal.PortalConfig;

import java.util.List;

public class AbsTopLayoutLine extends AbsLayoutLine {
    public AbsTopLayoutLine(Context context, int resid) {
        super(context,resid);
    }
    public void setAbsAdapterLayout(List<Program> list) {
        // Empty input leaves the previous layout params untouched.
        if (list == null || list.size() <= 0 || absAdapterLayout == null)
            return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) absAdapterLayout.getLayoutParams();
        lp.topMargin = SysUtils.dp2px(lineConfig.hideTitle ? 0 : 20);
        if (lineConfig.gridHeightDp != null)
            lp.height = SysUtils.dp2px(lineConfig.gridHeightDp);
        // items are 186dp wide with 20dp gaps between them
        lp.width = list.size() * SysUtils.dp2px(186) + (list.size() - 1) * SysUtils.dp2px(20);
        absAdapterLayout.setLayoutParams(lp);
    }
    List<Program> list;

    @Override
    protected void showItems(List<Program> nlist) {
        if(lineConfig.childPositions ==null)
            return;
        list = nlist;
        long startTimer = SystemClock.elapsedRealtime();
        // Since list was just assigned, getItemCount returns nlist's size when it is non-empty;
        // with 8 programs and 5 child positions, max is 5.
        int max = Math.min(lineConfig.childPositions.size(),getItemCount());

        if (nlist.size() > max) {
            nlist = nlist.subList(0, max);
        }
        nlist = PortalConfig.setupMore(lineEntry, nlist, max, max);
        setAbsAdapterLayout(nlist);
        lineEntry.nList = nlist;
        // Reusing the existing adapter swaps the items without creating a new adapter.
        ProgramAbsAdapter orgAdapter = (ProgramAbsAdapter) absAdapterLayout.getAdapter();
        if (orgAdapter == null)
            absAdapterLayout.setAdapter(new ProgramAbsAdapter(imgFetcher, getHost(), nlist));
        else
            orgAdapter.setItems(nlist);
        Log.d(TAG, "showItems v=" + this + ", usedTime=" + (SystemClock.elapsedRealtime() - startTimer));
    }

    @Override
    protected int getItemCount() {
        if (list != null && list.size() > 0)
            return list.size();
        return super.getItemCount();
    }
}
