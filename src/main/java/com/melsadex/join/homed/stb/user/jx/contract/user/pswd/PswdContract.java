package com.melsadex.join.homed.stb.user.jx.contract.user.pswd;

import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;

/**
 * The password page: whether the password is asked at start, and the way to change it.
 */
public interface PswdContract {

    interface View extends IBaseView {
        void showRemenber(boolean save_pass);
    }

    interface Presenter extends IBasePresenter<View> {
        /**
         * Turns asking for the password at start on or off.
         */
        void rememberPswd();

        void onPswdClick();

        /**
         * Opens the change page for the password of entry (e.g. the channel lock).
         */
        void onPswdClick(String entry);
    }
}
