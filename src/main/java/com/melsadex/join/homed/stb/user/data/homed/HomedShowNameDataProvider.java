/*
 * Lets the user choose whether their username or nickname is displayed. The user comes from
 * parentData, a HomedMenuUserInfo, and is kept in mUser so modify can decide which account to
 * change. A show_name of 1 means username and any other value means nickname. modify posts the new
 * value to the account adjust-info endpoint and, on success, asks the parent menu to reload user
 * info.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.util.Log;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_4;
import com.melsadex.join.homed.stb.user.data.menu.HomedMenuUserInfo;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.network.OnResponseListener;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomedShowNameDataProvider extends CommonDataProvider_4 {

    private List<String> optionsValueList;
    /**
     * Set by getCurrentContentList and read by modify and isSuperUser, so it stays null until the
     * list has been built with a user present.
     */
    private User mUser;

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        currentContentList.clear();

        // Both early returns leave the list empty and post no refresh message.
        if (parentData == null) {
            return;
        }

        mUser = ((HomedMenuUserInfo) parentData).user;

        if (mUser == null) {
            return;
        }

        optionsValueList = new ArrayList<String>();
        optionsValueList.clear();
        optionsValueList.add("用户名");
        optionsValueList.add("昵称");

        ContentItem_4 contentItem_4;
        // Example: show_name 1 selects 用户名, while 0 or 2 both select 昵称.
        if (mUser.show_name == 1) {
            contentItem_4 = new ContentItem_4("名称显示", "用户名",
                    optionsValueList);
        } else {
            contentItem_4 = new ContentItem_4("名称显示", "昵称", optionsValueList);
        }

        currentContentList.add(contentItem_4);
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);

    }

    @Override
    public void modify(String data, String contentid) {
        super.modify(data, contentid);
        int show_name;
        // Maps the option text back to the server code: 昵称 becomes 2 and anything else 1,
        // mirroring the display rule above.
        if ("昵称".equals(data)) {
            show_name = 2;
        } else {
            show_name = 1;
        }
        String url = HomedAPI.ACCOUNT_USER_ADJUST_INFO;
        JSONObject params = new JSONObject();
        try {
            params.put("accesstoken", HomedDataManager.getToken());

            // A super user's request carries no userid unless the branch below adds one.
            if (!isSuperUser()) {
                if (mUser != null) {
                    params.put("userid", mUser.user_id); //仅普通用户使用
                }
            }

            // With this setting on, changed_user_id replaces any userid put above, since a second
            // put on the same key overwrites the first.
            if (BusinessConfig.sUserLiLinSetting && parentData != null) {
                params.put("userid", parentData.changed_user_id);
            }

            params.put("showname", show_name);

        } catch (JSONException e) {
            // A JSON error is only logged; the request is still posted with whatever fields were
            // set.
            e.printStackTrace();
        }

        Log.d(TAG, "params : " + params.toString());

        Network.post(mActivity, url, params, new OnResponseListener() {
            @Override
            public void onSuccess() {
                ((HomedMenuUserInfo) parentData).getUserInfo();
                ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS,
                        mActivity.getString(R.string.user_tips_modify_success));
            }

            @Override
            public void onFailed(Exception e) {
                ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, e.getMessage());
            }
        });
    }

    /**
     * Checks only the first home in home_list; a null or empty list counts as not super.
     */
    private boolean isSuperUser() {
        return mUser != null
                && mUser.home_list != null
                && !mUser.home_list.isEmpty()
                && mUser.home_list.get(0).is_super_user == 1;
    }
}
