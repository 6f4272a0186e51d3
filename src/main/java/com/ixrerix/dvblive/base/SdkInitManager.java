/*
 * Coordinates SDK start-up as a process-wide singleton: it merges the caller's config into the
 * stored one, moves the work to the main looper, then runs a chain of network requests whose
 * outcome goes to two optional listeners. When no partner code is known it fetches the server time
 * and then province info. Otherwise it either syncs the clock and verifies the user token (three
 * channels) or checks the cached auth token and refreshes it. The flags initializing,
 * tokenRequesting and notifyRequesting block duplicate requests while one is pending. The host
 * getters prefer config values and fall back to defaults set through the protected setters.
 */
package com.ixrerix.dvblive.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ixrerix.dvblive.base.entity.ClockSync;
import com.ixrerix.dvblive.base.entity.DetectNetworkInfo;
import com.ixrerix.dvblive.base.utils.AuthHelper;
import com.ixrerix.dvblive.base.utils.DeviceUtils;
import com.ixrerix.dvblive.base.utils.PLog;
import com.ixrerix.dvblive.base.utils.PingBackUtils;
import com.ixrerix.dvblive.base.utils.TimeUtils;
import com.ixrerix.dvblive.pay.listener.DataLoadListener;

public class SdkInitManager {

    public static final String PREFERENCE_FILE = "gitv_sdk_SP";

    /**
     * Channel ids are two-digit strings compared against getChannelId(); CHANNEL_ID_JSRHYW is one
     * of the three channels that take the clock-sync and user-token path.
     */
    public static final String CHANNEL_ID_JSRHYW = "28";

    public static final String CHANNEL_ID_XIAOMI = "01";

    public static final String CHANNEL_ID_HUAWEI = "11";

    public static final String CHANNEL_ID_XIAO_DU = "22";

    public static final String CHANNEL_ID_HUANQ = "39";

    /**
     * For CHANNEL_ID_XIAOLANCHUAN, detectNetworkInit returns without calling its listener, and
     * checkNetwork and verifyUserToken report success at once without a request.
     */
    public static final String CHANNEL_ID_XIAOLANCHUAN = "40";

    public static final String DEVICE_HONER = "HONOR";

    /**
     * Guards the background refresh (refreshAuthToken with notify false) so only one runs at a
     * time; the response callback clears it only when its last flag is false.
     */
    private boolean notifyRequesting;

    private static SdkInitManager instance;

    /**
     * The default* fields are fallbacks filled through the protected setters; each getter uses one
     * only when the matching config value is empty.
     */
    private String defaultPartnerCode; // 默认partnerCode
    private String defaultPartnerKey; // 默认Key
    private String defaultDispatchHost; // 默认调度Url
    private String defaultVodDispatchHost; // 默认点播调度Url
    private String defaultClarityPayAuthUrl; // 默认授权-清晰度鉴权Host
    private String defaultPreviewHost; // 默认预览Host
    private String defaultUserAuthUrl; // 默认用户授权Host
    private String defaultUserUrl; // 默认用户账户Host
    private String defaultUuid; // 默认uuid
    private String userId; // 用户id

    private String uniqueDeviceId;//设备唯一标识

    /**
     * Created on the first initializeInternal call that has a non-null context; every network step
     * below goes through it.
     */
    private DataManager2 requestHelper;
    /**
     * The first config passed in is kept as this object; later calls only copy their non-empty
     * fields onto it.
     */
    private AbstractSdkConfig config;
    private SdkInitResultListener resultListener;
    private GetTokenListener tokenListener;
    /**
     * Set when the time fetch or clock sync starts and cleared by notifyInitDone or
     * notifyGetTokenDone, so a second start while one is pending returns early.
     */
    private boolean initializing = false;
    /**
     * Blocks a second user-token check or foreground token refresh while one is in flight; the
     * request callbacks clear it.
     */
    private boolean tokenRequesting;

/**
 * Screen size measured on the first initializeInternal call with a context; both stay 0 until
 * then.
 */
private int width = 0;
private int height = 0;
/**
 * Used by initialize to move initializeInternal onto the main looper when called from another
 * thread.
 */
private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SdkInitManager() {
    }

    /**
     * Checks for an instance, then checks again under the class lock before creating it, so every
     * caller gets the same object.
     */
    public static SdkInitManager getInstance() {
        if (instance == null) {
            synchronized (SdkInitManager.class) {
                if (instance == null) {
                    instance = new SdkInitManager();
                }
            }
        }
        return instance;
    }


    /**
     * 获取视频可播放能力检测信息
     * @param context  Context
     * @param userToken  用户token
     * @param listener 结果监测
     */
    public void detectNetworkInit(final Context context, final String userToken, final DataLoadListener<DetectNetworkInfo> listener){
        PLog.d("SdkInitManager", "getChannelId()2:"+getChannelId());
        // The skip channel returns here without ever invoking the listener, so the caller gets no
        // callback at all.
        if(CHANNEL_ID_XIAOLANCHUAN.equals(getChannelId())){
            return ;
        }
        String channelId = getChannelId();

        // Only the three clock-sync channels may run this probe; any other channel fails at once
        // with the config's error prefix followed by 0192, e.g. prefix "E" gives "E0192".
        if (!channelId.equals(SdkInitManager.CHANNEL_ID_XIAO_DU) &&
                !channelId.equals(SdkInitManager.CHANNEL_ID_JSRHYW)&&
                !channelId.equals(CHANNEL_ID_HUANQ)) {
            listener.onDataLoad(false,null,config.getErrorCodePrefix()+ "0192","Unsupported channel",false);
            return;
        }
        // While TimeUtils does not report an update, the probe is refused with the same code but a
        // different message.
        if (!TimeUtils.isUpdated()) {
            listener.onDataLoad(false,null,config.getErrorCodePrefix()+ "0192","detectNetwork error!",false);
            return;
        }
        // The result is passed through unchanged; unlike verifyUserToken, this path neither uses
        // tokenRequesting nor calls the token listener.
        requestHelper.detectNetworkWithToken(context, config, userToken, new DataLoadListener<DetectNetworkInfo>() {
            @Override
            public void onDataLoad(boolean result, DetectNetworkInfo networkInfo, String errorCode, String message, boolean notifyReturn) {
                  listener.onDataLoad(result,networkInfo,errorCode,message,notifyReturn);
            }
        });
    }

    @Deprecated
    public void initialize(final Context context, final AbstractSdkConfig config) {
        // Same as the three-argument form with no result listener.
        initialize(context, config, null);
    }

    @Deprecated
    public void initialize(final Context context, final AbstractSdkConfig config, final SdkInitResultListener
            resultListener) {
        // Passes a null token and a null token listener, so the token path either skips or reports
        // a null token.
        initialize(context, config, null, resultListener, null);
    }

    /**
     * Initialize sdk business logic.
     *
     * @param context        {@link Context}
     * @param config         Sdk init config
     *                       {@link AbstractSdkConfig}
     * @param token          User token
     * @param resultListener (Optional)Result listener. Can be null.
     * @param tokenListener  (Optional)GetTokenListener. Can be null.
     */
    public void initialize(final Context context, final AbstractSdkConfig config, final String token,
                           final SdkInitResultListener resultListener, final GetTokenListener tokenListener) {
        // config is the only required argument; token and both listeners may be null.
        if (config == null) throw new IllegalArgumentException("config is null");
        config.log("SdkInitManager", "initialize: config=" + config, Log.INFO, true, true);

        boolean isMainLoop = Looper.myLooper() == Looper.getMainLooper();

        // Only logs; the flow continues whatever kind of context is passed.
        if (context instanceof Application) {
            config.log("SdkInitManager", "not Application.", Log.ERROR, true, false);
        }

        // The context reaches AuthHelper before any thread switch, so it is set even when
        // initializeInternal runs later from the posted task.
        AuthHelper.setApplicationContext(context);

        // A null context or a main-thread caller runs at once; any other thread posts the work, so
        // the merge and the first request start on the main looper.
        if (context == null || isMainLoop) {
            initializeInternal(context, config, token, resultListener, tokenListener);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initializeInternal(context, config, token, resultListener, tokenListener);
                }
            });
        }
    }


    /**
     * With a null context this only merges the config: it stores no listeners and starts no
     * request.
     */
    private void initializeInternal(final Context context, final AbstractSdkConfig config,
                                    final String token, final SdkInitResultListener resultListener,
                                    final GetTokenListener tokenListener) {
    // 获取宽高
    if (context != null && (width == 0 || height == 0)){
        // Measured only while a dimension is still 0, so later calls reuse the first values.
        width = DeviceUtils.getScreenWidth(context);
        height = DeviceUtils.getScreenHeight(context);
        }

        config.log("SdkInitManager", "initializeInternal: width=" + width + ", height=" + height,
                false, false);

        // The merge runs under the instance lock, the same lock the synchronized getters use, so a
        // reader never sees a half-copied config.
        synchronized (this) {
        if (this.config != null) {
            // 处理一些配置内容动态更改
        if (!TextUtils.isEmpty(config.getProvinceCode())) {
        // A new, non-empty province that differs from the stored one clears both the config's and
        // the default partner code; getPartnerCode then returns empty and the time and province
        // fetch below runs again.
        if (!TextUtils.equals(config.getProvinceCode(), this.config.getProvinceCode())) {
            this.config.setPartnerCode(null);
            setPartnerCode(null);
        }
        this.config.setProvinceCode(config.getProvinceCode());
        }

        // Empty fields in the new config leave the stored values unchanged; the same rule holds
        // for each field copied below.
        if (!TextUtils.isEmpty(config.getDispatchHost())) {
            this.config.setDispatchHost(config.getDispatchHost());
        }


        if (!TextUtils.isEmpty(config.getVodDispatchHost())) {
            this.config.setVodDispatchHost(config.getVodDispatchHost());
        }

        if (!TextUtils.isEmpty(config.getInfoUrl())) {
            this.config.setInfoUrl(config.getInfoUrl());
        }

        if (!TextUtils.isEmpty(config.getPreviewHost())) {
            this.config.setPreviewHost(config.getPreviewHost());
        }

        if (!TextUtils.isEmpty(config.getProvinceInfoKey())) {
            this.config.setProvinceInfoKey(config.getProvinceInfoKey());
        }
        // Server URL entries from the new config are merged through putServerUrls on the stored
        // one.
        this.config.putServerUrls(config);
        } else {
            // First call: the caller's object becomes the stored config itself.
            this.config = config;
        }
        }
        if(context == null){
            return ;
        }
        synchronized (this) {
        // Listeners are replaced on every call, even with null, so a later call that passes no
        // listeners silences the earlier ones.
        this.resultListener = resultListener;
        this.tokenListener = tokenListener;
        }

        if (requestHelper == null) {
            requestHelper = new DataManager2();
        }

        config.log("SdkInitManager", "partnerCode:" + getPartnerCode(), false, false);
        // No partner code yet: fetch the server time, then province info in fetchToken.
        if (TextUtils.isEmpty(getPartnerCode())) {
            //开始请求省份信息
            if (initializing) {
                config.log("SdkInitManager", "getPartnerCode: initializing...", false, true);
                return;
            }
            initializing = true;

            // Uses this.config, the merged stored config, not the parameter; on success the
            // returned time string becomes the sign for the province request.
            requestHelper.fetchTime(this.config, new DataLoadListener<String>() {
                @Override
                public void onDataLoad(boolean isSuccess, String responseDate, String errorCode, String message, boolean isSpecialCodeError) {
                    if (isSuccess) {
                        fetchToken(context, responseDate);
                    } else {
                        notifyInitDone(false, errorCode, message);
                    }
                }
            });
        } else {
          // 初始化上报信息
            PingBackUtils.init(this.config.getProvinceName());
            String channelId = getChannelId();
            // For one channel the debug logs are raised to info level.
            if (TextUtils.equals(CHANNEL_ID_HUAWEI, channelId)) {
                PLog.setLogDebugToInfo(true);
            }
        this.config.log("SdkInitManager", "channelId: " + channelId, false, false);
        // An empty channel id reaches neither branch below, so no listener is called.
        if (!TextUtils.isEmpty(channelId)) {
            if (channelId.equals(SdkInitManager.CHANNEL_ID_XIAO_DU) || channelId.equals(SdkInitManager.CHANNEL_ID_JSRHYW)||channelId.equals(SdkInitManager.CHANNEL_ID_HUANQ)) {
                // If the clock is not yet synced, syncClock reports both steps. Otherwise init
                // success is reported at once and the user token is checked. Channels outside the
                // three go to checkTokenValidity with source 1.
                if (!TimeUtils.isUpdated()) {
                    syncClock(context, token);
                } else {

                    notifyInitDone(true, "A000000", "ok");

                    verifyUserToken(context, token);
                }
            } else {
                //判断一个Token是否有效
                checkTokenValidity(context, 1);
            }
        }
        }

    }

    public synchronized String getHttpDispatchUrl() {
        String disHost = config.getDispatchHost();
        if (TextUtils.isEmpty(disHost)) {
            disHost = defaultDispatchHost;
        }
        if (config != null) {
            config.log("SdkInitManager", "disHost=" + disHost, false, false);
        }
        return TextUtils.isEmpty(disHost) ? null : String.format("http://%s/", disHost);
    }

    public synchronized String getHttpsDispatchUrl() {
        String disHost = config.getDispatchHost();
        if (TextUtils.isEmpty(disHost)) {
            disHost = defaultDispatchHost;
        }
        if (config != null) {
            config.log("SdkInitManager", "disHost=" + disHost, false, false);
        }
        return TextUtils.isEmpty(disHost) ? null : String.format("https://%s/", disHost);
    }


    /**
     * Builds an https URL from the clarity pay auth host or its default.
     */
    public synchronized String getHttpsClarityPayAuthUrlUrl() {
        String clarityPayAuthUrl = config.getClarityPayAuthUrl();
        if (TextUtils.isEmpty(clarityPayAuthUrl)) {
            clarityPayAuthUrl = defaultClarityPayAuthUrl;
        }
        if (config != null) {
            config.log("SdkInitManager", "clarityPayAuthUrlclarityPayAuthUrl=" + clarityPayAuthUrl, false, false);
        }
        return TextUtils.isEmpty(clarityPayAuthUrl) ? null : String.format("https://%s/", clarityPayAuthUrl);
    }


    /**
     * Same as the dispatch getters, but for the VOD dispatch host.
     */
    public synchronized String getHttpVodDispatchUrl() {
        String vodDisHost = config.getVodDispatchHost();
        if (TextUtils.isEmpty(vodDisHost)) {
            vodDisHost = defaultVodDispatchHost;
        }
        if (config != null) {
            config.log("SdkInitManager", "disHost=" + vodDisHost, false, false);
        }
        return TextUtils.isEmpty(vodDisHost) ? null : String.format("http://%s/", vodDisHost);
    }

    public synchronized String getHttpsVodDispatchUrl() {
        String vodDisHost = config.getVodDispatchHost();
        if (TextUtils.isEmpty(vodDisHost)) {
            vodDisHost = defaultVodDispatchHost;
        }
        if (config != null) {
            config.log("SdkInitManager", "vodDisHost=" + vodDisHost, false, false);
        }
        return TextUtils.isEmpty(vodDisHost) ? null : String.format("https://%s/", vodDisHost);
    }

    /**
     * Preview host as http; the https form follows.
     */
    public synchronized String getHttpPreviewUrl() {
        String prevHost = config.getPreviewHost();
        if (TextUtils.isEmpty(prevHost)) {
            prevHost = defaultPreviewHost;
        }

        if (config != null) {
            config.log("SdkInitManager", "prevHost=" + prevHost, false, false);
        }

        return TextUtils.isEmpty(prevHost) ? null : String.format("http://%s/", prevHost);
    }

    public synchronized String getHttpsPreviewUrl() {
        String prevHost = config.getPreviewHost();
        if (TextUtils.isEmpty(prevHost)) {
            prevHost = defaultPreviewHost;
        }

        if (config != null) {
            config.log("SdkInitManager", "prevHost=" + prevHost, false, false);
        }

        return TextUtils.isEmpty(prevHost) ? null : String.format("https://%s/", prevHost);
    }

    /**
     * User auth host as https, with defaultUserAuthUrl as fallback.
     */
    public synchronized String getHttpsUserAuthUrl() {
        String userAuthUrl = config.getUserAuthUrl();
        if (TextUtils.isEmpty(userAuthUrl)) {
            userAuthUrl = defaultUserAuthUrl;
        }

        if (config != null) {
            config.log("SdkInitManager", "userAuthuserAuthUrl=" + userAuthUrl, false, false);
        }

        return TextUtils.isEmpty(userAuthUrl) ? null : String.format("https://%s/", userAuthUrl);
    }

    /**
     * User account host as https, with defaultUserUrl as fallback.
     */
    public synchronized String getHttpsUserUrl() {
        String userUrl = config.getUserUrl();
        if (TextUtils.isEmpty(userUrl)) {
            userUrl = defaultUserUrl;
        }

        if (config != null) {
            config.log("SdkInitManager", "userUrluserUrl=" + userUrl, false, false);
        }

        return TextUtils.isEmpty(userUrl) ? null : String.format("https://%s/", userUrl);
    }

    /**
     * No default exists here; an empty version name yields null.
     */
    public String getHostVersionName() {
        String hostVersionName = config.getHostVersionName();
        if (config != null) {
            config.log("SdkInitManager", "hostVersionName=" + hostVersionName, false, false);
        }

        return TextUtils.isEmpty(hostVersionName) ? null : config.getHostVersionName();
    }

    public synchronized String getPartnerCode() {
        // The config's partner code wins; the default is used when config is null or its code is
        // empty.
        return config != null && !TextUtils.isEmpty(config.getPartnerCode()) ? config.getPartnerCode() : defaultPartnerCode;
    }

    public synchronized String getPartnerKey() {
        return config != null && !TextUtils.isEmpty(config.getPartnerKey()) ? config.getPartnerKey() : defaultPartnerKey;
    }

    /**
     * Never returns null: "" when unset, so callers can call equals on the result directly.
     */
    public synchronized String getChannelId() {
        return config != null && !TextUtils.isEmpty(config.getChannelId()) ? config.getChannelId() : "";
    }

    public synchronized String getProvinceInfoKey() {
        return config != null ? config.getProvinceInfoKey() : null;
    }

    /**
     * Points a built-in server URL at the server the config names for it, if any.
     */
    public synchronized String resolveServerUrl(String url) {
        // With no config yet, the URL comes back unchanged.
        return config != null ? config.resolveUrl(url) : url;
    }

    public synchronized String getChannelName() {
        return config.getChannelName();
    }

    /**
     * Config uuid first, then the value set through setUuid.
     */
    public synchronized String getUuid() {
        return config != null && !TextUtils.isEmpty(config.getUuid()) ? config.getUuid() : defaultUuid;
    }

    /**
     * Plain field access without the instance lock, unlike most other accessors.
     */
    public String getUniqueDeviceId() {
        return uniqueDeviceId;
    }

    public void setUniqueDeviceId(String uniqueDeviceId) {
        this.uniqueDeviceId = uniqueDeviceId;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    protected synchronized String getUserId() {
        return userId;
    }

    /**
     * Sets only the fallback; a partner code in the config still takes precedence in
     * getPartnerCode.
     */
    protected synchronized void setPartnerCode(String partnerCode) {
        this.defaultPartnerCode = partnerCode;
    }

    protected synchronized void setPartnerKey(String partnerKey) {
        this.defaultPartnerKey = partnerKey;
    }

    protected synchronized void setDispatchHost(String dispatchHost) {
        this.defaultDispatchHost = dispatchHost;
    }

    protected synchronized void setClarityPayAuthUrl(String clarityPayAuthUrl) {
        this.defaultClarityPayAuthUrl = clarityPayAuthUrl;
    }

    protected synchronized void setPreviewHost(String previewHost) {
        this.defaultPreviewHost = previewHost;
    }

    protected synchronized void setUserAuthUrl(String userAuthUrl) {
        this.defaultUserAuthUrl = userAuthUrl;
    }

    protected synchronized void setUserUrl(String userUrl) {
        this.defaultUserUrl = userUrl;
    }

    protected synchronized void setUuid(String uuid) {
        this.defaultUuid = uuid;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Clears only the listeners; pending requests still finish, but notifyInitDone and
     * notifyGetTokenDone then find no one to call. Config and flags are kept.
     */
    public synchronized void dispose() {
        resultListener = null;
        tokenListener = null;
    }

    private void fetchToken(final Context context, String timeSign) {
        // Requests province info signed with the server time. On success it reports init done with
        // the server's code and message; channels outside the three clock-sync ones then check the
        // cached token with source 2.
        requestHelper.fetchProvinceInfo(context, this.config, timeSign, new DataLoadListener<String>() {
            @Override
            public void onDataLoad(boolean isSuccess, String responseDate, String errorCode, String message, boolean isSpecialCodeError) {
                if (isSuccess) {
                    notifyInitDone(true, errorCode, message);
                    String channelId = getChannelId();
                    config.log("SdkInitManager", "channelId = " + channelId, false, false);
                    if (!channelId.equals(SdkInitManager.CHANNEL_ID_XIAO_DU) &&
                            !channelId.equals(SdkInitManager.CHANNEL_ID_JSRHYW)&&
                            !channelId.equals(SdkInitManager.CHANNEL_ID_HUANQ)) {
                        checkTokenValidity(context, 2);
                    }
                } else {
                    // On failure only the init listener hears about it; no token callback follows.
                    notifyInitDone(false, errorCode, message);
                }
            }
        });
    }


    private void syncClock(final Context context, final String token) {
        // Shares the initializing flag with the partner-code fetch, so a clock sync is not started
        // while either request is pending.
        if (initializing) {
            if (config != null) config.log("SdkInitManager", "getSyncClock: initializing...", false, true);
            return;
        }
        initializing = true;
        //同步时钟
        requestHelper.fetchClockSync(this.config, new DataLoadListener<ClockSync>() {
            @Override
            public void onDataLoad(boolean isSuccess, ClockSync clockSync, String errorCode, String message, boolean isSpecialCodeError) {
                if (isSuccess) {
                    // Reports init success first, which clears initializing. The token is then
                    // checked only while AuthHelper.detectNetworkState is non-zero; when it is 0,
                    // no token callback is sent.
                    notifyInitDone(true, "A000000", "ok");
                    if (AuthHelper.detectNetworkState != 0) {
                        PLog.e("SdkInitManager", "initializing is " + initializing);
                        // An empty or null token fails the token listener with code A000000.
                        if (TextUtils.isEmpty(token)) {
                            PLog.w("SdkInitManager", "token is null!");
                            notifyGetTokenDone(false, null, "A000000", "token is null!");
                        } else {
                            verifyUserToken(context, token);
                        }
                    }

                } else {
                    // Clock-sync failure uses the fixed code VOD000005 with the server's message.
                    notifyInitDone(false, "VOD000005", message);
                }
            }
        });
    }

    /**
     * source only appears in the log: 1 when called from initializeInternal, 2 from fetchToken.
     */
    private void checkTokenValidity(Context context, int source) {
        boolean tokeValid = AuthHelper.checkToken();
        PLog.i("SdkInitManager", "tokeValid: " + tokeValid + "," + source);
        if (tokeValid) {
            //Token有效
            notifyInitDone(true, "A000000", "ok");

            // A valid token goes on to checkNetwork only when the channel is neither the skip
            // channel nor the one checked by the second constant and detection is on. Otherwise
            // the cached token is reported, and a background refresh starts if it expires soon.
            if (!TextUtils.equals(getChannelId(), CHANNEL_ID_XIAOLANCHUAN) &&
                    !TextUtils.equals(getChannelId(), CHANNEL_ID_HUAWEI) && AuthHelper.detectNetworkState != 0) {
                checkNetwork(context);
            } else {
                notifyGetTokenDone(true, AuthHelper.getAuthToken(), "A000000", "ok");
                boolean tokeExpiredSoon = AuthHelper.tokeExpiredSoon();
                if (tokeExpiredSoon) refreshAuthToken(context, false);
            }
        } else {
            // An invalid token starts a foreground refresh whose result reaches the token
            // listener.
            refreshAuthToken(context, true);
        }
    }

    private void checkNetwork(final Context context) {
        PLog.d("SdkInitManager", "getChannelId()1:"+getChannelId());
        if(CHANNEL_ID_XIAOLANCHUAN.equals(getChannelId())){
            notifyGetTokenDone(true, null, "A000000", "ok");
            return ;
        }
        // On either outcome the cached auth token is reported, with success taken from the probe.
        requestHelper.detectNetwork(context, config, new DataLoadListener<DetectNetworkInfo>() {
            @Override
            public void onDataLoad(boolean isSuccess, DetectNetworkInfo detectNetworkInfo, String errorCode, String message, boolean isSpecialCodeError) {
                tokenRequesting = false;
                notifyGetTokenDone(isSuccess, AuthHelper.getAuthToken(), errorCode, message);
            }
        });
    }

    private void verifyUserToken(final Context context, final String userToken) {
        PLog.d("SdkInitManager", "getChannelId()3:"+getChannelId());

        // The skip channel and a detection state of 0 both report the caller's token as valid
        // without a request.
        if(CHANNEL_ID_XIAOLANCHUAN.equals(getChannelId())){
            notifyGetTokenDone(true, userToken, "A000000", "ok");
            return ;
        }
        if (AuthHelper.detectNetworkState == 0) {
            notifyGetTokenDone(true, userToken, "A000000", "ok");
            return;
        }


        // A check already in flight makes this call return without a callback.
        if (tokenRequesting) return;
        tokenRequesting = true;

        // Only null is rejected here; an empty string goes on to the request.
        if (userToken == null) {
            tokenRequesting = false;
            config.log("SdkInitManager", "userToken is null!", Log.ERROR, false, false);
            notifyGetTokenDone(false, null, "A000000", "token is null !");
        } else {
            requestHelper.detectNetworkWithToken(context, this.config, userToken, new DataLoadListener<DetectNetworkInfo>() {
                @Override
                public void onDataLoad(boolean result, DetectNetworkInfo networkInfo, String errorCode, String message, boolean notifyReturn) {
                    tokenRequesting = false;
                    if (result) {
                        // On success the caller's token is handed back; on failure the token
                        // listener gets null with the server's code.
                        notifyGetTokenDone(true, userToken, "A000000", "ok");
                    } else {
                        notifyGetTokenDone(false, null, errorCode, message);
                    }
                }
            });
        }
    }

    private void refreshAuthToken(final Context context, final boolean notify) {
        if (config != null) config.log("SdkInitManager", "getAuthToken: notify=" + notify, false, false);
        // notify chooses the guard: a foreground refresh uses tokenRequesting, a background one
        // uses notifyRequesting, so one of each can run together.
        if (notify) {
            if (tokenRequesting) return;
            tokenRequesting = true;
        } else {
            if (notifyRequesting) return;
            notifyRequesting = true;
        }

        // notify also goes to the request as its last argument.
        requestHelper.fetchAuthToken(config, new DataLoadListener<String>() {
            @Override
            public void onDataLoad(boolean isSuccess, String token, String errorCode, String message, boolean isSpecialCodeError) {
                if (config != null)
                    config.log("SdkInitManager", "notify=" + notify + ", notifyReturn=" + isSpecialCodeError,
                            false, false);
                PLog.i("SdkInitManager", "getAuthToken result: " + isSuccess);
                // Only when the callback's last flag is true do the listeners hear anything;
                // otherwise both guards are cleared and the result is dropped.
                if (isSpecialCodeError) {
                    if (isSuccess) {
                        // A refreshed token is followed by the same network check as in
                        // checkTokenValidity when detection is on.
                        notifyInitDone(true, "A000000", "ok");

                        if (!TextUtils.equals(getChannelId(), CHANNEL_ID_XIAOLANCHUAN) &&
                                !TextUtils.equals(getChannelId(), CHANNEL_ID_HUAWEI) && AuthHelper.detectNetworkState != 0) {
                            checkNetwork(context);
                        } else {
                            tokenRequesting = false;
                            notifyGetTokenDone(true, AuthHelper.getAuthToken(), "A000000", "ok");
                        }
                    } else {
                        tokenRequesting = false;
                        // A failed refresh still reports init success; only the token listener
                        // gets the failure.
                        notifyInitDone(true, "A000000", "ok");
                        notifyGetTokenDone(false, null, errorCode, message);

                    }
                } else {
                    notifyRequesting = false;
                    tokenRequesting = false;

                }
            }
        }, notify);
    }

    /**
     * Clears initializing before the callback, so the listener may start a new initialize. The
     * listener is read under the lock and called outside it.
     */
    private void notifyInitDone(boolean isSuccess, String errorCode, String message) {
        initializing = false;
        if (config != null) {
            config.log("SdkInitManager", "onInitDone: isMainLoop=" + (Looper.myLooper() == Looper.getMainLooper()),
                    false, false);
        }
        SdkInitResultListener listener = getResultListener();
        if (listener != null) listener.onInitDone(isSuccess, errorCode, message);
    }

    private void notifyGetTokenDone(boolean isSuccess, String token, String errorCode, String message) {
        // Also clears initializing, since some paths end with only a token callback.
        initializing = false;
        if (config != null) {
            config.log("SdkInitManager", "onGetTokenDone: isMainLoop=" + (Looper.myLooper() == Looper.getMainLooper()),
                    false, false);
        }
        GetTokenListener listener = getTokenListener();
        if (listener != null) listener.onGetTokenDone(isSuccess, token, errorCode, message);
    }

    /**
     * Listener reads share the instance lock with their writes in initializeInternal and dispose.
     */
    private synchronized SdkInitResultListener getResultListener() {
        return resultListener;
    }

    private synchronized GetTokenListener getTokenListener() {
        return tokenListener;
    }
}
