/*
 * Keeps the SDK's process-wide authorization state in static fields: the last Auth result, the
 * login state and type, and the application context. setAuth stores a result whose timestamp must
 * come from SystemClock.elapsedRealtime and whose interval is in seconds, because checkToken,
 * tokeExpiredSoon and getAuthToken measure its age on that clock. The token methods share the
 * class lock with setAuth, while getAuth and the login and context accessors are unsynchronized.
 */
package com.ixrerix.dvblive.base.utils;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.base.entity.Auth;
import com.ixrerix.dvblive.base.entity.DetectNetworkInfo;

public class AuthHelper {
    private static Auth auth;


    private static String loginState = "0";
    private static String loginType;

    public final static String KEY_LOGIN_TYPE = "login_type";
    public final static String KEY_LOGIN_STATE = "login_state";

    public final static String INTRANET_USER = "4";// 内网用户
    public final static String CONCENTRATE_INTRANET_USER = "11";// 集团内网用户

    public final static String LOGIN_SUCCESS = "1";
    public final static String LOGOUT_SUCCESS = "0";

    public static int detectNetworkState = 1;
    public static DetectNetworkInfo detectNetworkInfo; //受限的信息


    private static Context applicationContext;

    /**
     * auth鉴权成功后，保存auth信息；用来判断用户是否需要重新鉴权
     */
    public synchronized static void setAuth(Auth auth) {
        AuthHelper.auth = auth;
    }

    /**
     * token 已过去3/4有效期（即将过期）时返回true
     */
    public synchronized static boolean tokeExpiredSoon() {
        if (auth != null && !TextUtils.isEmpty(auth.getToken())) {
            long now = SystemClock.elapsedRealtime();
            // Example: an interval of 3600 gives a threshold of 2,700,000 ms, so this turns true
            // after 45 minutes of elapsed time; a null auth or an empty token yields false.
            if (now - auth.getTimestamp() > (auth.getInterval() * 1000L * 3 / 4)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 判断当前token是否有效。
     */
    public synchronized static boolean checkToken() {
        if (auth != null && !TextUtils.isEmpty(auth.getToken())) {
            long now = SystemClock.elapsedRealtime();
            // A 10-second margin is kept: with an interval of 3600 the token counts as valid up to
            // 3,590,000 ms, so between 2,700 and 3,590 seconds both this and tokeExpiredSoon are
            // true.
            return now - auth.getTimestamp() <= auth.getInterval() * 1000L - 10 * 1000;
        }
        return false;
    }

    /**
     * 当前的auth鉴权信息，可以获取到token，结果信息等
     */
    public static Auth getAuth() {
        return auth;
    }


    /**
     * 获取鉴权的参数（mac地址等）
     */
    public synchronized static String getAuthInfo() {
        StringBuilder info = new StringBuilder();
        info.append(DeviceUtils.getMacAddress());
        info.append("");
        // The SDK uuid follows the MAC directly, and a null MAC is appended as the text null
        // before the Base64 encoding.
        info.append(SdkInitManager.getInstance().getUuid());
        return Base64Utils.encodeBase64(info.toString()).trim();
    }


    public synchronized static String getAuthToken() {
        // Returns null whenever checkToken fails, so callers never get a token inside the
        // 10-second margin.
        if (AuthHelper.checkToken()) {
            return auth.getToken();
        }
        return null;
    }


    public static boolean isLogin() {
        // loginState starts as 0, so this stays false until setLoginState stores 1.
        return LOGIN_SUCCESS.equals(loginState);
    }

    public static String getLoginState() {
        return loginState;
    }

    public static void setLoginState(String loginState) {
        AuthHelper.loginState = loginState;
    }


    public static String getLoginType() {
        return loginType;
    }

    public static void setLoginType(String loginType) {
        AuthHelper.loginType = loginType;
    }


    public static boolean isIntranet() {
        // 以下两种都是内网鉴权方式
        return INTRANET_USER.equals(loginType) || CONCENTRATE_INTRANET_USER.equals(loginType);
    }


    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context applicationContext) {
        AuthHelper.applicationContext = applicationContext;
    }
}
