/*
 * Builds and sends the login service's HTTP requests: an app token request, a register call, a
 * login QR code request, login-state polling, logout, a VIP status query and a user-info sync.
 * Each method assembles a URL from fixed endpoints, device identifiers from DeviceUtils and the
 * shared query string from NetUtils.getBaseParams. It wraps that URL in a RequestConfig and hands
 * it to a fresh NetworkFetcher for an asynchronous fetch, and the parsed result goes straight to
 * the caller's CallBack. No state is kept between calls. The private helpers build the QR
 * request's encoded parameter block and the token request's checksum header.
 */
package com.ixrerix.dvblive.login;

import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.base.entity.BaseEntity;
import com.ixrerix.dvblive.base.net.CallBack;
import com.ixrerix.dvblive.base.net.JsonParser;
import com.ixrerix.dvblive.base.net.NetworkFetcher;
import com.ixrerix.dvblive.base.net.RequestConfig;
import com.ixrerix.dvblive.base.utils.DeviceUtils;
import com.ixrerix.dvblive.base.utils.NetUtils;
import com.ixrerix.dvblive.base.utils.PLog;
import com.ixrerix.dvblive.base.utils.TimeUtils;
import com.ixrerix.dvblive.login.entity.QRCodeInfo;
import com.ixrerix.dvblive.login.entity.UserAuthInfo;
import com.ixrerix.dvblive.login.entity.UserAuthRequestBody;
import com.ixrerix.dvblive.login.entity.UserInfo;
import com.ixrerix.dvblive.login.entity.VipUserInfo;
import com.ixrerix.dvblive.login.utils.Md5HexUtils;

import java.util.HashMap;

public class LoginApi {
    public void fetchAuthToken(CallBack<BaseEntity<UserAuthInfo>> callback) {
        String url = "https://token.example/v1/getAppToken?" + NetUtils.getBaseParams(1024, "1.0.24", null);

        PLog.d("FetchLoginInfoManager", "authUrl:" + url);
        // The timestamp is in seconds, not milliseconds. One value feeds both the body and
        // buildChecksum, so the checksum header always matches the body's timestamp; two separate
        // clock reads could disagree across a second boundary.
        long timestamp = TimeUtils.currentTimeMillis() / 1000;

        UserAuthRequestBody userAuthRequestBody = new UserAuthRequestBody();
        userAuthRequestBody.setPartnerCode("JSRH");
        userAuthRequestBody.setTimestamp(String.valueOf(timestamp));
        userAuthRequestBody.setVersionCode(String.valueOf(1024));
        HashMap<String, String> headerMap = new HashMap<>();
        // The checksum travels as a header, while the timestamp it was derived from travels in the
        // JSON body.
        headerMap.put("checksum", buildChecksum(timestamp));
        RequestConfig config = new RequestConfig.Builder()
                .setUrl(url)
                .post()
                .setRequestBody(JsonParser.parseObjectToString(userAuthRequestBody))
                .setHeaders(headerMap)
                .setCheckCode(true)
                .setVersionCode(1024)
                .setVersionName("1.0.24")
                .build();
        NetworkFetcher fetcher = new NetworkFetcher();
        // fetchAsync returns at once and the callback fires later with the parsed BaseEntity, so
        // nothing after this call can rely on the token.
        fetcher.fetchAsync(config, callback);
    }

    //xlc 注册登录
    public void registerXiaolanchuan(String skillToken, CallBack<BaseEntity<UserInfo>> callback) {
        // Unlike fetchAuthToken, this timestamp is in milliseconds from System.currentTimeMillis.
        // The token and MAC are appended to the query string as given.
        String skillUrl = SdkInitManager.getInstance().getHttpsUserUrl() + "v1/xlc/register?token=" + skillToken + "&mac=" + DeviceUtils.getMacAddress() + "&timestamp=" + System.currentTimeMillis() + NetUtils.getBaseParams(1024, "1.0.24", null);
        PLog.d("FetchLoginInfoManager", "loginPollUrl:" + skillUrl);
        RequestConfig config = new RequestConfig.Builder()
                .setUrl(skillUrl)
                .get()
                .setCheckCode(true)
                .build();
        NetworkFetcher fetcher = new NetworkFetcher();
        fetcher.fetchAsync(config, callback);
    }

    /**
     * The id argument becomes the areaType inside the parameter block built by buildEncodedParams.
     */
    public void fetchLoginQrCode(String skillToken, String loginType, String id, CallBack<BaseEntity<QRCodeInfo>> callback) {
        // The param value is URL-encoded as a whole, so its own '&' and '=' separators stay inside
        // one outer query parameter instead of splitting into several.
        String url = "https://login.example/uc/ts"
                + "?loginType=" + loginType + "&param=" + buildEncodedParams(id) +
                "&token=" + skillToken + NetUtils.getBaseParams(1024, "1.0.24", null);

        PLog.e("FetchLoginInfoManager", "qrUrl:" + url);
        RequestConfig config = new RequestConfig.Builder()
                .setUrl(url)
                .get()
                .setCheckCode(true)
                .setVersionCode(1024)
                .setVersionName("1.0.24")
                .build();
        NetworkFetcher fetcher = new NetworkFetcher();
        fetcher.fetchAsync(config, callback);
    }

    /**
     * Sends the token and device MAC; the returned UserInfo carries the login state that
     * LoginManager.checkLoginState acts on.
     */
    public void pollLoginState(String token, CallBack<BaseEntity<UserInfo>> callback) {
        String loginPollUrl = "https://login.example/v1/user/loginPolling" + "?token=" + token + "&mac=" + DeviceUtils.getMacAddress() + NetUtils.getBaseParams(1024, "1.0.24", null);
        PLog.d("FetchLoginInfoManager", "loginPollUrl:" + loginPollUrl);
        RequestConfig config = new RequestConfig.Builder()
                .setUrl(loginPollUrl)
                .get()
                .setCheckCode(true)
                .build();
        NetworkFetcher fetcher = new NetworkFetcher();
        fetcher.fetchAsync(config, callback);
    }

    public void exitUser(String token, String uid, CallBack<BaseEntity<UserInfo>> callback) {
        // Passes an empty string rather than null as the third base-parameter argument, as
        // queryUserVip does; what that changes depends on NetUtils.getBaseParams.
        String loginPollUrl = "https://login.example/v1/user/exit" + "?token=" + token + "&mac=" + DeviceUtils.getMacAddress() + "&uid=" + uid + NetUtils.getBaseParams(1024, "1.0.24", "");
        PLog.e("FetchLoginInfoManager", "userExit:" + loginPollUrl);
        RequestConfig config = new RequestConfig.Builder()
                .setUrl(loginPollUrl)
                .get()
                .setCheckCode(true)
                .build();
        NetworkFetcher fetcher = new NetworkFetcher();
        fetcher.fetchAsync(config, callback);

    }

    public void queryUserVip(String token, UserInfo info, CallBack<BaseEntity<VipUserInfo>> callback) {
        // A null info returns without ever invoking callback, so the caller receives no response
        // at all in that case.
        if (info == null) {
            return;
        }
        String url = "https://billing.example/v1/account/queryUser?" + NetUtils.getBaseParams(1024, "1.0.24", "");

        HashMap<String, String> headerMap = new HashMap<>();
        // The user token goes in a header here, not in the query string as in the GET calls.
        headerMap.put("token", token);

        HashMap<String, String> bodyMap = new HashMap<>();
        // The body repeats app credentials and device identity on every request; only userId and
        // nickname depend on info.
        bodyMap.put("appId", "YOUR_APP_ID");
        bodyMap.put("appKey", "YOUR_APP_KEY");
        bodyMap.put("mac", DeviceUtils.getMacAddress());
        bodyMap.put("userId", info.getUid());
        bodyMap.put("appVersion", "1.0.24");
        bodyMap.put("sn", DeviceUtils.getSerialNumber());
        bodyMap.put("unitType", DeviceUtils.getDeviceModel());
        bodyMap.put("partnerCode", SdkInitManager.getInstance().getPartnerCode());
        bodyMap.put("nickname",info.getNickname());
        PLog.d("LiveSdk", bodyMap.toString());
        RequestConfig config = new RequestConfig.Builder()
                .setUrl(url)
                .post()
                .setRequestBody(JsonParser.parseObjectToString(bodyMap))
                .setHeaders(headerMap)
                .setCheckCode(true)
                .build();
        NetworkFetcher fetcher = new NetworkFetcher();
        fetcher.fetchAsync(config, callback);
    }

    public void syncUserInfo(UserInfo info, String token, CallBack<BaseEntity<VipUserInfo>> callback) {
        // Same silent return as queryUserVip: a null info means the callback is never called.
        if (info == null) {
            return;
        }
        // No base parameters are appended to this URL, unlike the other endpoints.
        String url = "https://billing.example/v1/account/userSync";

        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("token", token);

        HashMap<String, String> bodyMap = new HashMap<>();
        bodyMap.put("appId", "YOUR_APP_ID");
        bodyMap.put("appKey", "YOUR_APP_KEY");
        bodyMap.put("mac", DeviceUtils.getMacAddress());
        bodyMap.put("userId", info.getUid());
        bodyMap.put("appVersion", "1.0.24");
        bodyMap.put("sn", DeviceUtils.getSerialNumber());
        bodyMap.put("unitType", DeviceUtils.getDeviceModel());
        bodyMap.put("partnerCode", SdkInitManager.getInstance().getPartnerCode());
        bodyMap.put("nickname",info.getNickname());
        // Beyond queryUserVip's fields, the body adds avatar and region names and codes taken from
        // info; phone is always sent empty.
        bodyMap.put("headImgUrl", info.getHeadimgurl());
        bodyMap.put("provinceName", info.getProvinceHz());
        bodyMap.put("provinceCode", info.getProvinceCode());
        bodyMap.put("cityName", info.getCityHz());
        bodyMap.put("cityCode", info.getCityCode());
        bodyMap.put("countyName", info.getCountyHz());
        bodyMap.put("countyCode", info.getCountyCode());
        bodyMap.put("phone", "");
        PLog.d("LiveSdk", bodyMap.toString());
        RequestConfig config = new RequestConfig.Builder()
                .setUrl(url)
                .post()
                .setRequestBody(JsonParser.parseObjectToString(bodyMap))
                .setHeaders(headerMap)
                .setCheckCode(true)
                .build();
        NetworkFetcher fetcher = new NetworkFetcher();
        fetcher.fetchAsync(config, callback);
    }

    /**
     * Builds "mac=…&V=1024&channelId=…&channelName=…&partnerCode=…&areaType=…" from device and
     * SdkInitManager values, then URL-encodes the whole string once. For example, areaType "0"
     * ends the raw string with "&areaType=0" before encoding.
     */
    private String buildEncodedParams(String areaType) {
        String paramsStr = "mac=" + DeviceUtils.getMacAddress() +
                "&V=1024" +
                "&channelId=" + SdkInitManager.getInstance().getChannelId() +
                "&channelName=" + SdkInitManager.getInstance().getChannelName() +
                "&partnerCode=" + SdkInitManager.getInstance().getPartnerCode() +
                "&areaType=" + areaType;
        return NetUtils.urlEncode(paramsStr);
    }


    // checksum: 20-char window of the salt chosen by the timestamp, then hashed
    private String buildChecksum(long timestamp) {
        String s = "SALT_PLACEHOLDERSALT_PLACEHOLDERSALT_PLACEHOLDERSALT_PLACEHOLDERSALT_PLACEHOLDERSALT_PLACEHOLDERSALT_PLACEHOLDERSALT_PLACEHOLDER";
        // The long is cast to int before the modulo, giving an index from 0 to 108 for a
        // non-negative value. With timestamp 1000, 1000 % 109 = 19, so the window covers
        // characters 19 through 38.
        int rand = (int) timestamp % 109;
        // The largest start, 108, needs characters up to index 127, so the string must hold at
        // least 128 characters or substring throws.
        s = s.substring(rand, rand + 20);
        // The 20-character window is hashed into the hex digest that becomes the checksum header.
        s = Md5HexUtils.md5Hex(s);
        return s;
    }
}
