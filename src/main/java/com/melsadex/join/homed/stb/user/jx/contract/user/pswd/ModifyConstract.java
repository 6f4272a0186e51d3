package com.melsadex.join.homed.stb.user.jx.contract.user.pswd;

import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

/**
 * Changing a password: the old one, the new one and its confirmation are checked as they are typed, then sent.
 */
public interface ModifyConstract {

    interface View extends IBaseView {
        void showTipsOldPswd(boolean ok, String tips);

        void showTipsNewPswd(boolean ok, String tips);

        void showTipsConfirm(boolean ok, String tips);

        void showTips(ToastHelper.ToastLevel level, String msg);

        /**
         * Which password is changed (null: the user's own).
         */
        String getFromEntry();
    }

    interface Presenter extends IBasePresenter<View> {
        void onOldPswdChange(String pswd);

        void onNewPswdChange(String pswd);

        void onConfirmPswdChange(String pswd);

        void modifyPswd();
    }
}
