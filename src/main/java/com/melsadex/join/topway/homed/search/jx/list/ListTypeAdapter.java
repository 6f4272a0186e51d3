package com.melsadex.join.topway.homed.search.jx.list;

import android.view.View;
import android.view.ViewGroup;

import com.melsadex.join.homed.stb.domain.ListType;
import com.melsadex.join.topway.homed.search.jx.rank.RankTypeAdapter;

import java.util.List;

/**
 * The type tabs of the list page: the rank tabs with a given number of visible tabs, whose
 * selection can be cleared when the focus goes to the filter.
 */
public class ListTypeAdapter extends RankTypeAdapter {
    private View mSelected;

    public ListTypeAdapter(ViewGroup rootView, int displaySize, List<ListType> types, int orientation) {
        super(rootView, types, orientation);
        setDisplaySize(displaySize);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        if (hasFocus) {
            mSelected = v;
        }
    }

    public void cancelSelected() {
        if (mSelected != null) {
            mSelected.setSelected(false);
        }
    }
}
