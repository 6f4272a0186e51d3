/*
 * Adapts a list of MenuLabel entries to grid cells that show each label's name. Subclasses pick
 * another cell layout by overriding getItemLayout. Whichever layout is used must hold a name_tv
 * TextView, since getView casts and fills it without a check.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.ui.user.R;

import java.util.List;

/**
 * The cells of a user-centre menu: one a menu label, showing its name.
 */
public class UserManageGridAdapter extends BaseAdapter {
    protected final Context mContext;
    /**
     * Kept as passed, not copied.
     */
    protected final List<MenuLabel> mMenus;

    public UserManageGridAdapter(Context context, List<MenuLabel> menus) {
        mContext = context;
        mMenus = menus;
    }

    /**
     * The cell layout.
     */
    protected int getItemLayout() {
        return R.layout.user_manage_gv_item;
    }

    @Override
    public int getCount() {
        // A null list gives an empty grid.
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
            // Only a new cell is inflated; recycled cells keep the layout they were made with.
            convertView = LayoutInflater.from(mContext).inflate(getItemLayout(), parent, false);
        }
        ((TextView) convertView.findViewById(R.id.name_tv)).setText(mMenus.get(position).name);
        return convertView;
    }
}
