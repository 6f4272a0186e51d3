/*
 * Holds a vertical stack of FilterView rows, one per FilterItem. The first accepted setItems call
 * builds the rows. Later calls rebind existing rows in place, then remove surplus rows or append
 * missing ones. Each row gets the selector view set through setmSelectorView, so that setter must
 * run before rows are created. defaultClick and requestChildFocus look only at the first row.
 */
package com.melsadex.join.topway.homed.search.jx.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melsadex.join.homed.lib.data.filter.ItemType;
import com.melsadex.join.homed.stb.StbApp;

import java.util.List;

public class FilterViewLayout extends LinearLayout {
    private ViewGroup mSelectorView;
    private boolean isInit = true;

    public FilterViewLayout(Context context) {
        this(context, null);
    }

    public FilterViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setClipToPadding(false);
    }

    public void setmSelectorView(ViewGroup mSelectorView) {
        this.mSelectorView = mSelectorView;
    }

    public void setItems(List<FilterView.FilterItem> items, OnClickListener onClickListener) {
        // A null list or listener changes nothing, and isInit stays set.
        if (items == null || onClickListener == null) return;
        setPadding(0, StbApp.dp2px(60), 0, StbApp.dp2px(20));
        if (isInit) {
            for (FilterView.FilterItem item : items) {
                addView(newFilterItemView(item, onClickListener));
            }
            isInit = false;
        } else {
            // Example: 3 rows and 5 items give Max 5 and Min 3, so rows 0-2 are rebound and items
            // 3-4 appended. 5 rows and 2 items rebind rows 0-1, then at i=2 remove the rest and
            // stop. An empty list removes every row.
            int MaxSize = Math.max(getChildCount(), items.size());
            int MinSize = Math.min(getChildCount(), items.size());
            for (int i = 0; i < MaxSize; i++) {
                if (i < MinSize) {
                    ((FilterView)getChildAt(i)).setItems(items.get(i), onClickListener);
                } else if (MinSize == items.size()) {
                    // j stays fixed because each removal shifts later children down; the loop ends
                    // once the child count drops to j.
                    for (int j = i; j < getChildCount(); ) {
                        removeView(getChildAt(j));
                    }
                    break;
                } else {
                    addView(newFilterItemView(items.get(i), onClickListener));
                }
            }
        }
    }

    public void defaultClick() {
        FilterView fv = (FilterView) getChildAt(0);
        // Needs at least one row, since getChildAt(0) is null otherwise; the click is forwarded
        // only when that row's type id is -1.
        if (fv.getTypeId() == -1) {
            fv.defaultClick();
        }

    }

    public FilterView newFilterItemView(FilterView.FilterItem filterItem, OnClickListener onClickListener) {
        FilterView itemView = new FilterView(getContext());
        itemView.setSelectorView(mSelectorView);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(lp);
        itemView.setItems(filterItem, onClickListener);
        return itemView;
    }

    /**
     * Inside this class the simple name OnClickListener means this interface, not
     * View.OnClickListener.
     */
    public interface OnClickListener {
        void onClick(int typeId, int itemId, boolean isInit, ItemType type);
    }

    public boolean requestChildFocus(int typeId) {
       return ((FilterView)getChildAt(0)).requestChildFocus(typeId);
    }
}
