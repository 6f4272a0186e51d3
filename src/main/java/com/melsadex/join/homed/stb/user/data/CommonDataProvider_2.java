package com.melsadex.join.homed.stb.user.data;


import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * Base of the pages of one named value, entered by the user when the item is editable (e.g. a new member's name).
 */
public class CommonDataProvider_2 extends SuperDataProviderFragment {
    protected ServiceHelper sHelper = ServiceHelper.createOneHelper();

    public static class ContentItem_2 extends BaseContentItem {
        public boolean editable;

        public ContentItem_2(String name, String value, boolean editable) {
            this.contentName = name;
            this.contentTitleName = name;
            this.contentValueOne = value;
            this.editable = editable;
        }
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
