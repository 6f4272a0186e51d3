package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;

import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.ui.user.R;

import java.util.List;

/**
 * The cells of the settings menu of a user-centre page (their own cell layout).
 */
public class UserSettingGridAdapter extends UserManageGridAdapter {

    public UserSettingGridAdapter(Context context, List<MenuLabel> menus) {
        super(context, menus);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.user_setting_gv_item;
    }
}
