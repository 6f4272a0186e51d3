package com.melsadex.join.homed.stb.user.data;

import com.melsadex.join.homed.lib.data.account.RespIconList;

import java.util.List;

import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * Base of the user-icon page (card CommonFragment_11): the icons to pick from and the tips of the confirm dialog.
 */
public class CommonDataProvider_11 extends SuperDataProviderFragment {
    protected ServiceHelper sHelper = ServiceHelper.createOneHelper();

    public static class contentItem_11 extends BaseContentItem {
        public List<RespIconList.Icon> mIconUrls;
        public String tipsOne;
        public String tipsTwo;

        public contentItem_11(List<RespIconList.Icon> icons, String tipsOne, String tipsTwo) {
            this.mIconUrls = icons;
            this.tipsOne = tipsOne;
            this.tipsTwo = tipsTwo;
        }
    }

    /**
     * The user picked icon (confirmed in the dialog).
     */
    public void setUserIcon(RespIconList.Icon icon) {
    }

    @Override
    public void onDestroy() {
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        sHelper.clearCallbackHandler();
        getCurrentMenuList();
        getCurrentContentList();
    }
}
