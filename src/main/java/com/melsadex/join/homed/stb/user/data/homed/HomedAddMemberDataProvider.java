/*
 * Supplies the member-management screen: a single "add member" menu entry, plus a content item
 * that appears only once the current user's info has been fetched. getCurrentContentList requests
 * that info asynchronously. modify sends the entered name to the user-add endpoint and, on
 * success, shows a toast and calls reFreshUserData. Menu and content results reach the UI as
 * messages 1 and 2 on uiHandler.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.RespAddUser;
import com.melsadex.join.homed.lib.data.account.User;
import cn.melsadex.android.util.HashUtils;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_2;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class HomedAddMemberDataProvider extends CommonDataProvider_2{
    /**
     * Set only by a successful user-info response whose ret is 0.
     */
    private User mUser;
    private List<MenuLabel> mMenuList;

    /**
     * Only the MD5 hash of this value is sent, as the new member's password.
     */
    private static final String PSWD_DEF = "111111";

    @Override
    public void getCurrentMenuList() {

        if(mMenuList==null){
            mMenuList = new ArrayList<>();
        }

        mMenuList.clear();
        // getMemberMenuList builds a new list on every call, so mMenuList is replaced rather than
        // filled.
        mMenuList = getMemberMenuList();

        // Cleared first so repeated calls do not append duplicate menu items.
        currentMenuItemList.clear();

        for (MenuLabel menulabel : mMenuList) {
            SuperDataProviderFragment.BaseUserMenuItem menuItem = new SuperDataProviderFragment.BaseUserMenuItem(menulabel);
            menuItem.topTitleName = "成员管理";
            currentMenuItemList.add(menuItem);
        }

        // Dropping any pending message 1 before sending folds several quick refreshes into one UI
        // update.
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        getUserInfo();
    }

    @Override
    public void modify(String value, String nameId) {
        super.modify(value, nameId);
        String url = HomedAPI.ACCOUNT_USER_ADD;
        RequestParams params = new RequestParams();
        params.put("accesstoken", HomedDataManager.getToken());
        params.put("username", value);
        params.put("homeid", String.valueOf(HomedDataManager.getHomeId()));
        params.put("iconid", "1");
        params.put("pwd", HashUtils.calculateMD5(PSWD_DEF));
        // The URL is set on the helper before the call so the request goes to the user-add
        // endpoint.
        Network.getServiceHelper().setRootUrl(url);
        Network.getServiceHelper().callServiceAsync(mActivity, params, RespAddUser.class,
                new ServiceHelper.ResponseHandlerT<RespAddUser>() {
                    @Override
                    public void onResponse(boolean success, RespAddUser result) {
                        // A failed request shows nothing and leaves the data as it is.
                        if (success) {
                            ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "创建用户成功");
                            reFreshUserData();
                        }
                    }
                });
    }

    public List<MenuLabel> getMemberMenuList() {
        List<MenuLabel> mInfoMenuList = new ArrayList<MenuLabel>();
        mInfoMenuList.add(new MenuLabel(1029, "添加成员"));
        return mInfoMenuList;
    }

    private void getUserInfo(){
        Log.d(TAG, "getUserInfo");
        String url  = HomedAPI.ACCOUNT_USER_GET_INFO;
        RequestParams params = HomedDataManager.getRequestParams();
        ServiceHelper serviceHelper = Network.getServiceHelper();
        serviceHelper.setRootUrl(url);
        serviceHelper.callServiceAsync(mActivity, params,User.class,new ServiceHelper.ResponseHandlerT<User>() {
            @Override
            public void onResponse(boolean isSucceeded, User data) {
                Log.d(TAG,"is getUserInfo success: " + isSucceeded);
                // The content item is added only when the call succeeded, returned data and ret is
                // 0. Message 2 is still posted on failure, so the UI refreshes either way.
                if (isSucceeded&&data!=null) {
                    if(data.ret==0){
                        mUser = data;
                        currentContentList.add(new ContentItem_2("添加成员", "", true));
                    }
                }
                uiHandler.removeMessages(2);
                uiHandler.sendEmptyMessage(2);

            }
        });
    }
}
