/*
 * Turns a channel request into a playable stream URL through authorisation steps, and separately
 * resolves on-demand URLs through load. start parses the extra-info JSON, refreshes the static SDK
 * config and initialises the SDK. Once a token arrives, it branches on the PlayUrls mode into
 * fetchRestrictedChannel, fetchChnInfo or startPlay, which lead into the play-info requests. The
 * channel lookup sets needAuth and chnInfo, which the later requests and evaluatePreview read, so
 * the lookup must finish before startPlay runs. Results reach the caller through
 * resultListener.onSessionPlay, and a CDN000002 reply triggers up to two re-authorisations through
 * resetAuth. stop cancels the fetchers and sets the flag that makes later play-info requests
 * return early.
 */
package com.ixrerix.dvblive.player.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixrerix.dvblive.base.GetTokenListener;
import com.ixrerix.dvblive.base.PlaySdkConfig;
import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.base.SdkInitResultListener;
import com.ixrerix.dvblive.base.entity.BaseEntity;
import com.ixrerix.dvblive.base.entity.DetectNetworkInfo;
import com.ixrerix.dvblive.base.net.CallBack;
import com.ixrerix.dvblive.base.net.JsonParser;
import com.ixrerix.dvblive.base.net.NetResponse;
import com.ixrerix.dvblive.base.net.NetworkFetcher;
import com.ixrerix.dvblive.base.net.RequestConfig;
import com.ixrerix.dvblive.base.utils.AuthHelper;
import com.ixrerix.dvblive.base.utils.DeviceUtils;
import com.ixrerix.dvblive.base.utils.ErrorPingBackUtils;
import com.ixrerix.dvblive.base.utils.NetUtils;
import com.ixrerix.dvblive.base.utils.TimeUtils;
import com.ixrerix.dvblive.player.drm.DrmManager;
import com.ixrerix.dvblive.player.entity.ChnInfoEntity;
import com.ixrerix.dvblive.player.entity.ExtraInfo;
import com.ixrerix.dvblive.player.entity.PlayInfo;
import com.ixrerix.dvblive.player.entity.RestrictedChnInfo;
import com.ixrerix.dvblive.player.util.ContentIdCodec;
import com.ixrerix.dvblive.player.util.PlayerLog;
import com.ixrerix.dvblive.player.util.WriteLogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most state is per session: needAuth, isPay, chnInfo and retryCount are rewritten by the
 * callbacks of one play attempt. Only sdkConfig, restrictedChnInfo and accessUserId are static, so
 * every instance in the process reads and writes the same values.
 */
public class PlayAuthManager implements PlayerSession {
    /**
     * Only stop sets this to true, and nothing here sets it back, so once an instance is stopped,
     * both play-info request methods return at their first check for the rest of its life.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Holds the whole response entity from the last successful fetchChnInfo, or null. fetchChnInfo
     * clears it before each request, so a failed lookup leaves it null. evaluatePreview,
     * notifyPlayResult and the model-two branch of requestNormalPlayInfo pass it on or read its
     * try settings.
     */
    private ChnInfoEntity chnInfo;
    /**
     * fetchRestrictedChannel and fetchChnInfo both assign this field, so it holds whichever of the
     * two started last, and stop can only cancel that one.
     */
    private NetworkFetcher chnInfoFetcher;
    /**
     * requestPlayInfo, requestNormalPlayInfo and load each replace this reference, so stop cancels
     * only the most recent play-info call.
     */
    private NetworkFetcher playInfoFetcher;
    /**
     * Taken from resultListener.getEngine in checkNeedAuth. stop releases it if it is set.
     */
    private PlayerEngine authRequest;
    /**
     * checkNeedAuth clears this before authorising and the engine callback sets it after a
     * successful authorisation. requestPlayInfo reads it with needAuth to choose the result code.
     */
    private boolean isPay;
    /**
     * Counts consecutive CDN000002 replies. While it is 0 or 1, the reply triggers resetAuth and a
     * new attempt, so at most two re-authorisations happen before the error reaches the listener.
     * Success and any other error set it back to 0.
     */
    private int retryCount = 0;
    /**
     * 1：需要登陆
     * 0：不需要登陆
     * 2 可以试播
     */
    private int needAuth = 1;
    /**
     * Opaque value copied from start into the JSON body built by requestNormalPlayInfo.
     */
    private String mediaInfo;
    /**
     * The raw JSON kept from start so that resetAuth can parse it again without the caller. While
     * it is empty, both play-info request methods fail with the V005 display code.
     */
    private String extraInfoJson;
    /**
     * 分辨率
     */
    private String resDefault;

    /**
     * Receives every result of notifyResult and notifyResultWithChn. When it is null, those
     * results are dropped without a call.
     */
    protected PlayerListener resultListener;
    /**
     * 静态数据，只有当为空或省份变更时重新创建。
     */
    private static PlaySdkConfig sdkConfig;
    /**
     * Only stop uses this field here; it cancels the fetcher if one is set.
     */
    protected NetworkFetcher secondaryFetcher;
    /**
     * Only stop uses this field here; it cancels the fetcher if one is set.
     */
    protected NetworkFetcher pendingFetcher;
    /**
     * Static and shared by every instance. It is overwritten only by a non-empty user id from the
     * extra info, so a session whose extra info lacks one keeps the previous session's id in its
     * base params and login checks.
     */
    public static String accessUserId;
    /**
     * Static cache of the restricted channel list, filled from the network or from the JSON saved
     * in SharedPreferences. Once it holds a non-empty list, fetchRestrictedChannel skips the
     * network and goes straight to fetchChnInfo.
     */
    private static RestrictedChnInfo restrictedChnInfo;
    /**
     * 上次登录方式
     */
    private String loginType = null;
    /**
     * 上次登录状态
     */
    private String loginState = null;

    /**
     * Returns the cancel flag set by stop. requestPlayInfo and requestNormalPlayInfo stop early
     * when it is true, so it reports whether the session has been stopped, not whether it can
     * play.
     */
    @Override
    public boolean isReady() {
        return cancelled.get();
    }

    /**
     * Used only in PlayUrls model one. The channel lookup continues only when the requested
     * content id appears in the restricted list. For example, if the list holds A and B and the
     * content is C, the loop finds no match and the listener is never called.
     */
    private void fetchRestrictedChannel(final Context context, final ExtraInfo info, final String token) {
        if (restrictedChnInfo == null || restrictedChnInfo.getChnLists() == null
                || restrictedChnInfo.getChnLists().size() <= 0) {
            // An empty content id ends the flow here without any listener call, so the caller gets
            // no result.
            final String chnCode = info.getContentId();
            PlayerLog.warn("PlayAuthManager", "getChnInfo:" + chnCode);
            if (TextUtils.isEmpty(chnCode)) {
                return;
            }

            String url = PlayUrls.getChannelListUrl();
            // The channel-list URL template takes the partner code as its only format argument.
            // Base params for version code 1261 and name 1.2.61 are then appended to it.
            final String partnerCodeUrl = String.format(url, SdkInitManager.getInstance().getPartnerCode());
            final String channelUrlRequest = partnerCodeUrl + NetUtils.getBaseParams(1261,
                    "1.2.61", accessUserId);
            WriteLogUtils.writeDebug("getRestrictedChnInfo:" + channelUrlRequest, true);
            // A POST with check code enabled. This request sends no body.
            RequestConfig requestConfig = new RequestConfig.Builder().setUrl(channelUrlRequest).post().setCheckCode(true)
                    .setVersionCode(1261).setVersionName("1.2.61").build();
            chnInfoFetcher = new NetworkFetcher();
            chnInfoFetcher.fetchAsync(requestConfig, new CallBack<BaseEntity<RestrictedChnInfo>>() {
                @Override
                public void onResponse(BaseEntity<RestrictedChnInfo> baseEntity, NetResponse netResponse) {
                    // The prefs file live_sdk_property also holds the try-watch keys, the DRM
                    // serials and the device capability flags read elsewhere in this class.
                    SharedPreferences sp = context.getSharedPreferences("live_sdk_property",
                            Context.MODE_PRIVATE);
                    // A null entity, null data, a code other than A000000 or a null channel list
                    // all count as failure and switch to the cached copy.
                    if (baseEntity == null
                            || baseEntity.getData() == null
                            || !"A000000".equals(baseEntity.getCode())
                            || baseEntity.getData().getChnLists() == null) {
                        // netResponse is dereferenced here for its description, so this path
                        // relies on the fetcher always passing a response object.
                        WriteLogUtils.writeInfo("chnInfo error!" + netResponse.getDesc(), true);
                        // Falls back to the JSON saved by an earlier successful call. It also
                        // refills the static cache, so later calls skip the network if the parsed
                        // list is not empty.
                        restrictedChnInfo = JsonParser.parseAsObject(sp.getString("restrictedChnInfo", null),
                                new CallBack<RestrictedChnInfo>() {
                                });
                        // A parsed fallback list is searched in the same way as a fresh one. A
                        // miss ends the flow silently.
                        if (restrictedChnInfo != null) {
                            List<RestrictedChnInfo.ChnInfo> chnInfoList = restrictedChnInfo.getChnLists();
                            for (RestrictedChnInfo.ChnInfo i : chnInfoList) {
                                WriteLogUtils.writeDebug("getChnInfo 1:" + i.getChnCode(), true);
                                if (chnCode.equals(i.getChnCode())) {
                                    fetchChnInfo(context, info, token);
                                    break;
                                }
                            }
                        } else {
                            // No fresh list and no saved list gives code 0599 with "no preview",
                            // and no channel lookup follows.
                            notifyResultWithChn(false, null, null, null, null, null, null, "0599", "no preview");
                        }
                        return;
                    }

                    // The fresh list replaces the static cache before it is saved, so other
                    // instances see it at once.
                    restrictedChnInfo = baseEntity.getData();
                    List<RestrictedChnInfo.ChnInfo> chnInfoList = baseEntity.getData().getChnLists();

                    /**
                     * 保存限制观看资源的频道信息
                     */
                    SharedPreferences.Editor editor = sp.edit();
                    // Saved as JSON so that the failure branch above can rebuild the list after a
                    // later network error.
                    editor.putString("restrictedChnInfo",
                            String.valueOf(JsonParser.parseObjectToString(baseEntity.getData())));
                    editor.apply();

                    // Only the first matching channel code starts fetchChnInfo, because of the
                    // break.
                    for (RestrictedChnInfo.ChnInfo i : chnInfoList) {
                        WriteLogUtils.writeDebug("getChnInfo 2:" + i.getChnCode(), true);
                        if (chnCode.equals(i.getChnCode())) {
                            fetchChnInfo(context, info, token);
                            break;
                        }
                    }
                }
            });
        } else {
            // The cache already holds channels, so the membership check is skipped and the lookup
            // runs for any content id.
            fetchChnInfo(context, info, token);
        }
    }

    /**
     * Builds a GET play-info URL from the play type and reports the result. It is reached through
     * startPlay in model two or twenty-eight, and through checkNeedAuth. Its callback can restart
     * the whole token flow through resetAuth.
     */
    private void requestPlayInfo(final Context context, final ExtraInfo info, final String token) {
        // Checked first so that a session stopped while its lookup was running makes no new
        // request.
        final boolean isCancel = isReady();
        PlayerLog.warn("PlayAuthManager", "doPlayInfoRequest: isCancel=" + isCancel);
        if (isCancel) {
            return;
        }
        // A null info returns without notifying the listener.
        if (info == null) {
            return;
        }
        HashMap<String, String> map = new HashMap();
        // sdkConfig must already exist here, which start ensures by creating it before anything
        // else. The display code is the config prefix followed by 0110-02V005.
        if (TextUtils.isEmpty(extraInfoJson)) {
            String errorCodeForDisplay = sdkConfig.getErrorCodePrefix() + "0110-02V005";
            PlayerLog.warn("PlayAuthManager", "errorCodeForDisplay=" + errorCodeForDisplay + ", error: mExtraInfo is null");
            notifyResult(false, null, null, null, null, null, errorCodeForDisplay, "extra info is null");
            return;
        } else {
            // Only the content id, play type, time range and user id from the map are used below.
            // accessToken is put into the map but this method does not read it back.
            map.put("contentId", info.getContentId());
            map.put("playType", info.getPlayType());
            map.put("startTime", info.getStartTime());
            map.put("endTime", info.getEndTime());
            String accessToken = info.getAccessToken();
            String accessUserId = info.getAccessUserId();
            if (!TextUtils.isEmpty(accessToken)) {
                map.put("accessToken", accessToken);
            }
            if (!TextUtils.isEmpty(accessUserId)) {
                // Overwrites the static id, so base params built later in this and other instances
                // carry this user.
                PlayAuthManager.accessUserId = accessUserId;
                map.put("accessUserId", accessUserId);
            }
        }

        String startTime = map.get("startTime");
        String endTime = map.get("endTime");
        String playType = map.get("playType");
        String contentId = map.get("contentId");

        String playInfoUrlRequest;
        // Any play type other than live or timeshift, null included, is treated as history and
        // needs both startTime and endTime. For example, timeshift fills the template with
        // contentId twice, startTime, the token and the product device.
        if ("live".equals(playType)) {
            playInfoUrlRequest = String.format(PlayUrls.getLiveUrl(), contentId, contentId, token, DeviceUtils.getProductDevice(context));
        } else if ("timeshift".equals(playType)) {
            playInfoUrlRequest = String.format(PlayUrls.getTimeShiftUrl(), contentId,
                    contentId, startTime, token, DeviceUtils.getProductDevice(context));
        } else {
            playInfoUrlRequest = String.format(PlayUrls.getHistoryUrl(), contentId, contentId, startTime, endTime,
                    token, DeviceUtils.getProductDevice(context));
        }
        // Built from the static accessUserId, which the block above has already updated when the
        // extra info carried one.
        String baseParams = NetUtils.getBaseParams(1261, "1.2.61",
                accessUserId);

        playInfoUrlRequest += baseParams;

        // 获取设备信息
        playInfoUrlRequest = appendDeviceParams(playInfoUrlRequest, context);

        if (TextUtils.equals("28", "28")) {
            PlayerLog.warn("PlayAuthManager", "jsrh live play.");
            // 用户变化，清除
            if (!TextUtils.isEmpty(loginType)) {
                if (!TextUtils.equals(loginType, AuthHelper.getLoginType())) {
                    PlayerLog.warn("PlayAuthManager", "User information changes.");
                    loginState = null;
                }
            }
            // Re-reads login_type from the gitv_sdk_SP prefs only when no state is cached and a
            // user id is known. An empty type gives state "1", a non-empty type gives "0", and
            // both values are pushed into AuthHelper and cached here.
            if (TextUtils.isEmpty(loginState)) {
                if (!TextUtils.isEmpty(accessUserId)) {
                    if (context == null) {
                        PlayerLog.info("PlayAuthManager", "context is null!");
                    }
                    if (context != null) {
                        AuthHelper.setLoginType(context.getSharedPreferences("gitv_sdk_SP", Context.MODE_PRIVATE).getString("login_type", ""));
                        loginType = AuthHelper.getLoginType();
                        AuthHelper.setLoginState(TextUtils.isEmpty(loginType) ? "1" : "0");
                        loginState = AuthHelper.getLoginState();

                    }

                }
            }
            PlayerLog.warn("PlayAuthManager", "loginType=" + loginType);
            // area stays 1 for login types 4 and 11. For any other type, including null, it stays
            // 1 only if the detected network info reports area "0". For example, type 2 with
            // detected area "0" gives area=1, and type 2 with no detection result gives area=0.
            String area = "1";
            if (!TextUtils.equals(loginType, "4") && !TextUtils.equals(loginType, "11")) {
                DetectNetworkInfo result = AuthHelper.detectNetworkInfo;
                if (result == null || !TextUtils.equals("0", result.getArea())) {
                    area = "0";
                }
            }
            playInfoUrlRequest = playInfoUrlRequest + "&area=" + area;
        }

        PlayerLog.warn("PlayAuthManager", " getPlayInfo() Url = " + playInfoUrlRequest);
        // A GET request tagged with the content id. fetchAsync delivers the result to the callback
        // below.
        final RequestConfig requestConfig = new RequestConfig.Builder().setUrl(playInfoUrlRequest)
                .setContentId(info.getContentId()).setVersionCode(1261)
                .setVersionName("1.2.61").get().build();
        playInfoFetcher = new NetworkFetcher();
        playInfoFetcher.fetchAsync(requestConfig, new CallBack<BaseEntity<PlayInfo>>() {
            @Override
            public void onResponse(BaseEntity<PlayInfo> baseEntity, NetResponse netResponse) {
                // A null entity skips to the display error below with stage code 0105, without any
                // ping back.
                if (baseEntity != null) {
                    PlayerLog.warn("PlayAuthManager", "Scheduling success!");
                    String result = null;
                    String code = baseEntity.getCode();
                    if (!TextUtils.isEmpty(code) && code.equals("A000000")) {
                        PlayInfo playInfo = baseEntity.getData();
                        PlayerLog.warn("PlayAuthManager", "playInfo = " + playInfo);
                        // A success code with no playinfo object falls through to the error
                        // handling, where code A000000 itself becomes the error code.
                        if (null != playInfo && null != playInfo.getPlayinfo()) {
                            boolean checkHwCode = false;
                            // The result code is checked only outside PlayUrls model two or
                            // twenty-eight. In those modes, any A000000 reply with playinfo counts
                            // as success.
                            if (!PlayUrls.isModelTwoOrTwentyEight() && !TextUtils.equals("28", "39")) {
                                checkHwCode = true;
                            }
                            PlayerLog.warn("PlayAuthManager", "checkHwCode = " + checkHwCode);
                            if (checkHwCode) {
                                result = playInfo.getResult();
                                // Only 0000 and 0100 succeed. Any other result, for example 0107,
                                // falls through with code A000000, which is set as the error code
                                // and pinged back with that result.
                                if ("0000".equals(result) || "0100".equals(result)) {
                                    retryCount = 0;
                                    notifySuccess(playInfo, info, token);
                                    return;
                                }
                            } else {
                                // Any playinfo is accepted on this path and passed to
                                // notifySuccess with its own result code.
                                retryCount = 0;
                                PlayerLog.warn("PlayAuthManager", "needAuth=" + needAuth + ", isPay=" + isPay);
                                if (TextUtils.equals("28", "39")) {
                                    if (!TextUtils.isEmpty(playInfo.getPlayinfo().getPlayurl())) {
                                        if (isPay || needAuth == 0) {
                                            result = "0000";
                                        } else if (needAuth == 2) {
                                            result = "0100";
                                        } else {
                                            notifyResult(false, null, info.getPlayType(), null, info, info.getAccessToken(), "0107", "Authentication failure");
                                            return;
                                        }
                                        if (playInfo.getProductinfo() == null) {
                                            PlayInfo.ProductinfoBean productinfoBean = new PlayInfo.ProductinfoBean();
                                            int chnType;
                                            if (needAuth == 0) {
                                                chnType = -1;
                                                productinfoBean.setChnType(chnType);
                                            } else if (needAuth == 1) {
                                                chnType = 0;
                                                productinfoBean.setChnType(chnType);
                                            } else {
                                                chnType = -2;
                                                productinfoBean.setChnType(chnType);
                                            }
                                            if (chnInfo != null && chnInfo.getChnTryConf() != null) {
                                                productinfoBean.setTrySeeTime(chnInfo.getChnTryConf().getDuration()
                                                        * chnInfo.getChnTryConf().getCount());
                                                PlayerLog.debug("PlayAuthManager", "pre Duration:" + chnInfo.getChnTryConf().getDuration()
                                                        + ",pre Count:" + chnInfo.getChnTryConf().getCount()
                                                );
                                            }
                                            playInfo.setProductinfo(productinfoBean);
                                        }
                                    } else {
                                        if (isPay) {
                                            PlayerLog.info("PlayAuthManager", "VOD000005 data error! no playUrl!");
                                        }
                                        result = "0199";
                                    }
                                    playInfo.setResult(result);
                                }
                                notifySuccess(playInfo, info, token);
                                return;
                            }
                        }
                    }
                    // An empty code is reported as VOD000005. A CDN000002 code re-authorises while
                    // retryCount is below 2, and any other code is reported as it is.
                    if (TextUtils.isEmpty(code)) {
                        netResponse.setErrorCode("VOD000005");
                    } else if (code.equals("CDN000002") && retryCount < 2) {
                        retryCount++;
                        // resetAuth fetches a new token and repeats the channel flow, so this
                        // callback ends without notifying the listener.
                        resetAuth(context);
                        return;
                    } else {
                        netResponse.setErrorCode(code);
                    }
                    // Reached on every non-retry failure, so the next CDN000002 again gets two
                    // retries.
                    retryCount = 0;
                    netResponse.setDesc(baseEntity.getMessage());
                    PlayInfo playInfo = baseEntity.getData();
                    PlayerLog.warn("PlayAuthManager", "playInfo = " + playInfo);
                    if (null != playInfo && null != playInfo.getPlayinfo()) {
                        result = playInfo.getResult();
                    }
                    // Sends the ping back with the play result when playinfo exists, or null
                    // otherwise.
                    ErrorPingBackUtils.sendErrorPingBack(netResponse, requestConfig, result);
                }
                // The display code uses 0105 with stage 02 for every failure of this request,
                // whatever the server code was. The server code travels only inside netResponse.
                String errorCodeForDisplay2 = buildErrorCode(netResponse, "0105", "02");
                PlayerLog.warn("PlayAuthManager", "errorCodeForDisplay2=" + errorCodeForDisplay2 + ", error:" + netResponse.getDesc());
                notifyResult(false, null, null, null, null, null, errorCodeForDisplay2, netResponse.getDesc());
            }
        });
    }

    /**
     * Looks up the purchase and trial status of a channel to set needAuth and chnInfo, then always
     * continues to startPlay, even when the lookup fails.
     */
    private void fetchChnInfo(final Context context, final ExtraInfo info, final String token) {

        // Resetting first means a failed or empty reply leaves no stale channel, and needAuth
        // falls back to 1, meaning login is required.
        chnInfo = null;
        needAuth = 1;
        final String chnCode = info.getContentId();
        PlayerLog.warn("PlayAuthManager", "getChnInfo:" + chnCode);
        // An empty content id stops the flow here, and the listener is never called.
        if (TextUtils.isEmpty(chnCode)) {
            return;
        }

        String url = PlayUrls.getChannelInfoUrl();

        // String concatenation turns a null device id into the text null in the query.
        String uniqueDeviceId = SdkInitManager.getInstance().getUniqueDeviceId();
        String uniqueDeviceIdParam = "&uniqueDeviceId=" + uniqueDeviceId;

        String chnName = SdkInitManager.getInstance().getChannelName();
        if (TextUtils.equals(chnName, "HUAWEI") && (TextUtils.equals("JSCN", "JSRH"))) {
            chnName = "JSCN_HUAWEI";
        }

        // This suffix is appended directly after the formatted URL, so the channel template must
        // end with a query separator.
        String suffix = "gAppChannel=" + chnName + "&partnerCode="
                + SdkInitManager.getInstance().getPartnerCode() + "&gAppVersion="
                + SdkInitManager.getInstance().getHostVersionName() + "&mac=" + DeviceUtils.getMacAddress()
                + uniqueDeviceIdParam;
        // The content id is encoded before being put into the path. The URL template takes the
        // partner code and the encoded id, in that order.
        String encodeChnCode = ContentIdCodec.encode(chnCode);
        String channelPartnerCodeUrl = String.format(url, SdkInitManager.getInstance().getPartnerCode(), encodeChnCode);
        String callId = channelPartnerCodeUrl + suffix;

        WriteLogUtils.writeDebug("getChnInfoUrl:" + callId, true);
        // A POST with check code enabled and no body.
        RequestConfig requestConfig = new RequestConfig.Builder().setUrl(callId).post().setCheckCode(true)
                .setVersionCode(1261).setVersionName("1.2.61").build();
        chnInfoFetcher = new NetworkFetcher();
        chnInfoFetcher.fetchAsync(requestConfig, new CallBack<BaseEntity<ChnInfoEntity>>() {
            @Override
            public void onResponse(BaseEntity<ChnInfoEntity> baseEntity, NetResponse netResponse) {
                super.onResponse(baseEntity, netResponse);
                // A network failure still starts playback, with needAuth 1 and no channel info.
                if (baseEntity == null) {
                    WriteLogUtils.writeInfo("chnInfo error!", true);
                    startPlay(context, info, token);
                    return;
                }
                ChnInfoEntity.ChnInfo chnInfo = baseEntity.getData() != null
                        ? baseEntity.getData().getChnInfo() : null;
                PlayerLog.warn("PlayAuthManager", "chn info code : " + baseEntity.getCode());
                // A failed code, missing data or missing channel object all start playback with
                // the defaults set at the top of the method.
                if (!"A000000".equals(baseEntity.getCode()) || baseEntity.getData() == null
                        || chnInfo == null) {
                    WriteLogUtils.writeInfo("getChnInfo result:" + baseEntity.getCode(), true);
                    startPlay(context, info, token);
                    return;
                }

                // purchaseOwn 0 gives needAuth 0, meaning no login. Otherwise canTry 0 gives 1,
                // meaning login is required, and any other canTry gives 2, meaning a trial is
                // allowed. For example, purchaseOwn 1 with canTry 1 gives 2.
                if (chnInfo.getPurchaseOwn() == 0) {//是否订购
                    needAuth = 0;
                } else if (chnInfo.getCanTry() == 0) {//是否免费试看
                    needAuth = 1;
                } else {
                    needAuth = 2;
                }
                // Stores the outer entity, not the inner ChnInfo held in the local variable that
                // shadows the field. evaluatePreview reads both getChnInfo and getChnTryConf from
                // it.
                PlayAuthManager.this.chnInfo = baseEntity.getData();
                // Playback starts before the log line, so chnInfo and needAuth must be set above
                // this call.
                startPlay(context, info, token);
                WriteLogUtils.writeWithFlags("chnInfo:" + PlayAuthManager.this.chnInfo, true);
            }
        });
    }

    /**
     * Used outside PlayUrls model two and twenty-eight. It POSTs a JSON body of the media info,
     * extra info and resolution to the live URL with needAuth in the query, then routes the reply
     * by model.
     */
    private void requestNormalPlayInfo(Context context, ExtraInfo info, String token) {
        // Final copies for the anonymous callback. The retry path uses the context and the success
        // paths use the info and token.
        final Context finalContext = context;
        final ExtraInfo finalInfo = info;
        final String finalToken = token;
        // A stopped session makes no request and does not notify the listener.
        boolean isCancel = isReady();
        PlayerLog.warn("PlayAuthManager", "doPlayInfoRequest: isCancel=" + isCancel);
        if (isCancel) {
            return;
        }
        if (info == null) {
            return;
        }
        HashMap<String, String> map = new HashMap();
        // An empty extra-info string fails here with the same V005 display code as in
        // requestPlayInfo.
        if (TextUtils.isEmpty(extraInfoJson)) {
            String errorCodeForDisplay = sdkConfig.getErrorCodePrefix() + "0110-02V005";
            PlayerLog.warnWithFlags("PlayAuthManager", "errorCodeForDisplay=" + errorCodeForDisplay + ", error: mExtraInfo is null", true, true);
            notifyResult(false, null, null, null, null, null, errorCodeForDisplay, "extra info is null");
            return;
        } else {
            map.put("contentId", info.getContentId());
            map.put("playType", info.getPlayType());
            map.put("startTime", info.getStartTime());
            map.put("endTime", info.getEndTime());
            String accessToken = info.getAccessToken();
            String accessUserId = info.getAccessUserId();
            if (!TextUtils.isEmpty(accessToken)) {
                map.put("accessToken", accessToken);
            }
            if (!TextUtils.isEmpty(accessUserId)) {
                PlayAuthManager.accessUserId = accessUserId;
                map.put("accessUserId", accessUserId);
            }
        }
        // The live template is used for every play type. The play type, start time and end time
        // reach the server only through the JSON body.
        String contentId = map.get("contentId");
        String baseLiveUrl = PlayUrls.getLiveUrl();
        String bassLiveUrlFormat = String.format(baseLiveUrl, contentId, contentId, token, DeviceUtils.getProductDevice(context));
        String uniqueDeviceId = SdkInitManager.getInstance().getUniqueDeviceId();
        String uniqueDeviceIdParam = "&uniqueDeviceId=" + uniqueDeviceId;
        String playInfoUrlRequest = bassLiveUrlFormat + NetUtils.getBaseParams(1261, "1.2.61", accessUserId);
        // needAuth comes from the last fetchChnInfo: 0, 1 or 2, or the default 1 when no lookup
        // ran.
        playInfoUrlRequest = playInfoUrlRequest + "&needAuth=" + needAuth + uniqueDeviceIdParam;

        // 获取设备信息
        playInfoUrlRequest = appendDeviceParams(playInfoUrlRequest, context);

        String playUrl = playInfoUrlRequest;
        PlayerLog.warnWithFlags("PlayAuthManager", " playUrl = " + playUrl, true, true);

        // The body has the form {"mediaInfo":…, "extraInfo":{"contentId":…, "playType":…,
        // "startTime":…, "endTime":…, "accessToken":…, "accessUserId":…}, "resDefault":…}. The
        // token and user id keys appear only when they are non-empty.
        HashMap<String, Object> map1 = new HashMap();
        map1.put("mediaInfo", mediaInfo);
        map1.put("extraInfo", map);
        map1.put("resDefault", resDefault);
        // The second argument passes whether PlayUrls is in model one to the serializer.
        String jsonBody = JsonParser.parseObjectToString(map1, PlayUrls.isModelOne());
        WriteLogUtils.writeTagged("PlayAuthManager", "getPlayInfo: jsonBody=" + jsonBody, false, true);

        // An empty header map is passed explicitly.
        HashMap<String, String> headers = new HashMap<>();
        final RequestConfig requestConfig = new RequestConfig.Builder().setUrl(playUrl).setRequestBody(jsonBody)
                .setContentId(info.getContentId()).setVersionCode(1261)
                .setVersionName("1.2.61").setHeaders(headers).post().build();
        playInfoFetcher = new NetworkFetcher();
        playInfoFetcher.fetchAsync(requestConfig, new CallBack<BaseEntity<PlayInfo>>() {
            @Override
            public void onResponse(BaseEntity<PlayInfo> baseEntity, NetResponse netResponse) {

                String result;
                if (baseEntity != null) {
                    WriteLogUtils.writeWithFlags("Scheduling:" + baseEntity.getCode(), true);
                    String code = baseEntity.getCode();
                    PlayInfo playInfo = baseEntity.getData();
                    // Only A000000 with a playinfo object reaches the model dispatch. Everything
                    // else goes to the error handling below.
                    if (!TextUtils.isEmpty(code) && code.equals("A000000")) {
                        String playUrl;
                        WriteLogUtils.writeFlagged("playInfo = " + playInfo, true, true);
                        if (null != playInfo && null != playInfo.getPlayinfo()) {
                            // The server result code, named hwCode here, decides success in each
                            // model branch.
                            String hwCode = playInfo.getResult();
                            retryCount = 0;
                            // In model two or twenty-eight, success means 0000 or 0100, and the
                            // channel info goes to the listener along with the URL.
                            if (PlayUrls.isModelTwoOrTwentyEight()) {
                                PlayInfo.PlayinfoBean playinfoBean = playInfo.getPlayinfo();
                                playUrl = playinfoBean.getPlayurl();
                                boolean playState = "0000".equals(hwCode) || "0100".equals(hwCode);
                                notifyResultWithChn(playState, playUrl, playinfoBean.getType(), playInfo, finalInfo, chnInfo, finalToken, hwCode, null);
                            } else if (PlayUrls.isModelOne()) {
                                // Model one strips a 69 prefix and applies its own success rules
                                // in notifyPlayResult.
                                notifyPlayResult(hwCode, playInfo, finalInfo, finalToken);
                            } else {
                                // Without channel info, any result except 0000 is forced to 0100,
                                // so evaluatePreview treats it as a trial case and the outcome
                                // depends on the try settings.
                                if ((chnInfo == null || chnInfo.getChnInfo() == null) && !"0000".equals(hwCode)) {
                                    netResponse.setDesc("ChnInfoEntity is Error!");
                                    WriteLogUtils.writeInfo("ChnInfoEntity is Error!", true);
                                    hwCode = "0100";
                                }
                                evaluatePreview(hwCode, playInfo, finalInfo, finalToken);
                            }

                            return;
                        }
                    }
                    // A000001 with a result containing 0107 is reported as "no order" with code
                    // 0107, and this happens before any retry logic.
                    if ("A000001".equals(code) && null != playInfo && playInfo.getResult().contains("0107")) {
                        notifyResultWithChn(false, null, null, null, null, null, null, "0107", "no order");
                        return;
                    }
                    if (TextUtils.isEmpty(code)) {
                        netResponse.setErrorCode("VOD000005");
                    } else if (code.equals("CDN000002") && retryCount < 2) {
                        retryCount++;
                        resetAuth(finalContext);
                        return;
                    } else {
                        netResponse.setErrorCode(code);
                    }
                    retryCount = 0;
                    netResponse.setDesc(baseEntity.getMessage());
                    // Defaults to 0105 unless the reply carries a playinfo result.
                    result = "0105";
                    if (null != playInfo && null != playInfo.getPlayinfo()) {
                        result = playInfo.getResult();
                    }
                    // ErrorPingBack
                    ErrorPingBackUtils.sendErrorPingBack(netResponse, requestConfig, result);
                } else {
                    // A null entity, meaning a network failure, is reported with result 0199.
                    result = "0199";
                    // ErrorPingBack
                    ErrorPingBackUtils.sendErrorPingBack(netResponse, requestConfig, result);
                }
                // The display code is built from the result code, not the server code. For
                // example, result 690107 becomes prefix + 0107-02 + the short code.
                String errorCodeForDisplay1 = buildErrorCode(netResponse, result, "02");
                PlayerLog.warn("PlayAuthManager", "errorCodeForDisplay1=" + errorCodeForDisplay1 + ", error:" + netResponse.getDesc());
                WriteLogUtils.writeWithFlags("chnInfo:errorCodeForDisplay1", true);
                notifyResult(false, null, null, null, null, null, errorCodeForDisplay1, netResponse.getDesc());

            }
        });
    }

    /**
     * Picks the play-info request for the current mode. Models two and twenty-eight use the GET in
     * requestPlayInfo, and the rest use the POST in requestNormalPlayInfo.
     */
    private void startPlay(final Context context, final ExtraInfo info, final String token) {
        if (PlayUrls.isModelTwoOrTwentyEight()) {
            PlayerLog.debug("PlayAuthManager", "special play.");
            requestPlayInfo(context, info, token);
            return;
        } else if (TextUtils.equals("28", "39")) {
            checkNeedAuth(context, info, token);
            return;
        } else {
            PlayerLog.debug("PlayAuthManager", "normal play.");
            requestNormalPlayInfo(context, info, token);
        }
    }

    /**
     * Entry point of a live session. It stores the inputs, then initialises the SDK
     * asynchronously. Playback continues in the token callback, and every failure before it
     * reports through notifyResult.
     */
    @Override
    public void start(final Context context, String mediaInfo, String extraInfoJson, String resDefault, PlayerListener listener) {
        this.mediaInfo = mediaInfo;
        this.extraInfoJson = extraInfoJson;
        this.resDefault = resDefault;
        this.resultListener = listener;
        // The config is created once per process and kept across sessions unless the province
        // changes.
        if (PlayAuthManager.sdkConfig == null) {
            PlayAuthManager.sdkConfig = new PlaySdkConfig();
        }

        PlayerLog.warnWithFlags("PlayAuthManager", "extraInfo = " + extraInfoJson, true, true);
        // 解析extra info
        NetResponse netResponse = new NetResponse();
        // A parse failure leaves the reason in netResponse, which buildErrorCode then reads.
        final ExtraInfo extraInfo = JsonParser.parseAsObject(extraInfoJson, netResponse,
                new CallBack<ExtraInfo>() {
                });
        if (extraInfo == null) {
            // For example, a malformed JSON gives prefix + 0110 + -02 + the short code taken from
            // netResponse.
            String errorCodeForDisplay = buildErrorCode(netResponse, "0110",
                    "02");
            PlayerLog.warnWithFlags("PlayAuthManager", "errorCodeForDisplay0=" + errorCodeForDisplay + ", error:" + netResponse.getDesc(), true, false);
            notifyResult(false, null, null, null, null, null, errorCodeForDisplay, netResponse.getDesc());
            return;
        }

        // The config is rebuilt only when both province codes are non-empty and differ. A missing
        // code on either side keeps the old config.
        if (!TextUtils.isEmpty(extraInfo.getProvinceCode())
                && !TextUtils.isEmpty(sdkConfig.getProvinceCode())
                && !TextUtils.equals(extraInfo.getProvinceCode(), sdkConfig.getProvinceCode())) {
            PlayerLog.warnWithFlags("PlayAuthManager", "playExtraInfo:" + extraInfo.getProvinceCode()
                    + " playSdkConfig:" + sdkConfig.getProvinceCode(), false, true);
            sdkConfig = new PlaySdkConfig();
        }
        // The province is copied onto the config every time, even when the incoming value is
        // empty.
        sdkConfig.setProvinceCode(extraInfo.getProvinceCode());
        sdkConfig.setProvinceName(extraInfo.getProvinceName());
        WriteLogUtils.writeTagged("PlayAuthManager", "playExtraInfo=" + extraInfo, false, true);

        // 初始化SDK
        SdkInitManager.getInstance().initialize(context,
                sdkConfig, extraInfo.getAccessToken(),
                new SdkInitResultListener() {
                    // A failed init reports the SDK code and description as they are. A successful
                    // one only tidies the try-watch prefs, because playback continues from the
                    // token listener.
                    @Override
                    public void onInitDone(boolean result, String code, String desc) {
                        PlayerLog.warn("PlayAuthManager", "SdkInitResultListener: result=" + result + ", code=" + code
                                + ", desc=" + desc);
                        if (!result) {
                            PlayerLog.infoWithFlags("PlayAuthManager", "result=false, code=" + code + ", desc=" + desc,
                                    true, false);
                            notifyResult(false, null, null, null, null, null, code, desc);
                        } else {
                            SharedPreferences sp = context.getSharedPreferences("live_sdk_property",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // When the stored try_watch_date differs from curDate, the try-watch
                            // counters and the date are removed. Nothing here writes the date
                            // back.
                            String lastDate = sp.getString("try_watch_date", "");
                            String curDate = com.kk.taurus.playerbase.utils.e.a(TimeUtils.currentTimeMillis());
                            WriteLogUtils.writeWithFlags("lastDate:" + lastDate + "  curDate:" + curDate, true);
                            if (!TextUtils.equals(lastDate, curDate)) {
                                if (TextUtils.equals("28", "39")) {
                                    editor.remove("try_watch_duration_total");
                                } else {
                                    editor.remove("try_watch_duration");
                                }
                                editor.remove("try_watch_date");
                            }
                            // apply is needed for the removals to take effect, and it runs even
                            // when nothing was removed.
                            editor.apply();
                        }
                    }
                }, new GetTokenListener() {
                    // Each token success sends the DRM init message first and then starts the
                    // channel flow for the current mode.
                    @Override
                    public void onGetTokenDone(boolean result, String token, String code, String desc) {
                        PlayerLog.warnWithFlags("PlayAuthManager", "GetTokenListener: result=" + result + ", code=" + code + ", desc=" + desc, true, false);
                        if (result) {
                            DrmManager.getInstance().sendDrmInitMessage(context, token);

                            // Model one checks the restricted list before the channel lookup.
                            // Models two and twenty-eight skip the lookup and go straight to
                            // startPlay, so needAuth stays at whatever value the session last set.
                            if (PlayUrls.isModelOne()) {
                                // fetchRestrictedChannel 的内部会调用fetchChnInfo()
                                fetchRestrictedChannel(context, extraInfo, token);
                            } else if (PlayUrls.isModelTwoOrTwentyEight()) {
                                startPlay(context, extraInfo, token);
                            } else {
                                // 查询频道信息
                                fetchChnInfo(context, extraInfo, token);
                            }

                        } else {
                            // A token failure is reported with the SDK code unchanged.
                            notifyResult(false, null, null, null, null, null, code, desc);
                        }
                    }
                });
    }

    // 重新鉴权
    private void resetAuth(final Context context) {
        // Clearing the cached auth makes initialize fetch a new token, which the CDN000002 retry
        // depends on.
        AuthHelper.setAuth(null);
        NetResponse netResponse = new NetResponse();
        // The extra info is parsed again from the stored JSON, so this needs a prior start with a
        // non-empty string.
        final ExtraInfo extraInfo = JsonParser.parseAsObject(extraInfoJson, netResponse,
                new CallBack<ExtraInfo>() {
                });
        if (extraInfo == null) {
            String errorCodeForDisplay = buildErrorCode(netResponse, "0110",
                    "02");
            PlayerLog.warnWithFlags("PlayAuthManager", "errorCodeForDisplay0=" + errorCodeForDisplay + ", error:" + netResponse.getDesc(), true, false);
            notifyResult(false, null, null, null, null, null, errorCodeForDisplay, netResponse.getDesc());
            return;
        }

        // 初始化SDK
        SdkInitManager.getInstance().initialize(context,
                sdkConfig, extraInfo.getAccessToken(),
                new SdkInitResultListener() {
                    // Unlike in start, a successful init here leaves the try-watch prefs alone.
                    @Override
                    public void onInitDone(boolean result, String code, String desc) {
                        PlayerLog.warn("PlayAuthManager", "SdkInitResultListener: result=" + result + ", code=" + code
                                + ", desc=" + desc);
                        if (!result) {
                            PlayerLog.infoWithFlags("PlayAuthManager", "result=false, code=" + code + ", desc=" + desc,
                                    true, false);
                            notifyResult(false, null, null, null, null, null, code, desc);
                        }
                    }
                }, new GetTokenListener() {
                    // Repeats the mode dispatch from start, so a retry also repeats the channel
                    // lookup before the new play-info request.
                    @Override
                    public void onGetTokenDone(boolean result, String token, String code, String desc) {
                        PlayerLog.warnWithFlags("PlayAuthManager", "GetTokenListener: result=" + result + ", code=" + code + ", desc=" + desc, true, false);
                        if (result) {
                            DrmManager.getInstance().sendDrmInitMessage(context, token);

                            if (PlayUrls.isModelOne()) {
                                fetchRestrictedChannel(context, extraInfo, token);
                            } else if (PlayUrls.isModelTwoOrTwentyEight()) {
                                startPlay(context, extraInfo, token);
                            } else {
                                fetchChnInfo(context, extraInfo, token);
                            }

                        } else {
                            notifyResult(false, null, null, null, null, null, code, desc);
                        }
                    }
                });
    }

    /**
     * Model one result rules. A 69 prefix is removed, so 690100 becomes 0100. Codes 0000 and 0107
     * always succeed, 0100 succeeds only when a play URL exists, and the stripped code is what
     * gets reported.
     */
    private void notifyPlayResult(String hwCode, PlayInfo playInfo,
                                  ExtraInfo info, String token) {
        // The caller has already checked that playinfo is not null.
        PlayInfo.PlayinfoBean playinfoBean = playInfo.getPlayinfo();
        String strCode = hwCode;
        if (!TextUtils.isEmpty(hwCode) && hwCode.startsWith("69")) {
            strCode = hwCode.substring(2);
            PlayerLog.debug("PlayAuthManager", "errorCode:" + strCode);
        }
        boolean playState = false;
        if ("0000".equals(strCode)) {
            playState = true;
        } else if ("0107".equals(strCode)) {
            playState = true;
        } else if ("0100".equals(strCode)) {
            if (!TextUtils.isEmpty(playinfoBean.getPlayurl())) {
                playState = true;
            }
        }
        notifyResultWithChn(playState, playinfoBean.getPlayurl(), playinfoBean.getType(), playInfo,
                info, chnInfo, token, strCode, null);
    }

    @Override
    public void stop() {
        if (playInfoFetcher != null) {
            playInfoFetcher.cancelCall();
        }
        if (chnInfoFetcher != null) {
            chnInfoFetcher.cancelCall();
        }
        if (pendingFetcher != null) {
            pendingFetcher.cancelCall();
        }
        if (secondaryFetcher != null) {
            secondaryFetcher.cancelCall();
        }
        if (authRequest != null) {
            authRequest.release();
        }
        SdkInitManager.getInstance().dispose();
        cancelled.set(true);
    }

    /**
     * Uses the player engine to authorise a paid channel before requestPlayInfo. It reads needAuth
     * from the last channel lookup and clears isPay until the engine succeeds.
     */
    private void checkNeedAuth(final Context context, final ExtraInfo info, final String token) {
        isPay = false;
        // A purchased channel, needAuth 0, goes straight to the play-info request.
        if (needAuth == 0) {
            requestPlayInfo(context, info, token);
        } else {
            PlayerLog.debug("PlayAuthManager", "needAuth = " + needAuth);
            PlayerLog.debug("PlayAuthManager", "token = " + (TextUtils.isEmpty(info.getAccessToken()) ? "" : "***") + "," + info.getAccessUserId() + "," + info.getContentId() + "," + info.getPlayType());
            // Without a user id, a trial channel (2) still requests play info, while a login-only
            // channel (1) fails with 0108.
            if (TextUtils.isEmpty(info.getAccessUserId())) {
                if (needAuth == 0 || needAuth == 2) {
                    requestPlayInfo(context, info, token);
                } else if (needAuth == 1) {
                    notifyResult(false, null, info.getPlayType(), null, info, token, "0108", "channel no free, userId is missing!");
                }
                return;
            }
            // If the listener supplies no engine, the method returns without notifying the
            // listener.
            authRequest = resultListener.getEngine();
            if (authRequest != null) {
                // The engine result decides the flow. On success the play-info request runs and
                // isPay becomes true. On failure the engine's code and description go to the
                // listener.
                authRequest.play(info.getAccessToken(), info.getAccessUserId(),
                        info.getContentId(), info.getPlayType(), new PlaySource() {
                            @Override
                            public void onPlayInfo(boolean result, String playUrl, String playType, String errorCode, String desc) {
                                WriteLogUtils.writeInfo("Authentication:result=" + result + ", code:" + errorCode, true);
                                if (result) {
                                    requestPlayInfo(context, info, token);
                                    isPay = true;
                                } else {
                                    notifyResult(false, null, info.getPlayType(), null, info, token, errorCode, desc);
                                }
                            }

                            @Override
                            public void onViewByViewInfo(String contentId, String productIds) {

                            }

                            @Override
                            public void onPayChannel(String contentId, String productIds) {

                            }
                        });
            }
        }
    }

    /**
     * Decides between full play, trial play and failure outside models one, two and twenty-eight.
     * It combines the server result with the channel's purchase, trial and try-count settings.
     */
    private void evaluatePreview(String hwCode, PlayInfo playInfo,
                                 ExtraInfo info, String token) {
        String strCode = hwCode;
        // When there is no channel info, these defaults treat the channel as not purchased and
        // trial allowed.
        int canTry = 1;
        int purchaseOwn = 1;
        if (chnInfo != null && chnInfo.getChnInfo() != null) {
            canTry = chnInfo.getChnInfo().getCanTry();
            purchaseOwn = chnInfo.getChnInfo().getPurchaseOwn();
        }
        boolean hasTryTime = true;
        int maxTryCount = 1;
        // With channel info but no try settings, a settings object is created with count 1 when a
        // trial is allowed and 0 otherwise. It is stored on chnInfo, so the listener sees it,
        // while maxTryCount stays 1 here.
        if (chnInfo != null) {
            if (chnInfo.getChnTryConf() != null) {
                maxTryCount = chnInfo.getChnTryConf().getCount();
            } else {
                ChnInfoEntity.ChnTryConf chnTryConf = new ChnInfoEntity.ChnTryConf();
                chnTryConf.setCount(canTry != 0 ? 1 : 0);
                maxTryCount = 1;
                chnInfo.setChnTryConf(chnTryConf);
            }
        }

        // Trial time exists only when canTry is non-zero and the configured count is positive. For
        // example, canTry 1 with count 0 gives no trial.
        if (canTry == 0) {
            hasTryTime = false;
        }

        if (maxTryCount <= 0) {
            hasTryTime = false;
        }

        if ("0000".equals(hwCode) && hasTryTime) {
            strCode = "0000";
        }

        // 成功但没有播放地址时上报错误
        if ("0000".equals(hwCode)
                && TextUtils.isEmpty(playInfo.getPlayinfo().getPlayurl())
                && !"0107".equals(playInfo.getResult())) {
            // A 0000 result without a play URL is pinged back as VOD000005 unless the play result
            // is 0107. Playback still goes on to the branches below.
            ErrorPingBackUtils.sendErrorPingBack(null, "VOD000005",
                    "result:" + playInfo.getResult(), info.getContentId());
        }

        // A null code, or any code containing 0107 such as 690107, is normalised to 0107.
        if (strCode == null || strCode.contains("0107")) {
            strCode = "0107";
        }

        WriteLogUtils.writeWithFlags("hwCode:" + strCode + "canTry:" + hasTryTime, true);

        // A purchased channel succeeds whatever the result code is.
        if (purchaseOwn == 0) {
            notifySuccess(playInfo, info, token);
        } else if ("0000".equals(strCode)) {
            notifySuccess(playInfo, info, token);
        } else if ("0100".equals(strCode) || "0107".equals(strCode)) {
            // Codes 0100 and 0107 play as a trial, reported as 0100 with the URL, when trial time
            // exists. For example, 0100 with canTry 1 and count 3 plays as a trial, and 0107 with
            // canTry 0 fails with "no preview".
            if (hasTryTime) {
                PlayInfo.PlayinfoBean playinfoBean = playInfo.getPlayinfo();
                notifyResultWithChn(true, playinfoBean.getPlayurl(), playinfoBean.getType()
                        , playInfo, info, chnInfo, token, "0100", null);
            } else {
                notifyResultWithChn(false, null, null, null, null, null, null, strCode, "no preview");
            }
        } else {
            WriteLogUtils.writeInfo("hwCode:" + strCode + "canTry:" + hasTryTime, true);
            // Any other code fails with the normalised code and "default info".
            notifyResultWithChn(false, null, null, null, null, null, null, strCode, "default info");
        }
    }

    @Override
    public void load(final String url, final String type, final Context context, final PlayerListener listener) {
        String bassVodUrl = PlayUrls.getVodUrl();
        // The VOD template takes url, type and the product device, in that order.
        String bassVodUrlFormat = String.format(bassVodUrl, url, type, DeviceUtils.getProductDevice(context));
        String baseParams = NetUtils.getBaseParams(1261, "1.2.61", accessUserId);
        String playInfoUrlRequest = bassVodUrlFormat + baseParams;
        if (TextUtils.equals("28", "28")) {
            PlayerLog.warn("PlayAuthManager", "jsrh vod play.");
            // 用户变化，清除
            if (!TextUtils.isEmpty(loginType)) {
                // Same user-change and login-state refresh as in requestPlayInfo, so both paths
                // keep loginType and loginState in step.
                if (!TextUtils.equals(loginType, AuthHelper.getLoginType())) {
                    PlayerLog.warn("PlayAuthManager", "User information changes.");
                    loginState = null;
                }
            }
            if (TextUtils.isEmpty(loginState)) {
                if (!TextUtils.isEmpty(accessUserId)) {
                    if (context == null) {
                        PlayerLog.info("PlayAuthManager", "context is null!");
                    }
                    if (context != null) {
                        AuthHelper.setLoginType(context.getSharedPreferences("gitv_sdk_SP", Context.MODE_PRIVATE).getString("login_type", ""));
                        loginType = AuthHelper.getLoginType();
                        AuthHelper.setLoginState(TextUtils.isEmpty(loginType) ? "1" : "0");
                        loginState = AuthHelper.getLoginState();
                    }

                }
            }
            // Same area rule as in requestPlayInfo: 1 for login types 4 and 11, or when the
            // detected network area is 0, and 0 otherwise.
            String area = "1";
            if (!TextUtils.equals(loginType, "4") && !TextUtils.equals(loginType, "11")) {
                DetectNetworkInfo result = AuthHelper.detectNetworkInfo;
                if (result == null || !TextUtils.equals("0", result.getArea())) {
                    area = "0";
                }
            }
            playInfoUrlRequest = playInfoUrlRequest + "&area=" + area;
        }

        // A GET request with no content id tag.
        RequestConfig requestConfig = new RequestConfig.Builder().setUrl(playInfoUrlRequest)
                .setVersionCode(1261)
                .setVersionName("1.2.61").get().build();
        WriteLogUtils.writeWithFlags("playInfoUrl:" + playInfoUrlRequest, true);
        playInfoFetcher = new NetworkFetcher();
        playInfoFetcher.fetchAsync(requestConfig, new CallBack<BaseEntity<PlayInfo>>() {
            @Override
            public void onResponse(BaseEntity<PlayInfo> baseEntity, NetResponse netResponse) {
                super.onResponse(baseEntity, netResponse);
                if (baseEntity != null) {
                    String code = baseEntity.getCode();
                    if (!TextUtils.isEmpty(code)) {
                        // Success needs A000000 and a playinfo object. The play result is passed
                        // as the error code argument.
                        if (code.equals("A000000")) {
                            PlayInfo playInfo = baseEntity.getData();
                            if (null != playInfo && null != playInfo.getPlayinfo()) {
                                String result = playInfo.getResult();
                                retryCount = 0;
                                listener.onSessionPlay(PlayAuthManager.this, true, playInfo.getPlayinfo().getPlayurl(), "vod", null, null, null, type, result, "");
                                return;
                            }
                        }
                    }
                    String playUrl = "";
                    if (baseEntity.getData() != null) {
                        playUrl = String.valueOf(baseEntity.getData());
                        WriteLogUtils.writeWithFlags("playInfoBaseEntity:" + playUrl, true);
                    }
                    // Any other reply with an entity still reports result true, but with a null
                    // URL and an empty code.
                    listener.onSessionPlay(PlayAuthManager.this, true, null, "vod", null, null, null, type, "", "");
                } else {//网络异常
                    // Only a null entity, meaning a network failure, reports result false.
                    listener.onSessionPlay(PlayAuthManager.this, false, null, "vod", null, null, null, type, "", "");
                }
            }
        });
    }

    /**
     * Sends the old and new DRM serials to the server with the current auth token. It uses fetch
     * rather than fetchAsync and clears the stored old serial once the server accepts it.
     */
    public static void updateDrmSnLicense(final Context context) {
        String playInfoUrlRequest = PlayUrls.getSnRecordUrl();
        // The token is appended directly after the template with no separator added, so the
        // template must end ready for a query parameter.
        playInfoUrlRequest = playInfoUrlRequest + "token=" + AuthHelper.getAuthToken();
        playInfoUrlRequest += NetUtils.getBaseParams(1261, "1.2.61", null);
        final SharedPreferences sp = context.getSharedPreferences("live_sdk_property", Context.MODE_PRIVATE);
        // A base64-encoded serial takes priority and is decoded with ContentIdCodec. The plain
        // save_DRM_SN value is used only when no encoded one is stored.
        String base64Sn = sp.getString("save_DRM_SN_BASE64", "");
        String DRMSN;
        if (TextUtils.isEmpty(base64Sn)) {
            DRMSN = sp.getString("save_DRM_SN", "");
        } else {
            DRMSN = ContentIdCodec.decode(base64Sn);
        }
        String DRMSNNew = sp.getString("save_NEW_DRM_SN", "");
        // Empty strings are sent when either serial is missing from prefs.
        HashMap<String, String> map = new HashMap<>();
        map.put("oldSn", DRMSN);
        map.put("newSn", DRMSNNew);
        String jsonObject = JsonParser.parseObjectToString(map);

        final RequestConfig requestConfig = new RequestConfig.Builder().setUrl(playInfoUrlRequest).post().setRequestBody(jsonObject).setCheckCode(true)
                .setVersionCode(1261)
                .setVersionName("1.2.61").build();
        NetworkFetcher networkFetcher = new NetworkFetcher();
        WriteLogUtils.writeWithFlags("drmSNOld:" + DRMSN + " drmSNNew:" + DRMSNNew, true);
        networkFetcher.fetch(requestConfig, new CallBack<BaseEntity>() {
            @Override
            public void onResponse(BaseEntity baseEntity, NetResponse netResponse) {
                super.onResponse(baseEntity, netResponse);
                WriteLogUtils.writeWithFlags("UpdateDRMSNLicense:" + baseEntity, true);
                if (baseEntity == null) {
                    return;
                }
                // Only A000000 removes both old-serial keys. save_NEW_DRM_SN is kept, and a
                // failure keeps everything so that a later call can resend it.
                if ("A000000".equals(baseEntity.getCode())) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("save_DRM_SN_BASE64");
                    editor.remove("save_DRM_SN");
                    editor.apply();
                }
            }
        });
    }

    private void notifySuccess(PlayInfo playInfo, ExtraInfo info, String token) {
        // The caller must pass a playInfo with non-null playinfo. The play result becomes the
        // error code argument, for example 0100 for a trial.
        PlayInfo.PlayinfoBean playinfoBean = playInfo.getPlayinfo();
        if (resultListener != null) {
            String result = playInfo.getResult();
            notifyResult(true, playinfoBean.getPlayurl(), playinfoBean.getType(), playInfo, info, token, result, null);
        }
    }

    private void notifyResult(boolean result, String playUrl, String playType, PlayInfo playInfo, ExtraInfo info, String token, String errorCode, String desc) {
        // Passes null channel info. Use notifyResultWithChn when the listener needs the channel's
        // try settings.
        if (null != resultListener) {
            PlayerLog.warnWithFlags("PlayAuthManager", "playUrl:" + playUrl, true, true);
            resultListener.onSessionPlay(this, result, playUrl, playType, playInfo, info, null, token,
                    errorCode, desc);
        }
    }

    private void notifyResultWithChn(boolean result, String playUrl, String playType, PlayInfo playInfo,
                                     ExtraInfo info, ChnInfoEntity channelInfo, String token, String errorCode, String desc) {
        // Same as notifyResult, but forwards the channel entity, which evaluatePreview and
        // notifyPlayResult use to pass the trial configuration.
        if (null != resultListener) {
            PlayerLog.warnWithFlags("PlayAuthManager", "playUrl:" + playUrl, true, true);
            resultListener.onSessionPlay(this, result, playUrl, playType, playInfo, info, channelInfo, token,
                    errorCode, desc);
        }

    }

    private String buildErrorCode(NetResponse netResponse, String code, String stageCode) {
        // Strips a 69 prefix and builds prefix + code + "-" + stage + the short code from
        // netResponse. For example, code 690110 with stage 02 gives prefix + 0110-02 + the short
        // code. It relies on sdkConfig being set by start.
        String strCode = code;
        if (!TextUtils.isEmpty(code)) {
            if (code.startsWith("69")) {
                strCode = code.substring(2);
                PlayerLog.warn("PlayAuthManager", "errorCode:" + strCode);
            }
        }
        String errorCode = sdkConfig.getErrorCodePrefix() + strCode
                + "-" + stageCode + ErrorPingBackUtils.getShortErrorCode(netResponse);
        return errorCode;
    }

    /**
     * 附加设备的H265支持与最大分辨率参数
     */
    private String appendDeviceParams(String originUrl, Context context) {

        // Appends the H265 flag and maximum resolution read from live_sdk_property, defaulting to
        // false and -1, so a device with nothing stored adds &isH265=false&maxRes=-1. A null
        // context returns the URL unchanged.
        String url = originUrl;
        if (context != null) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("live_sdk_property", Context.MODE_PRIVATE);
            boolean isH265 = sharedPreferences.getBoolean("SUPPORT_H265", false);
            int maxResolution = sharedPreferences.getInt("MAX_RESOLUTION", -1);
            url += "&isH265=" + isH265 + "&maxRes=" + maxResolution;
        }
        return url;
    }

}
