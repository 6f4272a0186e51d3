/*
 * Collects viewer activity on a set-top box (live channel changes, time shift, on-demand playback,
 * favourites, searches, column and filter clicks, ads, payments and page exposure) and hands it to
 * reporting code. Most events take two steps. A set…Action method builds an Action subclass into
 * currentAction, and sometimes into actionMap. A track… method then wraps an Action in a Message
 * for a private background HandlerThread, whose callback routes it by msg.what to
 * AppIcReportUtils. Delayed sends that first remove pending messages of the same what collapse
 * rapid bursts into one report. Ad, QR-code and payment reports run as Runnables on the same
 * thread, while page-exposure helpers turn menus, lines and programs into PageInfoAction objects
 * and funnel them into trackPageInfo.
 */
package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;

import com.melsadex.info.ICManager;
import com.melsadex.info.InfoAd;
import com.melsadex.info.InfoLocalApp;
import com.melsadex.info.InfoMoviePay;
import com.melsadex.info.InfoPage;
import com.melsadex.info.InfoPopQRCode;
import com.melsadex.info.InfoSwitchMode;
import com.melsadex.info.InfoSwitchPage;
import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.homed.lib.data.ad.ListAd;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.list.ListActivity;
import com.melsadex.join.homed.search.SearchActivity;
import com.melsadex.join.homed.stb.news.NewsActivity;
import com.melsadex.join.homed.stb.subject.SubjectActivity;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.BaseMenuFragment;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseStationManagerImpl;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Callers mostly go through the shared static instance me, and some methods here also call back
 * through me rather than this. Each instance owns its own background thread.
 */
public class AppICHelper {

    /**
     * Used as the log tag and also as the name of the background HandlerThread.
     */
    static final String TAG = AppICHelper.class.getSimpleName();
    /**
     * Created eagerly, so loading the class already starts a background thread. switchAppIcHelper
     * can replace it, and methods such as trackTimeShiftStart, trackPageInfo callers and the
     * handler callback read this field rather than this.
     */
    public static AppICHelper me = new AppICHelper();
    /**
     * Together with playUrl, copied from the Action in trackVodPlayStartAction;
     * trackStartAtOnceAction copies only label.
     */
    public String label;
    public String playUrl;
    /**
     * Rewritten by trackTimeShiftStart from the live activity's business source whenever a live
     * activity is available.
     */
    public String timeShiftUrl;

    /**
     * Set from the start time passed to setVodPlayStartAction.
     */
    public long actionStart;
    /**
     * Copied from action.endActionTime in trackVodPlayStartAction.
     */
    public long actionEnd;

    public String currentPortalId;
    public String currentPortalName;

    /**
     * Static, so it is shared by every instance, including one installed through
     * switchAppIcHelper. Track methods set it before queuing: 0 on start, 6 on pause, 15 on
     * resume, 7 on exit, 9 on an exit in error state. The seek setters and the three-argument
     * Action constructor also write it.
     */
    public static int playStatus = 0;

    /**
     * When false, the handler callback drops every message and most VOD track methods return
     * before queuing anything. Ad, QR-code and payment Runnables do not check it.
     */
    static boolean enabled = true;
    /**
     * Weak, so holding the helper does not keep a destroyed live screen in memory; getLive still
     * has to check for a finished activity.
     */
    WeakReference<LiveActivity> live;
    /**
     * Updated by the handler callback for live messages whose arg1 lies between 0 and 8.
     */
    public AbsChannel reportLastLiveAbsChannel;
    /**
     * Despite the name, it is bound to handlerThread's looper, so every queued report and posted
     * Runnable runs on the background thread, in order.
     */
    Handler uiHandler;
    HandlerThread handlerThread;

    public int lastFullScreenStatus;
    /**
     * Used as arg2 by trackVodPlayStartAction instead of the action's own playPa; it is 0 unless a
     * caller assigns it.
     */
    public int playPa = 0;

    /**
     * Most recently built action. Each set… method replaces it, so a caller that passes
     * me.currentAction to a track method must not let another set… call run in between.
     */
    public Action currentAction = new Action();
    /**
     * Keyed by the literal codes "0105" (column), "0122" (search) and "0124" (filter). Each put
     * replaces the earlier action for that key; read back through getAction.
     */
    public Map<String, Action> actionMap = new HashMap<String, Action>();

    /**
     * Set to true after the callback handles a live message; trackLiveExit sends an exit only
     * while it is true and then clears it.
     */
    public boolean sReportLiveIn = false;

    /**
     * The TYPE_PLAY_ACTION_*, TYPE_USER_ACTION_* and TYPE_COLUM_ACTION_* codes travel in msg.arg1
     * or Action.playAction. The unsuffixed TYPE_* codes are msg.what routing values, so equal
     * numbers in the two groups (for example 5) do not clash.
     */
    public static final int TYPE_PLAY_ACTION_1 = 1;
    public static final int TYPE_PLAY_ACTION_15 = 15;
    public static final int TYPE_PLAY_ACTION_16 = 16;
    public static final int TYPE_PLAY_ACTION_17 = 17;
    public static final int TYPE_PLAY_ACTION_18 = 18;
    public static final int TYPE_PLAY_ACTION_19 = 19;
    public static final int TYPE_PLAY_ACTION_25 = 25;

    /**
     * msg.what values matched by the switch in uiHandlerCallback.
     */
    static final int TYPE_LIVE = 1;
    static final int TYPE_TIMESHIFT = 2;
    static final int TYPE_VOD = 3;
    static final int TYPE_STARTOVER = 4;
    public static String drainageMode;

    /**
     * Used as a msg.what by trackTimeShiftSeekAction2. The dispatch switch has no case for 18, so
     * only the commonOp(115) hook in the callback acts on these messages.
     */
    static final int TYPE_TIMESHIFT_17 = 18;
    static final int TYPE_TIMESHIFT_1 = 19;
    public static final int TYPE_COLUM_ACTION_35 = 35;
    public static final int TYPE_COLUM_ACTION_36 = 36;
    public static final int TYPE_COLUM_ACTION_37 = 37;

    public static final int TYPE_COLUM_ACTION_40 = 40;
    /**
     * Never queued; trackVoiceInfo puts it on a Message handed straight to commonOp(115).
     */
    static final int TYPE_VOICE = 20;

    public static final int TYPE_USER_ACTION_2 = 2;
    public static final int TYPE_USER_ACTION_3 = 3;
    public static final int TYPE_USER_ACTION_4 = 4;
    public static final int TYPE_USER_ACTION_5 = 5;
    public static final int TYPE_USER_ACTION_13 = 13;
    public static final int TYPE_USER_ACTION_14 = 14;

    public static final int TYPE_PLAY_ACTION_28 = 28;

    static final int TYPE_USER = 5;

    public static final int TYPE_USER_ACTION_8 = 8;

    static final int TYPE_APP = 6;

    public static final int TYPE_USER_ACTION_20 = 20;

    public static final int TYPE_USER_ACTION_21 = 21;

    public static final int TYPE_USER_ACTION_24 = 24;

    static final int TYPE_COLUM = 7;

    static final int TYPE_FILTER = 8;

    static final int TYPE_RECOMMEND = 9;
    static final int TYPE_USER_INFO = 10;
    static final int TYPE_SEARCH = 11;
    static final int TYPE_IMGTXT = 12;

    static final int TYPE_PAY = 13;

    public static final int TYPE_USER_ACTION_26 = 26;

    public static final int TYPE_USER_ACTION_27 = 27;

    public static final int TYPE_USER_ACTION_30 = 30;

    public static final int TYPE_USER_ACTION_38 = 38;

    public static final int TYPE_USER_ACTION_39 = 39;

    static final int TYPE_PAGE_INFO = 14;

    /**
     * Like TYPE_VOICE, this what is only placed on Messages given directly to commonOp(115) by the
     * ad Runnables.
     */
    static final int TYPE_APP_AD = 15;

    /**
     * what used by the custom branch of trackVodFavoriteAction; the dispatch switch has no case
     * for it.
     */
    static final int TYPE_COLLECT = 16;

    /**
     * what used by trackLiveExit3; the dispatch switch has no case for it either, so only the hook
     * sees these messages.
     */
    static final int TYPE_LIVE_19 = 17;

    /**
     * Reports an ad exposure as form 2, with the ad's slot, id, URL, the shown URI (from which
     * trackAd takes the channel id) and the click URL.
     */
    public ImgAdView2.OnAdShowedListener adShowedListener = new ImgAdView2.OnAdShowedListener() {
        @Override
        public void onAdShowed(Uri mAdUri, ListAd adItem) {
            Log.d(TAG, "onAdShowed: mAdUri = " + mAdUri);
            trackAd(adItem.adsoltid, 2, adItem.adid, adItem.getAdUrl(), mAdUri, adItem.clk_url);
        }
    };

    /**
     * Reports a click as form 3. The URI is null here, so no channel id or report URL is taken
     * from it.
     */
    public ImgAdView2.OnAdShowClickListener adOnClickListener = new ImgAdView2.OnAdShowClickListener() {
        @Override
        public void onAdClick(ListAd adItem) {
            Log.d(TAG, "onAdClick: adItem = " + adItem);
            trackAd(adItem.adsoltid, 3, adItem.adid, adItem.getAdUrl(), null, adItem.clk_url);
        }
    };

    /**
     * Reported only when sEnableCollectDefaultBobAd is on. Every ad field except the URI is null,
     * so trackAd marks the action as default (sDefault 1) because the content is empty.
     */
    public ImgAdView2.OnAdShowDefaultListener adShowDefaultListener = new ImgAdView2.OnAdShowDefaultListener() {
        @Override
        public void onAdShowedDefault(Uri adUri) {
            if (BusinessConfig.sEnableCollectDefaultBobAd) {
                trackAd(null, 2, null, null, adUri, null);
            }
        }
    };

    public void setLiveActivity(LiveActivity activity) {
        live = new WeakReference<LiveActivity>(activity);
    }

    /**
     * Returns null when no activity was registered, when it has been garbage-collected, or when it
     * reports itself finished. Callers check for null before dereferencing it.
     */
    LiveActivity getLive() {
        if (live != null) {
            LiveActivity liveActivity = live.get();
            if (liveActivity != null && !liveActivity.isFinished())
                return liveActivity;
        }

        return null;
    }

    /**
     * Only the reference in me changes. The old instance's thread is not quit here, and messages
     * already queued on it are still handled by the old instance.
     */
    public static void switchAppIcHelper(AppICHelper appICHelper){
        me = appICHelper;
    }

    public AppICHelper() {
        // Background priority keeps reporting work off the UI thread's scheduling budget; the
        // thread must be started before getLooper can return a looper.
        handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        uiHandler = new Handler(handlerThread.getLooper(), uiHandlerCallback);
    }

    /**
     * Builds the channel-switch action (code 1). fullScreen becomes arg2 when trackChannelSwitch
     * queues it.
     */
    public void setChannelSwitchAction(int fullScreen) {
        currentAction = new Action(TYPE_PLAY_ACTION_1);
        currentAction.playPa = fullScreen;
    }

    /**
     * Debounced: any pending TYPE_LIVE message is removed and the new one is held for
     * sDelayTimeSwitchChnlReport milliseconds, so zapping through several channels within that
     * window reports only the last. playStatus is reset to 0 at once, not at delivery.
     */
    public void trackChannelSwitch(final Action action) {
        Log.d(TAG, "trackChannelSwitch: start = " + BusinessConfig.sDelayTimeSwitchChnlReport);
        // 采集频道切换信息
        uiHandler.removeMessages(TYPE_LIVE);
        // arg1 carries the action code and arg2 the full-screen value. The Action itself rides in
        // obj, so the callback takes the current play channel rather than obj as the last channel.
        Message msg = uiHandler.obtainMessage(TYPE_LIVE, action.playAction, action.playPa);
        msg.obj = action;
        playStatus = 0;
        uiHandler.sendMessageDelayed(msg, BusinessConfig.sDelayTimeSwitchChnlReport);
        Log.d(TAG, "trackChannelSwitch: end ");
    }


    /**
     * Builds an exit action (code 19). Overloads below add a custom pa string that reporters can
     * read from the Action.
     */
    public void setLiveExitAction(int fullScreen) {
        currentAction = new Action(TYPE_PLAY_ACTION_19);
        currentAction.playPa = fullScreen;
    }

    public void setLiveExitAction(int fullScreen,String pa) {
        currentAction = new Action(TYPE_PLAY_ACTION_19);
        currentAction.customPa = pa;
        currentAction.playPa = fullScreen;
    }

    /**
     * Removes any pending delayed live message first, so a channel switch still waiting out its
     * delay is discarded even when no exit is sent. The exit goes out immediately, with a
     * heartbeat commit, only if a live message was handled since the last exit. The flag is
     * cleared either way. Unlike trackLiveExit2, obj is left empty.
     */
    public void trackLiveExit(final Action action) {
        // 采集频道退出相关信息
        uiHandler.removeMessages(TYPE_LIVE);
        Message msg = uiHandler.obtainMessage(TYPE_LIVE, action.playAction, action.playPa);
        playStatus = 7;
        if (sReportLiveIn) {
            uiHandler.sendMessage(msg);
            ICManager.getInstance(StbApp.sApp).createInfoHeartBeat().commit();
        }
        sReportLiveIn = false;
    }

    /**
     * In error state the pending channel-switch message is kept. The exit is queued without delay,
     * so it is handled before that still-delayed switch report.
     */
    public void trackLiveExit2(final Action action, boolean mErrorState) {
        // 采集频道退出相关信息
        Log.d(TAG,"trackLiveExit2 mErrorState : "+mErrorState +", customPa = "+action.customPa+",action = "+action);
        if (!mErrorState) {
            uiHandler.removeMessages(TYPE_LIVE);
        }
        Message msg = uiHandler.obtainMessage(TYPE_LIVE, action.playAction, action.playPa, action);
        // 9 marks an error exit and 7 a normal one. It is written both to the static status and
        // onto the action, so the report can read it from either.
        int exitStatus = mErrorState ? 9 : 7;
        playStatus = exitStatus;
        action.playStatus = exitStatus;
        uiHandler.sendMessage(msg);
    }

    /**
     * Replaces only pending TYPE_LIVE_19 messages and sends at once. Status 7 is written to the
     * static field, not to the action.
     */
    public void trackLiveExit3(final Action action) {
        // 采集频道退出相关信息
        Log.d(TAG,"trackLiveExit3: ");
        uiHandler.removeMessages(TYPE_LIVE_19);
        Message msg = uiHandler.obtainMessage(TYPE_LIVE_19, action.playAction, action.playPa, action);
        playStatus = 7;
        uiHandler.sendMessage(msg);
    }


    /**
     * Same shape as setLiveExitAction(int, String), kept as a separate entry point for VOD
     * screens.
     */
    public void setVodExitAction(int fullScreen,String pa) {
        currentAction = new Action(TYPE_PLAY_ACTION_19);
        currentAction.customPa = pa;
        currentAction.playPa = fullScreen;
    }


    public void setTimeShiftExit(int fullScreen){
        currentAction = new Action(TYPE_PLAY_ACTION_19);
        currentAction.playPa = fullScreen;
    }

    public void setTimeShiftExit(int fullScreen,String customPa){
        currentAction = new Action(TYPE_PLAY_ACTION_19);
        currentAction.playPa = fullScreen;
        currentAction.customPa = customPa;
    }


    /**
     * Not debounced: a time-shift start or seek still waiting out its delay stays queued and is
     * handled after this exit. commonOp(30) runs right away on the caller's thread.
     */
    public void trackTimeShiftExit(final Action action){
        LogHelper.i(TAG + " trackTimeShiftExit playAction ：" + action.playAction);
        Message msg = uiHandler.obtainMessage(TYPE_TIMESHIFT, action.playAction, action.playPa);
        playStatus = 7;
        uiHandler.sendMessage(msg);

        StbApp.sApp.mOpApp.commonOp(30);
    }


    /**
     * As trackTimeShiftExit, but an error exit is recorded as status 9 instead of 7.
     */
    public void trackTimeShiftExit2(final Action action,boolean sErrorState){
        LogHelper.i(TAG + " trackTimeShiftExit playAction ：" + action.playAction);
        Message msg = uiHandler.obtainMessage(TYPE_TIMESHIFT, action.playAction, action.playPa);
        playStatus = sErrorState ? 9 : 7;
        uiHandler.sendMessage(msg);

        StbApp.sApp.mOpApp.commonOp(30);
    }


    /**
     * Any pending time-shift message (an earlier start or a seek) is removed first, so rapid
     * restarts report once after sDelayTimeShiftReport.
     */
    public void trackTimeShiftStart(boolean isHaedShift){
        LogHelper.i( TAG + " trackTimeShiftStart sEnableCollectV2 :" + BusinessConfig.sEnableCollectV2 +
                " sDelayTimeShiftReport = "+BusinessConfig.sDelayTimeShiftReport);
        uiHandler.removeMessages(TYPE_TIMESHIFT);

        // With this switch on, entering time shift is also reported as leaving live. It goes
        // through me.currentAction, so it overwrites the shared instance's current action.
        if (BusinessConfig.sEnableCollectLiveSwitchChannel_A19){
            LogHelper.i( TAG + " trackTimeShiftStart, send track live exit");
            me.setLiveExitAction(0);
            me.currentAction.playStatus = 7;
            me.trackLiveExit3(me.currentAction);
        }

        //写入时移串地址
        if (getLive() != null){
            AbsChannel playChannel = getLive().getStationManager().getPlayChannel();
            AbsEPGEvent currentEvent = getLive().getDataManager().getEpgSource().getPresentEvent(playChannel);
            long startTime = 0, endTime = 0;
            if (isHaedShift) {
                endTime = currentEvent == null ? 0 : currentEvent.getEndTime();
            } else {
                startTime = System.currentTimeMillis() - BaseStationManagerImpl.VEDIO_DISTANCE_LIVE;
            }
            timeShiftUrl = getLive().getDataManager().getBusinessSource().getShiftPlayURL(getLive().getStationManager().shiftVodType, playChannel,
                    startTime, endTime);
        }

        // arg1 is the start code 1, and arg2 is 20 for a shift from the programme head or 21 for a
        // shift back from live. A fresh Action with status 0 rides in obj, separate from
        // currentAction.
        Message msg = uiHandler.obtainMessage(TYPE_TIMESHIFT, TYPE_PLAY_ACTION_1, isHaedShift?20:21);
        Action action = new Action(TYPE_PLAY_ACTION_1);
        action.playStatus = 0;
        msg.obj = action;
        LogHelper.i(TAG, " trackTimeShiftStart " + (currentAction.playStatus));
        uiHandler.sendMessageDelayed(msg, BusinessConfig.sDelayTimeShiftReport);
    }

    /**
     * Records the time and the head-shift flag. trackTimeShiftAction passes on only the flag, so
     * startActionTime is not used on that path.
     */
    public void setTimeShiftAction(long time,boolean isHaedShift){

        currentAction = new Action(TYPE_PLAY_ACTION_1);
        currentAction.startActionTime = time;
        currentAction.isHaedShift = isHaedShift;
    }

    public void trackTimeShiftAction(final Action action){
        trackTimeShiftStart(action.isHaedShift);
    }


    /**
     * Code 2 adds and code 3 removes a favourite; the channel goes into obj.
     */
    public void setChannelFavoriteAction(boolean isFavorite, AbsChannel chnl) {
        currentAction = new Action(isFavorite ? TYPE_USER_ACTION_2 : TYPE_USER_ACTION_3);
        currentAction.obj = chnl;
    }

    /**
     * The channel is sent as obj. Since codes 2 and 3 fall in the callback's 0–8 range, the
     * callback records this channel as reportLastLiveAbsChannel.
     */
    public void trackChannelFavoriteAction(final Action action) {
        // 采集频道收藏或者取消收藏相关信息
        Message msg = uiHandler.obtainMessage(TYPE_LIVE, action.playAction, action.playPa, action.obj);
        uiHandler.sendMessage(msg);
    }

    public void setEventBookAction(AbsEPGEvent event, AbsChannel channel) {
        currentAction = new Action(TYPE_USER_ACTION_13);
        // The event id becomes playPa when it parses as an int. A non-numeric or null id, or a
        // null event, is caught here and leaves playPa at 0.
        try {
            currentAction.playPa = Integer.parseInt(event.getEventId());
        } catch (Exception exp) {
        }
        currentAction.obj = channel;
    }

    /**
     * Code 13 is outside the callback's 0–8 range, so booking does not change
     * reportLastLiveAbsChannel.
     */
    public void trackEventBookAction(final Action action) {
        // 采集事件预约相关信息
        Message msg = uiHandler.obtainMessage(TYPE_LIVE, action.playAction, action.playPa, action.obj);
        uiHandler.sendMessage(msg);
    }


    /**
     * Builds and sends the cancel-booking action (code 30) in one call, with the same event-id
     * parsing as setEventBookAction.
     */
    public void trackCancelEventBookAction(AbsEPGEvent event, AbsChannel channel) {
        currentAction  = new Action(TYPE_USER_ACTION_30);
        try {
            currentAction.playPa = Integer.parseInt(event.getEventId());
        } catch (Exception exp) {
        }
        currentAction.obj = channel;

        // 采集取消事件预约相关信息
        Message msg = uiHandler.obtainMessage(TYPE_LIVE, currentAction.playAction, currentAction.playPa, currentAction.obj);
        uiHandler.sendMessage(msg);
    }


    /**
     *
     * @param is_open  加 减
     * @param volume1  开始音量
     * @param volume2  结束音量
     * @param obj
     */
    public void trackPlayVolumeAction(boolean is_open,int volume1,int volume2,Object obj){
        // The ternary binds before the concatenation. An increase gives pa "1" with no volumes,
        // while a decrease from 8 to 5 gives "2|8|5". The UserAction is sent as obj, leaving arg1
        // and arg2 at 0.
        currentAction = new UserAction();
        currentAction.playAction = TYPE_USER_ACTION_38;
        ((UserAction)currentAction).pa = is_open?"1":"2|"+volume1+"|"+volume2;
        currentAction.obj = obj;
        Message msg = uiHandler.obtainMessage(TYPE_USER , currentAction);
        uiHandler.sendMessage(msg);
    }


    public void trackPlayPfAction(boolean isShow,Object obj){
        // Only channel objects are reported; any other obj is ignored without changing
        // currentAction. pa is "0" when the info panel is shown and "1" when hidden.
        if (obj instanceof  AbsChannel) {
            currentAction = new UserAction();
            currentAction.playAction = TYPE_USER_ACTION_39;
            ((UserAction) currentAction).pa = isShow ? "0" : "1";
            currentAction.obj = obj;
            Message msg = uiHandler.obtainMessage(TYPE_USER, currentAction);
            uiHandler.sendMessage(msg);
        }
    }


    /**
     * The package name comes from the intent's explicit component, if any. The large icon is kept
     * as url only for code 26 with a non-null icon.
     */
    public void trackAppAction(int playAction,String appid,Intent intent,String bigIcon){
        currentAction = new AppAction();
        ((AppAction) currentAction).appid = appid;
        currentAction.playAction = playAction;
        if (intent != null && intent.getComponent() != null) {
            ((AppAction) currentAction).packageName = intent.getComponent().getPackageName();
        }
        if (bigIcon != null && playAction == TYPE_USER_ACTION_26){
            ((AppAction)currentAction).url = bigIcon;
        }
        Message msg = uiHandler.obtainMessage(TYPE_APP, currentAction);
        uiHandler.sendMessage(msg);
    }


    /**
     * Builds a time-shift pause action (code 18); resume uses code 28 below.
     */
    public void setTimeShiftPauseAction(){
        currentAction = new Action(TYPE_PLAY_ACTION_18);
    }

    /**
     * Not debounced: pause (status 6) and resume (status 15) are queued immediately, without obj.
     */
    public void trackTimeShiftPauseAction(final Action action){
        playStatus = 6;
        Message msg = uiHandler.obtainMessage(TYPE_TIMESHIFT, action.playAction, action.playPa);
        uiHandler.sendMessage(msg);
    }

    public void setTimeShiftResumeAction(){
        currentAction = new Action(TYPE_PLAY_ACTION_28);
    }

    public void trackTimeShiftResumeAction(final Action action){
        playStatus = 15;
        Message msg = uiHandler.obtainMessage(TYPE_TIMESHIFT, action.playAction, action.playPa);
        uiHandler.sendMessage(msg);
    }

    /**
     * The status is written to the static field right away, at set time rather than at track time.
     */
    public void setTimeShiftSeekAction(int playAction,int playStatus,int playPa){
        LogHelper.i(TAG,"setTimeShiftSeekAction action = " + playAction + ", playPa = " + playPa + ", playStatus = " + playStatus);
        currentAction = new Action(playAction);
        currentAction.playPa = playPa;
        AppICHelper.playStatus = playStatus;
    }

    /**
     * Removing TYPE_TIMESHIFT also cancels a start report still in its delay, so seeking soon
     * after entering time shift reports only the seek.
     */
    public void trackTimeShiftSeekAction(final Action action) {
        LogHelper.i(TAG, "trackTimeShiftSeekAction playPa = " + action.playPa);
        uiHandler.removeMessages(TYPE_TIMESHIFT);
        Message msg = uiHandler.obtainMessage(TYPE_TIMESHIFT, action.playAction, action.playPa);
        msg.obj = action;
        LogHelper.i(TAG, "trackTimeShiftSeekAction msg = " + msg + ", playPa = " + action.playPa);
        uiHandler.sendMessageDelayed(msg, BusinessConfig.sDelayTimeShiftReport);
    }

    /**
     * Uses its own what (18) with arg1 fixed to 17, so it debounces separately from start and seek
     * reports on TYPE_TIMESHIFT.
     */
    public void trackTimeShiftSeekAction2(final Action action) {
        uiHandler.removeMessages(TYPE_TIMESHIFT_17);
        Message msg = uiHandler.obtainMessage(TYPE_TIMESHIFT_17, TYPE_PLAY_ACTION_17, action.playPa);
        msg.obj = action;
        uiHandler.sendMessageDelayed(msg, BusinessConfig.sDelayTimeShiftReport);
    }

    /**
     *
     * @param action 操作类型
     * @param columtype 栏目类型
     * @param columnID 栏目id
     * @param blockId  板块id
     * @param scene  入口区分
     * @param obj      被点击对象
     * @param playPosition  来源
     * @param drainageMode 引流方式，"-1" 时不设置
     * @param visitypeId
     * @return
     */

    public Action setColumAction(int action,int columtype,long columnID,int blockId,String scene,Object obj,int playPosition,String drainageMode,String visitypeId){
        // Delegates with an empty targetScenes, which the full overload only logs.
        return this.setColumAction(action,columtype,columnID,blockId,scene,obj,playPosition,drainageMode,visitypeId,"");
    }

    /**
     *
     * @param action 操作类型
     * @param columtype 栏目类型
     * @param columnID 栏目id
     * @param blockId  板块id
     * @param scene  入口模块
     * @param obj      被点击对象
     * @param playPosition  来源
     * @param drainageMode 引流方式，"-1" 时不设置
     * @param visitypeId
     * @param targetScenes 仅用于日志
     * @return
     */
    public Action setColumAction(int action,int columtype,long columnID,int blockId,String scene,Object obj,int playPosition,String drainageMode,String visitypeId,String targetScenes){
        LogHelper.i(TAG, "[setColumAction] action : " + (action) + " ;columtype : " + (columtype) + " ;columnID : " + (columnID)
                + " ;blockId : " + (blockId) + " ;pa : " + (scene)+" ;source : "+playPosition
                + " ;drainageMode : "+drainageMode+" ;visitypeId : "+ visitypeId +" ;targetScenes : "+ targetScenes+"; obj : "+obj);
        currentAction = new ColunmAction();
        currentAction.playAction = action;
        // scene must be an integer string: a null or non-numeric value throws
        // NumberFormatException before anything else is set.
        currentAction.playPa = Integer.parseInt(scene);
        ((ColunmAction)currentAction).appid = "P";
        // Scene codes "1", "3" and "4" map to fixed scene strings; any other value falls back to
        // the scene derived from the foreground activity.
        if("1".equals(scene)){
            ((ColunmAction)currentAction).scene = "S1";
        }else if("3".equals(scene)){
            ((ColunmAction)currentAction).scene = "0105";
        }else if("4".equals(scene)){
            ((ColunmAction)currentAction).scene = "0122";
        }else {
            ((ColunmAction)currentAction).scene = getCurrentScene();
        }

        // For a Program, the result fields take its type, series, episode index and id, and its
        // type is mapped to a scene by getSceneByProgramType.
        if(obj instanceof  Program){
            ((ColunmAction)currentAction).resultScene = getSceneByProgramType(((Program)obj).type);
            ((ColunmAction)currentAction).itemId = ""+((Program)obj).series_id;
            ((ColunmAction)currentAction).prgidx = ((Program)obj).current_idx;
            ((ColunmAction)currentAction).resultType = ""+((Program)obj).type;
            ((ColunmAction)currentAction).resultId = ""+((Program)obj).id;
            ((ColunmAction)currentAction).columSourceFrom = playPosition;
            ((ColunmAction)currentAction).programId =  ""+((Program)obj).id;
            ((ColunmAction)currentAction).programName = ((Program) obj).name;
        }else if(obj instanceof ProgramType ){
            // For a ProgramType, resultType is "1" for the live label position, "4" for the two
            // back-watch label positions and "3" otherwise.
            if(((ProgramType) obj).labelPosition == PortalConfig.labelLive){ //直播入口
                ((ColunmAction)currentAction).resultType = ""+1;
            }else if(((ProgramType) obj).labelPosition == HomedDataManager.getBtvLabelPosition() ||
                    ((ProgramType) obj).labelPosition == HomedDataManager.getBtvChannelLabelPosition() ){ //回看或者频道入口
                ((ColunmAction)currentAction).resultType = ""+4;
            } else {
                ((ColunmAction)currentAction).resultType = ""+3;
            }
            ((ColunmAction)currentAction).resultScene = "0105";
        }

        // url becomes "" only for action 35 or an empty scene. In other cases it stays null.
        if(action == 35 || TextUtils.isEmpty(((ColunmAction)currentAction).scene)){
            ((ColunmAction)currentAction).url = "";
        }
        ((ColunmAction)currentAction).columType = columtype;
        ((ColunmAction)currentAction).columId = columnID;
        ((ColunmAction)currentAction).blockId = ""+blockId;
        // The sentinel "-1" leaves drainageMode null on the action.
        if(!"-1".equals(drainageMode)){
            ((ColunmAction)currentAction).drainageMode = drainageMode;
        }

        ((ColunmAction)currentAction).visitypeId = visitypeId;
        // Stored under "0105" whatever the scene, replacing any earlier column action.
        actionMap.put("0105",currentAction);
        return currentAction;
    }

    /**
     * Joins program ids with "|", so ids 11, 12 and 13 give "11|12|13". A null or empty list gives
     * "".
     */
    public String getProgramids(List<Program> programs){
        Log.i( TAG," getProgramids programs :"+programs);
        if(programs==null){
            return "";
        }
        if (!programs.isEmpty()){
            StringBuilder stringBuilder = new StringBuilder();
            for (Program program : programs) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("|");
                }
                stringBuilder.append(program.id);
            }
            return stringBuilder.toString();
        }else {
            return "";
        }
    }


    public  void trackColumAction(final Action action){
        Message msg = uiHandler.obtainMessage(TYPE_COLUM, action);
        uiHandler.sendMessage(msg);
    }

    /**
     * Maps program types 1, 2, 4, 3 and 21 to fixed scene codes; any other type yields "".
     */
    public String getSceneByProgramType(int programType){
        if(programType == 1){
            return "S101";  //场景
        }else if(programType == 2){
            return "S104";
        }else if(programType == 4){
            return "S103";
        }else if(programType == 3){
            return "S0";  //过度场景
        }else if(programType == 21){
            return "0105";
        }else {
            return "";
        }
    }

    /**
     * Runs on the caller's thread and commits directly, without going through the handler queue.
     */
    public void reportLocalApp(String appScene, String input) {
        if(!enabled){
            return;
        }
        LogHelper.d(TAG, "appScene = " + appScene + ";input = " + input);

        InfoLocalApp infoLocalApp = ICManager.getInstance(StbApp.sApp).createLocalApp();
        infoLocalApp.reportApp_scene(appScene);
        infoLocalApp.reportInput(input);
        infoLocalApp.commit();
    }

    public Action setSearchAction(String labelId,String keyword,int searchType,String keywordFrom,String programids,String prgidx ,Program program,boolean isClickAction){
        currentAction = new SearchAction();
        ((SearchAction) currentAction).url = "";
        ((SearchAction) currentAction).searchType = searchType;
        ((SearchAction) currentAction).keyword = keyword;
        ((SearchAction) currentAction).keywordFrom = keywordFrom;
        ((SearchAction) currentAction).area = labelId;
        // Result fields are filled only for a click on a result. A plain search keeps just the
        // keyword, its source, type and area.
        if(isClickAction){
            ((SearchAction) currentAction).programids = programids;
            ((SearchAction) currentAction).prgidx= prgidx;
            if(program != null ){
                ((SearchAction) currentAction).series_id = ""+program.series_id;
                ((SearchAction) currentAction).series_name = program.name;
                ((SearchAction) currentAction).resultType = ""+program.type;
                ((SearchAction) currentAction).resultScene = getSceneByProgramType(program.type);

                // The first URL of the program is reported, or "" when it has none.
                if(program.url != null && !program.url.isEmpty()){
                    ((SearchAction) currentAction).resultUrl = program.url.get(0);
                }else {
                    ((SearchAction) currentAction).resultUrl = "";
                }
            }
        }
        ((SearchAction) currentAction).obj = program;
        ((SearchAction) currentAction).isClickAction = isClickAction;
        // Stored under "0122", replacing any earlier search action.
        actionMap.put("0122",currentAction);
        return currentAction;
    }

    /**
     * Equivalent to a map lookup by key. A null id never equals a stored key, so it yields null.
     */
    public Action getAction(String id){
        if(actionMap != null && !actionMap.isEmpty()) {
            Iterator<String> it = actionMap.keySet().iterator();
            while (it.hasNext()){
                String tempId = it.next();
                if(tempId.equals(id)){
                   return actionMap.get(tempId);
                }
            }
        }
        return null;
    }


    public void trackSearchAction(final Action action){
        // Makes the given action current before queuing it, so a later caller reading
        // currentAction sees this search.
        currentAction = action;
        Message msg = uiHandler.obtainMessage(TYPE_SEARCH, action);
        uiHandler.sendMessage(msg);
    }

    /**
     * Not stored in actionMap; the caller passes the returned action to trackImgTxtAction.
     */
    public Action setImgTxtAction(String imgTextId,String imgTxtName,String currLabel){
        currentAction = new ImgTxtAction();
        ((ImgTxtAction)currentAction).imageText_id = imgTextId;
        ((ImgTxtAction)currentAction).imageText_name = imgTxtName;
        ((ImgTxtAction)currentAction).curr_label = currLabel;
        return currentAction;
    }


    public void trackImgTxtAction(Action action){
        Message msg = uiHandler.obtainMessage(TYPE_IMGTXT, action);
        uiHandler.sendMessage(msg);
    }

    public Action setFilterAction(String filterids,int area,String programids,String prgidx,Program program,boolean isClickAction){
        currentAction = new FilterAction();
        ((FilterAction)currentAction).filterids = filterids;
        ((FilterAction)currentAction).area = area;
        if(isClickAction){
            ((FilterAction)currentAction).programids = programids;
            ((FilterAction)currentAction).prgidx = prgidx;
            if(program != null){
                ((FilterAction)currentAction).resultType = ""+program.type;
                ((FilterAction)currentAction).result =""+program.id;
                ((FilterAction)currentAction).resultScene = getSceneByProgramType(program.type);

                // Unlike search, a program without URLs leaves resultUrl null here rather than "".
                if(program.url != null && !program.url.isEmpty()){
                    ((FilterAction)currentAction).resultUrl = program.url.get(0);
                }
            }

        }
        // Stored under "0124", replacing any earlier filter action.
        actionMap.put("0124",currentAction);
        return currentAction;
    }

    public void trackFilterAction(final Action action){
        Message msg = uiHandler.obtainMessage(TYPE_FILTER, action);
        uiHandler.sendMessage(msg);
    }

    /**
     * Fills the account fields from the current login and the profile fields from the current
     * user; either block is skipped when that object is null. age is always sent empty.
     */
    public void trackUserInfoAction(){
        currentAction = new UserInfoAction();
        if(StbApp.currentLogin != null) {
            ((UserInfoAction) currentAction).userID = "" + StbApp.currentLogin.user_id;
            ((UserInfoAction) currentAction).userName = StbApp.currentLogin.user_name;
            ((UserInfoAction) currentAction).nickName = StbApp.currentLogin.nick_name;
            ((UserInfoAction) currentAction).homeid = "" + StbApp.currentLogin.home_id;
        }

        if(StbApp.currentUser != null) {
            ((UserInfoAction) currentAction).tel = StbApp.currentUser.telephone;
            ((UserInfoAction) currentAction).age = "";
            ((UserInfoAction) currentAction).birth = StbApp.currentUser.birthday;
            ((UserInfoAction) currentAction).gender = (StbApp.currentUser.gender == 1 ? "男" : "女");
            ((UserInfoAction) currentAction).address = StbApp.currentUser.address;
        }
        Message msg = uiHandler.obtainMessage(TYPE_USER_INFO, currentAction);
        uiHandler.sendMessage(msg);

    }

    /**
     * Fixed app id "P" and scene id "0", with the scene taken from the foreground activity.
     */
    public Action setRecommendAction(){
        currentAction = new RecommendAction();
        ((RecommendAction)currentAction).appId = "P";
        ((RecommendAction)currentAction).scene = getCurrentScene();
        ((RecommendAction)currentAction).url = "";
        ((RecommendAction)currentAction).sceneId = "0";
        return currentAction;
    }

    public void trackRecommendAction(Action action){
        Message msg = uiHandler.obtainMessage(TYPE_RECOMMEND, action);
        uiHandler.sendMessage(msg);
    }

    /**
     * Removing the pending message of the same what lets a quick exit cancel a start report still
     * waiting out its delay. The exit itself is held for sVodExitMinActiveTimeForTracking, so a
     * start queued within that time cancels it in turn. The heartbeat and commonOp(30) run
     * immediately on the caller's thread.
     */
    public void trackExit(boolean isVod, int position, Object obj) {
        if(!enabled){
            return;
        }
        LogHelper.d(TAG, "trackExit isVod = " + isVod + " ,pa = " + position + " ,obj = " + obj);
        uiHandler.removeMessages(isVod ? AppICHelper.TYPE_VOD : AppICHelper.TYPE_STARTOVER);
        playStatus = 7;
        Message msg = uiHandler.obtainMessage(isVod ? AppICHelper.TYPE_VOD : AppICHelper.TYPE_STARTOVER,
                TYPE_PLAY_ACTION_19, position, obj);
        uiHandler.sendMessageDelayed(msg, BusinessConfig.sVodExitMinActiveTimeForTracking);

        ICManager.getInstance(StbApp.sApp).createInfoHeartBeat().commit();
        StbApp.sApp.mOpApp.commonOp(30);
    }

    /**
     * Also hands the action to a foreground VideoPlayerActivity under the key "vodStartAction".
     * The track call that queues it comes later, from the caller.
     */
    public void setVodPlayStartAction(long startActionTime, String label, String playUrl, boolean isVod, Object obj, boolean fullscreen) {
        currentAction = new Action(TYPE_PLAY_ACTION_1);
        Log.d(TAG, "setVodPlayStartAction: isVod = " + isVod + " ,currentAction = " + currentAction + " ,label = " + label
                + " ,sFullScreen = " + fullscreen);
        currentAction.startActionTime = startActionTime;
        actionStart = startActionTime;
        currentAction.obj = obj;
        currentAction.playUrl = playUrl;
        currentAction.label = label;
        currentAction.isVod = isVod;
        currentAction.isFullScreen = fullscreen;

        Activity activity = StbApp.sApp.getCurrentActivity();
        if(activity instanceof VideoPlayerActivity){
            ((VideoPlayerActivity)activity).setTrackInfo("vodStartAction",currentAction);
        }
    }

    public void trackVodPlayStartAction(Action action) {
        Log.d(TAG, "trackVodPlayStartAction: action = " + action);
        if(!enabled){
            return;
        }
        // Copies label, URL and end time into the helper so they outlive later changes to
        // currentAction.
        label = action.label;
        playUrl = action.playUrl;
        actionEnd = action.endActionTime;
        playStatus = 0;
        boolean isVod = action.isVod;
        Log.d(TAG, "trackVodPlayStartAction: sVod = " + isVod + " ,currentAction.isVod = " + currentAction.isVod +
                ", action.obj = " + action.obj);
        uiHandler.removeMessages(isVod ? AppICHelper.TYPE_VOD : AppICHelper.TYPE_STARTOVER);
        // When the action has no obj, the action itself is sent as obj. arg2 is the helper's
        // playPa field, not action.playPa.
        Message msg = uiHandler.obtainMessage(isVod ? AppICHelper.TYPE_VOD : AppICHelper.TYPE_STARTOVER,
                TYPE_PLAY_ACTION_1, playPa, action.obj == null ? action : action.obj);
        // Held for sVodMinActiveTimeForTracking. A pause, seek or exit within that time removes
        // it, so very short plays produce no start report. commonOp(28) below still runs at once.
        uiHandler.sendMessageDelayed(msg, BusinessConfig.sVodMinActiveTimeForTracking);
        StbApp.sApp.mOpApp.commonOp(28, action.isVod, action.obj);
    }

    public void setStartAtOnceAction(String label, boolean isVod, Object obj) {
        Log.d(TAG, "setStartAtOnceAction: sLastLabel = " + label + " ,isVod =" + isVod);
        currentAction = new Action(TYPE_PLAY_ACTION_1);
        currentAction.label = label;
        currentAction.isVod = isVod;
        currentAction.obj = obj;
    }

    /**
     * Unlike trackVodPlayStartAction, this start is queued immediately, without removing pending
     * messages or waiting.
     */
    public void trackStartAtOnceAction(Action action){
        LogHelper.d(TAG, "trackStartAtOnceAction isVod = " + action.isVod+", label="+action.label);
        if(!enabled){
            return;
        }
        label = action.label;
        playStatus = 0;
        Message msg = uiHandler.obtainMessage(action.isVod ? AppICHelper.TYPE_VOD : AppICHelper.TYPE_STARTOVER,
                action.playAction, action.playPa, action.obj);
        uiHandler.sendMessage(msg);
    }

    public void trackVodFavoriteAction(boolean isFavorite, Object obj, String favType) {
        Log.d(TAG, "trackVodFavoriteAction: sEnableVodDetailCollectCustom = " + BusinessConfig.sEnableVodDetailCollectCustom
                + " ,favType = " + favType);
        // The custom branch takes precedence and ignores enabled and obj. It tags the action with
        // secondary scene "SS002" and queues what 16, which only the hook in the callback acts on.
        if (BusinessConfig.sEnableVodDetailCollectCustom) {
            currentAction = new UserAction();
            ((UserAction) currentAction).favType = favType;
            currentAction.playAction = isFavorite ? TYPE_USER_ACTION_2 : TYPE_USER_ACTION_3;
            currentAction.SecScene = "SS002";
            Message msg = uiHandler.obtainMessage(TYPE_COLLECT, currentAction);
            uiHandler.sendMessage(msg);
            return;
        }

        if (!enabled) {
            return;
        }

        currentAction = new UserAction();
        currentAction.playAction = isFavorite ? TYPE_USER_ACTION_2 : TYPE_USER_ACTION_3;
        ((UserAction) currentAction).pa = "0";
        currentAction.obj = obj;
        Message msg = uiHandler.obtainMessage(TYPE_USER, currentAction);
        uiHandler.sendMessage(msg);
    }

    public void trackVodPraiseAction(int isPraise, Object obj){
        if(!enabled){
            return;
        }
        // -1 means nothing to report; 1 maps to praise (code 4) and any other value to code 5.
        if(-1 == isPraise){
            return;
        }
        currentAction = new UserAction();
        currentAction.playAction = isPraise == 1 ? TYPE_USER_ACTION_4 : TYPE_USER_ACTION_5;
        ((UserAction)currentAction).pa = "0";
        currentAction.obj = obj;
        Message msg = uiHandler.obtainMessage(TYPE_USER, currentAction);
        uiHandler.sendMessage(msg);
    }

    /**
     * Pause and resume replace a pending message of the same what, so pausing shortly after
     * starting reports the pause instead of the start.
     */
    public void trackPause(boolean isVod, Object obj){
        if(!enabled){
            return;
        }
        LogHelper.d(TAG, "trackPause isVod = " + isVod);
        uiHandler.removeMessages(isVod ? AppICHelper.TYPE_VOD : AppICHelper.TYPE_STARTOVER);
        playStatus = 6;
        Message msg = uiHandler.obtainMessage(isVod ? AppICHelper.TYPE_VOD : AppICHelper.TYPE_STARTOVER,
                TYPE_PLAY_ACTION_18, 0, obj);
        uiHandler.sendMessageDelayed(msg, BusinessConfig.sVodMinActiveTimeForTracking);
    }

    public void trackResume(boolean isVod, Object obj){
        if(!enabled){
            return;
        }
        LogHelper.d(TAG, "trackResume isVod = " + isVod);
        uiHandler.removeMessages(isVod ? AppICHelper.TYPE_VOD : AppICHelper.TYPE_STARTOVER);
        playStatus = 15;
        Message msg = uiHandler.obtainMessage(isVod ? AppICHelper.TYPE_VOD : AppICHelper.TYPE_STARTOVER,
                TYPE_PLAY_ACTION_28, 0, obj);
        uiHandler.sendMessageDelayed(msg, BusinessConfig.sVodMinActiveTimeForTracking);
    }

    public void setVodSeekAction(int playAction,int position,int playStatus,boolean isVod,Object obj){
        currentAction = new Action(playAction);
        // The position arrives in milliseconds and is stored in whole seconds by integer division,
        // so 61500 becomes 61.
        currentAction.playPa = position / 1000;
        AppICHelper.playStatus = playStatus;
        currentAction.isVod = isVod;
        currentAction.obj = obj;
    }

    /**
     * arg1 is forced to 17 whatever action.playAction holds, which is only logged. The report is
     * debounced like the other VOD messages.
     */
    public void trackVodSeekAction(final Action action) {
        if(!enabled){
            return;
        }
        uiHandler.removeMessages(action.isVod ? AppICHelper.TYPE_VOD : AppICHelper.TYPE_STARTOVER);
        LogHelper.d(TAG, "trackVodSeekAction isVod = " + action.isVod + ";position = " + action.playPa + " playAction = " + action.playAction);
        Message msg = uiHandler.obtainMessage(action.isVod ? AppICHelper.TYPE_VOD : AppICHelper.TYPE_STARTOVER,
                TYPE_PLAY_ACTION_17, action.playPa, action.obj);
        uiHandler.sendMessageDelayed(msg, BusinessConfig.sVodMinActiveTimeForTracking);
    }

    /**
     * Drops both VOD and start-over messages still waiting out their delays.
     */
    public void clearVodDelayedMessage(){
        uiHandler.removeMessages(AppICHelper.TYPE_VOD);
        uiHandler.removeMessages(AppICHelper.TYPE_STARTOVER);
        Log.d(TAG, "clearVodDelayedMessage end");
    }

    public void trackOrder(Action  action) {

    }

    /**
     * @param onclickType  曝光0  点击1
     * @param startTime
     * @param duration
     * @param position     保留字段
     * @param mediaType
     * @param mediaID
     * @param bobLocation
     * @param bobType
     * @param columId
     * @param bp
     * @param appId
     * @param appAlias
     * @param activateUrl
     * @param inDuration
     */

    public void trackPageInfo(int onclickType, long startTime, long duration, String position,
                              String mediaType, long mediaID, int bobLocation, int bobType, String columId,
                              String bp, String appId, String appAlias, String activateUrl, long inDuration,
                              PageInfoAction pageInfoAction) {
        // Runs on the caller's thread. A non-null pageInfoAction gets the click type, media, page
        // and block data, becomes currentPageInfoAction, and lends its recommend value to the
        // shared currentAction.
        InfoPage infoPage = new InfoPage();
        AppAction appAction = new AppAction();

        if(pageInfoAction != null) {
            Log.d(TAG, "trackPageInfo: pageInfoAction setup");
            pageInfoAction.onClickType = "" + onclickType;
            pageInfoAction.mediaType = mediaType;
            pageInfoAction.programId = mediaID;
            pageInfoAction.pageType = bp;
            pageInfoAction.bobStartTime = "" + startTime;
            pageInfoAction.duration = duration;
            pageInfoAction.blockLocation = bobLocation;
            pageInfoAction.blockId = bobType;
        }

        currentPageInfoAction = pageInfoAction;
        currentAction.recommend = pageInfoAction != null ?
                pageInfoAction.recommend : null;
        appAction.onClickType = onclickType;

        Log.d(TAG, "trackPageInfo: recommend = " + currentAction.recommend + " ,onclickType = " + onclickType
                + " ,appName = " + appAlias + " ,blockId = " + bobType + " time = ,duration = " + duration);
        // App details go onto the AppAction only when id, alias and activation URL are all
        // non-empty. The activation URL is stored as packageName.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appAlias) && !TextUtils.isEmpty(activateUrl)) {
            appAction.appid = appId;
            appAction.appName = appAlias;
            appAction.duration = inDuration;
            appAction.packageName = activateUrl;
        }

        // commonOp(39) gets the first chance. A non-null result means it handled the data and the
        // default InfoPage is not committed.
        if (StbApp.sApp.mOpApp.commonOp(39, 0, appAction, infoPage, pageInfoAction) != null) {
            Log.d(TAG,"trackPageInfo: custom data");
        } else {
            Log.d(TAG,"trackPageInfo: original data");
            // Start time and duration are reported only for exposures (type 0), not for clicks.
            if (onclickType == 0) {
                infoPage.reportStartTime(startTime);
                infoPage.reportDuration(duration);
            }

            infoPage.reportType(onclickType);
            infoPage.reportLocationId(position);
            infoPage.reportMediaType(mediaType);
            infoPage.reportProgramId(mediaID);
            infoPage.reportBlockLocation(bobLocation);
            infoPage.reportBlockId(bobType);
            infoPage.reportColumnId(columId);
            infoPage.reportBizPage(bp);
            infoPage.reportPageType(1);
            infoPage.commit();
        }
    }

    public void trackVoiceInfo(String type, String errorCode, String resultOutPut, String resultType,String contentId){
        // The voice action is kept in currentVoiceAction, and the message goes straight to
        // commonOp(115) on the caller's thread rather than through the queue.
        currentVoiceAction = new VoiceAction();
        currentVoiceAction.type = type;
        currentVoiceAction.errorCode = errorCode;
        currentVoiceAction.resultOutPut = resultOutPut;
        currentVoiceAction.resultType = resultType;
        currentVoiceAction.contentId = contentId;

        Message msg = new Message();
        msg.what = TYPE_VOICE;
        StbApp.sApp.mOpApp.commonOp(115, msg);
    }


    /**
     * Most recent voice, page-info and ad actions, written by trackVoiceInfo, trackPageInfo and
     * the ad Runnables respectively; currentAdAction is written on the background thread.
     */
    public VoiceAction currentVoiceAction;
    public PageInfoAction currentPageInfoAction;
    public AdAction currentAdAction;


    public void trackVodFullToSmallPlayAction(Action action, boolean fullScreen) {

    }

    public void trackVodSmallToSFullPlayAction(Action action,boolean fullScreen) {

    }

    public void trackVodBaseParam(Action action) {

    }

    /**
     * Base payload for all queued events. It defaults to code 1, full screen and playPa 0, and
     * subclasses add fields for their report type.
     */
    public static class Action {
        public int playAction = TYPE_PLAY_ACTION_1;
        public long startPlayTime;
        public long startActionTime;
        public long endActionTime;
        public int playPa = 0;
        public boolean isFullScreen = true;
        public boolean isVod;
        public String label;
        public String favType;
        public String playUrl;
        public Object obj;
        public AbsChannel absChannel;
        public AbsChannel lastChannel;
        public int playStatus;
        public boolean isHaedShift;
        public String ColumnId;
        public String SecScene;    // 二级业务场景
        public String recommend;
        public boolean sOpenIn;   // 打开资源

        public String customPa;

        // 主业务场景
        public String MainScene;

        public Action(int playAction) {
            this.playAction = playAction;
        }

        public Action() {
        }

        /**
         * Writes the static AppICHelper.playStatus rather than this action's playStatus field,
         * which stays 0.
         */
        public Action(int playStatus,int playAction,int playPa){
            AppICHelper.playStatus = playStatus;
            this.playAction = playAction;
            this.playPa = playPa;
        }
    }

    public static class OrderAction extends Action{
        public String orderProgramId;  //影片id 或者 系列id
        public String orderResult;
        public String packageId;
        public String packagePrice;
        public String orderType;

        public String orderId;
    }

    /**
     * Inner (non-static) classes such as this one need an enclosing helper instance, unlike the
     * static nested action classes.
     */
    public class AppAction extends Action{
        public String appid;
        public String packageName;
        public String appName;
        public long duration;
        public String url;

        public int onClickType;
    }

    /**
     * Static nested class, so trackPageInfo callers can create it without a helper instance.
     * onClickType is a string here, while AppAction.onClickType is an int.
     */
    public static class PageInfoAction extends Action{
        public String IndexColumn;
        public String IndexLine;
        public String onClickType;
        public String PageURL;
        public String Recommed;
        public String BlockId;
        public String ElementType;
        public String ElementId;
        public String ElementName;
        public String idPath;
        public boolean isSubMenuElement; // 是否二级菜单的节目

        public String blockTitle;
        public long blockId;
        public int blockLocation;
        public String pageType;
        public String bobStartTime;
        public String mediaType;
        public long programId;
        public String lableId;
        public String channelId;
        public String position;

        public long duration;
        public String appDetailId;
        public String intentUrl;   //应用深度链接
        public String requestId; // 推荐请求id

        public String module_pos;
        public String element_pos;
    }

    public class AdAction extends Action{
        public String AdSlotId;
        public int Form;
        public String adId;
        public String content;
        public int sDefault;
        public long TimeOffset;
        public String channelId;
        public String jumpUrl;
        public int action;
        public String parameter;
        public int AssetId;
        public long playedTime;

        public String cataLogId;
        public String areaCode;
    }

    public class UserAction extends Action{
        public String pa;
        public int scene;
        public String appID;
        public String targetID;
        public int targetType;
        public String targetName;
        public String url;
    }

    public static class SearchAction extends Action{
        public String keyword;
        public String keywordFrom;
        public int searchType;
        public String programids;
        public String prgidx;
        public String labelId;
        public String series_id;
        public String series_name;
        public String resultType;
        public String resultScene;
        public String area;
        public String result;
        public String resultUrl;
        public String url;
        public boolean isClickAction;
        public Program searchClickProgram;
    }

    public class ImgTxtAction extends Action{
        public String imageText_id;
        public String imageText_name;
        public String curr_label; //当前板块名
        public String startTimeofWatch;
        public String endTimeofWatch;
    }

    public class FilterAction extends Action{
        public int area;
        public String filterids;
        public String programids;
        public String prgidx;
        public String resultType;
        public String resultScene;
        public String resultUrl;
        public String result;
    }

    public static class RecommendAction extends Action{
        public String appId;
        public String method;
        public String series_id;
        public String series_name;
        public String curr_blockId;
        public String curr_column;
        public String curr_PrgId;
        public String programids;
        public String startIdx;
        public String prgidx;
        public String result;
        public String resultType;
        public String resultScene;
        public String resultUrl;
        public String scene;
        public String url;
        public String sceneId;
    }


    public class UserInfoAction extends Action{
        public String userID;
        public String userName;
        public String nickName;
        public String homeid;
        public String tel;
        public String gender;
        public String birth;
        public String age;
        public String address;
    }

    public class ColunmAction extends Action{
        public String hostId ;  // 系统设备唯一标识
        public String menuID;
        public String menuName;
        public int isLeave;
        public String operateType;// 操作类型
        public String startTime;// 起始时间
        public String endTime;//结束时间
        public String navigateName;

        public String appid;
        public String appName;

        public String scene;  //分类
        public long columId;   //栏目id
        public int columType;  //栏目类型
        public String blockId; //板块id
        public long columSourceFrom; //来源
        public String itemId;   //电视剧id
        public String programids; //获取数据id集合
        public String prgidx;
        public String resultType;
        public String resultId;
        public String resultScene;
        public String url;
        public String resultUrl;
        public String drainageMode;
        public String programId;
        public String programName;
        public String visitypeId;

        public long reportTime;
        public String elementPos;

        public String subjectName;
        public String columName;
        public String subjectId;

        public int programType;

        /**
         * Builds a new object field by field instead of calling super.clone, so it never throws.
         * Fields not copied (hostId, appName, reportTime, programType and Action fields other than
         * playAction and playPa, such as obj and label) keep their defaults, and a new field must
         * be added here to survive copying.
         */
        @Override
        public ColunmAction clone() throws CloneNotSupportedException {
            ColunmAction copy = new ColunmAction();
            copy.isLeave = isLeave;
            copy.menuID = menuID;
            copy.menuName = menuName;
            copy.operateType = operateType;
            copy.elementPos = elementPos;
            copy.startTime = startTime;
            copy.endTime = endTime;
            copy.navigateName = navigateName;

            copy.playAction = playAction;
            copy.playPa = playPa;
            copy.appid = appid;
            copy.scene = scene;
            copy.url = url;
            copy.columType = columType;
            copy.columId = columId;
            copy.blockId = blockId;
            copy.itemId = itemId;
            copy.columSourceFrom = columSourceFrom;
            copy.programids = programids;
            copy.prgidx = prgidx;
            copy.resultType = resultType;
            copy.resultId = resultId;
            copy.resultScene = resultScene;
            copy.resultUrl = resultUrl;
            copy.drainageMode = drainageMode;
            copy.programId = programId;
            copy.programName = programName;
            copy.visitypeId = visitypeId;

            copy.columName = columName;
            copy.subjectName = subjectName;
            copy.subjectId = subjectId;
            return copy;
        }
    }

    /**
     * Runs on the background thread. Disabled reporting drops messages, and the commonOp(115) hook
     * sees every message first; a non-null result stops the default dispatch.
     */
    Handler.Callback uiHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!enabled)
                return false;

            LiveActivity liveActivity = getLive();

            if (StbApp.sApp.mOpApp.commonOp(115, msg) != null) {
                return false;
            }

            switch (msg.what) {
                case TYPE_USER:
                    AppIcReportUtils.reportUserAction(msg);
                    break;
                case TYPE_LIVE:
                    // Live and time-shift reports need a live activity that is still open;
                    // otherwise the message is dropped.
                    if (liveActivity == null)
                        return false;
                    //上报频道上下线时保存上一个频道信息
                    if (msg.arg1>=0 && msg.arg1 <=8) {
                        if (msg.obj instanceof AbsChannel)
                            reportLastLiveAbsChannel = (AbsChannel) msg.obj;
                        else if (me.currentAction.isFullScreen)
                            reportLastLiveAbsChannel = liveActivity.getStationManager().getPlayChannel();
                    }
                    AppIcReportUtils.reportLive(msg, liveActivity);
                    // Lets the next trackLiveExit send its exit, since a live entry has now been
                    // reported.
                    sReportLiveIn = true;
                    break;
                case TYPE_VOD:
                    AppIcReportUtils.reportVod(msg);
                    break;
                case TYPE_TIMESHIFT:
                    if (liveActivity == null)
                        return false;
                    AppIcReportUtils.reportTimeShift(msg, liveActivity);
                    break;

                case TYPE_STARTOVER:
                    AppIcReportUtils.reportStartOver(msg);
                    break;

                case TYPE_COLUM:
                    AppIcReportUtils.reportColumAction(msg);
                    break;

                case TYPE_FILTER:
                    AppIcReportUtils.reportFilterAction(msg);
                    break;

                case TYPE_RECOMMEND:
                    AppIcReportUtils.reportRecommendAction(msg);
                    break;

                case TYPE_USER_INFO:
                    AppIcReportUtils.reportUserInfoAction(msg);
                    break;

                case TYPE_SEARCH:
                    AppIcReportUtils.reportSearchAction(msg);
                    break;

                case TYPE_IMGTXT:
                    AppIcReportUtils.reportImgTxtInfo(msg);
                    break;

                case TYPE_APP:
                    AppIcReportUtils.reportAppAction(msg);
                    break;
            }
            // Also returned for whats without a case, which are then consumed without a report.
            return true;
        }
    };

    public void removePendingMessage() {
        // Clears every queued message and posted Runnable, including ad, QR-code and payment
        // reports not yet run.
        uiHandler.removeCallbacksAndMessages(null);
    }

    public void trackAd(final String adSlotId, final int type, final String adid, final String content, final Uri uri,
                        final String clickUrl) {
        Log.d(TAG, "trackAd slotid=" + adSlotId + ", type=" + type + ", adid=" + adid + ", content=" + content + ", uri=" + uri);

        // All work happens on the background thread. Null slot, ad id or content are simply not
        // reported.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                InfoAd infoAd = new InfoAd();
                if(adSlotId != null){
                    infoAd.reportAdslotid(adSlotId);
                }

                infoAd.reportForm("" + type);

                if(adid != null){
                    infoAd.reportAdid(adid);
                }

                if(content != null){
                    infoAd.reportContent(content);
                }
                infoAd.reportAreaCode(StbApp.sApp.mOpApp.getHomedAdAreaCode());


                String channelId = null;
                if (uri != null) {
                    // The channel id comes from the URI's "chnlid" query parameter when present.
                    channelId = uri.getQueryParameter("chnlid");
                    if(channelId != null){
                        infoAd.reportChannelId(channelId);
                    }
                }
                // The hook may adjust the InfoAd before scene, URL and default flag are set; its
                // return value is not checked here.
                StbApp.sApp.mOpApp.commonOp(39,0,null,infoAd,null);
                infoAd.reportScene(getCurrentScene());
                infoAd.reportUrl(uri != null ? uri.toString() : null);
                // The committed report always says not-default, while the AdAction's sDefault
                // below depends on whether content is empty.
                infoAd.reportIs_default("" + 0);

                Message msg = new Message();
                msg.what = TYPE_APP_AD;

                currentAdAction = new AdAction();
                currentAdAction.AdSlotId = adSlotId;
                currentAdAction.Form = type;
                currentAdAction.adId = adid;
                currentAdAction.content = content;
                if (TextUtils.isEmpty(content)) {
                    currentAdAction.sDefault = 1;
                } else {
                    currentAdAction.sDefault = 0;
                }
                currentAdAction.TimeOffset = 0;
                currentAdAction.channelId = channelId;
                currentAdAction.jumpUrl = clickUrl;

                currentAdAction.areaCode = StbApp.sApp.mOpApp.getHomedAdAreaCode();
                currentAdAction.TimeOffset = 0;
                // When the hook consumes the message, the InfoAd is not committed; otherwise it is
                // committed after currentAdAction is built.
                if(StbApp.sApp.mOpApp.commonOp(115,msg) != null){
                    return;
                }
                infoAd.commit();
            }
        });
    }

    /**
     * Derives a scene code from the foreground activity. Live is split by shift mode, and the
     * player is split into details, VOD and back-watch. An unmatched activity falls back to "S9"
     * when the host's current id is "user_center", and to "S0" otherwise.
     */
    public String  getCurrentScene(){
        Activity activity = StbApp.sApp.getCurrentActivity();
        String scence;
        if(activity instanceof MainActivity){
            scence = "S1";
        }else if(activity instanceof ListActivity){
            scence = "0105";
        }else if(activity instanceof SearchActivity){
            scence = "0122";
        }else if(activity instanceof  LiveActivity){
            if(((LiveActivity)activity).getStationManager().isShiftMode()){
                scence = "S102";
            }else {
                scence = "S101";
            }
        }else if(activity instanceof VideoPlayerActivity){
            if (((VideoPlayerActivity)activity).getUIManager().isFragmentAdded(UIManager.ID_UI_VOD_DETAILS)){
                scence = "S7";
            }else{
                if(((VideoPlayerActivity)activity).isVod()){
                    scence = "S104";
                }else{
                    scence =  "S103";
                }
            }
          }else if(activity instanceof SubjectActivity){
            scence =  "S6";
        }else if(activity instanceof NewsActivity){
            scence = "S1";
        } else if ("user_center".equals(HostActivity.getCurrentId())) {
            return "S9";
        } else{
            scence =  "S0";
        }
        return scence;
    }

    /**
     * 上报视频广告
     * @param adItem
     * @param videoId
     * @param label
     * @param action
     * @param playedTime
     */
    public void trackVideoAd(final AdListResp.AdItem adItem, final String videoId, final String label, final int action, final long playedTime) {
        Log.d(TAG, "trackVideoAd videoId=" + videoId + ", label=" + label + ", action=" + action + ", playedTime=" + playedTime);
        // adItem must not be null, since the Runnable reads its id, insert time and click URL.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                InfoAd infoAd = new InfoAd();
                infoAd.reportForm(String.valueOf(7));

                if(adItem.adid != null){
                    infoAd.reportAdid(adItem.adid);
                }

                infoAd.reportAreaCode(StbApp.sApp.mOpApp.getHomedAdAreaCode());

                // The committed InfoAd carries insert_time as its time offset, while the
                // AdAction's TimeOffset ends as 0 after its second assignment.
                infoAd.reportTime_offset(String.valueOf(adItem.insert_time));
                infoAd.reportAction(action);
                infoAd.reportAssetId(videoId);
                infoAd.reportTsid(String.valueOf(playedTime));
                if(label != null){
                    infoAd.reportCatalogId(label);
                }
                infoAd.reportScene(getCurrentScene());
                infoAd.reportUrl("");


                Message msg = new Message();
                msg.what = TYPE_APP_AD;

                currentAdAction = new AdAction();
                currentAdAction.AdSlotId = "";
                // The AdAction records form 3 while the InfoAd above is reported as form 7.
                currentAdAction.Form = 3;
                currentAdAction.adId = adItem.adid;
                currentAdAction.content = "";
                currentAdAction.sDefault = 0;
                currentAdAction.TimeOffset = adItem.insert_time;
                currentAdAction.channelId = "";
                currentAdAction.jumpUrl = adItem.clk_url;
                currentAdAction.areaCode = StbApp.sApp.mOpApp.getHomedAdAreaCode();
                currentAdAction.playedTime = playedTime;
                currentAdAction.TimeOffset = 0;
                currentAdAction.cataLogId = label;
                if(StbApp.sApp.mOpApp.commonOp(115, msg) != null){
                    return;
                }
                infoAd.commit();
            }
        });
    }

    public void trackPayQrCode(final String videoId, final String videoName, final String datas, final String orderType) {
        Log.d(TAG, "trackPayQrCode: videoId = " + videoId + " ,datas = " + datas);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                InfoPopQRCode infoPopQRCode = new InfoPopQRCode();
                StbApp.sApp.mOpApp.commonOp(39,0,null,infoPopQRCode,null);
                // An empty or "0" video id is reported as the text "null".
                infoPopQRCode.reportMovId((!TextUtils.isEmpty(videoId) && !"0".equals(videoId) )? videoId : "null");
                infoPopQRCode.reportmovAddetName(videoName);

                String orderid = null;
                String feecode = null;
                String flag = orderType;
                // datas is scanned like a query string; each value runs to the next "&" or to the
                // end. For example, "ORDERID=A1&OPT=2&FLAG=x" gives order id "A1", fee code "2"
                // and flag "x".
                if (!TextUtils.isEmpty(datas) && datas.contains("ORDERID=")) {
                    int startIndex = datas.indexOf("ORDERID=") + "ORDERID=".length();
                    int endIndex = datas.indexOf("&", startIndex);
                    if (endIndex == -1)
                        endIndex = datas.length();

                    orderid = datas.substring(startIndex, endIndex);
                }

                if (!TextUtils.isEmpty(datas) && datas.contains("OPT=")) {
                    int startIndex = datas.indexOf("OPT=") + "OPT=".length();
                    int endIndex = datas.indexOf("&", startIndex);
                    if (endIndex == -1)
                        endIndex = datas.length();
                    feecode = datas.substring(startIndex, endIndex);
                }

                // A FLAG value in datas overrides the orderType argument.
                if (!TextUtils.isEmpty(datas) && datas.contains("FLAG=")) {
                    int startIndex = datas.indexOf("FLAG=") + "FLAG=".length();
                    int endIndex = datas.indexOf("&", startIndex);
                    if (endIndex == -1)
                        endIndex = datas.length();
                    flag = datas.substring(startIndex, endIndex);
                }

                infoPopQRCode.reportOrderId(orderid);
                infoPopQRCode.reportFlag(flag);
                // The OPT value must be an integer string when present, as it is parsed for the
                // product type.
                if (!TextUtils.isEmpty(feecode))
                    infoPopQRCode.reportProductType(Integer.parseInt(feecode));
                infoPopQRCode.reportAction("0");
                infoPopQRCode.commit();
            }
        });
    }


    public void trackSingleMediaPay(final Video video, final String amount, final String freeStartTime, final String freeEndTime ) {
        // video must not be null. Both times are taken from the clock when the Runnable runs, and
        // the hook may adjust the report before the unconditional commit.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                InfoMoviePay infoMoviePay = new InfoMoviePay();

                infoMoviePay.reportMovId(video.video_id);
                infoMoviePay.reportMovAddetName(video.video_name);
                infoMoviePay.reportConsumeDate(TimeHelper.getDetailTime_e(System.currentTimeMillis()));
                infoMoviePay.reportConsumeAmount(amount);

                infoMoviePay.reportPackageProviderId(video.providerid);
                infoMoviePay.reportProviderName(video.provider_name);
                infoMoviePay.reportUserName(StbApp.currentLogin != null ? StbApp.currentLogin.user_name : null);
                infoMoviePay.reportFeeStartTime(freeStartTime);
                infoMoviePay.reportFeeEndTime(freeEndTime);
                infoMoviePay.reportLocalTime(TimeHelper.getDetailTime(System.currentTimeMillis()));
                StbApp.sApp.mOpApp.commonOp(39,0,null,infoMoviePay,null);
                infoMoviePay.commit();
            }
        });
    }


    /**
     * Only hands the object and scene to the hook. Nothing is committed here, so the hook decides
     * whether anything is sent.
     */
    public void trackSwitchPage(String switchScene) {
        InfoSwitchPage infoSwitchPage = new InfoSwitchPage();
        StbApp.sApp.mOpApp.commonOp(39,0,null,infoSwitchPage,switchScene);
    }

    public void trackSwitchMode(String switchMode) {
        InfoSwitchMode infoSwitchMode = new InfoSwitchMode();
        StbApp.sApp.mOpApp.commonOp(39,0,null,infoSwitchMode,switchMode);
    }

    // 根据Program上报节目点击
    public void trackPageInfo(Program program, int indexLine, String pageUrl) {
        // Reports a click on one program. The column id is its original id or "0", and its subject
        // id becomes the block id.
        String columnId;
        if (program.original_id != null) {
            columnId = program.original_id;
        } else {
            columnId = "0";
        }
        String recommend = getRecommendByDataFrom(program.datafrom, "0");
        // A non-empty _subject_id_ must be numeric, since Integer.parseInt throws otherwise; an
        // empty one counts as 0.
        int dataSubjectId = TextUtils.isEmpty(program._subject_id_) ? 0 : Integer.parseInt(program._subject_id_);
        String elementId = program.original_id;
        String elementType = "" + program.type;
        Log.d(TAG, "trackPageInfo elementId = " + elementId);
        // Episodic types 2 and 4 use the original series id. Type 3 falls back to the numeric id
        // when the original id is empty. Type 21 uses the numeric id and is reported as element
        // type "11".
        if (program.type == 2 || program.type == 4) {
            elementId = program.original_series_id;
        } else if (program.type == 3) {
            if (TextUtils.isEmpty(elementId)) {
                elementId = "" + program.id;
            }
        } else if (program.type == 21) {
            elementId = "" + program.id;
            elementType = "11";
        }
        Log.d(TAG, "trackPageInfo columnId = " + columnId + ", recommend = " + recommend + ", dataSubjectId = "
                + dataSubjectId + ", elementId = " + elementId + ", indexLine = " + indexLine);
        PageInfoAction pageInfoAction = buildPageInfoAction(columnId, "" + indexLine, "1", recommend,
                "" + dataSubjectId, elementType, pageUrl, elementId, program.name);
        String appId = null;
        String appName = null;
        String packageName = null;
        String element_pos = null;
        String module_pos = null;
        // Optional extension JSON supplies app id, app name, package name and element and module
        // positions; optString yields "" for missing keys.
        JSONObject json = program.getExtendJson();
        if (json != null) {
            appId = json.optString("APPID");
            appName = json.optString("APPName");
            packageName = json.optString("packagename");
            element_pos = json.optString("EMP");
            module_pos = json.optString("MDP");
        }
        pageInfoAction.element_pos = element_pos;
        pageInfoAction.module_pos = module_pos;
        pageInfoAction.blockLocation = indexLine;
        // Click type 1 with the subject id as block id; the package name goes in the activation
        // URL slot.
        me.trackPageInfo(1, 0, 0, "0", "" + program.type, program.id, 0, dataSubjectId, program.label,
                HomedDataManager.getCurrentPageName(), appId, appName, packageName, 0, pageInfoAction);
    }

    /**
     * 构造PageInfoAction数据，用于特殊需求上报（菜单项和节目项）
     * @param columnId
     * @param indexLine
     * @param onClickType 0：曝光，1点击
     * @param recommend
     * @param blockId 板块id
     * @param elementType
     * @param pageUrl
     * @param elementId
     * @param elementName
     * @return
     */
    public PageInfoAction buildPageInfoAction (String columnId, String indexLine , String onClickType , String recommend
                                                , String blockId, String elementType, String pageUrl , String elementId, String elementName  ) {
        // Same as the full overload with the sub-menu flag false.
        return buildPageInfoAction(columnId, indexLine, onClickType, recommend, blockId, elementType, pageUrl,
                elementId, elementName, false);
    }
    // isSubMenuElement true:标记要上报的节目是二级菜单的节目
    public PageInfoAction buildPageInfoAction (String columnId, String indexLine , String onClickType , String recommend
            , String blockId, String elementType, String pageUrl , String elementId, String elementName
                                                , boolean isSubMenuElement ) {
        Log.d(TAG, "buildPageInfoAction columnId = " + columnId + " ,indexLine = " + indexLine + " ,onClickType = " + onClickType + " ,recommend = " + recommend
                + " ,blockId = " + blockId + " ,elementType = " + elementType + " ,pageUrl = " + pageUrl + " ,elementId = " + elementId
                + " ,elementName = " + elementName + " ,isSubMenuElement = " + isSubMenuElement);
        // A plain copy of the arguments; no defaults are applied, so null inputs stay null.
        PageInfoAction pageInfoAction = new PageInfoAction();
        pageInfoAction.ColumnId = columnId;
        pageInfoAction.IndexLine = indexLine;
        pageInfoAction.onClickType = onClickType;
        pageInfoAction.Recommed = recommend;

        pageInfoAction.BlockId = blockId;
        pageInfoAction.ElementType = elementType;
        pageInfoAction.PageURL = pageUrl;
        pageInfoAction.ElementId = elementId;
        pageInfoAction.ElementName = elementName;

        pageInfoAction.isSubMenuElement = isSubMenuElement;

        return pageInfoAction;
    }

    // 上报菜单项的曝光
    public void trackMenuExposure(MenuEntry menuEntry, int menuEntryIndex) {
        Log.d(TAG, "trackMenuExposure sSpecialReportLevel = " + BusinessConfig.sSpecialReportLevel +
                ", sEnableCollectV2 = " + BusinessConfig.sEnableCollectV2 +
                ", sEnableV1SpecialReport = " + BusinessConfig.sEnableV1SpecialReport);
        // Exposure needs special-report level 3 or more and either the V2 or the V1 special-report
        // switch.
        if (menuEntry != null && BusinessConfig.sSpecialReportLevel >= 3 // 是否支持曝光
                && (BusinessConfig.sEnableCollectV2 ||  BusinessConfig.sEnableV1SpecialReport)) { // 特殊上报开关
            String columnId = null;
            String elementId = null;
            if (menuEntry.label != null) {
                columnId = menuEntry.label.original_id;
                // When the entry's label is the same object as its current sub-label, the
                // sub-label's original id is the element id. In both branches the value comes from
                // the same label object.
                if (menuEntry.label == menuEntry.currentSubLabel) { // 表示是二级标签
                    elementId = menuEntry.currentSubLabel.original_id;
                    Log.d(TAG, "trackMenuExposure elementId = " + elementId + " ,name = " + menuEntry.name);
                } else {
                    elementId = menuEntry.label.original_id;
                }
            }
            String mediaType = "" + menuEntry.type;
            String elementName = menuEntry.name;
            Log.d(TAG, "trackMenuExposure columnId = " + columnId + " ,menuEntryIndex = " + menuEntryIndex
                    + " ,mediaType = " + mediaType  + " ,elementName = " + elementName + " ,elementId = " + elementId);
            // Menu exposures use click type "0", recommend "1", block "0", element type "12", and
            // the main activity's class name as page URL.
            PageInfoAction pageInfoAction = buildPageInfoAction(columnId, "" + menuEntryIndex, "0", "1",
                    "0", "12", MainActivity.class.getName(), elementId, elementName);
            me.trackPageInfo(0, 0, 0, "0",
                    mediaType, 0, 0, 0, menuEntry.id, HomedDataManager.getCurrentPageName(),
                    null, null, null, 0, pageInfoAction);
        }
    }

    public void trackMenuClick(MenuEntry menuEntry, int menuEntryIndex) {
        if(menuEntry == null) {
            LogHelper.i(TAG,"trackMenuClick menuEntry is null");
            return ;
        }
        // Clicks are sent only when the extended option "menu.click.track" is exactly "1", besides
        // one of the two report switches.
        String trackEnable = BusinessConfig.getExtOption("menu.click.track");
        LogHelper.i(TAG,menuEntry.toString() + ",trackEnable = "+trackEnable);
        if ((BusinessConfig.sEnableCollectV2 ||  BusinessConfig.sEnableV1SpecialReport)
                && TextUtils.equals("1", trackEnable)) {
            String columnId = null;
            if (menuEntry.label != null) {
                columnId = menuEntry.label.original_id;
            }
            String mediaType = "" + menuEntry.type;
            String elementName = menuEntry.name;
            Log.d(TAG, "trackMenuClick columnId = " + columnId + " ,menuEntryIndex = " + menuEntryIndex
                    + " ,mediaType = " + mediaType  + " elementName = " + elementName);
            // For menu clicks the column id doubles as the element id.
            PageInfoAction pageInfoAction = buildPageInfoAction(columnId, "" + menuEntryIndex, "1", "1",
                    "0", "12", MainActivity.class.getName(), columnId, elementName);
            me.trackPageInfo(1, 0, 0, "0",
                    mediaType, 0, 0, 0, menuEntry.id, HomedDataManager.getCurrentPageName(),
                    null, null, null, 0, pageInfoAction);
        }

    }

    public void trackLineEntryExposure(LineEntry lineEntry, int index) {
        Log.d(TAG, "trackLineEntryExposure sSpecialReportLevel = " + BusinessConfig.sSpecialReportLevel +
                ", sEnableCollectV2 = " + BusinessConfig.sEnableCollectV2 +
                ", sEnableV1SpecialReport = " + BusinessConfig.sEnableV1SpecialReport);
        // Level 0 or more allows exposure, so only the two switches gate it. The line itself is
        // reported first, then its content.
        if (lineEntry != null && BusinessConfig.sSpecialReportLevel >= 0  // 是否支持曝光
                && (BusinessConfig.sEnableCollectV2 || BusinessConfig.sEnableV1SpecialReport)) { // 特殊上报开关
            trackLineEntry(lineEntry, index, "0");
            Log.d(TAG, "trackLineEntryExposure data = " + lineEntry.data);
            // A weak reference to a menu fragment means the line's data is the fragment. Exposure
            // then moves on to the fragment's next line with index plus one, recursing until
            // getNextLine returns null.
            if (lineEntry.data instanceof WeakReference<?>) {
                WeakReference<BaseMenuFragment> ref = (WeakReference<BaseMenuFragment>) lineEntry.data;
                if (ref != null) {
                    BaseMenuFragment bmf = ref.get();
                    BaseLine nextLine = null;
                    if (bmf != null) {
                        nextLine = bmf.getNextLine(lineEntry);
                    }
                    if (nextLine != null) {
                        Log.d(TAG, "trackLineEntryExposure " + (nextLine.lineEntry != null ? ("title = " + nextLine.lineEntry.title + ",type = " + nextLine.lineEntry.type
                                        + (nextLine.lineEntry.label != null ? ("id = " + nextLine.lineEntry.label.id + ", original_id = " + nextLine.lineEntry.label.original_id) : ", label is null"))
                                : "lineEntry is null"));
                        trackLineEntryExposure(nextLine.lineEntry, index + 1);
                    } else {
                        Log.d(TAG, "trackLineEntryExposure nextLine is null");
                    }
                } else {
                    Log.d(TAG, "trackLineEntryExposure ref is null");
                }
            } else if (BusinessConfig.sSpecialReportLevel >= 1 && lineEntry.data != null) {
                // Any other non-null data must be a List<Program>; this cast is unchecked.
                List<Program> programList = (List<Program>) lineEntry.data;
                String columnId = getColumnId(lineEntry);
                boolean isSubMenuProgram = isSubMenuProgram(lineEntry);
                String blockId = null;
                if (lineEntry.blockItem != null)
                    blockId = "" + lineEntry.blockItem.sub_id;
                // In component-template layouts, positions and programs pair up by index, up to
                // the shorter of the two lists, and nList replaces the data when it is non-empty.
                if (lineEntry.lineConfig != null && lineEntry.lineConfig.childPositions != null) { // 组件模板布局
                    int childPositionSize = lineEntry.lineConfig.childPositions.size();
                    if (lineEntry.nList != null && !lineEntry.nList.isEmpty()) {
                        programList = lineEntry.nList;
                        Log.d(TAG, "trackLineEntryExposure set nList");
                    }
                    int programSize = programList.size();
                    int size = Math.min(childPositionSize, programSize);
                    int slideshow = 0; // 轮播坐位
                    int fixProgramPosition = 0; // 调整programPosition, 有些坐位无节目
                    // Placeholder reports start numbering at 10000 and count up, so they never
                    // coincide with real position indexes.
                    int recordIndex = 10000; // 防止与正常排号冲突
                    Log.d(TAG, "trackLineEntryExposure childPositionSize = " + childPositionSize +
                            ", programSize = " + programSize + ", size = " + size + ", title = " + lineEntry.title +
                            (lineEntry.template == null ? ", template is null": (", slideshow = " + lineEntry.template.slideshow + ", play = " + lineEntry.template.play)) +
                            ", mediaPosition = " + lineEntry.lineConfig.mediaPosition);
                    for (int i = 0; i < size; i++) {
                        ThemeManager.AbsPosition pos = lineEntry.lineConfig.childPositions.get(i);
                        Program program = programList.get(i);
                        Log.d(TAG, "trackLineEntryExposure itemType[" + i + "] = " + pos.itemType +
                                ", noProgramAbsPositionSize = " + fixProgramPosition + ", slideshow = " + slideshow + ", program = " + program);
                        // A carousel position is skipped but shifts later indexes. Slideshow 3 at
                        // position 0, a program at 1, an empty non-media position at 2 and a
                        // program at 3 are reported as indexes 1-1+3=3 and 3-2+3=4.
                        if ((pos.itemType == 5 || pos.itemType == 11) && lineEntry.template != null && lineEntry.template.slideshow > 1) { // 轮播
                            fixProgramPosition++;
                            slideshow = lineEntry.template.slideshow;
                            continue;
                        }
                        if (program == null) { // 有的坐位没数据，也需要记录
                            fixProgramPosition++;
                            // A position counts as live when there is no template, when the media
                            // type is 0 with no play value, or when play is 1.
                            boolean isLive = lineEntry.template == null || ((lineEntry.lineConfig.mediaType == 0 && lineEntry.template.play == null) || (lineEntry.template.play != null && lineEntry.template.play == 1));
                            Log.d(TAG, "trackLineEntryExposure no program isLive = " + isLive);
                            // An empty slot is reported only if it is the media position (live, or
                            // a video view whose play value is not 3) or its item type is 3; other
                            // empty slots are only counted.
                            if (((lineEntry.lineConfig.mediaPosition == i && (isLive // 有直播画面，
                                    || (lineEntry.lineConfig.mediaType > 0   // 或者videoview，但是没有点播节目
                                    && (lineEntry.template == null || lineEntry.template.play == null || lineEntry.template.play != 3)))))
                                    || pos.itemType == 3) {
                                // The placeholder takes the layout template's play value as its
                                // type, an empty original id, and the line's block id as subject.
                                program = new Program();
                                if (lineEntry.lineConfig.template != null && lineEntry.lineConfig.template.play != null) {
                                    program.type = lineEntry.lineConfig.template.play;
                                    Log.d(TAG, "trackLineEntryExposure set program type = " + program.type);
                                }
                                program.original_id = "";
                                program._subject_id_ = blockId;
                                trackLineEntryElement(program, recordIndex++, columnId, "0", isSubMenuProgram);
                            }
                        } else {
                            program = programList.get(i);
                            program._subject_id_ = blockId;
                            // Real programs are reported at their position minus skipped slots
                            // plus the carousel offset.
                            trackLineEntryElement(program, i - fixProgramPosition + slideshow, columnId, "0", isSubMenuProgram);
                        }
                    }
                } else {
                    // Without a template, each program is reported at its list index.
                    for (int i = 0; i < programList.size(); i++) {
                        Program program = programList.get(i);
                        program._subject_id_ = blockId;
                        trackLineEntryElement(program, i, columnId, "0", isSubMenuProgram);
                    }
                }
            }
        }
        Log.d(TAG, "trackLineEntryExposure end");
    }

    public void trackLineEntryClick(LineEntry lineEntry, int index) {
        Log.d(TAG, "trackLineEntryClick sSpecialReportLevel = " + BusinessConfig.sSpecialReportLevel +
                ", sEnableCollectV2 = " + BusinessConfig.sEnableCollectV2 +
                ", sEnableV1SpecialReport = " + BusinessConfig.sEnableV1SpecialReport);
        // Clicks need special-report level 2 or more in addition to one of the two switches.
        if (lineEntry != null && (BusinessConfig.sEnableCollectV2
                || BusinessConfig.sEnableV1SpecialReport) && BusinessConfig.sSpecialReportLevel >= 2) { // 特殊上报开关
            trackLineEntry(lineEntry, index, "1");
        }
    }

    public boolean isSubMenuProgram(LineEntry lineEntry) {
        // True when the line sits under a parent that has a selected sub-label.
        return lineEntry != null && lineEntry.parent != null && lineEntry.parent.currentSubLabel != null;
    }

    /**
     * lineEntry must not be null; its parent, label and blockItem may be.
     */
    public void trackLineEntry(LineEntry lineEntry, int index, String onClickType) {
        String columnId = null;
        String blockId = null;
        String elementId = null;
        Log.d(TAG, "trackLineEntry " + ((lineEntry.parent != null) ? ("currentSubLabel = " + lineEntry.parent.currentSubLabel) : "parent is null"));
        String mediaType = "11";
        if (lineEntry.parent != null && lineEntry.parent.currentSubLabel != null) { // 表示是二级标签
            // Under a sub-label, index 0 reports the sub-label as a menu exposure and stops,
            // whatever onClickType is. That report passes through trackMenuExposure's own level-3
            // gate.
            if (index == 0) { // 索引为0时作为菜单项曝光上报
                // The sub-menu entry's position is the sub-label's index among the parent label's
                // children, or 0 when they are unknown; indexOf gives -1 if it is absent.
                MenuEntry subMenuEntry = new MenuEntry(lineEntry.parent.currentSubLabel);
                subMenuEntry.currentSubLabel = lineEntry.parent.currentSubLabel;
                int subMenuEntryIndex = 0;
                if (lineEntry.parent.label != null && lineEntry.parent.label.children != null) {
                    subMenuEntryIndex = lineEntry.parent.label.children.indexOf(lineEntry.parent.currentSubLabel);
                    Log.d(TAG, "trackLineEntry subMenuEntryIndex = " + subMenuEntryIndex);
                }
                trackMenuExposure(subMenuEntry, subMenuEntryIndex);
                return;
            }
            columnId = lineEntry.parent.currentSubLabel.original_id;
            Log.d(TAG, "trackLineEntry currentSubLabel.original_id = " + columnId);
            if (lineEntry.blockItem != null) {
                blockId = "" + lineEntry.blockItem.sub_id;
                elementId = blockId;
            }
        } else {
            // Outside sub-labels, the line's own label is preferred and the parent's label is the
            // fallback; the block id doubles as the element id.
            if (lineEntry.label != null) {
                Log.d(TAG, "trackLineEntry label.original_id = " + lineEntry.label.original_id);
                columnId = lineEntry.label.original_id;
            } else if (lineEntry.parent != null && lineEntry.parent.label != null) {
                Log.d(TAG, "trackLineEntry parent.label.original_id = " + lineEntry.parent.label.original_id);
                columnId = lineEntry.parent.label.original_id;
            }
            if (lineEntry.blockItem != null) {
                blockId = "" + lineEntry.blockItem.sub_id;
                elementId = blockId;
            }
        }
        String elementName = lineEntry.title;
        boolean isSubMenuProgram = isSubMenuProgram(lineEntry);
        Log.d(TAG, "trackLineEntry columnId = " + columnId + " ,lineEntryIndex = " + index +
                " ,mediaType = " + mediaType + " ,blockId = " + blockId + " ,elementName = " + elementName
            + " ,onClickType = " + onClickType + " ,elementId = " + elementId + " ,isSubMenuProgram = " + isSubMenuProgram);
        PageInfoAction pageInfoAction = buildPageInfoAction(columnId, "" + index, onClickType,
                "1", blockId, mediaType, MainActivity.class.getName(), elementId, elementName, isSubMenuProgram);
        // A missing block id becomes 0 through parseInt.
        me.trackPageInfo(parseInt(onClickType), 0, 0, "0", mediaType, 0, 0,
                parseInt(blockId), columnId, HomedDataManager.getCurrentPageName(), null, null, null, 0, pageInfoAction);
    }

    /**
     * Returns 0 for null, empty or non-numeric input instead of throwing. For example, "12" gives
     * 12 and "abc" gives 0 after a printed stack trace.
     */
    public static int parseInt(String itemType) {
        int ret = 0;
        try {
            if (!TextUtils.isEmpty(itemType))
                ret = Integer.parseInt(itemType);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void trackLineEntryElement(Program program, int index, String columnId, String onClickType, boolean isSubMenuElement) {
        String appid = null;
        String appName = null;
        String packageName = null;
        // A null program is silently skipped.
        if (program != null) {
            String elementId = me.getElementId(program);
            String elementType = "" + program.type;
            // Only type 3 reads app details from the extension JSON; type 21 is reported as
            // element type "11".
            if (program.type == 3) {
                Log.d(TAG, "trackLineEntryElement elementId = " + elementId);
                JSONObject json = program.getExtendJson();
                if (json != null) {
                    appid = json.optString("APPID");
                    appName = json.optString("APPName");
                    packageName = json.optString("packagename");
                }
                Log.d(TAG, "trackLineEntryElement: appId = " + appid
                        + " ,appName = " + appName + " ,packageName = " + packageName);
            } else if (program.type == 21) {
                elementType = "11";
            }
            String recommend = getRecommendByDataFrom(program.datafrom, "0");
            PageInfoAction pageInfoAction = buildPageInfoAction(columnId, "" + index, onClickType,
                    recommend, program._subject_id_, elementType, "", elementId, program.name, isSubMenuElement);
            Log.d(TAG, "trackLineEntryElement request_id = " + program.request_id);
            // The recommendation request id is attached only when present.
            if (!TextUtils.isEmpty(program.request_id))
                pageInfoAction.requestId = program.request_id;

            me.trackPageInfo(parseInt(onClickType), 0, 0, "0",
                    "" + program.type, 0, 0, parseInt(program._subject_id_),
                    columnId, HomedDataManager.getCurrentPageName(), appid, appName, packageName, 0, pageInfoAction);
        }
    }

    /**
     * 优先取 original_id，为空时取 id
     * @return
     */
    public String getColumnId(LineEntry lineEntry) {
        // Precedence: the parent's selected sub-label, then the line's label, then the parent's
        // label, then the parent itself. At each step an empty original id falls back to the
        // numeric id. Returns null when none of them exist.
        if (lineEntry == null) {
            Log.d(TAG, "getColumnId lineEntry is null");
            return null;
        }
        String columnId = null;
        if (lineEntry.parent != null && lineEntry.parent.currentSubLabel != null) {
            columnId = lineEntry.parent.currentSubLabel.original_id;
            Log.d(TAG, "getColumnId currentSubLabel.original_id");
            if(TextUtils.isEmpty(columnId)) {
                columnId = "" + lineEntry.parent.currentSubLabel.id;
                Log.d(TAG, "getColumnId currentSubLabel.id");
            }
        } else if (lineEntry.label != null) {
            columnId = lineEntry.label.original_id;
            Log.d(TAG, "getColumnId label.original_id");
            if(TextUtils.isEmpty(columnId)) {
                columnId = "" + lineEntry.label.id;
                Log.d(TAG, "getColumnId label.id");
            }
        } else if (lineEntry.parent != null && lineEntry.parent.label != null) {
            columnId = lineEntry.parent.label.original_id;
            Log.d(TAG, "getColumnId parent.label.original_id");
            if(TextUtils.isEmpty(columnId)) {
                columnId = "" + lineEntry.parent.label.id;
                Log.d(TAG, "getColumnId parent.label.id");
            }
        } else if (lineEntry.parent != null) {
            columnId = lineEntry.parent.original_id;
            Log.d(TAG, "getColumnId parent.original_id");
            if(TextUtils.isEmpty(columnId)) {
                columnId = lineEntry.parent.id;
                Log.d(TAG, "getColumnId parent.id");
            }
        }
        return columnId;
    }

    // 策略0 取 program 的 original_id（为空时取 "0"），否则取传入的 defValue
    public String getColumnId(Program program, String defValue) {
        // With the extended option "column.id.strategy" at 0 (the default), this uses the
        // program's original id or "0"; any other value returns defValue.
        int columnIdStrategy = BusinessConfig.getExtIntOption("column.id.strategy", 0);
        Log.d(TAG, "getColumnId strategy = " + columnIdStrategy + ", defValue = " + defValue);
        String columnId;
        if (columnIdStrategy == 0) {
            if (program != null && program.original_id != null) {
                columnId = program.original_id;
            } else {
                columnId = "0";
            }
        } else {
            columnId = defValue;
        }
        return columnId;
    }

    public String getElementId(Program program) {
        // Under strategy 0 (the default), ids follow the same per-type rules as
        // trackPageInfo(Program, …). Any other strategy uses the numeric id, except type 2, which
        // uses series_id; type 4 is not special there. Null for a null program.
        int strategy = BusinessConfig.getExtIntOption("element.id.strategy", 0);
        String elementId = null;
        if (program != null) {
            if (strategy == 0) {
                elementId = program.original_id;
                if (program.type == 2 || program.type == 4) {
                    elementId = program.original_series_id;
                } else if (program.type == 3) {
                    Log.d(TAG, "getElementId elementId = " + elementId);
                    if (TextUtils.isEmpty(elementId)) {
                        elementId = "" + program.id;
                    }
                } else if (program.type == 21)
                    elementId = "" + program.id;
            } else {
                elementId = "" + program.id;
                if (program.type == 2) {
                    elementId = "" + program.series_id;
                }
                Log.d(TAG, "getElementId elementId = " + elementId + ", type = " + program.type);
            }
        }
        return elementId;
    }

    public void trackProgramsExposure(List<Program> programList, int startIndex) {
        // Delegates with an empty column id.
        trackProgramsExposure(programList, startIndex, "");
    }

    public void trackProgramsExposure(List<Program> programList, int startIndex, String columnId) {
        if (programList == null || programList.isEmpty()) {
            Log.d(TAG, "trackProgramsExposure programList isEmpty");
            return;
        }
        // With the extended option "program.track.strategy" set to 1, each program goes through
        // trackProgram with the given column id. Otherwise trackLineEntryElement is used with an
        // empty column id.
        int trackStrategy = BusinessConfig.getExtIntOption("program.track.strategy", 0);
        Log.d(TAG, "trackProgramsExposure offset = " + startIndex + ", trackStrategy = " + trackStrategy);
        for (int i = 0; i < programList.size(); i++) {
            Program program = programList.get(i);
            Log.d(TAG, "trackProgramsExposure name = " + program.name);
            if (trackStrategy == 1) {
                // Indexes are offset by startIndex, so with startIndex 6 the third program is
                // reported as 8.
                trackProgram(program, i + startIndex, columnId, "0", false);
            } else {
                trackLineEntryElement(program, i + startIndex, "", "0", false);
            }
        }
    }

    public void trackProgram(Program program, int index, String columnId, String onClickType, boolean isSubMenuElement) {
        if (program == null) {
            Log.d(TAG, "trackProgram program is null");
            return;
        }
        Log.d(TAG, "trackProgram name = " + program.name + ", programIndex = " + index + ", columnId = " + columnId + ", onClickType = " + onClickType
            + ", isSubMenuElement = " + isSubMenuElement + ", request_id = " + program.request_id);
        String recommend = getRecommendByDataFrom(program.datafrom, "0");
        // The element id is always the series id here, whatever the program type.
        PageInfoAction pageInfoAction = buildPageInfoAction(columnId, "" + index, onClickType,
                recommend, program._subject_id_, "" + program.type, "", "" + program.series_id,
                program.name, isSubMenuElement);
        if (!TextUtils.isEmpty(program.request_id))
            pageInfoAction.requestId = program.request_id;

        me.trackPageInfo(parseInt(onClickType), 0, 0, "0",
                "" + program.type, 0, 0, parseInt(program._subject_id_),
                columnId, HomedDataManager.getCurrentPageName(), null, null, null, 0, pageInfoAction);
    }

    /**
     * Empty dataFrom keeps the given default. With sEnableDataFromPlusOne and an all-digit value,
     * the value is incremented ("2" becomes "3"), and it must then fit in an int. Otherwise
     * dataFrom is used as is.
     */
    public String getRecommendByDataFrom(String dataFrom, String recommend) {
        if (!TextUtils.isEmpty(dataFrom)) {
            if (BusinessConfig.sEnableDataFromPlusOne && TextUtils.isDigitsOnly(dataFrom)) {
                int intDataFrom = Integer.parseInt(dataFrom);
                intDataFrom++;
                recommend = "" + intDataFrom;
            } else {
                recommend = dataFrom;
            }
        }
        return recommend;
    }

    /**
     * Filled by trackVoiceInfo and kept in currentVoiceAction.
     */
    public class VoiceAction extends Action {
        public String type;
        public String errorCode;
        public String resultOutPut;
        public String resultType;
        public String contentId;
    }

}
