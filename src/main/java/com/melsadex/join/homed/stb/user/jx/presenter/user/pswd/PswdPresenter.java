package com.melsadex.join.homed.stb.user.jx.presenter.user.pswd;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.pswd.PswdContract;
import com.melsadex.join.homed.stb.user.jx.view.user.pswd.ModifyActivity;

/**
 * The password page: toggles asking for the password at start (the page sends the change when it is left) and
 * opens the change page.
 */
public class PswdPresenter extends BasePresenter<PswdContract.View> implements PswdContract.Presenter {
    private Boolean mRemember;

    @Override
    public void rememberPswd() {
        if (mRemember == null) {
            User user = StbApp.sHome != null && StbApp.currentLogin != null ? StbApp.sHome.findByUName(StbApp.currentLogin.user_name) : null;
            mRemember = user != null && user.verify_passwd == 1;
        }
        mRemember = !mRemember;
        getView().showRemenber(mRemember);
    }

    @Override
    public void onPswdClick() {
        ModifyActivity.startActivity(getContext());
    }

    @Override
    public void onPswdClick(String entry) {
        ModifyActivity.startActivity(getContext(), entry);
    }
}
