/*
 * Validates a password change field by field, and sends it either as the user password or, when
 * the view reports an entry, as the parental password through AccountAdminManager. Each text
 * change stores its field and reruns that field's check, which updates the tip next to it.
 * modifyPswd reruns all three checks before sending. Locally the old password is only checked for
 * being non-empty, so a wrong one comes back as a server failure and is shown against the
 * old-password field.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.user.pswd;

import android.text.TextUtils;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.util.HashUtils;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.pswd.ModifyConstract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * Changes the user's password (or, from the channel-lock entry, the parental password): the new one must be six
 * digits, differ from the old one and be typed twice alike; the server checks the old one.
 */
public class ModifyPresenter extends BasePresenter<ModifyConstract.View> implements ModifyConstract.Presenter {
    /**
     * Exactly six digits, because String.matches needs the whole string to match: "12345" and
     * "1234567" both fail.
     */
    private static final String PSWD_FORMAT = "\\d{6}";
    /** The parental (child-lock) password of AccountAdminManager. */
    private static final int PWD_TYPE_PARENTS = 1;

    /**
     * Current field contents; they start empty, not null, so the checks can call methods on them.
     */
    private String mOldPswd = "";
    private String mNewPswd = "";
    private String mConfirmPswd = "";

    @Override
    public void onOldPswdChange(String pswd) {
        mOldPswd = pswd;
        checkOld();
    }

    @Override
    public void onNewPswdChange(String pswd) {
        mNewPswd = pswd;
        checkNew();
    }

    @Override
    public void onConfirmPswdChange(String pswd) {
        mConfirmPswd = pswd;
        checkConfirm();
    }

    private boolean checkOld() {
        boolean ok = !TextUtils.isEmpty(mOldPswd);
        getView().showTipsOldPswd(ok, ok ? "" : "请输入原密码");
        return ok;
    }

    private boolean checkNew() {
        // Format is checked before the same-as-old test.
        if (!mNewPswd.matches(PSWD_FORMAT)) {
            getView().showTipsNewPswd(false, StringConfig.sPswFormatHint);
            return false;
        }
        // The same-as-old test reads the old field as it is at this moment; modifyPswd reruns it
        // before sending.
        if (mNewPswd.equals(mOldPswd)) {
            getView().showTipsNewPswd(false, "新密码不能与原密码相同");
            return false;
        }
        getView().showTipsNewPswd(true, "");
        return true;
    }

    private boolean checkConfirm() {
        // An empty confirm field fails even when the new field is empty too.
        boolean ok = !TextUtils.isEmpty(mConfirmPswd) && mConfirmPswd.equals(mNewPswd);
        getView().showTipsConfirm(ok, ok ? "" : "两次输入的密码不一致");
        return ok;
    }

    @Override
    public void modifyPswd() {
        // Each check shows its own tip, so all three run.
        boolean ok = checkOld() & checkNew() & checkConfirm();
        if (!ok) {
            return;
        }
        ServiceHelper.ResponseHandlerT<BaseResponse> handler = new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                if (success && result != null && result.isSuccess()) {
                    getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "密码修改成功");
                } else {
                    // With no reply or no server message, the failure is put down to the old
                    // password; the message goes both under the old field and into the toast.
                    String msg = result != null && !TextUtils.isEmpty(result.ret_msg) ? result.ret_msg : "原密码错误";
                    getView().showTipsOldPswd(false, msg);
                    getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, "密码修改失败：" + msg);
                }
            }
        };
        // Any non-null entry selects the parental password; the plain strings are passed to
        // AccountAdminManager together with the shared handler.
        if (getView().getFromEntry() != null) {
            AccountAdminManager.get().pwd(PWD_TYPE_PARENTS, mNewPswd, mOldPswd, null, handler);
            return;
        }
        RequestParams params = HomedDataManager.getRequestParams();
        // The account endpoint receives both passwords as MD5 hashes.
        params.put("oldpwd", HashUtils.calculateMD5(mOldPswd));
        params.put("newpwd", HashUtils.calculateMD5(mNewPswd));
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_ADJUST_PWD);
        // The same handler serves both paths, so the tips look the same either way.
        helper.callServiceAsync(getContext(), params, BaseResponse.class, handler);
    }
}
