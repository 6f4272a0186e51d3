package com.melsadex.join.homed.operator;

import android.content.Context;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;

import com.ixrerix.dvblive.base.SdkConfig;
import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.base.entity.DetectNetworkInfo;
import com.ixrerix.dvblive.login.LoginManager;
import com.ixrerix.dvblive.login.entity.UserAuthInfo;
import com.ixrerix.dvblive.login.entity.UserInfo;
import com.ixrerix.dvblive.pay.entity.JsProduct;
import com.ixrerix.dvblive.pay.entity.PayAuthInfo;
import com.melsadex.join.homed.operator.ui.ChannelNumberFragment;
import com.melsadex.join.homed.operator.ui.JscnChannelListFragment;
import com.melsadex.join.homed.operator.ui.JscnShiftInfoFragment;
import com.melsadex.join.homed.operator.ui.LiveInfoFragment;
import com.melsadex.join.homed.operator.ui.VGateSignalDetectFragment;
import com.melsadex.join.homed.operator.ui.VGateVodErrorFragment;
import com.melsadex.join.homed.operator.ui.VodPauseFragment;
import com.melsadex.join.homed.operator.ui.VodShiftFragment;
import com.melsadex.join.homed.operator.ui.WatchFragment;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl.UIConfig;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.util.HashMap;

/**
 * The operator app that BaseOperatorApp.create() loads: the vGate app plus the JSCN account of
 * the live and VOD SDK. In the background of the start it gets the SDK user token, the network
 * area (kept as "area" for the time-shift check) and the login state; the login and purchase
 * screens poll checkLoginState() until the QR login is done.
 */
public class OperatorAppImpl extends VGateAppImpl {
    static final String TAG = "OperatorAppImpl";
    static final String CODE_OK = "A000000";

    public static volatile UserAuthInfo mUserAuthInfo;
    public static volatile UserInfo mUserInfo;
    public static volatile DetectNetworkInfo mNetInfo;
    /**
     * True while a JSCN account is logged in.
     */
    public static volatile boolean isThirdLogin;
    /**
     * The products offered for the content being refused, and that content, for the purchase
     * screens.
     */
    public static volatile PayAuthInfo.PayDataBean<JsProduct> sPendingProduct;
    public static volatile String sPendingMediaId;
    public static volatile String sPendingMediaName;

    @Override
    public void onAppCreateBg(Context appCtx) {
        super.onAppCreateBg(appCtx);
        if (StbApp.sApp.isMainApp && configureSdk()) {
            startSession(appCtx);
        }
    }

    /**
     * The operator's overlays in place of the players' defaults (same durations and levels), and
     * the channel list (32) and signal detection (76) that the live player has none for.
     */
    @Override
    public void initConfig(IManager manager, HashMap<Integer, UIConfig> config) {
        if (manager instanceof LiveActivity) {
            config.put(13, new UIConfig(13, LiveInfoFragment.class, UIManager.DEFAULT_DURATION_OF_SHOW_UI, 1));
            config.put(21, new UIConfig(21, JscnShiftInfoFragment.class, UIManager.SHIFT_DURATION_OF_SHOW_UI, 1));
            config.put(32, new UIConfig(32, JscnChannelListFragment.class, UIManager.TIME_SELECT_DURATION_OF_SHOW_UI, 1));
            config.put(76, new UIConfig(76, VGateSignalDetectFragment.class, UIManager.FOREVER_DURATION_OF_SHOW_UI, 1));
            config.put(14, new UIConfig(14, ChannelNumberFragment.class, UIManager.DEFAULT_DURATION_OF_SHOW_UI, 2));
        } else if (manager instanceof VideoPlayerActivity) {
            config.put(106, new UIConfig(106, VodShiftFragment.class, UIManager.DEFAULT_DURATION_OF_SHOW_UI, 1));
            config.put(108, new UIConfig(108, VodPauseFragment.class, UIManager.FOREVER_DURATION_OF_SHOW_UI, 1));
            config.put(117, new UIConfig(117, VGateVodErrorFragment.class, UIManager.FOREVER_DURATION_OF_SHOW_UI, 1));
            config.put(121, new UIConfig(121, WatchFragment.class, UIManager.FOREVER_DURATION_OF_SHOW_UI, 2));
        }
    }

    /**
     * Gives the live-TV SDK its settings before its first request: the province
     * (jscn.sdk.province_code, jscn.sdk.province_name), the key of the province info
     * (jscn.sdk.province_key) and the servers (jscn.sdk.servers: "built-in base=base" pairs
     * joined by ','). The SDK keeps it and fills the rest from the province info. Without servers
     * set there is nothing to ask, and the session is not started.
     */
    static boolean configureSdk() {
        String servers = SysUtils.getAppOrSysProp("jscn.sdk.servers");
        if (TextUtils.isEmpty(servers)) {
            Log.i(TAG, "configureSdk no servers set for the live-TV SDK");
            return false;
        }
        SdkConfig sdkConfig = new SdkConfig();
        sdkConfig.setProvinceCode(SysUtils.getAppOrSysProp("jscn.sdk.province_code"));
        sdkConfig.setProvinceName(SysUtils.getAppOrSysProp("jscn.sdk.province_name"));
        sdkConfig.setProvinceInfoKey(SysUtils.getAppOrSysProp("jscn.sdk.province_key"));
        for (String pair : servers.split(",")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                sdkConfig.setServerUrl(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
            }
        }
        Log.d(TAG, "configureSdk province = " + sdkConfig.getProvinceCode() + ", servers = " + servers);
        SdkInitManager.getInstance().initialize(null, sdkConfig);
        return true;
    }

    static void startSession(final Context ctx) {
        LoginManager.getInstance().getUserToken(ctx, (data, code, desc) -> {
            Log.d(TAG, "getUserToken code = " + code + ", desc = " + desc);
            if (data == null) {
                return;
            }
            mUserAuthInfo = data;
            LoginManager.getInstance().detectNetwork(ctx, data.getToken(), (ok, info, errCode, errDesc) -> {
                Log.d(TAG, "detectNetwork ok = " + ok + ", code = " + errCode + ", info = " + info);
                if (ok && info != null) {
                    mNetInfo = info;
                    SharedPreferencesManager.getInstance(ctx).putValueString("area", info.getArea());
                }
            });
            checkLoginState();
        });
    }

    /**
     * Asks the SDK whether the account is logged in; a token past its period is fetched again
     * first.
     */
    public static void checkLoginState() {
        UserAuthInfo auth = mUserAuthInfo;
        if (auth == null) {
            Log.d(TAG, "checkLoginState no user token yet");
            return;
        }
        if (!LoginManager.getInstance().checkUserTokenValid(auth)) {
            Log.d(TAG, "checkLoginState token expired");
            mUserAuthInfo = null;
            startSession(StbApp.sApp);
            return;
        }
        LoginManager.getInstance().checkLoginState(auth.getToken(), (userInfo, code, desc) -> {
            boolean login = CODE_OK.equals(code) && userInfo != null && !"0".equals(userInfo.getLoginState());
            Log.d(TAG, "checkLoginState code = " + code + ", login = " + login);
            mUserInfo = login ? userInfo : null;
            isThirdLogin = login;
        });
    }

    public static void Logout() {
        UserAuthInfo auth = mUserAuthInfo;
        UserInfo user = mUserInfo;
        if (auth == null || user == null) {
            return;
        }
        LoginManager.getInstance().userLogout(auth.getToken(), user.getUid(), (ok, code, msg) -> {
            Log.d(TAG, "userLogout ok = " + ok + ", code = " + code + ", msg = " + msg);
            if (ok) {
                mUserInfo = null;
                isThirdLogin = false;
                sPendingProduct = null;
            }
        });
    }
}
