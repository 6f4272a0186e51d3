/*
 * Builds and sends one login pingback made of base data, a user block, the event code and the
 * login type. All of these go onto one static builder that every call reuses and overwrites.
 */
package com.ixrerix.dvblive.login.pingback;

import cn.ixrerix.dvblivesdk.android.Base;
import cn.ixrerix.dvblivesdk.android.Login;
import cn.ixrerix.dvblivesdk.android.SiHorizontal;

import com.ixrerix.dvblive.base.utils.PingBackUtils;
import com.ixrerix.dvblive.base.utils.TimeUtils;
import com.ixrerix.dvblive.login.event.LoginEvent;
import com.ixrerix.dvblive.login.event.LoginTypeHolder;

public class LoginPingBack {

    private static final Login.Builder loginBuilder = Login.newBuilder();

    public static void sendLogin(String userId, int ut, int ot, LoginTypeHolder loginTypeHolder) {
        // Nothing is sent when there is no holder or no base builder.
        if (loginTypeHolder == null) return;
        Base.Builder baseBuilder = PingBackUtils.getBaseBuilder("1.0.24", TimeUtils.currentTimeMillis());
        if (baseBuilder == null) return;

        loginBuilder.setBase(baseBuilder);
        // an automatic exit reports -99 instead of the user type
        loginBuilder.setSihorizontal(buildSiHorizontal(userId, ot == LoginEvent.AUTO_EXIT.getCode() ? -99 : ut));
        // ot is sent as given. For ot 7 (MANUAL_EXIT) the user type ut passes through unchanged,
        // while for 6 it becomes -99.
        loginBuilder.setOt(ot);
        loginBuilder.setType(loginTypeHolder.getType());
        loginBuilder.setR(1);

        PingBackUtils.sendPingBack(loginBuilder.build(), false);
    }

    private static SiHorizontal.Builder buildSiHorizontal(String userId, int ut) {
        // A null userId is sent as an empty string, and the region is sent in lowercase as chn.
        return SiHorizontal.newBuilder()
                .setHmci("28")
                .setHmcn("JSRHYW")
                .setUserid(userId == null ? "" : userId)
                .setRegion("CHN".toLowerCase())
                .setUt(ut)
                .setPtype(2);
    }
}
