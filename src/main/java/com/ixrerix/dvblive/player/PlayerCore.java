/*
 * Plays streams for the SDK's player interface on top of a playerbase BaseVideoView. A prepare
 * call, or vodStart, runs an authorization request through PlayAuthManager. Its callback builds
 * PlayerVideoInfo, the stream list, an optional DrmSourceDataProvider and pingback data. startPlay
 * then creates the DataSource, and applyDataSource hands it to the view at once, or defers it
 * through playDelayStart until onSurfaceCreated supplies a surface. View events are turned into
 * calls on the registered SDK listeners and the PingBackPlayerListener, and error events into
 * composite error strings. init must run before getDisplayView and prepare, because both read
 * pluginContext; without a display view startPlay stores the source but attaches nothing.
 */
package com.ixrerix.dvblive.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ixrerix.dvblive.base.PlaySdkConfig;
import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.base.net.CallBack;
import com.ixrerix.dvblive.base.net.JsonParser;
import com.ixrerix.dvblive.base.net.NetResponse;
import com.ixrerix.dvblive.base.utils.AuthHelper;
import com.ixrerix.dvblive.base.utils.ErrorPingBackUtils;
import com.ixrerix.dvblive.base.utils.PLog;
import com.ixrerix.dvblive.player.auth.PlayAuthManager;
import com.ixrerix.dvblive.player.auth.PlayerListener;
import com.ixrerix.dvblive.player.auth.PlayerSession;
import com.ixrerix.dvblive.player.drm.DrmException;
import com.ixrerix.dvblive.player.drm.DrmManager;
import com.ixrerix.dvblive.player.drm.DrmSourceDataProvider;
import com.ixrerix.dvblive.player.entity.ChnInfoEntity;
import com.ixrerix.dvblive.player.entity.ExtraInfo;
import com.ixrerix.dvblive.player.entity.PlayInfo;
import com.ixrerix.dvblive.player.entity.PlayInfo.DrminfoBean;
import com.ixrerix.dvblive.player.entity.PlayInfo.ExtrateinfoBean;
import com.ixrerix.dvblive.player.entity.PlayInfo.PlayinfoBean;
import com.ixrerix.dvblive.player.entity.PlayInfo.ProductinfoBean;
import com.ixrerix.dvblive.player.entity.PlayerOptionListBean;
import com.ixrerix.dvblive.player.entity.RateEnum;
import com.ixrerix.dvblive.player.protobuf.PingBackPlayerListener;
import com.ixrerix.dvblive.player.protobuf.PingbackInfo;
import com.ixrerix.dvblive.player.protobuf.rule.VideoType;
import com.ixrerix.dvblive.player.util.ContentIdCodec;
import com.ixrerix.dvblive.player.util.PlayerIdPool;
import com.ixrerix.dvblive.player.util.PlayerLog;
import com.ixrerix.dvblive.player.util.WriteLogUtils;
import com.ixrerix.dvblive.sdk.IPluginContext;
import com.ixrerix.dvblive.sdk.playersdk.IPlayerCore;
import com.ixrerix.dvblive.sdk.playersdk.OnAdClickListener;
import com.ixrerix.dvblive.sdk.playersdk.OnAdCompleteListener;
import com.ixrerix.dvblive.sdk.playersdk.OnAdCountdownListener;
import com.ixrerix.dvblive.sdk.playersdk.OnAdEmptyListener;
import com.ixrerix.dvblive.sdk.playersdk.OnAdLoadingListener;
import com.ixrerix.dvblive.sdk.playersdk.OnAdPreparedListener;
import com.ixrerix.dvblive.sdk.playersdk.OnAdStartPlayingListener;
import com.ixrerix.dvblive.sdk.playersdk.OnAnchorAdListener;
import com.ixrerix.dvblive.sdk.playersdk.OnAuthorizeResultListener;
import com.ixrerix.dvblive.sdk.playersdk.OnErrorListener;
import com.ixrerix.dvblive.sdk.playersdk.OnLogoPositionListener;
import com.ixrerix.dvblive.sdk.playersdk.OnMidAdListener;
import com.ixrerix.dvblive.sdk.playersdk.OnPauseAdPreparedListener;
import com.ixrerix.dvblive.sdk.playersdk.OnPostRollAdListener;
import com.ixrerix.dvblive.sdk.playersdk.OnPreAdListener;
import com.ixrerix.dvblive.sdk.playersdk.OnProvidedAdViewClickedListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoCompleteListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoFirstFrameListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoLoadingListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoPreparedListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoResolutionAutoChangedListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoResolutionChangedListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoResolutionChangingListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoStartPlayingListener;
import com.ixrerix.dvblive.sdk.playersdk.PlayerAdInfo;
import com.ixrerix.dvblive.sdk.playersdk.PlayerType;
import com.ixrerix.dvblive.sdk.playersdk.PlayerVideoInfo;
import com.ixrerix.dvblive.sdk.playersdk.StreamInfo;
import com.kk.taurus.playerbase.core.BaseVideoView;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.player.ExoMediaPlayer;
import com.kk.taurus.playerbase.render.IRender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as its own render callback: getDisplayView registers it, so surface creation and
 * destruction drive the deferred start and the stop logic below.
 */
public class PlayerCore implements IPlayerCore, IRender.IRenderCallback {
    public static final String CDN_INFO = "04";
    private static final String TAG = "PlayerCore";

    /**
     * Created lazily by prepare or startVodPlay and then kept for every later source.
     * applyDataSource dereferences it without a null check, which holds because every path into
     * applyDataSource passes through one of those two first.
     */
    private PingBackPlayerListener pingBackListener;
    /**
     * The source last built by startPlay. onSurfaceCreated replays it, needToReplay and
     * restartPlay test it, and its live flag switches position and duration to prepared-time
     * values.
     */
    private com.kk.taurus.playerbase.entity.DataSource dataSource;
    /**
     * Current auth session. Each new request stops the previous one, and its isReady() result
     * serves as the cancel test in the auth callback and in startPlay.
     */
    private PlayerSession authRequest;
    private SharedPreferences preferences;
    /**
     * Last successful auth response. switchResolution looks up rate entries in it, and the error
     * handler takes its play URL for error pingbacks.
     */
    private PlayInfo playInfo;
    /**
     * Extra info from the last successful response; the error handler reads its content id.
     */
    private ExtraInfo extraInfo;
    /**
     * 播放参数
     */
    private PlayerVideoInfo videoInfo;
    /**
     * Stream whose rate equals the play rate of the last auth response, or the HD fallback when
     * the response lists no rates.
     */
    private StreamInfo currentStream;
    private BaseVideoView videoView;
    private IRender.IRenderHolder renderHolder;
    /**
     * Traffic baseline for getLoadingSpeed. A byte count of 0 means no sample yet, so the first
     * call only seeds these two fields.
     */
    private long lastTrafficBytes = 0;
    private long lastSampleTime = 0;
    /**
     * Most recent instance passed through init. The next first-time init of another core releases
     * it if it is still live, so a new core stops the previous one.
     */
    private static PlayerCore lastInstance;
    /**
     * Volume in percent, default 100. The AtomicInteger also serves as the lock shared by
     * setVolume, getVolume and applyVolume.
     */
    private final AtomicInteger volume = new AtomicInteger(100);
    /**
     * Last mode stored by setAspectRatio, applied again by applyDataSource for each new source.
     */
    private int aspectRatio = 0;
    /**
     * bookmark can be set at any time. At the prepared event it is copied to bookmarkOnPrepared,
     * which start() consumes once.
     */
    private int bookmark = -1;
    private int bookmarkOnPrepared = -1;
    private long preparedTime;
    /**
     * Set when a start is requested before a surface exists. onSurfaceCreated clears it and
     * applies the stored data source.
     */
    private boolean playDelayStart = false;
    /**
     * released guards the one-time cleanup in release(). renderStarted and videoStarting make sure
     * the first start-playing report goes out once per source, whichever of the first frame and
     * start() comes last. seeking marks a seek in flight for getPlayerStatus. applyDataSource
     * clears the last three.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final AtomicBoolean renderStarted = new AtomicBoolean(false);
    private final AtomicBoolean videoStarting = new AtomicBoolean(false);
    private final AtomicBoolean seeking = new AtomicBoolean(false);
    /**
     * Arguments of the last prepare call, kept so switchResolution and restartPlay can run prepare
     * again.
     */
    private String extraParam;
    private String mediaInfo;
    /**
     * Stored alongside dataSource, so onSurfaceCreated can pass the same source, provider and
     * pingback data to applyDataSource.
     */
    private DrmSourceDataProvider drmProvider;
    private PingbackInfo pingbackInfo;
    /**
     * Rate of RATE_SD, used when the DEFAULT_RESOLUTION preference has no value.
     */
    private static final int defaultRate = RateEnum.RATE_SD.getRate();
    /**
     * Position saved by pause and stopPlayback for sources whose isLive() flag is unset; -1 until
     * then.
     */
    private int pausePosition = -1;

    /**
     * Id taken from PlayerIdPool in the first init. It is passed to each server-auth DRM provider
     * as its player id and returned to the pool once by release.
     */
    private int drmCode = 0;
    private IPluginContext pluginContext;

    private OnVideoPreparedListener videoPreparedListener;
    private OnErrorListener errorListener;
    private OnVideoCompleteListener completeListener;
    private OnVideoLoadingListener videoLoadingListener;
    private OnVideoFirstFrameListener firstFrameListener;
    private OnVideoStartPlayingListener startPlayingListener;
    private OnAuthorizeResultListener authorizeListener;
    private OnAdEmptyListener adEmptyListener;

    /**
     * Null until setPlaySpeed is called, and while it is null getCurrentPlaySpeed reports 1.0.
     */
    private Float playSpeed;

    /**********************************
     * 属性
     *********************************/
    private int defaultResolution = -1;
    /**
     * These property fields are used when preferences is null. updateProperty writes them into the
     * preferences during init.
     */
    private int maxResolution = -1;
    private int logLevel = 1;
    private Boolean fullScreen = false;
    private String defaultSubtitle;
    //openDevice  注册的ID， 设备唯一码
    private String deviceId;

    static {
        PLog.d(TAG, "static init");
        // Runs once per class load, before any instance exists. It registers a decoder plan and
        // makes plan 0 the library-wide default, which setPlayType and a playerType option may
        // later replace.
        ExoMediaPlayer.addDecoderPlan(null);
        com.kk.taurus.playerbase.config.PlayerConfig.setDefaultPlanId(0);
    }

    /**
     * Runs on the main looper. Message 0 comes from onActivityStart after 100 ms and calls
     * restartPlay(false). Message 2 comes from release and detaches the view from its parent, so
     * view removal happens on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    restartPlay(false);
                    break;
                case 2:
                    PlayerLog.debug(TAG, "handler release()");
                    try {
                        // Any error while detaching is logged and swallowed, so this cleanup does
                        // not throw out of the handler.
                        if (videoView.getParent() != null && (videoView.getParent() instanceof ViewGroup)) {
                            ((ViewGroup) videoView.getParent()).removeView(videoView);
                        }
                    } catch (Exception ex) {
                        PlayerLog.info(TAG, "handleMessage: e=" + ex);
                    }
                    break;
                default:
            }
        }
    };
    /**
     * Turns view events into SDK listener calls and pingback updates. The branches check each
     * listener for null before use, and they read the current videoView field rather than a copy.
     */
    private final OnPlayerEventListener playerEventListener = new OnPlayerEventListener() {
        @Override
        public void onPlayerEvent(int eventCode, Bundle bundle) {
            // The two excluded codes are kept out of the general debug log because they arrive
            // often; the first of them still gets its own log line below.
            if (eventCode != -99019 && eventCode != -99053) {
                PLog.d(TAG, "onPlayerEvent: eventCode=" + eventCode);
            }
            switch (eventCode) {
                case -99053:
                    PlayerLog.debug(TAG, "onPlayerEvent: what=" + bundle.getInt("int_arg1", 0)
                            + ", extra=" + bundle.getInt("int_arg2", 0));
                    break;
                case -99010: // buffering started
                    PlayerLog.debug(TAG, "onPlayerEvent buffer start: onVideoLoadingListener=" + videoLoadingListener);
                    if (null != videoLoadingListener && null != videoView) {
                        videoLoadingListener.onVideoLoading(PlayerCore.this, 0);
                    }
                    if (pingBackListener != null) {
                        pingBackListener.onBufferingStart(true);
                    }
                    break;
                case -99011: // buffering ended
                    PlayerLog.debug(TAG, "onPlayerEvent buffer end: onVideoLoadingListener=" + videoLoadingListener);
                    if (null != videoLoadingListener && null != videoView) {
                        videoLoadingListener.onVideoLoading(PlayerCore.this, 100);
                    }
                    // When buffering ends with the view in state 3, start-playing is reported
                    // again with false, which marks a resume rather than the first start.
                    if (videoView != null && videoView.getState() == 3) {
                        if (null != startPlayingListener) {
                            startPlayingListener.onVideoStartPlaying(PlayerCore.this, false);
                        }
                    }
                    if (pingBackListener != null) {
                        pingBackListener.onBufferingStop(true);
                    }
                    break;
                case -99018: // prepared
                    PlayerLog.debug(TAG, "onPlayerEvent: PREPARED, onVideoPreparedListener=" + videoPreparedListener);
                    // This timestamp feeds getCurrentPosition for sources with isLive() set.
                    preparedTime = SystemClock.uptimeMillis();
                    // The copy is taken here, so a setBookmark call made after prepared no longer
                    // changes the position that start() seeks to.
                    bookmarkOnPrepared = bookmark;
                    if (null != videoPreparedListener) {
                        PlayerLog.debug(TAG, "onPlayerEvent: videoInfo=" + videoInfo + ", videoView=" + videoView);
                        // The duration goes into videoInfo only when a prepared listener is
                        // registered, just before that listener is called.
                        if (videoInfo!= null && videoView != null) {
                            videoInfo.setVideoDuration(getDuration());
                        }
                        videoPreparedListener.onVideoPrepared(PlayerCore.this);
                    }
                    if (pingBackListener != null) {
                        pingBackListener.onPrepared(videoView.getPlayer());
                    }
                    break;
                case -99032: // buffer percent
                    PlayerLog.debug(TAG, "onPlayerEvent: PLAYER_EVENT_ON_BUFFER_PERCENT");
                    if (null != videoView && null != bundle && null != videoLoadingListener) {
                        int state = videoView.getState();
                        int what = bundle.getInt("int_arg1", 0);
                        int extra = bundle.getInt("int_arg2", 0);
                        // In view state 1 every percent goes to the loading listener. In states 2
                        // and 3 only the final 100 does, so listeners see no partial values once
                        // those states are reached.
                        if (state == 1) {
                            PlayerLog.debug(TAG, "buffer percent: what=" + what + ", extra=" + extra);
                            videoLoadingListener.onVideoLoading(PlayerCore.this, extra);
                        } else if ((state == 2 || state == 3)
                                && extra == 100) {
                            PlayerLog.debug(TAG, "buffer percent: what=" + what + ", extra=" + extra);
                            videoLoadingListener.onVideoLoading(PlayerCore.this, extra);
                        }
                    }
                    break;
                case -99017: // video size changed
                    if (null != bundle) {
                        int width = bundle.getInt("int_arg1", 0);
                        int height = bundle.getInt("int_arg2", 0);
                        if (videoInfo != null) {
                            videoInfo.setVideoWidth(width);
                            videoInfo.setVideoHeight(height);
                        }
                    }
                    break;
                case -99014: // seek complete
                    PlayerLog.debug(TAG, "onPlayerEvent: seekComplete");
                    // Clearing the flag lets getPlayerStatus stop treating the seek as pending;
                    // loading is then reported as 100.
                    seeking.set(false);
                    if (null != videoLoadingListener && null != videoView) {
                        videoLoadingListener.onVideoLoading(PlayerCore.this, 100);
                    }
                    break;
                case -99016: // playback complete
                    if (null != completeListener) {
                        completeListener.onVideoComplete(PlayerCore.this);
                    }
                    if (pingBackListener != null) {
                        pingBackListener.onCompletion(null);
                    }
                    break;
                case -99015: // first frame rendered
                    WriteLogUtils.writeWithFlags("render start", true);
                    // Shares a lock with start(), so the two checks of videoStarting cannot both
                    // pass. If start() runs first, renderStarted is still false and start()
                    // reports nothing; the frame then arrives in state 3 and sends true. If the
                    // frame arrives first in some other state, start() later sees renderStarted
                    // and sends true.
                    synchronized (renderStarted) {
                        if (null != firstFrameListener) {
                            firstFrameListener.onVideoFirstFrame(PlayerCore.this);
                        }
                        renderStarted.set(true);
                        PlayerLog.debug(TAG, "onPlayerEvent: videoView.getState()=" + videoView.getState()
                                + ", videoStarting.get()=" + videoStarting.get());
                        if (videoView != null && videoView.getState() == 3 && startPlayingListener != null && !videoStarting.get()) {
                            videoStarting.set(true);
                            startPlayingListener.onVideoStartPlaying(PlayerCore.this, true);
                        }
                    }
                    break;
            }
        }

    };

    @Override
    @Deprecated
    public int detectNetwork(String src, String resolution) {
        // Only logs the call and returns 0, whatever the arguments.
        WriteLogUtils.writeWithFlags("detectNetwork()", true);
        return 0;
    }

    @Override
    public float getCurrentPlaySpeed() {
        return playSpeed == null ? 1.0f: playSpeed;
    }

    @Override
    public int getCurrentPosition() {
        if (videoView != null) {
            // When the data source's isLive() flag is set, the position is the time since the prepared
            // event. For example, prepared at uptime 50,000 and now 62,500 gives 12,500. The
            // result is clamped so it is never negative.
            if (dataSource != null && dataSource.isLive() && preparedTime > 0) {
                int currentPosition = (int) (SystemClock.uptimeMillis() - preparedTime);
                currentPosition = Math.max(currentPosition, 0);
                return currentPosition;
            }
            return videoView.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public StreamInfo getCurrentResolution() {
        // Returns the field as it is; null before any auth response has set a stream.
        if (currentStream != null) {
            return currentStream;
        }
        return null;
    }

    @Override
    public PlayerVideoInfo getCurrentVideoInfo() {
        return videoInfo;
    }

    @Override
    public View getDisplayView() {
        PlayerLog.debug(TAG, "getDisplayView: " + this + ", videoView=" + videoView);
        if (videoView == null) {
            // Created on the first call only, from the host activity, so init must have run
            // already. Registering this object as render callback routes surface events to
            // onSurfaceCreated and onSurfaceDestroy.
            videoView = new BaseVideoView(pluginContext.getHostActivity());
            videoView.setBackgroundColor(Color.BLACK);
            videoView.setRenderCallback(this);
            PlayerLog.debug(TAG, "getDisplayView: videoView=" + videoView + ", " + this);
        }
        return videoView;
    }

    public int getDuration() {
        WriteLogUtils.writeWithFlags("getDuration()", true);
        if (videoView != null) {
            // A source with isLive() set always reports duration 0.
            if (dataSource != null && dataSource.isLive()) {
                return 0;
            }
            return videoView.getDuration();
        }
        return 0;
    }

    @Override
    public long getLoadingSpeed() {
        // Returns bytes per second since the baseline sample. The first call, or any call while
        // the baseline is 0, only records the baseline and returns 0. Example: a baseline of
        // 1,000,000 bytes and, 4,000 ms later, 1,200,000 bytes gives 200,000 × 1000 / 4000 =
        // 50,000. The baseline moves only once 10,000 ms have passed, so results average over
        // windows of up to ten seconds.
        long trafficBytes = com.kk.taurus.playerbase.utils.TrafficUtils.getAppRxBytes(pluginContext.getAppContext());
        if (lastTrafficBytes == 0) {
            lastTrafficBytes = trafficBytes;
            lastSampleTime = SystemClock.elapsedRealtime();
            return 0;
        }

        long curTime = SystemClock.elapsedRealtime();
        long timeDelta = curTime - lastSampleTime;
        long bps = (long) ((trafficBytes - lastTrafficBytes) * 1000f / (timeDelta));
        if (timeDelta >= 10 * 1000) {
            lastSampleTime = curTime;
            lastTrafficBytes = trafficBytes;
        }
        return bps;
    }

    @Override
    public float[] getPlaySpeedList() {
        // Returns a new array of six fixed speeds on each call; setPlaySpeed does not check its
        // argument against this list.
        return new float[] {0.5f, 0.75f, 1f, 1.5f, 2f, 4f};
    }

    @Override
    public int getPlayerStatus() {
        if (videoView != null) {
            int state = videoView.getState();
            // maps the video view state to the SDK's player status codes
            switch (state) {
                case 1:
                    return 5;
                case 2:
                case 3:
                    // View states 2 and 3 report 7 while isBuffering() holds, a seek is pending, or no start
                    // report has gone out yet. Otherwise they report 8. The other mapped states
                    // give 1→5, 4→9, 5→12 and 7→11. Any other state, or no view, gives 0.
                    if (videoView.isBuffering()
                            || seeking.get()
                            || !videoStarting.get()) {
                        return 7;
                    }
                    return 8;
                case 4:
                    return 9;
                case 5:
                    return 12;
                case 7:
                    return 11;
                default:
            }
        }
        return 0;
    }

    public int getPreviewDuration() {
        if (videoInfo != null) {
            return videoInfo.getPreviewDuration();
        }
        return 0;
    }

    @Override
    public String[] getSubtitleList() {
        // Always an empty array, so callers see no subtitle tracks.
        return new String[0];
    }

    @Override
    public int getVolume() {
        WriteLogUtils.writeWithFlags("getVolume()=" + volume, true);
        // Reads under the same lock that setVolume uses when it writes.
        synchronized (volume) {
            return volume.get();
        }
    }

    @Override
    public String init(IPluginContext context) {
        PlayerLog.debug(TAG,"init: " + this);

        // Only the first init on an instance does the one-time setup. Later calls skip it but
        // still reload preferences and replace the context.
        if (pluginContext == null) {
            // The class lock makes checking and releasing the previous instance atomic with
            // release(), which clears lastInstance under the same lock.
            synchronized (PlayerCore.class) {
                if (null != lastInstance) {
                    boolean released = lastInstance.released.get();
                    PlayerLog.debug(TAG, "release last playerCore=" + lastInstance + ", released=" + released);
                    if (!released) {
                        lastInstance.release();
                    }
                }
            }

            // Allocated once per instance here and freed once by release.
            drmCode = PlayerIdPool.allocatePlayerId();
            AuthHelper.setApplicationContext(context.getAppContext());
            // These settings are library-wide, so every instance shares them. setLiveSource(true)
            // is the value createDataSource later copies into each data source's live flag.
            com.kk.taurus.playerbase.config.PlayerConfig.setNetworkEventProducer(true);
            com.kk.taurus.playerbase.config.PlayerConfig.setLiveSource(true);

            com.kk.taurus.playerbase.config.PlayerLibrary.init(context.getAppContext());

            SdkInitManager.getInstance().initialize(context.getAppContext(), new PlaySdkConfig());
        }
        // Set on every init, including repeat calls on an instance that is already set up.
        lastInstance = this;

        // Preferences are reloaded on each init. updateProperty then writes the current property
        // fields over whatever values were stored.
        preferences = context
                .getAppContext()
                .getSharedPreferences("live_sdk_property", Context.MODE_PRIVATE);
        this.pluginContext = context;
        updateProperty();
        // Returns the fixed string "0000", the same value most setters here return.
        return "0000";
    }

    public boolean isPreview() {
        if (videoInfo != null) {
            return videoInfo.isPreview();
        }
        return false;
    }

    @Override
    public void onActivityStart(boolean hasBesideProgram, boolean unSupportBufferData) {
        PlayerLog.debug(TAG,"onActivityStart: ");
        if (unSupportBufferData) {
            PlayerLog.debug(TAG,"onActivityStart: unSupport buffer data");
        }
        // Deferred by 100 ms through the handler. An earlier pending message 0 is not removed, so
        // repeated calls each lead to a restartPlay.
        handler.sendEmptyMessageDelayed(0, 100);
    }

    @Override
    public void onActivityStop() {
        WriteLogUtils.writeWithFlags("onActivityStop()", true);
        // Stops the pending auth request before stopping the view. stopPlayback(false) also
        // destroys the render, and renderHolder is cleared along with it.
        cancelAllRequest();
        if (null != videoView) {
            stopPlayback(false);
            videoView.stopPlayback();
            renderHolder = null;
        }
        // Stops every DRM source through the shared DrmManager, not just the sources of this
        // instance.
        DrmManager.getInstance().stopAllDrmSource();
    }

    @Override
    public void onSurfaceChanged(IRender.IRenderHolder holder, int format, int width, int height) {
        PlayerLog.debug(TAG, "onSurfaceChanged:" + this);
    }

    @Override
    public void onSurfaceCreated(IRender.IRenderHolder holder, int format, int width) {
        PlayerLog.debug(TAG, "onSurfaceCreated:" + this + ", playDelayStart=" + playDelayStart);
        // Storing the holder marks the surface as ready; play() and applyDataSource check it to
        // decide whether to act now or defer.
        renderHolder = holder;

        // A start that was deferred for lack of a surface replays applyDataSource with the stored
        // source, provider and pingback data.
        if (playDelayStart) {
            playDelayStart = false;
            if (dataSource != null) {
                applyDataSource(dataSource, drmProvider, pingbackInfo);
            }
        }
    }

    @Override
    public void onSurfaceDestroy(IRender.IRenderHolder holder) {
        // The holder is cleared first. stopPlayback(true) then stops the view but keeps its
        // render, unlike onActivityStop.
        renderHolder = null;
        PlayerLog.debug(TAG, "onSurfaceDestroy:" + this);
        if (videoView != null) {
            stopPlayback(true);
        }
    }

    @Override
    public void pause() {
        PlayerLog.debug(TAG, "pause: " + this);
        if (videoView != null) {
            // Only a playing view is paused. The deferred-start flag is cleared in that case, so a
            // later surface does not start playback.
            if (videoView.isPlaying()) {
                videoView.pause();
                playDelayStart = false;
            }
            if (dataSource != null && !dataSource.isLive()) {
                pausePosition = videoView.getCurrentPosition();
            }

            PingBackPlayerListener listener = pingBackListener;
            if (listener != null) {
                listener.pause();
            }
        }
    }

    @Override
    public void play() {
        PlayerLog.debug(TAG, "play: " + this);
        if (videoView != null) {
            // Without a surface the request is only recorded. onSurfaceCreated then applies the
            // stored data source instead of calling start.
            if (renderHolder == null) {
                playDelayStart = true;
            } else {
                playDelayStart = false;
                PlayerLog.debug(TAG, "play: currentPausePos=" + pausePosition + ", renderHolder=" + renderHolder);
                videoView.start();

                PingBackPlayerListener listener = pingBackListener;
                if (listener != null) {
                    listener.start();
                }
            }
        }
    }

    @Override
    public void prepare(String mediaInfo, String extraInfo) {
        // If SdkInitManager has no device id yet, one is restored from the OPEN_DEVICE_ID
        // preference, or an empty string when none was stored. pluginContext must already be set
        // by init for the fallback preference load.
        if (TextUtils.isEmpty(SdkInitManager.getInstance().getUniqueDeviceId())) {
            if (preferences == null) {
                preferences = pluginContext
                        .getAppContext()
                        .getSharedPreferences("live_sdk_property", Context.MODE_PRIVATE);
            }
            deviceId = preferences.getString("OPEN_DEVICE_ID", "");
            SdkInitManager.getInstance().setUniqueDeviceId(deviceId);
        }

        if (pingBackListener == null) {
            // The pingback listener is built once and reused for every later source. Its status
            // callbacks read the videoView field each time, so they follow whatever view exists at
            // that moment.
            pingBackListener = new PingBackPlayerListener(pluginContext.getAppContext(), new PlayerStatus2() {
                @Override
                public int getState() {
                    if (videoView != null) {
                        return videoView.getDuration();
                    }
                    return 0;
                }

                @Override
                public boolean isPlaying() {
                    if (videoView != null) {
                        return videoView.isPlaying();
                    }
                    return false;
                }
            });
        }

        PlayerLog.debug(TAG, "prepare: dataSource");
        // An earlier source is stopped but its render is kept, since a new source follows.
        if (dataSource != null) {
            stopPlayback(true);
        }
        PlayerLog.debug(TAG, "prepare: " + this);
        // Stored for switchResolution and restartPlay before the auth request starts.
        this.mediaInfo = mediaInfo;
        this.extraParam = extraInfo;
        requestPlayAuth(mediaInfo, extraInfo);
    }

    @Override
    public void release() {
        WriteLogUtils.writeWithFlags("release()", true);

        boolean alreadyReleased;
        synchronized (PlayerCore.class) {
            // getAndSet makes the one-time cleanup below run only once, even when release is
            // called again or from two threads. lastInstance is cleared only when it still points
            // here, so releasing an older core does not drop the newer one.
            alreadyReleased = released.getAndSet(true);
            if (lastInstance == this) {
                PlayerLog.debug(TAG, "release: playerCore = null");
                lastInstance = null;
            }
        }

        if (!alreadyReleased) {
            // Passes null to the static AuthHelper setter that init filled, then returns the DRM
            // id to the pool.
            AuthHelper.setApplicationContext(null);
            PlayerIdPool.releasePlayerId(drmCode);
        }
        // Cancelling auth and stopping playback run on every call, not only the first one.
        cancelAllRequest();
        if (null != videoView) {
            PlayerLog.debug(TAG, "release success: " + videoView + ", this=" + this + ", parent=" + videoView.getParent());
            stopPlayback(false);
            videoView.stopPlayback();

            // Any pending detach message is dropped first, so only one is queued; the view is
            // detached later on the main looper.
            handler.removeMessages(2);
            Message message = Message.obtain();
            message.what = 2;
            handler.sendMessage(message);
        }
    }

    @Override
    public void seekTo(int position) {
        PlayerLog.debug(TAG, "seekTo: " + this);
        // A local copy, so the null check and the calls below use the same view.
        BaseVideoView videoView = this.videoView;
        if (videoView != null) {
            videoView.seekTo(position);
            // Set after the seek is issued. The seek-complete event, an error event or the next
            // applyDataSource clears it.
            seeking.set(true);
            PingBackPlayerListener listener = pingBackListener;
            if (listener != null) {
                listener.seekTo(position);
            }
        }
    }

    @Override
    public String setAspectRatio(int aspectRatio) {
        WriteLogUtils.writeWithFlags("setAspectRatio: aspectRatio=" + aspectRatio + ", " + this, true);
        // Mode 1 returns early without being stored, so the previous mode stays in effect for
        // later sources. Values other than 0, 1 and 2 are stored but change nothing on the view.
        switch (aspectRatio){
            case 0:
                if (videoView != null) {
                    videoView.setAspectRatio(com.kk.taurus.playerbase.render.AspectRatio.AspectRatio_MATCH_PARENT);
                }
                break;
            case 1:
                return "0000";
            case 2:
                PlayerLog.debug(TAG, "setAspectRatio: ");
                if (videoView != null) {
                    videoView.setAspectRatio(com.kk.taurus.playerbase.render.AspectRatio.AspectRatio_FILL_PARENT);
                }
                break;
        }
        this.aspectRatio = aspectRatio;
        return "0000";
    }

    @Override
    public String setBookmark(int bookmark) {
        WriteLogUtils.writeWithFlags("setBookmark()=" + bookmark, true);
        // Only stored here. It takes effect at the next prepared event, where it is copied for
        // start().
        this.bookmark = bookmark;
        return "0000";
    }

    @Override
    public String setBufferStatus(boolean isBuffer) {
        // Only logs the flag; nothing else changes.
        PlayerLog.debug(TAG, "setBufferStatus:status= " + isBuffer + ", " + this);
        return "0000";
    }

    @Override
    public String setMute(boolean mute) {
        WriteLogUtils.writeWithFlags("setMute()=" + mute, true);
        BaseVideoView videoView = this.videoView;
        if (videoView != null) {
            // Muting sets the view to 0 without touching the stored volume, so unmuting restores
            // it; for example, a stored 60 gives 0.6 on both channels. Unlike setVolume, the
            // unmute path does not check the view state.
            if (mute) {
                videoView.setVolume(0, 0);
            } else {
                applyVolume(getVolume());
            }
        }
        return "0000";
    }

    @Override
    public void setOnAdEmptyListener(OnAdEmptyListener listener) {
        this.adEmptyListener = listener;
    }

    @Override
    public void setOnAuthorizeResultListener(OnAuthorizeResultListener listener) {
        this.authorizeListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setOnVideoCompleteListener(OnVideoCompleteListener listener) {
        this.completeListener = listener;
    }

    @Override
    public void setOnVideoFirstFrameListener(OnVideoFirstFrameListener listener) {
        this.firstFrameListener = listener;
    }

    @Override
    public void setOnVideoLoadingListener(OnVideoLoadingListener listener) {
        this.videoLoadingListener = listener;
    }

    @Override
    public void setOnVideoPreparedListener(OnVideoPreparedListener listener) {
        this.videoPreparedListener = listener;
    }

    @Override
    public void setOnVideoStartPlayingListener(OnVideoStartPlayingListener listener) {
        this.startPlayingListener = listener;
    }

    @Override
    public String setPlaySpeed(float speed) {
        // Stored even when no view exists, so getCurrentPlaySpeed reports the requested speed.
        this.playSpeed = speed;
        if (videoView != null) {
            videoView.setSpeed(speed);
        }
        return "0000";
    }

    public void setPlayType(PlayerType playerType) {
        // Sets the library-wide default plan: 6 for EXO_PLAYER and 0 otherwise, which is the same
        // as the static initializer. A playerType option in an auth response can replace it later.
        if (playerType == PlayerType.EXO_PLAYER) {
            com.kk.taurus.playerbase.config.PlayerConfig.setDefaultPlanId(6);
        } else {
            com.kk.taurus.playerbase.config.PlayerConfig.setDefaultPlanId(0);
        }
    }

    @Override
    public String setProperties(int propertyId, Object value) {
        WriteLogUtils.writeDebug("setProperties()", true);
        // Before init, values go into the fields. With preferences present, the fields are left
        // unchanged and only the stored value is updated.
        if (preferences == null) {
            PlayerLog.debug(TAG, "SharedPreferences is null");
        }

        // Each id must carry the matching boxed type, or the cast throws ClassCastException. A
        // null value returns null instead of "0000". Id 4 is only logged, and unknown ids are
        // ignored.
        switch (propertyId) {
            case 1:
                Integer i = (Integer) value;
                if (i == null) {
                    return null;
                }
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(getPropertyKey(1), i);
                    editor.apply();
                } else {
                    this.defaultResolution = i;
                }

                break;
            case 2:
                i = (Integer) value;
                if (i == null) {
                    return null;
                }
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(getPropertyKey(2), i);
                    editor.apply();
                } else {
                    this.maxResolution = i;
                }
                break;
            case 3:
                i = (Integer) value;
                if (i == null) {
                    return null;
                }
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(getPropertyKey(3), i);
                    editor.apply();
                } else {
                    this.logLevel = i;
                }

                break;
            case 4:
                PlayerLog.debug(TAG, "setProperties: not supported h265");
                break;
            case 5:
                Boolean fullScreen = (Boolean) value;
                if (fullScreen == null) {
                    return null;
                }
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getPropertyKey(5), fullScreen);
                    editor.apply();
                } else {
                    this.fullScreen = fullScreen;
                }
                break;
            case 6:
                String s = (String) value;
                if (s == null) {
                    return null;
                }
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getPropertyKey(6), s);
                    editor.apply();
                } else {
                    this.defaultSubtitle = s;
                }
                break;
            case 7:
                // Id 7 updates the field and SdkInitManager even when preferences are missing, so
                // the id reaches the SDK in both cases.
                String openDeviceID = (String) value;
                if (openDeviceID == null) {
                    return null;
                }
                this.deviceId = openDeviceID;
                SdkInitManager.getInstance().setUniqueDeviceId(openDeviceID);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getPropertyKey(7), openDeviceID);
                    editor.apply();
                    WriteLogUtils.writeDebug("openDeviceID3:" + openDeviceID, true);
                }
                break;
            default:
                break;
        }
        return "0000";
    }

    @Override
    public String setVolume(int volume) {
        WriteLogUtils.writeWithFlags("setVolume()=" + volume, true);
        try {
            // The value is always stored under the lock. It reaches the view only in states 1 to
            // 4; otherwise applyDataSource applies it with the next source. Example: 35 becomes
            // 0.35 on both channels.
            synchronized (this.volume) {
                this.volume.set(volume);
                BaseVideoView videoView = this.videoView;
                if (videoView != null) {
                    int status = videoView.getState();
                    if (status == 1 || status == 2
                            || status == 4
                            || status == 3) {
                        float volumeF = (float) volume / 100f;
                        PlayerLog.debug(TAG, "setVolume: volumeF=" + volumeF);
                        videoView.setVolume(volumeF, volumeF);
                    }
                }
            }
        } catch (Exception ex) {
            WriteLogUtils.writeInfo("setVolume() Abnormal！", true);
        }
        return "0000";
    }

    @Override
    public void start() {
        PlayerLog.debug(TAG, "start: videoView=" + videoView + ", bookmarkOnPrepared=" + bookmarkOnPrepared +", this");

        final BaseVideoView videoView = this.videoView;
        if (videoView != null) {
            // The bookmark captured at the prepared event is used only once and then reset to -1.
            // A value of 0 or below takes the start() path instead.
            if (bookmarkOnPrepared > 0) {
                videoView.start(bookmarkOnPrepared);
                bookmarkOnPrepared = -1;
            } else {
                videoView.start();
            }

            // Shares a lock with the first-frame handler. If the first frame has already rendered,
            // the start is reported as first (true) once per source and as a resume (false) after
            // that. If not, the first-frame handler sends the report instead.
            synchronized (renderStarted) {
                PlayerLog.debug(TAG, "start: renderStart=" + renderStarted.get() + ", videoStarting=" + videoStarting.get());
                if (renderStarted.get() && startPlayingListener != null) {
                    if (videoStarting.get()) {
                        startPlayingListener.onVideoStartPlaying(this, false);
                    } else {
                        videoStarting.set(true);
                        startPlayingListener.onVideoStartPlaying(this, true);
                    }
                }

                PingBackPlayerListener listener = pingBackListener;
                if (listener != null) {
                    listener.start();
                }
            }
        }
    }

    @Override
    public void switchResolution(StreamInfo streamInfo) {
        PlayerLog.debug(TAG, "switchResolution: unsupported switch resolution: " + this);
        // A request for the rate that is already current is ignored. Otherwise the stored
        // extraParam is parsed, its content id is replaced by the channel code of the matching
        // rate entry, and prepare runs a full new auth with the rewritten JSON. If playInfo has no
        // entry with that rate, only a log line results.
        int newResolution = streamInfo.getResolution();
        if (currentStream != null && newResolution == currentStream.getResolution()) {
            return;
        }

        ExtraInfo extraInfo = JsonParser.parseAsObject(this.extraParam, new NetResponse(), new CallBack<ExtraInfo>() {
        });
        if (playInfo != null && findRateInfo(playInfo, newResolution) != null) {
            extraInfo.setContentId(findRateInfo(playInfo, newResolution).getChannelcode());
            prepare(mediaInfo, JsonParser.parseObjectToString(extraInfo));
        } else {
            PlayerLog.debug(TAG, "data none!");
        }
    }


    /**********************************
     * 点播播放相关接口
     *********************************/

    //描述：开始播放点播（在还没有开始鉴权，使用该方法，不做鉴权）
    public void vodStart(String playUrl, String playType){
        // An empty URL is reported to the authorize listener, and nothing starts.
        if (TextUtils.isEmpty(playUrl)) {
            WriteLogUtils.writeDebug("playUrl is empty!", true);
            if (this.authorizeListener != null) {
                authorizeListener.onAuthorizeResult(this, "600108-02V005", "vod empty playUrl");
            }

            return;
        }
        // The URL is passed through ContentIdCodec.decode before the auth manager loads it.
        String vodPlayUrl = ContentIdCodec.decode(playUrl);
        WriteLogUtils.writeDebug("vodPlayUrl:" + vodPlayUrl, true);
        if (authRequest != null) {
            authRequest.stop();
        }
        authRequest = new PlayAuthManager();
        // Unlike requestPlayAuth, this calls load with the decoded URL and play type. On success
        // the callback's own playUrl, which shadows this method's argument, goes to startVodPlay.
        authRequest.load(vodPlayUrl, playType, pluginContext.getAppContext(), new PlayerListener() {
            @Override
            public void onSessionPlay(PlayerSession session, boolean success, String playUrl, String playbackType,
                                      PlayInfo playInfo, ExtraInfo extraInfo, ChnInfoEntity chnInfoEntity, String keyId, String code, String message) {
                WriteLogUtils.writeWithFlags("succeed:" + success + " playType:" + playbackType + " PlayUrl:" + playUrl, true);
                if(success) {
                    startVodPlay(playUrl);
                }
                else{
                    //通过服务鉴权失败
                    if (authorizeListener != null) {
                        WriteLogUtils.writeInfo("vod play error!", true);
                        authorizeListener.onAuthorizeResult(PlayerCore.this, "600108-02V005", message);
                    }
                }
            }
        });
    }

    /**
     * Baseline info with the preview, DLNA, buffering and offline flags all false. The auth
     * success callback replaces it with a new object, while startVodPlay keeps it and fills it in.
     */
    private PlayerVideoInfo createDefaultVideoInfo() {
        PlayerVideoInfo videoInfo = new PlayerVideoInfo();
        videoInfo.setPreview(false);
        videoInfo.setSupportDlna(false);
        videoInfo.setCanBuffering(false);
        videoInfo.setOffLine(false);
        return videoInfo;
    }

    /**
     * True only when a view exists, its state is outside 1 to 4, and a data source has been set.
     * Example: state 5 with a stored source gives true; state 3 gives false whatever the source.
     */
    private boolean needToReplay() {
        WriteLogUtils.writeWithFlags("needToReplay()", true);
        BaseVideoView view = this.videoView;
        if (view != null) {
            int state = videoView.getState();
            PlayerLog.debug(TAG, "needToReplay: mediaInfo :" + mediaInfo + ", state=" + state + ", this.renderHolder=" + renderHolder);
            boolean playing = state == 1
                    || state == 4
                    || state == 2
                    || state == 3;
            if (!playing) {
                return dataSource != null;
            }
        }
        return false;
    }

    private void updateProperty() {
        WriteLogUtils.writeWithFlags("updateProperty()", true);
        if (preferences == null) {
            return;
        }

        // Writes the fields as they stand, so a fresh instance stores -1, -1, 1 and false.
        // putString with null removes the key, so DEFAULT_SUBTITLE and OPEN_DEVICE_ID are cleared
        // until they are set again.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(getPropertyKey(1), defaultResolution);
        editor.putInt(getPropertyKey(2), maxResolution);
        editor.putInt(getPropertyKey(3), logLevel);
        editor.putBoolean(getPropertyKey(5), fullScreen);
        editor.putString(getPropertyKey(6), defaultSubtitle);
        editor.putString(getPropertyKey(7), deviceId);
        editor.apply();
    }

    /**
     * retainRender is true when a new source follows or the surface is going away. false also
     * calls destroyRender().
     */
    private void stopPlayback(boolean retainRender) {
        WriteLogUtils.writeWithFlags("stop()", true);

        playDelayStart = false;

        BaseVideoView videoView = this.videoView;
        if (null != videoView) {
            boolean isInPlaybackState = videoView.isInPlaybackState();
            PlayerLog.debug(TAG, "stop: isInPlaybackState=" + isInPlaybackState);
            if (isInPlaybackState) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }

                // The pause position is kept only for sources with isLive() unset, the same rule
                // pause() follows.
                if (dataSource != null && !dataSource.isLive()) {
                    pausePosition = videoView.getCurrentPosition();
                    PlayerLog.debug(TAG, "stop: currentPausePos=" + pausePosition);
                }
            }

            cancelAllRequest();
            videoView.stop();
            if (!retainRender) {
                videoView.destroyRender();
            }
            PingBackPlayerListener listener = pingBackListener;
            if (listener != null) {
                listener.stop();
            }
        }
    }

    private void requestPlayAuth(String mediaInfo, String extraInfo) {
        // The previous request is stopped before a new manager replaces it, and videoInfo holds
        // defaults until the response arrives.
        if (authRequest != null) {
            authRequest.stop();
        }

        authRequest = new PlayAuthManager();
        videoInfo = createDefaultVideoInfo();
        // The stored rate is turned into the rate value the request sends. When it matches no
        // RateEnum constant, RATE_SD's value is sent.
        int resolution = preferences.getInt(getPropertyKey(1), defaultRate);
        String rateValue = RateEnum.RATE_SD.getRateValue();
        for (RateEnum value : RateEnum.values()) {
            if (value.getRate() == resolution) {
                rateValue = value.getRateValue();
                break;
            }
        }
        PlayerLog.debug(TAG, "prepare: rateValue=" + rateValue);
        // Inside this callback, mediaInfo and extraInfo are this method's string arguments; the
        // response's own extra info arrives as responseExtraInfo.
        authRequest.start(pluginContext != null ? pluginContext.getAppContext() : null , mediaInfo, extraInfo, rateValue, new PlayerListener() {
            @Override
            public void onSessionPlay(PlayerSession session, boolean success, String playUrl, String playbackType,
                                      PlayInfo responsePlayInfo, ExtraInfo responseExtraInfo, ChnInfoEntity chnInfoEntity, String sessionToken, String code, String message) {
                // A session whose isReady() is true is treated as cancelled and its result is
                // dropped; startPlay checks the same flag again.
                if (session.isReady()) {
                    WriteLogUtils.writeInfo("isCancel = true", true);
                    return;
                }

                PlayerLog.debug(TAG, "onPlayAuthDone: succeed=" + success + " hwCode=" + code + ", desc=" + message);
                if(success) {
                    // A success with an empty URL is reported through the authorize listener with
                    // its own error code, and nothing is played.
                    if (TextUtils.isEmpty(playUrl)) {
                        if (authorizeListener != null) {
                            authorizeListener.onAuthorizeResult(PlayerCore.this, "600108-02V005", message + ", empty playUrl");
                        }
                        return;
                    }
                    playInfo = responsePlayInfo;
                    PlayerCore.this.extraInfo = responseExtraInfo;
                    DrminfoBean drminfoBean = responsePlayInfo.getDrminfo();
                    PlayinfoBean playinfoBean = responsePlayInfo.getPlayinfo();
                    // A source counts as DRM only when isdrm equals 1.
                    final boolean isDrm = drminfoBean != null && drminfoBean.getIsdrm() == 1;
                    PLog.d(TAG, "drmInfoBean=" + (drminfoBean) + ", isDrm=" + isDrm);
                    videoInfo = new PlayerVideoInfo();
                    DrmSourceDataProvider drmProvider = null;

                    if (isDrm) {
                        videoInfo.setDrmVideo(true);

                        drmProvider = new DrmSourceDataProvider();
                        // Every provider setting comes straight from the response. The play URL is
                        // given as the license URL, and the player id ties the provider to this
                        // instance's pooled id.
                        drmProvider.setLicenseUrl(playinfoBean.getPlayurl())
                                .setContentId(drminfoBean.getContenid())
                                .setTimeRange(drminfoBean.getTimerange())
                                .setConnectTimeout(drminfoBean.getSupqingliu())
                                .setConnectionTimeout(drminfoBean.getConnectTimeout())
                                .setTotalTimeout(drminfoBean.getTotalTimeout())
                                .setRetryInterval(drminfoBean.getDownloadTimeout())
                                .setPlayerId(drmCode)
                                .setSessionToken(sessionToken)
                                .setDupMac(drminfoBean.getIsdupmac())
                                .setInitUrl(drminfoBean.getIniturl())
                                .setLicenseServerUrl(drminfoBean.getLicenseurl());
                    } else {
                        videoInfo.setDrmVideo(false);
                    }

                    videoInfo.setPlayUrl(playinfoBean.getPlayurl());

                    final List<Integer> definitions = new ArrayList<>();
                    final List<StreamInfo> streamInfoList = new ArrayList<>();

                    final int rate = playinfoBean.getRate();
                    List<ExtrateinfoBean> extrateinfoBeans = responsePlayInfo.getExtrateinfo();
                    // Each non-null rate entry becomes a StreamInfo that carries JSON with three
                    // zero flags. The entry whose rate equals the play rate becomes currentStream.
                    // If several match, the last one wins; if none match, currentStream keeps its
                    // earlier value.
                    if (responsePlayInfo.getExtrateinfo() != null) {
                        for (ExtrateinfoBean extrateinfoBean : extrateinfoBeans) {
                            if (extrateinfoBean != null) {
                                final int extRate = extrateinfoBean.getRate();
                                StreamInfo temp = new StreamInfo(extRate);
                                //"isHdr":0,"isDolby":0,"payType":0
                                Map<String, Object> extraInfo = new HashMap<>();
                                extraInfo.put("isHdr", 0);
                                extraInfo.put("isDolby", 0);
                                extraInfo.put("payType", 0);
                                String streamInfo = JsonParser.parseObjectToString(extraInfo);
                                PLog.d(TAG, "streamInfo=" + streamInfo);
                                temp.setExtraInfo(streamInfo);
                                if (rate == extRate) {
                                    currentStream = temp;
                                }
                                definitions.add(extRate);
                                streamInfoList.add(temp);
                            }
                        }
                    }

                    // When the response lists no usable rates, a single HD stream is added and
                    // made current, so the stream lists are never empty after a success.
                    if (streamInfoList.size() == 0) {
                        final int extRate = RateEnum.RATE_HD.getRate();
                        StreamInfo temp = new StreamInfo(extRate);
                        Map<String, Object> extraInfo = new HashMap<>();
                        extraInfo.put("isHdr", 0);
                        extraInfo.put("isDolby", 0);
                        extraInfo.put("payType", 0);
                        String streamInfo = JsonParser.parseObjectToString(extraInfo);
                        PLog.d(TAG, "streamInfo=" + streamInfo);
                        temp.setExtraInfo(streamInfo);

                        currentStream = temp;
                        definitions.add(extRate);
                        streamInfoList.add(temp);
                    }

                    videoInfo.setStreamInfos(streamInfoList);
                    videoInfo.setAllDefinitions(definitions);

                    // Only code "0100" fills the preview fields: chnType -2 marks a preview, and
                    // the try-see time becomes its duration.
                    if (!TextUtils.isEmpty(code)) {
                        if ("0100".equals(code)) {
                            ProductinfoBean productinfoBean = playInfo.getProductinfo();
                            int chnType = productinfoBean.getChnType();
                            videoInfo.setPreview(chnType == -2);
                            videoInfo.setPreviewDuration(productinfoBean.getTrySeeTime());
                        }
                    }

                    // The authorize listener receives "0000" before playback starts, so it hears
                    // of success even when no view exists yet.
                    if (authorizeListener != null) {
                        authorizeListener.onAuthorizeResult(PlayerCore.this, "0000", "ok");
                    }

                    PingbackInfo pingbackInfo = buildPingbackInfo(responsePlayInfo, responseExtraInfo, code, mediaInfo, extraInfo);

                    // For DRM sources the URL is dropped and the data source is built with null,
                    // which leaves the provider to carry the play URL.
                    startPlay(session, isDrm ? null : playUrl, playbackType, responsePlayInfo.getPlayerOptionList(), drmProvider, pingbackInfo);
                }else{
                    //通过服务鉴权失败
                    WriteLogUtils.writeWithFlags("check auth failed!",true);
                    // Failures pass the response's own code and message through unchanged.
                    if (authorizeListener != null) {
                        WriteLogUtils.writeInfo("check auth fail", true);
                        authorizeListener.onAuthorizeResult(PlayerCore.this, code, message);
                    }
                }
            }
        });
    }

    /**
     * Classifies the stream by the extra info's time fields. Neither set gives LIVE, only a start
     * time gives TIME_SHIFT, both give PLAYBACK, and an end time alone leaves the type unset.
     */
    private PingbackInfo buildPingbackInfo(PlayInfo info, ExtraInfo extra, String code, String mediaInfo, String extraParam) {
        PingbackInfo pingbackInfo = new PingbackInfo();
        pingbackInfo.setMediaInfo(mediaInfo);
        pingbackInfo.setExtraInfo(extraParam);
        if (extra != null) {
            pingbackInfo.setAccessToken(extra.getAccessToken());
            pingbackInfo.setContentId(extra.getContentId());
            String startTime = extra.getStartTime();
            String endTime = extra.getEndTime();
            if (TextUtils.isEmpty(startTime) && TextUtils.isEmpty(endTime)) {
                pingbackInfo.setVideoType(VideoType.LIVE);
            } else {
                if (!TextUtils.isEmpty(startTime) && TextUtils.isEmpty(endTime)) {
                    pingbackInfo.setVideoType(VideoType.TIME_SHIFT);
                }else if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime))
                    pingbackInfo.setVideoType(VideoType.PLAYBACK);
            }
        }

        // DRM is encoded as 2 and non-DRM as 1, and both are set only when playinfo exists.
        // Preview is 1 for code "0100", 2 for any other non-empty code, and left unset for an
        // empty code.
        if (info != null && info.getPlayinfo() != null) {
            DrminfoBean drminfoBean = info.getDrminfo();
            boolean isDrm = drminfoBean != null && drminfoBean.getIsdrm() == 1;
            pingbackInfo.setIsDrm(isDrm ? 2 : 1);
            pingbackInfo.setIsH265(info.getPlayinfo().getIs265());
        }

        if (!TextUtils.isEmpty(code)) {
            pingbackInfo.setIsPreview("0100".equals(code) ? 1 : 2);
        }
        return pingbackInfo;
    }

    /**
     * Converts percent to a fraction under the volume lock, without checking the view state;
     * setMute and applyDataSource rely on this.
     */
    private void applyVolume(int volume) {
        synchronized (this.volume) {
            BaseVideoView videoView = this.videoView;
            if (videoView != null) {
                float volumeF = (float) volume / 100f;
                PlayerLog.debug(TAG, "setVolume: volumeF=" + volumeF);
                videoView.setVolume(volumeF, volumeF);
            }
        }
    }

    private void startPlay(PlayerSession session, String playUrl,
                           String playbackType, List<PlayerOptionListBean> playerOptionListBeans, DrmSourceDataProvider drmProvider, PingbackInfo pingbackInfo) {

        // The cancel test is repeated here because startVodPlay calls this method directly.
        boolean cancel = session.isReady();
        PlayerLog.debug(TAG, "onPlayAuthDone: isCancel=" + cancel);
        if (cancel) {
            return;
        }

        PlayerLog.debug(TAG, "startPlay: playUrl");
        // The ad-empty listener is notified at every start, before the source is built.
        if (adEmptyListener != null) {
            adEmptyListener.onAdEmpty(this);
        }
        // The source, provider and pingback data are stored before the view check, so needToReplay
        // and restartPlay can see them even when there is no view yet.
        this.dataSource = createDataSource(playUrl, playbackType, playerOptionListBeans);
        this.drmProvider = drmProvider;
        this.pingbackInfo = pingbackInfo;
        BaseVideoView videoView = this.videoView;
        if (videoView == null) {
            return;
        }

        // Both listeners are set again for each source and replace whatever the view held before.
        videoView.setOnPlayerEventListener(playerEventListener);
        // If no error listener is set, the error is dropped entirely, including the pingback.
        videoView.setOnErrorEventListener((oid, bundle) -> {
            if (null == errorListener) return;
            // DRM errors carry a DrmException under serializable_data, and its detail code X
            // becomes "600113-04X". That message goes out only when an authorize listener is also
            // set. Any failure while reading the bundle is logged and dropped.
            if (oid == -88000) {
                // DRM failure
                try {
                    DrmException drmException = (DrmException) bundle.getSerializable("serializable_data");
                    if (drmException != null) {
                        String errorCode = drmException.getDetailErrorCode();
                        if (authorizeListener != null) {
                            WriteLogUtils.writeInfo("check drm fail", true);
                            String errorMsgStr = "600113-04" + errorCode;
                            errorListener.onError(PlayerCore.this, errorMsgStr);
                            if (pingBackListener != null) {
                                pingBackListener.onError(errorMsgStr);
                            }
                        }
                    }
                } catch (Exception e) {
                    PLog.d(TAG, "e=" + e.toString());
                }
                return;
            }
            String oidText;
            String galaxyText;
            String hwText;
            // Other codes map to a pair of fragments that are joined below. Example: -88015 gives
            // "600201-04C001"; -88014, -88016 and -88017 give "600401-04C003"; any code not listed
            // gives "600499-04C004".
            switch (oid) {
                case -88014:
                case -88016:
                case -88017:
                    hwText = "0401";
                    galaxyText = "C003";
                    break;
                case -88015:
                    hwText = "0201";
                    galaxyText = "C001";
                    break;
                case -88018:
                    hwText = "0203";
                    galaxyText = "C002";
                    break;
                default:
                    hwText = "0499";
                    galaxyText = "C004";
                    break;
            }
            // Cleared so that getPlayerStatus no longer treats a seek as pending after an error.
            seeking.set(false);
            String errorMsg;
            if (bundle != null) {
                // If the key is missing the result is null, and that null is passed on as it is.
                errorMsg = bundle.getString("error_message");
            } else {
                errorMsg = "unknown reason";
            }
            // extraInfo here is the field from the last auth response, not a parameter; an empty
            // string is sent when it has no content id.
            String contentIdForErrorPingback = (extraInfo != null && !TextUtils.isEmpty(extraInfo.getContentId())) ? extraInfo.getContentId() : "";

            // The error pingback prefers the play URL from the last response, which is set even
            // for DRM sources, where startPlay received null.
            if (playInfo != null && playInfo.getPlayinfo() != null) {
                ErrorPingBackUtils.sendErrorPingBack(playInfo.getPlayinfo().getPlayurl(), errorMsg, contentIdForErrorPingback);
            } else {
                ErrorPingBackUtils.sendErrorPingBack(playUrl, errorMsg, contentIdForErrorPingback);
            }
            oidText = "60" + hwText;
            galaxyText = "-04" + galaxyText;
            PlayerLog.debug(TAG, "onErrorEvent: eventCode=" + oid + ", errorMsg=" + errorMsg
                    + ", hwCode=" + oidText + ", galaxyCodeForHw=" + galaxyText);
            errorListener.onError(PlayerCore.this, oidText + galaxyText);
            if (pingBackListener != null) {
                pingBackListener.onError(errorMsg);
            }
            WriteLogUtils.writeInfo(oid + " " + errorMsg + " " + oidText, true);
        });
        applyDataSource(dataSource, drmProvider, pingbackInfo);
    }

    private void startVodPlay(String playUrl){
        // Follows the same steps as prepare but sends no server request. A fresh PlayAuthManager
        // is made only so startPlay has a session to test for cancellation.
        if (TextUtils.isEmpty(playUrl)) {
            WriteLogUtils.writeDebug("playUrl is empty!", false);
            if (this.authorizeListener != null) {
                authorizeListener.onAuthorizeResult(this, "600108-02V005", "vod empty playUrl");
            }

            return;
        }

        // The same lazily created listener as in prepare, so applyDataSource can use it.
        if (pingBackListener == null) {
            pingBackListener = new PingBackPlayerListener(pluginContext.getAppContext(), new PlayerStatus2() {
                @Override
                public int getState() {
                    if (videoView != null) {
                        return videoView.getDuration();
                    }
                    return 0;
                }

                @Override
                public boolean isPlaying() {
                    if (videoView != null) {
                        return videoView.isPlaying();
                    }
                    return false;
                }
            });
        }

        PlayerLog.debug(TAG, "prepare: vod dataSource play");
        // Any earlier source is stopped with its render kept, as in prepare.
        if (dataSource != null) {
            stopPlayback(true);
        }

        if (authRequest != null) {
            authRequest.stop();
        }
        authRequest = new PlayAuthManager();
        videoInfo = createDefaultVideoInfo();

        // The new session is checked at once; if isReady() is already true, nothing is played.
        boolean cancel = authRequest.isReady();
        if (cancel) {
            WriteLogUtils.writeInfo("vod isCancel = true", true);
            return;
        }

        // A provider is always built here, so applyDataSource takes its two-argument setDataSource
        // path even though videoInfo marks the source non-DRM. Its timeouts are fixed at 0 and 85
        // × 1000 = 85,000.
        DrmSourceDataProvider drmProvider = new DrmSourceDataProvider();
        drmProvider.setLicenseUrl(playUrl)
                .setConnectTimeout(0)
                .setRetryInterval(85*1000);

        videoInfo.setDrmVideo(false);
        videoInfo.setPlayUrl(playUrl);
        videoInfo.setStreamInfos(null);
        videoInfo.setAllDefinitions(null);
        videoInfo.setPreview(false);
        videoInfo.setPreviewDuration(-99);
        PingbackInfo pingbackInfo = new PingbackInfo();
        pingbackInfo.setPlayUrl(playUrl);
        // Pingback data marks every source from this path as VOD_PAY with isDrm 1, the value
        // buildPingbackInfo uses for non-DRM sources.
        pingbackInfo.setVideoType(VideoType.VOD_PAY);
        pingbackInfo.setIsDrm(1);

        // Success is reported before startPlay, as in the server-auth path.
        if(authorizeListener != null){
            authorizeListener.onAuthorizeResult(this, "0000", "ok");
        }

        // The playback type "vod" matches neither "live" nor "timeshift" in createDataSource.
        startPlay(authRequest, playUrl, "vod", null, drmProvider, pingbackInfo);
    }


    private com.kk.taurus.playerbase.entity.DataSource createDataSource(String url, String playerType, List<PlayerOptionListBean> playerOptionListBeans){
        com.kk.taurus.playerbase.entity.DataSource dataSource = new com.kk.taurus.playerbase.entity.DataSource(url);
        // The timeout is 85 × 1000 = 85,000, the same figure startVodPlay uses for its provider's
        // retry interval. videoInfo must already exist, because the live flag is copied into it.
        dataSource.setTimeout(85 * 1000);

        // Only "live" and "timeshift" mark videoInfo as live. The data source's flag set here is
        // replaced at the end of this method.
        if ("live".equals(playerType)
                || "timeshift".equals(playerType)) {
            dataSource.setLive(true);
            videoInfo.setLive(true);
        } else {
            dataSource.setLive(false);
            videoInfo.setLive(false);
        }

        // Main-looper playback is the default, so a playOnMainLooper option of "1" only repeats it
        // and any other value leaves it on.
        dataSource.setPlayOnMainLooper(true);

        // Options are applied in list order, and entries with an empty key or value are skipped.
        if (playerOptionListBeans != null && playerOptionListBeans.size() > 0) {
            for (PlayerOptionListBean optionListBean : playerOptionListBeans) {
                String key = optionListBean.getKey();
                String value;
                if (!TextUtils.isEmpty(key)) {
                    if (key.equals("playerType")) {
                        value = optionListBean.getValue();
                        if (!TextUtils.isEmpty(value)) {
                            try {
                                // A playerType value of 0 or more becomes the library-wide default
                                // plan and affects every instance; negative or non-numeric values
                                // are ignored. Example: "6" selects the same plan as
                                // setPlayType(EXO_PLAYER).
                                int parsedType = Integer.parseInt(value);
                                if (parsedType > -1) {
                                    com.kk.taurus.playerbase.config.PlayerConfig.setDefaultPlanId(parsedType);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }else
                    //是否切换节目时回收
                    if (key.equals("releaseOnPlayNext")) {
                        value = optionListBean.getValue();
                        if (!TextUtils.isEmpty(value)) {
                            // Any non-empty value other than "1" calls setReleaseOnPlayNext(false).
                            if (!value.equals("1")) {
                                dataSource.setReleaseOnPlayNext(false);
                            }
                        }
                    }else
                    //播放器初始化是否强制在主线程创建
                    if (key.equals("playOnMainLooper")) {
                        value = optionListBean.getValue();
                        if (!TextUtils.isEmpty(value)) {
                            if (value.equals("1")) {
                                dataSource.setPlayOnMainLooper(true);
                            }
                        }
                    }
                }
            }
        }

        // The data source's live flag is finally taken from the library-wide setting that init
        // sets to true, replacing the value chosen from playerType above. videoInfo keeps the
        // value based on playerType.
        dataSource.setLive(com.kk.taurus.playerbase.config.PlayerConfig.isLiveSource());
        return dataSource;
    }


    private void applyDataSource(com.kk.taurus.playerbase.entity.DataSource dataSource, DrmSourceDataProvider drmSourceDataProvider,
            PingbackInfo pingbackInfo) {

        // delayPlay goes to the pingback listener before the per-source flags are reset.
        PingBackPlayerListener listener = pingBackListener;
        if (listener != null) {
            listener.delayPlay();
        }

        // Resets the per-source flags, so the next first frame and start() report a fresh first
        // start.
        videoStarting.set(false);
        renderStarted.set(false);
        seeking.set(false);
        // No null check is needed: prepare and startVodPlay create the listener before any path
        // reaches this line.
        pingBackListener.setData(pingbackInfo);
        PlayerLog.debug(TAG, "setDataSource: renderHolder=" + renderHolder + ", drmSourceDataProvider=" + drmSourceDataProvider);
        // With a surface, the source goes to the view now, through the DRM overload when a
        // provider exists. Without one, only the deferral flag and render type are set, and
        // onSurfaceCreated repeats this call later.
        if (renderHolder != null) {
            if (drmSourceDataProvider != null) {
                videoView.setDataSource(dataSource, drmSourceDataProvider);
            } else {
                videoView.setDataSource(dataSource);
            }
        } else {
            // no surface yet: defer until onSurfaceCreated
            playDelayStart = true;
            videoView.setRenderType(0);
        }
        // Volume and aspect ratio are applied after the source, so the new source plays with the
        // stored settings.
        applyVolume(getVolume());
        setAspectRatio(aspectRatio);
    }

    /**
     * The ad, subtitle and buffer methods from here on do nothing with their arguments. The void
     * ones are empty, the getters return null or 0, and setSubtitle returns null.
     */
    @Override
    @Deprecated
    public void adButtonClick(Map<String, String> data) {

    }

    @Override
    public void adButtonClick(Map<String, String> data, int adType) {

    }

    @Override
    public void adClose(int adType) {

    }

    @Override
    public void adDisplay(int adType) {

    }

    @Override
    public String adSkip() {
        return null;
    }

    @Override
    public void adjustProvideAdViewParam(int x, int y, boolean fullScreen, int viewSize) {

    }

    @Override
    public int getBufferPosition() {
        return 0;
    }

    @Override
    public PlayerAdInfo getCurrentAdInfo() {
        return null;
    }

    @Override
    public String getCurrentSubtitle() {
        return null;
    }

    @Override
    public View getProvideAdView() {
        return null;
    }

    @Override
    public String getVersion() {
        return "1.2.61";
    }

    @Override
    public void setOnAdClickListener(OnAdClickListener listener) {

    }

    @Override
    public void setOnAdCompleteListener(OnAdCompleteListener listener) {

    }

    @Override
    public void setOnAdCountdownListener(OnAdCountdownListener listener) {

    }

    @Override
    public void setOnAdLoadingListener(OnAdLoadingListener listener) {

    }

    @Override
    public void setOnAdPreparedListener(OnAdPreparedListener listener) {

    }

    @Override
    public void setOnAdStartPlayingListener(OnAdStartPlayingListener listener) {

    }

    @Override
    public void setOnAnchorAdListener(OnAnchorAdListener listener) {

    }

    @Override
    public void setOnLogoPositionListener(OnLogoPositionListener listener) {

    }

    @Override
    public void setOnMidAdListener(OnMidAdListener listener) {

    }

    @Override
    public void setOnPauseAdPreparedListener(OnPauseAdPreparedListener listener) {

    }

    @Override
    public void setOnPostRollAdListener(OnPostRollAdListener listener) {

    }

    @Override
    public void setOnPreAdListener(OnPreAdListener listener) {

    }

    @Override
    public void setOnProvidedAdViewClickedListener(OnProvidedAdViewClickedListener listener) {

    }

    @Override
    public void setOnVideoResolutionAutoChangedListener(OnVideoResolutionAutoChangedListener listener) {

    }

    @Override
    public void setOnVideoResolutionChangedListener(OnVideoResolutionChangedListener listener) {

    }

    @Override
    public void setOnVideoResolutionChangingListener(OnVideoResolutionChangingListener listener) {

    }

    @Override
    public String setSubtitle(String subtitle) {
        return null;
    }

    @Override
    public void updatePlayerAdInfo(PlayerAdInfo data) {

    }

    /**
     * Scans the list for the first rate entry equal to the given rate. Returns null when playInfo
     * is null or nothing matches; the entry list itself must be non-null.
     */
    private PlayInfo.ExtrateinfoBean findRateInfo(PlayInfo playInfo, int streamInfo) {
        if (playInfo != null) {
            List<ExtrateinfoBean> extrateinfoBeans = playInfo.getExtrateinfo();
            int size = extrateinfoBeans.size();
            for (int i = 0; i < size; i++) {
                ExtrateinfoBean extrateinfoBean = extrateinfoBeans.get(i);
                if (extrateinfoBean.getRate() == streamInfo) {
                    return extrateinfoBean;
                }
            }
        }
        return null;
    }

    /**
     * The handler always passes false, so updateRender() runs whenever the view has a render. A replay
     * repeats the full auth through prepare and is skipped when extraParam is empty.
     */
    private void restartPlay(boolean surfaceCreated) {
        // Nothing happens unless needToReplay reports a view outside states 1 to 4 with a source
        // stored.
        boolean needToReplay = needToReplay();
        PlayerLog.debug(TAG, "restartPlay: needToReplay=" + needToReplay + ", isSurfaceCreated=" + surfaceCreated);
        if (needToReplay) {
            if (!surfaceCreated) {
                PlayerLog.debug(TAG, "restartPlay: updateRender: videoView.getRender()=" + videoView.getRender());
                if (videoView != null && videoView.getRender() != null) {
                    PlayerLog.debug(TAG, "restartPlay: updateRender");
                    videoView.updateRender();
                }
            }
            // The replay goes through prepare, so a new auth request builds a new source instead
            // of restarting the old one.
            if (this.dataSource != null) {
                if (!TextUtils.isEmpty(extraParam)) {
                    this.prepare(this.mediaInfo, this.extraParam);
                    return;
                }
            }
        }
    }

    /**
     * Stops only the current auth session. The stop, release and activity-stop paths all call it.
     */
    private void cancelAllRequest() {
        WriteLogUtils.writeWithFlags("cancelAllRequest()", true);
        if (this.authRequest != null) {
            this.authRequest.stop();
        }
    }

    /**
     * Maps property ids 1 to 7 to preference keys, and any other id to null. setProperties and
     * updateProperty share these keys, while prepare reads OPEN_DEVICE_ID by its literal name.
     */
    private String getPropertyKey(int property) {
        switch (property) {
            case 1:
                return "DEFAULT_RESOLUTION";
            case 2:
                return "MAX_RESOLUTION";
            case 3:
                return "LOG_LEVEL";
            case 4:
                return "SUPPORT_H265";
            case 5:
                return "FULL_SCREEN";
            case 6:
                return "DEFAULT_SUBTITLE";
            case 7:
                return "OPEN_DEVICE_ID";
            default:
                return null;
        }
    }
}
