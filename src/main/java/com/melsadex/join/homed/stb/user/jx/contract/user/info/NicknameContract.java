/*
 * Pairs a presenter and view for editing a nickname. The presenter is given a User, and the view
 * can either finish with a nickname result or finish without one.
 */
package com.melsadex.join.homed.stb.user.jx.contract.user.info;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

public interface NicknameContract {

    interface View extends IBaseView {

        void showTips(ToastHelper.ToastLevel level, String message);

        void showNickname(String nickName);

        void doResultFinish(String nickName);

        void doFinish();
    }

    interface Presenter extends IBasePresenter<View> {

        void setUser(User user);

        /**
         * Kept distinct from setNickname, which is the separate commit call.
         */
        void adjustNickname(String nickName);

        void setNickname(String nickName);

        void onBack();

        void cancel();
    }
}
