/*
 * Drives the login flow for callers on top of LoginApi: getting an app token after SDK
 * initialization, building a login QR link, polling login state, registering, logging out and
 * running a network check. Each entry point lazily creates the shared LoginApi and issues one
 * request. It then turns the response into a listener call carrying either "A000000" or a "0805-"
 * error code from buildErrorCode. Login type and state are kept both in AuthHelper and in the
 * "gitv_sdk_SP" preferences. checkLoginState needs AuthHelper to already hold an application
 * context, which getUserToken stores once SDK initialization finishes. It then continues through
 * queryVipInfo into LoginStateCallback, and possibly VipReportCallback, which deliver the final
 * listener result.
 */
package com.ixrerix.dvblive.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixrerix.dvblive.base.SdkConfig;
import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.base.entity.BaseEntity;
import com.ixrerix.dvblive.base.entity.DetectNetworkInfo;
import com.ixrerix.dvblive.base.net.CallBack;
import com.ixrerix.dvblive.base.net.NetResponse;
import com.ixrerix.dvblive.base.utils.AuthHelper;
import com.ixrerix.dvblive.base.utils.ErrorPingBackUtils;
import com.ixrerix.dvblive.base.utils.PLog;
import com.ixrerix.dvblive.base.utils.TimeUtils;
import com.ixrerix.dvblive.login.event.LoginEvent;
import com.ixrerix.dvblive.login.event.LoginTypeHolder;
import com.ixrerix.dvblive.login.entity.QRCodeInfo;
import com.ixrerix.dvblive.login.entity.UserAuthInfo;
import com.ixrerix.dvblive.login.entity.UserInfo;
import com.ixrerix.dvblive.login.entity.VipUserInfo;
import com.ixrerix.dvblive.login.listener.CheckLoginStateListener;
import com.ixrerix.dvblive.login.listener.GetLoginQRCodeListener;
import com.ixrerix.dvblive.login.listener.OnDetectNetworkListener;
import com.ixrerix.dvblive.login.listener.OnGetUserTokenListener;
import com.ixrerix.dvblive.login.listener.UserLogoutListener;
import com.ixrerix.dvblive.login.pingback.LoginPingBack;
import com.ixrerix.dvblive.pay.listener.DataLoadListener;

public class LoginManager {
    /**
     * Matches the path that getLoginQR puts after the login host and before the su value.
     */
    public static final String LOGIN_QR_CODE_XIAODU = "uc/tl?su=";
    /**
     * Lazily created singleton. getInstance checks it once without the lock and again inside it,
     * so only the first callers pay for synchronization.
     */
    private static LoginManager instance;
    /**
     * Package-private so LoginStateCallback can reach it to send the sync request. Each public
     * entry point creates it if still null, and queryVipInfo relies on checkLoginState having done
     * so.
     */
    LoginApi loginApi;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }


    /**
     * 获取用户登录token
     *
     * @param context
     * @param listener
     */
    public void getUserToken(Context context, OnGetUserTokenListener listener) {
        if (loginApi == null) {
            loginApi = new LoginApi();
        }
        //sdk初始化
        PLog.i("LoginManager", "getUserToken");
        // This first initialization runs without a token; the token obtained below is passed to a
        // second initialization in initSdk.
        SdkConfig sdkConfig = new SdkConfig();
        SdkInitManager.getInstance().initialize(context, sdkConfig, null, (result, code, desc) -> {
            //保存上下文
            AuthHelper.setApplicationContext(context);
            if (result) {
                //获取token
                loginApi.fetchAuthToken(new CallBack<BaseEntity<UserAuthInfo>>() {
                    @Override
                    public void onResponse(BaseEntity<UserAuthInfo> baseEntity, NetResponse netResponse) {
                        if (baseEntity != null) {
                            PLog.e("LoginManager", "get token info");
                            if (baseEntity.getData() == null) {
                                // Error codes on this path are "0805-40" followed by the short
                                // code for the response.
                                listener.onGetUserToken(null, buildErrorCode(netResponse, "40"), "empty data");
                                PLog.d("LoginManager", "Get user auth fail!");
                            } else {
                                UserAuthInfo userAuthInfo = baseEntity.getData();
                                //token获取时间
                                userAuthInfo.setTimestamp(TimeUtils.currentTimeMillis());

                                PLog.d("LoginManager", "userAuthInfo=" + userAuthInfo);

                                // Re-initializes the SDK with the new token. Its outcome is only
                                // logged and does not delay or change the listener call below.
                                initSdk(context, userAuthInfo.getToken());

                                listener.onGetUserToken(baseEntity.getData(), "A000000", baseEntity.getMessage());
                            }
                        } else {
                            PLog.e("LoginManager", "out get token error");
                            listener.onGetUserToken(null, buildErrorCode(netResponse, "40"), "empty data");
                        }
                    }
                });
            } else {
                PLog.e("LoginManager", "initialize false");
                // An initialization failure passes its own code and description through unchanged.
                listener.onGetUserToken(null, code, desc);
            }
        }, null);
    }

    /**
     * 通过 xlc 注册接口登录
     *
     * @param skillToken
     * @param listener
     */
    public void getXiaolanchuanLogin(String skillToken, CheckLoginStateListener listener) {
        if (loginApi == null) {
            loginApi = new LoginApi();
        }
        loginApi.registerXiaolanchuan(skillToken, new CallBack<BaseEntity<UserInfo>>() {
            @Override
            public void onResponse(BaseEntity<UserInfo> entity, NetResponse netResponse) {
                super.onResponse(entity, netResponse);
                PLog.d("LoginManager", "ggg:" + entity);
                if (entity != null) {
                    if (entity.getData() == null) {
                        PLog.e("LoginManager", "queryUserVipInfo index=0");

                        listener.onUserInfo(null, buildErrorCode(netResponse, "42"), "empty data");
                    } else if (TextUtils.isEmpty(entity.getData().getUid()) && !"1".equals(entity.getData().getLoginState())) {
                        PLog.e("LoginManager", "queryUserVipInfo index=1");

                        listener.onUserInfo(entity.getData(), buildErrorCode(netResponse, "42"), "empty data");
                    } else {
                        //保存登录态
                        AuthHelper.setLoginState(entity.getData().getLoginState());

                        listener.onUserInfo(entity.getData(), "A000000", entity.getMessage());
                    }
                } else {
                    PLog.e("LoginManager", "queryUserVipInfo index=2");

                    listener.onUserInfo(null, buildErrorCode(netResponse, "42"), "empty data");
                }
            }
        });
    }


    /**
     * 登录 查询loginState 状态
     *
     * @param token
     * @param listener
     */
    public void checkLoginState(String token, CheckLoginStateListener listener) {
        if (loginApi == null) {
            loginApi = new LoginApi();
        }
        // Fails before any request is sent because the failure branches call clearLoginState,
        // which opens preferences through this context.
        if (AuthHelper.getApplicationContext() == null) {
            throw new NullPointerException("context is null!");
        }
        loginApi.pollLoginState(token, new CallBack<BaseEntity<UserInfo>>() {
            @Override
            public void onResponse(BaseEntity<UserInfo> entity, NetResponse netResponse) {
                // Kept for queryVipInfo, which sends it as the VIP query's header token.
                final String loginToken = token;
                if (entity != null) {
                    if (entity.getData() == null) {
                        PLog.e("LoginManager", "queryUserVipInfo index=0");
                        // Each failure branch resets the stored login type and records the
                        // server's login state, or "0" when there is no entity, before reporting
                        // error code 42.
                        clearLoginState(entity);

                        listener.onUserInfo(null, buildErrorCode(netResponse, "42"), "empty data");
                    } else if (TextUtils.isEmpty(entity.getData().getUid()) && !"1".equals(entity.getData().getLoginState())) {
                        PLog.e("LoginManager", "queryUserVipInfo index=1");
                        clearLoginState(entity);

                        listener.onUserInfo(entity.getData(), buildErrorCode(netResponse, "42"), "empty data");
                    } else {
                        //保存登录类型 登录态
                        if (AuthHelper.getApplicationContext() != null) {
                            SharedPreferences sp = AuthHelper.getApplicationContext().getSharedPreferences("gitv_sdk_SP", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // State "0" removes the stored login type. Any other state stores the
                            // response's login type as a string in both the preferences and
                            // AuthHelper.
                            if (TextUtils.equals("0", entity.getData().getLoginState())) {
                                editor.remove("login_type");
                                AuthHelper.setLoginType(null);
                            } else {
                                editor.putString("login_type", String.valueOf(entity.getData().getLoginType()));
                                AuthHelper.setLoginType(String.valueOf(entity.getData().getLoginType()));
                            }

                            AuthHelper.setLoginState(entity.getData().getLoginState());
                            // apply writes asynchronously; the in-memory AuthHelper values are
                            // already updated above.
                            editor.apply();
                        }
                        // No listener call happens here on success. The listener hears from
                        // LoginStateCallback after the VIP query, with the VIP fields merged in.
                        queryVipInfo(loginToken, entity.getData(), listener);
                    }
                } else {
                    PLog.e("LoginManager", "queryUserVipInfo index=2");
                    clearLoginState(null);

                    listener.onUserInfo(null, buildErrorCode(netResponse, "42"), "empty data");
                }
            }
        });
    }

    /**
     * 检测网络
     *
     * @param context
     * @param detectParam
     * @param listener
     */
    public void detectNetwork(Context context, String detectParam, OnDetectNetworkListener listener) {
        SdkInitManager.getInstance().detectNetworkInit(context, detectParam, new DataLoadListener<DetectNetworkInfo>() {
            @Override
            public void onDataLoad(boolean result, DetectNetworkInfo detectNetworkInfo, String code, String desc, boolean extraFlag) {
                PLog.e("LoginManager", "detectNetwork:" + result + " code:" + code + " desc:" + desc);
                PLog.d("LoginManager", "detectNetwork detectNetworkInfo:" + detectNetworkInfo);
                // The extraFlag argument is not forwarded to the listener.
                listener.OnDetectNetworkLoad(result, detectNetworkInfo, code, desc);
            }
        });
    }

    /**
     * 获取登录二维码
     *
     * @param skillToken
     * @param loginType
     * @param listener
     */
    public void getLoginQR(String skillToken, String loginType, GetLoginQRCodeListener listener) {
        // Defaults the areaType to "0".
        getLoginQR(skillToken, loginType, "0", listener);
    }

    /**
     * 获取登录二维码
     *
     * @param skillToken
     * @param loginType
     * @param param      areaType
     * @param listener
     */
    public void getLoginQR(String skillToken, String loginType, String param, GetLoginQRCodeListener listener) {
        if (loginApi == null) {
            loginApi = new LoginApi();

        }
        loginApi.fetchLoginQrCode(skillToken, loginType, param, new CallBack<BaseEntity<QRCodeInfo>>() {
            @Override
            public void onResponse(BaseEntity<QRCodeInfo> baseEntity, NetResponse netResponse) {
                if (baseEntity != null) {
                    PLog.e("LoginManager", "get LoginQR info");
                    // An empty su is treated the same as missing data, since the link below cannot
                    // be formed without it.
                    if (baseEntity.getData() == null || TextUtils.isEmpty(baseEntity.getData().getSu())) {
                        listener.onGetLoginQRCode(null, buildErrorCode(netResponse, "41"), "empty data");
                    } else {
                        QRCodeInfo qrCodeInfo = baseEntity.getData();
                        // The listener receives this full link rather than the raw su.
                        String qrCode = "https://login.example/uc/tl?su=" + qrCodeInfo.getSu();

                        listener.onGetLoginQRCode(qrCode, "A000000", baseEntity.getMessage());
                    }
                } else {
                    PLog.e("LoginManager", "out get LoginQR error");

                    listener.onGetLoginQRCode(null, buildErrorCode(netResponse, "41"), "empty data");
                }
            }
        });
    }

    public boolean checkUserTokenValid(UserAuthInfo userAuthInfo) {
        // period is in seconds and timestamp in milliseconds, hence the multiplication by 1000L in
        // long arithmetic. Example: timestamp 1,000,000 with period 7200 stays valid until the
        // clock reads 8,200,000.
        return userAuthInfo != null && !TextUtils.isEmpty(userAuthInfo.getToken()) && TimeUtils.currentTimeMillis() - userAuthInfo.getTimestamp() <= userAuthInfo.getPeriod() * 1000L;
    }

    private void initSdk(Context context, String token) {
        SdkConfig sdkConfig = new SdkConfig();
        // Both listeners only log, so the result of this token-bearing initialization is not
        // reported to any caller.
        SdkInitManager.getInstance().initialize(context, sdkConfig, token, (result, code, desc) -> {
            PLog.d("LoginManager", "result=" + result + ", code=" + code + ",desc=" + desc);
        }, (result, token1, code, desc) -> {
            PLog.d("LoginManager", "result=" + result + ", code=" + code + ",desc=" + desc);
        });
    }

    private void clearLoginState(BaseEntity<UserInfo> baseEntity) {
        // Assumes AuthHelper already holds a context; checkLoginState verifies this before sending
        // its request.
        SharedPreferences sp = AuthHelper.getApplicationContext().getSharedPreferences("gitv_sdk_SP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("login_type");
        AuthHelper.setLoginType(null);
        if (baseEntity != null && baseEntity.getData() != null) {
            AuthHelper.setLoginState(baseEntity.getData().getLoginState());
        } else {
            AuthHelper.setLoginState("0");
        }
        // commit writes synchronously, so the removal is stored before the listener is told of the
        // failure.
        editor.commit();
    }

    private void queryVipInfo(String token, UserInfo userInfo, CheckLoginStateListener listener) {
        // LoginStateCallback receives this manager, the listener, the polled user and the token,
        // so it can merge VIP data or send a sync request.
        loginApi.queryUserVip(token, userInfo, new LoginStateCallback(this, listener, userInfo, token));
    }

    UserInfo mergeVipInfo(UserInfo userInfo, VipUserInfo vipUserInfo) {
        // Returns null when either side is missing, and callers then pass that null as the user
        // info.
        if (userInfo == null || vipUserInfo == null) return null;
        // Copies the VIP fields onto userInfo in place and returns that same object.
        userInfo.setIsVip(vipUserInfo.getIsVip());
        userInfo.setVipEndTime(vipUserInfo.getVipEndTime());
        userInfo.setVipInfos(vipUserInfo.getVipInfos());
        return userInfo;
    }

    String buildErrorCode(NetResponse netResponse, String baseCode) {
        // Example: base code "42" gives "0805-42" followed by whatever getShortErrorCode returns
        // for the response.
        return "0805-" + baseCode + ErrorPingBackUtils.getShortErrorCode(netResponse);
    }

    public void userLogout(String token, String uid, UserLogoutListener listener) {
        if (loginApi == null) {
            loginApi = new LoginApi();
        }
        loginApi.exitUser(token, uid, new CallBack<BaseEntity<UserInfo>>() {
            @Override
            public void onResponse(BaseEntity<UserInfo> baseEntity, NetResponse netResponse) {
                if (baseEntity != null) {
                    if (baseEntity.getData() == null) {
                        PLog.e("LoginManager", "userLogout!");

                        listener.onUserLogout(false, buildErrorCode(netResponse, "43"), "empty data");
                    } else {
                        PLog.i("LoginManager", "userLogout state:" + baseEntity.getData().getLoginState());
                        LoginTypeHolder loginTypeHolder = new LoginTypeHolder();
                        loginTypeHolder.setType(baseEntity.getData().getLoginType());
                        // The exit ping back is sent whenever data is present, before the login
                        // state is checked.
                        LoginPingBack.sendLogin(baseEntity.getData().getUid(), baseEntity.getData().getIsVip(), LoginEvent.AUTO_EXIT.getCode(), loginTypeHolder);

                        // Local login type and state are cleared only when the server reports
                        // state "0"; the listener's success flag below uses the same test.
                        if (AuthHelper.getApplicationContext() != null && "0".equals(baseEntity.getData().getLoginState())) {
                            SharedPreferences sp = AuthHelper.getApplicationContext().getSharedPreferences("gitv_sdk_SP", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.remove("login_type");
                            AuthHelper.setLoginType(null);
                            AuthHelper.setLoginState(null);
                            editor.apply();
                        }
                        listener.onUserLogout("0".equals(baseEntity.getData().getLoginState()), "A000000", baseEntity.getMessage());
                    }
                } else {
                    PLog.e("LoginManager", "out userLogout!");
                    // Uses the network response's description rather than "empty data" when the
                    // body is absent.
                    listener.onUserLogout(false, buildErrorCode(netResponse, "43"), netResponse.getDesc());
                }
            }
        });
    }
}
