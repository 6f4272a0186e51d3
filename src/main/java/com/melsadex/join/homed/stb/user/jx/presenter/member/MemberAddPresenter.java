/*
 * Checks with the account server whether a username is free, and creates a home member under it.
 * verifyUsername and add each build request params from HomedDataManager, point a fresh service
 * helper at one account endpoint, and report to the view from the async callback. Neither method
 * needs the other to have run first, so add does not require a prior check. The new member is
 * attached to the current home id and given the default password, which is sent as an MD5 hash and
 * shown in plain text on success.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.member;

import android.text.TextUtils;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.util.HashUtils;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.RespAddUser;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.member.MemberAddContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * Adds a member to the home under a name the account server finds free; the member starts with the default
 * password.
 */
public class MemberAddPresenter extends BasePresenter<MemberAddContract.View> implements MemberAddContract.Presenter {
    /**
     * Default password for every member created here; it is hashed before sending and echoed in
     * the success message.
     */
    private static final String PSWD_DEF = "111111";

    @Override
    public void verifyUsername(String username) {
        // An empty name sends no request and gives no tip at all, unlike add, which prompts for a
        // name.
        if (TextUtils.isEmpty(username)) {
            return;
        }
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("username", username);
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_NAME_IS_UNIQUENESS);
        helper.callServiceAsync(getContext(), params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                // The name counts as free only when the call went through, a reply was parsed and
                // it reports success, so a network failure is shown as the name being taken.
                boolean free = success && result != null && result.isSuccess();
                getView().showCreateTips(free, free ? "用户名可用" : "用户名已存在");
            }
        });
    }

    @Override
    public void add(String username) {
        if (TextUtils.isEmpty(username)) {
            getView().showCreateTips(false, "请输入用户名");
            return;
        }
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("username", username);
        // The member is tied to the home the device currently belongs to.
        params.put("homeid", String.valueOf(HomedDataManager.getHomeId()));
        params.put("iconid", "1");
        params.put("pwd", HashUtils.calculateMD5(PSWD_DEF));
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_ADD);
        helper.callServiceAsync(getContext(), params, RespAddUser.class, new ServiceHelper.ResponseHandlerT<RespAddUser>() {
            @Override
            public void onResponse(boolean success, RespAddUser result) {
                if (success && result != null && result.isSuccess()) {
                    // On success the view gets the title, the initial password line and the new
                    // user id as a string.
                    getView().onRegisterSuccess("创建用户成功", "初始密码：" + PSWD_DEF, String.valueOf(result.user_id));
                } else {
                    // The server's own message is preferred; a missing reply or an empty message
                    // falls back to the generic failure text.
                    getView().onRegisterFailed(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR,
                            result != null && !TextUtils.isEmpty(result.ret_msg) ? result.ret_msg : "创建用户失败");
                }
            }
        });
    }
}
