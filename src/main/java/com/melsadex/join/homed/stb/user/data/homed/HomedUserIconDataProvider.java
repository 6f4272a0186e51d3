/*
 * Loads the system icon list, hands it to the icon card as one contentItem_11, and then saves the
 * icon the user picks. setUserIcon posts the access token and the icon id to the adjust-info API.
 * On success it shows a toast and, when the parent is a HomedMenuUserInfo page, asks that page to
 * reload the user. A failed save shows the exception's message.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.RespIconList;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_11;
import com.melsadex.join.homed.stb.user.data.menu.HomedMenuUserInfo;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.network.OnResponseListener;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.user.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户头像 of the user-info page: the system icons to choose from (CommonFragment_11); the chosen one becomes the
 * user's icon.
 */
public class HomedUserIconDataProvider extends CommonDataProvider_11 {

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        RequestParams params = HomedDataManager.getRequestParams();
        // type 2 is sent as given; pageidx 1 with pagenum 100 asks for a single page of up to 100
        // icons.
        params.put("type", "2");
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_ICON_GET_LIST);
        helper.callServiceAsync(mActivity, params, RespIconList.class, new ServiceHelper.ResponseHandlerT<RespIconList>() {
            @Override
            public void onResponse(boolean success, RespIconList result) {
                // Only a reply that carries an icon list replaces the rows; a failure leaves them
                // as they were.
                if (success && result != null && result.icon_list != null) {
                    currentContentList.clear();
                    currentContentList.add(new contentItem_11(result.icon_list, mActivity.getString(R.string.user_modify_icon), null));
                    uiHandler.removeMessages(2);
                    uiHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    @Override
    public void setUserIcon(RespIconList.Icon icon) {
        // The body is built as JSON, unlike the list request, which uses RequestParams.
        JSONObject params = new JSONObject();
        try {
            params.put("accesstoken", HomedDataManager.getToken());
            params.put("iconid", icon.icon_id);
        } catch (JSONException e) {
            // If building the JSON fails, nothing is sent and no toast is shown.
            return;
        }
        Network.post(mActivity, HomedAPI.ACCOUNT_USER_ADJUST_INFO, params, new OnResponseListener() {
            @Override
            public void onSuccess() {
                ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS,
                        mActivity.getString(R.string.user_tips_modify_success));
                // Reloading the parent page refreshes the user object that the nickname, address,
                // gender and phone rows read.
                if (parentData instanceof HomedMenuUserInfo) {
                    ((HomedMenuUserInfo) parentData).getUserInfo();
                }
            }

            @Override
            public void onFailed(Exception e) {
                ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, e.getMessage());
            }
        });
    }
}
