/*
 * Builds the meal-order hall screen. Menu labels are filled in by the operator app's
 * userCreateMealHallMenuList, labels that carry a click intent are skipped, and each remaining
 * label becomes a menu item under the hall title. The content list holds one ContentItem_23
 * wrapping all product packages. That package list is fetched from ProductPackageMaganger on first
 * use and cached for later calls.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.text.TextUtils;
import android.util.Log;

import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.product.ProductPackageMaganger;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_19;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_23;

import java.util.ArrayList;
import java.util.List;

public class HomedAllMealOrderDataProvider extends CommonDataProvider_19 {
    /**
     * Cached package list, null until the first getCurrentContentList fetches it.
     */
    List<ResponsePackageidList.ProductPackage> allProductPackageList;

    @Override
    public void getCurrentMenuList() {
        // A new list is handed to the operator app on each call, so labels from an earlier call
        // are never kept.
        mMenuList = new ArrayList<>();
        currentMenuItemList.clear();

        StbApp.sApp.mOpApp.userCreateMealHallMenuList(mMenuList);

        for( MenuLabel menulabel : mMenuList ){
            // Labels with a non-empty clickIntent are left out here. For example, a list of three
            // labels where one has a click intent yields two menu items.
            if(!TextUtils.isEmpty(menulabel.clickIntent)) {
                Log.d(TAG, "skip menu " + menulabel);
                continue;
            }

            SuperDataProviderFragment.BaseUserMenuItem menuItem = new SuperDataProviderFragment.BaseUserMenuItem(menulabel);
            menuItem.topTitleName = StringConfig.sMealOrderHallTitle;
            currentMenuItemList.add(menuItem);
        }

        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        // Cleared after the superclass call so the list ends up holding exactly one item.
        currentContentList.clear();
        if (allProductPackageList != null) {
            currentContentList.add(new CommonDataProvider_23.ContentItem_23(allProductPackageList));
            Log.d(TAG, "MSG_CONTENT_LIST_UPDATE");
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }else {
            // If the manager returns null, the cache stays null and the next call fetches again.
            allProductPackageList= ProductPackageMaganger.getInstance().getAllProductPackageList();
            currentContentList.add(new CommonDataProvider_23.ContentItem_23(allProductPackageList));
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }
    }
}
