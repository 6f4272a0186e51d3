/*
 * Shows a two-row child password list, change and forgot, and opens the matching CommonActivity
 * page when a row is clicked, titled 原始密码 or 忘记密码.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;

import java.util.List;

public class HomedPswSetDataProvider extends CommonDataProvider_0 {



    List<MenuLabel> mMenuList;

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        hasPic = false;
        generateChildPswRightMenu();
    }

    @Override
    public void clickRightMenu(SuperDataProviderFragment.BaseContentItem baseContentItem) {
        super.clickRightMenu(baseContentItem);
        // Rows are matched by contentName, so these texts must equal those added in
        // generateChildPswRightMenu; a click on any other name does nothing.
        if("修改密码".equals(baseContentItem.contentName)){
            CommonActivity.startActivity(mActivity, 1036, "原始密码");

        }else if("忘记密码".equals(baseContentItem.contentName)){
            CommonActivity.startActivity(mActivity, 1035, "忘记密码");
        }
    }

    private void generateChildPswRightMenu() {
        currentContentList.clear();
        currentContentList.add(new ContentItem_0("修改密码", ""));
        currentContentList.add(new ContentItem_0("忘记密码", ""));
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

}
