/*
 * Pairs a presenter and view for a user's profile page. The presenter is given a User, toggles the
 * display-name type and gender, and updates nickname, height and icon. The view shows each field
 * and can start another screen or finish with a refresh flag.
 */
package com.melsadex.join.homed.stb.user.jx.contract.user.info;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

public interface MyInfoContract {

    interface View extends IBaseView {

        void showTips(ToastHelper.ToastLevel level, String message);

        void showNameType(int type);

        void showNickName(String nickName);

        void showPhone(String phone);

        void showSex(int sex);

        void showAddress(String address);

        void showHomeLinked(String status, int level);

        void showUser(User user);

        void showUserHeight(String height);

        /**
         * Receives an int res together with the User that the next screen works on.
         */
        void startActivity(int res, User user);

        void showUserIcon(String icon);

        /**
         * Reports whether the caller needs to refresh, together with the User to return.
         */
        void doFinishResult(boolean needRefresh, User user);
    }

    interface Presenter extends IBasePresenter<View> {

        void setUserInfo(User user);

        void switchShowName();

        void switchGender();

        void updateNickname(String nickName);

        void updateUserHeigh(String height);

        void updateIcon(String icon);

        void onBack();

        /**
         * Receives an int id from the view for dispatch in the implementation.
         */
        void onClick(int id);
    }
}
