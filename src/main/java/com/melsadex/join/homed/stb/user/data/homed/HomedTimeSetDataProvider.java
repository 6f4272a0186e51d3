package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;

/**
 * 时间锁定 of the child lock: the viewing time limit, shown and edited by its card (CommonFragment_16).
 */
public class HomedTimeSetDataProvider extends CommonDataProvider_0 {

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        hasPic = false;
        currentContentList.clear();
        String value = new HomedChildLockDataProvider().getTimeDisplay();
        currentContentList.add(new ContentItem_0("时间锁定", value == null ? "" : value));
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }
}
