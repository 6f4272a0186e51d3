/*
 * Adapter for a grid of rank categories (ListType) that does not loop. createView inflates and
 * themes each cell. bindData fills in the name, stores the index under R.id.item_position and
 * tells OnEdgeListener whether items lie before or after the visible window. onFocusChange reads
 * that index back, moves the single selected state to the focused cell and passes the item to
 * OnItemSelectListener. Selection therefore depends on bindData having run on a view before that
 * view gains focus.
 */
package com.melsadex.join.topway.homed.search.jx.rank;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.ListType;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.widget.ArrayLoopWeightGridAdapter;

import java.util.List;

public class RankTypeAdapter extends ArrayLoopWeightGridAdapter<ListType> implements View.OnFocusChangeListener {

    private ViewGroup rootView;
    /**
     * Stays true until index 0 is bound for the first time, so mSelectedView starts at the first
     * cell.
     */
    private boolean isFirst = true;
    private View mSelectedView;   // 当前选中的view
    private OnItemSelectListener<ListType> onItemSelectListener = null;
    private OnEdgeListener onEdgeListener = null;

    private ValueAnimator anim;

    public RankTypeAdapter(ViewGroup rootView, List<ListType> mDatas, int orientation) {
        super(9);
        super.setEnableLoop(false);
        super.setItems(mDatas);
        super.setOrientation(orientation);
        this.rootView = rootView;
    }

    public void setOnEdgeListener(OnEdgeListener onEdgeListener) {
        this.onEdgeListener = onEdgeListener;
    }

    public void setOnItemSelectListener(OnItemSelectListener<ListType> onItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener;
    }

    @Override
    public void bindData(View item, int index) {
        ViewHolder vh = (ViewHolder) item.getTag();
        ListType data = getItem(index);
        vh.tv.setText(data.getName());
        // The first focus change can then clear the selected state of the initial cell.
        if (isFirst && index == 0) {
            mSelectedView = item;
            isFirst = false;
        }

        // onFocusChange unboxes this tag, so every cell must be bound before it can take focus.
        item.setTag(R.id.item_position, index);

        if (onEdgeListener != null) {
            // offset and items come from the base class; for example, with offset 0, a display
            // size of 9 and 12 items, this reports hasPrev false and hasNext true because 0+9 <
            // 12.
            onEdgeListener.onUpdate(offset > 0, offset + getDisplaySize() < items.size());
        }
    }

    @Override
    public View createView(ViewGroup parent, int type) {
        ViewHolder vh = new ViewHolder();
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_type_rank, parent, false);
        convertView.setFocusable(true);
        convertView.setOnFocusChangeListener(this);
        // Each cell gets a key listener from AnimUtils that is tied to rootView.
        convertView.setOnKeyListener(new AnimUtils.ShakeAnimator(rootView, new int[]{1, 0, 0, 0}));
        convertView.setBackgroundResource(R.drawable.rank_type_item_text_selector);
        vh.bg = (TextView) convertView.findViewById(R.id.background);
        vh.tv = (TextView) convertView.findViewById(tvkit.item.R.id.text);
        convertView.setTag(vh);

        ThemeManager.Theme theme = ThemeManager.mainTheme;
        int radius = SysUtils.dp2px(24);
        Drawable focus = StaticResources.buildRoundRect(theme.primaryFocusColor, radius);
        Drawable selected = StaticResources.buildRoundRect(theme.primarySelectedColor, radius);
        // Replaces the selector set above with a state list built from the theme's focus and
        // selected colors, with transparent otherwise; each shape has a 24dp radius.
        convertView.setBackgroundDrawable(ResUtils.getDrawableList(focus, selected, new ColorDrawable(Color.TRANSPARENT)));
        vh.tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextSelectedColor, theme.primaryTextColor));
        return convertView;
    }

    @Override
    public int getYSpace() {
        return StbApp.dp2px(14);
    }


    public class ViewHolder {
        TextView bg, tv;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        ViewHolder vh = (ViewHolder) v.getTag();
        if (hasFocus) {
            // Runs only on gaining focus, so a cell that loses focus stays selected until another
            // cell takes focus.
            int position = (int) v.getTag(R.id.item_position);
            if (mSelectedView != null) {
                mSelectedView.setSelected(false);
            }
            v.setSelected(true);
            mSelectedView = v;
            if (onItemSelectListener != null) {
                // Passes the absolute position together with the current window offset.
                onItemSelectListener.onSelected(position, offset, v, getItem(position));
            }
        }
    }

    @Override
    public boolean onUnhandledDirection(View v, int direction) {
        // When the base class does not handle a downward move, the cell shakes and the event is
        // consumed, so focus stays in the grid.
        boolean r = super.onUnhandledDirection(v, direction);
        if (!r) {
            if (direction == View.FOCUS_DOWN) {
                int index = direction == View.FOCUS_UP ? 1 : -1;
                anim = AnimUtils.startShakeAnimator(anim, rootView, v, index, false);
                return true;
            }
        }
        return r;
    }

    public interface OnItemSelectListener<T> {
        void onSelected(int position, int offset, View view, T item);
    }

    public interface OnEdgeListener {
        void onUpdate(boolean hasPrev, boolean hasNext);
    }
}
