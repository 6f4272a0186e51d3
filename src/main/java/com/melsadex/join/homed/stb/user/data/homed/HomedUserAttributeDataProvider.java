/*
 * Requests the user's label list and shows one row per returned label, named by the label type
 * with the label name as its value. Only a successful reply with a non-null list replaces the
 * rows. Every row click opens UserAttributesActivity, whichever row was clicked.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.content.Intent;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.jx.view.activity.UserAttributesActivity;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * 角色属性: the user's labels, one row per label type with the label the user has; a row opens the label picker.
 */
public class HomedUserAttributeDataProvider extends CommonDataProvider_0 {

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        hasPic = false;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pageidx", "1");
        // Only the first page of 20 labels is requested, so any labels beyond 20 are not shown.
        params.put("pagenum", "20");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_USERLABEL_GET_LIST);
        helper.callServiceAsync(mActivity, params, RespLabelList.class, new ServiceHelper.ResponseHandlerT<RespLabelList>() {
            @Override
            public void onResponse(boolean success, RespLabelList result) {
                // The rows are cleared only inside this check, so a failed reply keeps the old
                // rows and shows no toast.
                if (success && result != null && result.isSuccess() && result.list != null) {
                    currentContentList.clear();
                    for (RespLabelList.LabelItem label : result.list) {
                        currentContentList.add(new ContentItem_0(label.type_name, label.label_name));
                    }
                    uiHandler.removeMessages(2);
                    uiHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    @Override
    public void clickRightMenu(BaseContentItem baseContentItem) {
        super.clickRightMenu(baseContentItem);
        mActivity.startActivity(new Intent(mActivity, UserAttributesActivity.class));
    }
}
