/*
 * Runs on-demand video and event lookback playback, from reading the launch intent to choosing
 * what plays next. prepare resets per-playback flags, reads the intent in getExtraData and starts
 * loadingHelper. onLoadingDone then usually builds a new VideoPlayerControl and passes through
 * playVideo's resume-point choice to startPlayback, which gets the URL from hookPlayUrl and starts
 * the player. Most methods branch on which of vodInfo, eventInfo or unifiedDS is set. onPause
 * tries to save the offtime and drops the controller, and onResume calls prepare again only after
 * a pause with nothing playing. willEndPlay and showEndFragment announce and start the next item
 * from a playlist, series, data source or related program.
 */
package com.melsadex.join.topway.homed.vod;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.cache.JSONApiHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.JSONUtil;
import cn.melsadex.android.util.StringUtils;

import com.melsadex.google.gson.Gson;
import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.stb.videoportal.DataUtils;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.MarkInfo;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.edtv.OttoEdtvSceneEvent;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.EventLite;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.lib.data.websocket.WSMessage;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.DeviceCompatibilityUtils;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.TrackScenes;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.account.admin.AccountPlayTimeTracker;
import com.melsadex.join.homed.stb.analytics.AnalyticsManager;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.domain.ErrorCodeMapItem;
import com.melsadex.join.homed.stb.domain.SceneItem;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.multiscreen.IMultiScreenInterface;
import com.melsadex.join.homed.stb.otto.OttoActivePortalVideo;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.DetailUtils;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.homed.stb.util.ToastTools;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.vod.impl.VodSettingManagerImpl;
import com.melsadex.join.homed.vod.impl.VodUIManagerImpl;
import com.melsadex.join.mediaplayer.SharedVideoSurfaceHost;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.base.UIFragment;
import com.melsadex.join.topway.homed.live.manager.SettingManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;
import com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsFragment;
import com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsFullscreenFragment;
import com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsGeneralFragment;
import com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsLiteFragment;
import com.melsadex.join.topway.homed.vod.video.CommUtil;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerControl;
import com.melsadex.join.topway.homed.vod.voice.VoiceControlFragment;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends BaseHomedPlayerActivity implements IMultiScreenInterface, LocalIntentUtils.IntentFuncContext ,TrackScenes.ITrackInfo{
    protected static final String TAG = "VideoPlayerActivity";

    /**
     * Handled on the main looper by showing the login-timeout message for 3000 ms and finishing
     * the activity. A ProgramType event that arrives while loadingState is 1 removes a pending one
     * first.
     */
    public static final int MSG_LOGIN_TIMEOUT = 1;
    /**
     * Its obj must hold a List<Program>. The handler casts it unchecked and passes it to
     * trackProgramsExposure with a second argument of 0.
     */
    public static final int MSG_PROGRAM_EXPOSURE_COLLECT = 2;

    /**
     * Carried across launches: getExtraData copies sLastLabel and sLastLabelName into label and
     * labelName, then sets both statics back to null. A value set here is therefore consumed by
     * the next intent read only.
     */
    public static String sLastLabel = null;
    public static String sLastLabelName = null;

    /**
     * Recomputed by loadingHelper.isMediaSeekAble in startPlayback for events and videos. When
     * false, callHomedProgramEnter and syncOffTime both return without recording history.
     */
    public boolean isMediaSeekAble = true; // 是否可以播放历史记录和快进快退
    /**
     * Bit 0 of this flag (mediaFlag & 1 equal to 1) suppresses history, and callHomedProgramEnter
     * and syncOffTime then return early. Example: 3 has bit 0 set and skips, 2 does not.
     */
    public int mediaFlag = 0;
    public String lastMediaId;
    /**
     * When true, resetPlayData skips its reportExit(0) call for the item being left.
     */
    public boolean sFromPayPageTo = false;// 是否是从购买界面进入播放
    public boolean sFromFullToDerail = false;
    /**
     * showPlayError reads this flag. While it is true, mSceneItem is cleared before a new scene
     * lookup. When it is false, the current item is kept for one call and the flag is set back to
     * true.
     */
    public boolean mShouldResetSceneItem = true; // 在没有调用showPlayError方法之前只进行一次场景的选单
    public boolean sReportedVideoMediaInfo = false;
    /**
     * Read from the media_related_recomment extra and passed to ICHelper trackStart when
     * sEnableCollectV2 is off.
     */
    public boolean is_related_recomment;
    /**
     * Filled by getSceneItemByWhat during showPlayError and read by handleErrorPrompt to choose
     * how an error is shown. resetPlayData clears it.
     */
    public SceneItem mSceneItem; // 场景选单的存储item
    /**
     * Set in onPause and on a verified exit in doBackAction, and cleared in onResume.
     * onLoadingDone and doEndPlayAction return at once while it is true, and onResume calls
     * prepare only when it was true.
     */
    public boolean isPause = false;

    public Integer errorWhat; // 播放异常的错误码（同errorMsg一同作为场景推荐的判断条件）

    /**
     * Player position in ms, captured when the play-time limit event arrives; the lock-end event
     * restarts from it. prepare sets it back to 0.
     */
    private long childLockedPlayTime;
    /**
     * collectBaseMedia, collectPlayUrl and collectVod record the last media, URL and vod-or-event
     * flag that startPlayback started, so collectStartPlayData can pass them to trackStart later.
     */
    public BaseMedia collectBaseMedia;
    public String collectPlayUrl;
    public boolean collectVod;
    /**
     * Parsed from the extra_params string extra. An empty string or a parse failure leaves the
     * object from the previous intent in place.
     */
    public JSONObject extra_params;
    /**
     * Created in startPlayback when the URL scheme is player with port 1. While it exists, error
     * text, error codes and details changes are routed through it, and switchVideo reapplies
     * scaling even on DVB players.
     */
    public IQiyiState iQiyiState;
    /**
     * Created in initLayout. prepare starts it, and URL building, purchase checks, seekability and
     * detail refetches go through it.
     */
    public LoadingHelper loadingHelper;
    /**
     * elapsedRealtime taken in startPlayback just before the player starts.
     */
    public long mStartPlayTime;
    /**
     * elapsedRealtime stamp reset in onResume and resetPlayData. syncOffTime and onPause subtract
     * it from the current time and compare the result with sVodMinActiveTimeForTracking to decide
     * whether the offtime upload and exit report happen.
     */
    public long onResumeTime;
    /**
     * Loaded by loadPlayListData in onCreate and onNewIntent. resetPlayData and onResume drop it
     * once the playing item is no longer in it. While it is set, end-of-play handling uses the
     * playlist helpers.
     */
    public VodBussinessUtils.PlayListData playListData;
    /**
     * Read from the play_scene extra; onPause resets it to 0.
     */
    public int playScene;
    public int playerImpl;
    /**
     * When true, playVideo seeks straight to the resume point; when false, it shows the continue
     * dialog instead. handelNewIntent and resetPlayData set it back to true.
     */
    public boolean alwaysContinue = true;
    /**
     * Set by showTryWatchOverFragment once the trial has ended; prepare clears it.
     */
    public boolean trialWatchOver = false;

    /**
     * Bound to the main looper. onPause and resetPlayData remove all of its messages and
     * callbacks, which also drops the delayed program-enter and offtime tasks posted by
     * callHomedProgramEnter.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOGIN_TIMEOUT) {
                Messager.show(StringConfig.getExtString("vod.login_timeout", "登录超时"), 3000);
                finish();
            } else if (msg.what == MSG_PROGRAM_EXPOSURE_COLLECT) {
                AppICHelper.me.trackProgramsExposure((List<Program>) msg.obj, 0);
            }
        }
    };

    /**
     * Key/value store behind the ITrackInfo methods. It is created on the first setTrackInfo, so
     * get and remove return null before that.
     */
    private ArrayMap<String, Object> mVideoTrackInfoMap;

    /**
     * Bus subscriber registered in onResume and unregistered at the start of onPause, so these
     * handlers run only while the activity is resumed.
     */
    private Object ottoObject = new Object() {
        @Subscribe
        public void onAccountPlayTimeReached(AccountPlayTimeTracker.OttoAccountPlayTimeReached o) {
            // Zeroed first so that, with no controller, the later restart uses position 0.
            childLockedPlayTime = 0;
            if (videoPlayerControl != null) {
                // Read before the outer onAccountPlayTimeReached runs, because that method stops
                // the player and the position could no longer be read.
                childLockedPlayTime = videoPlayerControl.getCurrentPosition();
            }
            VideoPlayerActivity.this.onAccountPlayTimeReached();
        }

        @Subscribe
        public void OttoAccountPlayTimeLockEnd(AccountPlayTimeTracker.OttoAccountPlayTimeLockEnd o) {
            Log.d(TAG, "OttoAccountPlayTimeLockEnd restart play childLockedPlayTime = " + childLockedPlayTime);
            // Removes the lock screen, then brings back the details page when it is current and
            // the watch overlay otherwise.
            getUIManager().hideUI(UIManager.ID_UI_CHILD_LOCKED);
            if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS);
            } else {
                getUIManager().showUI(UIManager.ID_UI_VOD_WATCH);
            }
            if (videoPlayerControl != null) {
                Log.d(TAG, "OttoAccountPlayTimeLockEnd restart from " + childLockedPlayTime);
                // Restarts the same source at the saved ms and calls onPlayStart on the tracker
                // with the current video or event. Without a controller, for example after onPause
                // released it, a full prepare runs instead, and prepare zeroes
                // childLockedPlayTime.
                videoPlayerControl.restartOriginVideo(childLockedPlayTime);
                AccountPlayTimeTracker.sMe.onPlayStart(vodInfo != null ? vodInfo : eventInfo);
            } else {
                prepare();
            }
        }

        @Subscribe
        public void onOttoNetState(OttoNetworkSate networkSate) {
            // A reconnect retries only while an error is shown, either via hasVideoErrorTips or
            // with ID_UI_VOD_ERROR current. The retry runs after 1000 ms.
            if (hasVideoErrorTips || getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_ERROR) {
                if (networkSate.connected) {
                    if (videoPlayerControl != null) {
                        Log.d(TAG, "on network connected retry from error in 1 second");
                        videoPlayerControl.scheduleErrorRetry(1000, 0);
                    }
                }
            }
        }

        @Subscribe
        public void onProgramType(ProgramType pt) {
            // When loadingState is 1, a ProgramType event cancels the pending login-timeout
            // message and runs loadingHelper.start again. Other states only log.
            Log.d(TAG, "onProgramType loadingState  = " + loadingHelper.loadingState);
            if (loadingHelper.loadingState == 1){
                mHandler.removeMessages(MSG_LOGIN_TIMEOUT);
                loadingHelper.start();
            }
        }
    };

    /**
     * Registered in onResume for the speech mute action and unregistered in onPause. The mute
     * extra defaults to false, so an intent without it unmutes.
     */
    public BroadcastReceiver mMuteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.i("receive mMuteReceiver--1 ");
            boolean mute = intent.getBooleanExtra("mute", false);
            LogHelper.i("receive mMuteReceiver mute :" + mute);
            getSettingManager().changeMute(mute);
        }
    };

    /**
     * Registered in onResume for android.media.STREAM_MUTE_CHANGED_ACTION and unregistered in
     * onPause.
     */
    public BroadcastReceiver mMuteChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mMuteChangeReceiver onReceive " + intent.toUri(0));
            // Refreshes ID_UI_VOD_WATCH only when it is already added, so a system mute change never opens
            // it.
            if (getUIManager().isFragmentAdded(UIManager.ID_UI_VOD_WATCH)) {
                Log.d(TAG, "update mute display");
                getUIManager().showUI(UIManager.ID_UI_VOD_WATCH);
            }
        }
    };

    /**
     * Passed to VodSettingManagerImpl by createSettingManager. Each mute change reshows
     * ID_UI_VOD_WATCH so its mute display updates.
     */
    SettingManager.CallBack mVMCallBack = new SettingManager.CallBack() {
        @Override
        public void onMuteStateChange(boolean mute) {
            getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
        }
    };

    /**
     * Reads the current intent into the playback fields, from either a serialized Program or
     * separate extras. It then applies drainage mode, label carry-over, series-change detection
     * and the details template. prepare calls it, so every reload and every resetPlayData re-reads
     * the intent that handelNewIntent installed.
     */
    @Override
    protected void getExtraData() {
        Log.i(TAG, "kegy getExtraData");
        // loadingVersion goes up on each intent read here and on each pause in onPause.
        loadingVersion++;
        Program program = null;
        Intent intent = getIntent();
        // Defaults to 2; a Program with _vod_manager_type above 0 overrides it below.
        managerType = intent.getIntExtra("manager_type", 2);

        program = (Program) intent.getSerializableExtra("program");
        is_related_recomment = intent.getBooleanExtra("media_related_recomment", false);
        playScene = intent.getIntExtra("play_scene", 0);
        String extra_params_str = intent.getStringExtra("extra_params");

        if (!TextUtils.isEmpty(extra_params_str)) {
            try {
                extra_params = new JSONObject(extra_params_str);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        if (program != null) {
            Log.d(TAG, "getExtraData from program");
            name = program.name;
            _subject_id_ = program._subject_id_;
            // A substring test: drainageMode becomes 14 when the configured to.vod.subject.id.list
            // string contains this _subject_id_.
            String s = BusinessConfig.getExtOption("to.vod.subject.id.list");
            if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(_subject_id_) && s.contains(_subject_id_)) {
                AppICHelper.drainageMode = "14";
            }
            // A Program id of 0 leaves id null.
            id = program.id != 0 ? String.valueOf(program.id) : null;
            seriesId = String.valueOf(program.series_id);
            // seriesIdx is taken from the Program only when the item is not the series itself.
            // When id equals seriesId or id is null, the previous seriesIdx stays.
            if (id != null && seriesId !=null &&  !id.equals(seriesId)){
                seriesIdx = program.series_idx;
            }
            chnlid = String.valueOf(program.chnl_id);
            type = String.valueOf(program.type);
            idxType = program.idx_type;
            contentType = program.content_type;
            mediaFlag = program._internal_flag_;
            templateKey = program.templatekey;
            if (program._vod_manager_type > 0) {
                managerType = program._vod_manager_type;
            }
            _datafrom = program.datafrom;
            // Only the Program path reads original_label_id; the extras path keeps the previous
            // value.
            originalLabelId = intent.getStringExtra("original_label_id");
        } else {
            name = intent.getStringExtra("name");
            id = intent.getStringExtra("id");
            type = intent.getStringExtra("type");
            seriesId = intent.getStringExtra("seriesId");
            seriesIdx = intent.getStringExtra("seriesIdx");
            chnlid = intent.getStringExtra("chnlid");
            idxType = intent.getIntExtra("idx_type", 0);
            mediaFlag = intent.getIntExtra("media_flag", 0);
            templateKey = intent.getStringExtra("templatekey");
            // The extras path forces contentType to 0.
            contentType = 0;
            // Subject id and data source are dropped only when the series differs from the last
            // intent's, so they survive a switch between episodes of one series. A data_from extra
            // then overrides either case.
            if (lastSeriesId == null || !lastSeriesId.equals(seriesId) ){
                _subject_id_ = null;
                _datafrom = null;
            }
            if (intent.hasExtra("data_from")) {
                _datafrom = intent.getStringExtra("data_from");
            }
        }

        jsonData = intent.getStringExtra("json_data");
        // originId keeps the id as launched; the playlist lookups in getNextPlaylistProgram,
        // resetPlayData and onResume match against it.
        originId = id;
        isPush = intent.getBooleanExtra("isPush", false);
        // initSeek is in ms, the same unit that playVideo writes after multiplying offtimes by
        // 1000.
        initialSeek = intent.getLongExtra("initSeek", 0);
        isFromLiveEpg = intent.getBooleanExtra("isFromLiveEpg", false);

        showDetails = intent.getBooleanExtra("show_details", false);
        canOnlyBack = intent.getBooleanExtra("only_can_back", false);
        originalId = intent.getStringExtra("original_id");
        source = intent.getStringExtra("source");
        // Drainage mode is assigned in order and the last write wins: a multiscreen source gives
        // 9, a last host id of star gives 6.6, and a non-empty drainageMode extra overrides both.
        if (!TextUtils.isEmpty(source) && "multiscreen".equals(source)) {
            AppICHelper.drainageMode = "9";
        }
        Log.d(TAG, "getExtraData: lastId = " + HostActivity.getLastId());
        if ("star".equals(HostActivity.getLastId())){
            AppICHelper.drainageMode = "6.6";
        }
        drainageMode = intent.getStringExtra("drainageMode");
        if (!TextUtils.isEmpty(drainageMode)){
            // 获取drainageMode
            AppICHelper.drainageMode = drainageMode;
        }
        // Labels are replaced when a carried static label exists or the series changed. If the
        // series changed and no static label exists, label becomes null. In both cases the statics
        // are reset afterward.
        if (sLastLabel != null || lastSeriesId == null || !lastSeriesId.equals(seriesId)) {
            label = sLastLabel;
            labelName = sLastLabelName;
            sLastLabel = sLastLabelName = null;
        }
        // seriesIdChanged is true when there is no loaded seriesInfo, no seriesId, a seriesId that
        // differs from the last one, or an item that is the series itself. Example: lastSeriesId
        // 100, seriesId 100, id 101 and a loaded seriesInfo give false, so an idxType of 0 takes
        // seriesInfo.idx_type.
        seriesIdChanged = seriesInfo == null || seriesId == null || !seriesId.equals(lastSeriesId) || seriesId.equals(id);
        if (!seriesIdChanged && idxType == 0) {
            idxType = seriesInfo.idx_type;
        }
        // An explicit label_id extra overrides any carried label.
        if (intent.hasExtra("label_id")) {
            label = String.valueOf(intent.getLongExtra("label_id", 0));
            labelName = intent.getStringExtra("label_name");
        }
        // Updated only after the comparisons above, so those comparisons see the previous intent's
        // series.
        lastSeriesId = seriesId;

        Log.i(TAG, "getExtraData name = " + name + ";id = " + id + ";seriesId = " + seriesId + ";seriesIdx = " + seriesIdx + ";isPush = " + isPush + ";initialSeek = " + initialSeek + ";isFromLiveEpg = " + isFromLiveEpg + ";chnlid = " + chnlid + ";idxType=" + idxType + ";label=" + label + " ,showDetails :" + showDetails + " ,labelName :" + labelName);
        Log.i(TAG, "getExtraData managerType = " + managerType + ", canOnlyBack = " + canOnlyBack + ", originalId = " + originalId + ", datafrom=" + _datafrom + " ,originalLabelId = " + originalLabelId + ";_subject_id_ = " + _subject_id_ + ", templateKey=" + templateKey + ", source=" + source);
        Log.i(TAG, "getExtraData intent = " + intent.toUri(0));

        // The template picks the fragment class of ID_UI_VOD_DETAILS. Type 1 is the fullscreen version with a
        // duration of 10000, 0 lite, 2 general, and anything else the plain details fragment, each
        // with -1. The result is written into the UIConfig for ID_UI_VOD_DETAILS and is not reset when a
        // later intent has no templatekey.
        if (!TextUtils.isEmpty(templateKey)) {
            // Nothing changes when no UIConfig 103 exists. Example: templatekey abc reads option
            // vod_abc and falls back to BusinessConfig.sVodDetailsType.
            BaseUIManagerImpl.UIConfig uc = getUIManager().getConfigUI(103);
            if (uc != null) {
                String key = "vod_" + templateKey;
                int detailsType = BusinessConfig.getExtNumOption(key, BusinessConfig.sVodDetailsType).intValue();
                Log.d(TAG, key + " map to " + detailsType);
                if (detailsType == 1) {
                    uc.setC(VodDetailsFullscreenFragment.class);
                    uc.setDuration(10000);
                } else if (detailsType == 0){
                    uc.setC(VodDetailsLiteFragment.class);
                    uc.setDuration(-1);
                } else if (detailsType == 2) {
                    uc.setC(VodDetailsGeneralFragment.class);
                    uc.setDuration(-1);

                } else {
                    uc.setC(VodDetailsFragment.class);
                    uc.setDuration(-1);
                }
            }


        }
    }

    /**
     * Refreshes the details page when it is current. Recommendations are requested here only when
     * no unifiedDS is in use.
     */
    public void onVideoInfoDone() {
        if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
            getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, null);
        }
        if (unifiedDS == null) {
            mRecommendManager.requestData();
        }
    }

    /**
     * Runs when loading ends. It applies the template's details-video switch, hides the loading
     * overlays, stops the old controller, picks the rate and creates a new VideoPlayerControl
     * before playVideo or startPlayback. It returns early while paused, while waiting for a VOD
     * area code, and on the details page when details do not play video.
     */
    public void onLoadingDone(boolean validData) {
        Log.d(TAG, "onLoadingDone---- isPaused=" + isPause +", success = " + validData);
        if (isPause) {
            return;
        }
        if (templateConfig != null && templateConfig.elements != null) {
            // Template element w decides details video only when sDetailsTemplateVideoControl is
            // 0. The value 1 turns it on; any other value turns it off and gives the host surface
            // media type -1.
            String val = templateConfig.elements.get("w");
            Log.d(TAG, "onLoadingDone---- val=" + val + ", sDetailsTemplateVideoControl = " + BusinessConfig.sDetailsTemplateVideoControl);
            if (val != null && BusinessConfig.sDetailsTemplateVideoControl == 0) {
                mDetailsPlayVideo = "1".equals(val);
                if (!mDetailsPlayVideo) {
                    SharedVideoSurfaceHost host = HostActivity.getVideoSurfaceHost();
                    if (host != null) {
                        host.onMediaType("-1");
                    }
                }
            }
        }
        // Set before the area-code check, so isLoadingComplete is true even when this call stops
        // to wait.
        isLoadingComplete = true;
        if (loadingHelper.isWaitingForVodAreaCode) {
            Log.i(TAG, "onLoadingDone skip, isWaitingForVodAreaCode");
            return;
        }
        // The buffering UI is hidden here unless delayed buffering is enabled. The loading UI
        // stays when option show_vod_loading is non-zero.
        if (!BusinessConfig.sEnableDelayVodBuffering) {
            getUIManager().hideUI(UIManager.ID_UI_VOD_BUFFERING);
        }
        if (BusinessConfig.getExtIntOption("show_vod_loading", 0) == 0) {
            getUIManager().hideUI(UIManager.ID_UI_VOD_LOADING);
        }
        // The previous controller is stopped before it is replaced or, on the details path, left
        // stopped.
        if (videoPlayerControl != null) {
            videoPlayerControl.stop();
        }
        Log.d(TAG, "current uid = " + getUIManager().getCurrentUID() + ", mDetailsPlayVideo=" + mDetailsPlayVideo);

        // On ID_UI_VOD_DETAILS without details video, this returns before a new controller is made, so
        // videoPlayerControl stays the stopped previous one or null.
        if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
            getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, null);
            if (!mDetailsPlayVideo) {
                return;
            }
        }
        // With test features on, star_list is parsed into a LinkedHashMap keyed by star name,
        // which keeps list order for playVideo's first-star choice. A repeated name keeps its
        // first position but takes the later value. A parse failure leaves the previous map
        // untouched.
        if (HomedDataManager.enableTestFeatures()) {
            if (vodInfo != null && !TextUtils.isEmpty(vodInfo.star_list)) {
                try {
                    List<BaseMedia.StarTimeSequence> list = JSONUtil.fromJSONArray(vodInfo.star_list, BaseMedia.StarTimeSequence.class);
                    starTimeSequenceMap = new LinkedHashMap<>(list.size());
                    for (BaseMedia.StarTimeSequence ts : list) {
                        starTimeSequenceMap.put(ts.star_name, ts);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "failed to parse star_list, error=" + e.getMessage(), e);
                }
            }
        }

        // The rate comes from common op 188 first and falls back to sVodPreferRate when that
        // result is null or empty.
        rate = (String) StbApp.sApp.mOpApp.commonOp(188);
        Log.d(TAG, "onLoadingDone: rate from op = " + rate);
        if (TextUtils.isEmpty(rate)) {
            rate = BusinessConfig.sVodPreferRate;
        }

        Log.d(TAG, "onLoadingDone: rate = " + rate);
        Log.e(TAG, "type:" + type + ", rateList=" + rateList + ", rate = " + rate);
        // On devices flagged by needFixVodSurface, the surface is set GONE and then VISIBLE in the
        // same pass, which cycles its visibility before the controller is made.
        if (DeviceCompatibilityUtils.needFixVodSurface()) {
            videoview.setVisibility(View.GONE);
        }
        videoview.setVisibility(View.VISIBLE);
        // A new controller is made for each load; playVideo, startPlayback and the key handlers
        // rely on it being non-null from here on.
        videoPlayerControl = new VideoPlayerControl(this, videoview);
        // Invalid data still gets a controller, but nothing starts. A push start skips the
        // resume-point logic in playVideo and clears isPush, so later loads take the normal path.
        if (validData) {
            if (isPush) {
                startPlayback();
                isPush = false;
            } else {
                playVideo();
            }
        }
    }

    /**
     * Shows the seek target as a clock string when the continue tip is on, and on the details page
     * only if that option is also enabled. Formatting in GMT keeps a duration from being shifted
     * by the local time zone: 3725000 ms prints 01:02:05.
     */
    public void onFirstSeek(long seekTime) {
        Log.d(TAG, "sEnableContiunePlayTip = " + BusinessConfig.sEnableContiunePlayTip+ ", sEnableContiunePlayTipWhenShowingDetails = " + BusinessConfig.sEnableContiunePlayTipWhenShowingDetails);
        if (BusinessConfig.sEnableContiunePlayTip && (
                getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS || BusinessConfig.sEnableContiunePlayTipWhenShowingDetails)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Messager.show(sdf.format(new Date(seekTime)), 1, 7000);
        }
    }

    /**
     * Records fullscreen as the opposite of details visibility, forwards the change to the player
     * state object, and clears the error overlay when details appear. Data change 12 with the new
     * state is posted to rootView, so it runs after the current work.
     */
    public void onDetailsChange(final boolean show) {
        AppICHelper.me.currentAction.isFullScreen = !show;
        if (iQiyiState != null){
            iQiyiState.onDetailsChange(show);
        }
        if (BusinessConfig.sChildLockDurationUI == 0 && !show && AccountPlayTimeTracker.sMe.isPlayTimeReached()){
            // 播放过程中切换到全屏时检测是否需要弹出家长锁提示
            Log.d(TAG, "Account playTime reached, hiding details");
            // Posted to the video view's queue instead of being called inline from the details
            // change.
            videoview.post(new Runnable() {
                @Override
                public void run() {
                    onAccountPlayTimeReached();
                }
            });
        }
        Log.d(TAG, "onDetailsChange show = " + show);
        if (show){
            getUIManager().hideUI(UIManager.ID_UI_VOD_ERROR);
        }
        rootView.post(new Runnable() {
            @Override
            public void run() {
                getUIManager().dispatchDataChange(12, show);
            }
        });
    }

    /**
     * Picks the initial seek in ms and starts playback, or shows the continue dialog instead. The
     * local offtime from VodBussinessUtils takes priority; a value of -1 from it means none and
     * falls back to the server value. Offtimes are in seconds, so 125 becomes an initialSeek of
     * 125000.
     */
    private void playVideo() {
        long off_time = VodBussinessUtils.getOffTime(id);
        Log.d(TAG, "playVideo off_time=" + off_time +", canOnlyBack = " + canOnlyBack + ",initialSeek = " + initialSeek);
        if (unifiedDS != null) {
            // For a data source, historyBreakPoint fills in a missing local offtime, and any
            // positive value is used when alwaysContinue is true.
            if (unifiedDS.mActiveMediaItem != null) {
                if (off_time == -1)
                    off_time = unifiedDS.mActiveMediaItem.historyBreakPoint;
                Log.d(TAG, "unifiedDS playVideo off_time=" + off_time +", alwaysContinue = " + alwaysContinue);
                if (off_time > 0 && alwaysContinue) {
                    initialSeek = off_time * 1000;
                }
            }
        }else if (eventInfo != null) {
            // The event's server offtime is used only for purchased events.
            if (off_time == -1 && eventInfo.is_purchased > 0)
                off_time = eventInfo.off_time;
            // The event length is end_time minus start_time and is compared directly with
            // off_time.
            long duration = eventInfo.end_time - eventInfo.start_time;
            Log.d(TAG, "event off_time=" + off_time + ", duration=" + duration);
            // Resume applies when 0 < off_time < duration, or when off_time > 0 and option
            // vod_ignore_duration is 1. Example: duration 3600 with off_time 3600 does not resume
            // unless that option is set.
            if (off_time > 0 && duration > 0 && off_time < duration || off_time > 0 && BusinessConfig
                    .getExtIntOption("vod_ignore_duration", 0) == 1) {
                if (!alwaysContinue) {
                    // The dialog's preview frame is named from start_time + off_time: start 1000
                    // with offset 60 gives iframe_url/1060.jpg.
                    long tt = eventInfo.start_time + off_time;
                    showContinueDialog(off_time, eventInfo.play_time, eventInfo.event_name, eventInfo.iframe_url + "/" + tt + ".jpg");
                    return;
                } else {
                    initialSeek = off_time * 1000;
                }
            }
        } else if (vodInfo != null) {
            // The video's server offtime is used only for purchased videos.
            if (off_time == -1 && vodInfo.is_purchased > 0)
                off_time = vodInfo.off_time;
            Log.d(TAG, "vod off_time=" + off_time + ", duration=" + vodInfo.duration);
            // Resume applies when 0 < off_time < duration, when the provider is in a configured
            // provider-id list, when a token-auth flag is set, or when off_time > 0 and
            // vod_ignore_duration is 1.
            if (off_time > 0 && vodInfo.duration > 0 && off_time < vodInfo.duration || BusinessConfig.sSPIQiyiProviderIds != null && BusinessConfig.sSPIQiyiProviderIds.contains(vodInfo.providerid)
                    || BusinessConfig.sUseHisenseTokenToAuth || off_time > 0 && BusinessConfig
                    .getExtIntOption("vod_ignore_duration", 0) == 1) {
                if (!alwaysContinue) {
                    showContinueDialog(off_time, vodInfo.play_time, vodInfo.video_name, vodInfo.iframe_url + off_time + ".jpg");
                    return;
                } else {
                    // With automatic continue, only purchased videos get the seek; unpurchased
                    // ones start at the initialSeek already set.
                    if (vodInfo.is_purchased > 0)
                        initialSeek = off_time * 1000;
                }
            } else if(vodInfo.is_purchased > 0 && getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS && BusinessConfig.sVodBeginFromStar && starTimeSequenceMap != null &&
                    starTimeSequenceMap.size() > 0) {
                // Otherwise, a purchased video on the details page with sVodBeginFromStar starts
                // at the first segment of the first star, taken from the first map entry in
                // star_list order. Example: a first segment of [30, 90] gives an initialSeek of
                // 30000.
                activeStarTimeSequence = starTimeSequenceMap.entrySet().iterator().next().getValue();
                if (activeStarTimeSequence != null && activeStarTimeSequence.star_time != null && activeStarTimeSequence.star_time.size() > 0) {
                    Log.d(TAG, "first play seek to star " + activeStarTimeSequence.star_name);
                   initialSeek = activeStarTimeSequence.star_time.get(0).get(0) *1000;
                }
            }
        }
        // A back-only launch starts from 0, overriding every branch above.
        if (canOnlyBack)
            initialSeek = 0;
        startPlayback();
    }

    /**
     * Held while the continue dialog is up; each of its callbacks clears it.
     */
    Dialog mContinueDialog;
    /**
     * Restart plays from the current initialSeek, continue seeks to off_time in ms, and cancel
     * leaves through onBackPressed.
     */
    private void showContinueDialog(final long off_time, long playTime, String name, String iframeUrl) {
        mContinueDialog = VodContinueDialog.showContinueDialog(this, name, iframeUrl, off_time, playTime, new VodContinueDialog.OnDialogResult() {
            @Override
            public void onRestart() {
                mContinueDialog = null;
                startPlayback();
            }

            @Override
            public void onContinue() {
                mContinueDialog = null;
                initialSeek = off_time * 1000;
                startPlayback();
            }

            @Override
            public void onCacnel() {
                mContinueDialog = null;
                onBackPressed();
            }
        });
    }

    /**
     * The message stays up while the next-hint UI is current.
     */
    public void hideWillEndPlay() {
        if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_NEXT_HINT)
            Messager.hide();
    }
    /**
     * Announces what plays next as the current item nears its end. Sources are tried in order:
     * playlist account, details end poster (returns silently), playListData, unifiedDS, series
     * video for type 2, then series event. With no name it asks for a related program instead. The
     * vote UI is hidden on every path that reaches the end.
     */
    public void willEndPlay() {
        String name = null;
        // For a playlist account, the next program is fetched and stored in nextVideo, which
        // showEndFragment later plays.
        if (PlaylistManager.isPlaylistAccount()){
            nextVideo = PlaylistManager.getNextPlaylistProgram(VideoPlayerActivity.this);
            if (nextVideo != null){
                Messager.show("即将播放  下一节目", nextVideo.name, 2, 5000);
            }
            return;
        }

        // With the end poster on the details page nothing is announced; showEndFragment shows the
        // poster there.
        if (BusinessConfig.sVodDetailsEndPoster && getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS)
            return;

        if (playListData != null) {
            getNextPlaylistProgram();
            return;
        }
        if (unifiedDS != null) {
            BaseMediaItem item = unifiedDS.getNextMediaItemToPlay();
            if (item != null) {
                name = item.name;
            }
        } else if ("2".equals(type)) {
            Video v = getPrevOrNextVideo(true);
            Log.i(TAG, "willEndPlay v = " + v);
            if (v != null) {
                if (BusinessConfig.sVodSeriesIdxToName > 0) {
                    // Indexes of 8 or more characters go through DataUtils.getDisplayName and take
                    // the 期 suffix; shorter ones take 集. Example: series_idx 12 gives "<name>
                    // 第12集".
                    boolean isQi = v.series_idx != null && v.series_idx.length() >= 8;
                    String seriesIdx = v.series_idx;
                    Log.i(TAG, "willEndPlay video_idx= " + v.video_idx + "," + "v.series_id :" + v.series_idx);
                    if (isQi){
                        seriesIdx = DataUtils.getDisplayName(seriesIdx);
                    }
                    name = v.video_name + " 第" + seriesIdx + (isQi? "期" : "集");
                } else
                    name = v.video_name;
            }
        } else {
            // idxType 2 or 3 steps to the previous list entry instead of the next one, and
            // auto-play strategy 1 skips the event lookup entirely.
            EventLite v = BusinessConfig.sVodAutoPlayStrategy == 1? null : getPrevOrNextEvent(idxType == 2|| idxType == 3? false:true);
            Log.i(TAG, "willEndPlay v = " + v);
            if (v != null) {
                if (BusinessConfig.sVodSeriesIdxToName > 0) {
                    boolean isQi = v.event_idx != null && v.event_idx.length() >= 8;
                    String seriesIdx = v.event_idx;
                    if (isQi){
                        seriesIdx = DataUtils.getDisplayName(seriesIdx);
                    }
                    name = v.event_name + " 第" + seriesIdx  + (isQi? "期" : "集");
                } else
                    name = v.event_name;
            }
        }
        if (name != null) {
            // duration is converted to seconds for the threshold checks below.
            long duration = videoPlayerControl != null ? videoPlayerControl.getDuration() / 1000 : 0;
            Log.d(TAG, "willEndPlay duration = " + duration + ", fragmentMin = " + BusinessConfig.sWillEndFragmentMinDuration+", toastMin=" + BusinessConfig.sWillEndToastMinDuration);
            // needHide skips the next-hint fragment for playlist accounts and for playlist
            // strategy 2.
            boolean needHide = PlaylistManager.isPlaylistAccount() || this.playListData != null && playListData.strategy == 2;
            // The fragment needs the option on, fullscreen, and a duration above
            // sWillEndFragmentMinDuration. Otherwise a 5000 ms toast shows if common op 153
            // returns null and the duration exceeds sWillEndToastMinDuration.
            if (!needHide && BusinessConfig.sVodNextHintFragment && getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS && duration > BusinessConfig.sWillEndFragmentMinDuration)
                getUIManager().showUI(UIManager.ID_UI_VOD_NEXT_HINT, "即将播放： " + name);
            else if (videoPlayerControl != null && StbApp.sApp.mOpApp.commonOp(153, videoPlayerControl.getCurrentPosition(), videoPlayerControl.getDuration(), name) == null
                    && duration > BusinessConfig.sWillEndToastMinDuration)
                Messager.show("即将播放  下一集", name, 2, 5000);
        } else
            getNextRelateProgram(true);
        getUIManager().hideUI(UIManager.ID_UI_VOD_VOTE);
    }

    /**
     * Runs when playback ends and starts the follow-up, trying sources in the same order as
     * willEndPlay. Series auto-play stops for confirmation once mAutoPlayedCount reaches its
     * configured maximum, where -1 means no limit. With no next item it moves to related programs
     * or, for events, an optional end dialog.
     */
    public void showEndFragment() {
        Log.i(TAG, "SHowEndFragment type = " + type);
        // For a playlist account, a found next item is played and this returns; when none exists,
        // the strategies below still run.
        if (PlaylistManager.isPlaylistAccount()){
            if (nextVideo == null){
                nextVideo = PlaylistManager.getNextPlaylistProgram(VideoPlayerActivity.this);
            }
            playNextVideo();
            if (nextVideo != null)
                return;
        }
        // videoComplete lets the details page show its end poster.
        if (BusinessConfig.sVodDetailsEndPoster && getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
            videoComplete = true;
            getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, null);
        } else if (playListData != null) {
            Log.i(TAG, "SHowEndFragment playListData = " + playListData);
            playNextPlaylistProgram();
        } else if (unifiedDS != null) {
            final BaseMediaItem item = unifiedDS.getNextMediaItemToPlay();
            int showConfirmDialog = BusinessConfig.getExtIntOption("show.confirm.dialog", 0);
            Log.i(TAG, "SHowEndFragment item = " + item + ", showConfirmDialog = "
                    + showConfirmDialog );
            // Confirm mode shows a countdown dialog whenever the next item is missing or differs
            // from the active one. With a next item the dialog has two options; without one it has
            // a single exit option.
            if (showConfirmDialog == 1) {
                Log.i(TAG, "SHowEndFragment mActiveMediaItem = " + unifiedDS.mActiveMediaItem);
                if (item == null || unifiedDS.mActiveMediaItem != item) {

                    // The countdown seconds come from confirm.dialog.countdown, and are -1 when
                    // unset.
                    int seconds = BusinessConfig.getExtNumOption("confirm.dialog.countdown", -1).intValue();
                    Log.i(TAG, "showEndFragment seconds = " + seconds);
                    String hintText;
                    String[] options;
                    if (item != null) {
                        hintText = seconds +"秒后自动播放下一节目";
                        options = new String[]{"结束播放","立即播放"};
                    } else {
                        hintText = seconds+"秒后自动退出";
                        options = new String[]{"结束播放"};
                    }
                    showConfirmDialog(hintText, seconds, options, new DialogUtils.OnDialogResultListener() {
                        @Override
                        public void onDialogResult(boolean result) {
                            Log.i(TAG, "showEndFragment onDialogResult confirmed = " + result);
                            // Confirming opens the next item in the data source; any other result
                            // goes to related programs.
                            if (result)
                                unifiedDS.openItem(VideoPlayerActivity.this, item);
                            else
                                playNextRelateProgram();
                        }
                    });

                    return;
                }
            }
            // Without confirm mode, the next item opens directly, or related programs take over
            // when there is none.
            if (item != null) {
                unifiedDS.openItem(VideoPlayerActivity.this, item);
            } else
                playNextRelateProgram();
        } else if ("2".equals(type)) {
            final Video v = getPrevOrNextVideo(true);
            Log.i(TAG, "SHowEndFragment v = " + v);
            if (v != null) {
                // A maximum of -1 disables the confirmation. Otherwise the dialog appears once the
                // auto-play count reaches the maximum, and declining ends playback as
                // user-triggered.
                if (BusinessConfig.sVodSeriesAutoPlayMaxCount != -1
                        && mAutoPlayedCount >= BusinessConfig.sVodSeriesAutoPlayMaxCount) {
                    showContinueConfirmDialog(v.video_name, new DialogUtils.OnDialogResultListener() {

                        @Override
                        public void onDialogResult(boolean result) {
                            if (result) {
                                if (BusinessConfig.sEnableCollectV2) {
                                    AppICHelper.me.playPa = 27;
                                }
                                resetPlayData(BasePlayerActivity.getStartIntent(VideoPlayerActivity.this, "" + v.video_id,
                                        "" + type, v.video_name, "" + seriesId, v.series_idx, "", idxType));
                            } else
                                doEndPlayAction(true);
                        }
                    });


                } else {
                    Log.i(TAG, "SHowEndFragment v.video_id = " + v.video_id + ";v.video_name = " + v.video_name + ";seriesId = " + seriesId + ";v.series_idx = " + v.series_idx);
                    // resetPlayData runs prepare, which zeroes mAutoPlayedCount, so the saved
                    // count is written back plus one. Example: a count of 2 before the switch
                    // becomes 3 after it.
                    int count = mAutoPlayedCount;
                    if (BusinessConfig.sEnableCollectV2) {
                        AppICHelper.me.playPa = 27;
                    }
                    resetPlayData(getStartIntent(VideoPlayerActivity.this, "" + v.video_id, "" + type, v.video_name, "" + seriesId, v.series_idx, "", idxType));
                    mAutoPlayedCount = ++count;
                }
            } else {
                playNextRelateProgram();
            }
        } else {
            // The event series uses the same direction rule and strategy-1 switch as willEndPlay.
            final EventLite v = BusinessConfig.sVodAutoPlayStrategy == 1? null : getPrevOrNextEvent(idxType == 2 || idxType == 3? false : true);
            Log.i(TAG, "SHowEndFragment v = " + v);
            if (v != null) {
                if (BusinessConfig.sVodSeriesAutoPlayMaxCount != -1
                        && mAutoPlayedCount >= BusinessConfig.sVodSeriesAutoPlayMaxCount) {
                    showContinueConfirmDialog(v.event_name, new DialogUtils.OnDialogResultListener() {
                        @Override
                        public void onDialogResult(boolean result) {
                            if (result) {
                                if (BusinessConfig.sEnableCollectV2) {
                                    AppICHelper.me.playPa = 0;
                                }
                                resetPlayData(BasePlayerActivity.getStartIntent(VideoPlayerActivity.this, "" + v.event_id,
                                        "" + type, v.event_name, "" + seriesId, v.event_idx, chnlid, idxType));
                            } else
                                doEndPlayAction(true);
                        }

                    });

                } else {
                    Log.i(TAG, "SHowEndFragment event.event_id = " + v.event_id + ";v.video_name = " + v.event_name + ";seriesId = " + seriesId + ";v.series_idx = " + v.event_idx);
                    int count = mAutoPlayedCount;
                    if (BusinessConfig.sEnableCollectV2) {
                        AppICHelper.me.playPa = 0;
                    }
                    // Same count save-and-restore as the video branch, with chnlid passed for the
                    // event.
                    resetPlayData(getStartIntent(VideoPlayerActivity.this, "" + v.event_id, "" + type, v.event_name, "" + seriesId, v.event_idx, chnlid, idxType));
                    mAutoPlayedCount = ++count;
                }
            } else {
                // With no next event, option show.btv.end.dialog set to 1 offers replay or
                // leaving. Option index 0 restarts; any other index ends playback.
                int showBtvEndDialog = BusinessConfig.getExtIntOption("show.btv.end.dialog", 0);
                Log.i(TAG, "showEndFragment showBtvEndDialog = " + showBtvEndDialog);
                if (showBtvEndDialog == 1) {
                    showEndDialog("dlg_btv_end", 17, new String[]{"yes", "no"},
                            new String[]{"重新播放", "返回上一级"}, new DialogUtils.OnDialogOptionsResultListener() {

                                @Override
                                public void onDialogResult(int result) {
                                    Log.d(TAG, "showEndFragment onDialogResult btv option = " + result);
                                    if (result == 0)
                                        restartPlayback();
                                    else
                                        doEndPlayAction(true);
                                }
                            });
                } else {
                    Log.i(TAG, "showEndFragment playNextRelateProgram");
                    playNextRelateProgram();
                }
            }
        }
    }

    /**
     * Plays nextVideo, fetching a related program first when none is queued. When the related
     * auto-play limit is reached it asks the user first. When nothing is found it ends playback as
     * not user-triggered.
     */
    protected void playNextRelateProgram() {
        Log.i(TAG, "playNextRelateProgram nextVideo = " + nextVideo);
        if (nextVideo == null)
            getNextRelateProgram(false);
        if (nextVideo != null) {
            if (BusinessConfig.sVodRelatedAutoPlayMaxCount != -1
                    && mAutoPlayedCount >= BusinessConfig.sVodRelatedAutoPlayMaxCount) {
                showContinueConfirmDialog(nextVideo.name, new DialogUtils.OnDialogResultListener() {
                    @Override
                    public void onDialogResult(boolean result) {
                        if (result) {
                            // checkSpLaunch runs the runnable that performs the switch; the shift
                            // UI is hidden before the new intent is applied.
                            HomedDataManager.checkSpLaunch(VideoPlayerActivity.this, nextVideo, new Runnable() {
                                @Override
                                public void run() {
                                    getUIManager().hideUI(UIManager.ID_UI_VOD_SHIFT);
                                    if (BusinessConfig.sEnableCollectV2) {
                                        AppICHelper.me.playPa = 9;
                                    }
                                    resetPlayData(getStartIntent(VideoPlayerActivity.this, nextVideo));
                                }
                            });
                        } else {
                            doEndPlayAction(true);
                        }
                    }
                });
            } else
                HomedDataManager.checkSpLaunch(VideoPlayerActivity.this, nextVideo,
                        new Runnable() {
                            @Override
                            public void run() {
                                getUIManager().hideUI(UIManager.ID_UI_VOD_SHIFT);
                                int count = mAutoPlayedCount;
                                if (BusinessConfig.sEnableCollectV2) {
                                    AppICHelper.me.playPa = 9;
                                }
                                resetPlayData(getStartIntent(VideoPlayerActivity.this, nextVideo));
                                // prepare inside resetPlayData zeroes the count, so it is written
                                // back as it was before the switch.
                                mAutoPlayedCount = count;
                            }
                        });
        } else
            doEndPlayAction(false);
    }
    /**
     * Stops the player and replaces any open continue prompt, so continueConfirm holds at most one
     * prompt.
     */
    public void showContinueConfirmDialog(String name, DialogUtils.OnDialogResultListener listener){
        Log.d(TAG, "showContinueConfirmDialog name=" + name + ", count=" + this.mAutoPlayedCount + ", max=" + BusinessConfig.sVodSeriesAutoPlayMaxCount);
        if(videoPlayerControl != null){
            videoPlayerControl.stop();
        }
        dismissContinueConfirm();
        continueConfirm = DialogUtils.getDialog(this, null, "是否继续观看：" + name + "？","确定","取消", listener);
        continueConfirm.show();
    }

    private Dialog continueConfirm;
    /**
     * Dismisses only a showing dialog, so repeated calls and a null field do nothing.
     */
    private void dismissContinueConfirm(){
        if (continueConfirm != null && continueConfirm.isShowing())
            continueConfirm.dismiss();
    }

    private Dialog endConfirm;
    /**
     * Builds the dialog on StbApp's current activity with the main theme, after stopping the
     * player and dismissing any previous end dialog.
     */
    public void showEndDialog(String key, int gravity,
                                String[] buttonTextKeys, String[] defaultButtonText,
                                DialogUtils.OnDialogOptionsResultListener listener){
        Log.d(TAG, "showEndDialog key = " + key + ", gravity = " + gravity + ", btnKeys = "
                + Arrays.toString(buttonTextKeys) + ", btnTexts = "
                + Arrays.toString(defaultButtonText));
        if(videoPlayerControl != null){
            videoPlayerControl.stop();
        }
        dismissEndDialog();
        endConfirm = DialogUtils.getDialog(StbApp.sApp.getCurrentActivity(), ThemeManager
                .mainTheme, key, gravity, buttonTextKeys, defaultButtonText, listener);
        endConfirm.show();
    }
    private void dismissEndDialog(){
        if (endConfirm != null && endConfirm.isShowing()) {
            endConfirm.dismiss();
            Log.d(TAG, "dismissEndDialog");
        }
    }

    private Dialog confirmDialog;
    /**
     * Dismisses an earlier confirm dialog, stops the player, then shows a countdown dialog;
     * hintText is passed for two of its text arguments.
     */
    public void showConfirmDialog(String hintText, int secondCount, String[]
            btnTexts, DialogUtils.OnDialogResultListener listener) {
        Log.d(TAG, "showConfirmDialog hintText = " + hintText + ", seconds = " + secondCount +
                ", btnTexts = " + Arrays.toString(btnTexts));
        dismissConfirmDialog();//先取消
        if(videoPlayerControl != null){
            videoPlayerControl.stop();
        }
        confirmDialog = DialogUtils.getConfirmDialog(this, ThemeManager.mainTheme, hintText,
                hintText, btnTexts, secondCount, listener ) ;
        confirmDialog.show();
    }
    private void dismissConfirmDialog(){
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            Log.d(TAG, "dismissConfirmDialog");
        }
    }

    /**
     * Ignored while paused. An automatic end (not user-triggered) reports exit with autoExit 1
     * only when the play state is 0 and no ad is playing. The base class then handles the end
     * action.
     */
    @Override
    public void doEndPlayAction(boolean triggerByUser) {
        Log.i(TAG, "doEndPlayAction isPause = " + isPause + ",triggerByUser = " + triggerByUser);
        if (isPause)
            return;
        if (videoPlayerControl != null) {
            Log.d(TAG, "doEndPlayAction: onResumeTime = " + onResumeTime + "  ,isPlayingAd = "
                    + videoPlayerControl.isPlayingAd() + " ,PlayState = " + videoPlayerControl.getPlayState());
        }
        if (!triggerByUser && videoPlayerControl != null && videoPlayerControl.getPlayState() == 0
                && !videoPlayerControl.isPlayingAd()) {
            Log.d(TAG, "doEndPlayAction reportExit");
            reportExit(1);
        }
        super.doEndPlayAction(triggerByUser);
    }

    /**
     * Hides UI 119 and 120, which startPlayback and openVodTryWatchOverUiByStrategy show for
     * trials, resets the seek to 0 and refetches the video info.
     */
    @Override
    public void restartPlayback() {
        getUIManager().hideUI(119);
        getUIManager().hideUI(120);
        videoComplete = false;
        initialSeek = 0;
        loadingHelper.getVideoInfo();
    }

    /**
     * Finds the playlist item that follows the current one and announces it. Strategy 1 first
     * tries the next episode of the loaded series. Otherwise a scan of eligible items tracks
     * first, the earliest item before the current one; seriesNext, the item after the first one in
     * the same series; and next, the item right after the current one. The fallback order is next,
     * then seriesNext, then first unless the strategy is 2.
     */
    private void getNextPlaylistProgram() {
        int playIndex = -1;
        Program first = null;
        Program next = null;
        Log.d(TAG, "getNextPlaylistProgram strategy = " + playListData.strategy);
        if (playListData.strategy == 1) {
            if (seriesInfo != null) {
                Video video = getPrevOrNextVideo(true);
                if (video != null)
                    next = DetailUtils.toProgram(seriesInfo, seriesId, video);
            } else if (mSeriesEvent != null) {
                EventLite eventLite = getPrevOrNextEvent(true);
                if (eventLite != null)
                    next = DetailUtils.toProgram(mSeriesEvent.series_event.get(0), eventLite);
            }
        }
        if (next == null) {
            int seriesIndex = -1;
            Program seriesNext = null;
            // Items count only when allowAllMediaType is set or their type is 2 or 4. Example: [A
            // in series 9, B current, C] with seriesId 9 gives first A, seriesNext B, playIndex 1
            // and next C.
            for (int i = 0; i < playListData.playList.size(); i++) {
                Program program = playListData.playList.get(i);
                if (playListData.allowAllMediaType || program.type == 2 || program.type == 4) {
                    if (playIndex != -1) {
                        next = program;
                        break;
                    }
                    if (seriesNext == null) {
                        if (seriesIndex != -1) {
                            seriesNext = program;
                        } else if (seriesId != null && seriesId.equals(String.valueOf(program.series_id))) {
                            seriesIndex = i;
                        }
                    }
                    if (originId.equals(String.valueOf(program.id))) {
                        playIndex = i;
                    }
                    if (first == null && playIndex == -1) {
                        first = program;
                    }
                }
            }
            Log.d(TAG, "playList size = " + playListData.playList.size() + ", playIndex = " + playIndex
                    + ", seriesIndex = " + seriesIndex + ",next =" + next);
            if (next == null && seriesNext != null)
                next = seriesNext;
        }
        if (next == null && first != null && playListData.strategy != 2)
            next = first;
        nextVideo = next;
        // The announcement uses the same fragment-or-toast thresholds as willEndPlay, without the
        // common-op check.
        if (nextVideo != null) {
            long duration = videoPlayerControl != null ? videoPlayerControl.getDuration() / 1000 : 0;
            Log.d(TAG, "getNextPlaylistProgram duration = " + duration + ", fragmentMin = " + BusinessConfig.sWillEndFragmentMinDuration + ", toastMin=" + BusinessConfig.sWillEndToastMinDuration);
            if (BusinessConfig.sVodNextHintFragment && getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS && duration > BusinessConfig.sWillEndFragmentMinDuration)
                getUIManager().showUI(UIManager.ID_UI_VOD_NEXT_HINT, "即将播放： " + nextVideo.name);
            else if (duration > BusinessConfig.sWillEndToastMinDuration)
                Messager.show("即将播放  下一节目", nextVideo.name, 2, 5000);
        }
    }

    /**
     * Plays the queued next item, computing it first if needed, and ends playback as not
     * user-triggered when none exists.
     */
    private void playNextPlaylistProgram() {
        Log.i(TAG, "playNextPlaylistProgram nextVideo = " + nextVideo);
        if (nextVideo == null)
            getNextPlaylistProgram();
        playNextVideo();
        if (nextVideo == null)
            doEndPlayAction(false);
    }

    /**
     * Starts nextVideo. Types other than 2 and 4 launch through HomedDataManager.launch and leave
     * this activity's flow. For video or event items, non-playlist accounts get a confirmation
     * when the playlist strategy is 2 or the series auto-play limit is reached.
     */
    private void playNextVideo() {
        Log.i(TAG, "playNextVideo nextVideo = " + nextVideo);
        if (nextVideo == null)
            return;
        if (nextVideo.type != 2 && nextVideo.type != 4) {
            if (BusinessConfig.sEnableCollectV2) {
                AppICHelper.me.playPa = 27;
            }
            HomedDataManager.launch(this, nextVideo);
            return;
        }
        if (!PlaylistManager.isPlaylistAccount()) {
            if (playListData != null && playListData.strategy == 2 || BusinessConfig.sVodSeriesAutoPlayMaxCount != -1
                    && mAutoPlayedCount >= BusinessConfig.sVodSeriesAutoPlayMaxCount) {
                showContinueConfirmDialog(nextVideo.name, new DialogUtils.OnDialogResultListener() {
                    @Override
                    public void onDialogResult(boolean result) {
                        if (result) {
                            HomedDataManager.checkSpLaunch(VideoPlayerActivity.this, nextVideo, new Runnable() {
                                @Override
                                public void run() {
                                    getUIManager().hideUI(UIManager.ID_UI_VOD_SHIFT);
                                    if (BusinessConfig.sEnableCollectV2) {
                                        AppICHelper.me.playPa = 27;
                                    }
                                    resetPlayData(getStartIntent(VideoPlayerActivity.this, nextVideo));
                                }
                            });
                        } else {
                            doEndPlayAction(true);
                        }
                    }
                });
                return;
            }
        }
        HomedDataManager.checkSpLaunch(VideoPlayerActivity.this, nextVideo, new Runnable() {
            @Override
            public void run() {
                getUIManager().hideUI(UIManager.ID_UI_VOD_SHIFT);
                PlaylistManager.setCurrentProgram(nextVideo);
                // The count is saved before resetPlayData's prepare zeroes it, then written back
                // plus one.
                int count = mAutoPlayedCount;
                if (BusinessConfig.sEnableCollectV2) {
                    AppICHelper.me.playPa = 27;
                }
                resetPlayData(getStartIntent(VideoPlayerActivity.this, nextVideo));
                mAutoPlayedCount = ++count;
            }
        });
    }

    @Override
    public boolean showBtvIcon() {
        if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS)
            return false;
        if (videoPlayerControl != null && videoPlayerControl.getPlayingAd() != null)
            return false;
        // Types "4" and "-1", and the provider "playback", always get the icon, except on ID_UI_VOD_DETAILS
        // or during an ad.
        if ("4".equals(type) || "-1".equals(type)
                || vodInfo != null && isAddLookbackCorner(vodInfo.providerid))
            return true;
        return super.showBtvIcon();
    }

    public String hookPlayUrl(String id) {
        String url = null;
        if (vodInfo != null) {
            url = loadingHelper.getMediaPlayUrl(vodInfo, id, rate);
            Log.d(TAG, "hookPlayUrl id=" + id + ", providerId=" + vodInfo.providerid + ", url=" + url);
            if (url == null)
                url = HomedDataManager.buildVodPlayUrlWithRate(vodType, vodInfo, id, rate);
        } else if (eventInfo != null) {
            if (BusinessConfig.sEnableBtvCopyright && eventInfo.copyright_restriction == 1
                    && eventInfo.restriction_msg != null && TextUtils.equals(eventInfo.restriction_msg.type, "videourl")) {
                url = eventInfo.restriction_msg.content;
                initialSeek = 0;
            } else {
                url = loadingHelper.getMediaPlayUrl(eventInfo, id, rate);
                if (url == null)
                    url = HomedDataManager.buildLookbackPlayUrl(vodType, eventInfo, id, rate);
            }
        } else if (unifiedDS != null) {
            url = unifiedDS.getMediaItemPlayUrl(unifiedDS.mActiveMediaItem, id, rate);
        }
        // For the ijk player, a tick from elapsedRealtime is appended once, so each URL differs,
        // for example ...&tick=123456. A URL that already carries &tick= is left alone.
        if (HomedDataManager.isIjkPlayer() && url != null && !url.contains("&tick=")) {
            url = url + "&tick=" + SystemClock.elapsedRealtime();
        }
        return url;
    }

    /**
     * Starts the player for the loaded item. It exits early when common op 112 returns true or the
     * account play-time tracker refuses the start. It then fixes vodType, resolves the URL,
     * configures surface and player, starts the controller at initialSeek, and records tracking,
     * history and scene events. The event and video branches need the videoPlayerControl made by
     * onLoadingDone.
     */
    public void startPlayback() {
        Log.i(TAG, "kegy startPlayBack,id=" + id + ",type:" + type + ";sVgateShowTag = " + BusinessConfig.sVgateShowTag
                + ";sVgateUseDvbLive = " + BusinessConfig.sVgateUseDvbLive);
        // The op result must be a Boolean when non-null.
        Object intercepted = StbApp.sApp.mOpApp.commonOp(112);
        if (intercepted != null && (Boolean) intercepted)
            return;
        // onPlayStart gets the video when present, else the event; false means the time allowance
        // is used up.
        if (!AccountPlayTimeTracker.sMe.onPlayStart(vodInfo != null ? vodInfo : eventInfo)) {
            Log.d(TAG, "vod startPlayback account play time used out");
            onAccountPlayTimeReached();
            return;
        }
        if (HomedDataManager.showVGateTag()) {
            ImageView tag = (ImageView) findViewById(R.id.tag2);
            tag.setImageDrawable(HomedDataManager.isIpMode() ? StaticResources.tag_ip : StaticResources.tag_dvb);
        }
        if (IHomedADProvider.PlayerActivityADProxy.getProxy() != null && getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS) {
            IHomedADProvider.PlayerActivityADProxy.getProxy().loadAD();
        }
        // The name is appended on each start, including restarts of the same item.
        historyList.add(name);
        Log.i(TAG, "kegy startPlayBack sEnableIPQAMFallbackToIP = " + BusinessConfig.sEnableIPQAMFallbackToIP
                + ", vodType=" + vodType);
        // With fallback on, vodType is chosen once per prepare, which resets it to -1: 1 when
        // IPQAM is available, else 0. Otherwise the vod_type extra wins over the global type.
        if (BusinessConfig.sEnableIPQAMFallbackToIP) {
            if (vodType == -1)
                vodType = HomedDataManager.isIPQAMAvailable() ? 1 : 0;
        } else {
            vodType = getIntent().getIntExtra("vod_type", HomedDataManager.getVodType());
        }
        Log.i(TAG, "kegy startPlayBack vodType=" + vodType);
        String url = hookPlayUrl(id);
        collectPlayUrl = url;
        Log.i(TAG, "kegy startPlayBack,url=" + url + ", vodType=" + vodType);
        playerImpl = 0;
        boolean isFullScreen = getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS;
        mStartPlayTime = SystemClock.elapsedRealtime();
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if ("player".equals(uri.getScheme())) {
                playerImpl = uri.getPort();
                if (playerImpl == 1) {
                    iQiyiState = new IQiyiState(this);
                    if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS)
                        videoview.setScaleType(3);
                }
                Log.d(TAG, "startPlayback: init iQiyiState");
            }
        }
        // For non-DVB players, the system properties vod.vod_server and vod.vod_flag configure the
        // VOD server when both are set; the flag must parse as an int.
        if (!HomedDataManager.isDvbPlayer()) {
            String vodServer = System.getProperty("vod.vod_server");
            String vodFlag = System.getProperty("vod.vod_flag");
            Log.d(TAG, "vodplay vodServer = " + vodServer + ", vodFlag = " + vodFlag + ", url = " + url);
            if (!TextUtils.isEmpty(vodServer) && !TextUtils.isEmpty(vodFlag))
                videoview.setVodServer(vodServer, Integer.parseInt(vodFlag));
        }
        // Event branch: seekability, optional mark info, RTSP server, start, then history and
        // tracking.
        if (eventInfo != null) {
            isMediaSeekAble = loadingHelper.isMediaSeekAble(eventInfo);
            if (eventInfo.mark_info != null && eventInfo.is_purchased > 0) {
                // mark_info holds the members of a JSON object without braces, so they are wrapped
                // before parsing; "a":1 becomes {"a":1}.
                markInfo = new Gson().fromJson("{" + eventInfo.mark_info + "}", MarkInfo.class);
                videoPlayerControl.setMarkInfo(markInfo);
            }
            Log.d(TAG, "startPlayback eventInfo._rtsp_server_ = " + eventInfo._rtsp_server_);
            if (eventInfo._rtsp_server_ != null)
                videoview.setVodServer(eventInfo._rtsp_server_, eventInfo._rtsp_server_type_);
            // initialSeek is passed in ms.
            videoPlayerControl.start(type, url, initialSeek);
            callHomedProgramEnter(id);
            collectBaseMedia = eventInfo;
            collectVod = false;
            // V2 collection records the start time along with the media; the older path also
            // passes the related-recommend flag.
            if (BusinessConfig.sEnableCollectV2) {
                AppICHelper.me.setVodPlayStartAction(SystemClock.elapsedRealtime(), label, url, false, eventInfo, isFullScreen);
            } else {
                ICHelper.helper.trackStart(label, url, false, is_related_recomment, isFullScreen, eventInfo);
            }
            // A scene event with state 1 is posted only in fullscreen; onPause and doBackAction
            // post the matching -1 event.
            if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS)
                OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(4, 1, id, eventInfo.event_name));
            StaticResources.setWatermark(videoview, eventInfo.providerid);
            Log.i(TAG, "kegy start videoPlayerControl");
        } else if (vodInfo != null) {
            // Clears the error flag that onOttoNetState checks before retrying on reconnect.
            hasVideoErrorTips = false;
            isMediaSeekAble = loadingHelper.isMediaSeekAble(vodInfo);
            Log.d(TAG, "vodInfo.is_purchased = " + vodInfo.is_purchased + ";initialSeek = " + initialSeek);
            if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS)
                StbApp.sApp.mOpApp.commonOp(37, vodInfo);
            // Unpurchased videos, except free_trial_type 2, start from 0. With no trial time, the
            // trial-over UI replaces playback and nothing starts. Otherwise UI 119 is shown in
            // fullscreen, and on details too when sEnableVodDetailsShowTryWatchTips is set.
            if (vodInfo != null && vodInfo.is_purchased == 0 && vodInfo.free_trial_type != 2) {
                initialSeek = 0;
                if (vodInfo.free_trial_time <= 0) {
                    showTryWatchOverFragment();
                    Log.d(TAG, "no free trial skip playback");
                    return;
                }
                Log.d(TAG, "sEnableVodDetailsShowTryWatchTips = " + BusinessConfig.sEnableVodDetailsShowTryWatchTips);
                if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS || BusinessConfig.sEnableVodDetailsShowTryWatchTips)
                    getUIManager().showUI(119, null);
            } else {
                getUIManager().hideUI(119);
            }
            // Mark info applies to purchased videos and to free_trial_type 2.
            if (vodInfo.mark_info != null && (vodInfo.is_purchased > 0 || vodInfo.free_trial_type == 2)) {
                markInfo = new Gson().fromJson("{" + vodInfo.mark_info + "}", MarkInfo.class);
                videoPlayerControl.setMarkInfo(markInfo);
            }
            Log.d(TAG, "startPlayback vodInfo._rtsp_server_ = " + vodInfo._rtsp_server_);
            if (vodInfo._rtsp_server_ != null)
                videoview.setVodServer(vodInfo._rtsp_server_, vodInfo._rtsp_server_type_);
            videoPlayerControl.start(type, url, initialSeek);
            callHomedProgramEnter(id);
            collectBaseMedia = vodInfo;
            collectVod = true;
            if (BusinessConfig.sEnableCollectV2) {
                AppICHelper.me.setVodPlayStartAction(SystemClock.elapsedRealtime(), label, url, true, vodInfo, isFullScreen);
            } else {
                ICHelper.helper.trackStart(label, url, true, is_related_recomment, isFullScreen, vodInfo);
            }
            if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS)
                OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(4, 1, id, vodInfo.video_name));
            StaticResources.setWatermark(videoview, vodInfo.providerid);
            Log.i(TAG, "kegy start videoPlayerControl");
        } else if (url != null) {
            videoPlayerControl.start(type, url, initialSeek);
            if (unifiedDS != null)
                unifiedDS.doAsyncOp(6, null);
        }
        // Home-key interception for one-time purchases is turned on here and turned off in
        // onPause.
        if (loadingHelper.isOneTimePurchase())
            StbApp.sApp.mPlatformApp.setInterceptHomeKey(true);
        Log.d(TAG, "startPlayback media seekable = " + isMediaSeekAble);
        AnalyticsManager.sMe.playVod(vodInfo, eventInfo);
        // In fullscreen, common op 9 receives the media and the full-screen hint may appear.
        if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS) {
            StbApp.sApp.mOpApp.commonOp(9, this, vodInfo != null ? vodInfo : eventInfo);
            showFullScreenHint();
        }
        // Offtime sync is armed whenever a controller exists; syncOffTime clears the flag when it
        // proceeds.
        needSyncOffTime = videoPlayerControl != null;
        getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
        // type must be numeric here because it is parsed as an int.
        if (type != null && BusinessConfig.sEnableMenuLineJiShowPlayIcon)
            OttoActivePortalVideo.notifyActivePortalVideo(Integer.parseInt(type), id);
    }

    /**
     * Series-follow mode. With a data source, the active item's flag decides. Otherwise the config
     * must allow it and the series must have several parts and still be updating. Example:
     * series_total 40 and series_num 12 give true; 40 of 40 gives false.
     */
    public boolean isSeriesFav() {
        if (unifiedDS != null) {
            return unifiedDS.mActiveMediaItem != null && unifiedDS.mActiveMediaItem.isSeriesFav ? true : false;
        } else
            return BusinessConfig.sUserCollectionSeries && seriesInfo != null
                    && seriesInfo.series_total > 1 && seriesInfo.series_num < seriesInfo.series_total;
    }

    /**
     * Binge flag of the video, else of the event; false when neither is loaded.
     */
    public boolean isFollow() {
        if (vodInfo != null) {
            return vodInfo.is_binge_viewing == 1;
        } else if (eventInfo != null) {
            return eventInfo.is_binge_viewing == 1;
        }
        return false;
    }

    /**
     * In series-follow mode, favorite reflects the binge flag; otherwise it reflects the favorite
     * flag.
     */
    public boolean isFavorite() {
        if (vodInfo != null) {
            Log.d(TAG, "isFavorite videoId = " + vodInfo.video_id + " ,videoName = " + vodInfo.video_name + " ,is_favorite = " + vodInfo.is_favorite + " ,is_binge_viewing =" + vodInfo.is_binge_viewing + " ,isSeriesFav = " + isSeriesFav());
            if (isSeriesFav()) {
                return vodInfo.is_binge_viewing == 1;
            } else {
                return vodInfo.is_favorite == 1;
            }
        } else if (eventInfo != null) {
            Log.d(TAG, "isFavorite eventId = " + eventInfo.event_id +  " ,eventName = " + eventInfo.event_name + " ,is_favorite = " + eventInfo.is_favorite + " ,is_binge_viewing =" + eventInfo.is_binge_viewing + " ,isSeriesFav = " + isSeriesFav());
            if (isSeriesFav()) {
                return eventInfo.is_binge_viewing == 1;

            } else {
                return eventInfo.is_favorite == 1;
            }

        } else if (unifiedDS != null) {
            return unifiedDS.mActiveMediaItem.isFavorite;
        } else
            return false;
    }
    /**
     * Same as the three-argument form with no favorite type.
     */
    public void setFavorite(final boolean isFav, final ServiceHelper.ResponseHandlerT<BaseResponse> listener) {
        setFavorite(isFav,null, listener);
    }
    /**
     * A data source handles it through async op 1, and resultCode 0 maps to success in a synthetic
     * BaseResponse. Otherwise the server call uses the current series-follow mode.
     */
    public void setFavorite(final boolean isFav,String sFav, final ServiceHelper.ResponseHandlerT<BaseResponse> listener) {
        Log.d(TAG, "setFavorite: ");
        if (unifiedDS != null) {
            unifiedDS.doAsyncOp(1, new BaseTreeNavMediaDataSource
                    .IOpResultListener() {
                @Override
                public void onOpResult(int resultCode, Object... params) {
                    if (listener != null) {
                        BaseResponse response = new BaseResponse();
                        response.ret = resultCode;
                        listener.onResponse(resultCode == 0, response);
                    }
                }
            }, isFav);
        } else
            homedSetFavorite(isFav, isSeriesFav(),sFav, listener);
    }

    /**
     * Posts a favorite set or cancel through loadingHelper's shared serviceHelper, which is
     * switched to JSON and the chosen root URL for this call. Success updates the local favorite
     * or binge flag; failure with a positive ret shows the server message. Tracking is reported
     * right after sending, before any response.
     */
    public void homedSetFavorite(final boolean isFav, final boolean seriesFav,String favType, final ServiceHelper
            .ResponseHandlerT<BaseResponse> listener) {
        ServiceHelper serviceHelper = loadingHelper.serviceHelper;
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        serviceHelper.setRootUrl(isFav ? HomedAPI.FAVORITE_SET : HomedAPI.FAVORITE_CANCEL);
        RequestParams requestParams = new RequestParams();
        HomedDataManager.fillCommonParams(requestParams);
        String id = this.id;
        requestParams.put("id", id);
        String seriesid = null;
        // seriesid is the activity's seriesId in series mode or for type 2. Otherwise it is the
        // video's series_id when positive, or else the event's series_id, but only in series mode.
        if (!TextUtils.isEmpty(seriesId) && (seriesFav || "2".equals(type))) {
            seriesid = seriesId;
        } else if (vodInfo != null && vodInfo.series_id > 0) {
            seriesid = String.valueOf(vodInfo.series_id);
        } else if (eventInfo != null && eventInfo.series_id > 0) {
            if (seriesFav) {
                seriesid = String.valueOf(eventInfo.series_id);
            }
        }
        LogHelper.d(TAG, "homedSetFavorite seriesid = " + seriesid +";seriesFav = " + seriesFav);
        if (!TextUtils.isEmpty(seriesid)) {
            requestParams.put("seriesid", seriesid);
        }
        // function 2 marks a series-follow request.
        if (seriesFav) {
            requestParams.put("function", "2");
        }

        serviceHelper.callServiceAsync(VideoPlayerActivity.this, requestParams, BaseResponse.class, new ServiceHelper
                .ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean validData, final BaseResponse result) {
                // Local flags change only for type 2 (video) and type 4 (event); the listener is
                // called only on success.
                if (validData && result.ret == 0) {
                    int state = isFav ? 1 : 0;
                    if ("2".equals(type)) {
                        if (seriesFav)
                            vodInfo.is_binge_viewing = state;
                        else
                            vodInfo.is_favorite = state;
                    } else if ("4".equals(type)) {
                        if (seriesFav)
                            eventInfo.is_binge_viewing = state;
                        else
                            eventInfo.is_favorite = state;
                    }
                    if (listener != null) {
                        listener.onResponse(validData, result);
                    }
                } else {
                    if (result != null && result.ret > 0) {
                        Messager.show(StringConfig.getHomedRetMsg(result.ret, result.ret_msg), 3000);
                    }
                }
            }
        });
        LogHelper.d(TAG, "reportFavorite");
        if ("2".equals(type))
            ICHelper.helper.trakVodFavorite(true,isFav, favType,vodInfo);
        else
            ICHelper.helper.trakVodFavorite(false,isFav, favType, eventInfo);
    }

    public boolean isVod(){
        return "2".equals(type);
    }

    /**
     * seriesFav is captured before the request so the toast matches the mode at the moment of the
     * press. Success also dispatches data change 1001 with the new state.
     */
    public void setFavorite(final boolean isFav) {
        final boolean seriesFav = isSeriesFav();
        setFavorite(isFav,null, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean validData, BaseResponse result1) {
                if (validData && result1.ret == 0) {
                    showFavMessage(isFav, seriesFav);
                    getUIManager().dispatchDataChange(1001, isFav);
                }
            }
        });
    }


    /**
     * Stores the skip-intro-and-ending choice under isSkipFilmHeaderAndEnd and saves it at once.
     */
    public void setSkipFilm(boolean isSkip){
        SharedPreferencesManager sharedPreferencesManager= SharedPreferencesManager.getInstance(this);
        if(isSkip){
            sharedPreferencesManager.putValueBoolean("isSkipFilmHeaderAndEnd",true);

        }else {
            sharedPreferencesManager.putValueBoolean("isSkipFilmHeaderAndEnd",false);
        }
        sharedPreferencesManager.saveData();

    }

    /**
     * Only with details enabled. Switches by hiding or showing ID_UI_VOD_DETAILS when the current state
     * differs.
     */
    public void setFullscreen(boolean fullscreen){
        if (showDetails) {
            boolean isFull = getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS;
            if (isFull != fullscreen) {
                if (fullscreen)
                    getUIManager().hideUI(UIManager.ID_UI_VOD_DETAILS);
                else
                    getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, null);
            }
        }
    }

    /**
     * Chooses the success text by action and mode; cancel messages have no second line.
     */
    public void showFavMessage(boolean isFav, boolean seriesFav) {
        if (isFav) {
            if (seriesFav) {
                showMessage(StringConfig.getExtString("vod.series.fav.success",
                        "追剧成功"),StringConfig.getExtString("vod.series.fav.hint",
                        "(可在\u201d个人中心-我的追剧\u201c 中找到本片)"));
            } else {
                showMessage(StringConfig.sCollectSuccess, StringConfig.sFindCollectProgram);
            }
        } else {
            if (seriesFav) {
                showMessage(StringConfig.getExtString("vod.series.fav.cancel",
                        "取消追剧成功"), null);
            } else {
                showMessage(StringConfig.sCancelCollectSuccess, null);
            }
        }
    }


    /**
     * True when the series has more than one video, or the first series event list has more than
     * one event. Example: a series with one video and no event data gives false.
     */
    public boolean canChooseSeries() {
        Log.d(TAG, "canChooseSeries seriesInfo=" + seriesInfo +", seriesEvent=" + mSeriesEvent);
        return seriesInfo != null && seriesInfo.video_list != null && seriesInfo
                .video_list.size() > 1 || mSeriesEvent != null  && mSeriesEvent
                .series_event !=null && mSeriesEvent.series_event.size() > 0 &&
                mSeriesEvent.series_event.get(0).event_list != null &&
                mSeriesEvent.series_event.get(0).event_list.size() > 1;
    }

    public void openPay() {
        openPay(0);
    }

    /**
     * Opens purchase. The order is: data source op 3, one-time pay dialog, a configured
     * vod.action.pay_<type> function evaluated with this activity as context, then the video,
     * event or bare-id path. Each of the last three uses the new order UI when enabled, else
     * common op 103, falling back to EntryRouter.openPay when the op returns null. Only those last
     * three paths set hasEnteredPay.
     */
    public void openPay(int overWatchstratey) {
        Log.d(TAG, "openPay overWatchstratey=" + overWatchstratey+ ", unifiedDS=" + unifiedDS);
        if (unifiedDS != null) {
            unifiedDS.doAsyncOp(3, null);
            return;
        }
        if (loadingHelper.tryShowOneTimePayDialog())
            return;
        String func = BusinessConfig.getExtOption("vod.action.pay_" + type);
        if (!TextUtils.isEmpty(func)) {
            Log.d(TAG, "openPay run custom func " + func);
            LocalIntentUtils.evalFunc(this, Uri.parse(func), this);
            return;
        }
        Log.d(TAG, "openPay sPortalUseNewOrderUI=" + BusinessConfig.sPortalUseNewOrderUI + ", vodInfo=" + vodInfo + ", eventInfo=" +
                eventInfo);

        if (vodInfo != null) {
            if (!BusinessConfig.sPortalUseNewOrderUI) {
                if (StbApp.sApp.mOpApp.commonOp(103, id, type, vodInfo , overWatchstratey, seriesInfo) == null) {
                    Log.d(TAG, "openPay: id = " + id + " ,video_name = " + vodInfo.video_name);
                    // Videos go to the order page as type "2", with a poster and a Program built
                    // from the series data.
                    EntryRouter.openPay(VideoPlayerActivity.this, id, "2", vodInfo.poster_list.getUrl
                            (true, new String[]{BusinessConfig.sListPosterDefaultImg}), vodInfo.video_name, DetailUtils
                            .toProgram(seriesInfo, seriesId, vodInfo));
                }
            } else {
                HomedDataManager.openNewPay(VideoPlayerActivity.this, "套餐订购",
                        id,type,
                        vodInfo);
            }

        } else if (eventInfo != null) {
            if (!BusinessConfig.sPortalUseNewOrderUI) {
                if (StbApp.sApp.mOpApp.commonOp(103, id, type, eventInfo ,overWatchstratey, seriesInfo) == null)
                    EntryRouter.openPay(VideoPlayerActivity.this, id, "3", eventInfo.poster_list.getUrl(true, new String[]{BusinessConfig.sListPosterDefaultImg}), eventInfo.event_name, null);
            } else {
                HomedDataManager.openNewPay(VideoPlayerActivity.this, "套餐订购",
                        id,type,
                        eventInfo);
            }
        } else {
            if (!BusinessConfig.sPortalUseNewOrderUI) {
                // Without media, type 4 maps to order type "3" and all other types map to "2".
                if (StbApp.sApp.mOpApp.commonOp(103, id,type, null,overWatchstratey, seriesInfo) == null)
                    EntryRouter.openPay(VideoPlayerActivity.this, id, "4".equals(type) ? "3" : "2", null);
            } else {
                HomedDataManager.openNewPay(VideoPlayerActivity.this, "套餐订购",
                        id,type,
                        null);
            }
        }
        hasEnteredPay = true;
    }

    public void showMessage(String msg1, String msg2) {
        ToastTools.showToastInfo(this, msg1, msg2);
    }

    /**
     * Acts only when a controller exists and the new rate differs from the current one. The
     * position is read first; after a detail refresh the URL is rebuilt and the player restarts at
     * that position. A data source reloads its own URL.
     */
    @Override
    public void setRate(String rate){
        if (videoPlayerControl != null && StringUtils.compare(rate, this.rate) != 0) {
            this.rate = rate;
            long off = videoPlayerControl.getCurrentPosition();
            if (unifiedDS != null) {
                unifiedDS.loadActiveMediaItemPlayUrl();
            } else if ("4".equals(type)){
                loadingHelper.getBTVDetail(new ServiceHelper.ResponseHandlerT<Event>() {
                    @Override
                    public void onResponse(boolean validData, Event result) {
                        String url = hookPlayUrl(id);
                        videoPlayerControl.start(type, url, off);
                    }
                });
            } else {
                loadingHelper.getMovieDetail(new ServiceHelper.ResponseHandlerT<Video>() {
                    @Override
                    public void onResponse(boolean validData, Video result) {
                        String url = hookPlayUrl(id);
                        videoPlayerControl.start(type,url, off);
                    }
                });
            }
        }
    }
    /**
     * Same refresh and restart as setRate, without the rate comparison.
     */
    @Override
    public void changeScaleRePlay() {
        if (videoPlayerControl != null) {
            long off = videoPlayerControl.getCurrentPosition();
            if (unifiedDS != null) {
                unifiedDS.loadActiveMediaItemPlayUrl();
            } else if ("4".equals(type)){
                loadingHelper.getBTVDetail(new ServiceHelper.ResponseHandlerT<Event>() {
                    @Override
                    public void onResponse(boolean validData, Event result) {
                        String url = hookPlayUrl(id);
                        videoPlayerControl.start(type, url, off);
                    }
                });
            } else {
                loadingHelper.getMovieDetail(new ServiceHelper.ResponseHandlerT<Video>() {
                    @Override
                    public void onResponse(boolean validData, Video result) {
                        String url = hookPlayUrl(id);
                        videoPlayerControl.start(type, url, off);
                    }
                });
            }
        }
    }
    /**
     * Sets up the setting and recommend managers, runs prepare, optionally shows details, attaches
     * voice control, loads the playlist and initializes the ad proxy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "kegy onCreate");
        super.onCreate(savedInstanceState);
        getSettingManager(); // 初始化setting Manager;
        if (mRecommendManager == null)
            mRecommendManager = new RecommendManager(this);

        // Must run before the details UI is shown, since it reads the intent into the fields that
        // ID_UI_VOD_DETAILS uses.
        prepare();

        if (getIntent().getBooleanExtra("show_details", false)) {
            // details_type 0 loads the themed background and places the video at an 85,50 dp
            // origin with a 520x295 dp size before details appear.
            if (details_type == 0) {
                loadDetailsBg();
                switchVideo(true, SysUtils.dp2px(85), SysUtils.dp2px(50), SysUtils.dp2px(520), SysUtils.dp2px(295));
            }
            getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, null);
        }

        new VoiceControlFragment().attachTo(this);
        playListData = loadPlayListData();
        if (IHomedADProvider.PlayerActivityADProxy.getProxy() != null) {
            IHomedADProvider.PlayerActivityADProxy.getProxy().init(this);
        }
        StbApp.sApp.mOpApp.commonOp(79, this);
    }

    /**
     * Parses the playlist extra as JSON. Entries with type 0 take the launch type, and a missing
     * item becomes a Program with the launch id and type. A missing or non-numeric id or type, a
     * parse error or a null list falls back to VodBussinessUtils.getPlaylist().
     */
    private VodBussinessUtils.PlayListData loadPlayListData() {
        Intent i = getIntent();
        if (i.hasExtra("playlist")){
            String json = i.getStringExtra("playlist");
            Log.d(TAG, "parse playlist: " + json);
            try {
                VodBussinessUtils.PlayListData playListData = HomedDataManager.gson.fromJson(json, VodBussinessUtils.PlayListData.class);
                if (playListData.playList != null) {
                    long id = Long.parseLong(i.getStringExtra("id"));
                    int type = Integer.parseInt(i.getStringExtra("type"));
                    for (Program p : playListData.playList) {
                        if (p.type == 0) {
                            p.type = type;
                        }
                    }
                    if (playListData.item == null) {
                        playListData.item = new Program();
                        playListData.item.type = type;
                        playListData.item.id = id;
                    }
                    return playListData;
                }
            } catch (Exception e) {
                Log.w(TAG, "failed to parse " + json, e);
            }
        }
        return VodBussinessUtils.getPlaylist();
    }

    private Drawable detailsBg;
    /**
     * Reuses a cached background that is not a ColorDrawable, setting it again only if another
     * background replaced it. A cached ColorDrawable is not reused: it is rebuilt from the theme
     * color when sBgImageMode is non-zero, or else the theme background is applied and cached.
     */
    public void loadDetailsBg() {
        Log.d(TAG, "loadDetailsBg " + detailsBg + ", background = " + rootView.getBackground());
        if (detailsBg != null && !(detailsBg instanceof ColorDrawable)) {
            if (detailsBg != rootView.getBackground())
                rootView.setBackground(detailsBg);
            return;
        }

        if (BusinessConfig.sBgImageMode != 0) {
            rootView.setBackground(detailsBg = new ColorDrawable(ThemeManager.mainTheme.primaryBgColor));
            return;
        }

        ThemeManager.mainTheme.setBackground(rootView, null);
        detailsBg = rootView.getBackground();
    }

    /**
     * Clears pay and series state from the previous item and sets hasNewIntent, which makes
     * onResume treat playback as stopped and call startLoading.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        hasEnteredPay = false;
        hasNewIntent = true;
        seriesInfo = null;
        extSeriesVideoList = null;
        handelNewIntent(intent);
        this.playListData = loadPlayListData();
    }

    /**
     * Drops pending service callbacks so responses for the old item are not delivered, hides the
     * watch UI and installs the intent that getExtraData reads next.
     */
    private void handelNewIntent(Intent intent) {
        loadingHelper.serviceHelper.clearCallbackHandler();
        getUIManager().hideUI(UIManager.ID_UI_VOD_WATCH);
        alwaysContinue = true;
        this.setIntent(intent);
    }

    /**
     * Switches to another item inside this activity. The order matters: exit is reported and the
     * offtime saved while the old item and controller are still valid, then the player is stopped
     * or paused, handler tasks are cleared, the intent is swapped and prepare runs. Afterward
     * playListData is kept only if it still contains the new id or series.
     */
    @Override
    public void resetPlayData(Intent i){
        Log.d(TAG,"resetPlayData: ");
        mSceneItem  = null;
        hasEnteredPay = false;
        StbApp.sApp.mOpApp.commonOp(145, i);
        if (!sFromPayPageTo ) {
            reportExit(0);
        }
        i.putExtra("show_details", showDetails);
        onResumeTime = SystemClock.elapsedRealtime();
        syncOffTime(false);
        if (videoPlayerControl != null) {
            // Switch mode 2, or mode 1 on a DVB player, stops the player; every other setup only
            // pauses it.
            if (BusinessConfig.sVodSwitchSourceImpl == 2 || BusinessConfig.sVodSwitchSourceImpl == 1 && HomedDataManager.isDvbPlayer()) {
                Log.d(TAG, "resetPlayData, stop player");
                videoPlayerControl.stop();
            }else
                videoPlayerControl.pause();
        }
        mHandler.removeCallbacksAndMessages(null);
        handelNewIntent(i);
        getUIManager().hideUI(UIManager.ID_UI_VOD_SHIFT);
        getUIManager().hideUI(UIManager.ID_UI_VOD_AD_PLAY);
        getUIManager().hideUI(UIManager.ID_UI_VOD_STAR_SEEK_HINT);
        alwaysContinue = true;

        prepare();
        if (playListData != null){
            boolean find = false;
            for (Program p : playListData.playList) {
                if (originId != null && (originId.equals(String.valueOf(p.id)) || seriesId != null && seriesId.equals(String.valueOf(p.series_id)))) {
                    find = true;
                    break;
                }
            }
            if (!find){
                Log.d(TAG, "reset playlist data");
                playListData = null;
            }
        }
    }

    /**
     * Tears down playback for the pause. Exit reporting and offtime sync run before the controller
     * is stopped and released, because both read its state. The receivers and the bus registration
     * made in onResume are released here too.
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        isPause = true;
        playScene = 0;
        AppICHelper.me.playPa = 0;
        if (BusinessConfig.sEnableMenuLineJiShowPlayIcon)
            OttoActivePortalVideo.notifyActivePortalVideo(0, null);
        OttoUtils.getBus().unregister(ottoObject);
        if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS) {
            StbApp.sApp.mOpApp.commonOp(10);
            OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(4, -1));
        }
        dismissContinueConfirm();
        dismissEndDialog();
        dismissConfirmDialog();
        ICHelper.getInstance().removePendingMessage();
        mHandler.removeCallbacksAndMessages(null);
        if (videoPlayerControl != null){
            Log.d(TAG,"onPause: onResumeTim = " + onResumeTime + "  ," +
                    "isPlayingAd = " + videoPlayerControl.isPlayingAd() + " ," +
                    "sVodMinActiveTimeForTracking = " + BusinessConfig.sVodMinActiveTimeForTracking + " ," +
                    "PlayState = " + videoPlayerControl.getPlayState());
        }
        // Exit is reported only when a non-ad item was playing for longer than
        // sVodMinActiveTimeForTracking since onResumeTime. Shorter sessions drop the delayed
        // report message instead.
        if (videoPlayerControl != null && videoPlayerControl.getPlayState() != 0 && !videoPlayerControl.isPlayingAd()) {
            if (SystemClock.elapsedRealtime() - onResumeTime > BusinessConfig.sVodMinActiveTimeForTracking) {
                Log.d(TAG, "onPause reportExit");
                reportExit(0);
            } else {
                Log.d(TAG,"onPause clear delayed report msg");
                ICHelper.helper.clearDelayedMessage();
            }
        }

        StbApp.setMediaPlayingState(false);
        mFetcher.setPauseWork(true);

        loadingVersion++;
        super.onPause();
        if (unifiedDS != null)
            unifiedDS.onUILifeCycleStateChange(2);
        if (loadingHelper.isOneTimePurchase())
            StbApp.sApp.mPlatformApp.setInterceptHomeKey(false);
        syncOffTime(false);

        if (videoPlayerControl != null) {
            videoPlayerControl.setSameVideoSwitch(true, 500); // 页面暂停情况下对于同源地址在短时间内再次播放可以不走stop
            // The paused media type and id are recorded before the player stops.
            HostActivity.setPauseMediaId(this.type, this.id);
            videoPlayerControl.stop();
            videoPlayerControl = null;
        }

        unregisterReceiver(mMuteReceiver);
        unregisterReceiver(mMuteChangeReceiver);
        StbApp.sApp.mOpApp.commonOp(75, this);
        if (IHomedADProvider.PlayerActivityADProxy.getProxy() != null) {
            IHomedADProvider.PlayerActivityADProxy.getProxy().exit();
        }
        // Detaches the shared surface host; onResume attaches it again.
        videoview.setVideoSurfaceHost(null, null);
        getSettingManager().restoreVolumeData();
    }



    /**
     * Records a program enter and arms offtime sync. It is skipped for non-seekable media,
     * unpurchased videos without a free trial, and mediaFlag bit 0. With a positive
     * sVodMinActiveTimeForTracking, the enter call waits that long, and the sync check runs after
     * max(10000, that value) ms. Example: 5000 gives delays of 5000 and 10000 ms; 15000 gives
     * 15000 for both.
     */
    void callHomedProgramEnter(final String id) {

        if (!isMediaSeekAble){
            Log.d(TAG, "not MediaSeekAble, skip callHomedProgramEnter id=" + id);
            return;
        }
        if (vodInfo != null && vodInfo.is_purchased == 0 && !vodInfo.allowFreeTrial()) { // 未付费的
            Log.d(TAG, "not purchased and no free trial, skip callHomedProgramEnter id=" + id);
            return;
        }
        if (1 == (mediaFlag & 1)) {
            Log.d(TAG, "mediaFlag no history, skip callHomedProgramEnter id=" + id);
            return;
        }

        if (BusinessConfig.sVodMinActiveTimeForTracking > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    HomedDataManager.callHomedProgramEnter(id);
                }
            }, BusinessConfig.sVodMinActiveTimeForTracking);
        } else {
            HomedDataManager.callHomedProgramEnter(id);
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sync runs only if playback has started (state > 0) and a duration is known; the
                // flag is then re-armed for the next sync.
                if (videoPlayerControl != null && videoPlayerControl.getPlayState() > 0
                        && videoPlayerControl.getDuration() > 0) {
                    Log.d(TAG, "init syncOffTime");
                    syncOffTime(false);
                    needSyncOffTime = true;
                }
            }
        }, Math.max(10 * 1000, BusinessConfig.sVodMinActiveTimeForTracking));
    }

    public boolean needSyncOffTime = false;
    /**
     * Uploads the playback position once per arming. It is skipped unless armed and a controller
     * exists, or while an ad or preview plays, for non-seekable media, or with mediaFlag bit 0.
     * Positions within sVodEndResetDuration seconds of the end save as 0, as does a completed play
     * whenever that window is positive. Example: duration 3600, position 3590 and a window of 30
     * give 0.
     */
    public void syncOffTime(boolean completed) {
        Log.d(TAG, "syncOffTime neeSyncOffTime = " + needSyncOffTime);
        if (!needSyncOffTime || videoPlayerControl == null)
            return;

        if (videoPlayerControl.isPlayingAd()) {
            Log.d(TAG, "syncOffTime skip for ad playing");
            return;
        }

        if (videoPlayerControl.getPlayingPreview() != null || !isMediaSeekAble) {
            Log.d(TAG, "syncOffTime skip for preview playing");
            return;
        }

        if (1 == (mediaFlag & 1)) {
            Log.d(TAG, "syncOffTime skip mediaFlag no history");
            return;
        }
        // Disarmed before the upload, so repeated calls upload at most once until the flag is
        // re-armed.
        needSyncOffTime = false;
        long duration = videoPlayerControl.getDuration() / 1000;
        long off = completed ? duration : videoPlayerControl.getCurrentPosition() / 1000;
        if (duration - off < BusinessConfig.sVodEndResetDuration) {
            off = 0;
        }
        Log.d(TAG, "syncOffTime offtime = " + off + ", clear=" + completed);
        // The local copy is saved every time; the server copy is sent only after the active-time
        // threshold.
        VodBussinessUtils.saveOffTime(id, off, duration);
        long activeTime = SystemClock.elapsedRealtime()  - onResumeTime;
        if (activeTime >= BusinessConfig.sVodMinActiveTimeForTracking) {
            if (unifiedDS != null) {
                unifiedDS.doAsyncOp(2, null, off);
            } else
                homedSetOfftime(off);
        } else
            Log.d(TAG, "syncOffTime skipped, activeTime = " + activeTime);

    }

    /**
     * Marks history dirty, updates the local last-viewed index, and posts the offtime to the video
     * or event endpoint depending on type. The response is only logged; ret 9021 or 9022 stops
     * reading it early.
     */
    public void homedSetOfftime(long off) {
        HomedDataManager.notifyHistoryListDirty();
        if ("2".equals(type)) {
            if (seriesInfo != null && vodInfo != null) {
                seriesInfo.last_viewed_idx = vodInfo.video_idx;
            }
            String url = HomedAPI.MEDIA_VIDEO_SET_OFFTIME;
            RequestParams req = HomedDataManager.getRequestParams();
            req.put("videoid", id);
            req.put("offtime", "" + off);
            JSONApiHelper.callJSONAPI(VideoPlayerActivity.this, JSONApiHelper.CallbackType.NoCache, url, req, new JSONApiHelper.StringResponseListener() {
                @Override
                public void onResponse(String content) {
                    if (content != null) {
                        Log.i(TAG, "media-set offtime: " + content);
                        try {
                            JSONObject json2 = new JSONObject(content);
                            int ret = json2.getInt("ret");
                            if (ret == 9021 || ret == 9022) {
                                System.out.println("退出登录：  VideoPlayerActivity  onPause");
                                return;
                            }
                            String ret_msg = json2.getString("ret_msg");

                            System.out.println("onPause,ret_msg=" + ret_msg);

                            if (ret_msg.equals("success")) {
                                System.out.println("播放记录同步成功");
                            } else {
                                System.out.println("播放记录同步失败");
                            }
                        } catch (JSONException e) {//返回数据的json读取出问题
                        }
                    }
                }
            });
        } else {
            if (mSeriesEvent != null && eventInfo != null) {
                mSeriesEvent.last_viewed_idx = eventInfo.event_idx;
            }
            String url = HomedAPI.MEDIA_EVENT_SET_OFFTIME;
            RequestParams req = HomedDataManager.getRequestParams();
            req.put("eventid", id);
            req.put("offtime", "" + off);
            JSONApiHelper.callJSONAPI(VideoPlayerActivity.this, JSONApiHelper.CallbackType.NoCache, url, req, new JSONApiHelper.StringResponseListener() {
                @Override
                public void onResponse(String content) {
                    if (content != null) {
                        Log.i(TAG, "event-set offtime: " + content);
                        try {
                            JSONObject json2 = new JSONObject(content);
                            int ret = json2.getInt("ret");
                            if (ret == 9021 || ret == 9022) {
                                System.out.println("退出登录：  VideoPlayerActivity  onPause");
                                return;
                            }
                            String ret_msg = json2.getString("ret_msg");
                            System.out.println("onPause,ret_msg=" + ret_msg);
                            if (ret_msg.equals("success")) {
                                System.out.println("播放记录同步成功");
                            } else {
                                System.out.println("播放记录同步失败");
                            }
                        } catch (JSONException e) {//返回数据的json读取出问题
                        }
                    }
                }
            });
        }
    }

    /**
     * Reattaches the surface and restores what onPause released. needPrepare and isPlaying are
     * read before isPause is cleared, and a new intent counts as not playing. The bus, the
     * receivers and the loading UI follow.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "kegy onResume");
        getSettingManager().saveVolumeData();
        onResumeTime = SystemClock.elapsedRealtime();
        // Media type "-1" is passed when details are shown without details video.
        videoview.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(), showDetails && !mDetailsPlayVideo ? "-1" : type);
        videoview.setPlayType(1);
        StbApp.setMediaPlayingState(true);

        boolean needPrepare = isPause;
        boolean isPlaying = !hasNewIntent && videoview.isPlaying();
        isPause = false;
        mFetcher.setPauseWork(false);
        if (needPrepare && !isPlaying) {
            prepare();
        }
        // Reports the item as playing only when it is an episode, not the series itself.
        if (id != null && !id.equals(seriesId)) {
            HostActivity.isPlayingMediaId(id, false, true);
        }
        OttoUtils.registerOnUiThread(ottoObject);
        super.onResume();

        if (unifiedDS != null)
            unifiedDS.onUILifeCycleStateChange(1);

        // A playlist whose item id no longer matches originId is dropped.
        if (playListData != null && (originId == null || playListData.item == null
                || !originId.equals(String.valueOf(playListData.item.id)))) {
            Log.d(TAG, "onResume clear playListData, originId = " + originId);
            playListData = null;
        }

        // startLoading shows the details or loading UI whenever playback must be rebuilt.
        if (!isPlaying) {
            startLoading();
        }

        IntentFilter mIf3 = new IntentFilter();
        mIf3.addAction("com.tvspeech.action.mute");
        registerReceiver(mMuteReceiver, mIf3);
        IntentFilter muteFilter = new IntentFilter("android.media.STREAM_MUTE_CHANGED_ACTION");
        registerReceiver(mMuteChangeReceiver, muteFilter);

        StbApp.sApp.mOpApp.commonOp(74, this);
        hasNewIntent = false;

    }

    /**
     * Resets per-playback state, reads the intent and starts loading. vodType -1 lets
     * startPlayback choose the type again, and mAutoPlayedCount 0 restarts auto-play counting,
     * which callers that switch items restore afterward.
     */
    public void prepare() {
        Log.i(TAG, "kegy prepare");
        onErrorExitSkipDetails = false;
        isLoadingComplete = false;
        videoComplete = false;
        hasVideoErrorTips = false;

        dvbCableState = 0;
        dvbPlayMsg = null;
        dvbErrorDisplayed = false;
        trialWatchOver = false;
        vodType = -1;
        mAutoPlayedCount = 0;
        childLockedPlayTime = 0;
        mFetcher.clearTasks();
        getExtraData();
        StbApp.sApp.mOpApp.commonOp(51, this);
        loadingHelper.start();
        getUIManager().hideUI(119);
        getUIManager().hideUI(UIManager.ID_UI_VOD_NEXT_HINT);
    }

    /**
     * Releases the background bitmap for reuse, stops the loader and fetcher, and swaps in an
     * empty view so the layout is detached before the super call.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        rootView.setBackground(null);
        if (detailsBg instanceof BitmapDrawable) {
            ImageWorker.reuseBitmap(detailsBg);
        }
        detailsBg = null;
        loadingHelper.release();
        mFetcher.stopFetcher();
        getSettingManager().destroyData();
        mRecommendManager.onDestroy();
        setContentView(new View(this));
        rootView = null;
        StbApp.sApp.mOpApp.commonOp(80, this);
        super.onDestroy();
    }

    /**
     * Sends finish requests through the back logic.
     */
    @Override
    public void activityFinish() {
        onBackPressed();
    }

    /**
     * During a one-time purchase, a non-null result from common op 23 consumes back. A displayed
     * DVB error goes straight to doBackAction. Exit types 1 and 2 show UI 41 in fullscreen, and
     * type 3 without details opens details; all other cases go to doBackAction.
     */
    @Override
    public void onBackPressed() {
        if (isOneTimePurchasePlaying()) {
            Object o = StbApp.sApp.mOpApp.commonOp(23);
            if (o != null)
                return;
        }
        StbApp.sApp.mOpApp.commonOp(37);

        if (dvbErrorDisplayed) {
            doBackAction();
        } else if (BusinessConfig.sVodExitType == 1 || BusinessConfig.sVodExitType == 2) {
            if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS) { // 非详情页面
                getUIManager().showUI(41, null);
            } else {
                doBackAction();
            }
        } else if (!showDetails && BusinessConfig.sVodExitType == 3) { // 隐藏详情页点击back才弹详情页
            getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, null);
        } else {
            doBackAction();
        }
    }

    public void doBackAction() {
        Log.d(TAG, "doBackAction showDetails =" + showDetails + ", details_type=" + details_type + ", current uid=" + getUIManager().getCurrentUID()+ ", hasError=" + hasVideoErrorTips);
        sFromFullToDerail = true;
        // With details enabled and outside ID_UI_VOD_DETAILS, back returns to ID_UI_VOD_DETAILS. This applies on
        // details_type 0, or when no error tip is showing. Playback stops only when details do not
        // play video.
        if (showDetails && getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS && (details_type == 0 || !hasVideoErrorTips)) {
            // Video stops here only when details do not play it; a one-time purchase is consumed
            // and the offtime saved first.
            if (!mDetailsPlayVideo && videoPlayerControl != null) {
                loadingHelper.tryConsumeOneTimePurchase();
                syncOffTime(false);
                videoPlayerControl.stop();
            }
            Messager.hide();
            // A one-time purchase that is still playing is consumed and the item is reloaded.
            if (isOneTimePurchasePlaying()) {
                loadingHelper.tryConsumeOneTimePurchase();
                if (videoPlayerControl != null) {
                    videoPlayerControl.stop();
                }
                restartPlayback();
            }
            getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, null);
            StbApp.sApp.mOpApp.commonOp(10);
            OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(4, -1));
        } else {
            // Leaving needs verification from PlaylistManager. On success the purchase is
            // consumed, LiveApp.sNextResumeChannelId is set to the event's channel when the option
            // is on and the last host id is live, and the task moves back unless common op 10
            // returns non-null.
            PlaylistManager.verifyExitPlay(new AccountAdminManager.VerifyResult() {
                @Override
                public void onVerifyResult(boolean result) {
                    if (result) {
                        if (loadingHelper != null)
                            loadingHelper.tryConsumeOneTimePurchase();
                        if (eventInfo != null && BusinessConfig.sBtvBackToSameLiveChannel && "live".equals(HostActivity.getLastId())) {
                            //卫视回看时 退出回看返回到原频道
                            LiveApp.sNextResumeChannelId = String.valueOf(eventInfo.chnl_id);
                        }
                        Log.d(TAG, "doBackAction verifyExitPlay");
                        isPause = true;
                        if (StbApp.sApp.mOpApp.commonOp(10) == null) {
                            VideoPlayerActivity.this.moveTaskToBack(true);
                        }
                    }
                }
            });

        }
    }

    /**
     * Consumes a one-time purchase and starts the home launcher; a failed start is only logged.
     */
    public void doHomeAction() {
        if (loadingHelper != null) {
            loadingHelper.tryConsumeOneTimePurchase();
        }
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            intent.addCategory("android.intent.category.DEFAULT");
            startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }


    /**
     * In details mode the details page serves as the loading view; otherwise the loading UI is
     * shown.
     */
    protected void startLoading() {
        Log.i(TAG, "kegy onStartLoading");
        if (showDetails) {
            getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, null);
        } else
            getUIManager().showUI(UIManager.ID_UI_VOD_LOADING, null);
    }

    public void stopLoading() {
        getUIManager().hideUI(UIManager.ID_UI_VOD_LOADING);
    }

    /**
     * Returns the neighbour of the current video in the series. extSeriesVideoList is appended to
     * a copy, so the series list stays unchanged. A match means the same series_idx when both
     * items have usage 0, or the same id; with no match, index stays 0. With option
     * vod.series.loop set to 1 the index wraps: size 5 with index -1 gives 4, and index 5 gives 0.
     * Otherwise an index out of range gives null.
     */
    public Video getPrevOrNextVideo(boolean next) {
        Log.i(TAG, "getPrevOrNextVideo seriesInfo = " + seriesInfo + ";next = " + next);
        if (seriesInfo != null && vodInfo != null) {
            List<Video> video_list = seriesInfo.video_list;
            if (extSeriesVideoList != null) {
                video_list = new ArrayList<Video>(seriesInfo.video_list);
                video_list.addAll(extSeriesVideoList);
            }
            if (video_list.size() <= 1)
                return null;
            int index = 0;
            Video v = null;
            for (int i = 0; i < video_list.size(); i++) {
                v = video_list.get(i);
                if(vodInfo.usage == 0 && v.usage == 0 && v.series_idx.equals(this.seriesIdx)|| id.equals("" + v.video_id)){
                    index = i;
                    break;
                }
            }
          Log.i(TAG, "getPrevOrNextVideo index = " + index);
            if (next)
                index += 1;
            else
                index -= 1;
            if (BusinessConfig.getExtIntOption(new String[]{"vod.series.loop"}) == 1) {
                index = (video_list.size() + index) % video_list.size();
                Log.d(TAG, "getPrevOrNextVideo loop index = " + index);
            }
            if (index >= 0 && index < video_list.size()) {
                v = video_list.get(index);
                Log.i(TAG, "getPrevOrNextVideo v = " + v);
                return v;
            }
        }
        return null;
    }

    /**
     * A non-empty sequence is applied at once: the player seeks when the position is before a
     * segment, or inside one but past its start.
     */
    @Override
    public void setActiveStarTimeSequence(BaseMedia.StarTimeSequence s) {
        super.setActiveStarTimeSequence(s);
        if (videoPlayerControl != null && s != null && s.star_time != null && s.star_time.size() > 0) {
            checkAndSeekStarTimeSequence(videoPlayerControl.getCurrentPosition(), true);
        }
    }

    @Override
    protected SettingManager createSettingManager() {
        return new VodSettingManagerImpl(this, mVMCallBack);
    }

    @Override
    public int bindLayout() {
        return R.layout.vod_videoplay;
    }

    /**
     * Creates loadingHelper and the fetcher first, because later setup and prepare use them, then
     * binds the views and touch handling.
     */
    @Override
    public void initLayout() {
        Log.i(TAG, "kegy initLayout");
        loadingHelper = new LoadingHelper(this);
        mFetcher = SharedImageFetcher.getNewFetcher(this, 5);
        rootView = (OrderedRelativeLayout) findViewById(R.id.root);

        videoview = (VideoSurface) findViewById(R.id.video_screen);
        videoview.setVideoPlayStrategy(HomedDataManager.getVideoStrategy());
        // DVB players keep their player unless the host surface mode is 1.
        if (HomedDataManager.isDvbPlayer() && BusinessConfig.sHostActivityVideoSurface != 1)
            videoview.setKeepPlayer(true);

        final VodSlideController vodSlideController = new VodSlideController(this);
        final GestureDetector gestureDetector  = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int uid = getUIManager().getCurrentUID();
                Log.d(TAG, "onSingleTapConfirmed uid = " + uid);
                // A tap hides the current UI, or opens ID_UI_VOD_SHIFT with "menu" when none is shown (uid
                // -1).
                if (uid != -1) {
                    getUIManager().hideCurrentUI();
                }else
                    getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, "menu");
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return vodSlideController.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return vodSlideController.onDown(e);
            }
        });
        // ACTION_UP goes to the slide controller before the gesture detector, and every event is
        // consumed.
        rootView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP)
                vodSlideController.onUp(view, event);
            gestureDetector.onTouchEvent(event);
            return true;
        });
    }

    @Override
    protected UIManager createUIManager() {
        return new VodUIManagerImpl(this, R.id.first_level, R.id.second_level, Messager.getOnUIChangedListener(this));
    }

    /**
     * Any touch restarts the UI auto-hide timer before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        getUIManager().resetHideTimer();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, "dispatchKeyEvent keyCode = " + event.getKeyCode() + ";Action = " + event.getAction());
        getUIManager().resetHideTimer();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Keys are handled in order: the UI manager first, then a guard that swallows every key but
     * back and escape when there is no controller or the launch is back-only, then configured key
     * actions, then common op 63, then the switch.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        Log.i(TAG, "onKeyDown*********************************************" + keyCode);
        if (getUIManager().handleKeyEvent(keyCode, keyEvent))
            return true;

        if (videoPlayerControl == null || canOnlyBack) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {//此时无视频播放
                onBackPressed();
            }
            return true;
        }

        if (KeyConfigManager.get().executeMappedKeyAction(this, 0, keyEvent))
        {
            LogHelper.i("onKeyDown execute config event");
            return true;
        }

        if (StbApp.sApp.mOpApp.commonOp(63, this,keyCode) != null)
            return true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                // Home during a one-time purchase can be consumed by common op 24; system users
                // also get doHomeAction.
                if (isOneTimePurchasePlaying()) {
                    Object o = StbApp.sApp.mOpApp.commonOp(24, this);
                    if (o != null)
                        return true;
                }
                if (HomedDataManager.isSystemUser())
                    doHomeAction();
                return super.onKeyDown(keyCode, keyEvent);
            case KeyEvent.KEYCODE_BACK:
                // Back while paused (state 2) resumes instead of leaving; with an overlay open, it
                // closes the overlay.
                if (videoPlayerControl.getPlayState() == 2) {
                    videoPlayerControl.playOrPause();
                    getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
                    return true;
                }
                if (getUIManager().getCurrentFragment() != null) {
                    getUIManager().hideFragment(getUIManager().getCurrentFragment());
                    return true;
                }
                onBackPressed();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up and down first try the previous or next playlist item.
                if (playNextOrPrevPlaylistProgram(false))
                    return true;
                if (Messager.isVodReplayMessage())
                    Messager.hide();
                Log.i(TAG, "Up click");
                getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, "series");
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (playNextOrPrevPlaylistProgram(true))
                    return true;
                if (Messager.isVodReplayMessage())
                    Messager.hide();
                Log.i(TAG, "Down click");
                // With the IPTV function on and a non-empty media list, down opens episode UI 127.
                // Otherwise it opens recommendations when the media is seekable and
                // recommendations are enabled.
                if (BusinessConfig.sEnableIPTVFunction && unifiedDS != null && unifiedDS
                        .mCurrentMediaList != null && unifiedDS.mCurrentMediaList.size() > 0) {
                    getUIManager().showUI(127, null); // 显示分集切换选择功能
                } else {
                    if (isMediaSeekAble && mEnableRecommend)
                        getUIManager().showUI(UIManager.ID_UI_VOD_RECOMMEND, null);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left in state 1 with the replay message shown replays the item.
                if (videoPlayerControl.getPlayState() == 1 && Messager.isVodReplayMessage()) {
                    videoPlayerControl.replay();
                    Messager.hide();
                    return true;
                }
                getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, null);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (Messager.isVodReplayMessage())
                    Messager.hide();
                getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, null);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (Messager.isVodReplayMessage())
                    Messager.hide();
                // A true result from playOrPause ends handling. If the player is paused afterward,
                // the shift and pause-ad UIs may show; otherwise the current overlay closes.
                boolean result = videoPlayerControl.playOrPause();
                getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
                if (result)
                    return true;
                if (videoPlayerControl.getPlayState() == 2) {
                    if (BusinessConfig.sShowVodPfAndPauseInSameTime) {
                        getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, null);
                    }
                    if (BusinessConfig.sVodPauseAd != 0)
                        getUIManager().showUI(UIManager.ID_UI_VOD_PAUSE, null);
                } else {
                    UIFragment current = getUIManager().getCurrentFragment();
                    if (current != null)
                        getUIManager().hideFragment(current);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Returning false leaves volume keys to the system volume UI.
                if (BusinessConfig.sUseSystemVolumeUI)
                    return false;
                getSettingManager().changeVolume(true);
                getUIManager().showUI(UIManager.ID_UI_VOLUME, null);
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (BusinessConfig.sUseSystemVolumeUI)
                    return false;

                getUIManager().getCurrentFragment();
                getSettingManager().changeVolume(false);
                getUIManager().showUI(UIManager.ID_UI_VOLUME, null);
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (Messager.isVodReplayMessage())
                    Messager.hide();
                getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, "menu");
                return true;
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (BusinessConfig.sUseSystemVolumeUI)
                    return false;
                if (BusinessConfig.sUseSystemMuteUI)
                    return false;
                // Toggles mute and refreshes the volume UI when UI 11 is current.
                getSettingManager().changeMute(!getSettingManager().getMute());
                UIFragment ui = getUIManager().getCurrentFragment();
                if (ui != null && ui.getUID() == 11) {
                    getUIManager().showUI(UIManager.ID_UI_VOLUME, null);
                }
                return true;
            case KeyEvent.KEYCODE_F1:
                if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS)
                    getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT_INFO, null);
                return true;
            case KeyEvent.KEYCODE_F2:
                // F2 toggles the shift-info UI: it hides it when UI 116 is current and otherwise
                // shows it with argument 1.
                if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS) {
                    UIFragment cur = getUIManager().getCurrentFragment();
                    if (cur != null && cur.getUID() == 116)
                        getUIManager().hideUI(UIManager.ID_UI_VOD_SHIFT_INFO);
                    else
                        getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT_INFO, 1);
                }
                return true;
            case KeyEvent.KEYCODE_INFO:
                if (Messager.isVodReplayMessage())
                    Messager.hide();
                getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, null);
                return true;
            case 1185:
                keyFuncSwitchSoundTrack();
                return true;
            // Raises a test play error with code 460 through the same path that real errors take.
            case 1212:
                showPlayError("test play error", 460, null);
                return true;
            case 120001:
                // 收藏
                setFavorite(true);
                return true;
            default:
                return super.onKeyDown(keyCode, keyEvent);
        }
    }

    protected void keyFuncSwitchSoundTrack() {
        // The first press only shows ID_UI_SOUND_TRACK. Later presses, or switch type 0, change the track.
        // Index 2 sets the first setVolume argument to 0, index 1 sets the second to 0, and any
        // other index keeps both at 1.
        if (getUIManager().isFragmentAdded(UIManager.ID_UI_SOUND_TRACK) || BusinessConfig.sSoundTrackSwitchType == 0) {
            getSettingManager().changeSoundTraceIndex();
            if (videoPlayerControl != null) {
                int index = getSettingManager().getSoundTrackIndex();
                videoPlayerControl.setVolume(index == 2 ? 0 : 1, index == 1 ? 0 : 1);
            }
        }
        getUIManager().showUI(UIManager.ID_UI_SOUND_TRACK, null);
    }

    /**
     * True during a one-time purchase once playback has started (state > 0), as long as the state
     * is not 5.
     */
    public boolean isOneTimePurchasePlaying() {
        return loadingHelper != null && loadingHelper.isOneTimePurchase() &&
                videoPlayerControl != null && videoPlayerControl.getPlayState() > 0 &&
                videoPlayerControl.getPlayState() != 5;
    }

    /**
     * Reports exit with the given autoExit value: a data source through op 7 plus tracking, type 4
     * for a loaded event, otherwise a loaded video.
     */
    public void reportExit(int autoExit) {
        Log.d(TAG, "reportExit: unifiedDS = " + unifiedDS);
        if (unifiedDS != null) {
            unifiedDS.doAsyncOp(7, null, autoExit);
            ICHelper.helper.trackExit(false,autoExit,unifiedDS);
            return;
        } else if ("4".equals(type)){
            if (eventInfo != null){
                ICHelper.helper.trackExit(false,autoExit,eventInfo);
            }
        } else if (vodInfo != null)
            ICHelper.helper.trackExit(true,autoExit, vodInfo);
    }

    /**
     * The UI manager gets key-up events first.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onkeyup====");
        if (getUIManager().handleKeyEvent(keyCode, event))
            return true;
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Fills a pull reply with playstatus 2 for video or 4 otherwise, offtime in seconds, speed,
     * and either the video and series ids or the channel and event ids. An error while filling is
     * printed, and the reply keeps what was already set.
     */
    @Override
    public void handlePullRequest(WSMessage replyMessage) {
        boolean isVod = "2".equals(type);
        replyMessage.put("playstatus", isVod ? 2 : 4);
        replyMessage.put("playmode", "http");
        try {

            JSONArray jsa = new JSONArray();
            JSONObject param = new JSONObject();
            jsa.put(param);
            param.put("offtime", videoPlayerControl.getCurrentPosition() / 1000);
            param.put("speed", videoPlayerControl.getPlayRate());
            if (isVod) {
                param.put("videoid", id);
                param.put("seriesid", seriesId);
            } else {
                param.put("channelid", eventInfo.chnl_id);
                param.put("eventid", id);
            }

            replyMessage.put("parameter", jsa);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Supplies named objects to functions run by LocalIntentUtils.evalFunc, which openPay calls
     * with this activity as context.
     */
    @Override
    public void addFuncContext(Map<String, Object> extTargets) {
        extTargets.put("UIManager", getUIManager());
        extTargets.put("SettingManager", getSettingManager());
        extTargets.put("VideoControl", videoPlayerControl);
        extTargets.put("CurrentFragment", getUIManager().getCurrentFragment());
        if (vodInfo != null) {
            extTargets.put("CurrentVideo", vodInfo);
            extTargets.put("SeriesInfo", seriesInfo);
        } else if (eventInfo != null) {
            extTargets.put("CurrentEvent", eventInfo);
        }
    }


    /**
     * Posts a program-enter call with ForceUpdate caching; the result is only logged.
     */
    public void updatePlayTimes(){
        String url = HomedAPI.HOMED_PROGRAM_ENTER;
        RequestParams requestParams = new RequestParams();
        requestParams.put("accesstoken", HomedDataManager.getToken());
        requestParams.put("programid", id);
        JSONApiHelper.callJSONAPI(this, JSONApiHelper.CallbackType.ForceUpdate, url,
                requestParams,
                new JSONApiHelper.StringResponseListener() {
                    @Override
                    public void onResponse(String content) {
                        Log.d(TAG,"updatePlayTimes content = " + content );
                        JSONObject jsObj;
                        try {
                            jsObj = new JSONObject(content);
                            String ret_msg = jsObj.getString("ret_msg");
                            if ("success".equals(ret_msg)){
                                Log.d(TAG,"updatePlayTimes success!");
                            }else {
                                Log.d(TAG,"updatePlayTimes failed!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Index 0 maps to scale 3, 1 to 0, 2 to option vod.scale_4_3 (default 2) and 3 to 1; other
     * indexes leave the scale unchanged.
     */
    public void setVideoSurfaceScale(){
        switch (getSettingManager().getVideoScaleIndex()) {
            case 0: videoview.setScaleType(3);break;
            case 1: videoview.setScaleType(0); break;
            case 2: videoview.setScaleType(BusinessConfig.getExtIntOption("vod.scale_4_3",2));break;
            case 3: videoview.setScaleType(1);break;
        }
    }

    /**
     * Moves and sizes the video and the overlay layer together. Large mode removes
     * CENTER_IN_PARENT by passing 0; small mode sets it with -1, which is RelativeLayout.TRUE.
     */
    public void switchVideo(boolean large, int x, int y, int w, int h) {
        Log.d(TAG, "switchVideo " + large + ", x=" + x + ", y=" + y + ", w=" + w + ", h=" + h);
        View view = findViewById(R.id.video_screen);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = w;
        lp.height = h;
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, large ? 0 : -1);
        // Scale is reapplied for non-DVB players, or when the player state object exists. Large
        // mode with option vod.details.full_screen set to 1 uses scale 3; otherwise the saved
        // scale applies.
        if (!HomedDataManager.isDvbPlayer() || iQiyiState != null) {
            if (BusinessConfig.getExtIntOption("vod.details.full_screen", 1) == 1 && large)
                videoview.setScaleType(3);
            else
                setVideoSurfaceScale();
        }
        view.setLayoutParams(lp);
        View mask = findViewById(R.id.second_level);
        lp = (RelativeLayout.LayoutParams) mask.getLayoutParams();
        lp.leftMargin = x;
        // When the width is positive, the overlay reaches 30 dp above the video and 30 dp past its
        // width and height. Example with y 50, w 520 and h 295 dp: top 20, width 550 and height
        // 325 dp.
        int m = SysUtils.dp2px(30);
        lp.topMargin = w > 0 ? (y - m) : y;
        lp.width = w > 0 ? (w + m) : w;
        lp.height = w > 0 ? (h + m) : h;
        mask.setLayoutParams(lp);
        Log.d(TAG, "switchVideo mask setLayoutParams");
        // The tag follows the overlay corner, clamped at 0.
        View tag = findViewById(R.id.tag2);
        tag.setTranslationX((float) Math.max(0,x - m));
        tag.setTranslationY((float) Math.max(0,y - m));
        Log.d(TAG, "switchVideo videoTop = " + large + ", mDetailsPlayVideo=" + mDetailsPlayVideo);
        // Large mode hides the surface unless details play video.
        view.setVisibility(large && !mDetailsPlayVideo ? View.GONE : View.VISIBLE);
        // Data change 10 is posted so listeners run after the new layout params are set.
        mask.post(new Runnable() {
            @Override
            public void run() {
                getUIManager().dispatchDataChange(10, null);
            }
        });
    }

    /**
     * Exact match on "playback"; null or empty gives false.
     */
    public boolean isAddLookbackCorner(String providerid){
        return !TextUtils.isEmpty(providerid) && providerid.equals("playback");
    }

    /**
     * Returns the first provider found, checking video, event, series, then series event; null
     * when none is set.
     */
    public String getProviderId(){
        String pId = null;
        if (vodInfo != null) {
            pId =  vodInfo.providerid;
        } else if (eventInfo != null) {
            pId =  eventInfo.providerid;
        } else if (seriesInfo != null){
            pId =  seriesInfo.providerid;
        } else if (mSeriesEvent != null){
            pId =  mSeriesEvent.providerid;
        }
       return pId;
    }

    /**
     * Falls back to the input string.
     */
    public String toLangStr(String origin) {
        return StringConfig.getLanString(lang, origin, origin);
    }

    /**
     * The player state message wins; otherwise the operator tip is used, with an empty one turned
     * into null.
     */
    public String convertErrorMsg(Integer what, Integer extra) {
        if (iQiyiState != null) {
            String msg = iQiyiState.getDisplayErrorMsg();
            if (msg != null)
                return msg;
        }

        String defineMsg = StbApp.sApp.mOpApp.getPlayErrorTipByCode(what, extra);
        if (TextUtils.isEmpty(defineMsg))
            return null;
        return defineMsg;
    }

    /**
     * Only the player state object supplies a display code; the result is null otherwise.
     */
    public String convertErrorCode() {
        if (iQiyiState != null) {
            String code = iQiyiState.getDisplayErrorCode();
            if (code != null)
                return code;
        }

        return null;
    }

    public void showPlayError(String msg) {
        showPlayError(msg, null, null);
    }
    // 播放异常之后会调用showPlayError进行错误显示，开启重试时可能会调用多次，mShouldResetSceneItem是为了不对场景推荐的数据进行重置
    public void showPlayError(String msg, Integer what, Integer extra) {
        Log.d(TAG, "showPlayError msg=" + msg + ", what=" + what + ", extra=" +extra);
        if (videoPlayerControl != null && BusinessConfig.sVodErrorRetryDelay >= 0 && what != null && what != -100 && (videoPlayerControl.getPlayingPreview() == null || BusinessConfig.sVodErrorIgnorePlayingPreview)) {
            // always retry
            videoPlayerControl.scheduleErrorRetry(BusinessConfig.sVodErrorRetryDelay, 0);
        }
        errorWhat = what;

        String defineMsg = convertErrorMsg(what, extra);
        if (!TextUtils.isEmpty(defineMsg))
            msg = defineMsg;
        errorMsg = msg;

        String code = convertErrorCode();
        Log.d(TAG, "showPlayError code = " + code + ", mShouldResetSceneItem = " + mShouldResetSceneItem);
        if (mShouldResetSceneItem) {
            mSceneItem = null;
        } else {
            mShouldResetSceneItem = true;
        }
        // A display code looks up a scene keyed by that code. Otherwise the numeric code, or the
        // unauthorized key for -100, is looked up only when no scene item is kept.
        if (!TextUtils.isEmpty(code)) {
            getSceneItemByWhat("iqiyi_error_" + code);
        } else if (what != null && mSceneItem == null) {
            getSceneItemByWhat(String.valueOf(what == -100 ? "vod_unauthorize_-100" : what));
        }
        if (StbApp.sApp.mOpApp.commonOp(132, what, extra, msg, code) != null) {
            Log.d(TAG, "handled this error event return");
            return;
        }

        // On details, hasVideoErrorTips lets onOttoNetState retry when the network reconnects.
        if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
            hasVideoErrorTips = true;
            getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, msg);
        } else {
            onErrorMsg(msg);
        }
    }

    /**
     * The scene prompt is tried first. Otherwise the error fragment or a 3000 ms message is shown,
     * and with retries disabled the activity is left: onErrorExitSkipDetails selects finish over
     * the back path.
     */
    public void onErrorMsg(String msg) {
        if (handleErrorPrompt(msg)) return;
        if (BusinessConfig.sVodUseErrorFragment)
            getUIManager().showUI(UIManager.ID_UI_VOD_ERROR, msg);
        else {
            Messager.show("播放异常， " + msg, 3000);
            // 播放异常后无自动重试情况下直接退出
            if (BusinessConfig.sVodErrorRetryDelay < 0) {
                if (onErrorExitSkipDetails) {
                    Log.d(TAG, "on error exit play directly, skip details page");
                    finish();
                } else
                    activityFinish();
            }
        }
    }

    /**
     * Updates the text without retries or exits. In fullscreen without the error fragment, nothing
     * is shown.
     */
    public void updateErrorMsg(String msg) {
        Log.d(TAG, "updateErrorMsg msg=" + msg);
        if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
            hasVideoErrorTips = true;
            getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, msg);
        } else if (BusinessConfig.sVodUseErrorFragment)
            getUIManager().showUI(UIManager.ID_UI_VOD_ERROR, msg);
    }

    /**
     * Clears the flag so reconnects stop triggering retries.
     */
    public void clearPlayError() {
        hasVideoErrorTips = false;
        if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
            // An empty message clears the error shown on ID_UI_VOD_DETAILS.
            getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, "");
        }
        if (BusinessConfig.sVodUseErrorFragment)
            getUIManager().hideUI(UIManager.ID_UI_VOD_ERROR);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        clearStates();
    }

    @Override
    public void onClientActivityDetached() {
        Log.d(TAG, "onClientActivityDetached");
        clearStates();
        getSettingManager().resetScreenBrightness(this);
    }

    /**
     * Shared by onStop and client detach; it drops series data, the current fragment and messages.
     */
    public void clearStates() {
        seriesInfo = null;
        getUIManager().clearCurrentFragment();
        Messager.clear();
    }

    /**
     * Finds the event with this index in the first series event list, falling back to that list's
     * first event. Example: with indexes [1,2,3], a request for 5 gives event 1. It returns null
     * when there are no events or idx is empty.
     */
    public EventLite getEventLite(String idx) {
        Log.d(TAG, "getEventLite seriesIdx = " + idx);
        if (!TextUtils.isEmpty(idx) && mSeriesEvent != null && mSeriesEvent.series_event !=null && mSeriesEvent.series_event.size() > 0){
           List<EventLite> evenList = mSeriesEvent.series_event.get(0).event_list;
            Log.d(TAG, "getEventLite evenList = " + evenList );
           if (evenList != null && evenList.size() > 0){
               for (EventLite e : evenList) {
                   if (idx.equals(e.event_idx)){
                       return e;
                   }
               }
               return evenList.get(0);
           }
        }
        return null;
    }

    /**
     * Returns the neighbour in the first series event list, where a match means the same event_idx
     * or the same id. With no match, index stays 0; an index out of range gives null, since this
     * list does not wrap.
     */
    public EventLite getPrevOrNextEvent(boolean next) {
        Log.i(TAG, "getPrevOrNextEvent mSeriesEvent = " + mSeriesEvent + ";next = " + next);
        if (mSeriesEvent != null && mSeriesEvent.series_event != null && mSeriesEvent.series_event.size() >= 1) {
           List<EventLite> evenList = mSeriesEvent.series_event.get(0).event_list;
            Log.d(TAG, "getPrevOrNextEvent evenList = " + evenList );
            if (evenList != null && evenList.size() > 0) {
                int index = 0;
                EventLite v = null;
                for (int i = 0; i < evenList.size(); i++) {
                    v = evenList.get(i);
                    if (v.event_idx.equals(this.seriesIdx)|| id.equals("" + v.event_id)){
                        index = i;
                        break;
                    }
                }
               Log.i(TAG, "getPrevOrNextEvent index = " + index);
                if (next)
                    index += 1;
                else
                    index -= 1;
                if (index >= 0 && index < evenList.size()) {
                    v = evenList.get(index);
                    Log.i(TAG, "getNextEvent e = " + v);
                    return v;
                }
            }
        }
        return null;
    }
    /**
     * Pauses unless the player is already in state 2, marks the trial as over and shows the over
     * UI. On details that UI opens only with sEnableOpenTryWatchOverUi; otherwise details refresh.
     */
    public void showTryWatchOverFragment() {
        Log.i(TAG, "showTryWatchOverFragment playStatus = " + videoPlayerControl.getPlayState());
        if(videoPlayerControl != null){
            if(videoPlayerControl.getPlayState() != 2)
                videoPlayerControl.playOrPause();
        }
        trialWatchOver = true;
        if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS) {
            getUIManager().hideUI(119);
            openVodTryWatchOverUiByStrategy();
        } else {
            Log.i(TAG, "showTryWatchOverFragment sEnableOpenTryWatchOverUi = " + BusinessConfig.sEnableOpenTryWatchOverUi);
            if (BusinessConfig.sEnableOpenTryWatchOverUi) {
                openVodTryWatchOverUiByStrategy();
            }else{
                getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, null);
            }
        }
    }
    /**
     * Strategy 0 shows UI 120 and strategy 1 opens payment with strategy 1; other values do
     * nothing.
     */
    public void openVodTryWatchOverUiByStrategy(){
        Log.d(TAG, "openVodTryWatchOverUiByStrategy " + BusinessConfig.sVodTryWatchOverStrategy);
        if(BusinessConfig.sVodTryWatchOverStrategy == 0) {
            getUIManager().showUI(120, null);
        } else if (1 == BusinessConfig.sVodTryWatchOverStrategy) {
            openPay(1);
        }
    }

    /**
     * For request 100, RESULT_OK reloads video info, and RESULT_CANCELED (0) finishes for events
     * and for videos with no free trial and no preview. Other requests go to the data source as op
     * 5.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        Log.d(TAG, "onActivityResult reqCode=" +  reqCode + ", resultCode=" +resultCode);
        if (reqCode == 100) {
            if (resultCode == RESULT_OK) {
                loadingHelper.getVideoInfo();
            } else if (resultCode == 0 && ((vodInfo != null && !vodInfo.allowFreeTrial() &&
                    vodInfo.preview_relation == null)|| eventInfo != null)) {
                finish();
            }
        } else if (unifiedDS != null) {
            unifiedDS.doAsyncOp(5, null, reqCode, resultCode,
                    data);
        }
    }


    /**
     * episode is 1-based. With a data source, episode 3 selects list index 2, and a value out of
     * range does nothing. Otherwise it switches by series index, after showing the rewatch UI.
     */
    @Override
    public void changeToEpisode(int episode){
        Log.i(TAG, "changeToEpisode type = " + type + ";index = " + episode);
        if (unifiedDS != null) {
            Log.i(TAG, "changeToEpisode mCurrentMediaList.size = " + (unifiedDS.mCurrentMediaList != null ? unifiedDS.mCurrentMediaList.size() : null));
            if(unifiedDS.mCurrentMediaList != null && episode-1 >= 0 && episode-1 < unifiedDS.mCurrentMediaList.size()){
                BaseMediaItem item = unifiedDS.mCurrentMediaList.get(episode-1);
                unifiedDS.setActiveMediaItem(item);
            }
            return;
        }
        if ("2".equals(type)) {
            Video v = getIndexVideo("" + episode);
            Log.i(TAG, "changeToEpisode v = " + v);
            if (v != null) {
                getUIManager().showUI(UIManager.ID_UI_VOD_REWATCH, 7);
                Log.i(TAG, "changeToEpisode v.video_id = " + v.video_id + ";v.video_name = " + v.video_name + ";seriesId = " + seriesId + ";v.series_idx = " + v.series_idx);
                if (BusinessConfig.sEnableCollectV2) {
                    AppICHelper.me.playPa = 33;
                }
                resetPlayData(getStartIntent(VideoPlayerActivity.this, "" + v.video_id, "" + type, v.video_name, "" + seriesId, v.series_idx, "", idxType));
            }
        } else {
            EventLite event = getEventLite("" + episode);
            Log.i(TAG, "changeToEpisode v = " + event);
            if (event != null) {
                getUIManager().showUI(UIManager.ID_UI_VOD_REWATCH, 7);
                Log.i(TAG, "changeToEpisode event.event_id = " + event.event_id + ";v.video_name = " + event.event_name + ";seriesId = " + seriesId + ";v.series_idx = " + event.event_idx);
                if (BusinessConfig.sEnableCollectV2) {
                    AppICHelper.me.playPa = 33;
                }
                resetPlayData(getStartIntent(VideoPlayerActivity.this, "" + event.event_id, "" + type, event.event_name, "" + seriesId, event.event_idx, chnlid, idxType));
            }
        }
    }

    /**
     * Index of the loaded video, else of the event, else the stored currentIdx.
     */
    public String getCurrentIdx(){
        if(vodInfo != null) {
            return  vodInfo.video_idx;
        }if (eventInfo != null){
            return  eventInfo.event_idx;
        }
        return currentIdx;
    }

    /**
     * Needs more than one video and matches series_idx exactly.
     */
    public Video getIndexVideo(String index) {
        Log.i(TAG, "getIndexVideo seriesInfo = " + seriesInfo + ";index = " + index);
        if (seriesInfo != null && seriesInfo.video_list != null && seriesInfo.video_list.size() > 1) {
            Video v = null;
            for (int i = 0; i < seriesInfo.video_list.size(); i++) {
                v = seriesInfo.video_list.get(i);
                if ( v!= null && v.series_idx.equals(index)){
                    return v;
                }
            }
        }
        return  null;
    }

    /**
     * Moves one episode and reports whether a switch started. With a data source, invalid items
     * are skipped: from index 2 with item 3 invalid, next goes to 4. Running off the list gives
     * false.
     */
    @Override
    public boolean preOrNextEpisode(boolean next) {
        Log.i(TAG, "preOrNextEpisode type = " + type + ";nextEpisode = " + next);
        if (unifiedDS != null) {
            if(unifiedDS.mCurrentMediaList != null) {
                int index = -1;
                for (int i = 0; i < unifiedDS.mCurrentMediaList.size(); i++) {
                    if (unifiedDS.mActiveMediaItem.id.equals(unifiedDS.mCurrentMediaList.get(i).id)) {
                        index = i;
                        break;
                    }
                }
                Log.i(TAG, "preOrNextEpisode index = " + index + ", size = " + unifiedDS.mCurrentMediaList.size());
                if (index != -1) {
                    BaseMediaItem mediaItem = null;
                    do {
                        mediaItem = null;
                        index += (next ? 1 : -1);
                        if (index >= 0 && index < unifiedDS.mCurrentMediaList.size())
                            mediaItem = unifiedDS.mCurrentMediaList.get(index);
                    } while (!unifiedDS.isMediaItemValid(mediaItem) && index >= 0 && index < unifiedDS.mCurrentMediaList.size());
                    Log.i(TAG, "preOrNextEpisode mediaItem = " + mediaItem);
                    if (mediaItem != null)
                        return unifiedDS.setActiveMediaItem(mediaItem);
                }
            }
            return false;
        }
        if ("2".equals(type)) {
            Video v = getPrevOrNextVideo(next);
            Log.i(TAG, "preOrNextEpisode v = " + v);
            if (v != null) {
                getUIManager().showUI(UIManager.ID_UI_VOD_REWATCH, new ReWatchInfo(next ? 7 : 8, v));
                Log.i(TAG, "preOrNextEpisode v.video_id = " + v.video_id + ";v.video_name = " + v.video_name + ";seriesId = " + seriesId + ";v.series_idx = " + v.series_idx);
                if (BusinessConfig.sEnableCollectV2) {
                    AppICHelper.me.playPa = next ? 27 : 26;
                }
                resetPlayData(getStartIntent(VideoPlayerActivity.this, "" + v.video_id, "" + type, v.video_name, "" + seriesId, v.series_idx, "", idxType));
                return true;
            }
        } else {
            EventLite event = getPrevOrNextEvent(next);
            Log.i(TAG, "preOrNextEpisode v = " + event);
            if (event != null) {
                getUIManager().showUI(UIManager.ID_UI_VOD_REWATCH,  new ReWatchInfo(next ? 7 : 8, event));
                Log.i(TAG, "preOrNextEpisode event.event_id = " + event.event_id + ";v.video_name = " + event.event_name + ";seriesId = " + seriesId + ";v.series_idx = " + event.event_idx);
                if (BusinessConfig.sEnableCollectV2) {
                    AppICHelper.me.playPa = next ? 27 : 26;
                }
                resetPlayData(getStartIntent(VideoPlayerActivity.this, "" + event.event_id, "" + type, event.event_name, "" + seriesId, event.event_idx, chnlid, idxType));
                return true;
            }
        }
        return false;
    }

    /**
     * Same search that skips invalid items, without switching; returns the item or null.
     */
    public BaseMediaItem getPrevOrNextMedia(boolean nextEpisode){
        Log.i(TAG, "getPrevOrNextMedia nextEpisode = " + nextEpisode);
        if (unifiedDS != null) {
            if(unifiedDS.mCurrentMediaList != null) {
                int index = -1;
                int size = unifiedDS.mCurrentMediaList.size();
                for (int i = 0; i < size; i++) {
                    if (unifiedDS.mActiveMediaItem.id.equals(unifiedDS.mCurrentMediaList.get(i).id)) {
                        index = i;
                        break;
                    }
                }
                Log.i(TAG, "getPrevOrNextMedia index = " + index + ", size = " + size);
                BaseMediaItem mediaItem = null;
                do {
                    index += (nextEpisode ? 1 : -1);
                    if (index >= 0 && index < unifiedDS.mCurrentMediaList.size())
                        mediaItem = unifiedDS.mCurrentMediaList.get(index);
                } while (!unifiedDS.isMediaItemValid(mediaItem) && index >= 0 && index < unifiedDS.mCurrentMediaList.size());
                Log.i(TAG, "getPrevOrNextMedia mediaItem = " + mediaItem);
                if (mediaItem != null)
                    return mediaItem;
            }
            return null;
        }
        return  null;
    }

    /**
     * Each tick checks the star segments without forcing a seek inside one.
     */
    public void onTimeTick(long currentTime) {
        checkAndSeekStarTimeSequence(currentTime, false);
    }

    /**
     * Segments are [start, end] pairs in seconds, checked in order. Before a segment it seeks to
     * that segment's start; inside one, it seeks back only when needSeekImmediately is set and the
     * position is past start. Example with [[30,60],[120,150]]: 75 s seeks to 120, and 45 s stays
     * unless the seek is immediate, which sends it to 30. Past the last end nothing happens.
     */
    protected void checkAndSeekStarTimeSequence(long currentTime, boolean needSeekImmediately) {
        long second = currentTime / 1000;
        // Skipped without a controller or sequence, and while a seek is in progress.
        if (!(videoPlayerControl != null && !videoPlayerControl.isSeeking() && activeStarTimeSequence != null && activeStarTimeSequence.star_time != null))
            return;
        for (List<Integer> se : activeStarTimeSequence.star_time) {
            if (se.size() > 1) {
                int start = se.get(0);
                int end = se.get(1);
                Log.d(TAG, "onTimeTick seconds=" + second + ", start=" + start + ", end=" + end);
                if (second < start) {
                    videoPlayerControl.seek(start * 1000);
                    getUIManager().showUI(UIManager.ID_UI_VOD_STAR_SEEK_HINT, null);
                    break;
                } else if (second >= start && second <= end) {
                    if (needSeekImmediately && second > start) {
                        videoPlayerControl.seek(start * 1000);
                        getUIManager().showUI(UIManager.ID_UI_VOD_STAR_SEEK_HINT, null);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Lock mode 1 keeps the viewer in place behind ID_UI_CHILD_LOCKED. Other modes leave details first and then
     * only show a message.
     */
    public void onAccountPlayTimeReached() {
        // 播放进入解锁界面之前先同步偏移时间至云端，之后可以直接从原界面播放
        if (BusinessConfig.sChildLockDurationUI == 1) {
            syncOffTime(false);
        } else if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS) {
            doBackAction();
        }

        // Stopped in both modes, after the optional offtime sync, which reads the player position.
        if (videoPlayerControl != null)
            videoPlayerControl.stop();

        if (BusinessConfig.sChildLockDurationUI == 1) {
            if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS);
            }else{
                getUIManager().showUI(UIManager.ID_UI_CHILD_LOCKED);
                getUIManager().hideUI(UIManager.ID_UI_VOD_WATCH);
            }
        } else {
            Messager.show(StringConfig.sChildLockPlayTimeoutHint, 3000);
            getUIManager().dispatchDataChange(11, null);
        }
    }

    /**
     * Passes the start data stored by startPlayback to trackStart again.
     */
    public void collectStartPlayData(){
        ICHelper.helper.trackStart(label, collectVod, collectPlayUrl, true, collectBaseMedia);
    }

    /**
     * Hint type 2 when series choice is possible, else 1; the first configured hint of that type
     * is shown as UI 42.
     */
    public void showFullScreenHint() {
        if (BusinessConfig.sVodFullscreenHints != null) {
            int type = canChooseSeries() ? 2 : 1;
            for (ImageHintItem item : BusinessConfig.sVodFullscreenHints) {
                if (item.type == type) {
                    Log.d(TAG, "showFullScreenHint for type=" + type + ", img=" + item.img);
                    getUIManager().showUI(42, item);
                    return;
                }
            }
        }
    }

    /**
     * Complete when the trimmed current_idx equals series_total: " 20 " with a total of 20 is
     * complete.
     */
    public boolean isSeriesUpdateComplete() {
        Log.d(TAG, "isSeriesUpdateComplete " + (seriesInfo == null ? "seriesInfo is null" : "series_num = " + seriesInfo
                .series_num + ";seriesInfo.current_idx = " + seriesInfo.current_idx + ";seriesInfo.series_total = " +
                seriesInfo.series_total));
        return seriesInfo != null && !TextUtils.isEmpty(seriesInfo.current_idx) && TextUtils.equals(seriesInfo.current_idx.trim(), seriesInfo.series_total + "");
    }

    /**
     * Returns 1 for a purchased PPV, 2 when unpurchased without a tag and with a positive price, 0
     * when unpurchased without a tag and with a zero or lower price, and -1 otherwise or without
     * authInfo.
     */
    public int getOrderStatus() {
        Log.d(TAG, "getOrderStatus " + (authInfo == null ? "authInfo is null" : "is_purchased = " + authInfo
                .is_purchased + ",buyTag = " + authInfo.buyTag + ",price = " + authInfo.price));
        if (authInfo != null) {
            if (authInfo.is_purchased == 1 && TextUtils.equals(authInfo.buyTag, "PPV"))
                return 1;
            if (authInfo.is_purchased == 0 && TextUtils.isEmpty(authInfo.buyTag) && authInfo.price > 0)
                return 2;
            if (authInfo.is_purchased == 0 && TextUtils.isEmpty(authInfo.buyTag))
                return 0;
        }
        return -1;
    }
    /**
     * Steps through the playlist for up and down. Strategy 1 tries the series neighbour first.
     * Otherwise it finds the current item by id or series and wraps: next from the last item goes
     * to index 0, previous from the first goes to the last. Returns whether an item was found and
     * started.
     */
    public boolean playNextOrPrevPlaylistProgram(boolean nextPlay){
        Log.i(TAG,"[playNextOrPrevPlaylistProgram] nextPlay = " + nextPlay);
        if (playListData == null || playListData.playList == null)
            return false;
        Program program;
        if (playListData != null && playListData.strategy == 1) {
            if (seriesInfo != null) {
                Video v = getPrevOrNextVideo(nextPlay);
                if (v != null)
                    program = DetailUtils.toProgram(seriesInfo, seriesId, v);
                else
                    program = null;
            } else if (mSeriesEvent != null) {
                EventLite v = getPrevOrNextEvent(nextPlay);
                if (v != null)
                    program = DetailUtils.toProgram(mSeriesEvent.series_event.get(0), v);
                else
                    program = null;
            } else
                program = null;
        } else
            program = null;
        Log.i(TAG, "[playNextOrPrevPlaylistProgram] next = " + program);
        int nextPlayIndex = -1;
        if (program == null) {
            for (int i = 0; i < playListData.playList.size(); i++) {
                Program p = playListData.playList.get(i);
                Log.i(TAG, "[playNextOrPrevPlaylistProgram] i = " + i + ";name = " + p.name);
                if ((playListData.allowAllMediaType || p.type == 2 || p.type == 4) && (TextUtils.equals(originId, String.valueOf(p.id)) || TextUtils.equals(seriesId, String.valueOf(p.series_id)))) {
                    nextPlayIndex = nextPlay ? i + 1 : i - 1;
                    int nextSize = playListData.playList.size();
                    if (nextPlayIndex >= nextSize)
                        nextPlayIndex = 0;
                     else if (nextPlayIndex < 0)
                         nextPlayIndex = nextSize - 1;
                    break;
                }
            }
            Log.i(TAG, "[playNextOrPrevPlaylistProgram] playIndex = " + nextPlayIndex);
            if (nextPlayIndex != -1) {
                program = playListData.playList.get(nextPlayIndex);
            }
        }

        nextVideo = program;
        if (nextVideo != null){
           playNextVideo();
        }
        return nextVideo != null;
    }

    /**
     * Returns 2 for type 2 and 4 for every other type.
     */
    @Override
    public int getSceneState() {
        Log.i(TAG, "[getSceneState] type = " + type);
        return TextUtils.equals("2", type) ? 2 : 4;
    }

    @Override
    public Object getSceneData() {
        return null;
    }


    @Override
    public void setTrackInfo(String key, Object value) {
        Log.i(TAG,"video [setTrackInfo] key = " + key + ",value = " + value );
        // The map is created on first use.
        if (mVideoTrackInfoMap == null)
            mVideoTrackInfoMap = new ArrayMap<>();
        mVideoTrackInfoMap.put(key,value);
    }

    @Override
    public Object getTrackInfo(String key) {
        Log.i(TAG,"video [getTrackInfo] key = " + key );
        if (mVideoTrackInfoMap != null)
           return mVideoTrackInfoMap.get(key);
        return null;
    }

    @Override
    public Object removeTrackInfo(String key) {
        Log.i(TAG,"video [removeTrackInfo] key = " + key );
        if (mVideoTrackInfoMap != null)
           return mVideoTrackInfoMap.remove(key);
        return null;
    }

    /**
     * Maps an error key to its config item. When the item has a template, the scene item for the
     * current scene key is stored in mSceneItem. Any found item is reported through op 165, using
     * its mapping as the code when it is numeric and its message when set, and otherwise the
     * stored code and text.
     */
    public void getSceneItemByWhat(String what) {
        ErrorCodeMapItem miniErrorCodeMapItem = BusinessConfig.getErrorCodeMapItem(what, true);
        Log.d(TAG, "getSceneItemByWhat " + (miniErrorCodeMapItem == null ? "errorCodeMapItem is null" : miniErrorCodeMapItem.toString()));
        if (!(miniErrorCodeMapItem == null || TextUtils.isEmpty(miniErrorCodeMapItem.template))) {
            String key = getSceneKey();
            mSceneItem = BusinessConfig.getSceneItem(miniErrorCodeMapItem.template, key);
            Log.d(TAG, "getSceneItemByWhat " + (mSceneItem == null ? "mSceneItem is null" : mSceneItem.toString()));
        }
        if (miniErrorCodeMapItem != null) {
            Log.d(TAG, "getSceneItemByWhat vgate");
            Integer errWhat = errorWhat;
            String errMsg = errorMsg;
            try {
                errWhat = Integer.parseInt(miniErrorCodeMapItem.mapping);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(miniErrorCodeMapItem.message)) {
                errMsg = miniErrorCodeMapItem.message;
            }
            StbApp.sApp.mOpApp.commonOp(165, miniErrorCodeMapItem.report, errWhat, errMsg);
        }
    }

    public String getSceneKey(){
        String key;
        int uid = getUIManager().getCurrentUID();
        // Key scene_4 is used when ID_UI_VOD_DETAILS shows the video narrower than 584 dp and not
        // MATCH_PARENT. Otherwise ID_UI_VOD_DETAILS gets scene_3 or scene_5 by details type, and everything
        // else gets scene_0.
        if (isVideoCeilingDisplay(uid)){
            key ="scene_4";
        } else if (uid == 103) {
            if ( BusinessConfig.sVodDetailsType == 1) {
                key ="scene_3";
            } else {
                key ="scene_5";
            }
        } else {
            key ="scene_0";
        }
        Log.d(TAG, "getSceneKey sceneKey = " + key);
        return key;
    }

    /**
     * lp.width -1 is MATCH_PARENT.
     */
    public boolean isVideoCeilingDisplay(int uid) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoview.getLayoutParams();
        Log.d(TAG, "isVideoCeilingDisplay lp.width = " + lp.width);
        return uid == 103  && lp.width != -1 && lp.width < SysUtils.dp2px(584);
    }


    private boolean handleErrorPrompt(String msg){
        boolean handled = false;
        Log.d(TAG, "handleErrorPrompt " + (mSceneItem == null ? "mSceneItem is null" : mSceneItem.toString()));
        if (mSceneItem != null) {
            // Display modes 0, 3 and 4 use ID_UI_VOD_ERROR, and 2 shows a message. Any other mode is left
            // to the caller's default handling.
            if (mSceneItem.display == 0 || mSceneItem.display == 3 || mSceneItem.display == 4) {
                getUIManager().showUI(UIManager.ID_UI_VOD_ERROR, msg);
                handled = true;
            } else if (mSceneItem.display == 2) {
                Messager.show(msg, 3000);
                Log.d(TAG, "handleErrorPrompt sVodErrorRetryDelay" + BusinessConfig.sVodErrorRetryDelay + " ,onErrorExitSkipDetails = " + onErrorExitSkipDetails);
                // Display mode 2 leaves the activity the same way onErrorMsg does when retries are
                // off.
                if (BusinessConfig.sVodErrorRetryDelay < 0) {
                    if (onErrorExitSkipDetails) {
                        Log.d(TAG, "on error exit play directly, skip details page");
                        finish();
                    } else {
                        activityFinish();
                    }
                }
                handled = true;
            }
        }
        Log.d(TAG, "handleErrorPrompt handled = " + handled);
        return handled;
    }

    /**
     * Applies a scene module to the error text view. Button modules style the view, show msg first
     * and button text second in display 0, blank it in display 4, and set the button's tag. Image
     * modules load the image, set null text in display 4 and msg otherwise, and clear the tag.
     * Returns false when the module is missing or its type is unknown.
     */
    public boolean handleModule(final SceneItem sceneItem, TextView msgTv,String msg) {
        boolean handled = false;
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        if (TextUtils.equals(sceneItem.moduleType, "buttonItem")) {
            ThemeManager.ButtonItem buttonItem = ThemeManager.getButton(sceneItem.module);
            Log.d(TAG, "[handleModule] item = " + buttonItem);
            if (buttonItem != null) {
                buttonItem.focusable = false;
                ThemeWidgetBuilder.setBgStyle(msgTv, theme, buttonItem, 0.0F);
                ThemeWidgetBuilder.setTextStyle(theme, buttonItem, msgTv);
                Log.d(TAG, "[handleModule] item.text = " + buttonItem.text);
                if (sceneItem.display == 0) {
                    if (!TextUtils.isEmpty(msg)) {
                        StringConfig.setHtmlText(msgTv, msg);
                    } else if (!TextUtils.isEmpty(buttonItem.text)) {
                        StringConfig.setHtmlText(msgTv, buttonItem.text);
                    }
                } else if (sceneItem.display == 4) {
                    msgTv.setText("");
                }
                Log.d(TAG, "[handleModule] item.intent = " + buttonItem.intent + ", item.tag = " + buttonItem.tag);
                msgTv.setTag(buttonItem.tag);
                msgTv.setVisibility(View.VISIBLE);
                handled = true;
            }
        } else if (TextUtils.equals(sceneItem.moduleType, "imageItem")) {
            ThemeManager.ImageItem imageItem = theme.getImgFile(sceneItem.module);
            Log.d(TAG, "[handleModule] imageItem = " + imageItem);
            if (imageItem != null) {
                theme.loadImage(msgTv, imageItem,ThemeManager.sImageFetcher);
                msgTv.setText(sceneItem.display == 4 ? null : msg);
                msgTv.setTag(null);
                msgTv.setVisibility(View.VISIBLE);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * When no episode switch happens, the first recommended program for this function plays
     * instead; returns false when that list is empty.
     */
    public boolean keyFuncSwitchMediaToPlay(boolean nextEpisode, int function) {
        boolean result = preOrNextEpisode(nextEpisode); //这里面会播放下一集
        Log.d(TAG, "keyFuncSwitchMediaToPlay next = " + nextEpisode + ", result = " + result);
        if (!result) {
            List<Program> list = mRecommendManager.getProgramList(function);
            Log.d(TAG, "keyFuncSwitchMediaToPlay type = " + function + ", list = " + list);
            if (list != null && list.size() > 0) {
                Program program = list.get(0);
                getUIManager().showUI(UIManager.ID_UI_VOD_REWATCH, new ReWatchInfo(nextEpisode ? 7 : 8, program));
                Log.d(TAG, "keyFuncSwitchMediaToPlay recommend name = " + program.name);
                resetPlayData(getStartIntent(VideoPlayerActivity.this, program));
                return true;
            } else
                Log.d(TAG, "keyFuncSwitchMediaToPlay failed");
            return false;
        }
        return true;
    }

    /**
     * Fills the $From and $O_ID placeholders with the access channel or provider business code,
     * the data source with "0" as fallback, the id path joined with "->", and the series original
     * id. Without placeholders the provider code is appended, and without series data the URL
     * comes back unchanged.
     */
    public String processVipPurchaseUrl(String purchaseUrl) {
        boolean needReplace = purchaseUrl.contains("$From") || purchaseUrl.contains("$O_ID");
        Log.i(TAG, "processVipPurchaseUrl hasPlaceholders = " + needReplace);
        if (seriesInfo != null && authInfo != null && !TextUtils.isEmpty(authInfo.access_channel) && needReplace) {
            Log.i(TAG, "processVipPurchaseUrl access_channel = " + authInfo.access_channel);
            return CommUtil.replacePlaceholders(purchaseUrl, authInfo.access_channel, CommUtil.getSafeValue(_datafrom, "0"), HostActivity.getIdPath("->"), CommUtil.getSafeValue(seriesInfo.original_id, "0"));
        } else if (seriesInfo != null) {
            if (needReplace) {
                return CommUtil.replacePlaceholders(purchaseUrl, CommUtil.getSafeValue(seriesInfo.provider_business_code, ""), CommUtil.getSafeValue(_datafrom, "0"), HostActivity.getIdPath("->"), CommUtil.getSafeValue(seriesInfo.original_id, "0"));
            }else
                return purchaseUrl + seriesInfo.provider_business_code;
        }
        return purchaseUrl;
    }

    /**
     * Corner image of the tag at this position, taken from the series or else the series event;
     * null when absent.
     */
    public String getTagImageUrlByPosition(int position) {
        String url = null;
        if (seriesInfo != null){
            RespTagList.TagItem item = seriesInfo.getTagItemByPosition(position);
            if (item != null ){
                url = item.corner_mark_image;
            }
        } else if (mSeriesEvent != null){
            RespTagList.TagItem item = mSeriesEvent.getTagItemByPosition(position);
            if (item != null ){
                url = item.corner_mark_image;
            }
        }
        return url;
    }
}
