/*
 * Shows a single 系统设置 row with an empty value. A click starts the intent returned by
 * EntryRouter.getSettings from the hosting activity, and no server request is made at any point.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;

/**
 * 系统设置: opens the box's settings (and works offline).
 */
public class HomedSystemSettingDataProvider extends CommonDataProvider_0 {

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        hasPic = false;
        currentContentList.clear();
        currentContentList.add(new ContentItem_0("系统设置", ""));
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void clickRightMenu(BaseContentItem baseContentItem) {
        super.clickRightMenu(baseContentItem);
        mActivity.startActivity(EntryRouter.getSettings());
    }
}
