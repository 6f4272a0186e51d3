/*
 * Base of the bought-package page. Its single row, ContentItem_24, holds the full package list.
 * Picking out the bought packages and their upgrades is left to the card. On resume it clears
 * sHelper's callbacks and reloads the menu list and then the content list.
 */
package com.melsadex.join.homed.stb.user.data;

import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;

import java.util.List;

import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * Base of the bought-package page (card CommonFragment_24): the packages, of which the card shows the bought ones and
 * their upgrades.
 */
public class CommonDataProvider_24 extends SuperDataProviderFragment {
    protected ServiceHelper sHelper = ServiceHelper.createOneHelper();

    public static class ContentItem_24 extends BaseContentItem {
        public List<ResponsePackageidList.ProductPackage> allProductPackageList;

        /**
         * The same list object is stored, not a copy; changes the caller makes to it afterwards
         * are seen by the card.
         */
        public ContentItem_24(List<ResponsePackageidList.ProductPackage> packages) {
            this.allProductPackageList = packages;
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
