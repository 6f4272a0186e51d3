/*
 * Shows the gender row for the user that the parent HomedMenuUserInfo page holds. It reuses
 * HomedMyInfoDataProvider.getValue so the text matches the info list.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.data.menu.HomedMenuUserInfo;

/**
 * 我的性别 of the user-info page: the gender of the user that the page (HomedMenuUserInfo) loaded.
 */
public class HomedUserGenderDataProvider extends CommonDataProvider_0 {

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        hasPic = false;
        currentContentList.clear();
        User user = parentData instanceof HomedMenuUserInfo ? ((HomedMenuUserInfo) parentData).user : null;
        if (user == null) {
            return;
        }
        // Type 32 is the gender case of getValue: 1 gives 男, 2 gives 女, and any other value gives
        // 未设置.
        currentContentList.add(new ContentItem_0("我的性别", HomedMyInfoDataProvider.getValue(user, 32)));
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }
}
