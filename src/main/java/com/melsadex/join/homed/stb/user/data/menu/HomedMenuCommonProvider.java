package com.melsadex.join.homed.stb.user.data.menu;

import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of a settings page whose entries DataUtils gives for the page's type (its data id), e.g. 3 for the child
 * lock, 5 for the passwords.
 */
public class HomedMenuCommonProvider extends SuperDataProviderFragment {

    @Override
    public void getCurrentMenuList() {
        List<MenuLabel> labels = new ArrayList<>();
        DataUtils.getMenuListByDataId(dataId, labels);
        currentMenuItemList.clear();
        for (MenuLabel label : labels) {
            BaseUserMenuItem item = new BaseUserMenuItem(label);
            item.topTitleName = label.title;
            currentMenuItemList.add(item);
        }
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }
}
