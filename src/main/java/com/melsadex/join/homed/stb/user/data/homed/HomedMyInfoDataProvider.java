/*
 * Fetches the user's account info and shows one row for each entry that the operator app lists for
 * the user-info page, with this user's value beside it. The request targets changed_user_id when
 * it is set; otherwise the default request params decide the user. Only a successful reply with
 * ret 0 rebuilds the rows. getValue turns an entry type into display text and is also used by the
 * gender page. A click opens page type 2 titled with the row's name.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.text.TextUtils;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的信息: one row per entry of the user-info page (nickname, icon, phone, gender, ...) with the user's value from
 * the server; a row opens that entry of the user-info page (type 2).
 */
public class HomedMyInfoDataProvider extends CommonDataProvider_0 {

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        hasPic = false;
        RequestParams params = HomedDataManager.getRequestParams();
        if (!TextUtils.isEmpty(changed_user_id)) {
            params.put("userid", changed_user_id);
        }
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_GET_INFO);
        helper.callServiceAsync(mActivity, params, User.class, new ServiceHelper.ResponseHandlerT<User>() {
            @Override
            public void onResponse(boolean success, User user) {
                // A failed reply or a non-zero ret leaves the current rows in place and shows no
                // toast.
                if (success && user != null && user.ret == 0) {
                    showUser(user);
                }
            }
        });
    }

    private void showUser(User user) {
        List<MenuLabel> labels = new ArrayList<>();
        // The operator app fills the entry list, so it decides which rows appear and in what
        // order.
        StbApp.sApp.mOpApp.userCreateInfoMenuList(labels);
        currentContentList.clear();
        for (MenuLabel label : labels) {
            currentContentList.add(new ContentItem_0(label.name, getValue(user, label.type)));
        }
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * The user's value for an entry type of the user-info page.
     */
    static String getValue(User user, int type) {
        // Any type without a case below shows an empty string.
        switch (type) {
            case 28:
                return user.nick_name;
            case 31:
                return user.telephone;
            case 32:
                // A gender of 1 shows 男, 2 shows 女, and any other value shows 未设置.
                return user.gender == 1 ? "男" : user.gender == 2 ? "女" : "未设置";
            case 30:
                // A show_name of 1 shows 用户名; any other value shows 昵称.
                return user.show_name == 1 ? "用户名" : "昵称";
            case 33:
                // Only the first home's name is shown; a null or empty home list gives an empty
                // string.
                return user.home_list != null && !user.home_list.isEmpty() ? user.home_list.get(0).home_name : "";
            case 34:
                return user.address;
            default:
                return "";
        }
    }

    @Override
    public void clickRightMenu(BaseContentItem baseContentItem) {
        super.clickRightMenu(baseContentItem);
        CommonActivity.startActivity(mActivity, 2, baseContentItem.contentName);
    }
}
