/*
 * Builds the user-info menu from the operator app's list rather than from DataUtils. It fetches
 * the account info every time the page resumes. A successful reply with ret 0 is stored in the
 * public user field, and the attached content provider, if any, is asked to reload so it can read
 * it. A failed reply, a null reply or a nonzero ret leaves user as it was and triggers no reload.
 */
package com.melsadex.join.homed.stb.user.data.menu;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of the user-info page (nickname, icon, phone, ...). It loads the user, which its pages read as
 * {@link #user}, and reloads it after a page changed it.
 */
public class HomedMenuUserInfo extends HomedMenuCommonProvider {
    public User user;

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume lets a subpage's changes to the user show up once focus returns
        // here.
        getUserInfo();
    }

    @Override
    public void getCurrentMenuList() {
        List<MenuLabel> labels = new ArrayList<>();
        // Unlike the parent's menu, the items here do not get topTitleName set.
        StbApp.sApp.mOpApp.userCreateInfoMenuList(labels);
        currentMenuItemList.clear();
        for (MenuLabel label : labels) {
            currentMenuItemList.add(new BaseUserMenuItem(label));
        }
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }

    public void getUserInfo() {
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_GET_INFO);
        helper.callServiceAsync(mActivity, HomedDataManager.getRequestParams(), User.class, new ServiceHelper.ResponseHandlerT<User>() {
            @Override
            public void onResponse(boolean success, User result) {
                // A null result counts as failure, just as success being false or ret being
                // nonzero does.
                if (success && result != null && result.ret == 0) {
                    user = result;
                    if (contentData != null) {
                        contentData.getCurrentContentList();
                    }
                }
            }
        });
    }
}
