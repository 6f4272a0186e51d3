/*
 * Handles the VIP query that LoginManager.queryVipInfo sends at the end of checkLoginState,
 * holding the manager, listener, polled user and token for the follow-up steps. Login state "1"
 * merges the VIP fields into the user and reports success. State "0" sends syncUserInfo and hands
 * over to VipReportCallback. Any other state, or a missing body, reports error code 42.
 */
package com.ixrerix.dvblive.login;

import com.ixrerix.dvblive.base.entity.BaseEntity;
import com.ixrerix.dvblive.base.net.CallBack;
import com.ixrerix.dvblive.base.net.NetResponse;
import com.ixrerix.dvblive.base.utils.PLog;
import com.ixrerix.dvblive.login.entity.UserInfo;
import com.ixrerix.dvblive.login.entity.VipUserInfo;
import com.ixrerix.dvblive.login.listener.CheckLoginStateListener;

class LoginStateCallback extends CallBack<BaseEntity<VipUserInfo>> {

    LoginStateCallback(LoginManager loginManager, CheckLoginStateListener listener, UserInfo userInfo, String token) {
        this.loginManager = loginManager;
        this.listener = listener;
        this.info = userInfo;
        this.token = token;
    }

    /**
     * The fields are package-private so VipReportCallback can reach the listener, manager and user
     * through this object.
     */
    final LoginManager loginManager;

    final CheckLoginStateListener listener;

    final UserInfo info;

    final String token;


    @Override
    public void onResponse(BaseEntity<VipUserInfo> baseEntity, NetResponse netResponse) {
        if (baseEntity != null && baseEntity.getData() != null) {
            PLog.d("LoginManager", "loginState " + baseEntity.getData().getLoginState());
            if ("1".equals(baseEntity.getData().getLoginState())) {
                PLog.i("LoginManager", "getUserVipInfo:1");
                VipUserInfo vipUserInfo = baseEntity.getData();
                UserInfo userInfo = loginManager.mergeVipInfo(info, vipUserInfo);
                listener.onUserInfo(userInfo, "A000000", baseEntity.getMessage());
            } else if ("0".equals(baseEntity.getData().getLoginState())) {
                // The listener is not called here; VipReportCallback delivers the result once the
                // sync answers. It keeps this response, whose data is non-null, for its user id
                // check.
                loginManager.loginApi.syncUserInfo(info, token, new VipReportCallback(this, baseEntity));
            } else {
                PLog.e("LoginManager", "queryUserVipInfo index=5");
                listener.onUserInfo(null, loginManager.buildErrorCode(netResponse, "42"), "empty data");
            }
        } else {
            PLog.d("LoginManager", "queryUserVipInfo index=3");
            listener.onUserInfo(null, loginManager.buildErrorCode(netResponse, "42"), "empty data");
        }
    }
}
