/*
 * Completes the checkLoginState chain after LoginStateCallback has sent a user-info sync for a
 * user whose VIP query returned state "0". A sync response with data is merged into the polled
 * user and reported as success, followed by a completed-login ping back. Otherwise the listener
 * gets error code 42.
 */
package com.ixrerix.dvblive.login;

import android.text.TextUtils;

import com.ixrerix.dvblive.base.entity.BaseEntity;
import com.ixrerix.dvblive.base.net.CallBack;
import com.ixrerix.dvblive.base.net.NetResponse;
import com.ixrerix.dvblive.base.utils.PLog;
import com.ixrerix.dvblive.login.event.LoginTypeHolder;
import com.ixrerix.dvblive.login.event.LoginEvent;
import com.ixrerix.dvblive.login.entity.VipUserInfo;
import com.ixrerix.dvblive.login.pingback.LoginPingBack;

class VipReportCallback extends CallBack<BaseEntity<VipUserInfo>> {
    VipReportCallback(LoginStateCallback loginStateCallback, BaseEntity<VipUserInfo> baseEntity) {
        stateCallback = loginStateCallback;
        loginEntity = baseEntity;
    }

    final LoginStateCallback stateCallback;
    final BaseEntity<VipUserInfo> loginEntity;

    @Override
    public void onResponse(BaseEntity<VipUserInfo> baseEntity, NetResponse netResponse) {
        PLog.d("LoginManager", "info report:" + baseEntity);
        // loginEntity.getData() is never null here, because LoginStateCallback only creates this
        // callback after checking it.
        if (baseEntity != null && baseEntity.getData() != null) {
            stateCallback.listener.onUserInfo(stateCallback.loginManager.mergeVipInfo(stateCallback.info, baseEntity.getData()), "A000000", baseEntity.getMessage());
            // The user id check uses the earlier VIP query response, while the ping back sends the
            // id, VIP flag and login type from the sync response. The listener has already been
            // notified by this point.
            if (!TextUtils.isEmpty(loginEntity.getData().getUserId())) {
                LoginTypeHolder loginTypeHolder = new LoginTypeHolder();
                loginTypeHolder.setType(baseEntity.getData().getLoginType());
                LoginPingBack.sendLogin(baseEntity.getData().getUserId(), baseEntity.getData().getIsVip(), LoginEvent.COMPLETED_LOGIN.getCode(), loginTypeHolder);
            }
        } else {
            PLog.e("LoginManager", "queryUserVipInfo index=4");
            stateCallback.listener.onUserInfo(null, stateCallback.loginManager.buildErrorCode(netResponse, "42"), "empty data");
        }
    }

}
