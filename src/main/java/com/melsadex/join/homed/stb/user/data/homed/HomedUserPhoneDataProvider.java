package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_3;
import com.melsadex.join.homed.stb.user.data.menu.HomedMenuUserInfo;

/**
 * 联系方式 of the user-info page: the phone number of the user that the page (HomedMenuUserInfo) loaded, in the
 * number pad card (CommonFragment_3).
 */
public class HomedUserPhoneDataProvider extends CommonDataProvider_3 {

    @Override
    public void getCurrentContentList() {
        currentContentList.clear();
        User user = parentData instanceof HomedMenuUserInfo ? ((HomedMenuUserInfo) parentData).user : null;
        if (user == null) {
            return;
        }
        currentContentList.add(new ContentItem_3("联系方式", user.telephone != null ? user.telephone : "", 0));
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }
}
