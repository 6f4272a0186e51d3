/*
 * Shows the personalized-recommendation state as a read-only row and, on a click, opens
 * CommonActivity page 1039, the id HomedRecommedOptionDataProvider gives its menu label.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;

/**
 * 个性化推荐
 *
 */
public class HomedRecommendDataProvider extends CommonDataProvider_0 {

    // 刷新左侧menu
    @Override
    public void getCurrentMenuList() {
        super.getCurrentMenuList();
    }

    // 刷新右侧list
    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        currentContentList.clear();
        currentContentList.add(new ContentItem_0("个性化推荐", StbApp.isUserprofileOn() ? "开启" : "关闭"));

        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void clickRightMenu(SuperDataProviderFragment.BaseContentItem item) {
        super.clickRightMenu(item);
        // Any clicked row opens the page, since the list holds only this one.
        CommonActivity.startActivity(mActivity, 1039, "个性化推荐");
    }

}
