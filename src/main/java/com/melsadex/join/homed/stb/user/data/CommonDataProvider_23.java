/*
 * Base of the package pages. It wraps the list of product packages to show in one ContentItem_23
 * row. Like the other bases, it clears sHelper's callbacks on resume and on destroy, and on resume
 * it reloads the menu list and then the content list.
 */
package com.melsadex.join.homed.stb.user.data;

import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;

import java.util.List;

import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * Base of the package pages: the packages to show.
 */
public class CommonDataProvider_23 extends SuperDataProviderFragment {
    protected ServiceHelper sHelper = ServiceHelper.createOneHelper();

    public static class ContentItem_23 extends BaseContentItem {
        public List<ResponsePackageidList.ProductPackage> allProductPackageList;

        /**
         * The list is kept by reference, not copied, so later changes to the caller's list show
         * through this row.
         */
        public ContentItem_23(List<ResponsePackageidList.ProductPackage> packages) {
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
