/*
 * Shows the forgot-password page of the child-lock password flow. The left menu lists the four
 * password steps under fixed ids; the ids for the original and new password steps are the keys the
 * confirm step uses to read its siblings. The right pane holds one row that tells the user whom to
 * contact, and its text depends on sUserLiLinSetting.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;

import java.util.ArrayList;
import java.util.List;

public class HomedForgetPswDataProvider extends CommonDataProvider_0 {
    private List<MenuLabel> mMenuList;

    @Override
    public void onResume() {
        super.onResume();
        // The menu is rebuilt on each resume, so it is current whenever the page comes back to the
        // front.
        getCurrentMenuList();
    }

    @Override
    public void getCurrentMenuList() {
        if (mMenuList == null) {
            mMenuList = new ArrayList<>();
        }
        // The list is cleared before it is refilled because generatePswSetMenu only appends;
        // without the clear, each resume would add the four labels again.
        mMenuList.clear();

        generatePswSetMenu(mMenuList);

        currentMenuItemList.clear();
        for (MenuLabel menulabel : mMenuList) {
            currentMenuItemList.add(new SuperDataProviderFragment.BaseUserMenuItem(menulabel));
        }

        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        hasPic = false;
        generateRightForgetMenu();
    }

    /**
     * Appends the steps in display order. Ids 1036 and 1037 must match the dataMap keys that the
     * confirm step reads.
     */
    public void generatePswSetMenu(List<MenuLabel> mMenuList) {
        mMenuList.add(new MenuLabel(1036, "原始密码"));
        mMenuList.add(new MenuLabel(1037, "新密码"));
        mMenuList.add(new MenuLabel(1019, "确认密码"));
        mMenuList.add(new MenuLabel(1035, "忘记密码"));
    }

    private void generateRightForgetMenu() {
        currentContentList.clear();
        // Only the contact text changes between the two business settings; the value column reads
        // "忘记密码" either way.
        if (BusinessConfig.sUserLiLinSetting) {
            currentContentList.add(new ContentItem_0("请致电00000重置儿童锁密码", "忘记密码"));
        } else {
            currentContentList.add(new ContentItem_0("致电0000-0000000", "忘记密码"));
        }
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

}
