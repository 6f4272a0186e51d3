/*
 * Shows the nickname as one row, taken from the user that the parent HomedMenuUserInfo page holds,
 * with no request of its own.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_2;
import com.melsadex.join.homed.stb.user.data.menu.HomedMenuUserInfo;

/**
 * 用户昵称 of the user-info page: the nickname of the user that the page (HomedMenuUserInfo) loaded.
 */
public class HomedNickNameDataProvider extends CommonDataProvider_2 {

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        currentContentList.clear();
        User user = parentData instanceof HomedMenuUserInfo ? ((HomedMenuUserInfo) parentData).user : null;
        // If the parent is another type or holds no user, the list stays cleared and no refresh
        // message is posted.
        if (user == null) {
            return;
        }
        currentContentList.add(new ContentItem_2("用户昵称", user.nick_name, true));
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }
}
