/*
 * Collects playback, ad, search, account-binding, registration, app-install, page and message
 * events on the calling thread and reports them from one background thread. The playback track
 * methods snapshot the current context into a small holder: the scene, column and subject values
 * kept in trackInfoMap by setTrackInfo, the navigation path, the foreground activity and the
 * playing channel or item. The other track methods post a holder built by the matching
 * get...TrackInfo method. Each holder travels as a Message whose what is a TRACK_TYPE constant,
 * and workCallback routes it to a report method that fills a keyed record and commits it. Context
 * must be set before the track call whose record should carry it, because holders copy it when
 * they are built.
 */
package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.melsadex.info.ICManager;
import com.melsadex.info.InfoAccountBinding;
import com.melsadex.info.InfoAd;
import com.melsadex.info.InfoAppRegister;
import com.melsadex.info.InfoHeartBeat;
import com.melsadex.info.InfoHome;
import com.melsadex.info.InfoLive;
import com.melsadex.info.InfoMoviePay;
import com.melsadex.info.InfoPage;
import com.melsadex.info.InfoSearch;
import com.melsadex.info.InfoStartOver;
import com.melsadex.info.InfoTimeShift;
import com.melsadex.info.InfoVod;
import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.homed.lib.data.ad.ListAd;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.util.PlayerStates;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

/**
 * Used only through the instance in me. The private constructor starts the worker thread once,
 * when the class is loaded, and nothing in this class stops it.
 */
public class V3TrackHelper {
    /**
     * Also names the worker thread. It is declared above me, so it is already set when the static
     * initializer of me runs the constructor; the other order would hand HandlerThread a null
     * name.
     */
    private static final String TAG = V3TrackHelper.class.getSimpleName();

    /**
     * Created eagerly during class initialization. The constructor is private and this is the only
     * place it is called, so every caller shares one trackInfoMap and one worker queue.
     */
    public static V3TrackHelper me = new V3TrackHelper();

    /**
     * Used as Message.what, and workCallback maps each value to one report method. VOD and
     * look-back are posted by the same VOD track methods, chosen by their isVod flag.
     */
    public static final int TRACK_TYPE_LIVE = 1;
    public static final int TRACK_TYPE_TIME_SHIFT = 2;
    public static final int TRACK_TYPE_VOD = 3;//v3-点播
    public static final int TRACK_TYPE_LOOK_BACK = 4;
    public static final int TRACK_TYPE_AD = 5;
    public static final int TRACK_TYPE_SEARCH = 6;//v3-搜索
    public static final int TRACK_TYPE_BIND = 7;//v3-账号绑定
    public static final int TRACK_TYPE_REGISTER = 8;//v3-注册
    public static final int TRACK_TYPE_APP_UPDATE = 9;//v3-应用安装升级
    public static final int TRACK_TYPE_PAGE = 10;//v3-页面访问
    public static final int TRACK_TYPE_MESSAGE = 11;//v3-消息弹窗

    /**
     * Context written by setTrackInfo and trackChannelSwitch and read whenever a holder is built.
     * It is touched only on the calling threads, never inside the worker callbacks. Most reads use
     * string concatenation, so a key that was never set gives the text null rather than an empty
     * string.
     */
    private ArrayMap<String, Object> trackInfoMap = new ArrayMap<>();

    /**
     * Single background thread; every report runs here one at a time, in the order its message was
     * sent.
     */
    private HandlerThread workThread;
    private Handler workHandler;

    /**
     * Impression listener. It reads the channel from the chnlid query parameter when a URI is
     * given, leaves the channel null otherwise, and reports action 1.
     */
    public ImgAdView2.OnAdShowedListener adShowedListener = (mAdUri, adItem) -> {
        String channelId = null;
        if (mAdUri != null) {
            channelId = mAdUri.getQueryParameter("chnlid");
        }
        Log.d(TAG, "onAdShowed channelId = " + channelId + ", mAdUri = " + String.valueOf(mAdUri));
        // Content and jump URL come from the item's ad URL and click URL. The default flag is 0
        // and the ad type is 2, the same values the click listener sends.
        AdTrackInfo adTrackInfo = getAdTrackInfo(1, adItem, channelId, adItem.getAdUrl(), adItem.clk_url, "0", "2");
        trackAd(adTrackInfo);
    };

    /**
     * Click listener. The channel id is always empty, so CH is omitted from the record. A click is
     * sent with action 2, so it is told apart from an impression (action 1).
     */
    public ImgAdView2.OnAdShowClickListener adOnClickListener = adItem -> {
        Log.d(TAG, "onAdClick: adItem = " + String.valueOf(adItem));
        // Apart from the action and the channel, these fields match the impression record built
        // for the same item.
        AdTrackInfo adTrackInfo = getAdTrackInfo(2, adItem, "", adItem.getAdUrl(), adItem.clk_url, "0", "2");
        trackAd(adTrackInfo);
    };

    /**
     * Receives only a URI and no ad item. Nothing is sent unless
     * BusinessConfig.sEnableCollectDefaultBobAd is on.
     */
    public ImgAdView2.OnAdShowDefaultListener adShowDefaultListener = adUri -> {
        Log.d(TAG, "onAdShowedDefault: adUri = " + String.valueOf(adUri));
        if (BusinessConfig.sEnableCollectDefaultBobAd) {
            // With no item, getAdInfo finds neither ad id nor slot. AD is written as null, S is
            // skipped, and the empty content and jump URL are skipped too. F, DF, A, PA, T and the
            // scene fields still go out.
            AdTrackInfo adTrackInfo = getAdTrackInfo(1, null, "", "", "", "0", "2");
            trackAd(adTrackInfo);
        }
    };

    /**
     * The thread must be started before getLooper is called, because getLooper returns null for a
     * thread that is not alive. workCallback is assigned by the instance field initializers, which
     * run before this body even though it is declared near the end.
     */
    private V3TrackHelper() {
        workThread = new HandlerThread(TAG);
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), workCallback);
    }

    /**
     * Stores a context value under an ITrackKey name until it is replaced; holders built later
     * copy it. Most values are turned to text by concatenation. SCREEN_STATUS is cast to String
     * and LAST_LIVE_TRACK_INFO is cast to LiveTrackInfo, so those two keys need values of those
     * types.
     */
    public void setTrackInfo(String key, Object value) { //ITrackKey
        Log.i(TAG, "[setTrackInfo] key = " + key + ",value = " + value);
        trackInfoMap.put(key, value);
    }

    /**
     * Exit without a known channel. getLiveTrackInfo then falls back to the playing channel when
     * the live activity is in front.
     */
    public void trackLiveExit(boolean isPlayCompleted) {
        trackLiveExit(isPlayCompleted, null);
    }

    /**
     * Removes the stored last-switch record, so the next channel switch has no previous channel to
     * close. Then it posts the current snapshot with trigger scene 9.
     */
    public void trackLiveExit(boolean isPlayCompleted, AbsChannel absChannel) {
        LiveTrackInfo lastTrackInfo = (LiveTrackInfo) trackInfoMap.remove(ITrackKey.LAST_LIVE_TRACK_INFO);
        Log.d(TAG, "[trackLiveExit] isPlayCompleted = " + isPlayCompleted + ", absChannel = " + absChannel + ", lastTrackInfo = " + lastTrackInfo);

        LiveTrackInfo exitTrackInfo = getLiveTrackInfo(IPlayStatus.PLAY_STATUS_0, "9", absChannel);
        // Exit is action 19. PA is 1 when playback completed and 0 otherwise, so reportLive skips
        // the heartbeat for this message.
        Message msg = workHandler.obtainMessage(TRACK_TYPE_LIVE, IUserAction.USER_ACTION_19, isPlayCompleted ? 1 : 0, exitTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Sends the stored record of the previous channel as an exit, reusing its channel, EPG event
     * and times instead of reading the current ones. A null record, as after trackLiveExit or
     * before the first switch, sends nothing.
     */
    public void trackPreviousChannelExit(boolean isPlayCompleted, LiveTrackInfo lastTrackInfo) {
        Log.d(TAG, "[trackPreviousChannelExit] isPlayCompleted = " + isPlayCompleted + ", lastTrackInfo = " + lastTrackInfo);
        if (lastTrackInfo == null) {
            return;
        }

        // Trigger scene 10 is set only on this switch-driven path, where trackLiveExit uses 9. The
        // stored holder itself is changed, not a copy.
        lastTrackInfo.triggerScene = "10";
        Message msg = workHandler.obtainMessage(TRACK_TYPE_LIVE, IUserAction.USER_ACTION_19, isPlayCompleted ? 1 : 0, lastTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Switch without a channel. getLiveTrackInfo takes the channel from the live activity if it is
     * in front.
     */
    public void trackChannelSwitch(int pa) {
        trackChannelSwitch(pa, null);
    }

    /**
     * pa becomes the new record's trigger scene only. The message itself carries action 1 and PA
     * 0.
     */
    public void trackChannelSwitch(int pa, AbsChannel absChannel) {
        // Read before the new record replaces it, so it still describes the channel being left.
        LiveTrackInfo lastTrackInfo = (LiveTrackInfo) trackInfoMap.get(ITrackKey.LAST_LIVE_TRACK_INFO);
        Log.d(TAG, "[trackChannelSwitch] pa = " + pa + ", absChannel = " + absChannel + ", lastTrackInfo = " + lastTrackInfo);

        LiveTrackInfo channelSwitchTrackInfo = getLiveTrackInfo(IPlayStatus.PLAY_STATUS_0, "" + pa, absChannel);
        // Stored before posting, so the next switch or exit sees this channel as the previous one.
        trackInfoMap.put(ITrackKey.LAST_LIVE_TRACK_INFO, channelSwitchTrackInfo);

        // When the config flag is on, the previous channel's exit is posted first. On the single
        // worker queue its record is therefore committed before the new channel's start.
        if (BusinessConfig.sEnableCollectLiveSwitchChannel_A19) {
            trackPreviousChannelExit(false, lastTrackInfo);
        }

        Message msg = workHandler.obtainMessage(TRACK_TYPE_LIVE, IUserAction.USER_ACTION_1, IUserAction.USER_ACTION_0, channelSwitchTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Builds a live snapshot. When LiveActivity is in front, the channel, EPG event, purchase mode
     * and screen state come from it. Otherwise only the given channel is kept, play mode stays 0,
     * and the screen state comes from the SCREEN_STATUS context value.
     */
    private LiveTrackInfo getLiveTrackInfo(int playStatus, String triggerScene, AbsChannel absChannel) {
        LiveTrackInfo liveTrackInfo = new LiveTrackInfo();
        AbsEPGEvent present = null;
        // Set up front so a channel passed in is kept even when another activity is in front.
        liveTrackInfo.absChannel = absChannel;

        //startTime endTime
        Activity curActivity = StbApp.sApp.getCurrentActivity();
        if (curActivity instanceof LiveActivity) {
            LiveActivity liveActivity = (LiveActivity) curActivity;
            // An explicit channel wins. The station manager's playing channel is used only when
            // none was passed.
            if (liveActivity.getStationManager() != null && absChannel == null) {
                absChannel = liveActivity.getStationManager().getPlayChannel();
            }
            liveTrackInfo.absChannel = absChannel;
            if (absChannel != null) {
                // A purchased channel, with a count above 0, gives play mode 0, otherwise 1. With
                // no channel the field keeps its default 0.
                liveTrackInfo.playMode = absChannel.getIsPurchased() > 0 ? 0 : 1;
            }
            if (absChannel != null && liveActivity.getDataManager() != null && liveActivity.getDataManager().getEpgSource() != null) {
                // The present event is looked up for the resolved channel, and only when the data
                // manager and its EPG source exist. Otherwise the event stays null and both times
                // stay 0.
                present = liveActivity.getDataManager().getEpgSource().getPresentEvent(absChannel);
                liveTrackInfo.absEPGEvent = present;
                // EPG times are milliseconds cut to whole seconds by integer division; for
                // example, 7,200,500 ms becomes 7200. With no present event both times are 0.
                liveTrackInfo.startTime = present != null ? (present.getStartTime() / 1000) : 0;
                liveTrackInfo.endTime = present != null ? (present.getEndTime() / 1000) : 0;

                Log.d(TAG, "[getLiveTrackInfo] startTime = " + liveTrackInfo.startTime + " ,endTime = " + liveTrackInfo.endTime);
            }

            // Inside the live activity the screen state is always 1, which the holder's field
            // comment names full screen.
            liveTrackInfo.screenStatus = IPlayStatus.PLAY_STATUS_1;
        } else {
            liveTrackInfo.screenStatus = getScreenStatus();
        }
        String path = HostActivity.getIdPath("->");
        Log.d(TAG, "[getLiveTrackInfo] "
                + (absChannel != null ? ("channelName = " + absChannel.getChannelName()) : "channel is null")
                + (present != null ? (", eventName = " + present.getName()) : ", present is null")
                + ", path = " + path);

        // These copies fix the context at call time, so changing trackInfoMap afterwards does not
        // alter a record already queued.
        liveTrackInfo.mainScene = "" + trackInfoMap.get(ITrackKey.MAIN_SCENE);
        liveTrackInfo.subScene = "" + trackInfoMap.get(ITrackKey.SUB_SCENE);
        liveTrackInfo.path = HostActivity.getIdPath("->");
        liveTrackInfo.columnId = "" + trackInfoMap.get(ITrackKey.COLUMN_ID);
        liveTrackInfo.subjectId = "" + trackInfoMap.get(ITrackKey.SUBJECT_ID);
        liveTrackInfo.recommend = "" + trackInfoMap.get(ITrackKey.RECOMMEND);
        liveTrackInfo.triggerScene = triggerScene;
        liveTrackInfo.playStatus = playStatus;
        return liveTrackInfo;
    }

    /**
     * Fills the fields shared by live records from the snapshot and from device state. A null
     * channel leaves id, name and number null, and they are still written. The play token is read
     * only from a HomedChannel with a non-empty token.
     */
    protected InfoLive getLiveCommonParams(LiveTrackInfo liveTrackInfo) {
        InfoLive infoLive = ICManager.getInstance(StbApp.sApp).createLive();
        String channelId = null, channelName = null, channelNumber = null, playToken = null;
        AbsChannel absChannel = liveTrackInfo.absChannel;
        if (absChannel != null) {
            channelId = absChannel.getChannelId();
            channelName = absChannel.getChannelName();
            channelNumber = absChannel.getChannelNumber() + "";
        }
        if (absChannel instanceof HomedChannel) {
            HomedChannel homedChannel = (HomedChannel) absChannel;
            if (homedChannel.homedChannel != null && !TextUtils.isEmpty(homedChannel.homedChannel.play_token)) {
                playToken = homedChannel.homedChannel.play_token;
            }
        }
        Log.d(TAG, "[getLiveCommonParams] channelId = " + channelId + ", channelName = " + channelName
                + ", channelNumber = " + channelNumber + ", playToken = " + playToken
                + ", playMode = " + liveTrackInfo.playMode + ", screenStatus = " + liveTrackInfo.screenStatus
                + ", recommend = " + liveTrackInfo.recommend + ", columnId = " + liveTrackInfo.columnId
                + ", subjectId = " + liveTrackInfo.subjectId + ", mainScene = " + liveTrackInfo.mainScene
                + ", subScene = " + liveTrackInfo.subScene + ", path = " + liveTrackInfo.path);

        infoLive.reportOtherData("CI", channelId);
        infoLive.reportOtherData("NA", channelName);
        infoLive.reportOtherData("NO", channelNumber);
        // For the DVB player the protocol is the fixed text dvb. Otherwise it is derived from the
        // current play URL by getProtocol.
        if (HomedDataManager.isDvbPlayer()) {
            infoLive.reportOtherData("P", "dvb");
        } else {
            infoLive.reportOtherData("P", getProtocol(""));
        }
        // IP is 0 in IP mode and 1 otherwise. The time-shift, VOD and start-over records use the
        // same mapping.
        infoLive.reportOtherData("IP", HomedDataManager.isIpMode() ? "0" : "1");
        infoLive.reportOtherData("QN", HomedDataManager.getRegionId());

        //直播独有字段
        if (HomedDataManager.isDvbPlayer()) {
            // Tuning details and the service id are added only for the DVB player. SI falls back
            // to an empty string when the channel id is null.
            infoLive.reportFrequency();
            infoLive.reportSymbolRate();
            infoLive.reportModulation();
            infoLive.reportOtherData("SI", channelId != null ? channelId : "");
            infoLive.reportVideoPID();
            infoLive.reportAudioPID();
        }

        infoLive.reportOtherData("PM", liveTrackInfo.playMode + "");
        // PT is omitted entirely when there is no token.
        if (!TextUtils.isEmpty(playToken)) {
            infoLive.reportOtherData("PT", playToken);
        }
        infoLive.reportOtherData("FS", liveTrackInfo.screenStatus + "");
        infoLive.reportOtherData("RE", liveTrackInfo.recommend);
        // Empty column and subject ids are sent as empty strings; the VOD and start-over records
        // send 0 instead. The text null from an unset context key is not empty, so it is sent as
        // is.
        infoLive.reportOtherData("ID", TextUtils.isEmpty(liveTrackInfo.columnId) ? "" : liveTrackInfo.columnId);
        infoLive.reportOtherData("BI", !TextUtils.isEmpty(liveTrackInfo.subjectId) ? liveTrackInfo.subjectId : "");
        infoLive.reportOtherData("MS", liveTrackInfo.mainScene);
        infoLive.reportOtherData("SS", liveTrackInfo.subScene);
        infoLive.reportOtherData("L", liveTrackInfo.path);
        return infoLive;
    }

    /**
     * A fresh heartbeat record for each report. Each playback report method sets its service code,
     * ids and player status on it before deciding whether to commit it.
     */
    protected InfoHeartBeat getHeartBeatCommonParams() {
        InfoHeartBeat hb = ICManager.getInstance(StbApp.sApp).createInfoHeartBeat();
        hb.reportOtherData("Y", "");
        hb.reportOtherData("Y", "4");
        hb.reportOtherData("PN", "");
        return hb;
    }

    /**
     * Worker-side handler for TRACK_TYPE_LIVE. arg1 is the user action and arg2 the PA value, both
     * sent as decimal text. A message without a LiveTrackInfo is logged and dropped.
     */
    protected void reportLive(Message msg) {
        Log.d(TAG, "[reportLive] arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
        String userAction = String.valueOf(msg.arg1);
        String pa = String.valueOf(msg.arg2);
        if (!(msg.obj instanceof LiveTrackInfo)) {
            Log.d(TAG, "[reportLive] none LiveTrackInfo");
            return;
        }
        LiveTrackInfo liveTrackInfo = (LiveTrackInfo) msg.obj;
        InfoLive infoLive = getLiveCommonParams(liveTrackInfo);//直播公共
        InfoHeartBeat hb = getHeartBeatCommonParams();
        // Service code 1 is used for live; time shift uses 2, start-over 3 and VOD 4.
        hb.reportService(1);//业务

        // Mapped by getPlayerStatus; for example, play status 0, used by every live message, gives
        // 1.
        String status = getPlayerStatus(liveTrackInfo.playStatus);
        if (liveTrackInfo.absChannel != null) {
            // Channel id and name fill the heartbeat's first and third ids only when the snapshot
            // has a channel.
            hb.reportId(liveTrackInfo.absChannel.getChannelId() + "");//心跳
            hb.reportId3(liveTrackInfo.absChannel.getChannelName());//心跳
        }
        // Without an EPG event the second id is still set, to an empty string.
        if (liveTrackInfo.absEPGEvent != null) { //节目信息
            hb.reportId2(liveTrackInfo.absEPGEvent.getEventId());//心跳
        } else {
            hb.reportId2("");//心跳
        }
        hb.reportOtherData("M", status);//心跳

        // S is the raw play status, while the heartbeat's M carries the mapped one.
        infoLive.reportOtherData("S", liveTrackInfo != null ? liveTrackInfo.playStatus + "" : "");//直播
        infoLive.reportOtherData("A", userAction);//直播
        infoLive.reportOtherData("PA", pa);//直播
        // The live record is always committed. The heartbeat is skipped for action 19, so an exit
        // produces only the live record.
        infoLive.commit();
        if (msg.arg1 != IUserAction.USER_ACTION_19) {
            hb.commit();
        }
    }

    /**
     * A from-head start is sent as action 17 and a normal start as 1. No channel is passed, so it
     * comes from the live activity if that is in front.
     */
    public void trackTimeShiftStart(boolean isWatchFromHead, String triggerScene) {
        LiveTrackInfo liveTrackInfo = getLiveTrackInfo(IPlayStatus.PLAY_STATUS_0, triggerScene, null);
        Message msg = workHandler.obtainMessage(TRACK_TYPE_TIME_SHIFT, isWatchFromHead ? IUserAction.USER_ACTION_17 : IUserAction.USER_ACTION_1, IUserAction.USER_ACTION_0, liveTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Exit is action 19 with PA 1 when completed, else 0, so no heartbeat follows.
     */
    public void trackTimeShiftExit(boolean isPlayCompleted, String triggerScene) {
        LiveTrackInfo liveTrackInfo = getLiveTrackInfo(IPlayStatus.PLAY_STATUS_0, triggerScene, null);
        Message msg = workHandler.obtainMessage(TRACK_TYPE_TIME_SHIFT, IUserAction.USER_ACTION_19, isPlayCompleted ? 1 : 0, liveTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Pause uses play status 6 and action 18, and the heartbeat status becomes 2.
     */
    public void trackTimeShiftPause(String triggerScene) {
        LiveTrackInfo liveTrackInfo = getLiveTrackInfo(IPlayStatus.PLAY_STATUS_6, triggerScene, null);
        Message msg = workHandler.obtainMessage(TRACK_TYPE_TIME_SHIFT, IUserAction.USER_ACTION_18, IUserAction.USER_ACTION_0, liveTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Resume uses play status 15 and action 28. getPlayerStatus maps 15 to 0.
     */
    public void trackTimeShiftResume(String triggerScene) {
        LiveTrackInfo liveTrackInfo = getLiveTrackInfo(IPlayStatus.PLAY_STATUS_15, triggerScene, null);
        Message msg = workHandler.obtainMessage(TRACK_TYPE_TIME_SHIFT, IUserAction.USER_ACTION_28, IUserAction.USER_ACTION_0, liveTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * seekTime is cast to int and sent unchanged as PA, so 30000 stays 30000; trackVodSeek divides
     * by 1000.
     */
    public void trackTimeShiftSeek(long seekTime, String triggerScene) {
        LiveTrackInfo liveTrackInfo = getLiveTrackInfo(IPlayStatus.PLAY_STATUS_5, triggerScene, null);
        Message msg = workHandler.obtainMessage(TRACK_TYPE_TIME_SHIFT, IUserAction.USER_ACTION_17, (int)seekTime, liveTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Builds the time-shift record from a live-style snapshot. It always takes the protocol from
     * getProtocol and writes no DVB tuning fields, play mode or play token. It adds the EPG start
     * and end seconds, plus the action and PA passed in.
     */
    protected InfoTimeShift getTimeShiftInfo(LiveTrackInfo liveTrackInfo, String userAction, String PA) {
        InfoTimeShift infoTimeShift = ICManager.getInstance(StbApp.sApp).createTimeShift();
        String channelId = null, channelName = null, channelNumber = null, playToken = null;
        AbsChannel absChannel = liveTrackInfo.absChannel;
        if (absChannel != null) {
            channelId = absChannel.getChannelId();
            channelName = absChannel.getChannelName();
            channelNumber = absChannel.getChannelNumber() + "";
        }
        if (absChannel instanceof HomedChannel) {
            HomedChannel homedChannel = (HomedChannel) absChannel;
            if (homedChannel.homedChannel != null && !TextUtils.isEmpty(homedChannel.homedChannel.play_token)) {
                playToken = homedChannel.homedChannel.play_token;
            }
        }
        Log.d(TAG, "[getTimeShiftInfo] channelId = " + channelId + ", channelName = " + channelName
                + ", channelNumber = " + channelNumber + ", playToken = " + playToken
                + ", playMode = " + liveTrackInfo.playMode + ", screenStatus = " + liveTrackInfo.screenStatus
                + ", recommend = " + liveTrackInfo.recommend + ", columnId = " + liveTrackInfo.columnId
                + ", subjectId = " + liveTrackInfo.subjectId + ", mainScene = " + liveTrackInfo.mainScene
                + ", subScene = " + liveTrackInfo.subScene + ", path = " + liveTrackInfo.path);

        infoTimeShift.reportOtherData("CI", channelId);
        infoTimeShift.reportOtherData("NA", channelName);
        infoTimeShift.reportOtherData("NO", channelNumber);
        infoTimeShift.reportOtherData("P", getProtocol(""));
        infoTimeShift.reportOtherData("IP", HomedDataManager.isIpMode() ? "0" : "1");
        infoTimeShift.reportOtherData("QN", HomedDataManager.getRegionId());

        infoTimeShift.reportOtherData("S", liveTrackInfo != null ? liveTrackInfo.playStatus + "" : "");
        infoTimeShift.reportOtherData("FS", liveTrackInfo.screenStatus + "");
        infoTimeShift.reportOtherData("RE", liveTrackInfo.recommend);
        infoTimeShift.reportOtherData("ID", TextUtils.isEmpty(liveTrackInfo.columnId) ? "" : liveTrackInfo.columnId);
        infoTimeShift.reportOtherData("BI", TextUtils.isEmpty(liveTrackInfo.subjectId) ? "" : liveTrackInfo.subjectId);
        infoTimeShift.reportOtherData("MS", liveTrackInfo.mainScene);
        infoTimeShift.reportOtherData("SS", liveTrackInfo.subScene);
        infoTimeShift.reportOtherData("L", liveTrackInfo.path);
        // Start and end are the whole seconds computed in getLiveTrackInfo, both 0 without a
        // present event.
        infoTimeShift.reportStart_time(liveTrackInfo.startTime + "");
        infoTimeShift.reportEnd_time(liveTrackInfo.endTime + "");
        infoTimeShift.reportOtherData("A", userAction);
        infoTimeShift.reportOtherData("PA", PA);
        return infoTimeShift;
    }

    /**
     * Same flow as reportLive with service code 2. Here the action and PA are written inside
     * getTimeShiftInfo.
     */
    protected void reportTimeShift(Message msg) {
        Log.d(TAG, "[reportTimeShift] arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
        String userAction = String.valueOf(msg.arg1);
        String pa = String.valueOf(msg.arg2);
        if (!(msg.obj instanceof LiveTrackInfo)) {
            Log.d(TAG, "[reportTimeShift] none LiveTrackInfo");
            return;
        }
        LiveTrackInfo liveTrackInfo = (LiveTrackInfo) msg.obj;
        InfoTimeShift infoTimeShift = getTimeShiftInfo(liveTrackInfo, userAction, pa);//直播公共
        InfoHeartBeat hb = getHeartBeatCommonParams();
        hb.reportService(2);//业务

        String status = getPlayerStatus(liveTrackInfo.playStatus);
        if (liveTrackInfo.absChannel != null) {
            hb.reportId(liveTrackInfo.absChannel.getChannelId() + "");//心跳
            hb.reportId3(liveTrackInfo.absChannel.getChannelName());//心跳
        }
        if (liveTrackInfo.absEPGEvent != null) { //节目信息
            hb.reportId2(liveTrackInfo.absEPGEvent.getEventId());//心跳
        } else {
            hb.reportId2("");//心跳
        }

        hb.reportOtherData("M", status);//心跳
        // The record is always committed; the heartbeat is committed only when the action is not
        // 19.
        infoTimeShift.commit();
        if (msg.arg1 != IUserAction.USER_ACTION_19) {
            hb.commit();
        }
    }

    /**
     * isVod picks the message type: true goes to reportVod, false to reportStartOver. obj may be a
     * Video, an Event or anything else; when it is neither, the player activity can supply the
     * item.
     */
    public void trackVodStart(boolean isVod, Object obj, String triggerScene) {
        VodTrackInfo vodTrackInfo = getTrackInfo(isVod, IPlayStatus.PLAY_STATUS_0, triggerScene, obj);
        Message msg = workHandler.obtainMessage(isVod ? TRACK_TYPE_VOD : TRACK_TYPE_LOOK_BACK, IUserAction.USER_ACTION_1, IUserAction.USER_ACTION_0, vodTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Exit uses play status 7, which the heartbeat maps to 0, and PA is 1 when playback completed.
     * Action 19 suppresses the heartbeat.
     */
    public void trackVodExit(boolean isVod, boolean isPlayCompleted, Object obj, String triggerScene) {
        VodTrackInfo vodTrackInfo = getTrackInfo(isVod, IPlayStatus.PLAY_STATUS_7, triggerScene, obj);
        Message msg = workHandler.obtainMessage(isVod ? TRACK_TYPE_VOD : TRACK_TYPE_LOOK_BACK, IUserAction.USER_ACTION_19, isPlayCompleted ? 1 : 0, vodTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Pause uses play status 6, mapped to heartbeat status 2, and action 18.
     */
    public void trackVodPause(boolean isVod, Object obj, String triggerScene) {
        VodTrackInfo vodTrackInfo = getTrackInfo(isVod, IPlayStatus.PLAY_STATUS_6, triggerScene, obj);
        Message msg = workHandler.obtainMessage(isVod ? TRACK_TYPE_VOD : TRACK_TYPE_LOOK_BACK, IUserAction.USER_ACTION_18, IUserAction.USER_ACTION_0, vodTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Resume uses play status 15, mapped to heartbeat status 0, and action 28.
     */
    public void trackVodResume(boolean isVod, Object obj, String triggerScene) {
        VodTrackInfo vodTrackInfo = getTrackInfo(isVod, IPlayStatus.PLAY_STATUS_15, triggerScene, obj);
        Message msg = workHandler.obtainMessage(isVod ? TRACK_TYPE_VOD : TRACK_TYPE_LOOK_BACK, IUserAction.USER_ACTION_28, IUserAction.USER_ACTION_0, vodTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Play status 5, mapped to heartbeat status 0, with action 17.
     */
    public void trackVodSeek(boolean isVod, long seekTime, Object obj, String triggerScene) {
        VodTrackInfo vodTrackInfo = getTrackInfo(isVod, IPlayStatus.PLAY_STATUS_5, triggerScene, obj);
        // The cast binds before the division, so seekTime in milliseconds is cut to int and then
        // to whole seconds; for example, 95,800 becomes 95.
        Message msg = workHandler.obtainMessage(isVod ? TRACK_TYPE_VOD : TRACK_TYPE_LOOK_BACK, IUserAction.USER_ACTION_17, (int) seekTime / 1000, vodTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Action 99 is sent with the window state requested here instead of the one the snapshot
     * derived.
     */
    public void trackVodVideoWindowSwitch(boolean isVod, boolean isSwitchToFullScreen, Object obj, String triggerScene) {
        VodTrackInfo vodTrackInfo = getTrackInfo(isVod, IPlayStatus.PLAY_STATUS_0, triggerScene, obj);
        // Full screen gives 1 and a small window 0.
        vodTrackInfo.screenStatus = isSwitchToFullScreen ? IPlayStatus.PLAY_STATUS_1 : IPlayStatus.PLAY_STATUS_0;
        Message msg = workHandler.obtainMessage(isVod ? TRACK_TYPE_VOD : TRACK_TYPE_LOOK_BACK, IUserAction.USER_ACTION_99, IUserAction.USER_ACTION_0, vodTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Builds a VOD or look-back snapshot, and an item passed as obj takes priority. Inside
     * VideoPlayerActivity a missing item of the kind isVod asks for is taken from the player,
     * along with column, subject and screen state. From MainActivity those values come from
     * trackInfoMap. From any other activity, column, subject and recommend stay null and the
     * screen stays at 1.
     */
    protected VodTrackInfo getTrackInfo(boolean isVod, int playStatus, String triggerScene, Object obj) {
        VodTrackInfo vodTrackInfo = new VodTrackInfo();
        if (obj instanceof Video) {
            vodTrackInfo.vodInfo = (Video) obj;
            // An unpurchased item (0) gives play mode 1 and anything else gives 0; for example,
            // is_purchased 2 gives 0.
            vodTrackInfo.playMode = (vodTrackInfo.vodInfo.is_purchased == 0 ? IPlayStatus.PLAY_STATUS_1 : IPlayStatus.PLAY_STATUS_0);
        } else if (obj instanceof Event) {
            vodTrackInfo.eventInfo = (Event) obj;
            vodTrackInfo.playMode = (vodTrackInfo.eventInfo.is_purchased == 0 ? IPlayStatus.PLAY_STATUS_1 : IPlayStatus.PLAY_STATUS_0);
        }
        vodTrackInfo.mainScene = "" + trackInfoMap.get(ITrackKey.MAIN_SCENE);
        vodTrackInfo.subScene = "" + trackInfoMap.get(ITrackKey.SUB_SCENE);
        vodTrackInfo.path = HostActivity.getIdPath("->");
        vodTrackInfo.triggerScene = triggerScene;
        vodTrackInfo.playStatus = playStatus;

        Activity curActivity = StbApp.sApp.getCurrentActivity();
        if (curActivity instanceof VideoPlayerActivity) {
            VideoPlayerActivity vpa = (VideoPlayerActivity) curActivity;
            // Only the kind matching isVod is looked up in the player. A passed item of the other
            // kind is kept as it is.
            if (isVod && vodTrackInfo.vodInfo == null) {
                vodTrackInfo.vodInfo = vpa.vodInfo;
                if (vpa.vodInfo != null) {
                    // A player item found here recomputes the play mode with the same rule. A null
                    // player item leaves the mode at its default 0.
                    vodTrackInfo.playMode = (vpa.vodInfo.is_purchased == 0 ? IPlayStatus.PLAY_STATUS_1 : IPlayStatus.PLAY_STATUS_0);
                }
            } else if (!isVod && vodTrackInfo.eventInfo == null) {
                vodTrackInfo.eventInfo = vpa.eventInfo;
                if (vpa.eventInfo != null) {
                    vodTrackInfo.playMode = (vpa.eventInfo.is_purchased == 0 ? IPlayStatus.PLAY_STATUS_1 : IPlayStatus.PLAY_STATUS_0);
                }
            }
            // The holder is new, so these checks always pass and the player's label and subject id
            // are used.
            if (TextUtils.isEmpty(vodTrackInfo.columnId)) {
                vodTrackInfo.columnId = vpa.label;
            }
            if (TextUtils.isEmpty(vodTrackInfo.subjectId)) {
                vodTrackInfo.subjectId = vpa._subject_id_;
            }
            // When the details page is in use, playback counts as full screen unless the details
            // UI is the current one. Without it, the state is 1.
            if (vpa.showDetails) {
                boolean isFullScreen = vpa.getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS;
                vodTrackInfo.screenStatus = isFullScreen ? IPlayStatus.PLAY_STATUS_1 : IPlayStatus.PLAY_STATUS_0;
            } else {
                vodTrackInfo.screenStatus = IPlayStatus.PLAY_STATUS_1;
            }
        } else if (curActivity instanceof MainActivity) {
            // Unset keys give the text null here, which the VOD record later sends instead of 0.
            vodTrackInfo.columnId = "" + trackInfoMap.get(ITrackKey.COLUMN_ID);
            vodTrackInfo.subjectId = "" + trackInfoMap.get(ITrackKey.SUBJECT_ID);
            vodTrackInfo.recommend = "" + trackInfoMap.get(ITrackKey.RECOMMEND);
            vodTrackInfo.screenStatus = getScreenStatus();
        }
        return vodTrackInfo;
    }

    /**
     * Writes the VOD record. All item fields stay null without a Video. Series id and name go
     * through concatenation, so a null series name becomes the text null.
     */
    protected InfoVod getVodInfo(VodTrackInfo vodTrackInfo, String userAction, String pa) {
        InfoVod infoVod = ICManager.getInstance(StbApp.sApp).createVod();
        String videoId = null, videoName = null, seriesId = null, seriesName = null, playToken = null;
        if (vodTrackInfo.vodInfo != null) {
            videoId = vodTrackInfo.vodInfo.video_id;
            videoName = vodTrackInfo.vodInfo.video_name;
            seriesId = vodTrackInfo.vodInfo.series_id + "";
            seriesName = vodTrackInfo.vodInfo.series_name + "";
            playToken = vodTrackInfo.vodInfo.play_token;
        }

        Log.d(TAG, "[getVodInfo] videoId = " + videoId + ", videoName = " + videoName
                + ", seriesId = " + seriesId + ", seriesName = " + seriesName + ", playToken = " + playToken
                + ", playMode = " + vodTrackInfo.playMode + ", screenStatus = " + vodTrackInfo.screenStatus
                + ", recommend = " + vodTrackInfo.recommend + ", columnId = " + vodTrackInfo.columnId
                + ", subjectId = " + vodTrackInfo.subjectId + ", mainScene = " + vodTrackInfo.mainScene
                + ", subScene = " + vodTrackInfo.subScene + ", path = " + vodTrackInfo.path);

        infoVod.reportOtherData("VI", videoId); //vod 公有
        infoVod.reportOtherData("NA", videoName);

        infoVod.reportOtherData("SI", seriesId);
        infoVod.reportOtherData("SN", seriesName);
        infoVod.reportOtherData("P", getProtocol(""));
        // CT and IP carry the same mode flag.
        infoVod.reportOtherData("CT", HomedDataManager.isIpMode() ? "0" : "1");
        infoVod.reportOtherData("IP", HomedDataManager.isIpMode() ? "0" : "1");
        infoVod.reportOtherData("QN", HomedDataManager.getRegionId());

        infoVod.reportOtherData("S", vodTrackInfo.playStatus + "");
        infoVod.reportOtherData("A", userAction);
        infoVod.reportOtherData("PA", pa);

        infoVod.reportOtherData("PM", vodTrackInfo.playMode + "");
        // PT is written even when the token is null; the live record omits it.
        infoVod.reportOtherData("PT", playToken);
        infoVod.reportOtherData("FS", vodTrackInfo.screenStatus + "");
        infoVod.reportOtherData("RE", vodTrackInfo.recommend);
        // Empty column or subject ids become 0 here.
        infoVod.reportOtherData("ID", TextUtils.isEmpty(vodTrackInfo.columnId) ? "0" : vodTrackInfo.columnId);
        infoVod.reportOtherData("BI", !TextUtils.isEmpty(vodTrackInfo.subjectId) ? vodTrackInfo.subjectId : "0");
        infoVod.reportOtherData("MS", vodTrackInfo.mainScene);
        infoVod.reportOtherData("SS", vodTrackInfo.subScene);
        infoVod.reportOtherData("L", vodTrackInfo.path);
        return infoVod;
    }

    /**
     * Service code 4. The heartbeat id is the video id when a Video is present and is left unset
     * otherwise. As in the other playback reports, the heartbeat is not committed on exit.
     */
    protected void reportVod(Message msg) {
        Log.d(TAG, "[reportVod] arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
        String userAction = String.valueOf(msg.arg1);
        String pa = String.valueOf(msg.arg2);
        if (!(msg.obj instanceof VodTrackInfo)) {
            Log.d(TAG, "[reportVod] none VodTrackInfo");
            return;
        }
        VodTrackInfo vodTrackInfo = (VodTrackInfo) msg.obj;
        InfoVod infoVod = getVodInfo(vodTrackInfo, userAction, pa);
        InfoHeartBeat hb = getHeartBeatCommonParams();
        hb.reportService(4);//业务

        String status = getPlayerStatus(vodTrackInfo.playStatus);
        if (vodTrackInfo.vodInfo != null) {
            hb.reportId(vodTrackInfo.vodInfo.video_id);//心跳
        }
        hb.reportOtherData("M", status);//心跳
        infoVod.commit();
        if (msg.arg1 != IUserAction.USER_ACTION_19) {
            hb.commit();
        }
    }

    /**
     * Look-back record built from an Event. Event id, name, channel id and the start and end times
     * are copied as text, and all stay null when there is no event.
     */
    protected InfoStartOver getStartOverInfo(VodTrackInfo vodTrackInfo, String userAction, String pa) {
        InfoStartOver infoStartOver = ICManager.getInstance(StbApp.sApp).createStartOver();
        String eventId = null, eventName = null, channelId = null, startTime = null, endTime = null, playToken = null;
        if (vodTrackInfo.eventInfo != null) {
            eventId = vodTrackInfo.eventInfo.event_id + "";
            eventName = vodTrackInfo.eventInfo.event_name;
            channelId = vodTrackInfo.eventInfo.chnl_id + "";
            startTime = vodTrackInfo.eventInfo.start_time + "";
            endTime = vodTrackInfo.eventInfo.end_time + "";
            playToken = vodTrackInfo.eventInfo.play_token;
        }

        Log.d(TAG, "[getStartOverInfo] eventId = " + eventId + ", eventName = " + eventName
                + ", channelId = " + channelId + ", startTime = " + startTime + ", endTime = " + endTime + ", playToken = " + playToken
                + ", playMode = " + vodTrackInfo.playMode + ", screenStatus = " + vodTrackInfo.screenStatus
                + ", recommend = " + vodTrackInfo.recommend + ", columnId = " + vodTrackInfo.columnId
                + ", subjectId = " + vodTrackInfo.subjectId + ", mainScene = " + vodTrackInfo.mainScene
                + ", subScene = " + vodTrackInfo.subScene + ", path = " + vodTrackInfo.path);

        infoStartOver.reportOtherData("EI", eventId);//回看独有
        infoStartOver.reportOtherData("EN", eventName);//回看独有
        infoStartOver.reportOtherData("CI", channelId); //回看独有
        infoStartOver.reportOtherData("ST", startTime);//回看独有
        infoStartOver.reportOtherData("ET", endTime);//回看独有

        infoStartOver.reportOtherData("P", getProtocol(""));
        infoStartOver.reportOtherData("IP", HomedDataManager.isIpMode() ? "0" : "1");
        infoStartOver.reportOtherData("QN", HomedDataManager.getRegionId());

        infoStartOver.reportOtherData("S", vodTrackInfo.playStatus + "");
        infoStartOver.reportOtherData("A", userAction);
        infoStartOver.reportOtherData("PA", pa);

        infoStartOver.reportOtherData("PM", vodTrackInfo.playMode + "");
        // Like the VOD record, PT is written even when null, and empty column or subject ids
        // become 0.
        infoStartOver.reportOtherData("PT", playToken);
        infoStartOver.reportOtherData("FS", vodTrackInfo.screenStatus + "");
        infoStartOver.reportOtherData("RE", vodTrackInfo.recommend);
        infoStartOver.reportOtherData("ID", TextUtils.isEmpty(vodTrackInfo.columnId) ? "0" : vodTrackInfo.columnId);
        infoStartOver.reportOtherData("BI", !TextUtils.isEmpty(vodTrackInfo.subjectId) ? vodTrackInfo.subjectId : "0");
        infoStartOver.reportOtherData("MS", vodTrackInfo.mainScene);
        infoStartOver.reportOtherData("SS", vodTrackInfo.subScene);
        infoStartOver.reportOtherData("L", vodTrackInfo.path);
        return infoStartOver;
    }

    /**
     * Service code 3. The heartbeat id is the event id when an Event is present.
     */
    protected void reportStartOver(Message msg) {
        Log.d(TAG, "[reportStartOver] arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
        String userAction = String.valueOf(msg.arg1);
        String pa = String.valueOf(msg.arg2);
        if (!(msg.obj instanceof VodTrackInfo)) {
            Log.d(TAG, "[reportStartOver] none VodTrackInfo");
            return;
        }
        VodTrackInfo vodTrackInfo = (VodTrackInfo) msg.obj;
        InfoStartOver infoStartOver = getStartOverInfo(vodTrackInfo, userAction, pa);
        InfoHeartBeat hb = getHeartBeatCommonParams();
        hb.reportService(3);//业务

        String status = getPlayerStatus(vodTrackInfo.playStatus);
        if (vodTrackInfo.eventInfo != null) {
            hb.reportId(vodTrackInfo.eventInfo.event_id);//心跳
        }
        hb.reportOtherData("M", status);//心跳
        infoStartOver.commit();
        if (msg.arg1 != IUserAction.USER_ACTION_19) {
            hb.commit();
        }
    }

    /**
     * Posts an ad holder. Its action becomes arg1 and the PA slot is always 0.
     */
    public void trackAd(AdTrackInfo adTrackInfo) {
        Message msg = workHandler.obtainMessage(TRACK_TYPE_AD, adTrackInfo.action, 0, adTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * Holder for an ad from an AdListResp item, carrying media, column, channel and elapsed time.
     * Scene values are read from trackInfoMap and the path from HostActivity.
     */
    public AdTrackInfo getVideoAdTrackInfo(int action, AdListResp.AdItem adItem, String mediaId, String columnId, String channelId, long elapsedTime, String adContent, String jumpUrl, String isDefault, String adType) {
        AdTrackInfo adTrackInfo = new AdTrackInfo();
        adTrackInfo.action = action;
        adTrackInfo.videoAdItem = adItem;
        adTrackInfo.mediaId = mediaId;
        adTrackInfo.columnId = columnId;
        adTrackInfo.channelId = channelId;
        adTrackInfo.elapsedTime = elapsedTime;
        adTrackInfo.adContent = adContent;
        adTrackInfo.jumpUrl = jumpUrl;
        adTrackInfo.isDefault = isDefault;
        adTrackInfo.adType = adType;
        adTrackInfo.mainScene = "" + trackInfoMap.get(ITrackKey.MAIN_SCENE);
        adTrackInfo.subScene = "" + trackInfoMap.get(ITrackKey.SUB_SCENE);
        adTrackInfo.path = HostActivity.getIdPath("->");
        return adTrackInfo;
    }

    /**
     * Holder for a ListAd. Media id, column id and area code stay null and elapsed time stays 0,
     * so getAdInfo skips AI, CA and AC and sends T as 0.
     */
    public AdTrackInfo getAdTrackInfo(int action, ListAd adItem, String channelId, String adContent, String jumpUrl, String isDefault, String adType) {
        AdTrackInfo adTrackInfo = new AdTrackInfo();
        adTrackInfo.action = action;
        adTrackInfo.adItem = adItem;
        adTrackInfo.channelId = channelId;
        adTrackInfo.adContent = adContent;
        adTrackInfo.jumpUrl = jumpUrl;
        adTrackInfo.isDefault = isDefault;
        adTrackInfo.adType = adType;
        adTrackInfo.mainScene = "" + trackInfoMap.get(ITrackKey.MAIN_SCENE);
        adTrackInfo.subScene = "" + trackInfoMap.get(ITrackKey.SUB_SCENE);
        adTrackInfo.path = HostActivity.getIdPath("->");
        return adTrackInfo;
    }

    /**
     * A video ad item wins over a list ad, and only the video item supplies an insert time.
     * Optional keys are written only when non-empty. F, AD, A, PA, T and the scene fields are
     * always written, even when null.
     */
    protected InfoAd getAdInfo(AdTrackInfo adTrackInfo, String userAction, String pa) {
        InfoAd infoAd = ICManager.getInstance(StbApp.sApp).creatInfoAd();
        String adId = null, insertTime = null, adSlotId = null;
        if (adTrackInfo.videoAdItem != null) {
            adId = adTrackInfo.videoAdItem.adid;
            // The insert time goes through concatenation, so it is never empty and TO is written
            // whenever a video item is present.
            insertTime = adTrackInfo.videoAdItem.insert_time + "";
            adSlotId = adTrackInfo.videoAdItem.adsoltid;
        } else if (adTrackInfo.adItem != null) {
            adId = adTrackInfo.adItem.adid;
            adSlotId = adTrackInfo.adItem.adsoltid;
        }
        Log.d(TAG, "[getAdInfo] adId = " + adId + ", insertTime = " + insertTime + ", adType = " + adTrackInfo.adType + ", adSlotId = " + adSlotId
                + ", adContent = " + adTrackInfo.adContent + ", isDefault = " + adTrackInfo.isDefault + ", mediaId = " + adTrackInfo.mediaId
                + ", channelId = " + adTrackInfo.channelId + ", elapsedTime = " + adTrackInfo.elapsedTime + ", areaCode = " + adTrackInfo.areaCode
                + ", columnId = " + adTrackInfo.columnId + ", jumpUrl = " + adTrackInfo.jumpUrl
                + ", mainScene = " + adTrackInfo.mainScene + ", subScene = " + adTrackInfo.subScene + ", path = " + adTrackInfo.path);

        if (!TextUtils.isEmpty(adSlotId)) {
            infoAd.reportOtherData("S", adSlotId);
        }
        infoAd.reportOtherData("F", adTrackInfo.adType);
        infoAd.reportOtherData("AD", adId);
        if (!TextUtils.isEmpty(adTrackInfo.adContent)) {
            infoAd.reportOtherData("C", adTrackInfo.adContent);
        }
        if (!TextUtils.isEmpty(adTrackInfo.isDefault)) {
            infoAd.reportOtherData("DF", adTrackInfo.isDefault);
        }
        if (!TextUtils.isEmpty(insertTime)) {
            infoAd.reportOtherData("TO", insertTime);
        }
        if (!TextUtils.isEmpty(adTrackInfo.mediaId)) {
            infoAd.reportOtherData("AI", adTrackInfo.mediaId);
        }
        if (!TextUtils.isEmpty(adTrackInfo.columnId)) {
            infoAd.reportOtherData("CA", adTrackInfo.columnId);
        }
        if (!TextUtils.isEmpty(adTrackInfo.channelId)) {
            infoAd.reportOtherData("CH", adTrackInfo.channelId);
        }
        if (!TextUtils.isEmpty(adTrackInfo.areaCode)) {
            infoAd.reportOtherData("AC", adTrackInfo.areaCode);
        }
        infoAd.reportOtherData("A", userAction);
        infoAd.reportOtherData("PA", pa);
        infoAd.reportOtherData("T", adTrackInfo.elapsedTime + "");

        if (!TextUtils.isEmpty(adTrackInfo.jumpUrl)) {
            infoAd.reportOtherData("J", adTrackInfo.jumpUrl);
        }
        infoAd.reportOtherData("MS", adTrackInfo.mainScene);
        infoAd.reportOtherData("SS", adTrackInfo.subScene);
        infoAd.reportOtherData("L", adTrackInfo.path);
        return infoAd;
    }

    /**
     * Ads have no heartbeat; the record is committed directly.
     */
    protected void reportAd(Message msg) {
        Log.d(TAG, "[reportAd] arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
        String userAction = String.valueOf(msg.arg1);
        String pa = String.valueOf(msg.arg2);
        if (!(msg.obj instanceof AdTrackInfo)) {
            Log.d(TAG, "[reportAd] none AdTrackInfo");
            return;
        }
        AdTrackInfo adTrackInfo = (AdTrackInfo) msg.obj;
        InfoAd infoAd = getAdInfo(adTrackInfo, userAction, pa);
        infoAd.commit();
    }

    /**
     * Search messages carry no action or PA; the holder holds everything.
     */
    public void trackSearch(SearchTrackInfo searchTrackInfo) {
        Message msg = workHandler.obtainMessage(TRACK_TYPE_SEARCH, searchTrackInfo);
        workHandler.sendMessage(msg);
    }

    /**
     * The scene fields are fixed values for search instead of being read from trackInfoMap. Series
     * id and name are set only for content type 2. With no data, content id and series fields stay
     * null and content type stays 0.
     */
    public SearchTrackInfo getSearchTrackInfo(String searchType, String type, String keyword, String columnId, int areaCode, Program data) {
        SearchTrackInfo searchTrackInfo = new SearchTrackInfo();
        searchTrackInfo.searchType = searchType;
        searchTrackInfo.type = type;
        searchTrackInfo.keyword = keyword;
        searchTrackInfo.columnId = columnId;
        searchTrackInfo.areaCode = areaCode;
        if (data != null) {
            searchTrackInfo.contentId = data.id + "";
            searchTrackInfo.contentType = data.type;
            if (data.type == IContentType.CONTENT_TYPE_2) {
                searchTrackInfo.seriesId = "" + data.series_id;
                searchTrackInfo.seriesName = data.name;
            }
        }
        searchTrackInfo.mainScene = "MS006";
        searchTrackInfo.subScene = "SS200";
        searchTrackInfo.path = HostActivity.getIdPath("->");
        return searchTrackInfo;
    }

    /**
     * SI, SN and CI are optional. A is the numeric area code as text, and CT is the content type,
     * 0 when no data was given.
     */
    protected InfoSearch getSearchInfo(SearchTrackInfo searchTrackInfo) {
        InfoSearch infoSearch = ICManager.getInstance(StbApp.sApp).createSearch();
        Log.d(TAG, "[getSearchInfo] searchType = " + searchTrackInfo.searchType + ", type = " + searchTrackInfo.type
                + ", keyword = " + searchTrackInfo.keyword + ", seriesId = " + searchTrackInfo.seriesId + ", contentType = " + searchTrackInfo.contentType + ", seriesName = " + searchTrackInfo.seriesName
                + ", areaCode = " + searchTrackInfo.areaCode + ", columnId = " + searchTrackInfo.columnId + ", contentId = " + searchTrackInfo.contentId
                + ", mainScene = " + searchTrackInfo.mainScene + ", subScene = " + searchTrackInfo.subScene + ", path = " + searchTrackInfo.path);
        infoSearch.reportOtherData("ST", searchTrackInfo.searchType);
        infoSearch.reportOtherData("TY", searchTrackInfo.type);
        infoSearch.reportOtherData("K", searchTrackInfo.keyword);
        if (!TextUtils.isEmpty(searchTrackInfo.seriesId)) {
            infoSearch.reportOtherData("SI", searchTrackInfo.seriesId);
        }
        if (!TextUtils.isEmpty(searchTrackInfo.seriesName)) {
            infoSearch.reportOtherData("SN", searchTrackInfo.seriesName);
        }
        infoSearch.reportOtherData("ID", searchTrackInfo.columnId);
        infoSearch.reportOtherData("A", "" + searchTrackInfo.areaCode);
        infoSearch.reportOtherData("CT", "" + searchTrackInfo.contentType);
        if (!TextUtils.isEmpty(searchTrackInfo.contentId)) {
            infoSearch.reportOtherData("CI", searchTrackInfo.contentId);
        }

        infoSearch.reportOtherData("MS", searchTrackInfo.mainScene);
        infoSearch.reportOtherData("SS", searchTrackInfo.subScene);
        infoSearch.reportOtherData("L", searchTrackInfo.path);
        return infoSearch;
    }

    protected void reportSearch(Message msg) {
        Log.d(TAG, "[reportSearch] arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
        if (!(msg.obj instanceof SearchTrackInfo)) {
            Log.d(TAG, "[reportSearch] none SearchTrackInfo");
            return;
        }
        SearchTrackInfo searchTrackInfo = (SearchTrackInfo) msg.obj;
        InfoSearch infoSearch = getSearchInfo(searchTrackInfo);
        infoSearch.commit();
    }

    public void trackBind(BindTrackInfo bindTrackInfo) {
        Message msg = workHandler.obtainMessage(TRACK_TYPE_BIND, bindTrackInfo);
        workHandler.sendMessage(msg);
    }

    public BindTrackInfo getBindTrackInfo(String action, String result, String bindType, String bindId, String accountType, String accountId) {
        BindTrackInfo bindTrackInfo = new BindTrackInfo();
        bindTrackInfo.action = action;
        bindTrackInfo.result = result;
        bindTrackInfo.bindType = bindType;
        bindTrackInfo.bindId = bindId;
        bindTrackInfo.accountType = accountType;
        bindTrackInfo.accountId = accountId;
        return bindTrackInfo;
    }

    /**
     * A, RE, B and BD are always written; account type and id are written only when non-empty.
     */
    protected InfoAccountBinding getBindInfo(BindTrackInfo bindTrackInfo) {
        InfoAccountBinding infoAccountBinding = ICManager.getInstance(StbApp.sApp).createInfoAccountBinding();
        Log.d(TAG, "[getBindInfo] action = " + bindTrackInfo.action + ", result = " + bindTrackInfo.result
                + ", bindType = " + bindTrackInfo.bindType + ", bindId = " + bindTrackInfo.bindId
                + ", accountType = " + bindTrackInfo.accountType + ", accountId = " + bindTrackInfo.accountId);
        infoAccountBinding.reportOtherData("A", bindTrackInfo.action);
        infoAccountBinding.reportOtherData("RE", bindTrackInfo.result);
        infoAccountBinding.reportOtherData("B", bindTrackInfo.bindType);
        infoAccountBinding.reportOtherData("BD", bindTrackInfo.bindId);
        if (!TextUtils.isEmpty(bindTrackInfo.accountType)) {
            infoAccountBinding.reportOtherData("AT", bindTrackInfo.accountType);
        }
        if (!TextUtils.isEmpty(bindTrackInfo.accountId)) {
            infoAccountBinding.reportOtherData("AD", bindTrackInfo.accountId);
        }
        return infoAccountBinding;
    }

    protected void reportBind(Message msg) {
        Log.d(TAG, "[reportBind] arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
        if (!(msg.obj instanceof BindTrackInfo)) {
            Log.d(TAG, "[reportBind] none BindTrackInfo");
            return;
        }
        BindTrackInfo bindTrackInfo = (BindTrackInfo) msg.obj;
        InfoAccountBinding infoAccountBinding = getBindInfo(bindTrackInfo);
        infoAccountBinding.commit();
    }

    public void trackRegister(RegisterTrackInfo registerTrackInfo) {
        Message msg = workHandler.obtainMessage(TRACK_TYPE_REGISTER, registerTrackInfo);
        workHandler.sendMessage(msg);
    }

    public RegisterTrackInfo getRegisterTrackInfo(String register, String resultCode, String accountType, String guestId, String promotionCode, String mobilePhone, String nickName, String channel, String manufacture) {
        RegisterTrackInfo registerTrackInfo = new RegisterTrackInfo();
        registerTrackInfo.register = register;
        registerTrackInfo.resultCode = resultCode;
        registerTrackInfo.accountType = accountType;
        registerTrackInfo.guestId = guestId;
        registerTrackInfo.promotionCode = promotionCode;
        registerTrackInfo.mobilePhone = mobilePhone;
        registerTrackInfo.nickName = nickName;
        registerTrackInfo.channel = channel;
        registerTrackInfo.manufacture = manufacture;
        return registerTrackInfo;
    }

    /**
     * R, GID and CH are always written; the rest only when non-empty.
     */
    protected InfoAppRegister getAppRegisterInfo(RegisterTrackInfo registerTrackInfo) {
        InfoAppRegister infoAppRegister = ICManager.getInstance(StbApp.sApp).createInfoAppRegister();
        Log.d(TAG, "[getAppRegisterInfo] register = " + registerTrackInfo.register + ", resultCode = " + registerTrackInfo.resultCode
                + ", accountType = " + registerTrackInfo.accountType + ", guestId = " + registerTrackInfo.guestId
                + ", promotionCode = " + registerTrackInfo.promotionCode + ", mobilePhone = " + registerTrackInfo.mobilePhone
                + ", nickName = " + registerTrackInfo.nickName + ", channel = " + registerTrackInfo.channel
                + ", manufacture = " + registerTrackInfo.manufacture);
        infoAppRegister.reportOtherData("R", registerTrackInfo.register);
        if (!TextUtils.isEmpty(registerTrackInfo.resultCode)) {
            infoAppRegister.reportOtherData("RC", registerTrackInfo.resultCode);
        }
        if (!TextUtils.isEmpty(registerTrackInfo.accountType)) {
            infoAppRegister.reportOtherData("AT", registerTrackInfo.accountType);
        }
        infoAppRegister.reportOtherData("GID", registerTrackInfo.guestId);
        if (!TextUtils.isEmpty(registerTrackInfo.promotionCode)) {
            infoAppRegister.reportOtherData("C", registerTrackInfo.promotionCode);
        }
        if (!TextUtils.isEmpty(registerTrackInfo.mobilePhone)) {
            infoAppRegister.reportOtherData("M", registerTrackInfo.mobilePhone);
        }
        if (!TextUtils.isEmpty(registerTrackInfo.nickName)) {
            infoAppRegister.reportOtherData("N", registerTrackInfo.nickName);
        }
        infoAppRegister.reportOtherData("CH", registerTrackInfo.channel);
        if (!TextUtils.isEmpty(registerTrackInfo.manufacture)) {
            infoAppRegister.reportOtherData("MA", registerTrackInfo.manufacture);
        }
        return infoAppRegister;
    }

    protected void reportRegister(Message msg) {
        Log.d(TAG, "[reportRegister] arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
        if (!(msg.obj instanceof RegisterTrackInfo)) {
            Log.d(TAG, "[reportRegister] none RegisterTrackInfo");
            return;
        }
        RegisterTrackInfo registerTrackInfo = (RegisterTrackInfo) msg.obj;
        InfoAppRegister infoAppRegister = getAppRegisterInfo(registerTrackInfo);
        infoAppRegister.commit();
    }

    public void trackAppUpdate(AppUpdateTrackInfo appUpdateTrackInfo) {
        Message msg = workHandler.obtainMessage(TRACK_TYPE_APP_UPDATE, appUpdateTrackInfo);
        workHandler.sendMessage(msg);
    }

    public AppUpdateTrackInfo getAppUpdateTrackInfo(String installCnt, String appId, String appName, String appVersion, String packageName, String terminalType, String appUrl, String channel, String manufacture) {
        AppUpdateTrackInfo registerTrackInfo = new AppUpdateTrackInfo();
        registerTrackInfo.installCnt = installCnt;
        registerTrackInfo.appId = appId;
        registerTrackInfo.appName = appName;
        registerTrackInfo.appVersion = appVersion;
        registerTrackInfo.packageName = packageName;
        registerTrackInfo.terminalType = terminalType;
        registerTrackInfo.appUrl = appUrl;
        registerTrackInfo.channel = channel;
        registerTrackInfo.manufacture = manufacture;
        return registerTrackInfo;
    }

    /**
     * The record is built with new rather than obtained from ICManager. IC, AI, AP, AV and TT are
     * always written; PN, AL, DL and MA only when non-empty.
     */
    protected InfoHome getAppUpdateInfo(AppUpdateTrackInfo appUpdateTrackInfo) {
        InfoHome infoHome = new InfoHome();
        Log.d(TAG, "[getAppUpdateInfo] installCnt = " + appUpdateTrackInfo.installCnt + ", appId = " + appUpdateTrackInfo.appId
                + ", appName = " + appUpdateTrackInfo.appName + ", appVersion = " + appUpdateTrackInfo.appVersion
                + ", packageName = " + appUpdateTrackInfo.packageName + ", terminalType = " + appUpdateTrackInfo.terminalType
                + ", appUrl = " + appUpdateTrackInfo.appUrl + ", channel = " + appUpdateTrackInfo.channel
                + ", manufacture = " + appUpdateTrackInfo.manufacture);
        infoHome.reportOtherData("IC", appUpdateTrackInfo.installCnt);
        infoHome.reportOtherData("AI", appUpdateTrackInfo.appId);
        infoHome.reportOtherData("AP", appUpdateTrackInfo.appName);
        infoHome.reportOtherData("AV", appUpdateTrackInfo.appVersion);
        if (!TextUtils.isEmpty(appUpdateTrackInfo.packageName)) {
            infoHome.reportOtherData("PN", appUpdateTrackInfo.packageName);
        }
        infoHome.reportOtherData("TT", appUpdateTrackInfo.terminalType);
        if (!TextUtils.isEmpty(appUpdateTrackInfo.appUrl)) {
            infoHome.reportOtherData("AL", appUpdateTrackInfo.appUrl);
        }
        if (!TextUtils.isEmpty(appUpdateTrackInfo.channel)) {
            infoHome.reportOtherData("DL", appUpdateTrackInfo.channel);
        }
        if (!TextUtils.isEmpty(appUpdateTrackInfo.manufacture)) {
            infoHome.reportOtherData("MA", appUpdateTrackInfo.manufacture);
        }
        return infoHome;
    }

    protected void reportAppUpdate(Message msg) {
        Log.d(TAG, "[reportAppUpdate] arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
        if (!(msg.obj instanceof AppUpdateTrackInfo)) {
            Log.d(TAG, "[reportAppUpdate] none AppUpdateTrackInfo");
            return;
        }
        AppUpdateTrackInfo appUpdateTrackInfo = (AppUpdateTrackInfo) msg.obj;
        InfoHome infoHome = getAppUpdateInfo(appUpdateTrackInfo);
        infoHome.commit();
    }

    /**
     * Page holders are posted as they are, with no arg values.
     */
    public void trackPage(PageTrackInfo pageTrackInfo) {
        Message msg = workHandler.obtainMessage(TRACK_TYPE_PAGE, pageTrackInfo);
        workHandler.sendMessage(msg);
    }

    public static class AppUpdateTrackInfo extends BaseTrackInfo {
        public String installCnt; //应用安装次数--
        public String appId; //应用id--
        public String appName; //应用名称--
        public String appVersion; //应用版本--
        public String packageName; //应用所属厂商包名
        public String terminalType; //终端类型--
        public String appUrl; //应用下载升级路径
        public String channel; //应用下载渠道
        public String manufacture; //数据来源厂商
    }

    /**
     * Holder for a page-visit record. program keeps the raw data object, while the element fields
     * are derived from it in getPageTrackInfo.
     */
    public static class PageTrackInfo extends BaseTrackInfo {
        public String type; //页面类型
        public String indexColumn; //列序号
        public String indexLine; //行序号
        public String elementType; //内容类型
        public String elementId; //内容ID
        public String elementName; //内容名称
        public String url; //URL
        public Object program; //节目/内容
        public String bizPage; //页面来源
        public String pageType;
        public String terminalType; //终端类型
    }

    /**
     * Derives the element type, id, name, recommend and subject from data. A Program gives its own
     * type and id. ProgramType and MenuEntry are reported as content type 1001 with recommend and
     * subject 0. Other or null data leaves the element fields null. The row index is fixed at 0
     * and the terminal type at 2. The scene values come from the arguments, not from trackInfoMap.
     */
    public PageTrackInfo getPageTrackInfo(String type, String indexColumn, String columnId, String bizPage,
                                          String pageType, String url, Object data, String mainScene, String subScene) {
        PageTrackInfo pageTrackInfo = new PageTrackInfo();
        pageTrackInfo.type = type;
        pageTrackInfo.indexColumn = indexColumn;
        pageTrackInfo.indexLine = "0";
        pageTrackInfo.url = url;
        pageTrackInfo.program = data;
        if (data instanceof Program) {
            Program program = (Program) data;
            Log.d(TAG, "[getPageTrackInfo] type = " + program.type + ", id = " + program.id
                    + ", name = " + program.name + ", datafrom = " + program.datafrom + ", _subject_id_ = " + program._subject_id_);
            pageTrackInfo.elementType = program.type +"";
            pageTrackInfo.elementId = program.id +"";
            pageTrackInfo.elementName = program.name;
            if (program instanceof SpecialAction) {
                SpecialAction dataItem = (SpecialAction) program;
                // A special action takes its recommend value from its block item's data source, or
                // 0 when there is no block item. Other programs use datafrom, or 0 when that is
                // empty.
                pageTrackInfo.recommend = (dataItem._blockItem == null ? "0" : dataItem._blockItem.datasource);
                Log.d(TAG, "[getPageTrackInfo] "
                        + (dataItem._blockItem == null ? "_blockItem is null" : ("datasource = " + dataItem._blockItem.datasource)));
            } else {
                pageTrackInfo.recommend = TextUtils.isEmpty(program.datafrom) ? "0" : program.datafrom;
            }
            // An empty subject id becomes 0, so every branch leaves subjectId non-empty.
            pageTrackInfo.subjectId = !TextUtils.isEmpty(program._subject_id_) ? program._subject_id_ : "0";
        } else if (data instanceof ProgramType) {
            ProgramType programType = (ProgramType) data;
            pageTrackInfo.elementType = IContentType.CONTENT_TYPE_1001+"";
            pageTrackInfo.elementId = programType.id +"";
            pageTrackInfo.elementName = programType.name;
            pageTrackInfo.recommend ="0";
            pageTrackInfo.subjectId = "0";
        } else if (data instanceof MenuEntry) {
            MenuEntry entry = (MenuEntry) data;
            pageTrackInfo.elementType = IContentType.CONTENT_TYPE_1001+"";
            pageTrackInfo.elementId = entry.id +"";
            pageTrackInfo.elementName = entry.name;
            pageTrackInfo.recommend ="0";
            pageTrackInfo.subjectId = "0";
        } else {
            pageTrackInfo.recommend ="0";
            pageTrackInfo.subjectId = "0";
            Log.d(TAG, "[getPageTrackInfo] program is null");
        }
        pageTrackInfo.columnId = columnId;
        pageTrackInfo.bizPage = bizPage;
        pageTrackInfo.pageType = pageType;
        pageTrackInfo.terminalType = "2";

        pageTrackInfo.mainScene = mainScene;
        pageTrackInfo.subScene = subScene;
        pageTrackInfo.path = HostActivity.getIdPath("->");
        return pageTrackInfo;
    }

    /**
     * Uses reportOther with the keys as written, some holding a vertical bar. BP, PT and TT are
     * optional, and every other key is written even when null.
     */
    protected InfoPage getPageInfo(PageTrackInfo pageTrackInfo) {
        InfoPage infoPage = new InfoPage();
        Log.d(TAG, "[getPageInfo] type = " + pageTrackInfo.type + ", path = " + pageTrackInfo.path
                + ", indexColumn = " + pageTrackInfo.indexColumn + ", indexLine = " + pageTrackInfo.indexLine
                + ", elementType = " + pageTrackInfo.elementType + ", elementId = " + pageTrackInfo.elementId
                + ", elementName = " + pageTrackInfo.elementName + ", url = " + pageTrackInfo.url
                + ", recommend = " + pageTrackInfo.recommend + ", subjectId = " + pageTrackInfo.subjectId
                + ", columnId = " + pageTrackInfo.columnId + ", bizPage = " + pageTrackInfo.bizPage
                + ", pageType = " + pageTrackInfo.pageType + ", terminalType = " + pageTrackInfo.terminalType
                + ", mainScene = " + pageTrackInfo.mainScene + ", subScene = " + pageTrackInfo.subScene);
        infoPage.reportOther("TY", pageTrackInfo.type);
        infoPage.reportOther("IN|LI", pageTrackInfo.indexColumn);
        infoPage.reportOther("IL|BL", pageTrackInfo.indexLine);
        infoPage.reportOther("MT", pageTrackInfo.elementType);
        infoPage.reportOther("EI|PI", pageTrackInfo.elementId);
        infoPage.reportOther("EN", pageTrackInfo.elementName);
        infoPage.reportOther("U", pageTrackInfo.url);
        infoPage.reportOther("R", pageTrackInfo.recommend);
        infoPage.reportOther("BI", pageTrackInfo.subjectId);
        infoPage.reportOther("ID", pageTrackInfo.columnId);
        if (!TextUtils.isEmpty(pageTrackInfo.bizPage)) {
            infoPage.reportOther("BP", pageTrackInfo.bizPage);
        }
        if (!TextUtils.isEmpty(pageTrackInfo.pageType)) {
            infoPage.reportOther("PT", pageTrackInfo.pageType);
        }
        if (!TextUtils.isEmpty(pageTrackInfo.terminalType)) {
            infoPage.reportOther("TT", pageTrackInfo.terminalType);
        }
        infoPage.reportOther("MS", pageTrackInfo.mainScene);
        infoPage.reportOther("SS", pageTrackInfo.subScene);
        infoPage.reportOther("L", pageTrackInfo.path);
        return infoPage;
    }

    protected void reportPage(Message msg) {
        Log.d(TAG, "[reportPage] arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
        if (!(msg.obj instanceof PageTrackInfo)) {
            Log.d(TAG, "[reportPage] none PageTrackInfo");
            return;
        }
        PageTrackInfo pageTrackInfo = (PageTrackInfo) msg.obj;
        InfoPage infoPage = getPageInfo(pageTrackInfo);
        infoPage.commit();
    }

    /**
     * Message-popup holders are posted as they are, with no arg values.
     */
    public void trackMessage(MessageTrackInfo messageTrackInfo) {
        Message msg = workHandler.obtainMessage(TRACK_TYPE_MESSAGE, messageTrackInfo);
        workHandler.sendMessage(msg);
    }

    public static class MessageTrackInfo extends BaseTrackInfo {
        public String type; //消息类型
        public String messageId; //消息ID
        public String taskId; //最近一次群推任务ID
        public String taskType; //最近一次群推任务类型
        public String topicId;
        public String pushId; //推送ID
        public String pushType; //推送类型
        public String groupId; //群组ID
        public String displayDuration; //显示总时长(s)
    }

    public MessageTrackInfo getMessageTrackInfo(String type, String messageId, String taskId, String taskType, String topicId, String pushId, String pushType, String groupId, String displayDuration) {
        MessageTrackInfo messageTrackInfo = new MessageTrackInfo();
        messageTrackInfo.type = type;
        messageTrackInfo.messageId = messageId;
        messageTrackInfo.taskId = taskId;
        messageTrackInfo.taskType = taskType;
        messageTrackInfo.topicId = topicId;
        messageTrackInfo.pushId = pushId;
        messageTrackInfo.pushType = pushType;
        messageTrackInfo.groupId = groupId;
        messageTrackInfo.displayDuration = displayDuration;
        return messageTrackInfo;
    }

    /**
     * Message-popup fields go into an InfoMoviePay record built with new, and all nine keys are
     * written unconditionally.
     */
    protected InfoMoviePay getMessageInfo(MessageTrackInfo messageTrackInfo) {
        InfoMoviePay infoMoviePay = new InfoMoviePay();
        infoMoviePay.reportOther("TY", messageTrackInfo.type);
        infoMoviePay.reportOther("M", messageTrackInfo.messageId);
        infoMoviePay.reportOther("TI", messageTrackInfo.taskId);
        infoMoviePay.reportOther("TT", messageTrackInfo.taskType);
        infoMoviePay.reportOther("TO", messageTrackInfo.topicId);
        infoMoviePay.reportOther("PI", messageTrackInfo.pushId);
        infoMoviePay.reportOther("PY", messageTrackInfo.pushType);
        infoMoviePay.reportOther("GI", messageTrackInfo.groupId);
        infoMoviePay.reportOther("DD", messageTrackInfo.displayDuration);
        return infoMoviePay;
    }

    protected void reportMessage(Message msg) {
        Log.d(TAG, "[reportMessage] arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
        if (!(msg.obj instanceof MessageTrackInfo)) {
            Log.d(TAG, "[reportMessage] none MessageTrackInfo");
            return;
        }
        MessageTrackInfo messageTrackInfo = (MessageTrackInfo) msg.obj;
        InfoMoviePay infoMoviePay = getMessageInfo(messageTrackInfo);
        infoMoviePay.commit();
    }

    /**
     * Runs on the worker thread. Unknown what values fall through the switch and are ignored, and
     * returning true tells the Handler the message was consumed.
     */
    private Handler.Callback workCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "handleMessage what = " + msg.what);
            switch (msg.what) {
                case TRACK_TYPE_LIVE:
                    reportLive(msg);
                    break;
                case TRACK_TYPE_TIME_SHIFT:
                    reportTimeShift(msg);
                    break;
                case TRACK_TYPE_VOD:
                    reportVod(msg);
                    break;
                case TRACK_TYPE_LOOK_BACK:
                    reportStartOver(msg);
                    break;
                case TRACK_TYPE_AD:
                    reportAd(msg);
                    break;
                case TRACK_TYPE_BIND:
                    reportBind(msg);
                    break;
                case TRACK_TYPE_SEARCH:
                    reportSearch(msg);
                    break;
                case TRACK_TYPE_REGISTER:
                    reportRegister(msg);
                    break;
                case TRACK_TYPE_APP_UPDATE:
                    reportAppUpdate(msg);
                    break;
                case TRACK_TYPE_PAGE:
                    reportPage(msg);
                    break;
                case TRACK_TYPE_MESSAGE:
                    reportMessage(msg);
                    break;
            }
            return true;
        }
    };

    /**
     * Content type codes. In this class, 2 selects the series fields of a search record, and 1001
     * is the element type for ProgramType and MenuEntry entries in page records.
     */
    public interface IContentType {
        int CONTENT_TYPE_0 = 0;
        int CONTENT_TYPE_1 = 1;
        int CONTENT_TYPE_2 = 2;
        int CONTENT_TYPE_3 = 3;
        int CONTENT_TYPE_4 = 4;
        int CONTENT_TYPE_5 = 5;
        int CONTENT_TYPE_6 = 6;
        int CONTENT_TYPE_7 = 7;
        int CONTENT_TYPE_8 = 8;
        int CONTENT_TYPE_9 = 9;
        int CONTENT_TYPE_10 = 10;
        int CONTENT_TYPE_11 = 11;
        int CONTENT_TYPE_12 = 12;
        int CONTENT_TYPE_13 = 13;
        int CONTENT_TYPE_14 = 14;
        int CONTENT_TYPE_15 = 15;
        int CONTENT_TYPE_16 = 16;
        int CONTENT_TYPE_17 = 17;
        int CONTENT_TYPE_18 = 18;
        int CONTENT_TYPE_19 = 19;
        int CONTENT_TYPE_20 = 20;
        int CONTENT_TYPE_21 = 21;
        int CONTENT_TYPE_22 = 22;
        int CONTENT_TYPE_23 = 23;
        int CONTENT_TYPE_98 = 98;
        int CONTENT_TYPE_99 = 99;
        int CONTENT_TYPE_1001 = 1001;
        int CONTENT_TYPE_1002 = 1002;
        int CONTENT_TYPE_1003 = 1003;
        int CONTENT_TYPE_1004 = 1004;
        int CONTENT_TYPE_1005 = 1005;
        int CONTENT_TYPE_1006 = 1006;

    }

    /**
     * Play status codes. Values 0 and 1 are also reused as the play mode and screen state in the
     * holders.
     */
    public interface IPlayStatus {
        int PLAY_STATUS_0 = 0;
        int PLAY_STATUS_1 = 1;
        int PLAY_STATUS_2 = 2;
        int PLAY_STATUS_3 = 3;
        int PLAY_STATUS_4 = 4;
        int PLAY_STATUS_5 = 5;
        int PLAY_STATUS_6 = 6;
        int PLAY_STATUS_7 = 7;
        int PLAY_STATUS_8 = 8;
        int PLAY_STATUS_9 = 9;
        int PLAY_STATUS_10 = 10;
        int PLAY_STATUS_11 = 11;
        int PLAY_STATUS_12 = 12;
        int PLAY_STATUS_13 = 13;
        int PLAY_STATUS_14 = 14;
        int PLAY_STATUS_15 = 15;
    }

    /**
     * Action codes as sent in this class: 1 by the start and switch methods, 17 by seek and
     * from-head start, 18 by pause, 19 by every exit, 28 by resume, and 99 by the window switch. 0
     * fills the PA slot when no other value applies.
     */
    public interface IUserAction {
        int USER_ACTION_0 = 0;
        int USER_ACTION_1 = 1;
        int USER_ACTION_14 = 14;
        int USER_ACTION_15 = 15;
        int USER_ACTION_16 = 16;
        int USER_ACTION_17 = 17;
        int USER_ACTION_18 = 18;
        int USER_ACTION_19 = 19;
        int USER_ACTION_21 = 21;
        int USER_ACTION_25 = 25;
        int USER_ACTION_28 = 28;
        int USER_ACTION_98 = 98;
        int USER_ACTION_99 = 99;
        int USER_ACTION_154 = 154;
        int USER_ACTION_155 = 155;
        int USER_ACTION_156 = 156;
        int USER_ACTION_157 = 157;
        int USER_ACTION_158 = 158;
        int USER_ACTION_159 = 159;
    }

    /**
     * Keys for trackInfoMap. LAST_LIVE_TRACK_INFO holds a LiveTrackInfo, written by
     * trackChannelSwitch and removed by trackLiveExit. SCREEN_STATUS must hold a String, and the
     * others are read as text.
     */
    public interface ITrackKey {
        String LAST_LIVE_TRACK_INFO = "last_live_track_info";
        String MAIN_SCENE = "main_scene";
        String SUB_SCENE = "sub_scene";
        String RECOMMEND = "recommend";
        String COLUMN_ID = "column_id";
        String SUBJECT_ID = "subject_id";
        String SCREEN_STATUS = "screen_status";
        String TRIGGER_SCENE = "trigger_scene";
    }

    /**
     * Fields shared by the holders. Each builder fills only the fields its record reports, so the
     * bind, register, app-update and message holders leave these null.
     */
    public static class BaseTrackInfo {
        public String triggerScene;
        public String mainScene;
        public String subScene;
        public String path;
        public String recommend;
        public String columnId;
        public String subjectId;
    }

    /**
     * Live and time-shift snapshot; startTime and endTime are in seconds.
     */
    public static class LiveTrackInfo extends BaseTrackInfo {
        public AbsChannel absChannel;
        public AbsEPGEvent absEPGEvent;
        public long startTime;
        public long endTime;
        public int playMode;
        public int screenStatus = IPlayStatus.PLAY_STATUS_1; //0-小窗；1-全屏
        public int playStatus;
    }

    /**
     * VOD and look-back snapshot. vodInfo feeds reportVod and eventInfo feeds reportStartOver.
     */
    public static class VodTrackInfo extends BaseTrackInfo {
        public Event eventInfo;
        public Video vodInfo;
        public int playMode; //0-观看；1-付费观看
        public int screenStatus = IPlayStatus.PLAY_STATUS_1; //0-小窗；1-全屏
        public int playStatus;
    }

    /**
     * action becomes the A value, and elapsedTime is sent as T even when it is 0.
     */
    public static class AdTrackInfo extends BaseTrackInfo {
        public int action;
        public AdListResp.AdItem videoAdItem;
        public ListAd adItem;
        public long elapsedTime;
        public String adContent;
        public String jumpUrl;
        public String isDefault;
        public String areaCode;
        public String mediaId;
        public String channelId;
        public String adType;
    }

    public static class SearchTrackInfo extends BaseTrackInfo {
        public String searchType;
        public String type;
        public String keyword;
        public String seriesId;
        public int contentType;
        public String contentId;
        public String seriesName;
        public int areaCode;
        public Program data;
    }

    public static class BindTrackInfo extends BaseTrackInfo {
        public String action; // 操作 绑定/解绑
        public String result; // 操作结果
        public String bindType;
        public String bindId;
        public String accountType;
        public String accountId;
    }

    public static class RegisterTrackInfo extends BaseTrackInfo {
        public String register; //注册结果
        public String resultCode; //结果描述码
        public String accountType; //账号类型
        public String guestId; //GuestID
        public String promotionCode; //推广码 -
        public String mobilePhone; //手机号码 -
        public String nickName; //用户昵称 -
        public String channel; //下载渠道--
        public String manufacture; //数据来源厂商 -
    }

    /**
     * Reads the screen state stored as text under SCREEN_STATUS. Missing, empty or non-numeric
     * text gives 1; for example, 0 gives 0 and abc gives 1. A non-String value makes the cast
     * throw.
     */
    private int getScreenStatus() {
        String status = (String) trackInfoMap.get(ITrackKey.SCREEN_STATUS);
        int screenStatus = IPlayStatus.PLAY_STATUS_1;
        if (!TextUtils.isEmpty(status)) {
            try {
                screenStatus = Integer.parseInt(status);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "status = " + status + ", screenStatus = " + screenStatus);
        return screenStatus;
    }

    /**
     * Maps a play status to the heartbeat status: 0 gives 1, 3 gives 3, 4 gives 4 and 6 gives 2.
     * Any other value outside the exception ranges, such as 5, 7 or 15, gives 0.
     */
    private String getPlayerStatus(int playStatus) {
        // play statuses 1-2 and 8-14 are reported as an exception state
        boolean exception = (playStatus >= IPlayStatus.PLAY_STATUS_1 && playStatus <= IPlayStatus.PLAY_STATUS_2)
                || (playStatus >= IPlayStatus.PLAY_STATUS_8 && playStatus <= IPlayStatus.PLAY_STATUS_14);
        String status;
        if (exception) {
            status = "5";
        } else if (playStatus == IPlayStatus.PLAY_STATUS_0) {
            status = "1";
        } else if (playStatus == IPlayStatus.PLAY_STATUS_3) {
            status = "3";
        } else if (playStatus == IPlayStatus.PLAY_STATUS_4) {
            status = "4";
        } else if (playStatus == IPlayStatus.PLAY_STATUS_6) {
            status = "2";
        } else {
            status = "0";
        }
        Log.d(TAG, "[getPlayerStatus] playStatus = " + playStatus + ", status = " + status);
        return status;
    }

    /**
     * Derives the protocol from the current VOD play URL, whatever the record type. An empty URL
     * gives an empty string, and an unrecognized scheme gives http. Every caller in this class
     * passes an empty scene.
     */
    private String getProtocol(String scene) {
        String playUrl = PlayerStates.getVodPlayUrl();
        Log.d(TAG, "getProtocol  playUrl = " + playUrl);
        if (TextUtils.isEmpty(playUrl)) {
            return "";
        }
        // Any URL starting with http, including https, becomes hls if m3u8 appears anywhere in it.
        if (playUrl.startsWith("http")) {
            if (playUrl.contains("m3u8")) {
                return "hls";
            }
            return "http";
        } else if (playUrl.startsWith("rtsp")) {
            return "rtsp-cable";
        } else if (playUrl.startsWith("dvb") || playUrl.startsWith("live")) {
            return "dvb";
        } else if ((playUrl.startsWith("udp"))) {
            if (TextUtils.equals(scene, "2")) {
                return "rtsp-ip";
            }
            try {
                int index = playUrl.indexOf(".");
                Log.d(TAG, "getProtocol: index = " + index);
                int type = 0;
                if (index > 6) {
                    type = Integer.parseInt(playUrl.substring(6, index));
                }
                Log.d(TAG, "getProtocol: type = " + type);
                // first octet 224-239 is a multicast address
                if (type >= 224 && type <= 239) {
                    return "udp \u7ec4\u64ad";
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.d(TAG, "getProtocol: e = " + e);
            }
            return "udp \u5355\u64ad";
        } else {
            return "http";
        }
    }
}
