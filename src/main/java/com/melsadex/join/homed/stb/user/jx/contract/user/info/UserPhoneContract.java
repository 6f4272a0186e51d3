/*
 * Pairs a presenter and view for setting a user's phone number through a code check. The view
 * switches between a message layout and a picture layout, and can show a picture code as a Bitmap.
 * The presenter can refresh that code and confirm a code with a phone number.
 */
package com.melsadex.join.homed.stb.user.jx.contract.user.info;

import android.graphics.Bitmap;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

public interface UserPhoneContract {

    interface View extends IBaseView {

        void showTips(ToastHelper.ToastLevel level, String message);

        void showMsgLayout();

        void showPicLayout();

        void showLeftTips(String phone);

        void showPictrueCode(Bitmap code);

        void showActionTips(String action);

        void onFinish();

        void onFinishResult(String phone);
    }

    interface Presenter extends IBasePresenter<View> {

        void setUser(User user);

        void setUserPhone(String phone);

        void switchPictureCode();

        /**
         * Takes the entered code first and then the phone number.
         */
        void confirm(String code, String phone);
    }
}
