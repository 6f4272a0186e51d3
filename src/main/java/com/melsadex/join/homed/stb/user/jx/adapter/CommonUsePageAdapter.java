/*
 * Splits the common-use items into pages of SHOW_NUM_PER_ROW * 2 text cells, two rows a page,
 * drawn by its own GridAdapter. Each cell shows showname, or name when showname is empty, struck
 * through in delete mode. Cells forward focus, click, long-click and key events to the listeners
 * inherited from BaseWeightGridAdapter.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.bean.CommonUseItem;
import com.melsadex.join.homed.stb.user.jx.constants.Constants;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stbportal.ThemeManager;

import java.util.List;

/**
 * The items the user uses most (channels, apps), a page of them a grid of names; in delete mode a name is struck
 * through.
 */
public class CommonUsePageAdapter extends GridPagerAdapter<CommonUseItem> {

    public CommonUsePageAdapter(Context context, List<CommonUseItem> items) {
        super(context, items, Constants.SHOW_NUM_PER_ROW * 2);
    }

    @Override
    protected BaseWeightGridAdapter<CommonUseItem> createGridAdapter() {
        return new GridAdapter();
    }

    @Override
    protected void bindGrid(BaseWeightGridAdapter<CommonUseItem> grid, List<CommonUseItem> items, boolean deleteMode) {
        ((GridAdapter) grid).deleteMode = deleteMode;
        // The delete flag is stored before setItems, so any rebind that setItems triggers already
        // sees the new mode.
        grid.setItems(items);
    }

    class GridAdapter extends BaseWeightGridAdapter<CommonUseItem> {
        /**
         * Written by bindGrid and read in bindData for the strike-through.
         */
        boolean deleteMode;

        GridAdapter() {
            super(Constants.SHOW_NUM_PER_ROW * 2);
            // These are defaults only. GridPagerAdapter's instantiateItem then sets the line size
            // to perPage / 2 and the display size to perPage.
            setLineSize(2);
            setEnableLoop(false);
        }

        @Override
        public int getXSpace() {
            // 20 dp gaps both ways, converted to pixels by StbApp.dp2px.
            return StbApp.dp2px(20);
        }

        @Override
        public int getYSpace() {
            return StbApp.dp2px(20);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            TextView tv = new TextView(mContext);
            tv.setGravity(Gravity.CENTER);
            tv.setFocusable(true);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
            tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            tv.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));
            return tv;
        }

        @Override
        public void bindData(View view, final int position) {
            final CommonUseItem item = getItem(position);
            TextView tv = (TextView) view;
            // TextUtils.isEmpty also covers a null showname, so both null and empty fall back to
            // name.
            tv.setText(!TextUtils.isEmpty(item.showname) ? item.showname : item.name);
            // Set on every bind, so a reused cell loses the strike-through once delete mode ends.
            tv.getPaint().setStrikeThruText(deleteMode);
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && getFocusListener() != null) {
                        // position counts within this page's grid, whose items are only this
                        // page's slice of the whole list.
                        getFocusListener().onFocus(position, item);
                    }
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getClickListener() != null) {
                        getClickListener().OnItemClick(item);
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long click is handled only when the click listener also implements
                    // OnItemLongClickListener. Otherwise it returns false and the event goes on
                    // unhandled.
                    if (getClickListener() instanceof OnItemLongClickListener) {
                        ((OnItemLongClickListener<CommonUseItem>) getClickListener()).OnItemLongClick(item);
                        return true;
                    }
                    return false;
                }
            });
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down events are handled, and with no key listener every key passes
                    // through.
                    if (event.getAction() != KeyEvent.ACTION_DOWN || getKeyListener() == null) {
                        return false;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return getKeyListener().onDown(v, position, item);
                    }
                    // RIGHT is reported only when position + 1 is a multiple of getXSize(). For
                    // example, with 6 that means positions 5 and 11. Other RIGHT presses return
                    // false and are left to the grid.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && (position + 1) % getXSize() == 0) {
                        return getKeyListener().onRight(v, position, item);
                    }
                    return false;
                }
            });
        }
    }
}
