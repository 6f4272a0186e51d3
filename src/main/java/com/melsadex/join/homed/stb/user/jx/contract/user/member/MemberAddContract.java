package com.melsadex.join.homed.stb.user.jx.contract.user.member;

import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

/**
 * Adding a member to the home: the name is checked as it is typed, then registered.
 */
public interface MemberAddContract {

    interface View extends IBaseView {
        void showCreateTips(boolean ok, String tips);

        void onRegisterSuccess(String tips, String pswd, String userId);

        void onRegisterFailed(ToastHelper.ToastLevel level, String tips);
    }

    interface Presenter extends IBasePresenter<View> {
        void verifyUsername(String username);

        void add(String username);
    }
}
