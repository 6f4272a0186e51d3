/*
 * Drives the loading of one video or event for VideoPlayerActivity, from picking a data source
 * through metadata, ads and purchase checks, until the activity gets onLoadingDone or an error.
 * start uses a pluggable BaseTreeNavMediaDataSource when one is available; otherwise homedStart
 * chains series, detail, price and authority requests, each started from the previous one's
 * callback. All requests go through one shared ServiceHelper, and all but the consume request
 * capture activity.loadingVersion so that a response arriving after a newer load began is dropped.
 * Results are written straight into activity fields, and error display is posted to the UI thread.
 */
package com.melsadex.join.topway.homed.vod;

import android.app.Dialog;
import android.app.Fragment;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.Template;
import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.EventLite;
import com.melsadex.join.homed.lib.data.media.RespAuthorityInfo;
import com.melsadex.join.homed.lib.data.media.RespSeriesEventList;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.pay.data.RespPriceInfo;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.domain.ErrorCodeMapItem;
import com.melsadex.join.homed.stb.dvb.VGateVodAreaCodeHelper;
import com.melsadex.join.homed.stb.pay.PayDelegate;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.protocol.a7.ServiceHelper.ResponseHandlerT;
import com.melsadex.join.protocol.a7.ServiceHelper.UpdateHandler;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.OnPlayAuthResultListener.AuthResult;
import com.melsadex.join.topway.homed.vod.ui.homed.IVodDetails;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the callback of a pluggable data source, turning its numeric messages into the same
 * activity calls the built-in path makes.
 */
public class LoadingHelper implements BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
    public final String TAG = getClass().getSimpleName();
    public VideoPlayerActivity activity;
    /**
     * One helper serves every request here, and each method calls setRootUrl just before its call,
     * so the root URL is whatever the most recent request set. release clears its pending callback
     * handlers.
     */
    public ServiceHelper serviceHelper;
    /**
     * Makes only the first not-purchased outcome in onFreeTrial react at once; later ones go
     * through a 1.5 s delay. Nothing in this class sets it back to true.
     */
    public boolean isFirstShow = true;
    /**
     * Posts the delayed retry in onFreeTrial and the delayed details notification in
     * maybeNotifyNotPurchased.
     */
    private Handler mHandler = new Handler();
    /**
     * Set to 0 by resetData, 1 while homedStart waits for login, and 2 once homedStart has sent
     * its first request.
     */
    public int loadingState = 0;
    // synchronized with syncGetAreaCode
    public volatile boolean isWaitingForVodAreaCode = false;

    /**
     * Creates a ServiceHelper owned by this loader and sets JSON serialization before any request
     * is made.
     */
    public LoadingHelper(VideoPlayerActivity activity) {
        this.activity = activity;
        serviceHelper = ServiceHelper.createOneHelper();
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    }

    /**
     * release runs first, so callbacks and a data source from an earlier start cannot reach this
     * load. A dex URL in the intent is tried exclusively. Otherwise a class named by ds_cls
     * replaces any third-party source, and the built-in path runs only when neither produced a
     * source.
     */
    public void start() {
        release();
        // A third-party backend fills unifiedDS first; a successful ds_cls load below replaces it,
        // and a dex URL ignores it.
        if(StbApp.sApp.mThirdPartyBackend != null) {
            activity.unifiedDS = StbApp.sApp.mThirdPartyBackend.createDataSource("vod", activity, this);
        }
        // With a dex extra the load is asynchronous and start returns at once. A failed load or
        // instantiation goes to onDataError rather than to any other source, including one created
        // above.
        final String dexUrl = activity.getIntent().getStringExtra("dex");
        if(!TextUtils.isEmpty(dexUrl)) {
            DexManager.sMe.loadAppItem(activity, dexUrl, new DexManager.AppItemResultListener() {
                @Override
                public void onAppItemLoaded(boolean successed, DexManager.AppItem appItem, ClassLoader cl) {
                    if(successed) {
                        try {
                            // The entry class must extend BaseTreeNavMediaDataSource and have a
                            // public constructor taking VideoPlayerActivity; otherwise the
                            // exception is logged and onDataError follows.
                            final BaseTreeNavMediaDataSource ds = cl.loadClass(appItem.entry).asSubclass(BaseTreeNavMediaDataSource.class).getConstructor(VideoPlayerActivity.class).newInstance(activity);
                            activity.unifiedDS = ds;
                            // This path neither calls resetData nor changes mEnableRecommend,
                            // unlike the ds_cls and third-party path below.
                            ds.addCallback(LoadingHelper.this);
                            ds.initData();
                            return;
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                    onDataError();
                }
            });
            return;
        }
        final String dsCls = activity.getIntent().getStringExtra("ds_cls");
        if(!TextUtils.isEmpty(dsCls)) {
            try {
                // A class that cannot be found or built is only logged, so a third-party source
                // set above stays in use, or else the built-in path runs.
                activity.unifiedDS = DexManager.loadClass(dsCls).asSubclass(BaseTreeNavMediaDataSource.class).getConstructor(VideoPlayerActivity.class).newInstance(activity);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        // The callback is registered before initData, so onDataMessage is in place when
        // initialization starts.
        if(activity.unifiedDS != null) {
            resetData();
            activity.mEnableRecommend = false;
            activity.unifiedDS.addCallback(this);
            activity.unifiedDS.initData();
            return;
        }
        // Recommendations are switched on only on the built-in path; getMovieDetail may turn them
        // off again for the media's provider.
        activity.mEnableRecommend = true;
        homedStart();
    }
    /**
     * Needs at least one of id, seriesId, chnlid or originalId, and a logged-in user. Type "2"
     * looks up the series when the current episode is not yet known. Any other type uses the
     * channel event-series list when both chnlid and name are set, and otherwise goes straight to
     * detail.
     */
    public  void homedStart(){
        if (TextUtils.isEmpty(activity.id) && TextUtils.isEmpty(activity.seriesId) &&
                TextUtils.isEmpty(activity.chnlid) && TextUtils.isEmpty(activity.originalId)) {
            Log.d(TAG, "VOD id is empty");
            onDataError();
            return;
        }
        // The timeout message is sent only if none is queued, so repeated calls while logged out
        // keep a single 10-second deadline instead of pushing it back.
        if (!StbApp.isLogin()) {
            Log.d(TAG, "homedStart not login");
            loadingState = 1; //正在登录状态
            if(!activity.mHandler.hasMessages(VideoPlayerActivity.MSG_LOGIN_TIMEOUT)) {
                Log.d(TAG, "set login timeout as 10 seconds");
                activity.mHandler.sendEmptyMessageDelayed(VideoPlayerActivity.MSG_LOGIN_TIMEOUT, 10 * 1000);
            }
            return;
        }
        // Cleared only after the login check, so a call that stops at login keeps the previous
        // data.
        resetData();
        if("2".equals(activity.type)) {
            Log.d(TAG, "activity.originalId = "+activity.originalId);
            // Example: type "2", id empty, seriesId "123", idxType 0 makes goToGetSeriesInfo and
            // mayHasDecitonSeries true, so getSeriesInfo0 runs. With id set and seriesInfo kept
            // from the same series, getVideoInfo runs directly. A non-empty seriesId must parse as
            // a long.
            boolean goToGetSeriesInfo = TextUtils.isEmpty(activity.id) || activity.seriesInfo == null;
            boolean mayHasDecitonSeries = !TextUtils.isEmpty(activity.seriesId) && Long.parseLong(activity.seriesId) > 0;
            boolean mayHasDecitonSeries0 = !TextUtils.isEmpty(activity.originalId);
            if(goToGetSeriesInfo && (mayHasDecitonSeries || mayHasDecitonSeries0)) {
                Log.d(TAG, "activity.idxType = "+activity.idxType);
                // While idxType is still 0, a one-item probe learns it first, so the full list
                // request can send asc=0 for idxType 2 or 3.
                if (activity.idxType == 0) {
                    getSeriesInfo0();
                } else {
                    getSeriesInfo();
                }
            } else {
                Log.d(TAG, "getVideoInfo");
                getVideoInfo();
            }
        } else {
            if (TextUtils.isEmpty(activity.chnlid) || TextUtils.isEmpty(activity.name)) {
                getVideoInfo();
            } else {
                getEventSeriesInfo();
            }
        }
        // Set after the requests are dispatched; their callbacks do not read this field.
        loadingState = 2; //正在加载状态
        maybeGetAreaCode();
    }
    /**
     * When the helper reports that an area code is needed, the blocking lookup runs on a new
     * thread alongside the media requests. If the activity has already finished loading and is not
     * paused when the lookup returns, onLoadingDone(true) is posted to the UI thread again.
     */
    private void maybeGetAreaCode() {
        if(VGateVodAreaCodeHelper.needGetAreaCode()) {
            isWaitingForVodAreaCode = true;
            new Thread(() -> {
                Log.i(TAG, "syncGetAreaCode");
                int ret = VGateVodAreaCodeHelper.syncGetAreaCode();
                // Cleared before onLoadingDone is posted, so the flag is already false when that
                // call runs.
                isWaitingForVodAreaCode = false;
                if(!activity.isPause && activity.isLoadingComplete) {
                    Log.i(TAG, "maybeGetAreaCode notify onLoadingDone");
                    activity.runOnUiThread(() -> activity.onLoadingDone(true));
                }
                Log.i(TAG, "syncGetAreaCode ret = "+ret);
            }).start();
        }
    }
    /**
     * Clears per-item state before a new load and resets playerImpl to 0. Series info and the
     * external series list survive while seriesIdChanged is false, so moving between episodes of
     * one series reuses them.
     */
    protected void resetData() {
        loadingState = 0;
        //if not playing same series, reset series info
        if(activity.seriesIdChanged) {
            activity.seriesInfo = null;
            activity.extSeriesVideoList = null;
            VodBussinessUtils.currentSeriesInfo = null;
        }
        activity.mSeriesEvent = null;
        activity.vodInfo = null;
        activity.authInfo = null;
        activity.markInfo = null;
        activity.templateConfig = null;
        activity.lang = null;
        activity.ads_list = null;
        activity.eventInfo = null;
        activity.priceInfo = null;
        activity.starTimeSequenceMap = null;
        activity.activeStarTimeSequence = null;
        activity.rateList = null;
        activity.rate = null;
        activity.currentIdx = null;
        activity.mInfoItems = null;
        activity.playerImpl = 0;
        activity.iQiyiState = null;
    }
    /**
     * Probe request with pagenum 1. It learns idx_type and content_type, and also a series id when
     * only originalId was known, then runs getSeriesInfo with those values. originalid takes
     * precedence over seriesid in the query.
     */
    private void getSeriesInfo0() {
        final int loadingVersion = activity.loadingVersion;
        serviceHelper.setRootUrl(HomedAPI.MEDIA_SERIES_GET_INFO);
        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        if(!TextUtils.isEmpty(activity.originalId)) {
            params.put("originalid", activity.originalId);
        } else {
            params.put("seriesid", activity.seriesId);
        }
        params.put("pageidx", "1");
        params.put("pagenum", "1");
        params.put("isdesc", "2");

        serviceHelper.callServiceAsync(activity, params, SeriesInfo.class, new ResponseHandlerT<SeriesInfo>() {

            @Override
            public void onResponse(boolean success, SeriesInfo result) {
                Log.d(TAG, "getSeriesInfo0 result = "+result);
                // Drops a response when a newer load has started since the request was sent; most
                // callbacks below repeat this guard.
                if(loadingVersion != activity.loadingVersion) return;
                if (result != null && result.isSuccess()) {
                    activity.idxType = result.idx_type;
                    activity.contentType = result.content_type;
                    // The series id from the response is used only when none was given, so a
                    // seriesId from the intent is never overwritten here.
                    if(TextUtils.isEmpty(activity.seriesId) && result.series_id > 0) {
                        Log.d(TAG, "getSeriesInfo0 series_id = "+result.series_id);
                        activity.seriesId = ""+result.series_id;
                    }
                    getSeriesInfo();
                } else if (!TextUtils.isEmpty(activity.id) && !activity.seriesId.equals(activity.id)) {
                    // The probe failed, but a distinct episode id is known, so that item is loaded
                    // on its own through its detail request instead of reporting an error.
                    if("2".equals(activity.type)) {
                        getMovieDetail();
                    } else {
                        getBTVDetail();
                    }
                } else {
                    if (result != null) {
                        convertDataErrorMsg(result.ret, HomedAPI.MEDIA_SERIES_GET_INFO);
                    } else {
                        onDataError(HomedAPI.MEDIA_SERIES_GET_INFO);
                    }
                }
            }
        });
    }
    /**
     * Loads up to sSeriesInfoReqMaxNum episodes, decides which episode plays, stores the series,
     * then starts the detail request for that episode. asc=0 is sent for idxType 2 or 3.
     */
    private void getSeriesInfo() {
        final int loadingVersion = activity.loadingVersion;
        serviceHelper.setRootUrl(HomedAPI.MEDIA_SERIES_GET_INFO);
        // Caching is only ever switched on, here and in getExtSeriesInfo; nothing in this class
        // switches it off again on the shared helper.
        if(BusinessConfig.sEnableAPICache) serviceHelper.setUseCache(true);
        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        if(!TextUtils.isEmpty(activity.originalId)) {
            params.put("originalid", activity.originalId);
        } else {
            params.put("seriesid", activity.seriesId);
        }
        params.put("pageidx", "1");
        params.put("pagenum", ""+BusinessConfig.sSeriesInfoReqMaxNum);
        params.put("isdesc", "2");
        if(activity.idxType == 2 || activity.idxType == 3) {
            params.put("asc", "0");
        }
        if(activity.label != null) {
            params.put("label", activity.label);
        }
        if(activity._subject_id_ != null) {
            params.put("subjectid", activity._subject_id_);
        }
        if(activity.templateKey != null) {
            params.put("templatekey", activity.templateKey);
        }
        // setSyncCallback is called right before the request it should apply to;
        // getEventSeriesInfo does the same.
        serviceHelper.setSyncCallback();
        serviceHelper.callServiceAsync(activity, params, SeriesInfo.class, new ResponseHandlerT<SeriesInfo>() {

            @Override
            public void onResponse(boolean success, SeriesInfo result) {
                Log.d(TAG, "getSeriesInfo result = "+result);
                if(loadingVersion != activity.loadingVersion) return;
                if(success && result != null && result.ret == 0 && result.video_list != null && result.video_list.size() > 0) {
                    // A _video_list_state of -1 marks a list whose template ordering has not been
                    // applied. It becomes 0, or 1 if reversed, so a result object seen again is
                    // never reversed twice.
                    if(result.template != null && !TextUtils.isEmpty(result.template.extendcontent) && result._video_list_state == -1) {
                        Template.ExtendContent templateConfig = HomedDataManager.gson.fromJson(result.template.extendcontent, Template.ExtendContent.class);
                        result._video_list_state = 0;
                        if(templateConfig.elements != null) {
                            final String sortBy = templateConfig.elements.get("listsortby");
                            Log.d(TAG, "Series sortBy = "+sortBy+", idxType = "+activity.idxType);
                            boolean isReverseIdxType = activity.idxType == 2 || activity.idxType == 3;
                            // Reverses when the template order and idxType disagree. Example:
                            // idxType 1 with listsortby "2" reverses, and so does idxType 3 with
                            // "1". idxType 2 with "2", or idxType 1 with "1", keeps the server
                            // order.
                            if((!isReverseIdxType && "2".equals(sortBy))
                                    || (isReverseIdxType && "1".equals(sortBy))) {
                                Collections.reverse(result.video_list);
                                result._video_list_state = 1;
                            }
                        }
                        activity.templateConfig = templateConfig;
                    } else {
                        // When the response has no template, or the list was already processed,
                        // the ext option vod_template_<templateKey> is used, or
                        // vod_template_default when no key is set.
                        String templateJson = BusinessConfig.getExtOption(TextUtils.isEmpty(activity.templateKey) ? "vod_template_default" : "vod_template_"+activity.templateKey);
                        if(!TextUtils.isEmpty(templateJson)) {
                            activity.templateConfig = HomedDataManager.gson.fromJson(templateJson, Template.ExtendContent.class);
                        }
                    }
                    // With an explicit episode id that differs from the series id, only its
                    // series_idx is looked up. If that episode is not in the returned page,
                    // currentIdx is left unchanged.
                    if(!TextUtils.isEmpty(activity.id) && !activity.seriesId.equals(activity.id)) {
                        for(Video video: result.video_list) {
                            if(TextUtils.equals(activity.id, video.video_id)) {
                                activity.currentIdx = video.series_idx;
                                break;
                            }
                        }
                    } else {
                        Video currentVideo = null;
                        if(!PlaylistManager.isPlaylistAccount()) {
                            // An explicit seriesIdx from the intent wins over the server's last
                            // viewed index. Playlist accounts skip both and take the default
                            // choice below.
                            String intentIdx = TextUtils.isEmpty(activity.seriesIdx) ? result.last_viewed_idx : activity.seriesIdx;
                            Log.d(TAG, "series last viewed idx = "+result.last_viewed_idx+", intent idx = "+activity.seriesIdx);
                            currentVideo = result.getVideoBy(intentIdx);
                            // A non-null true from commonOp 113 replaces the chosen episode with
                            // the first one in the list.
                            Object obj = StbApp.sApp.mOpApp.commonOp(113, currentVideo);
                            if(obj != null && (Boolean) obj) {
                                currentVideo = result.video_list.get(0);
                            }
                        }
                        Log.d(TAG, "getSeriesInfo video = "+currentVideo);
                        if(currentVideo == null) {
                            currentVideo = result.video_list.get(0);

                            // The default is the first episode. With the ext option
                            // reverse_zongyi_list equal to 1 and content_type 1102, the last
                            // episode is taken instead.
                            if(BusinessConfig.getExtIntOption("reverse_zongyi_list", 0) ==1 && result.content_type == 1102) {
                                currentVideo = result.video_list.get(result.video_list.size()-1);
                            }
                        }
                        // Only reached when the list holds a null at the chosen position; the
                        // series is then discarded and an error shown.
                        if(currentVideo == null) {
                            activity.seriesInfo = null;
                            onDataError();
                            return;
                        }
                        activity.id = currentVideo.video_id;
                        activity.currentIdx = currentVideo.series_idx;
                    }
                    // Whenever a seriesId is set, series_id is replaced with its parsed value, so
                    // later code sees the requested series id rather than the returned one.
                    if(!TextUtils.isEmpty(activity.seriesId)) {
                        result.series_id = Long.parseLong(activity.seriesId);
                    }
                    activity.seriesInfo = result;
                    VodBussinessUtils.currentSeriesInfo = result;
                    // Detail loading starts before the list changes below. Those changes modify
                    // result.video_list, the same object now stored in activity.seriesInfo.
                    getVideoInfo();
                    // When video_usage is set but contains no "0", the whole list moves to
                    // extSeriesVideoList and seriesInfo keeps an empty list.
                    if (result.video_usage != null && !result.video_usage.contains("0")) {
                        Log.d(TAG, "No usage 0 videos in series, set video list as extSeriesVideoList");
                        activity.extSeriesVideoList = result.video_list;
                        result.video_list = new ArrayList<>();
                    }
                    // The extra list for recommendation slot p34 is fetched only for usage 0
                    // series whose template asks for it.
                    if(result.usage == 0 && activity.templateConfig != null && activity.templateConfig.hasRecommend("p34")) {
                        getExtSeriesInfo();
                    }
                } else if (!TextUtils.isEmpty(activity.id) && !activity.seriesId.equals(activity.id)) {
                    if("2".equals(activity.type)) {
                        getMovieDetail();
                    } else {
                        getBTVDetail();
                    }
                } else {
                    if (result != null) {
                        convertDataErrorMsg(result.ret, HomedAPI.MEDIA_SERIES_GET_INFO);
                    } else {
                        onDataError(HomedAPI.MEDIA_SERIES_GET_INFO);
                    }
                }
            }
        }, new UpdateHandler<SeriesInfo>() {

            @Override
            public void onUpdateResponse(SeriesInfo result) {
                // A later update replaces the stored series and again forces series_id from
                // activity.seriesId. Unlike the first response, it is not re-sorted or re-checked
                // here.
                if(loadingVersion != activity.loadingVersion) return;
                if(result != null) {
                    result.series_id = Long.parseLong(activity.seriesId);
                    activity.seriesInfo = result;
                    VodBussinessUtils.currentSeriesInfo = result;
                }
            }
        });
    }

    /**
     * Fetches the listtype 3 variant of the series list with the paging and filters of
     * getSeriesInfo, except subjectid. A non-empty result is stored as extSeriesVideoList and the
     * recommend manager is notified with message 5. Failures are silent.
     */
    private void getExtSeriesInfo() {
        final int loadingVersion = activity.loadingVersion;
        serviceHelper.setRootUrl(HomedAPI.MEDIA_SERIES_GET_VIDEO_LIST);
        if(BusinessConfig.sEnableAPICache) serviceHelper.setUseCache(true);

        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        if(!TextUtils.isEmpty(activity.originalId)) {
            params.put("originalid", activity.originalId);
        } else {
            params.put("seriesid", activity.seriesId);
        }
        params.put("pageidx", "1");
        params.put("pagenum", ""+BusinessConfig.sSeriesInfoReqMaxNum);
        params.put("isdesc", "2");
        if(activity.idxType == 2 || activity.idxType == 3) {
            params.put("asc", "0");
        }
        if(activity.label != null) {
            params.put("label", activity.label);
        }
        if(activity.templateKey != null) {
            params.put("templatekey", activity.templateKey);
        }
        params.put("listtype","3");

        serviceHelper.callServiceAsync(activity, params, SeriesInfo.class, new ResponseHandlerT<SeriesInfo>() {

            @Override
            public void onResponse(boolean success, SeriesInfo result) {
                Log.d(TAG, "getSeriesInfo result = "+result);
                if(loadingVersion != activity.loadingVersion) return;
                if(success && result != null && result.ret == 0 && result.video_list != null && result.video_list.size() > 0) {
                    activity.extSeriesVideoList = result.video_list;
                    activity.mRecommendManager.notifyDataChange(5, null);
                }

            }
        });
    }
    /**
     * A pluggable data source loads the play URL of its active item itself. Otherwise type "2"
     * uses video detail and every other type uses event detail.
     */
    public void getVideoInfo() {
        if(activity.unifiedDS != null) {
            activity.unifiedDS.loadActiveMediaItemPlayUrl();
        } else {
            if("2".equals(activity.type)) {
                getMovieDetail();
            } else {
                getBTVDetail();
            }
        }
    }
    private void getBTVDetail() {
        getBTVDetail(null);
    }
    /**
     * Loads event details for activity.id. With a listener, the listener receives the result once
     * the play hook passes, and the purchase checks are skipped. Without one, the purchase state
     * decides between onLoadingDone, the price lookup and onFreeTrial.
     */
    public void getBTVDetail(final ResponseHandlerT<Event> lis) {
        final int loadingVersion = activity.loadingVersion;
        serviceHelper.setRootUrl(HomedAPI.MEDIA_EVENT_GET_INFO);
        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        params.put("eventid", activity.id);
        params.put("vcontrol", "0");
        //设备唯一标识
        params.put("verifycode", HomedDataManager.getDeviceId());
        if(!TextUtils.isEmpty(activity.originalId)) {
            params.put("originalid",activity.originalId);
        }
        if(activity.templateKey != null) {
            params.put("templatekey", activity.templateKey);
        }
        serviceHelper.callServiceAsync(activity, params, Event.class, new ResponseHandlerT<Event>() {


            @Override
            public void onResponse(boolean success, Event result) {
                if(loadingVersion != activity.loadingVersion) return;
                if(success && result != null && result.ret == 0) {
                    if(TextUtils.isEmpty(activity.name))
                        activity.name = result.event_name;
                    if(activity.contentType == 0 && result.content_type > 0) {
                        activity.contentType = result.content_type;
                    }
                    // Requires activity.id to be a decimal number; the result's event_id is set
                    // from it so it matches the requested id.
                    result.event_id = Long.parseLong(activity.id);
                    activity.eventInfo = result;
                    if(result.template != null && !TextUtils.isEmpty(result.template.extendcontent)) {
                        activity.templateConfig = HomedDataManager.gson.fromJson(result.template.extendcontent, Template.ExtendContent.class);
                        extractLang();
                    } else {
                        // The fallback template comes from ext option btv_template_<templateKey>,
                        // or btv_template_default when no key is set.
                        String templateJson = BusinessConfig.getExtOption(TextUtils.isEmpty(activity.templateKey) ? "btv_template_default" : "btv_template_"+activity.templateKey);
                        if(!TextUtils.isEmpty(templateJson)) {
                            activity.templateConfig = HomedDataManager.gson.fromJson(templateJson, Template.ExtendContent.class);
                        }
                    }
                    if(result.ads_list != null) {
                        activity.ads_list = result.ads_list;
                    }

                    VodBussinessUtils.currentMediaInfo = result;

                    activity.rateList = result.rate_list;
                    // Here the restriction check runs before onVideoInfoDone, so a restricted
                    // event never reports info done; getMovieDetail does these two steps the other
                    // way round.
                    if(AccountAdminManager.get().restrictList.hasMedia(result)) {
                        activity.showPlayError(StringConfig.sMediaRestrictedHint, -200, null);
                        Log.d(TAG, "onAccountMedia restricted");
                        activity.getUIManager().showUI(UIManager.ID_UI_CHILD_LOCKED, "media");
                        return;
                    }
                    activity.onVideoInfoDone();
                    if(BusinessConfig.sEnableBtvCopyright && result.copyright_restriction == 1) {
                        if(result.restriction_msg != null) {
                            activity.getUIManager().showUI(156, result.restriction_msg);
                        }
                        return;
                    }
                    hookStartPlayVideo(result, ()->{
                        if (lis != null){
                            lis.onResponse(true, result);
                            return;
                        }
                        // is_purchased 1 plays directly. Otherwise price and authority checks run
                        // when both sVodBossAuthentication and the btv.boss_auth option (default
                        // 1) allow them. If not, the event's own play_token decides through
                        // onFreeTrial with trial time 0.
                        if (result.is_purchased == 1) {
                            activity.onLoadingDone(true);
                        } else {
                            if(BusinessConfig.sVodBossAuthentication
                                    && BusinessConfig.getExtIntOption("btv.boss_auth", 1) == 1) {
                                getPriceInfo(0);
                            } else {
                                onFreeTrial(result.play_token, 0);
                            }
                        }
                    });
                } else {
                    // Callers with a listener and a non-negative retry delay get a fixed
                    // connection message instead of the mapped error.
                    if (lis != null && BusinessConfig.sVodErrorRetryDelay >= 0){
                        activity.showPlayError("服务器连接异常");
                        return;
                    }
                    if(result != null) {
                        convertDataErrorMsg(result.ret, HomedAPI.MEDIA_EVENT_GET_INFO);
                    } else {
                        onDataError(HomedAPI.MEDIA_EVENT_GET_INFO);
                    }
                }
            }
        });
    }
    /**
     * Picks the language for the activity's provider from the template; lang keeps its previous
     * value when the provider id is null.
     */
    private void extractLang() {
        if(activity.templateConfig != null) {
            final String providerid = activity.getProviderId();
            Log.d(TAG, "extractLang providerid = "+providerid);
            if(providerid != null) {
                activity.lang = activity.templateConfig.getLang(providerid);
            }
            Log.d(TAG, "extractLang lang = "+activity.lang+", available = "+(StringConfig.sLangMap != null ? StringConfig.sLangMap.keySet() : null));
        }

    }
    public void onDataError() {
        Log.d(TAG, "onDataError");
        onDataError(null);
    }
    /**
     * Builds the message on the calling thread, then shows it on the UI thread. It appears as a
     * 3-second message too when the details screen is current, and always through showPlayError.
     * The default text depends on network state, and an error-map entry for the URL path can
     * replace it.
     */
    public void onDataError(final String url) {
        Log.d(TAG, "onDataError connected = "+StbApp.netState.connected+", url = "+url);
        String msgNet = StbApp.netState.connected ? StringConfig.sVodError404 : StringConfig.sVodOffline;
        final String finalMsg = getMsgByUrlAndWhat(null, url, msgNet);
        Log.d(TAG, "onDataError finalMsg = "+finalMsg);
        activity.runOnUiThread(() -> {
            if(activity.getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                Messager.show(finalMsg, 3000);
            }
            activity.showPlayError(finalMsg);
        });
    }
    /**
     * Looks up the error map with a key built from the URL path and the code. Path "/a/b" with
     * what 5 gives "/a/b_5"; the path alone is used without a code, and "5" without a URL. With
     * neither, the default is returned without a lookup.
     */
    public String getMsgByUrlAndWhat(Integer what, String url, String what0Msg) {
        Log.d(TAG, "getMsgByUrlAndWhat what = "+what+", url = "+url+", defMsg = "+what0Msg);
        if(TextUtils.isEmpty(url) && what == null) return what0Msg;
        String finalMsg = what0Msg;
        String key = null;
        if(!TextUtils.isEmpty(url)) {
            final Uri uri = Uri.parse(url);
            if(what != null) {
                key = uri.getPath()+"_"+what;
            } else {
                key = uri.getPath();
            }
        } else {
            if(what != null) {
                key = what+"";
            }
        }
        Log.d(TAG, "getMsgByUrlAndWhat key = "+key);
        ErrorCodeMapItem item = BusinessConfig.getErrorCodeMapItem(key, false);
        Log.d(TAG, "getMsgByUrlAndWhat "+item);
        // A matched item sets activity.mSceneItem, even to null, and clears mShouldResetSceneItem
        // only when a scene item is found.
        if(item != null) {
            activity.mSceneItem = BusinessConfig.getSceneItem(item.template, activity.getSceneKey());
            if(activity.mSceneItem != null) {
                activity.mShouldResetSceneItem = false;
            }
            Log.d(TAG, "getMsgByUrlAndWhat "+activity.mSceneItem);
            // An item with an empty message keeps the default text but still applies its scene
            // item.
            if(!TextUtils.isEmpty(item.message)) {
                finalMsg = item.message;
            }
        }
        Log.d(TAG, "getMsgByUrlAndWhat msg = "+finalMsg);
        return finalMsg;
    }
    /**
     * Like onDataError, but the response code joins the lookup key; the long code is cast to int
     * first.
     */
    public void convertDataErrorMsg(final long what, final String url) {
        String msgNet = StbApp.netState.connected ? StringConfig.sVodError404 : StringConfig.sVodOffline;
        final String homedApiMsg = getMsgByUrlAndWhat((int) what, url, msgNet);
        Log.d(TAG, "convertDataErrorMsg what = "+what+";url = "+url+";homedApiMsg = "+homedApiMsg);
        activity.runOnUiThread(() -> {
            if(activity.getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                Messager.show(homedApiMsg, 3000);
            }
            activity.showPlayError(homedApiMsg);
        });
    }
    /**
     * Uses the ext string homed_api_error_<what> instead of the error map. Network state is read
     * when the posted task runs, and offline always wins over the API message.
     */
    public void convertDataErrorMsg(final long what) {
        final String homedApiMsg = StringConfig.getExtString("homed_api_error_"+what);
        Log.d(TAG, "convertDataErrorMsg what = "+what+";homedApiMsg = "+homedApiMsg);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "convertDataErrorMsg connected = "+StbApp.netState.connected);
                String msg = StbApp.netState.connected ? (TextUtils.isEmpty(homedApiMsg) ? StringConfig.sVodError404 : homedApiMsg) : StringConfig.sVodOffline;
                if(activity.getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                    Messager.show(msg, 3000);
                }
                activity.showPlayError(msg);
            }
        });
    }

    /**
     * Internal path: fetches ads too and has no listener, so the purchase checks decide the
     * outcome.
     */
    private void getMovieDetail() {
        getMovieDetail(null, true);
    }

    /**
     * Listener path: no ad request, and the listener gets the video once the play hook passes, in
     * place of the purchase checks.
     */
    public void getMovieDetail(final ResponseHandlerT<Video> lis){
        getMovieDetail(lis, false);
    }

    /**
     * Loads video details for activity.id and stores them in the activity. It then optionally
     * fetches ads and runs the play hook unless sVodBossAuthentication is on. Finally it hands
     * over to the listener or to the purchase and price checks.
     */
    public void getMovieDetail(final ResponseHandlerT<Video> lis, final boolean getAdList){
        Log.d(TAG, "jdoe getMovieDetail ---");
        final int loadingVersion = activity.loadingVersion;
        serviceHelper.setRootUrl(HomedAPI.MEDIA_VIDEO_GET_INFO);
        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        params.put("videoid", activity.id);
        params.put("isstar", "1");
        if(BusinessConfig.sVodPictureType != null) {
            params.put("picturetype", BusinessConfig.sVodPictureType);
        }
        if(activity.label != null) {
            params.put("label", activity.label);
        }
        if(!TextUtils.isEmpty(activity.seriesId)) {
            params.put("seriesid", activity.seriesId);
        }
        if(activity._subject_id_ != null) {
            params.put("subjectid", activity._subject_id_);
        }
        if(activity.templateKey != null) {
            params.put("templatekey", activity.templateKey);
        }
        if(BusinessConfig.getExtIntOption("detail_package_info", 0) == 1) {
            params.put("packageinfo", "1");
        }
        serviceHelper.callServiceAsync(activity, params, Video.class, new ResponseHandlerT<Video>() {

            @Override
            public void onResponse(boolean success, final Video result) {
                Log.d(TAG, "getMovieDetail success = "+success+", result "+result);
                if(loadingVersion != activity.loadingVersion) return;
                if(success && result != null && result.ret == 0) {
                    // For this one provider, unpurchased items with vip_type other than "1" and
                    // "5" take free_trial_type and free_trial_time from the extend_content JSON.
                    // Values that are missing, empty or not all digits leave the fields as
                    // returned, and bad JSON is ignored.
                    if ("IQIYI".equals(result.providerid)
                            && result.is_purchased == 0 // 未购买
                            && !"1".equals(result.vip_type)
                            && !"5".equals(result.vip_type)) {
                        String extendFreeTrialType = null;
                        String extendFreeTrialTime = null;
                        try {
                            JSONObject json = new JSONObject(result.extend_content);
                            extendFreeTrialType = json.optString("free_trial_type");
                            extendFreeTrialTime = json.optString("free_trial_time");
                        } catch (JSONException ignored) {
                        }
                        Log.d(TAG, "onResponse: extendFreeTrialType = " + extendFreeTrialType + " ,extendFreeTrialTime = " + extendFreeTrialTime);
                        if (!TextUtils.isEmpty(extendFreeTrialType) && TextUtils.isDigitsOnly(extendFreeTrialType)) {
                            result.free_trial_type = Integer.parseInt(extendFreeTrialType);
                        }
                        if (!TextUtils.isEmpty(extendFreeTrialTime) && TextUtils.isDigitsOnly(extendFreeTrialTime)) {
                            result.free_trial_time = Long.parseLong(extendFreeTrialTime);
                        }
                    }
                    if(TextUtils.isEmpty(activity.name)) {
                        activity.name = result.video_name;
                    }
                    if(activity.contentType == 0 && result.content_type > 0) {
                        activity.contentType = result.content_type;
                    }
                    // video_id is overwritten with the requested id, so later comparisons with
                    // activity.id match.
                    result.video_id = activity.id;

                    //禁用某个视频源的推荐
                    if(BusinessConfig.sVodDisableRecommendProviders != null) {
                        // Changed only when the provider list is configured; otherwise the value
                        // set in start stays.
                        activity.mEnableRecommend = !BusinessConfig.sVodDisableRecommendProviders.contains(result.providerid);
                        Log.d(TAG, "enable recommend = "+activity.mEnableRecommend+" for provider "+result.providerid);
                    }
                    // Reloading the same video keeps the _purchase_order_id of the previous
                    // object, which showOneTimePlayDialog sets after a purchase.
                    if(activity.vodInfo != null && result.video_id.equals(activity.vodInfo.video_id)) {
                        result._purchase_order_id = activity.vodInfo._purchase_order_id;
                    }
                    activity.vodInfo = result;
                    // video 也使用模板处理
                    if(result.template != null && !TextUtils.isEmpty(result.template.extendcontent)) {
                        activity.templateConfig = HomedDataManager.gson.fromJson(result.template.extendcontent, Template.ExtendContent.class);
                        extractLang();
                    } else if(activity.templateConfig == null){
                        // Only fills a missing template, so one already set from the series
                        // response is kept when the video has none.
                        String templateJson = BusinessConfig.getExtOption(TextUtils.isEmpty(activity.templateKey) ? "vod_template_default" : "vod_template_"+activity.templateKey);
                        if(!TextUtils.isEmpty(templateJson)) {
                            activity.templateConfig = HomedDataManager.gson.fromJson(templateJson, Template.ExtendContent.class);
                        }
                    }
                    if(result.ads_list != null) {
                        activity.ads_list = result.ads_list;
                    }

                    VodBussinessUtils.currentMediaInfo = result;
                    activity.rateList = result.rate_list;
                    // Here onVideoInfoDone fires before the restriction check, so the activity
                    // gets the info even for restricted media.
                    activity.onVideoInfoDone();
                    if(AccountAdminManager.get().restrictList.hasMedia(result)) {
                        activity.showPlayError(StringConfig.sMediaRestrictedHint, -200, null);
                        Log.d(TAG, "onAccountMedia restricted");
                        activity.getUIManager().showUI(UIManager.ID_UI_CHILD_LOCKED, "media");
                        return;
                    }
                    Runnable endRunnable = new Runnable() {

                        @Override
                        public void run() {
                            Runnable playRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "getMovieDetail playRunnable");
                                    // Checked again because the ad request and the play hook can
                                    // answer after a newer load began.
                                    if (loadingVersion != activity.loadingVersion) return;
                                    if (lis != null){
                                        Log.d(TAG, "getMovieDetail onResponse");
                                        lis.onResponse(true, result);
                                        return;
                                    }
                                    // Plays at once only when sVodBossAuthentication is off and
                                    // the item is purchased. Otherwise it goes to the price lookup
                                    // with the item's trial time, or, without boss authentication,
                                    // to onFreeTrial with the play token. In both branches the ad
                                    // list is dropped when ad_needed is 0.
                                    if(!BusinessConfig.sVodBossAuthentication && result.is_purchased == 1) { //如果不需要鉴权,直接播放
                                        if (activity.vodInfo.ad_needed == 0){ //如果不需要广告，则不展示广告拉取结果
                                            activity.adList = null;
                                        }
                                        activity.onLoadingDone(true);
                                    } else {
                                        Log.d(TAG, "付费节目 " +
                                                "free_trial_type=" + result.free_trial_type + ", " +
                                                "free_trial_time=" + result.free_trial_time);
                                        if (activity.vodInfo.ad_needed == 0){ //如果不需要广告，则不展示广告拉取结果
                                            activity.adList = null;
                                        }
                                        if(BusinessConfig.sVodBossAuthentication) {
                                            getPriceInfo(result.free_trial_time);
                                        } else {
                                            final String play_token = result.play_token;
                                            onFreeTrial(play_token, result.free_trial_time);
                                        }
                                    }
                                }

                            };
                            Log.d(TAG, "getMovieDetail endRunnable "+BusinessConfig.sVodBossAuthentication);
                            // With boss authentication the start-play hook is not run here;
                            // getPriceInfo and getAuthorityInfo use the auth hook instead.
                            if(BusinessConfig.sVodBossAuthentication) {
                                playRunnable.run();
                            } else {
                                hookStartPlayVideo(result, playRunnable);
                            }
                        }

                    };

                    Log.d(TAG, "on videoInfo ad_needed="+result.ad_needed+", enableAd="+BusinessConfig.sEnableVideoAd+", getAdList="+getAdList);
                    // Ads are fetched first only on the internal path, with video ads enabled and
                    // ad_needed 1. getAdList runs endRunnable whether or not its request succeeds.
                    if(getAdList && BusinessConfig.sEnableVideoAd && result.ad_needed == 1) {
                        getAdList(endRunnable);
                    } else {
                        endRunnable.run();
                    }
                } else {
                    // Listener callers with a non-negative retry delay get a fixed connection
                    // message with code -1 instead of the mapped error.
                    if (lis != null && BusinessConfig.sVodErrorRetryDelay >= 0){
                        activity.showPlayError("服务器连接异常", -1, null);
                        return;
                    }
                    if(result != null) {
                        convertDataErrorMsg(result.ret, HomedAPI.MEDIA_VIDEO_GET_INFO);
                    } else {
                        onDataError(HomedAPI.MEDIA_VIDEO_GET_INFO);
                    }
                }
            }
        });
    }

    /**
     * Playback starts when there is a play token and sVodBossAuthentication is on, the video
     * allows free trial, or no video info exists and trialTime is positive. It also starts when
     * preview relations exist. Otherwise hasEnteredPay, showDetails and the current UI choose
     * between the pay screen, a try-watch-over screen, a delayed error and finishing the activity.
     */
    public void onFreeTrial(final String play_token, long trialTime){
        Log.d(TAG, "onFreeTrial play_token = "+play_token+", trialTime="+trialTime
            +" ,hasEnteredPay = "+activity.hasEnteredPay+" ,isFirstShow = "+isFirstShow);
        // A paused activity ignores the call; nothing here retries it.
        if(activity.isPause) {
            Log.d(TAG, "onFreeTrial callback to later, skip");
            return;
        }
        if(!TextUtils.isEmpty(play_token) && (BusinessConfig.sVodBossAuthentication
                || (activity.vodInfo != null && activity.vodInfo.allowFreeTrial())
                || (activity.vodInfo == null && trialTime > 0))) {
            activity.onLoadingDone(true);
        } else if(activity.vodInfo != null && activity.vodInfo.preview_relation != null && activity.vodInfo.preview_relation.size() > 0) {
            activity.onLoadingDone(true);
        } else if(!activity.hasEnteredPay) {
            if(isFirstShow) {
                isFirstShow = false;
                if(!activity.showDetails){
                    Messager.show(StringConfig.sVodNotPurchased, 3000);
                    activity.openPay();
                } else {
                    Log.d(TAG, "set trialWatchOver true");
                    if(activity.getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                        activity.trialWatchOver = true;
                        activity.onLoadingDone(false); //no need preview
                    } else {
                        activity.showTryWatchOverFragment();
                    }
                }
            } else {
                // Later calls wait 1.5 s, then open pay or show the not-purchased error.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(!activity.showDetails) {
                            Messager.show(StringConfig.sVodNotPurchased, 3000);
                            activity.openPay();
                        } else {
                            activity.showPlayError(StringConfig.sVodNotPurchased);
                        }
                    }
                }, 1500);

            }
        } else if(activity.showDetails) {
            // After the user has entered pay, the details screen gets trialWatchOver; elsewhere
            // strategy 1 finishes the activity and other strategies show the fragment. Without
            // details, the activity finishes.
            Log.d(TAG, "show trail watch over on details vodInfo ="+activity.vodInfo);
            Log.d(TAG, "set trialWatchOver true");
            if(activity.getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                activity.trialWatchOver = true;
                activity.onLoadingDone(false); //no need preview
            } else if(1 == BusinessConfig.sVodTryWatchOverStrategy){
                activity.finish();
            } else {
                activity.showTryWatchOverFragment();
            }
        } else {
            activity.finish();
        }
    }

    /**
     * Requests the ad list for activity.id. A failure leaves adList as it was and still runs
     * callback, so playback goes on without new ads.
     */
    protected void getAdList(final Runnable callback) {
        final int loadingVersion = activity.loadingVersion;

        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        serviceHelper.setRootUrl(HomedAPI.AD_GET_LIST);
        // Ad type 1 adds common ad params and a fixed slot id. Ad type 0 without a label uses the
        // root node id as the label.
        if(BusinessConfig.sVideoAdType == 1) {
            HomedDataManager.fillCommonAdParams(params);
            params.put("adslotid", "100000");

        }
        String areacode = StbApp.sApp.mOpApp.getHomedAdAreaCode();
        if(!TextUtils.isEmpty(areacode)) {
            params.put("areacode", areacode);
        }
        params.put("programid", activity.id);
        if(activity.vodInfo != null) {
            params.put("contenttype", ""+activity.vodInfo.content_type);
        }
        params.put("project", "2"); //点播类广告
        if(!TextUtils.isEmpty(activity.label)) {
            params.put("label", activity.label);
        } else if(StbApp.root != null && BusinessConfig.sVideoAdType == 0) {
            params.put("label", String.valueOf(StbApp.root.id));
        }
        if(StbApp.currentLogin != null) {
            // Only the user group with id 20008 is sent as groupid, and only when the current
            // login has it.
            final RespLogin.UserGroup userGrp = StbApp.currentLogin.getUserGroupBy(20008);
            if(userGrp != null) {
                params.put("groupid", String.valueOf(userGrp.group_id));
            }
        }

        serviceHelper.callServiceAsync(activity, params, AdListResp.class, new ResponseHandlerT<AdListResp>() {

            @Override
            public void onResponse(boolean success, AdListResp result) {
                if(loadingVersion != activity.loadingVersion) return;
                if(success && result != null && result.ret == 0) {
                    // result.sort() runs on the same object just stored in adList.
                    activity.adList = result;
                    Log.d(TAG, "activity.AdList = "+activity.adList);
                    result.sort();
                }
                if(callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Resolves the media for adid and passes it to listener through the start-play hook. The two
     * configured start-ad ids first get a placeholder Video or Event without any request. Other
     * ids, and placeholders the hook declines, fetch video info, which is marked isAdMedia and
     * offered to the hook; if the hook declines that too, success is reported at once.
     */
    public void getAdDetail(final String adid, final ResponseHandlerT<BaseMedia> listener) {
        final int loadingVersion = activity.loadingVersion;
        serviceHelper.setRootUrl(HomedAPI.MEDIA_VIDEO_GET_INFO);
        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        params.put("videoid", adid);
        BaseMedia result0 = null;
        // adid must not be null, and the configured btv start-ad id must parse as a long.
        if(adid.equals(BusinessConfig.sHomedAdIdVodPlayBegin)) {
            Video result = new Video();
            result.video_id = adid;
            result.ret = 0;
            result0 = result;
        } else if(adid.equals(BusinessConfig.sHomedAdIdBtvPlayBegin)) {
            Event event = new Event();
            event.event_id = Long.parseLong(adid);
            event.ret = 0;
            result0 = event;
        }
        final BaseMedia finalMedia = result0;
        // hookStartPlay returning true means it will answer through onAuthResult; false means it
        // declined and the request below runs.
        if(result0 == null || !StbApp.sApp.mOpApp.hookStartPlay(activity, result0, new OnPlayAuthResultListener() {

            @Override
            public void onAuthResult(boolean successed, AuthResult resultAuth) {
                if(loadingVersion != activity.loadingVersion) return;
                if(listener != null) {
                    listener.onResponse(successed, finalMedia);
                }
            }
        })){
            serviceHelper.callServiceAsync(activity, params, Video.class, new ResponseHandlerT<Video>() {

                @Override
                public void onResponse(boolean success, final Video result) {
                    if(loadingVersion != activity.loadingVersion) return;
                    // Only a missing body counts as failure; a non-null body is used even when
                    // success is false or ret is not 0.
                    if(result == null) {
                        if(listener != null) {
                            listener.onResponse(false, null);
                        }
                        return;
                    }
                    result.isAdMedia = true;
                    if(!StbApp.sApp.mOpApp.hookStartPlay(activity, result, new OnPlayAuthResultListener() {

                        @Override
                        public void onAuthResult(boolean successed, AuthResult resultAuth) {
                            if(loadingVersion != activity.loadingVersion) return;
                            if(listener != null) {
                                listener.onResponse(successed, result);
                            }
                        }
                    })){
                        if(listener != null) {
                            listener.onResponse(true, result);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches up to 100 events of the named series on the channel and stores the list. When no
     * separate episode id is given, it picks the event from the intent index, the last viewed
     * index, or the first event of the first series. Both outcomes continue with getVideoInfo, so
     * a failed list still loads detail for whatever id is set.
     */
    private void getEventSeriesInfo() {
        final int loadingVersion = activity.loadingVersion;
        serviceHelper.setRootUrl(HomedAPI.MEDIA_SERIES_GET_EVENT_LIST);
        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        params.put("chnlid", activity.chnlid);
        LiveApp.addParamOriginalId(params, activity.chnlid);
        params.put("name", activity.name);
        params.put("topchnlflag", "0");
        params.put("isdesc", "2");
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        serviceHelper.setSyncCallback();
        serviceHelper.callServiceAsync(activity, params, RespSeriesEventList.class, new ResponseHandlerT<RespSeriesEventList>() {

            @Override
            public void onResponse(boolean success, RespSeriesEventList result) {
                Log.d(TAG, "getEventSeriesInfo result = "+result);
                if(loadingVersion != activity.loadingVersion) return;
                if(success && result != null && result.ret == 0 && result.series_event != null && result.series_event.size() > 0) {
                    RespSeriesEventList.SeriesEvent series = result.series_event.get(0);
                    // A non-zero idxType is kept; only 0 takes the series value.
                    if(activity.idxType == 0) {
                        activity.idxType = series.idx_type;
                    }
                    activity.mSeriesEvent = result;
                    if(TextUtils.isEmpty(activity.id) || activity.id.equals(activity.seriesId)) {
                        EventLite currentEvent = null;
                        if(!PlaylistManager.isPlaylistAccount()) {
                            String intentIdx = TextUtils.isEmpty(activity.seriesIdx) ? result.last_viewed_idx : activity.seriesIdx;
                            currentEvent = activity.getEventLite(intentIdx);
                        }
                        if(currentEvent == null && series.event_list != null && series.event_list.size() > 0) {
                            currentEvent = series.event_list.get(0);
                        }
                        if(currentEvent == null) {
                            Log.d(TAG, "can't find event in series event list");
                            onDataError();
                            return;
                        }
                        // The chosen event replaces id, originalId and currentIdx, which
                        // getBTVDetail then sends.
                        activity.id = currentEvent.event_id+"";
                        activity.originalId = currentEvent.original_id;
                        activity.currentIdx = currentEvent.event_idx;
                    }
                    getVideoInfo();
                } else {
                    getVideoInfo();
                }
            }
        });
    }

    /**
     * Skipped entirely, with the media marked purchased, when configured or for purchased media of
     * one provider. Otherwise the price list decides: commonOp 64 may take over, auth type 1 stops
     * at unpurchased, and the rest go to getAuthorityInfo with the first price item. An empty or
     * failed response goes to the auth hook, or to onFreeTrial when no hook takes it.
     */
    private void getPriceInfo(final long triaTime){
        if(BusinessConfig.sVodBossSkipAuthentication || skipAuthorityForIQIYI()) {//跳过鉴权
            if(activity.vodInfo != null) {
                activity.vodInfo.is_purchased = 1;
                activity.vodInfo.free_trial_time = 0;
            } else if(activity.eventInfo != null) {
                activity.eventInfo.is_purchased = 1;
            }
            activity.onLoadingDone(true);
            return;
        }
        final int loadingVersion = activity.loadingVersion;
        serviceHelper.setRootUrl(HomedAPI.FEEMANAGER_ORDERMANAGER_GET_PRICE_INFO);
        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        params.put("programid", activity.id);
        // Lookback (type "4") is priced as program type "3"; other types pass through unchanged.
        if("4".equals(activity.type)) { //回看
            params.put("programtype", "3");
        } else {
            params.put("programtype", activity.type);
        }
        params.put("apiVersion", "v2");
        // The operator app may adjust the parameters for this endpoint before sending.
        StbApp.sApp.mOpApp.handleHomedApiParams(serviceHelper.getRootUrl(), params);
        serviceHelper.callServiceAsync(activity, params, RespPriceInfo.class, new ResponseHandlerT<RespPriceInfo>() {

            @Override
            public void onResponse(boolean success, RespPriceInfo result) {
                if(loadingVersion != activity.loadingVersion) return;
                if(result != null && result.list != null && result.list.size() > 0) {
                    Log.d(TAG, "getPriceInfo is purchased="+result.is_purchased+", list size="+result.list.size());
                    // A non-null commonOp 64 result means the operator handled the price.
                    // Purchased items then continue to authority info; unpurchased ones go to
                    // onFreeTrial, except types "3" and "4", which stop here.
                    boolean handled = StbApp.sApp.mOpApp.commonOp(64, result.is_purchased, result.list.get(0).desc, activity.type) != null;
                    if(handled) {
                        if(result.is_purchased == 1) {
                            activity.vodInfo.is_purchased = 1;
                            getAuthorityInfo(1, result.list.get(0));
                        } else if(!"3".equals(activity.type) && !"4".equals(activity.type)) {
                            onFreeTrial(getPlayToken(), triaTime);
                        }
                        return;
                    }
                    activity.priceInfo = result;
                    // With auth type 1, an unpurchased result skips authority info; the media is
                    // marked unpurchased and onFreeTrial decides.
                    if(BusinessConfig.sVodBossAuthType == 1 && result.is_purchased == 0) {
                        Log.d(TAG, "skip authority info for PriceInfo.is_purchased = "+result.is_purchased);
                        if(activity.vodInfo != null) {
                            activity.vodInfo.is_purchased = result.is_purchased;
                        } else if(activity.eventInfo != null) {
                            activity.eventInfo.is_purchased = result.is_purchased;
                        }
                        onFreeTrial(getPlayToken(), triaTime);
                        return;
                    }
                    getAuthorityInfo(result.is_purchased, result.list.get(0));
                } else {
                    // No price list: the auth hook decides. On failure the player is started
                    // without a URL, and the error is shown only if that start fails.
                    boolean b = StbApp.sApp.mOpApp.hookStartPlayAuth(activity, activity.vodInfo, new OnPlayAuthResultListener() {

                        @Override
                        public void onAuthResult(boolean successed, AuthResult result) {
                            Log.d(TAG, "hookStartPlayVideoAuth successed:" + successed);
                            if(result != null) {
                                LogHelper.i(TAG, "hookStartPlayVideoAuth AuthResult msg:" + result.message);
                            }
                            if(successed) {
                                onFreeTrial(getPlayToken(), triaTime);
                            } else {
                                String msg = (result != null && result.message != null) ? result.message : "鉴权失败，未知错误";
                                if(result != null) {
                                    result.message = msg;
                                }
                                activity.onLoadingDone(false);
                                if(!activity.videoPlayerControl.start(activity.type, null, 0)) {
                                    activity.showPlayError(msg, -100, null);
                                }
                            }
                            //如果这时未购买，则需要通知detail的播放状态
                            maybeNotifyNotPurchased();
                        }
                    });
                    if(!b) {
                        onFreeTrial(getPlayToken(), triaTime);
                    }
                }
            }
        });
    }

    /**
     * Requests play authority for activity.id under priceItem's package, as lookback for type "4"
     * and demand otherwise. It then copies URL, token, purchase state and trial time onto the
     * video or event.
     */
    private void getAuthorityInfo(final int is_purchased, final PriceItem priceItem) {
        Log.d(TAG, "getAuthorityInfo: is_purchased = " + is_purchased);
        final int loadingVersion = activity.loadingVersion;
        serviceHelper.setRootUrl(HomedAPI.MEDIA_GET_AUTHORITY_INFO);
        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        params.put("programid", activity.id);
        if("4".equals(activity.type)) { //回看是lookback
            params.put("playtype", "lookback");
        } else {
            params.put("playtype", "demand");
        }
        params.put("protocol", "http");
        params.put("packageid", String.valueOf(priceItem.target_id));
        StbApp.sApp.mOpApp.handleHomedApiParams(serviceHelper.getRootUrl(), params);
        serviceHelper.callServiceAsync(activity, params, RespAuthorityInfo.class, new ResponseHandlerT<RespAuthorityInfo>() {

            @Override
            public void onResponse(boolean success, final RespAuthorityInfo result) {
                if(loadingVersion != activity.loadingVersion) return;
                if(result != null && result.isSuccess()) {
                    activity.authInfo = result;
                    if(activity.vodInfo != null) {
                        // Play URLs replace demand_url only when non-empty. The token and trial
                        // time are always overwritten, and is_purchased comes from the price step.
                        if(result.play_url != null && result.play_url.size() > 0) {
                            activity.vodInfo.demand_url = result.play_url;
                        }
                        activity.vodInfo.play_token = result.play_token;
                        activity.vodInfo.is_purchased = is_purchased;
                        activity.vodInfo.free_trial_time = result.free_trial_time;
                        Log.d(TAG, "authorityInfo result token = "+result.play_token+", url="+result.play_url);
                        // The auth hook gets the updated video; when it takes over, the result
                        // arrives later through its callback.
                        boolean b = StbApp.sApp.mOpApp.hookStartPlayAuth(activity, activity.vodInfo, new OnPlayAuthResultListener() {
                            @Override
                            public void onAuthResult(boolean successed, AuthResult result) {
                                Log.d(TAG, "hookStartPlayVideoAuth successed:" + successed);
                                if(result != null) {
                                    LogHelper.i(TAG, "hookStartPlayVideoAuth AuthResult msg:" + result.message);
                                }
                                activity.isAuthSuccess = successed;
                                if(successed) {
                                    onFreeTrial(getPlayToken(), activity.vodInfo.free_trial_time);
                                } else {
                                    String msg = (result != null && result.message != null) ? result.message : "鉴权失败，未知错误";
                                    if(result != null) {
                                        result.message = msg;
                                    }
                                    activity.onLoadingDone(false);
                                    if(!activity.videoPlayerControl.start(activity.type, null, 0)) {
                                        activity.showPlayError(msg, -100, null);
                                    }
                                }
                                //如果这时未购买，则需要通知detail的播放状态
                                maybeNotifyNotPurchased();
                            }
                        });

                        if(b) {
                            // wait for the hook's auth callback
                            return;
                        }
                        // With no hook and a token, onFreeTrial runs with the new trial time.
                        // Without a token, control falls through to onFreeTrial with trial time 0.
                        if(!TextUtils.isEmpty(result.play_token)){
                            onFreeTrial(getPlayToken(), activity.vodInfo.free_trial_time);
                            return;
                        }
                    } else if(activity.eventInfo != null && !TextUtils.isEmpty(result.play_token)) {
                        // An event needs a token from this response; then playback starts without
                        // going through onFreeTrial.
                        if(result.play_url != null && result.play_url.size() > 0) {
                            activity.eventInfo.demand_url = result.play_url;
                        }
                        activity.eventInfo.play_token = result.play_token;
                        activity.eventInfo.is_purchased = is_purchased;
                        activity.onLoadingDone(true);
                        return;
                    }
                }
                // Reached on failure, on a video without a new token, and on an event without one;
                // onFreeTrial then decides with trial time 0.
                onFreeTrial(getPlayToken(), 0);
            }
        });
    }

    /**
     * Body of the consume request; accesstoken is read when the object is created.
     */
    public static class ConsumeRequest {
        public String programid;
        public String accesstoken = HomedDataManager.getToken();
    }

    /**
     * Message 1 reports info done, 4 reports loading done, and 5 reports a data error, using the
     * first argument as URL when it is a String. Other codes are ignored, and null is always
     * returned.
     */
    @Override
    public Object onDataMessage(int msg, Object...args) {
        switch (msg) {
        case 1:
            activity.onVideoInfoDone();
            break;
        case 4:
            activity.onLoadingDone(true);
            break;
        case 5:
            Log.d(TAG, "onDataMessage " + (args == null ? "params is null" : "length = " + args.length));
            if(args != null && args.length > 0 && args[0] instanceof String) {
                onDataError((String) args[0]);
            } else {
                onDataError();
            }
            break;
        default:
            break;
        }
        return null;
    }
    /**
     * True when video and price info exist, the price says purchased, and any price of any item
     * has a usable_duration with unit 1.
     */
    public boolean isOneTimePurchase() {
        if(activity.vodInfo != null && activity.priceInfo != null && activity.priceInfo.list != null
                && activity.priceInfo.is_purchased > 0 && activity.priceInfo.list.size() > 0) {

            for(PriceItem item : activity.priceInfo.list) {
                if(item.price != null && item.price.size() > 0) {
                    for(PriceItem.Price price : item.price) {
                        if(price.usable_duration != null && price.usable_duration.unit == 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same test as isOneTimePurchase. On the first match it sends one consume request,
     * calls commonOp 26 and returns; the response is only logged.
     */
    public void tryConsumeOneTimePurchase() {
        Log.d(TAG, "tryConsumeOneTimePurchase priceInfo="+activity.priceInfo);
        if(activity.vodInfo != null && activity.priceInfo != null && activity.priceInfo.list != null
                && activity.priceInfo.is_purchased > 0 && activity.priceInfo.list.size() > 0) {

            for(PriceItem item : activity.priceInfo.list) {
                if(item.price != null && item.price.size() > 0) {
                    for(PriceItem.Price price : item.price) {
                        if(price.usable_duration != null && price.usable_duration.unit == 1) {
                            Log.d(TAG, "tryConsumeOneTimePurchase3");
                            serviceHelper.setRootUrl(HomedAPI.FEEMANAGER_ORDERMANAGER_CONSUME);
                            ConsumeRequest request = new ConsumeRequest();
                            // programid is the video's series_id, not activity.id.
                            request.programid = String.valueOf(activity.vodInfo.series_id);
                            serviceHelper.callServiceAsync(activity, request, BaseResponse.class, new ResponseHandlerT<BaseResponse>() {

                                @Override
                                public void onResponse(boolean success, BaseResponse result) {
                                    Log.d(TAG, "tryConsumeOneTimePurchase result ="+(result != null ? result.ret : -1));
                                }
                            });
                            StbApp.sApp.mOpApp.commonOp(26);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the two methods above, this does not require a purchased state. For the first price
     * with unit 1, commonOp 36 gets a task that shows the dialog; a null return shows the dialog
     * directly. Returns whether such a price was found.
     */
    public boolean tryShowOneTimePayDialog() {
        if(activity.vodInfo != null && activity.priceInfo != null && activity.priceInfo.list != null
                && activity.priceInfo.list.size() > 0) {
            for(PriceItem item : activity.priceInfo.list) {
                if(item.price != null && item.price.size() > 0) {
                    for(PriceItem.Price price : item.price) {
                        if(price.usable_duration != null && price.usable_duration.unit == 1) {
                            Log.d(TAG, "showOneTimePayDialog");
                            if (StbApp.sApp.mOpApp.commonOp(36, new Runnable(){
                                @Override
                                public void run() {
                                    showOneTimePlayDialog(item);
                                }
                            }) == null){
                                showOneTimePlayDialog(item);
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * On result 0 the player stops and the video is marked purchased with any returned order id.
     * The details screen is then hidden and playback restarts; getMovieDetail keeps that order id
     * when the same video reloads. Other results do nothing.
     */
    public void showOneTimePlayDialog(final PriceItem item) {
        PayDelegate.sMe.showOneTimePlayDialog(activity, activity.id, item, new CallbackT<String>() {

            @Override
            public int onCallback(int paramInt, String paramData) {
                if(paramInt == 0) {
                    if(activity.videoPlayerControl != null) activity.videoPlayerControl.stop();
                    if(activity.vodInfo != null){
                        Log.d(TAG, "pay dialog, orderId="+paramData);
                        if (paramData != null){
                            Log.d(TAG, "one time purchase success, orderId="+paramData);
                            activity.vodInfo._purchase_order_id = paramData;
                        }
                        activity.vodInfo.is_purchased = 1;
                    }

                    if(activity.getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                        activity.getUIManager().hideUI(UIManager.ID_UI_VOD_DETAILS);
                    }
                    activity.restartPlayback();
                }
                return 0;
            }
        });
    }

    /**
     * Detaches from everything an earlier load may still deliver: pending ServiceHelper callbacks,
     * a pending start-play hook, the data source callback, and a showing pay dialog.
     */
    public void release() {
        serviceHelper.clearCallbackHandler();
        StbApp.sApp.mOpApp.cancelHookStartPlay();
        if(activity.unifiedDS != null) {
            activity.unifiedDS.removeCallback(this);
            activity.unifiedDS = null;
        }
        Dialog dlg = PayDelegate.sMe.getShowingDialog();
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }
    /**
     * A video token with the fixed prefix counts as no token when its trial time is 0. An event
     * token with that prefix always counts as no token. Video info takes precedence over event
     * info.
     */
    private String getPlayToken() {
        if(activity.vodInfo != null) {
            if(activity.vodInfo.free_trial_time == 0 && activity.vodInfo.play_token != null && activity.vodInfo.play_token.startsWith("ABCDEFGH")) {
                return null;
            }
            return activity.vodInfo.play_token;
        } else if(activity.eventInfo != null) {
            if(activity.eventInfo.play_token != null && activity.eventInfo.play_token.startsWith("ABCDEFGH")) {
                return null;
            }
            return activity.eventInfo.play_token;
        }
        return null;
    }
    /**
     * Delegates to the operator app; this method and the next two add nothing of their own.
     */
    public String getMediaPlayUrl(BaseMedia media, String id, String rate) {
        return StbApp.sApp.mOpApp.hookPlayUrlOnPlay(media, id, rate);
    }
    public boolean isMediaSeekAble(BaseMedia media) {
        return StbApp.sApp.mOpApp.hookMediaSeekAble(media);
    }
    public String getPlayProgramUri(BaseMedia media) {
        String uri = StbApp.sApp.mOpApp.hookPlayProgramUri(media);
        return uri;
    }
    /**
     * Lets the operator start-play hook authorize media. If the hook declines, playRunnable runs
     * at once. If it accepts, playRunnable runs only on successful auth; on failure loading ends
     * with the hook's message or a default.
     */
    public void hookStartPlayVideo(final BaseMedia media, final Runnable playRunnable) {
        Log.d(TAG, "hookStartPlayVideo: ");
        boolean b = StbApp.sApp.mOpApp.hookStartPlay(activity, media, new OnPlayAuthResultListener() {

            @Override
            public void onAuthResult(boolean successed, AuthResult result) {
                Log.d(TAG, "hookStartPlayVideo successed:" + successed+",is_purchased = "+media.is_purchased);
                if(result != null) {
                    LogHelper.i(TAG, "hookStartPlayVideo AuthResult msg:" + result.message);
                }
                activity.isAuthSuccess = successed;
                if(successed) {
                    playRunnable.run();
                } else {
                    String msg = (result != null && result.message != null) ? result.message : "鉴权失败，未知错误";
                    if(result != null) {
                        result.message = msg;
                    }
                    activity.onLoadingDone(false);
                    // The player is first started without a URL; the error is shown only when
                    // there is no control or that start returns false.
                    if(activity.videoPlayerControl == null || !activity.videoPlayerControl.start(activity.type, null, 0)) {
                        activity.showPlayError(msg, -100, null);
                    }
                }
                //如果这时未购买，则需要通知detail的播放状态
                maybeNotifyNotPurchased();
            }
        });
        Log.d(TAG, "hookStartPlayVideo intercept : "+b);
        if(!b) {
            playRunnable.run();
        } else if(activity.getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
            //弹出加载框
            activity.getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, null);
        }
    }

    /**
     * Only when the video is unpurchased and the details screen is current at call time does this,
     * 200 ms later, tell the current fragment "not purchased" (state 1). That fragment is checked
     * again when the task runs.
     */
    public void maybeNotifyNotPurchased() {
        if (activity.vodInfo == null) return;
        Log.d(TAG, "maybeNotifyNotPurchased is_purchased = "+activity.vodInfo.is_purchased+", current uid="+activity.getUIManager().getCurrentUID());
        if(activity.vodInfo != null && activity.vodInfo.is_purchased == 0 && activity.getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Fragment fragment = activity.getUIManager().getCurrentFragment();
                    Log.d(TAG, "maybeNotifyNotPurchased fragment = "+fragment);
                    if(fragment instanceof IVodDetails) {
                        IVodDetails vodDetails = (IVodDetails) activity.getUIManager().getCurrentFragment();
                        Log.d(TAG, "notify state not purchased");
                        vodDetails.onVideoStateEvent(1, null);
                    }
                }
            }, 200);
        }
    }

    /*
     * IQIYI media already marked as purchased skips the price and authority requests
     */
    private boolean skipAuthorityForIQIYI() {
        // Video info is checked first; event info counts only when there is no video info.
        if(activity.vodInfo != null && activity.vodInfo.providerid.equals("IQIYI") && activity.vodInfo.is_purchased == 1) {
            return true;
        } else if(activity.eventInfo != null && activity.eventInfo.providerid.equals("IQIYI") && activity.eventInfo.is_purchased == 1) {
            return true;
        }
        return false;
    }
}
