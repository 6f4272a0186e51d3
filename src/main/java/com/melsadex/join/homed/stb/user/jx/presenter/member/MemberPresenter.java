/*
 * Loads one home member's account info, shows it, opens its menu entries and unlinks it from the
 * home. setUserId must come before updateUserInfo and cancelRelevance, which both send the stored
 * id. updateUserInfo caches the fetched User, and onItemClick and onCancelRelevanceClick rely on
 * that cached object. The account calls run asynchronously through a service helper, and results
 * reach the view only from their callbacks.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.member;

import android.text.TextUtils;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.member.MemberContract;
import com.melsadex.join.homed.stb.user.jx.presenter.UserPresenter;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * One member of the home: its info from the account server, its menu, and unlinking it from the home.
 */
public class MemberPresenter extends BasePresenter<MemberContract.View> implements MemberContract.Presenter {
    /**
     * Id of the member being shown, as given by the caller; when empty, the info request goes out
     * without a userid.
     */
    private String mUserId;
    /**
     * Last successfully fetched member; null until updateUserInfo succeeds, and passed on to the
     * menu pages.
     */
    private User mUser;

    @Override
    public void setUserId(String userId) {
        mUserId = userId;
    }

    @Override
    public void updateUserInfo() {
        RequestParams params = HomedDataManager.getRequestParams();
        // Without an id the request carries only the common parameters from HomedDataManager.
        if (!TextUtils.isEmpty(mUserId)) {
            params.put("userid", mUserId);
        }
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_GET_INFO);
        helper.callServiceAsync(getContext(), params, User.class, new ServiceHelper.ResponseHandlerT<User>() {
            @Override
            public void onResponse(boolean success, User user) {
                // Any failure leaves the view and the cached user as they were.
                if (!success || user == null || !user.isSuccess()) {
                    return;
                }
                mUser = user;
                getView().showUserInfo(user.nick_name, user.user_name, user.rank_name, user.getIconUrl());
                getView().showRankIcon(user.rank_id);
                // When the member has no CA card number, the device number is shown in its place.
                getView().showCaCard(!TextUtils.isEmpty(user.cacard) ? user.cacard : HomedDataManager.getDeviceNo());
            }
        });
    }

    @Override
    public void onItemClick(int type) {
        // mUser is still null here if the info request has not come back yet.
        UserPresenter.openMenu(getContext(), type, null, mUser);
    }

    @Override
    public void onCancelRelevanceClick() {
        // Nothing happens before the member info has loaded, since the dialog needs the user name.
        if (mUser == null) {
            return;
        }
        // The home name is left empty when the app has no home loaded.
        String homeName = StbApp.sHome != null ? StbApp.sHome.home_name : "";
        getView().showCancelRelevanceDialog(mUser.user_name, homeName);
    }

    @Override
    public void cancelRelevance() {
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("userid", mUserId);
        params.put("homeid", String.valueOf(HomedDataManager.getHomeId()));
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_CANCEL_RELEVANCE);
        helper.callServiceAsync(getContext(), params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                if (success && result != null && result.isSuccess()) {
                    getView().onCancelRelevanceSuccess();
                } else {
                    // With a reply, its server message is shown; the fallback text is used only
                    // when no reply arrived at all.
                    getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, result != null ? result.ret_msg : "解除关联失败");
                }
            }
        });
    }
}
