package com.melsadex.join.homed.stb.account.admin;

/**
 * Identity check asked for while identity verification is set (identity_verify 2, or
 * BusinessConfig.sChildLockVerifyImpl 1): an adult proves it with the child-lock password.
 */
public class AdminSettingsAgeVerifyFragment extends AdminSettingsVerifyPwdFragment {
    @Override
    protected String getTitle() {
        return "身份验证";
    }
}
