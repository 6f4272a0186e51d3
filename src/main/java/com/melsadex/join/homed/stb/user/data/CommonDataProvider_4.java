/*
 * Supplies the data for a settings page whose items are ContentItem_4 entries: a title, a current
 * value and a list of options to choose from. The fragment owns a ServiceHelper. On resume it
 * clears the helper's callback handler and then requests the menu and content lists. On destroy it
 * clears the handler again before super.onDestroy.
 */
package com.melsadex.join.homed.stb.user.data;

import android.os.Bundle;

import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.List;

public class CommonDataProvider_4 extends SuperDataProviderFragment {
    private ServiceHelper sHelper = ServiceHelper.createOneHelper();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }

    public static class ContentItem_4 extends BaseContentItem{
        public String nameId;

        public ContentItem_4(String name, String value, List<String> valueList) {
            this.contentTitleName = name;
            this.contentValueOne = value;
            // The option list is stored by reference, so later changes to the caller's list show
            // in this item.
            this.optionValueList = valueList;
        }

        public ContentItem_4(String name, String value, String nameId, List<String> valueList) {
            this.contentTitleName = name;
            this.contentValueOne = value;
            this.nameId = nameId;
            this.optionValueList = valueList;
        }
        public ContentItem_4(){
        }
    }

    @Override
    public void modify(String newValue, String label) {
        super.modify(newValue, label);
    }


    @Override
    public void onResume() {
        super.onResume();
        sHelper.clearCallbackHandler();
        getCurrentMenuList();
        getCurrentContentList();
    }
}
