package com.melsadex.join.homed.stb.user.data.menu;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.MenuLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of the user management page (用户管理, type 1): the entries the operator app gives for the user centre
 * (my info, bills, members, portal, style, devices, channels, child lock, ...).
 */
public class HomedMenuUserManagement extends HomedMenuCommonProvider {

    @Override
    public void getCurrentMenuList() {
        List<MenuLabel> labels = new ArrayList<>();
        StbApp.sApp.mOpApp.userCreateUserMenuList(labels);
        currentMenuItemList.clear();
        for (MenuLabel label : labels) {
            currentMenuItemList.add(new BaseUserMenuItem(label));
        }
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }
}
