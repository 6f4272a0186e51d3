package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.utils.AnimUtils;
import com.melsadex.join.ui.user.R;

import java.util.List;

/**
 * The left menu of a user-centre screen (e.g. the months of the orders). While the focus is on the right, the
 * selected row keeps its selected background.
 */
public class MenuAdpater extends BaseAdapter {
    private final Context mContext;
    private final List<MenuLabel> mMenus;
    private int mSelected = -1;
    private boolean mBackgroundSelected;

    public MenuAdpater(Context context, List<MenuLabel> menus) {
        mContext = context;
        mMenus = menus;
    }

    @Override
    public int getCount() {
        return mMenus == null ? 0 : mMenus.size();
    }

    @Override
    public MenuLabel getItem(int position) {
        return mMenus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.user_left_menu_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_menu)).setText(mMenus.get(position).name);
        convertView.setSelected(mBackgroundSelected && position == mSelected);
        return convertView;
    }

    /**
     * The row at position got the focus: it becomes the selected one and its text is animated.
     */
    public void startAnimOnFocus(int position, ListView listView) {
        mSelected = position;
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row != null) {
            AnimUtils.textAnim(row.findViewById(R.id.tv_menu));
        }
    }

    public void setBackgroundSelected(boolean selected) {
        mBackgroundSelected = selected;
        notifyDataSetChanged();
    }
}
