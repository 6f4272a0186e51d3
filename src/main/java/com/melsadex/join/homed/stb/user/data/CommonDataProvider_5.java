/*
 * Supplies content for a page whose ContentItem_5 entries hold an address, a separator, a tree
 * depth and two BaseItem lists, and can join the selected options into one display string. On
 * resume it clears the helper's callback handler and requests only the content list, not the menu
 * list. On destroy it clears the handler again.
 */
package com.melsadex.join.homed.stb.user.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.List;

public class CommonDataProvider_5 extends SuperDataProviderFragment {
    ServiceHelper sHelper = ServiceHelper.createOneHelper();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }


    public static class ContentItem_5 extends BaseContentItem {
        public String address;

        /**
         * Joins each selected item's name in order, putting the separator only between names. With
         * names A and B and separator "/", the result is "A/B". A null list gives an empty string.
         * A null or empty separator runs the names together as "AB". The separator is also skipped
         * while the builder is still empty, so an empty first name is followed by no separator.
         */
        public CharSequence getCombinedOptions() {
            StringBuilder builder = new StringBuilder();
            if (selectedItems != null) {
                for (BaseItem e : selectedItems) {
                    if (builder.length() > 0 && !TextUtils.isEmpty(separator)) {
                        builder.append(separator);
                    }
                    builder.append(e.name);
                }
            }
            return builder.toString();
        }

        public ContentItem_5() {
        }

        /**
         * hasModify is inherited from BaseContentItem.
         */
        public ContentItem_5(String address, boolean modify) {
            this.address = address;
            hasModify = modify;
        }
        public String separator;
        public int maxTreeDepth;

        public List<BaseItem> selectedItems;
        public List<BaseItem> topOptions;

    }


    @Override
    public void modify(String label, String value) {
        super.modify(label, value);
    }


    @Override
    public void onResume() {
        super.onResume();
        sHelper.clearCallbackHandler();
        getCurrentContentList();
    }
}
