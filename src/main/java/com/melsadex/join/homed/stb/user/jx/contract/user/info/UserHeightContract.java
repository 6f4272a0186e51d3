/*
 * Pairs a presenter and view for editing a user's height, which is passed around as a String. The
 * layout mirrors NicknameContract, with a result-carrying finish and a plain finish.
 */
package com.melsadex.join.homed.stb.user.jx.contract.user.info;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

public interface UserHeightContract {

    interface View extends IBaseView {

        void showTips(ToastHelper.ToastLevel level, String message);

        void showHeight(String height);

        void doResultFinish(String height);

        void doFinish();
    }

    interface Presenter extends IBasePresenter<View> {

        void setUser(User user);

        /**
         * Kept distinct from setHeight, which is the separate commit call.
         */
        void adjustHeight(String height);

        void setHeight(String height);

        void onBack();

        void cancel();
    }
}
