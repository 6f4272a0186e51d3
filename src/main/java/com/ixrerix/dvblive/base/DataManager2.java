/*
 * Fetches server time, clock sync, province settings, network-detection results and auth tokens
 * over asynchronous HTTP. Results go into shared singletons (SdkInitManager, AuthHelper,
 * TimeUtils), and each outcome is reported to a DataLoadListener. Each fetch builds a URL ending
 * in NetUtils base params, wraps it in a RequestConfig and hands a callback to a new
 * NetworkFetcher. The callback treats only result code "A000000" as success. Province and
 * detection results are saved in SharedPreferences, so a failed request can fall back to the last
 * stored copy. The clock, detection and auth requests read partner code, key and dispatch URLs
 * from SdkInitManager, which applyProvinceInfo fills in, so their URLs reflect whatever province
 * data was last applied.
 */
package com.ixrerix.dvblive.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixrerix.dvblive.base.entity.Auth;
import com.ixrerix.dvblive.base.entity.BaseEntity;
import com.ixrerix.dvblive.base.entity.ClockSync;
import com.ixrerix.dvblive.base.entity.DetectNetworkInfo;
import com.ixrerix.dvblive.base.entity.UniProvincesBean;
import com.ixrerix.dvblive.base.net.CallBack;
import com.ixrerix.dvblive.base.net.JsonParser;
import com.ixrerix.dvblive.base.net.NetResponse;
import com.ixrerix.dvblive.base.net.NetworkFetcher;
import com.ixrerix.dvblive.base.net.RequestConfig;
import com.ixrerix.dvblive.base.utils.AesDecryptUtils;
import com.ixrerix.dvblive.base.utils.AuthHelper;
import com.ixrerix.dvblive.base.utils.DeviceUtils;
import com.ixrerix.dvblive.base.utils.ErrorPingBackUtils;
import com.ixrerix.dvblive.base.utils.HexUtils;
import com.ixrerix.dvblive.base.utils.NetUtils;
import com.ixrerix.dvblive.base.utils.PLog;
import com.ixrerix.dvblive.base.utils.PingBackUtils;
import com.ixrerix.dvblive.base.utils.TimeUtils;
import com.ixrerix.dvblive.pay.listener.DataLoadListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Has no fields of its own: every piece of state it reads or writes lives in the singletons or
 * SharedPreferences. The constructor and fetch methods are protected, so the class is reached
 * through a subclass or same-package code.
 */
public class DataManager2 {

    protected DataManager2() {
    }

    /**
     * 获取时间同步
     *
     * @param config   当前config
     * @param listener 监听
     */
    protected void fetchTime(AbstractSdkConfig config, final DataLoadListener<String> listener) {
        // The time request uses a fixed host. Version code 1039 and its name are passed both here
        // and to the RequestConfig below, so the query and the request agree.
        String timeUrl = "http://info.service.example" + "/autime" + "?apkVersion=" + "1.0.39" + NetUtils.getBaseParams(1039, "1.0.39", null);
        config.log("DataManager", "timeUrl = " + timeUrl, true, true);
        RequestConfig requestConfig = new RequestConfig.Builder()
                .setUrl(timeUrl)
                .get()
                .setCheckCode(true)
                .setVersionCode(1039)
                .setVersionName("1.0.39")
                .build();
        NetworkFetcher httpFetcher = new NetworkFetcher();
        // The callback runs when the fetch finishes. A null result (network or parse failure)
        // skips the success branch and ends in the 0191-00 error.
        httpFetcher.fetchAsync(requestConfig, new CallBack<BaseEntity<Auth>>() {
            @Override
            public void onResponse(BaseEntity<Auth> result, NetResponse netResponse) {
                if (result != null) {
                    String resultCode = result.getCode();
                    // Only the exact code "A000000" is success. A null, empty or other code falls
                    // through to the error path after this block.
                    if (!TextUtils.isEmpty(resultCode) && resultCode.equals("A000000")) {
                        Auth auth = result.getData();
                        config.log("DataManager", "onResponse: auth=" + auth
                                + ", desc=" + netResponse.getDesc(), true, true);
                        //记录鉴权成功时的系统启动时间
                        auth.setTimestamp(SystemClock.elapsedRealtime());
                        //生成token
                        String token = generateToken(auth);
                        // An empty token stops here with suffix 0105, before TimeUtils is updated,
                        // so a failed token never moves the clock.
                        if (TextUtils.isEmpty(token)) {
                            if (listener != null) {
                                String errorCodeForDisplay = config.getErrorCodePrefix() + "0105";
                                listener.onDataLoad(false, null, errorCodeForDisplay, netResponse.getDesc(), true);
                            }
                            return;
                        }
                        //更新时间到clock
                        TimeUtils.updateTime(auth.getTime());
                        // Unlike handleAuthResponse, this path hands the token only to the
                        // listener and does not store the Auth in AuthHelper.
                        if (listener != null) {
                            listener.onDataLoad(true, token, "A000000", netResponse.getDesc(), true);
                        }
                        return;
                    }
                }
                // Reached when the result is null or the code is not success. The code is built
                // from the network response, e.g. "<prefix>0191-00<short code>".
                String errorCodeForDisplay = buildErrorCode(netResponse, config, "0191", "00");
                config.log("DataManager", "errorCodeForDisplay1=" + errorCodeForDisplay + ", error:" + netResponse.getDesc(), 6, false, true);
                if (listener != null) {
                    listener.onDataLoad(false, null, errorCodeForDisplay, netResponse.getDesc(), true);
                }
            }
        });
    }


    /**
     * Builds display codes as prefix + type + "-" + sub-code + short code. With prefix "P", type
     * "0191", sub-code "00" and short code "E1", the result is "P0191-00E1". The argument named
     * prefixCode actually lands after the dash.
     */
    private String buildErrorCode(NetResponse netResponse, AbstractSdkConfig config, String errorType, String prefixCode) {

        return config.getErrorCodePrefix() + errorType + "-" + prefixCode + ErrorPingBackUtils.getShortErrorCode(netResponse);
    }


    /**
     * 同步服务器时钟
     *
     * @param config   当前config
     * @param listener 监听
     */
    protected void fetchClockSync(final AbstractSdkConfig config, final DataLoadListener<ClockSync> listener) {
        String clockUrl = config.getInfoUrl() + String.format("/clockSync/%s/0.json?version=%s&apkVersion=%s&mac=%s&partnerCode=%s",
                SdkInitManager.getInstance().getPartnerCode(),
                "0.0.0.0",
                "1.0.39",
                DeviceUtils.getMacAddress(),
                SdkInitManager.getInstance().getPartnerCode()
        ) + NetUtils.getBaseParams(1039, "1.0.39", null);
        config.log("DataManager", "clockUrl = " + clockUrl, true, true);

        RequestConfig requestConfig = new RequestConfig.Builder()
                .setUrl(clockUrl)
                .get()
                .setVersionCode(1039)
                .setVersionName("1.0.39")
                .build();
        NetworkFetcher httpFetcher = new NetworkFetcher();
        // The response is parsed straight into ClockSync rather than a BaseEntity wrapper, so
        // there is no result-code check; any non-null object counts as data.
        httpFetcher.fetchAsync(requestConfig, new CallBack<ClockSync>() {
            @Override
            public void onResponse(ClockSync clockSync, NetResponse netResponse) {
                if (clockSync != null) {
                    // The seconds value arrives as a string. For example, "42" parses to 42 and is
                    // pushed to TimeUtils. A null or non-numeric value throws; the exception is
                    // only logged.
                    try {
                        int second = Integer.parseInt(clockSync.getSecond());
                        TimeUtils.updateTime(second);
                    } catch (Exception e) {
                        config.log("DataManager", "e=  " + e, false, true);
                    }
                }
                if (listener != null) {
                    // A null ClockSync is reported as "VOD000005". If the listener is null,
                    // nothing is reported at all.
                    if (clockSync == null) {
                        listener.onDataLoad(false, null,
                                "VOD000005", "data is empty!", false);
                        return;
                    }
                    // Success is reported whenever the object exists, even if the seconds value
                    // failed to parse above and the clock was left unchanged.
                    listener.onDataLoad(true, clockSync, "A000000", "ok", false);
                }
            }
        });
    }

    /**
     * 获取省份信息
     *
     * @param context  上下文
     * @param config   当前config
     * @param token    token
     * @param listener 监听
     */
    protected void fetchProvinceInfo(final Context context, final AbstractSdkConfig config, String token, final DataLoadListener<String> listener) {
        // Only the province name is URL-encoded. Channel name, province code and token are
        // inserted as they are.
        String provinceName = NetUtils.urlEncode(config.getProvinceName());
        config.log("DataManager", "getPartnerCode: provinceName=" + provinceName, false, true);
        // The token is appended after the formatted query, and base params come last, as in the
        // other requests.
        String uniUrl = "https://info.service.example" + String.format("/provInfo/0.json?canal=%s&provCode=%s&provName=%s&tmType=sdk",
                SdkInitManager.getInstance().getChannelName(),
                config.getProvinceCode(),
                provinceName) + "&token=" + token
                + NetUtils.getBaseParams(1039, "1.0.39", null);
        config.log("DataManager", "uniUrl = " + uniUrl, true, true);
        RequestConfig requestConfig = new RequestConfig.Builder()
                .setUrl(uniUrl)
                .get()
                .setCheckCode(true)
                .setVersionCode(1039)
                .setVersionName("1.0.39")
                .build();
        NetworkFetcher httpFetcher = new NetworkFetcher();
        httpFetcher.fetchAsync(requestConfig, new CallBack<BaseEntity<UniProvincesBean>>() {
            @Override
            public void onResponse(BaseEntity<UniProvincesBean> result, NetResponse netResponse) {
                // Stays false unless the server data was applied. A false value leads to the
                // cached-copy fallback below.
                boolean apply = false;
                if (result != null) {
                    String resultCode = result.getCode();
                    PLog.i("DataManager", "code:" + result);
                    config.log("DataManager", "result code:" + resultCode, false, true);
                    if (!TextUtils.isEmpty(resultCode) && resultCode.equals("A000000")) {
                        UniProvincesBean provincesBean = result.getData();
                        if (provincesBean != null) {
                            // applyProvinceInfo changes SdkInitManager before it returns true. The
                            // bean is cached only when that call succeeds.
                            apply = applyProvinceInfo(config, provincesBean, config.getProvinceName());
                            if (apply) {
                                // The applied bean is stored as JSON under "UNI_PROVINCE", and
                                // editor.apply() writes it asynchronously. If serialization yields
                                // an empty string, the save is skipped but success is still
                                // reported.
                                String provincesBeanStr = JsonParser.parseObjectToString(provincesBean);
                                config.log("DataManager", "provincesBeanStr:" + provincesBeanStr, 3, false, true);
                                if (!TextUtils.isEmpty(provincesBeanStr)) {
                                    SharedPreferences provinceSharedPreferences = context.getSharedPreferences("gitv_sdk_SP", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = provinceSharedPreferences.edit();
                                    editor.putString("UNI_PROVINCE", provincesBeanStr);
                                    editor.apply();
                                }
                                if (listener != null) {
                                    listener.onDataLoad(true, null, "A000000", "ok", true);
                                }
                                return;
                            }
                        }
                    }
                }

                //服务器请求或解析失败了，需要从本地获取保存好的数据
                SharedPreferences provinceSharedPreferences = context.getSharedPreferences("gitv_sdk_SP", Context.MODE_PRIVATE);
                // The default "" means nothing has been cached yet, which skips straight to the
                // error report.
                String provincesBeanStr = provinceSharedPreferences.getString("UNI_PROVINCE", "");
                config.log("DataManager", "local provincesBeanStr:" + provincesBeanStr, 3, false, true);
                if (!TextUtils.isEmpty(provincesBeanStr)) {
                    // An empty anonymous CallBack subclass is passed to tell the parser that the
                    // target type is UniProvincesBean.
                    UniProvincesBean provincesBean = JsonParser.parseAsObject(provincesBeanStr, new CallBack<UniProvincesBean>() {
                    });
                    if (provincesBean != null) {
                        // The cached bean goes through the same decrypt-and-apply steps. Success
                        // is reported with the same "A000000" as the live path, so the listener
                        // cannot tell cached data from fresh data.
                        apply = applyProvinceInfo(config, provincesBean, config.getProvinceName());
                        if (apply) {
                            if (listener != null) {
                                listener.onDataLoad(true, null, "A000000", "ok", true);
                            }
                            return;
                        }
                    }
                }

                // Reached only when both the server response and the cached copy failed. The code
                // still comes from the server's NetResponse.
                String errorCodeForDisplay = buildErrorCode(netResponse, config, "0191", "00");
                config.log("DataManager", "errorCodeForDisplay2=" + errorCodeForDisplay + ", error:" + netResponse.getDesc(), 6, false, true);
                if (listener != null) {
                    listener.onDataLoad(false, null, errorCodeForDisplay, netResponse.getDesc(), true);
                }
            }
        });
    }


    /**
     * 转换并应用省份信息
     */
    private boolean applyProvinceInfo(AbstractSdkConfig config, UniProvincesBean provincesBean, String provinceName) {
        // Both uuid and pkey must be non-empty. Otherwise the method logs and returns false
        // without touching SdkInitManager.
        if (!TextUtils.isEmpty(provincesBean.getUuid()) && !TextUtils.isEmpty(provincesBean.getPkey())) {
            // Both fields arrive as hex strings, which are turned into bytes and then decrypted
            // with AesDecryptUtils. Any exception from here to the return is caught and yields
            // false. Setters that already ran before the exception keep their new values.
            byte[] uuidBytes = HexUtils.hexToBytes(provincesBean.getUuid());
            byte[] pKeyBytes = HexUtils.hexToBytes(provincesBean.getPkey());
            config.log("DataManager", "uuid=" + provincesBean.getUuid() + "pKey=" + provincesBean.getPkey(), 4, true, true);
            try {
                String proUuid = AesDecryptUtils.decrypt(uuidBytes);
                String pKey = AesDecryptUtils.decrypt(pKeyBytes);
                config.log("DataManager", "proUuid=" + proUuid, 3, true, true);
                // The partner code is used exactly as received, while the partner key and uuid
                // come from the decrypted bytes.
                SdkInitManager.getInstance().setPartnerCode(provincesBean.getPc());
                SdkInitManager.getInstance().setPartnerKey(pKey);
                SdkInitManager.getInstance().setUuid(proUuid);

                // Ping-back is initialized with the province name only after the new credentials
                // are in SdkInitManager.
                PingBackUtils.init(provinceName);

                if (provincesBean.getHosts() != null) {
                    String dispatchHost;
                    // Channel id "40" selects the getDispHostXlc host. Every other channel,
                    // including a null id, uses getDispHost.
                    if ("40".equals(SdkInitManager.getInstance().getChannelId())) {
                        dispatchHost = provincesBean.getHosts().getDispHostXlc();
                    } else {
                        dispatchHost = provincesBean.getHosts().getDispHost();
                    }
                    if (!TextUtils.isEmpty(dispatchHost)) {
                        //分配域名
                        dispatchHost = dispatchHost.replace("https://", "").replace("http://", "");
                        config.log("DataManager", "onGetUniProvince: dispatchHost=" + dispatchHost, false, true);
                        SdkInitManager.getInstance().setDispatchHost(dispatchHost);
                    }
                }
                // Set only when the EPG base URL is non-null. An empty string still passes and
                // sets an empty preview host.
                if (provincesBean.getHosts() != null && provincesBean.getHosts().getEpgBaseUrl() != null) {
                    //预览域名
                    String previewHost = provincesBean.getHosts().getEpgBaseUrl().replace("https://", "").replace("http://", "");
                    config.log("DataManager", "onGetUniProvince: previewHost=" + previewHost, false, true);
                    SdkInitManager.getInstance().setPreviewHost(previewHost);
                }
                // These go through stripScheme, which turns an empty value into null, so an empty
                // field from the server overwrites any earlier URL with null.
                if (provincesBean.getHosts() != null) {
                    //鉴权地址
                    SdkInitManager.getInstance().setUserAuthUrl(stripScheme(provincesBean.getHosts().getUserAuthUrl()));
                    //账户中心地址
                    SdkInitManager.getInstance().setUserUrl(stripScheme(provincesBean.getHosts().getUserUrl()));
                    //计费鉴权地址
                    SdkInitManager.getInstance().setClarityPayAuthUrl(stripScheme(provincesBean.getHosts().getClarityPayAuthUrl()));
                    //计费鉴权地址
                    SdkInitManager.getInstance().setClarityPayAuthUrl(stripScheme(provincesBean.getHosts().getClarityPayAuthUrl()));
                }
                // Reached only after every step ran without an exception.
                return true;
            } catch (Exception e) {
                config.log("DataManager", "onGetUniProvince: e=" + e, false, true);
            }
        } else {
            config.log("DataManager", "Empty data!", false, true);
        }
        return false;
    }


    private String stripScheme(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        return domain.replace("https://", "").replace("http://", "");
    }

    /**
     * 探测网络
     *
     * @param context  上下文
     * @param config   当前config
     * @param listener 监听
     */
    protected void detectNetwork(final Context context, final AbstractSdkConfig config, final DataLoadListener<DetectNetworkInfo> listener) {
        // The token comes from AuthHelper's current auth, and the user id is added through base
        // params. The request is a POST, but every parameter travels in the query string.
        String detectNetworkUrl = getDetectNetworkUrl() +
                "?token=" + AuthHelper.getAuthToken()
                + NetUtils.getBaseParams(1039, "1.0.39", SdkInitManager.getInstance().getUserId());
        RequestConfig requestConfig = new RequestConfig.Builder().setUrl(detectNetworkUrl)
                .post()
                .setCheckCode(true)
                .setVersionCode(1039)
                .setVersionName("1.0.39")
                .build();

        NetworkFetcher httpFetcher = new NetworkFetcher();
        config.log("DataManager", "detectNetwork: detectNetworkUrl=" + detectNetworkUrl, 4, true, true);
        httpFetcher.fetchAsync(requestConfig, new CallBack<BaseEntity<DetectNetworkInfo>>() {
            @Override
            public void onResponse(BaseEntity<DetectNetworkInfo> result, NetResponse netResponse) {
                // DataManager2.this reaches the outer instance from inside the anonymous callback.
                // The returned state is used only for logging.
                int detectNetwork = DataManager2.this.processDetectNetwork(context, config, result, requestConfig, netResponse, listener);
                config.log("DataManager", "detectNetwork onResponse: result=" + result + ", netResponse=" + netResponse + ", detectNetworkState=" + detectNetwork, true, true);
            }
        });
    }

    /**
     * 使用指定token探测网络
     *
     * @param context  上下文
     * @param config   当前config
     * @param token    token
     * @param listener 监听
     */
    protected void detectNetworkWithToken(final Context context, final AbstractSdkConfig config, String token, final DataLoadListener<DetectNetworkInfo> listener) {
        config.log("DataManager", "detectNetwork: token=" + token, true, true);
        // Unlike detectNetwork, this uses the caller's token and adds partner code and
        // platform=LIVE. Base params carry the host's version name, while the RequestConfig keeps
        // the fixed name.
        String detectNetworkUrl = getDetectNetworkUrl() +
                String.format("?token=%s&partnerCode=%s&platform=LIVE",
                        token,
                        SdkInitManager.getInstance().getPartnerCode()
                ) + NetUtils.getBaseParams(1039, SdkInitManager.getInstance().getHostVersionName(), SdkInitManager.getInstance().getUserId());
        RequestConfig requestConfig = new RequestConfig.Builder().setUrl(detectNetworkUrl)
                .post()
                .setCheckCode(true)
                .setVersionCode(1039)
                .setVersionName("1.0.39")
                .build();
        NetworkFetcher httpFetcher = new NetworkFetcher();
        config.log("DataManager", "detectNetwork: detectNetworkUrl=" + detectNetworkUrl, true, true);
        httpFetcher.fetchAsync(requestConfig, new CallBack<BaseEntity<DetectNetworkInfo>>() {
            @Override
            public void onResponse(BaseEntity<DetectNetworkInfo> result, NetResponse netResponse) {
                int detectNetwork = DataManager2.this.handleDetectNetwork(context, config, result, requestConfig, netResponse, listener);
                config.log("DataManager", "detectNetwork onResponse: result=" + result + ", netResponse=" + netResponse + ", detectNetworkState=" + detectNetwork, true, true);
            }
        });
    }

    /**
     * "detectNetwork" is appended directly, so any needed separator must already end the dispatch
     * URL held by SdkInitManager.
     */
    private static String getDetectNetworkUrl() {
        return SdkInitManager.getInstance().getHttpsDispatchUrl() + "detectNetwork";
    }

    /**
     * Returns the server's detection state, the cached state, or 3 when both are missing; -1 is
     * overwritten on every return path. State 2 reports failure with code 0192-05 and state 0
     * reports success. For any other server state the listener is not called from this path.
     */
    private int processDetectNetwork(Context context, AbstractSdkConfig config, BaseEntity<DetectNetworkInfo> result, RequestConfig requestConfig, NetResponse netResponse, DataLoadListener<DetectNetworkInfo> listener) {
        DetectNetworkInfo detectNetworkInfo = null;
        int detectNetworkState = -1;
        if (result != null) {
            detectNetworkInfo = result.getData();
            // Stores the area as plain text under the zone key and the full object as JSON under
            // the zone-info key. The cache path below needs both keys.
            final String gitvZoneSp = "GITV_ZONE";
            SharedPreferences preferences = context.getSharedPreferences("live_sdk_property", Context.MODE_PRIVATE);
            String result_code = result.getCode();
            if (!TextUtils.isEmpty(result_code) && result_code.equals("A000000") && detectNetworkInfo != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(gitvZoneSp, String.valueOf(detectNetworkInfo.getArea()));
                editor.putString("GITV_ZONE_INFO", JsonParser.parseObjectToString(detectNetworkInfo));
                editor.apply();
                // AuthHelper's static fields are the shared copy of detection data that other code
                // reads.
                AuthHelper.detectNetworkInfo = result.getData();
                AuthHelper.detectNetworkState = detectNetworkInfo.getDetectNetwork();
                detectNetworkState = detectNetworkInfo.getDetectNetwork();
                if (detectNetworkInfo.getDetectNetwork() == 2) {
                    // Rewriting the NetResponse error code and description before the ping-back
                    // makes both the ping-back and the short error code reflect the forbidden
                    // state.
                    netResponse.setErrorCode("E000011");
                    netResponse.setDesc("detectNetwork forbidden");
                    ErrorPingBackUtils.sendErrorPingBack(netResponse, requestConfig);
                    String errorCodeForDisplay = buildErrorCode(netResponse, config, "0192", "05");
                    config.log("DataManager", "errorCodeForDisplay4=" + errorCodeForDisplay + ", error:" + netResponse.getDesc(), 6, false, true);
                    if (listener != null) {
                        listener.onDataLoad(false, detectNetworkInfo, errorCodeForDisplay, netResponse.getDesc(), true);
                    }
                } else if (detectNetworkInfo.getDetectNetwork() == 0) {
                    if (listener != null) {
                        listener.onDataLoad(true, detectNetworkInfo, "A000000", "ok", true);
                    }
                }
                return detectNetworkState;
            }
        }

        //从sp缓存获取
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("live_sdk_property", Context.MODE_PRIVATE);
            // A null default area means no cache. Both the area and the parsed info must be
            // present for the cached state to be used.
            String area = preferences.getString("GITV_ZONE", null);
            String tvLoginStatisticsInfoStr = preferences.getString("GITV_ZONE_INFO", "");
            // An empty cached JSON clears any earlier AuthHelper info before the checks below.
            if (TextUtils.isEmpty(tvLoginStatisticsInfoStr)) {
                AuthHelper.detectNetworkInfo = null;
            } else {
                AuthHelper.detectNetworkInfo = JsonParser.parseAsObject(tvLoginStatisticsInfoStr, new CallBack<DetectNetworkInfo>() {
                });
            }
            if (!TextUtils.isEmpty(area) && AuthHelper.detectNetworkInfo != null) {
                AuthHelper.detectNetworkState = AuthHelper.detectNetworkInfo.getDetectNetwork();
                detectNetworkState = AuthHelper.detectNetworkInfo.getDetectNetwork();
                if (listener != null) {
                    // Success is true only when the cached state is 0. A cached 2 reports failure
                    // but still carries the "A000000" code.
                    listener.onDataLoad(AuthHelper.detectNetworkInfo.getDetectNetwork() == 0, AuthHelper.detectNetworkInfo, "A000000", "ok", true);
                }
                return detectNetworkState;
            }
        }

        // Final failure sets state 3. The listener receives whatever AuthHelper now holds, which
        // can be info parsed from the cache above even though the area was missing.
        String errorCodeForDisplay = buildErrorCode(netResponse, config, "0105", "05");
        config.log("DataManager", "errorCodeForDisplay5=" + errorCodeForDisplay + ", error:" + netResponse.getDesc(), 6, false, true);
        AuthHelper.detectNetworkState = 3;
        detectNetworkState = 3;
        if (listener != null) {
            listener.onDataLoad(false, AuthHelper.detectNetworkInfo, errorCodeForDisplay, netResponse.getDesc(), true);
        }
        return detectNetworkState;
    }


    /**
     * Same flow as processDetectNetwork, with differences: the server path also needs a non-null
     * context, and the zone key stores JSON instead of the area. A non-empty cached JSON alone is
     * enough to answer from the cache.
     */
    private int handleDetectNetwork(Context context, AbstractSdkConfig config, BaseEntity<DetectNetworkInfo> result, RequestConfig requestConfig, NetResponse netResponse, DataLoadListener<DetectNetworkInfo> listener) {
        DetectNetworkInfo detectNetworkInfo = null;
        int detectNetworkState = -1;
        if (result != null && context != null) {
            final String gitvZoneSp = "GITV_ZONE";
            SharedPreferences preferences = context.getSharedPreferences("live_sdk_property", Context.MODE_PRIVATE);
            String result_code = result.getCode();
            // getData() is checked before it is used, so a success code with no data falls to the
            // cache path.
            if (!TextUtils.isEmpty(result_code) && result_code.equals("A000000") && result.getData() != null) {
                detectNetworkInfo = result.getData();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(gitvZoneSp, JsonParser.parseObjectToString(detectNetworkInfo));
                editor.putString("GITV_ZONE_INFO", JsonParser.parseObjectToString(detectNetworkInfo));
                editor.apply();
                AuthHelper.detectNetworkInfo = result.getData();
                AuthHelper.detectNetworkState = detectNetworkInfo.getDetectNetwork();
                detectNetworkState = detectNetworkInfo.getDetectNetwork();
                // State 2 follows the same forbidden handling as the other variant. States other
                // than 0 and 2 are saved and returned but not reported to the listener.
                if (detectNetworkInfo.getDetectNetwork() == 2) {
                    netResponse.setErrorCode("E000011");
                    netResponse.setDesc("detectNetwork forbidden");
                    ErrorPingBackUtils.sendErrorPingBack(netResponse, requestConfig);
                    String errorCodeForDisplay = buildErrorCode(netResponse, config, "0192", "05");
                    config.log("DataManager", "errorCodeForDisplay6=" + errorCodeForDisplay + ", error:" + netResponse.getDesc(), 3, false, true);
                    if (listener != null) {
                        listener.onDataLoad(false, detectNetworkInfo, errorCodeForDisplay, netResponse.getDesc(), true);
                    }
                } else if (detectNetworkInfo.getDetectNetwork() == 0) {
                    if (listener != null) {
                        listener.onDataLoad(true, detectNetworkInfo, "A000000", "ok", true);
                    }
                }
                return detectNetworkState;
            }
        }

        //从sp缓存获取
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("live_sdk_property", Context.MODE_PRIVATE);
            // The default "" here, unlike null in the other variant, still counts as a missing
            // area in the isEmpty check below.
            String area = preferences.getString("GITV_ZONE", "");
            String tvLoginStatisticsInfoStr = preferences.getString("GITV_ZONE_INFO", "");
            if (!TextUtils.isEmpty(tvLoginStatisticsInfoStr)) {
                AuthHelper.detectNetworkInfo = JsonParser.parseAsObject(tvLoginStatisticsInfoStr, new CallBack<DetectNetworkInfo>() {
                });
                // State 3 is used when the area is empty or the cached JSON failed to parse.
                // Either way the listener is still called below.
                if (!TextUtils.isEmpty(area) && AuthHelper.detectNetworkInfo != null) {
                    AuthHelper.detectNetworkState = AuthHelper.detectNetworkInfo.getDetectNetwork();
                } else {
                    AuthHelper.detectNetworkState = 3;
                }
                if (listener != null) {
                    // The code is always "A000000" here, even for state 3. Only the boolean tells
                    // the listener whether detection passed.
                    listener.onDataLoad(AuthHelper.detectNetworkState == 0, AuthHelper.detectNetworkInfo, "A000000", "ok", true);
                }
                config.log("DataManager", "area=" + area + ", error:" + netResponse.getDesc(), false, true);
                return AuthHelper.detectNetworkState;
            }
            // No cached JSON clears the shared info before the final failure report.
            AuthHelper.detectNetworkInfo = null;
        }

        String errorCodeForDisplay = buildErrorCode(netResponse, config, "0105", "05");
        config.log("DataManager", "errorCodeForDisplay7=" + errorCodeForDisplay + ", error:" + netResponse.getDesc(), 6, false, true);
        AuthHelper.detectNetworkState = 3;
        detectNetworkState = 3;
        if (listener != null) {
            // Unlike processDetectNetwork, the failure report passes null info rather than any
            // shared copy.
            listener.onDataLoad(false, null, errorCodeForDisplay, netResponse.getDesc(), true);
        }
        return detectNetworkState;
    }


    /**
     * isLoadEnd is passed unchanged to every listener call. When the dispatch URL is empty, no
     * request is made and "0105-01V005" is reported, but only if a listener exists.
     */
    protected void fetchAuthToken(final AbstractSdkConfig config, final DataLoadListener<String> listener, final boolean isLoadEnd) {
        String authTimeUrl = getAuthTimeUrl();
        if (TextUtils.isEmpty(authTimeUrl)) {
            if (listener != null) {
                String errorCodeForDisplay = config.getErrorCodePrefix() + "0105-01V005";
                config.log("DataManager", "getAuthToken: errorCodeForDisplay=" + errorCodeForDisplay, false, true);
                listener.onDataLoad(false, null, errorCodeForDisplay, "empty dispatch host", isLoadEnd);
            }
            return;
        }
        // Partner code and key come from SdkInitManager, authInfo comes from AuthHelper, and the
        // MAC address is added too. None of these are URL-encoded here.
        String authUrl = authTimeUrl + "?apkVersion=" + "1.0.39"
                + "&authenType=4"
                + "&partnerCode=" + SdkInitManager.getInstance().getPartnerCode()
                + "&partnerKey=" + SdkInitManager.getInstance().getPartnerKey()
                + "&authInfo=" + AuthHelper.getAuthInfo()
                + "&appType=live"
                + "&mac=" + DeviceUtils.getMacAddress();
        authUrl += NetUtils.getBaseParams(1039, "1.0.39", SdkInitManager.getInstance().getUserId());
        PLog.d("DataManager", "getAuthToken: authUrl = " + authUrl);
        RequestConfig requestConfig = new RequestConfig.Builder().setUrl(authUrl)
                .get()
                .setCheckCode(true)
                .setVersionCode(1039)
                .setVersionName("1.0.39")
                .build();

        NetworkFetcher httpFetcher = new NetworkFetcher();
        httpFetcher.fetchAsync(requestConfig, new CallBack<BaseEntity<Auth>>() {
            @Override
            public void onResponse(BaseEntity<Auth> result, NetResponse netResponse) {
                // The token returned by handleAuthResponse is ignored; the listener and AuthHelper
                // carry the outcome.
                handleAuthResponse(config, result, netResponse, listener, isLoadEnd);
                PLog.d("DataManager", "token=");
            }
        });
    }

    /**
     * Returns the HTTP dispatch URL with "time" appended, or null when that URL is null or empty.
     */
    private String getAuthTimeUrl() {
        String authTimeUrl = null;

        if (!TextUtils.isEmpty(SdkInitManager.getInstance().getHttpDispatchUrl())) {
            authTimeUrl = SdkInitManager.getInstance().getHttpDispatchUrl() + "time";
        }
        return authTimeUrl;
    }

    /**
     * Returns the token on success and null otherwise. Every path notifies a non-null listener
     * exactly once. The timestamp is taken from elapsedRealtime, a clock since boot that
     * wall-clock changes do not affect.
     */
    private String handleAuthResponse(AbstractSdkConfig config, BaseEntity<Auth> result, NetResponse netResponse, DataLoadListener<String> listener, boolean isLoadEnd) {
        config.log("DataManager", "onResponse: authBaseEntity=" + result, false, false);
        String token;
        if (result != null) {
            String resultCode = result.getCode();
            if (!TextUtils.isEmpty(resultCode) && resultCode.equals("A000000")) {
                Auth auth = result.getData();
                //记录鉴权成功时的系统启动时间
                auth.setTimestamp(SystemClock.elapsedRealtime());
                //生成token
                token = generateToken(auth);

                // An empty token reports 0105-01 with ", token is null" added to the description,
                // and returns before the clock or AuthHelper changes.
                if (TextUtils.isEmpty(token)) {
                    String errorCodeForDisplay = buildErrorCode(netResponse, config, "0105", "01");
                    if (listener != null) {
                        listener.onDataLoad(false, null, errorCodeForDisplay, netResponse.getDesc() + ", token is null", isLoadEnd);
                    }
                    return null;
                }
                //更新时间到clock
                TimeUtils.updateTime(auth.getTime());
                //保存到内存中AuthHelper
                auth.setToken(token);
                // setToken runs first so that the Auth stored in AuthHelper already carries the
                // token. The clock is updated before this.
                AuthHelper.setAuth(auth);

                if (listener != null) {
                    listener.onDataLoad(true, token, "A000000", "ok", isLoadEnd);
                }
                return token;
            }
        }
        // A null result or a non-success code gets the same 0105-01 code as the empty-token case
        // but without the extra text.
        String errorCodeForDisplay = buildErrorCode(netResponse, config, "0105", "01");

        config.log("DataManager", "errorCodeForDisplay3=" + errorCodeForDisplay + ", error:" + netResponse.getDesc(), 6, false, true);
        if (listener != null) {
            listener.onDataLoad(false, null, errorCodeForDisplay, netResponse.getDesc(), isLoadEnd);
        }
        return null;
    }

    //生成token的步骤映射出来
    private String generateToken(Auth auth) {

        // Both values come from the server's Auth. The token embeds them so they can be read back
        // from it.
        long time = auth.getTime();
        long expire = auth.getExpire();

        // The remainder picks a start offset in the fixed string. For example, time 1000 gives
        // 1000 % 109 = 19, so characters 19 to 38 are used. A negative time gives a negative
        // remainder.
        int index = (int) (time % 109);
        PLog.d("DataManager", "time : " + time
                + ", expire : " + expire + ", index : " + index);
        String rnd = "fUw8mWqp0ih8KRPzmgHnoL4fx0X0N78o4Od6D4lFTV32S7uVa2mYSZjRofquHHU16gkpjvInD07bKwb05S0hlJYfYMmUyQprvoEqM2I8Dfe2oX0MTAJEg8DYDul6lJqg";
        try {
            // A negative offset, or a slice that would run past the string's end, throws
            // StringIndexOutOfBoundsException. The catch then hashes an empty slice instead of
            // failing.
            rnd = rnd.substring(index, index + 20);
        } catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
            rnd = "";
            stringIndexOutOfBoundsException.printStackTrace();
        }

        // Hashes the 20-character slice followed by the decimal expire value, e.g. the slice +
        // "7200".
        String token = sha256Hex(rnd + expire);
        // The result has the form hash_time_expire, e.g. "<64 hex chars>_1000_7200", so it is
        // never empty even when the hash is null.
        return String.format("%s_%s_%s", token, time, expire);
    }

    /**
     * Returns null when the platform lacks SHA-256. String.getBytes uses the platform default
     * charset.
     */
    private static String sha256Hex(String input) {
        byte[] mData = input.getBytes();
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(mData);
            result = bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * "& 0xFF" turns each signed byte into 0..255 (byte -1 becomes "ff"). A one-digit result is
     * zero-padded (10 becomes "0a"), so every byte adds exactly two lowercase hex characters; a
     * SHA-256 digest gives 64.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte aByte : bytes) {
            String temp = Integer.toHexString(aByte & 0xFF);
            if (temp.length() == 1) {
                result.append("0");
            }
            result.append(temp);
        }
        return result.toString();
    }
}
