package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_3;

/**
 * The old password of the child-lock password change (data id 1036), kept for HomedConfirmPswDataProvider.
 * As the page's menu provider it gives the steps of the change.
 */
public class HomedOriginPswDataProvider extends CommonDataProvider_3 {
    String old_psw;

    @Override
    public void getCurrentMenuList() {
        currentMenuItemList.clear();
        for (MenuLabel label : generatePswSetMenu()) {
            BaseUserMenuItem item = new BaseUserMenuItem(label);
            item.topTitleName = "儿童锁设置";
            currentMenuItemList.add(item);
        }
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }

    @Override
    public void getCurrentContentList() {
        currentContentList.clear();
        currentContentList.add(new ContentItem_3("原始密码", "", 4).maxValue(6));
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void modify(String value, String nameId) {
        super.modify(value, nameId);
        old_psw = value;
    }
}
