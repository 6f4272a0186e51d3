/*
 * Shows one network-settings row marked as on. Clicking a row opens a fixed gateway configuration
 * page in the browser, whichever row was clicked.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;

public class HomedCustomRouteConfigDataProvider extends CommonDataProvider_0 {
    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        currentContentList.clear();
        ContentItem_0 contentItem = new ContentItem_0("网络设置", "开启");
        currentContentList.add(contentItem);

        // Clearing pending message 2 before sending it again means back-to-back rebuilds cause
        // only one content refresh.
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void clickRightMenu(SuperDataProviderFragment.BaseContentItem baseContentItem) {
        super.clickRightMenu(baseContentItem);
        HomedDataManager.openBrowser(getActivity(), "http://gateway.example/tv/router/index.html");
    }
}
