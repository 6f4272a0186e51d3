/*
 * Switches live TV channels and runs time-shift playback for a player whose media calls are left
 * to subclasses through abstract hooks such as select, setMediaURLInteral and setMediaSeekInteral.
 * switchTVChannel checks the pause flag, the account play-time limit, and the lock and purchase
 * status, then schedules one task on a single-thread executor. That task authorizes the channel,
 * builds the play URL (optionally rewritten through a local UdpProxy), calls select, and posts the
 * before and after callbacks to the UI thread. Time-shift is a small state machine held in the int
 * field state (-1 means not shifting), advanced through recordStateChange and polled by a 50 ms
 * Timer tick. Drag seeking accumulates a target in mDragTime and commits it through a delayed
 * SEEK_MESSAGE on mHandler.
 */
package com.melsadex.join.topway.homed.live.manager.impl;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.Func;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.ObjHolder;
import cn.melsadex.android.multicast.proxy.UdpProxy;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.StringUtils;
import cn.melsadex.android.util.ThreadUtils;

import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CoreDataManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountPlayTimeTracker;
import com.melsadex.join.homed.stb.analytics.AnalyticsManager;
import com.melsadex.join.homed.stb.keys.GlobalChannelNumberInputHandler;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.topway.homed.live.Constant;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.LiveICHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.SettingManager;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.otto.OttoTimeShiftLoadingError;
import com.melsadex.join.topway.homed.vod.OnPlayAuthResultListener;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply the abstract media hooks. The two-string select and advice are empty here, so
 * the DVB branch and the neighbour-channel calls do nothing unless they are overridden.
 */
public abstract class BaseStationManagerImpl extends StationManager {

    private static final String TAG = BaseStationManagerImpl.class.getSimpleName();
    /**
     * Has one worker thread, so channel-change tasks never overlap and run in the order they were
     * scheduled.
     */
    private ScheduledExecutorService mPool = ThreadUtils.newScheduledExecutor(1, TAG);
    /**
     * Holds the most recent channel-change task. cancel(false) drops it only while it is still
     * waiting; once it has started it runs to the end.
     */
    protected Future<?> mTask;
    protected IManager activity;
    protected CallBack mCallBack;
    public AbsChannel currentCh;
    protected AbsChannel lastCh;
    protected static final int MSG_LIVE_RETRY = 100;
    private static final int SEEK_MESSAGE = 0x1001;
    private static final int SEEK_DELAYED = 1000;
    protected static final int MSG_CHANGE_TIME = 101;
    protected static final long TICK_STEP = 50;
    /**
     * -1 while not in time-shift. Other values come only through recordStateChange: 0 after a
     * shift starts or restarts, 1 once the shift URL is handed to the player, 2 after a seek or
     * resume, 3 on pause, 7 on network loss and 9 while dragging in shift mode. clearPlayData also
     * resets it to -1 directly.
     */
    protected int state = -1;
    /**
     * A channel id set from outside through setLastDirectPlayId. The next switch to that id is
     * treated as already playing, and the field is cleared when that happens.
     */
    protected String lastDirectPlayId;
    /**
     * Uptime at which shift loading began. The tick reports a load timeout once more than 10 s
     * have passed while state is still 0 or 1.
     */
    protected long mFlagTime = Long.MIN_VALUE;
    /**
     * Shift playback position in wall-clock milliseconds. seekTo sets it and the tick adds
     * TICK_STEP to it on each pass while state is 2.
     */
    protected long mPlayTime = Long.MIN_VALUE;
    /**
     * Requested shift start. It is passed to handleShiftUrl hooks together with mPendingSeek.
     */
    protected long mSettingTime = Long.MAX_VALUE;
    /**
     * A seek to apply after the shift stream loads; -1 means none.
     */
    protected long mPendingSeek = -1;
    /**
     * Media-reported bounds of the shift window; 0 means unknown, and the min and max calculations
     * then ignore them.
     */
    protected long mMediaMinTime = 0;
    protected long mMediaMaxTime = 0;
    /**
     * The channel's own shift window in ms, taken from max_shift_time seconds. 0 makes
     * getMinShiftTime use BusinessConfig.sLiveShiftRange alone.
     */
    protected long mMaxShiftOffset = 0;
    /**
     * Target time of a drag in progress, or -1 when no drag is active. getPlayTime returns it
     * before anything else.
     */
    protected long mDragTime = -1;
    protected String url = "";
    protected AbsEPGEvent mPlayProgram;
    protected AbsEPGEvent mPlayTSProgram;
    private int mShiftStyle = 0;
    private TimerTask mTickTask;
    private Timer mTimer;
    /**
     * Drag acceleration. With seek control on, it is 1 while a key is held and jumps to 6 after 3
     * s (MSG_CHANGE_TIME). Otherwise it grows by a configured step on each drag call, up to a
     * configured maximum.
     */
    private float drag_factor = 0;
    /**
     * Boundaries of the last shift request, stored only when IPQAM fallback is enabled.
     * restartShiftPlay reuses them.
     */
    private long lastShiftStart;
    private long lastShiftEnd;
    public static long VEDIO_DISTANCE_LIVE = Constant.VEDIO_DISTANCE_LIVE;
    /**
     * Passed as the circle argument of caculateChannelChange whenever a neighbouring channel is
     * predicted.
     */
    public long circle = Integer.MAX_VALUE - 5;
    protected boolean mFirstPlay = true;
    protected boolean mPauseResumeSeek = false;
    protected boolean mPauseStart = false;
    /**
     * volatile, because switchTVChannel writes it on the calling thread while the channel-change
     * task runs on the executor thread.
     */
    public volatile int descrambleState = 0;
    /**
     * elapsedRealtime taken when the last change task actually started running.
     * getChannelSwitchDelay spaces switches from it.
     */
    protected long lastChannelSwitchTime;
    /**
     * True between onPause and onResume. switchTVChannel ignores every request while it is set.
     */
    protected boolean isPaused = false;
    /**
     * Created in onResume from configuration and stopped in clearState. When it is null, play URLs
     * are left unrewritten.
     */
    protected UdpProxy mUdpProxy;

    /**
     * Created with the no-argument Handler constructor, so messages run on the Looper of the
     * thread that builds this manager. All drag timing and the live retry go through it.
     */
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LIVE_RETRY: {
                    if (currentCh != null) {
                        // A retry replays the whole switch for the current channel, with the
                        // normal debounce delay.
                        switchTVChannel(currentCh);
                    }
                }
                break;
                case MSG_CHANGE_TIME: {
                    // Fired 3 s after a seek-controlled drag begins. With drag_factor at 6,
                    // getPlayFactor steps (10 + 5*6)*1000 = 40000 ms instead of 15000 ms at factor
                    // 1.
                    drag_factor = 6;
                }
                break;
                case SEEK_MESSAGE:
                    drag_factor = 0;
                    // A target within VEDIO_DISTANCE_LIVE of now is treated as live. The drag is
                    // dropped and the max marker is reported without any seek or shift start.
                    if (mDragTime >= TimeHelper.currentTime() - VEDIO_DISTANCE_LIVE) {
                        mDragTime = -1;
                        mCallBack.onPlayMaxDot();
                        return;
                    }
                    // Already shifting means a plain seek. From live, a shift session has to be
                    // started at the drag target.
                    if (isShiftMode()) {
                        seekTo(mDragTime);
                    } else {
                        if (LiveApp.newShiftUI()) {
                            ((LiveActivity) activity).startShiftPlayByMode(mDragTime, 1);
                        } else {
                            // The old UI clamps the start to one second past the window start. For
                            // example, min 10:00:00 and a drag to 09:59:30 start the shift at
                            // 10:00:01.
                            long min = getMinShiftTime();
                            if (mDragTime < min) {
                                Log.d(TAG, "shift seek before min, dragTime=" + mDragTime + ", min=" + min);
                                mDragTime = min + 1000;
                                mCallBack.onPlayMinDot();
                            }
                            Log.d(TAG, "start shift play, dragTime=" + mDragTime + ", min=" + min);
                            ((LiveActivity) activity).startShiftPlay(mDragTime);
                        }
                    }
                    // Cleared after the hand-over, so getPlayTime falls back to mPlayTime or the
                    // current time.
                    mDragTime = -1;
                    break;
            }
        }
    };

    /**
     * Channels with no name, or with "4k" in their name in any case, never use the proxy.
     * Otherwise the proxy is used only when the definition value is below 3.
     */
    private boolean udpProxyAllowed(AbsChannel ch) {
        String chName = ch.getChannelName();
        if (chName == null || chName.toLowerCase(Locale.ROOT).contains("4k")) {
            return false;
        } else {
            return ch.getDefinition() < 3;
        }
    }

    public BaseStationManagerImpl(IManager activity, CallBack callback) {
        this.activity = activity;
        mCallBack = callback;
    }

    /**
     * Shuts down the switch executor when this manager is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        mPool.shutdown();
        mPool = null;
        super.finalize();
    }

    @Override
    public void switchTVChannel(AbsChannel ch) {
        switchTVChannel(ch, false);
    }

    @Override
    public void switchTVChannel(AbsChannel ch, boolean noIp) {
        switchTVChannel(ch, noIp, getChannelSwitchDelay());
    }

    /**
     * Keeps real switches at least about 1000 ms apart, and returns 0 when nothing has played yet.
     * minDelay is 10 ms, or 500 ms while an earlier task is still pending. Example: last switch
     * 300 ms ago with nothing pending gives 300 < 990, so 700 ms. At 995 ms it gives 10 ms. With a
     * task pending, 600 ms is not below 500, so the result is 500 ms.
     */
    protected long getChannelSwitchDelay() {
        if (currentCh == null) {
            return 0L;
        }
        int minDelay = 10;
        if (mTask != null && !mTask.isDone()) {
            minDelay = 500;
        }
        int normalDelay = 1000;
        long curr = SystemClock.elapsedRealtime();
        long interval = curr - lastChannelSwitchTime;
        // interval > 0 also covers the first switch: lastChannelSwitchTime starts at 0, so the
        // interval equals the uptime and takes the minDelay branch.
        if (interval > 0 && interval < normalDelay - minDelay) {
            return normalDelay - interval;
        } else {
            return minDelay;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onResume() {
        isPaused = false;
        // The proxy is created lazily, once per resume cycle, until clearState discards it.
        if (mUdpProxy == null) {
            final String persistProp = "persist.sys.udp.proxy.cfg";
            // The extension option overrides the system property. The format is
            // "cacheSize[,bufferSize]", so "3,65536" gives a cache of 3 and a buffer size of
            // 65536.
            String cfg = BusinessConfig.getExtOption("udp.proxy.cfg", SysUtils.getSystemProperty(persistProp));
            if (!TextUtils.isEmpty(cfg)) {
                Log.d(TAG, "start udp proxy cfg = " + cfg);
                String[] secs = cfg.split(",");
                int cacheSize = Integer.parseInt(secs[0]);
                // 25680 is the requested port. URLs are built from getListeningPort after start
                // succeeds.
                mUdpProxy = new UdpProxy(25680, cacheSize);
                if (secs.length > 1) {
                    mUdpProxy.setBufferSize(Integer.parseInt(secs[1]));
                }
                try {
                    mUdpProxy.start();
                    Log.d(TAG, "start udp proxy success " + mUdpProxy.getListeningPort());
                } catch (IOException e) {
                    Log.w(TAG, "start udp proxy failed", e);
                    // A failed start leaves the proxy null, so channel URLs are used directly.
                    mUdpProxy = null;
                }
            }
        }
        super.onResume();
    }

    @Override
    public void switchTVChannel(final AbsChannel ch, final boolean noIp, long delay) {
        // A pending retry is always removed, even when this request then returns early.
        mHandler.removeMessages(MSG_LIVE_RETRY);
        if (isPaused) {
            Log.d(TAG, "switchTVChannel skipped for paused " + ch);
            return;
        }
        if (AccountPlayTimeTracker.sMe.isPlayTimeReached()) {
            Log.d(TAG, "switchTVChannel skipped for account playtime reached");
            return;
        }
        if (!isChannelValid(ch)) {
            LogHelper.e("channel is invalid");
            return;
        }
        // Per-channel status is reset before anything is scheduled, so readers see it cleared
        // while the change is still pending.
        channelLocked = false;
        extTunerState = 0;
        descrambleState = 0;
        lastPlayStaticInfo = null;
        final boolean isDvbChannel = ch.hasDvbChannel();
        final long frequency = ch.getFrequency();
        final int prog = ch.getServiceId();
        final int service_type = ch.getServiceType();
        final boolean isLocked = activity.getDataManager().getBusinessSource().isChannelLocked(ch);
        final boolean isFav = activity.getDataManager().getBusinessSource().isFavoriteChannel(ch);
        // DVB channels count as purchased (1); others use the channel's own value. A value of 2
        // later lets the tips message be hidden instead of blocking play.
        final int isPurchased = isDvbChannel ? 1 : ch.getIsPurchased();
        // Its sign picks the direction for next-channel prediction. Going from channel 5 to 3
        // gives -2, so the "next" channel is looked up downward.
        final int channelDelta = currentCh != null ? ch.getChannelNumber() - currentCh.getChannelNumber() : 0;
        LogHelper.i("---------------S----------------------");
        LogHelper.i("switch channel " + ch + ", delay = " + delay);
        LogHelper.i("isLocked: " + isLocked + " ,isFav :" + isFav);
        LogHelper.i("isPurchased: " + isPurchased);
        LogHelper.i("supportBtvPlayback: " + ch.supportBtvPlayback);
        LogHelper.i("serviceType:" + ch.getServiceType());
        LogHelper.i("number: " + ch.getChannelNumber());
        LogHelper.i("frequencey: " + frequency);
        LogHelper.i("tsid: " + ch.getTsId());
        LogHelper.i("Program: " + prog);
        LogHelper.i("tv: " + service_type);
        LogHelper.i("trialTimeMs:" + ch.getTrialWatchTimeMs());
        LogHelper.i("delay: " + delay + "ms");
        LogHelper.i("noIp: " + noIp);
        LogHelper.i("is4K: " + ch.is4K());
        LogHelper.i("channelDelta: " + channelDelta);
        LogHelper.i("descrambleState: " + descrambleState);
        LogHelper.i("---------------E----------------------");
        // A virtual channel opens something else and returns before currentCh is touched.
        if (ch.maybeLaunchVirtualChannel(activity.getContext())) {
            Log.d(TAG, "Open virtual channel " + ch.getChannelName());
            return;
        }
        // Captured before currentCh is replaced, because both callbacks report the old channel.
        final AbsChannel previous = currentCh;
        AppICHelper.me.currentAction.lastChannel = previous;
        // lastCh moves only on a real change, so reselecting the playing channel keeps the earlier
        // previous channel.
        if (currentCh == null || !currentCh.equals(ch)) {
            lastCh = currentCh;
            currentCh = ch;
        }
        final AbsChannel channel = ch;
        if (channel.max_shift_time != -1) {
            // max_shift_time is in seconds; 7200 becomes 7,200,000 ms. -1 means the channel has no
            // limit of its own.
            mMaxShiftOffset = channel.max_shift_time * 1000L;
        } else {
            mMaxShiftOffset = 0;
        }
        activity.getDataManager().getBusinessSource().maybeCancelChannelAuthorize();
        activity.getStationManager().clearErrorData();
        // A non-null commonOp(189) result ends the switch here. currentCh has already been
        // updated, but no task is scheduled.
        if (StbApp.sApp.mOpApp.commonOp(189, currentCh) != null) {
            return;
        }
        // During fast zapping, each request cancels the previous request's pending task, so only
        // the latest change runs.
        if (mTask != null && !mTask.isDone()) {
            mTask.cancel(false);
        }
        // The body runs on the executor thread after the delay. Work that touches callbacks is
        // posted back through LiveApp.
        mTask = mPool.schedule(new Runnable() {
            @Override
            public void run() {
                LogHelper.i("do tv change");
                // Stamped when the task actually runs, so the debounce measures real switches
                // rather than key presses.
                lastChannelSwitchTime = SystemClock.elapsedRealtime();
                LiveApp.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.i(TAG, "tv change clear error info");
                        mCallBack.onChannelBeforeChange(channel, previous);
                    }
                });
                try {
                    // commonOp(90) may dictate the sound track. Otherwise it comes from the saved
                    // setting through SOUND_FLAGS.
                    int sound_track = 0;
                    SettingManager mDataSaveManager = activity.getSettingManager();
                    mDataSaveManager.setChannelVolume(channel);
                    int voideScale = SCALE_FLAGS[mDataSaveManager.getVideoScaleIndex()];
                    Object result = StbApp.sApp.mOpApp.commonOp(90, 0, channel);
                    if (result != null) {
                        sound_track = (Integer) result;
                    } else {
                        sound_track = SOUND_FLAGS[mDataSaveManager.getSoundTrackIndex()];
                    }
                    float saveVolume = StbApp.sApp.mOpApp.getChannelVolumeFactor(channel);
                    setMediaVolume(saveVolume);
                    int trialWatchTimeMs = currentCh.getTrialWatchTimeMs();
                    String finalIpUrl = null;
                    int fflag = 0;
                    int pflags = 0;
                    // Example: isPurchased 0, sLiveAuthorize 0, sLiveFreeTrial 1 and a 30000 ms
                    // trial lets play continue. The same channel with a trial of 0 stops playback.
                    // A stopped channel still falls through to the history and volume saving
                    // below.
                    if (isLocked || (isPurchased < 1 && BusinessConfig.sLiveAuthorize != 1
                    && (BusinessConfig.sLiveFreeTrial != 1 || trialWatchTimeMs <= 0))) {
                        //节目已经被锁，或者节目是未购买类型的
                        stopLivePlay();
                    } else {
                        // noIp skips the blocking authorization and its stale-change check
                        // altogether.
                        if (!noIp) {
                            BussinessDataSource.AuthorizeResult result1 = activity.getDataManager().getBusinessSource()
                                    .syncChannelAuthorize(channel);
                            StbApp.sApp.mOpApp.commonOp(98, channel, true);
                            // The user may have zapped again, or started time-shift, while the
                            // blocking authorization ran. Comparing ids with currentCh, and the shift
                            // state, drops this stale change so it never replaces the newer play.
                            // Only this branch checks; with noIp the task carries on.
                            if (result1.code != 0 || StringUtils.compare(channel.getChannelId(),
                                    currentCh.getChannelId()) != 0 || isShiftMode()) {
                                LogHelper.i(TAG,
                                        "do tv change end auth failed or channel changed, code = " + result1.code
                                                + ", msg = " + result1.msg + ", channel.name = " + channel
                                                .getChannelName()
                                                + ", currentCh.name = " + currentCh.getChannelName());
                                if (result1.code != 0) {
                                    // Code -1000 leaves the current picture playing while still
                                    // showing the message. -2000 selects UI 64 and every other
                                    // code ID_UI_LIVE_CHANNEL_MSG.
                                    if (result1.code != -1000) {
                                        stopLivePlay();
                                    }
                                    if (result1.msg != null) {
                                        LiveApp.getInstance().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (result1.code == -2000) {
                                                    activity.getUIManager().showUI(64, result1.msg);
                                                } else {
                                                    activity.getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_MSG,
                                                            result1.msg);
                                                }
                                            }
                                        });
                                    }
                                }
                                // History is saved unless number-entry fast switch is on and
                                // digits are still being typed, so a switch made during typing is
                                // not recorded.
                                if (((LiveActivity) activity).liveMode == 0) {
                                    if (!BusinessConfig.sLiveNumberInputFastSwitch
                                            || GlobalChannelNumberInputHandler.get().getInputBuf().length() == 0) {
                                        mDataSaveManager.saveHistoryChannel(channel);
                                    }
                                }
                                return;
                            }
                        }
                        // A non-empty message from commonOp(66) stops playback and is shown,
                        // unless the purchase value is 2, in which case the message UI is hidden
                        // and play goes on.
                        String tips = (String) StbApp.sApp.mOpApp.commonOp(66);
                        if (!TextUtils.isEmpty(tips)) {
                            if (isPurchased != 2) {
                                LogHelper.i("show channel msg " + tips + ", purchase=" + isPurchased);
                                stopLivePlay();
                                activity.getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_MSG, tips);
                                if (((LiveActivity) activity).liveMode == 0) {
                                    if (!BusinessConfig.sLiveNumberInputFastSwitch
                                            || GlobalChannelNumberInputHandler.get().getInputBuf().length() == 0) {
                                        mDataSaveManager.saveHistoryChannel(channel);
                                    }
                                }
                                return;
                            } else {
                                activity.getUIManager().hideUI(UIManager.ID_UI_LIVE_CHANNEL_MSG);
                            }
                        }
                        StbApp.sApp.mOpApp.commonOp(68, "", 9999);
                        // With noIp there is no IP URL, and the switch relies on frequency and
                        // program, or on the DVB URIs.
                        String httpUrl = noIp ? null : channel.getIPPlayUrl();
                        Log.d(TAG, "mUdpProxy = " + mUdpProxy + ", httpUrl = " + httpUrl);
                        if (mUdpProxy != null && udpProxyAllowed(channel) && httpUrl != null && (httpUrl
                                .startsWith("udp://") || httpUrl.startsWith("player://"))) {
                            if (httpUrl.startsWith("player")) {
                                String udpUrl = channel.getLiveUrlBy("udp");
                                if (udpUrl != null) {
                                    // preload is called before the player receives the local URL.
                                    mUdpProxy.preload(udpUrl);
                                    httpUrl = "http://127.0.0.1:" + mUdpProxy.getListeningPort() + "/?url=" + udpUrl;
                                    httpUrl = StbApp.sApp.mOpApp.transformLivePlayUrl(null,
                                            channel.getChannelId(), httpUrl);
                                }
                            } else {
                                mUdpProxy.preload(httpUrl);
                                httpUrl = "http://127.0.0.1:" + mUdpProxy.getListeningPort() + "/?url=" + httpUrl;
                            }
                            Log.d(TAG, "convert to udp proxy url = " + httpUrl);
                        }
                        if (!TextUtils.isEmpty(httpUrl)) {
                            httpUrl = StbApp.sApp.mOpApp.transformGetLivePlayUrl(httpUrl);
                        }
                        LogHelper.d(TAG, "noIp = " + noIp + ";httpUrl = " + httpUrl);
                        // Without a network, a DVB channel drops its HTTP URL, so select gets only
                        // frequency and program.
                        if (channel.hasDvbChannel() && !StbApp.netState.connected) {
                            LogHelper.d(TAG, "clear http url for dvb if no network connection");
                            httpUrl = null;
                        }
                        // Stamped on every switch. It is appended as &tick=, and setPlayChannel
                        // copies it to a replacement channel object.
                        channel.playTick = SystemClock.elapsedRealtime();
                        channel.playHasDvb = channel.hasDvbChannel();
                        // The tick and the icctrial parameters are added only for the ijk player
                        // or for dvb2IP URLs.
                        if (httpUrl != null && (HomedDataManager.isIjkPlayer() ||
                                httpUrl.contains("dvb2IP://"))) {
                            if (httpUrl.contains("icc")) {
                                // The trial is given in seconds: a 30000 ms trial gives 30, unless
                                // live.icctrial overrides it.
                                int iccTrial = BusinessConfig.getExtIntOption("live.icctrial", trialWatchTimeMs / 1000);
                                Log.d(TAG, "iccTrial = " + iccTrial + ", trialWatchTimeMs = " + trialWatchTimeMs);
                                // insertBeforeProxy keeps any &proxy= part at the end of the URL.
                                httpUrl = insertBeforeProxy(httpUrl, "&icctrial=" + iccTrial);
                            }
                            httpUrl = insertBeforeProxy(httpUrl, "&tick=" + channel.playTick);
                        }
                        // The nextplay parameter is appended after everything else, including any
                        // &proxy= part. It carries the neighbouring channel's URL in URL-encoded
                        // form.
                        if (httpUrl != null && httpUrl.contains("dvb2IP://")
                                && HomedDataManager.isUseVGateLive() && "1".equals(SysUtils.getSysSpProp("vgate.nextplay", BusinessConfig.getExtOption("vgate.nextplay")))) {
                            AbsChannel nextCh = activity.getDataManager().caculateChannelChange(
                                    channelDelta >= 0 ? 1 : -1, getPlayCircle(), channel);
                            if (nextCh != null && nextCh != channel) {
                                String nextUrl = HomedDataManager.buildNextPlayUrl(nextCh);
                                if (!TextUtils.isEmpty(nextUrl)) {
                                    httpUrl += "&nextplay=" + URLEncoder.encode(nextUrl, "UTF-8");
                                }
                            }
                        }
                        // Only when both of these URIs exist does the DVB branch below run.
                        String furi = StbApp.sApp.mOpApp.getChannelUrlByScheme(channel, "frequency");
                        String puri = StbApp.sApp.mOpApp.getChannelUrlByScheme(channel, "program");
                        int frozenFrameFlag = StbApp.sApp.mOpApp.getDvbFrozenFrameFlag();
                        Log.d(TAG, "frozenFrameFlag = " + frozenFrameFlag);
                        // pflags is the bitwise OR of the sound-track, scale and frozen-frame
                        // values, plus any extra bits from commonOp(33).
                        pflags = sound_track | voideScale | frozenFrameFlag;
                        Integer ePflags = (Integer) StbApp.sApp.mOpApp
                                .commonOp(33, channel);
                        if (ePflags != null) {
                            pflags |= ePflags;
                        }
                        // commonOp(142) can replace the program URI.
                        String mPuri = (String) StbApp.sApp.mOpApp.commonOp(142);
                        if (!TextUtils.isEmpty(mPuri)) {
                            puri = mPuri;
                        }
                        // The media id sent to isPlayingMediaId joins the ext id, as in "101,7".
                        String id = channel.getChannelId();
                        String extId = channel.getExtChannelId();
                        if (!TextUtils.isEmpty(extId)) {
                            id += "," + extId;
                        }
                        int isCaptured = channel.hasDvbChannel() ? 1 : channel.getIsPurchased();
                        // Taken when the skipped.same.channel option is 0, the id matches
                        // lastDirectPlayId and the channel counts as captured. It returns without
                        // select, volume, history or after-change callbacks; it can only refresh
                        // the saved last-live URL.
                        if (BusinessConfig.getExtIntOption("skipped.same.channel", 0) == 0 && channel.getChannelId()
                                .equals(lastDirectPlayId) && isCaptured != 0) {
                            Log.d(TAG, "switchTVChannel skipped for play same channel");
                            if (BusinessConfig.getExtIntOption("last_live_url_http", 0) == 1) {
                                if (HomedDataManager.isDvbPlayer() && BusinessConfig.sLiveChannelStrategy != 1) {
                                    CoreDataManager.kvSave("core.lastlive.url", channel.buildDvbLiveUri(fflag, pflags));
                                } else {
                                    CoreDataManager.kvSave("core.lastlive.url", channel.getIPPlayUrl());
                                }
                            }
                            lastDirectPlayId = null;
                            return;
                        }
                        // sameMediaId tells select the stream is already on screen. A match with
                        // lastDirectPlayId counts once and then clears the id.
                        boolean sameMediaId = HostActivity.isPlayingMediaId(id, true, false);
                        if (!sameMediaId && channel.getChannelId() != null && channel.getChannelId()
                                .equals(lastDirectPlayId)) {
                            sameMediaId = true;
                            Log.d(TAG, "kv sameMediaId for lasDirectPlayId " + lastDirectPlayId);
                            lastDirectPlayId = null;
                        }
                        Log.d(TAG, "sameMediaId = " + sameMediaId + ", id = " + id + ", extId = " + extId);
                        // The DVB branch plays through the dvbHttp URI. finalIpUrl stays null on
                        // this path.
                        if (furi != null && puri != null) {// DVB频道
                            Log.d(TAG, "direct dvb play sameMediaId=" + sameMediaId + ", furi=" + furi + " ,fflag = "
                                    + fflag + ", puri=" + puri + " ,pflags = " + pflags);
                            String dvbHttp = StbApp.sApp.mOpApp.getChannelUrlByScheme(channel, "dvbHttp");
                            LiveApp.setLivePlayUrl(channel.getChannelId(), dvbHttp);
                            select(sameMediaId, dvbHttp, furi, fflag, puri, pflags);
                        } else {//streamer频道或dvb要切流的频道
                            LiveApp.setLivePlayUrl(channel.getChannelId(), httpUrl);
                            select(sameMediaId, httpUrl, frequency, fflag, prog, pflags, trialWatchTimeMs);
                            // With no URL and both frequency and program at 0, nothing can play.
                            // Playback stops, and the message shown depends on the UDP-live and
                            // DVB-player flags.
                            if (!TextUtils.isEmpty(httpUrl) || frequency != 0 || prog != 0) {
                            } else {
                                stopLivePlay();
                                LiveApp.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String msg = StringConfig.sLiveChannelDefaultMsg;
                                        if (HomedDataManager.isUseUdpLive() || HomedDataManager.isDvbPlayer()) {
                                        } else {
                                            msg = StringConfig.sLiveChannelEmptyMsg;
                                        }
                                        Log.d(TAG, "invalid channel error " + msg);
                                        activity.getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_MSG, msg);
                                    }
                                });
                            }
                            // Kept for the last-live URL saved when a DVB player is not in use.
                            finalIpUrl = httpUrl;
                        }
                        // Neighbour channels are advised by tuner count, which defaults to 3 when
                        // persist.tuner.num is empty. 2 advises only the next channel, and 3 or
                        // more also advises the previous one. The previous channel is skipped when
                        // it is the same object as the next, as in a two-channel list.
                        if (HomedDataManager.isDvbPlayer() && frequency > 0 && prog > 0) {
                            AbsChannel next = activity.getDataManager()
                                    .caculateChannelChange(channelDelta >= 0 ? 1 : -1, getPlayCircle(),
                                            channel);
                            AbsChannel prev = activity.getDataManager()
                                    .caculateChannelChange(channelDelta >= 0 ? -1 : 1, getPlayCircle(),
                                            channel);
                            int tunerNum = 3;
                            String val = SysUtils.getSystemProperty("persist.tuner.num");
                            if (!TextUtils.isEmpty(val)) {
                                tunerNum = Integer.parseInt(val);
                            }
                            Log.d(TAG, "tunerNum = " + tunerNum);
                            if (tunerNum > 1 && next != null && next != channel && next
                                    .getFrequency() > 0 && next
                                    .getServiceId() > 0) {
                                Log.d(TAG, "advice " + next);
                                advice(next, fflag, pflags);
                            }
                            if (tunerNum > 2 && prev != null && prev != channel && prev != next && prev
                                    .getFrequency() > 0 && prev
                                    .getServiceId() > 0) {
                                Log.d(TAG, "advice " + prev);
                                advice(prev, fflag, pflags);
                            }
                        }
                        AnalyticsManager.sMe.playLiveChannel(channel);
                    }
                    // Runs after both the playing path and the locked or unpurchased stop.
                    if (((LiveActivity) activity).liveMode == 0) {
                        mDataSaveManager.setChannelVolume(channel);
                        if (!BusinessConfig.sLiveNumberInputFastSwitch
                                || GlobalChannelNumberInputHandler.get().getInputBuf().length() == 0) {
                            mDataSaveManager.saveHistoryChannel(channel);
                        }
                        // Only for service types compatible with 1. The last-live id and URL are
                        // saved when no default channel is configured or when this channel is the
                        // default.
                        if (HomedDataManager.isCompatibleServiceType(channel.getServiceType(), 1)) {
                            AbsChannel defChnl = activity.getDataManager().getChannelSource()
                                    .getChannelByID(LiveApp.sDefaultChannelId);
                            Log.d(TAG, "sDefaultChannelId = " + LiveApp.sDefaultChannelId + ", defChnl =" + defChnl);
                            if (LiveApp.sDefaultChannelId == null || defChnl == channel || (defChnl != null && TextUtils
                                    .equals(defChnl.getChannelId(), channel.getChannelId()))) {
                                CoreDataManager.kvSave("core.lastlive.id", channel.getChannelId());
                                if (HomedDataManager.isDvbPlayer() && BusinessConfig.sLiveChannelStrategy != 1) {
                                    CoreDataManager.kvSave("core.lastlive.url", channel.buildDvbLiveUri(fflag, pflags));
                                } else {
                                    CoreDataManager.kvSave("core.lastlive.url", finalIpUrl);
                                }
                                Log.d(TAG, "bootPlay url = " + KVStore.defaultStore().decodeString("core.lastlive.url"));
                            }
                        }
                    }
                    // The volume is applied again after select, since select may have replaced the
                    // player state.
                    final float finalSaveVolume = saveVolume;
                    setMediaVolume(finalSaveVolume);
                    // Posted in this order: preload the next UDP stream, then the activity
                    // callback, then the EPG source, then commonOp(131).
                    LiveApp.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            preloadNextUdp(channel, channelDelta);
                            mCallBack.onChannelAfterChange(channel, previous);
                            activity.getDataManager().getEpgSource().onChannelAfterChange(channel, previous);
                            StbApp.sApp.mOpApp.commonOp(131, previous);
                        }
                    });
                } catch (Exception e) {
                    // Any exception ends the task here, so the after-change callbacks are not
                    // posted for this switch.
                    Log.w(TAG, e);
                }
                LogHelper.i("do tv change end");
            }
        }, delay, TimeUnit.MILLISECONDS);
        LogHelper.i("switch channel end");
    }

    /**
     * Runs only when the proxy caches more than one stream. It preloads the channel next in the
     * zapping direction: forward for channelDelta >= 0, backward otherwise.
     */
    private void preloadNextUdp(AbsChannel channel, int channelDelta) {
        if (mUdpProxy != null && mUdpProxy.getCacheSize() > 1) {
            AbsChannel next = activity.getDataManager()
                    .caculateChannelChange(channelDelta >= 0 ? 1 : -1, getPlayCircle(),
                            channel);
            Log.d(TAG, "udpProxy next channel = " + next);
            if (next != null && next != channel && udpProxyAllowed(next)) {
                String nextUrl = next.getIPPlayUrl();
                Log.d(TAG, "udpProxy next url = " + nextUrl);
                if (nextUrl != null && nextUrl.startsWith("player://")) {
                    nextUrl = next.getLiveUrlBy("udp");
                }
                if (nextUrl != null && nextUrl.startsWith("player://")) {
                    nextUrl = next.getLiveUrlBy("udp");
                }
                if (!TextUtils.isEmpty(nextUrl)) {
                    mUdpProxy.preload(nextUrl);
                }
            }
        }
    }

    private String insertBeforeProxy(String httpUrl, String params) {
        int index = httpUrl.indexOf("&proxy=");
        if (index != -1) {
            return new StringBuilder(httpUrl).insert(index, params).toString();
        } else {
            return httpUrl + params;
        }
    }

    /**
     * Only null is rejected.
     */
    private boolean isChannelValid(AbsChannel ch) {
        return ch != null;
    }

    /**
     * 获取播放频道
     *
     * @return 播放频道
     */
    public AbsChannel getPlayChannel() {
        return currentCh;
    }

    @Override
    public AbsChannel getLastCannel() {
        return lastCh;
    }

    @Override
    public void setLastChannel(AbsChannel ch) {
        lastCh = ch;
    }

    @Override
    public boolean isShiftMode() {
        // Logs on every call; the tick and drag paths call it often.
        LogHelper.i("isShiftMode state:" + state);
        return state != -1;
    }

    @Override
    public int getPlayStatus() {
        return state;
    }

    @Override
    public boolean isShifStart() {
        // True for every state except -1, 0 and 1, the same test as isInvalidMedia.
        return state != -1 && state != 1 && state != 0;
    }

    @Override
    public void initVideoArea() {
        Log.i("LiveActivityWidth", activity.getContext().getResources()
                .getDisplayMetrics().widthPixels + ":" + activity.getContext()
                .getResources().getDisplayMetrics().heightPixels);
        // Any width of 1920 or more uses 1920x1080; anything narrower uses 1280x720. The height is
        // not checked.
        if (activity.getContext().getResources().getDisplayMetrics().widthPixels >= 1920) {
            setDisplay(0, 0, 1920, 1080);
        } else {
            setDisplay(0, 0, 1280, 720);
        }
    }

    @Override
    public void selectInvalidChannel() {
        LogHelper.i("selectInvalidChannel  null  0   0   0   0 ");
        // Hands the player an empty selection: a null URL and zero frequency, program, flags and
        // trial.
        select(false, null, 0, 0, 0, 0, 0);
    }

    @Override
    public void clearState() {
        // The proxy is stopped and dropped here; the next onResume may build a new one.
        if (mUdpProxy != null) {
            Log.d(TAG, "stop udp proxy");
            mUdpProxy.stop();
            mUdpProxy = null;
        }
        Log.d(TAG, "clearState");
        currentCh = null;
        lastCh = null;
        super.clearState();
    }

    @Override
    public void clearPlayData() {
        LogHelper.i("clearPlayData");
        // Removes every pending retry, drag commit and seek-speed message.
        mHandler.removeCallbacksAndMessages(null);
        lastDirectPlayId = null;
        lastPlayStaticInfo = null;
        extTunerState = 0;
        // Reset directly, without recordStateChange, so no onPlayStateChanged callback is posted.
        state = -1;
        if (mTask != null && !mTask.isDone()) {
            mTask.cancel(false);
        }
    }

    /**
     * 设置播放频道
     */
    @Override
    public void setPlayChannel(AbsChannel channel) {
        LogHelper.i("setPlayChannel channel=" + channel);
        if (isChannelValid(channel)) {
            AbsChannel lastChannel = currentCh;
            if (currentCh != null) {
                // The old object's playTick and DVB flag carry over, and the next UDP stream is
                // preloaded in the forward direction.
                channel.playTick = currentCh.playTick;
                channel.playHasDvb = currentCh.hasDvbChannel();
                Log.d(TAG, "setPlayChannel restore tick  = " + channel.playTick);
                preloadNextUdp(channel, 1);
            }
            // lastCh only moves when the channel differs, as in switchTVChannel.
            if (!channel.equals(currentCh)) {
                LogHelper.i("setPlayChannel save lastChannel = " + lastChannel);
                lastCh = currentCh;
            }
            currentCh = channel;
            // When an equal HomedChannel replaces another, the new object takes over the old one's
            // original play URL and purchase flag.
            if (lastChannel instanceof HomedChannel && channel instanceof HomedChannel) {
                if (lastChannel.equals(channel)) {
                    HomedChannel l = (HomedChannel) lastChannel;
                    HomedChannel c = (HomedChannel) currentCh;
                    if (l.homedChannel != null && c.homedChannel != null) {
                        c.homedChannel._origin_play_url = l.homedChannel._origin_play_url;
                        c.homedChannel.is_purchased = l.homedChannel.is_purchased;
                    }
                }
            }
        } else {
            LogHelper.e("error state at set play channel :invalid channel");
        }
    }

    @Override
    public void startShiftPlay(long time, int style, boolean isIP, boolean pauseStart, long startTime, long endTime) {
        LogHelper.i(
                "startShiftPlay time = " + time + ", start=" + startTime + ", end=" + endTime + ", style = " + style + ", mShiftStyle = "
                        + mShiftStyle);
        mShiftStyle = style;
        Constant.IP_REROURCE = isIP;
        mPauseStart = pauseStart;
        mPendingSeek = -1;
        // time <= 0 starts from the window: in head mode from the present program's start,
        // otherwise from startTime. For example, a present event of 20:00-21:00 in head mode gives
        // mSettingTime 20:00. A positive time also becomes the pending seek.
        if (time <= 0) {
            mSettingTime = startTime;
            if (isHeadShiftMode()) {
                mPlayProgram = activity.getDataManager().getEpgSource().getPresentEvent(currentCh);
                if (mPlayProgram != null) {
                    mSettingTime = mPlayProgram.getStartTime();
                }
            } else {
                mPlayProgram = activity.getDataManager().getEpgSource().getPresentEvent(currentCh);
                if (mPlayProgram != null) {
                    mSettingTime = startTime;
                }
            }
        } else {
            if (isHeadShiftMode()) {
                mPlayProgram = activity.getDataManager().getEpgSource().getPresentEvent(currentCh);
            }
            mSettingTime = time;
            mPendingSeek = time;
        }
        LogHelper.i("startShiftPlay mSettingTime = " + mSettingTime + ", mPendingSeek = " + mPendingSeek);
        mPlayTSProgram = null;
        mFirstPlay = true;
        mPauseResumeSeek = false;
        url = "";
        mMediaMinTime = 0;
        mMediaMaxTime = 0;
        // Reset here, so getMinShiftTime falls back to sLiveShiftRange until switchTVChannel sets
        // it again.
        mMaxShiftOffset = 0;
        // Starts the 10 s load timeout checked by the tick.
        mFlagTime = SystemClock.uptimeMillis();
        // The tick is started before the shift request. In state 0 it waits for isShiftStateReady
        // before building the URL.
        createShiftPlayer(startTime, endTime);
        AbsChannel channel = activity.getStationManager().getPlayChannel();
        channel.shiftRequestTime = time;
        Log.d(TAG, "startShiftPlay mMaxShiftOffset = " + mMaxShiftOffset + ", VEDIO_DISTANCE_LIVE=" + VEDIO_DISTANCE_LIVE);
        activity.getDataManager().getBusinessSource().requestChannelShift(channel);
        recordStateChange(0);
    }

    @Override
    public void clearPendingSeek() {
        Log.d(TAG, "clearPendingSeek");
        mPendingSeek = -1;
    }

    /**
     * Reuses the stored boundaries, which are only kept when IPQAM fallback is enabled; otherwise
     * they are still 0.
     */
    @Override
    public void restartShiftPlay() {
        Log.d(TAG, "restartShiftPlay");
        destroyShiftPlayer();
        mFlagTime = SystemClock.uptimeMillis();
        mFirstPlay = true;
        createShiftPlayer(lastShiftStart, lastShiftEnd);
        activity.getDataManager().getBusinessSource().requestChannelShift(activity.getStationManager().getPlayChannel());
        recordStateChange(0);
    }

    @Override
    public void startLivePlay() {
        startLivePlay(currentCh);
    }

    @Override
    public void startLivePlay(AbsChannel channel) {
        LogHelper.i(TAG, " startLivePlay " + (channel == null ? "channel is null" : "channelName = " + channel.getChannelName()));
        startLivePlay(channel, -1, -1);
    }

    @Override
    public void startLivePlay(AbsChannel ch, int what, int extra) {
        LogHelper.i(TAG, " startLivePlay " + (ch == null ? "channel is null" : "channelName = " + ch.getChannelName())
                + "what = " + what + ", extra = " + extra);
        // A non-null commonOp(143) result blocks the return to live completely; state and handler
        // messages are left as they are.
        if (StbApp.sApp.mOpApp.commonOp(143, ch) != null) {
            LogHelper.d("startLivePlay block for custom impl");
            return;
        }
        if (-1 != state) {
            if (BusinessConfig.sEnableCollectV2) {
                AppICHelper.playStatus = 7;
            }

            // The shift-exit code is mapped through getCodeMapping. For example, what 6001 mapped
            // to "7001" reports 7001, and a non-numeric mapping keeps 6001. what -1 reports 0.
            if (what != -1) {
                String whatStr = what + "";
                String newCode = BusinessConfig.getCodeMapping(whatStr, whatStr);
                int errorCode = what;
                if (!TextUtils.isEmpty(newCode)) {
                    try {
                        errorCode = Integer.parseInt(newCode);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                LogHelper.d("startLivePlay newCode = " + newCode + ", errorCode = " + errorCode);
                LiveICHelper.me.trackTimeShiftExit(errorCode);
            } else {
                LiveICHelper.me.trackTimeShiftExit(0);
            }
        }
        // The catch-up notice is shown unless commonOp(68) handles it.
        if (isShiftMode() && (StbApp.sApp.mOpApp.commonOp(68, StringConfig.sCatchUpLive, 4032) == null)) {
            Messager.show(StringConfig.sCatchUpLive, 3000);
        }
        if (isShiftMode()) {
            destroyShiftPlayer();
        }
        // Clears every handler message, including a pending drag commit, and drops the drag.
        mHandler.removeCallbacksAndMessages(null);
        mDragTime = -1;
        // Tracked while state is still the shift state, before the switch.
        if (BusinessConfig.sEnableCollectFromShiftToLiveAction && isShiftMode()) {
            LiveICHelper.me.trackChannelSwitch(0, ch, true);
        }
        // switchTVChannel only schedules the task. state becomes -1 just after, and the task reads
        // isShiftMode when it runs.
        switchTVChannel(ch);
        recordStateChange(-1);
    }

    public void recordStateChange(final int state) {
        // Synchronized because the Timer thread, the executor thread and the UI thread can all
        // change state. The callback gets the new value, posted to the UI thread.
        synchronized (this) {
            LogHelper.i(String.format("play state change from %s to %s", this.state, state));
            this.state = state;
            // With IPQAM fallback, returning to live resets shiftVodType, so the next shift checks
            // IPQAM availability again.
            if (state == -1 && BusinessConfig.sEnableIPQAMFallbackToIP) {
                shiftVodType = -1;
            }
            LiveApp.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    mCallBack.onPlayStateChanged(state);
                }
            });
        }
    }

    public void createShiftPlayer(long startTime, long endTime) {
        // With fallback on, the vod type is chosen once per shift session: 1 if IPQAM is
        // available, 0 otherwise. It is reused by restarts until live resets it to -1.
        if (BusinessConfig.sEnableIPQAMFallbackToIP) {
            lastShiftStart = startTime;
            lastShiftEnd = endTime;
            if (shiftVodType == -1) {
                shiftVodType = HomedDataManager.isIPQAMAvailable() ? 1 : 0;
            }
        } else {
            shiftVodType = HomedDataManager.getVodType();
        }
        startTick(startTime, endTime);
    }

    /**
     * Ends shift playback locally: clears the style, the data-ready flag and the drag
     * acceleration, drops a pending commit and stops the tick.
     */
    public void destroyShiftPlayer() {
        mShiftStyle = 0;
        Constant.SHIFT_DATA_READY = false;
        drag_factor = 0;
        mHandler.removeMessages(SEEK_MESSAGE);
        stopTick();
    }

    /**
     * Replaces any earlier tick task and reuses the Timer if there is one. Both the first run and
     * the period are 50 ms.
     */
    private void startTick(long startTime, long endTime) {
        if (mTickTask != null) {
            mTickTask.cancel();
            mTickTask = null;
        }
        createTickTask(startTime, endTime);
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimer.schedule(mTickTask, TICK_STEP, TICK_STEP);
    }

    /**
     * The Timer itself is cancelled and dropped, because a cancelled java.util.Timer cannot
     * schedule again; startTick then creates a new one.
     */
    private void stopTick() {
        if (mTickTask != null) {
            mTickTask.cancel();
            mTickTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    protected void seekTo(long time) {
        seekTo(time, 0);
    }

    /**
     * mPlayTime is set first, so the tick counts on from the target. Type 0 first offers the seek
     * to commonOp(137) and then to each shift_business Func. The first non-null result means the
     * seek will arrive as a new URL through the listener, so the direct seek is skipped.
     */
    protected void seekTo(final long time, int type) {
        LogHelper.i("jump time: " + TimeHelper.getDetailTime(time) + " ,time = " + time + ", source=" + type);
        mPlayTime = time;
        Object result = null;
        if (type == 0) {
            OnPlayAuthResultListener listener = new OnPlayAuthResultListener() {
                @Override
                public void onAuthResult(boolean ret, final AuthResult result) {
                    Log.d(TAG, "seekTo auth successed:" + ret);
                    if (result != null) {
                        LogHelper.i(TAG, "seekTo AuthResult msg:" + result.message);
                    }
                    // Success needs a String URL in result.obj. That URL goes to shiftSeekNewUrl
                    // and the state moves to 2; otherwise an error event carrying the message is
                    // posted.
                    if (ret && result != null && result.obj instanceof String) {
                        shiftSeekNewUrl((String) result.obj);
                        recordStateChange(2);
                    } else {
                        // Falls back to a fixed failure text when the result carries no message.
                        String msg = result == null || result.message == null ? "鉴权失败，未知错误" : result.message;
                        if (result != null) {
                            result.message = msg;
                        }
                        OttoUtils.postOnUiThread(new OttoTimeShiftLoadingError(msg));
                    }
                }
            };
            result = StbApp.sApp.mOpApp.commonOp(137, currentCh, activity, time,
                    listener, url);
            List<Object> shiftBusinessList = ObjHolder.getList("shift_business");
            if (shiftBusinessList != null) {
                for (Object o : shiftBusinessList) {
                    if (o instanceof Func) {
                        Log.i(TAG, "call liveShiftSeekReplay on " + o);
                        result = ((Func) o).call("liveShiftSeekReplay",
                                currentCh, activity, time, listener, url);
                        Log.i(TAG, "liveShiftSeekReplay result = " + result);
                        if (result != null) {
                            break;
                        }
                    }
                }
            }
        }
        if (result != null) {
            LogHelper.i("seekTo skip for new url");
            return;
        }
        // The direct seek passes through changeSeekTime, which subclasses may override, before
        // reaching the player.
        setMediaSeekInteral(changeSeekTime(time), type);
        recordStateChange(2);
    }

    /**
     * Empty hook that receives the URL from an authorized seek.
     */
    protected void shiftSeekNewUrl(String url) {
    }

    /**
     * Identity by default; subclasses can map wall-clock time to a player position.
     */
    protected long changeSeekTime(long time) {
        return time;
    }

    /**
     * Builds and starts the shift URL, and is called by the tick once shift data is ready. On
     * success the state moves to 1; an empty result reports error 6109 instead.
     */
    protected void initPlayData(final long startTime, final long endTime) {
        Uri uri = Uri.parse(url = activity.getDataManager().getBusinessSource()
                .getShiftPlayURL(shiftVodType, currentCh, startTime, endTime));
        Uri.Builder uriBuilder = uri.buildUpon();
        String starttime = "0";
        String endtime = "0";
        if (activity.getStationManager().isHeadShiftMode()) {
            long startT = startTime, endT = endTime;
            // In head mode, if either boundary is 0, both are taken from the head program when it
            // is known.
            if (startTime == 0 || endTime == 0) {
                AbsEPGEvent p = activity.getStationManager().getHeadShiftProgram();
                if (p != null) {
                    startT = p.getStartTime();
                    endT = p.getEndTime();
                }
            }
            if (!TextUtils.isEmpty(BusinessConfig.sTimeShiftTimeFormat)) {
                SimpleDateFormat format = new SimpleDateFormat(BusinessConfig.sTimeShiftTimeFormat);
                starttime = format.format(new Date(startT));
                endtime = format.format(new Date(endT));
            } else {
                starttime = TimeHelper.getStartModeShiftTime(startT);
                endtime = TimeHelper.getStartModeShiftTime(endT);
            }
        } else {
            // Outside head mode the times stay "0" unless a format is configured, and then they
            // cover the current min and max shift window.
            if (!TextUtils.isEmpty(BusinessConfig.sTimeShiftTimeFormat)) {
                SimpleDateFormat format = new SimpleDateFormat(BusinessConfig.sTimeShiftTimeFormat);
                starttime = format.format(new Date(getMinShiftTime()));
                endtime = format.format(new Date(getMaxShiftTime()));
            }
        }
        // The query is rebuilt so client can be moved to the end. Example: "?client=9&playtype=lb"
        // becomes "?playtype=lb&starttime=..&endtime=..&client=9".
        uriBuilder.clearQuery();
        String clientVal = null;
        for (String q : uri.getQueryParameterNames()) {
            if ("client".equals(q)) {
                clientVal = uri.getQueryParameter(q);
            } else {
                uriBuilder.appendQueryParameter(q, uri.getQueryParameter(q));
            }
        }
        Log.d(TAG, "clientVal = " + clientVal);
        // starttime and endtime are added only when the URL already has a playtype parameter.
        if (!TextUtils.isEmpty(uri.getQueryParameter("playtype"))) {
            uriBuilder.appendQueryParameter("starttime", starttime);
            uriBuilder.appendQueryParameter("endtime", endtime);
        }
        url = uriBuilder.build().toString();
        // A fresh tick is added for the ijk player unless the URL already has one.
        if (HomedDataManager.isIjkPlayer() && !url.contains("&tick=")) {
            url += "&tick=" + SystemClock.elapsedRealtime();
        }
        if (clientVal != null) {
            url += "&client=" + clientVal;
        }

        LogHelper.i("shift url :" + url + ", mPendingSeek = " + mPendingSeek);

        // The first shift_business Func returning non-null replaces the URL; later Funcs are not
        // called.
        List<Object> shiftBusinessList = ObjHolder.getList("shift_business");
        if (shiftBusinessList != null) {
            for (Object o : shiftBusinessList) {
                if (o instanceof Func) {
                    Log.i(TAG, "call handleShiftUrl on " + o);
                    Object result = ((Func) o).call("handleShiftUrl",
                            url, mPendingSeek, mSettingTime);
                    Log.i(TAG, "handleShiftUrl result = " + result + ", url = " + url);
                    if (result != null) {
                        url = (String) result;
                        break;
                    }
                }
            }
        }

        if (TextUtils.isEmpty(url)) {
            AppICHelper.playStatus = 8;
            mCallBack.onShiftError("无效播放地址", 6109, 6109);
        } else {
            LogHelper.i("start shift success");
            setMediaURLInteral(url);
            recordStateChange(1);
        }

    }

    /**
     * The DVB player gives 1 unless shiftVodType is 0; every other player gives 2.
     */
    public int getTSType() {
        if (HomedDataManager.isDvbPlayer()) {
            return shiftVodType != 0 ? 1 : 2;
        } else {
            return 2;
        }
    }

    public boolean isShiftStateReady() {
        // Both flags are set outside this class; this class clears only SHIFT_DATA_READY, in
        // destroyShiftPlayer.
        return Constant.COUNT_DOWN_READY && Constant.SHIFT_DATA_READY;
    }

    public AbsEPGEvent getPlayingTSProgram() {
        Log.d(TAG, "mPlayTSProgram = " + mPlayTSProgram + ",getPlayTime = " + getPlayTime());
        // The cached program is reused while the play time falls inside it. A failed lookup keeps
        // the old cached value.
        if (mPlayTSProgram != null && TimeHelper
                .isPlaying(mPlayTSProgram.getStartTime(), mPlayTSProgram.getEndTime(), getPlayTime())) {
            return mPlayTSProgram;
        }
        AbsEPGEvent result = activity.getDataManager().getBusinessSource()
                .getShiftProgramAtTime(currentCh, getPlayTime());
        if (result != null) {
            mPlayTSProgram = result;
        }
        return mPlayTSProgram;
    }

    protected void syncPrepareTimeShift() {
    }

    /**
     * Each tick calls syncPrepareTimeShift on the Timer thread, then checks state on the UI
     * thread. In states 0 and 1, once 10 s have passed, the timeout error fires on each tick while
     * the state stays there.
     */
    private void createTickTask(final long startTime, final long endTime) {
        mTickTask = new TimerTask() {

            @Override
            public void run() {
                syncPrepareTimeShift();
                LiveApp.getInstance().post(new Runnable() {

                    @Override
                    public void run() {
                        if (state == -1) {
                            LogHelper.i("stop tick for live state");
                            // Only the task is cancelled; the Timer stays until stopTick.
                            if (mTickTask != null) {
                                mTickTask.cancel();
                            }
                        } else if (state == 0) {
                            if (SystemClock.uptimeMillis() - mFlagTime > TimeUnit.SECONDS.toMillis(10)) {
                                AppICHelper.playStatus = 14;
                                mCallBack.onShiftError("加载超时", 6001, 6001);
                            }
                            if (isShiftStateReady()) {
                                // Building the URL moves the state to 1, so this branch runs once
                                // per start when the URL is valid.
                                initPlayData(startTime, endTime);
                                return;
                            }
                        } else if (state == 1) {
                            if (SystemClock.uptimeMillis() - mFlagTime > TimeUnit.SECONDS.toMillis(10)) {
                                AppICHelper.playStatus = 14;
                                mCallBack.onShiftError("加载超时", 6001, 6001);
                            }
                        } else if (state == 2) {
                            mPlayTime += TICK_STEP;
                            Log.d("createTickTask",
                                    "mPlayTime:" + mPlayTime + "-end:" + endTime + "-current:"
                                            + SystemClock.uptimeMillis());
                            StbApp.sApp.mOpApp.commonOp(29, mPlayTime);
                            // Playback past the requested end, or past the max shift time, returns
                            // to live. With endTime 21:00, the first tick beyond it calls
                            // startLivePlay.
                            if ((endTime > 0 && mPlayTime > endTime) || (mPlayTime > getMaxShiftTime())) {
                                startLivePlay();
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Returns the drag target if one is set, then the current time when live, and otherwise the
     * shift position.
     */
    public long getPlayTime() {
        long time = mDragTime;
        if (time >= 0) {
            return time;
        }
        if (!isShiftMode()) {
            return TimeHelper.currentTime();
        }
        return mPlayTime;
    }

    public void playOrPauseMedia() {
        if (isInvalidMedia()) {
            // States 3, 10 and 7 resume; any other loaded state pauses when sLiveShiftPause allows
            // it. The states -1, 0 and 1 are refused.
            if (state == 3 || state == 10 || state == 7) {
                mPauseResumeSeek = true;
                setMediaPlayInteral(url);
                recordStateChange(2);
            } else {
                if (BusinessConfig.sLiveShiftPause == 0) {
                    LogHelper.d("ShiftPause disabled by sLiveShiftPause ");
                    return;
                }
                // Pausing drops a pending drag commit.
                mHandler.removeMessages(SEEK_MESSAGE);
                setMediaPauseInteral(url);
                recordStateChange(3);
            }
        } else {
            LogHelper.e("invalid action for bad time");
        }
    }

    public void startDragMedia(boolean next) {
        AppICHelper.me.currentAction.startPlayTime = getPlayTime();
        if (!isShiftMode() || isInvalidMedia()) {
            // Refused when the current time is more than 2 minutes before the window start, such
            // as before the shift data bounds are known.
            if (getPlayTime() < getMinShiftTime() - 2 * 60 * 1000) {
                LogHelper.i(
                        "drag not ready mDragTime = " + mDragTime + ", mPlayTime = " + mPlayTime + ", min=" + getMinShiftTime());
                return;
            }
            if (BusinessConfig.sEnableLiveSeekControl) {
                if (drag_factor < 6) {
                    drag_factor = 1;
                }
            } else {
                // With the defaults, a step of 0.05 and a cap of 1, the factor reaches its maximum
                // after about 20 calls.
                drag_factor += BusinessConfig.getExtNumOption("live.shift.drag_step", 5 / (float) 100).floatValue();
                drag_factor = Math.min(
                        BusinessConfig.getExtNumOption("live.shift.drag_max", 1).floatValue(),
                        drag_factor);
            }
            // The first backward press from live starts at now minus VEDIO_DISTANCE_LIVE and
            // applies no step, so the target begins at the earliest point outside the live edge.
            if (mDragTime < 0) {
                mDragTime = getPlayTime();
                Log.d(TAG, "startDragMedia mDragTime1 = " + mDragTime);
                if (!isShiftMode() && !next) {
                    mDragTime -= VEDIO_DISTANCE_LIVE;
                    Log.d(TAG, "startDragMedia mDragTime2 = " + mDragTime + ", VEDIO_DISTANCE_LIVE = " + VEDIO_DISTANCE_LIVE);
                    return;
                }
            }
            Log.d(TAG, "startDragMedia mDragTime = " + mDragTime);
            // Never below 0, then clamped to [min + 10, max], with the matching marker reported at
            // each edge.
            mDragTime += getPlayFactor(next);
            mDragTime = Math.max(0, mDragTime);
            Log.d(TAG, "startDragMedia forward = " + next + ", mDragTime = " + mDragTime);
            // While live, each press postpones the pending commit until stopDragMedia schedules it
            // again.
            if (!isShiftMode()) {
                mHandler.removeMessages(SEEK_MESSAGE);
            }
            if (mDragTime > getMaxShiftTime()) {
                mDragTime = getMaxShiftTime();
                mCallBack.onPlayMaxDot();
            } else if (mDragTime < getMinShiftTime()) {
                mDragTime = getMinShiftTime() + 10;
                mCallBack.onPlayMinDot();
            } else if (isShiftMode()) {
                recordStateChange(9);
            }
            // Only one MSG_CHANGE_TIME is queued, so the speed-up comes 3 s after the drag starts,
            // not after each press.
            if (BusinessConfig.sEnableLiveSeekControl && !mHandler.hasMessages(MSG_CHANGE_TIME)) {
                mHandler.sendEmptyMessageDelayed(MSG_CHANGE_TIME, 3000);
            }
        } else {
            LogHelper.e("invalid action for bad time");
        }
    }

    public void stopDragMedia() {
        LogHelper.d(TAG, "stopDragMedia mDragTime = " + mDragTime);
        if (!isShiftMode() || isInvalidMedia()) {
            // The drag commits 1 s after release, through SEEK_MESSAGE.
            if (mDragTime >= 0) {
                mHandler.removeMessages(SEEK_MESSAGE);
                mHandler.sendEmptyMessageDelayed(SEEK_MESSAGE, 1000);
            }
            if (BusinessConfig.sEnableLiveSeekControl) {
                mHandler.removeMessages(MSG_CHANGE_TIME);
            }
        } else {
            LogHelper.e("invalid action for bad time");
        }
    }

    @Override
    public void executePendingSeek() {
        // Commits a drag at once, without the 1 s wait.
        if (isDragMedia()) {
            mHandler.removeMessages(SEEK_MESSAGE);
            mHandler.sendEmptyMessage(SEEK_MESSAGE);
        }
    }

    @Override
    public void cancelPendingSeek() {
        mHandler.removeMessages(SEEK_MESSAGE);
        if (BusinessConfig.sEnableLiveSeekControl) {
            mHandler.removeMessages(MSG_CHANGE_TIME);
        }
        // The drag target and its acceleration are discarded, and no seek is made.
        mDragTime = -1;
        drag_factor = 0;
    }

    public boolean isDragMedia() {
        if (mDragTime >= 0) {
            return true;
        }
        return super.isDragMedia();
    }

    public void changeMediaSpeed(boolean faster) {
    }

    public void handleNetChange(boolean connected) {
        LogHelper.d(TAG, "handleNetChange valid = " + connected);
        if (connected) {
            // On reconnect, state 7 is resumed through playOrPauseMedia, which treats 7 as paused.
            if (state == 7) {
                playOrPauseMedia();
            }
        } else {
            // Network loss is recorded only during time-shift.
            if (isShiftMode()) {
                recordStateChange(7);
            }
        }
    }

    public void seekMedia(long position) {
        if (isInvalidMedia()) {
            seekTo(position);
        } else {
            LogHelper.i("ignore this action for bad media");
        }
    }

    private boolean isInvalidMedia() {
        // True for every state other than -1, 0 and 1.
        return state != -1 && state != 1 && state != 0;
    }

    @Override
    public long getMaxShiftTime() {
        // While live, the max is now. During shift it is now minus VEDIO_DISTANCE_LIVE, capped by
        // the media's max when known. For example, with the distance at 30 s and a media max of
        // one minute ago, it returns one minute ago.
        long max = TimeHelper.currentTime() - VEDIO_DISTANCE_LIVE;
        if (!isShiftMode()) {
            return TimeHelper.currentTime();
        } else {
            if (mMediaMaxTime > 0) {
                return Math.min(max, mMediaMaxTime);
            } else {
                return max;
            }
        }
    }

    /**
     * 界面显示使用的最大时移时间
     *
     * @return 最大时移时间
     */
    public long getMaxShiftDisplayTime() {
        long max = getMaxShiftTime();
        if (isHeadShiftMode()) {
            // Head mode reads mPlayProgram, which startShiftPlay fills from the present EPG event.
            return Math.max(mPlayProgram.getEndTime(), max);
        } else {
            if (!isShiftMode()) {
                AbsChannel pc = getPlayChannel();
                AbsEPGEvent pe = activity.getDataManager().getEpgSource().getPresentEvent(pc);
                if (pe != null) {
                    return Math.max(pe.getEndTime(), max);
                }
            }
            return getMaxShiftTime();
        }
    }

    /**
     * Example: sLiveShiftRange 2 h and max_shift_time 3600 give an offset of 1 h, so min is now -
     * 1 h, raised to mMediaMinTime if that is later. A non-null commonOp(128) result overrides
     * every case.
     */
    @Override
    public long getMinShiftTime() {
        long min = 0;
        if (isHeadShiftMode()) {
            min = mPlayProgram.getStartTime();
        } else {
            if (LiveApp.newShiftUI() && !isShiftMode()) {
                AbsChannel pc = getPlayChannel();
                AbsEPGEvent pe = activity.getDataManager().getEpgSource().getPresentEvent(pc);
                if (pe != null) {
                    return pe.getStartTime();
                }
            }
            long range = BusinessConfig.sLiveShiftRange;
            long time = TimeHelper.currentTime() - (mMaxShiftOffset > 0 ? Math.min(mMaxShiftOffset, range) : range);
            min = Math.max(time, mMediaMinTime);
        }
        Object ret = StbApp.sApp.mOpApp.commonOp(128, isShiftMode(), activity);
        if (ret != null) {
            min = (Long) ret;
        }
        return min;
    }

    /**
     * With seek control the step is (10 + 5*factor) s. Otherwise factor*20 is truncated and scaled
     * over the display window. Example: a 2 h window (7,200,000 ms) and factor 0.5 give 10, so
     * 7,200,000 * 10 / 2000 = 36000 ms. A factor of 0 falls back to the 10 s minimum step.
     */
    private long getPlayFactor(boolean next) {
        if (BusinessConfig.sEnableLiveSeekControl) {
            long result = (int) (10 + 5 * drag_factor) * 1000;
            LogHelper.i("drag_factor = " + drag_factor + ", result = " + result);
            return next ? result : -result;
        }
        int factor;
        if (next) {
            factor = (int) (drag_factor * 20);
        } else {
            factor = (int) (-drag_factor * 20);
        }

        // Both the divisor and the minimum step can be overridden by extension options.
        long base = BusinessConfig.getExtNumOption("live.shift.drag_factor", 1000 * 2).intValue();
        long period = getMaxShiftDisplayTime() - getMinShiftTime();
        long result = period * factor / base;

        int min = BusinessConfig.getExtNumOption("live.shift.min_step", 1000 * 10).intValue();
        if (Math.abs(result) < min) {
            return next ? min : -min;
        }
        return result;
    }

    /**
     * The circle value used when predicting neighbouring channels.
     */
    public void setPlayCircle(long offset) {
        circle = offset;
    }

    public long getPlayCircle() {
        return circle;
    }

    public boolean isHeadShiftMode() {
        // Style 1, as set by startShiftPlay, selects head-shift mode, which is based on the
        // present program.
        return mShiftStyle == 1;
    }

    public AbsEPGEvent getHeadShiftProgram() {
        return mPlayProgram;
    }

    public boolean isPlayingMedia() {
        // True in states 2 and 9.
        return state == 2 || state == 9;
    }

    public boolean isIPResourceShift() {
        return Constant.IP_REROURCE;
    }

    protected void onShiftPrepareOK() {
    }

    public void noticyShiftPrepareOK() {
        LogHelper.i("noticy shift prepare ok");
        // Posted with zero delay, so the check runs on the UI thread. The ready callback fires
        // only if the shift is still active and ready; otherwise the caller is told to give up the
        // shift.
        LiveApp.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShiftMode() && isShiftStateReady()) {
                    mCallBack.onShiftReady();
                    onShiftPrepareOK();
                } else {
                    LogHelper.e("noticy shift ok at bad time");
                    mCallBack.giveUpShiftPaly();
                }
            }
        }, 0);
    }

    /**
     * Called from the stream branch of the change task, on the executor thread, with the final
     * URL, frequency, program, flags and trial length.
     */
    public abstract void select(boolean sameMediaId, String url, long freq, int fflag, int prog, int pflags,
            int trialWatchTimeMs);

    public abstract void setVoluome(float value);

    public abstract void setDisplay(int x, int y, int width, int height);

    public abstract void setMediaPauseInteral(String url);

    public abstract void setMediaPlayInteral(String url);

    public abstract void setMediaURLInteral(String url);

    public abstract void setMediaSeekInteral(long time, int type);

    public void setMediaRegion(int x, int y, int w, int h) {
        setDisplay(x, y, w, h);
    }

    public void setMediaVolume(float saveVolume) {
        setVoluome(saveVolume);
    }

    /**
     * Called by the DVB branch with the dvbHttp URI and the frequency and program URIs; empty by
     * default.
     */
    public void select(boolean sameMediaId, String httpUrl, String furi, int fflags, String puri, int pflags) {
    }

    /**
     * Receives the predicted neighbouring channels when several tuners are reported; empty by
     * default.
     */
    public void advice(AbsChannel channel, int fflags, int pflags) {
    }

    public float getDragFactor() {
        return drag_factor;
    }

    /**
     * Marks a channel id as already playing for the next switch. See the same-channel checks in
     * the change task.
     */
    public void setLastDirectPlayId(String lastDirectPlayId) {
        this.lastDirectPlayId = lastDirectPlayId;
    }
}
