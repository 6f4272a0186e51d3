/*
 * Adapts a callback-driven ad SDK to the IPlayer interface so a host can drive ads like any other
 * player. init(PlayerConfiguration) must run first: it keeps the configuration and builds the
 * FrameLayout container that getPlayerView hands out. play reads ad parameters from a Map extra
 * and builds an AdSlot. A point ad is loaded into the container and polls a progress value that
 * the host pushes through setPointADPlayerProgress; a normal ad is started in the container once
 * it has loaded. SDK callbacks become PlayerStatus or PlayerError events for every registered
 * listener, and the enabled and stopped flags decide which callbacks still get through.
 */
package dradelor.sdk.support.ad;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sunrain.toolkit.utils.log.L;

import dradelor.sdk.support.player.manager.aspect.AspectRatio;
import dradelor.sdk.support.player.manager.callback.CallbackNotifier;
import dradelor.sdk.support.player.manager.decode.Decode;
import dradelor.sdk.support.player.manager.definition.Definition;
import dradelor.sdk.support.player.manager.manager.PlayerConfiguration;
import dradelor.sdk.support.player.manager.model.ADPositionType;
import dradelor.sdk.support.player.manager.model.IPlayerDimension;
import dradelor.sdk.support.player.manager.model.IVideoUrl;
import dradelor.sdk.support.player.manager.player.IPlayer;
import dradelor.sdk.support.player.manager.player.IPlayerCallback;
import dradelor.sdk.support.player.manager.player.PlayerError;
import dradelor.sdk.support.player.manager.player.PlayerStatus;
import dradelor.sdk.support.player.manager.player.PlayerStatusEnum;
import dradelor.sdk.support.player.manager.player.PlayerType;
import dradelor.sdk.support.player.manager.utils.Preconditions;
import dradelor.sdk.support.player.manager.volume.IPlayerVolume;
import dradelor.sdk.support.player.manager.volume.PlayerVolumeModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.scene.extscreenad.opensdk.AdSlot;
import tv.scene.extscreenad.opensdk.INormAd;
import tv.scene.extscreenad.opensdk.SceneAdSDK;
import tv.scene.extscreenad.opensdk.basecallback.AbsAdListener;
import tv.scene.extscreenad.opensdk.basecallback.INormAdFactory;
import tv.scene.extscreenad.opensdk.basecallback.TVPlayCallback;

public class ADPlayer implements IPlayer {

    private static final String TAG = "ADPlayer";
    /**
     * Set by init(PlayerConfiguration). changeToFullScreen and playerDimensionChanged read it
     * without a null check, so that init must run before any resize call.
     */
    private PlayerConfiguration configuration;
    /**
     * Becomes true only after an ad's onStart has sent PLAYING. Completion and errors set it to
     * false; pause and resume never change it.
     */
    private boolean isPlaying;
    /**
     * Set true by stop() and cleared by play once its guards pass. Each SDK callback that checks
     * it drops events from an ad that was stopped while its load was still running.
     */
    private boolean isPlayStopped = false;
    /**
     * Starts false, so play does nothing until setEnabled(true) has been called.
     */
    private boolean enabled = false;
    /**
     * The last request accepted by play. notifyAllListeners attaches it to every status event
     * under "url", so it is null for events sent before the first play.
     */
    private IVideoUrl url;

    private Context context;
    private View adView;
    /**
     * Handle from the most recent onLoadAd. Click, pause, resume, stop and release act on it. It
     * is null before an ad loads and again after stop or release.
     */
    private INormAd normAd;
    /**
     * Replaced on every play and passed to the AdSlot. getDuration, getCurrentPosition and
     * getADCanExitTime read it and return 0 until the first play.
     */
    private CountDownView countDownView;
    /**
     * Kept only for point ads, so that releasePointAD can call releasePoint; the normal branch
     * keeps its factory in a local variable.
     */
    private INormAdFactory pointAdCreate;
    /**
     * Returned to the SDK each time TVPlayCallback.getPlayTime is polled. The host updates it
     * through setPointADPlayerProgress, and releasePointAD resets it to 0.
     */
    private int pointADPlayerProgress = 0;
    /**
     * Starts as the configuration's volume; each play that reaches the Map branch replaces it with
     * one built from the extra's left and right values.
     */
    private IPlayerVolume playerVolume;

    /**
     * Copy-on-write, so notification loops walk a snapshot, and a listener registered or removed
     * during a callback does not throw ConcurrentModificationException.
     */
    protected List<IPlayerCallback> listenerList = new CopyOnWriteArrayList<>();

    /**
     * The container handed to the host. Point ads load into it and normal ads call startPlay on
     * it, while clicks on it are forwarded to clickADView.
     */
    private FrameLayout playerRootView;

    /**
     * Used only for the debug timing log, which covers the span from play to the first onStart or
     * onError.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * These persist across play calls: if a later request omits a volume key or sends an
     * unparsable one, the previous value is kept.
     */
    private float leftVolume = 1.0F;
    private float rightVolume = 1.0F;

    /**
     * Initialises the ad SDK through the ADManager singleton. Any Throwable is caught and sent to
     * listeners as an initialize-error status, so only listeners registered before this call hear
     * the outcome.
     */
    public void init(Application application, String appKey, String appName, String channelCode, boolean testServer, boolean debug) {
        try {
            ADManager.getInstance().init(application, appKey, appName, channelCode, testServer, debug);
            // A success event is sent only when the build flag for async init is set; otherwise
            // this method sends nothing on success.
            if (BuildConfig.SUPPORT_ASYNC_INIT) {
                notifyPlayerInitializeSuccess();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            notifyPlayerInitializeError();
        }
    }

    /**
     * Stores the configuration, its context and its initial volume, then builds the container
     * view; this must run before play or any sizing call.
     */
    @Override
    public void init(PlayerConfiguration playerConfiguration) {
        this.configuration = playerConfiguration;
        this.context = playerConfiguration.getContext();
        this.playerVolume = playerConfiguration.getPlayerVolume();
        initPlayerRootView(context);
    }

    /**
     * The container cannot take key focus, but it is clickable, so clicks on it reach clickADView
     * even when the ad view itself has been made non-focusable.
     */
    private void initPlayerRootView(Context context) {
        playerRootView = new FrameLayout(context);
        playerRootView.setFocusable(false);
        playerRootView.setClickable(true);
        playerRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (L.DEBUG) {
                    L.logD("#------playerRootView----onClick-->>>>>" + adView);
                }
                clickADView();
            }
        });
    }

    /**
     * Forwards a click to the loaded ad handle. Before an ad has loaded this does nothing, and any
     * Throwable from the SDK is printed instead of rethrown.
     */
    public void clickADView() {
        try {
            if (normAd != null) {
                if (L.DEBUG) {
                    L.logD("#----------clickADView------>>>>>");
                }
                normAd.clickView();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Preconditions rejects a null listener, and a listener that is already registered is not
     * added again, so each listener gets each event once.
     */
    @Override
    public void registerPlayerCallback(IPlayerCallback listener) {
        Preconditions.checkNotNull(listener);
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered leaves the list unchanged.
     */
    @Override
    public void unregisterPlayerCallback(IPlayerCallback listener) {
        listenerList.remove(listener);
    }

    /**
     * Public entry point; all of the work happens in playVideoUrl.
     */
    @Override
    public void play(IVideoUrl playUrl) {
        if (L.DEBUG) {
            L.logD("#ADPlayer-------play---->>>>>" + playUrl);
        }
        playVideoUrl(playUrl);
    }

    /**
     * Validates the request, parses the ad options from the Map extra and starts an SDK load on
     * the point or normal path. Missing or bad parameters are reported as error 90000, and a
     * non-Map extra as 90002.
     */
    private void playVideoUrl(IVideoUrl playUrl) {
        if (L.DEBUG) {
            L.logD(this + "----ADPlayer--play-----1---->>>>>>>>>" + playUrl);
        }
        // Returns without any event. After stop() the player stays inert here until something
        // outside calls setStopped(false), because the reset further down is never reached.
        if (!isEnabled() || isStopped()) {
            if (L.DEBUG) {
                L.logD(this + "----ADPlayer--play-----1.1.---->>>>>>>>>" + playUrl);
            }
            return;
        }
        // A null URL or a null extra is rejected before the url field is replaced, so later status
        // events still carry the previous request.
        if (playUrl == null || playUrl.getExtra() == null) {
            if (L.DEBUG) {
                L.logD(this + "----ADPlayer--play----播放地址为空，播放报错---->>>>>>>>>" + playUrl);
            }
            notifyPlayerError(90000, "参数错误");
            return;
        }
        this.url = playUrl;
        if (L.DEBUG) {
            L.logD(this + "----ADPlayer--play-----2---->>>>>>>>>" + playUrl);
        }
        // The stopped flag is cleared before the SDK load starts, so that callbacks for this load
        // pass their gates.
        setStopped(false);

        Object extraObj = playUrl.getExtra();

        // Only a Map extra is supported. It is used as a raw Map, so each value is type-checked
        // before use, and a value of the wrong type falls back to its default.
        if (extraObj instanceof Map) {
            //视频ID
            String adId = url.getId();
            // This key is required; any non-null value other than the point constant selects the
            // normal-ad branch below.
            Object adPositionType = ((Map) extraObj).get("AD_POSITION_TYPE_KEY");
            if (adPositionType == null) {
                if (L.DEBUG) {
                    L.logD(this + "----ADPlayer-----不支持的广告类型，无法播放--参数类型错误-->>>>>>>>>");
                }
                notifyPlayerError(90000, "参数错误");
                return;
            }
            // Optional in general, but the point branch rejects an empty value. Only a String
            // value is accepted; any other type leaves it null.
            String mediaId = null;
            try {
                Object mediaIdObj = ((Map) extraObj).get("AD_MEDIA_ID");
                if (mediaIdObj instanceof String) {
                    mediaId = (String) mediaIdObj;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // Only an Integer is accepted. Missing, non-Integer, zero or negative values all
            // become 1; for example, a Long 3 fails the instanceof check and gives 1.
            int adCount = 0;
            try {
                Object adCountObj = ((Map) extraObj).get("AD_COUNT");
                if (adCountObj instanceof Integer) {
                    adCount = (int) adCountObj;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            if (adCount <= 0) {
                adCount = 1;
            }

            boolean isMute = false;
            try {
                Object adMuteObj = ((Map) extraObj).get("AD_MUTE");
                if (adMuteObj instanceof Boolean) {
                    isMute = (boolean) adMuteObj;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // Volumes arrive as strings. "0.5" gives 0.5 and "1.5" is out of range and becomes 1.
            // "abc" throws inside parseFloat before the assignment, so the previous value stays
            // and the range check is skipped.
            try {
                Object leftVolumeObj = ((Map) extraObj).get("AD_LEFT_VOLUME");
                if (leftVolumeObj instanceof String) {
                    leftVolume = Float.parseFloat((String) leftVolumeObj);
                }
                if (leftVolume < 0F || leftVolume > 1F) {
                    leftVolume = 1F;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            try {
                Object rightVolumeObj = ((Map) extraObj).get("AD_RIGHT_VOLUME");
                if (rightVolumeObj instanceof String) {
                    rightVolume = Float.parseFloat((String) rightVolumeObj);
                }
                if (rightVolume < 0F || rightVolume > 1F) {
                    rightVolume = 1F;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // This replaces the configuration's volume model. Listeners only hear of it through
            // setVolume once a normal ad has loaded.
            playerVolume = new PlayerVolumeModel.Builder()
                    .setLeftVolume(leftVolume)
                    .setRightVolume(rightVolume)
                    .build();

            // An empty string is used when the key is missing or is not a String; it is passed on
            // as the external package name.
            String esAppPackageName = "";
            try {
                Object essentialPackageNameObj = ((Map) extraObj).get("ES_APP_PACKAGE_NAME");
                if (essentialPackageNameObj instanceof String) {
                    esAppPackageName = (String) essentialPackageNameObj;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // The ad is displayed unless the extra explicitly carries Boolean false.
            boolean isDisplay = true;
            try {
                Object displayObj = ((Map) extraObj).get("AD_DISPLAY");
                if (displayObj instanceof Boolean) {
                    isDisplay = (boolean) displayObj;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            if (L.DEBUG) {
                L.logD(this + "----ADPlayer----广告参数--->>>>>>>>>" + " adId:" + adId + " adPositionType:" + adPositionType + " mediaId:" + mediaId + " adCount:" + adCount + " leftVolume:" + leftVolume + " rightVolume:" + rightVolume);
            }

            startTime = System.currentTimeMillis();
            if (L.DEBUG) {
                L.logD(this + "----ADPlayer----TIME_COST--START--->>>>>>>>>" + startTime);
            }

            // A new countdown view is made for each request, so the duration and position queries
            // describe the current ad. It is already replaced even if the point branch then
            // rejects the request.
            countDownView = new CountDownView(context);

            // equals is called on the extra's value, so it must compare equal to the
            // ADPositionType point constant for this branch to run.
            if (adPositionType.equals(ADPositionType.AD_POSITION_TYPE_POINT)) {
                if (L.DEBUG) {
                    L.logD("----ADPlayer-----打点广告------>>>>>>>>>" + "adId:" + adId + "----->>" + "mediaId:" + mediaId);
                }
                // A point ad needs a media id; without one it is rejected before any SDK object is
                // created.
                if (TextUtils.isEmpty(mediaId)) {
                    if (L.DEBUG) {
                        L.logD(this + "----ADPlayer-----打点广告参数错误，无法播放------->>>>>>>>>");
                    }
                    notifyPlayerError(90000, "参数错误");
                    return;
                }
                // The factory is kept in the field so that releasePointAD can later release the
                // point session.
                pointAdCreate = SceneAdSDK.getAdManager().createAdFactory(context);
                AdSlot.Builder builder = new AdSlot.Builder()
                        .setDisplayCountDown(true)
                        .setDisplay(isDisplay)
                        .setCountDownView(countDownView)
                        .setCodeId(adId)
                        .setExtPackageName(esAppPackageName)
                        .setMediaId(mediaId)
                        .setLoadingView(new LoadingView(context))
                        .setAutoRequestFocus(false)
                        .setMute(isMute)
                        .setAdCount(adCount);
                AdSlot mCurrentSlot = builder.build();
                // The point ad is attached to the container by loadPoint itself. The play-time
                // callback returns whatever value was last pushed through setPointADPlayerProgress
                // when the SDK polls it.
                pointAdCreate.loadPoint(playerRootView, mCurrentSlot, new TVPlayCallback() {
                    @Override
                    public int getPlayTime() {
                        //播放视频时需要实现此方法
                        return pointADPlayerProgress;
                    }
                }, new AbsAdListener() {
                    // The SDK gives one start callback, so listeners are sent PREPARING, PREPARED
                    // and PLAYING back to back, after a view-changed event, to match a normal
                    // player's state sequence.
                    @Override
                    public void onStart(View adView) {
                        Log.d(TAG, "----ADPlayer---打点广告--onStart------>>>>>>>>>");
                        timeTrace();
                        // The timing log has already run; only the listener events are dropped
                        // when the player is disabled or stopped.
                        if (!isEnabled() || isStopped()) {
                            if (L.DEBUG) {
                                L.logD("----ADPlayer----打点广告---不可用，拦截---->>>>>>>>>");
                            }
                            return;
                        }
                        notifyPlayerViewChanged();

                        PlayerStatus playerStatus = new PlayerStatus(PlayerType.AD);
                        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_PREPARING;
                        notifyAllListeners(playerStatus);

                        PlayerStatus playerStatusPrepared = new PlayerStatus(PlayerType.AD);
                        playerStatusPrepared.status = PlayerStatusEnum.PLAYER_STATE_PREPARED;
                        notifyAllListeners(playerStatusPrepared);

                        PlayerStatus playerStatusBeforePlaying = new PlayerStatus(PlayerType.AD);
                        playerStatusBeforePlaying.status = PlayerStatusEnum.PLAYER_STATE_PLAYING;
                        notifyAllListeners(playerStatusBeforePlaying);
                        setPlaying(true);
                    }

                    // Runs the base listener's own onSkip first, then reports the skip to
                    // listeners; isPlaying is left as it was.
                    @Override
                    public void onSkip() {
                        super.onSkip();
                        if (L.DEBUG) {
                            L.logD(this + "----ADPlayer--打点广告---onSkip------>>>>>>>>>");
                        }
                        PlayerStatus playerStatus = new PlayerStatus(PlayerType.AD);
                        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_AD_SKIP;
                        notifyAllListeners(playerStatus);
                    }

                    // Listeners get PLAYBACK_COMPLETED before isPlaying drops to false, so a
                    // listener that reads isPlaying during that event still sees true.
                    @Override
                    public void onComplete(View adView) {
                        if (L.DEBUG) {
                            L.logD("----ADPlayer--打点广告---onComplete------>>>>>>>>>");
                        }
                        if (!isEnabled() || isStopped()) {
                            if (L.DEBUG) {
                                L.logD("----ADPlayer----打点广告---不可用，拦截---->>>>>>>>>");
                            }
                            return;
                        }
                        PlayerStatus playerStatus = new PlayerStatus(PlayerType.AD);
                        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_PLAYBACK_COMPLETED;
                        notifyAllListeners(playerStatus);
                        setPlaying(false);
                    }

                    @Override
                    public void onAdClicked(View adView) {
                    }

                    // On this path isPlaying is cleared before the gate, so the flag falls even
                    // when the error event itself is dropped.
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        timeTrace();
                        setPlaying(false);
                        if (L.DEBUG) {
                            L.logD(this + "--loadTeaserAd--ADPlayer-----onError------>>>>>>>>>" + errorCode + "--" + errorMessage);
                        }
                        if (!isEnabled() || isStopped()) {
                            if (L.DEBUG) {
                                L.logD("----ADPlayer-------不可用，拦截---->>>>>>>>>");
                            }
                            return;
                        }
                        notifyPlayerError(errorCode, errorMessage);
                    }

                    // Keeps the handle for later click, pause and release calls and makes its view
                    // non-focusable. It then reports whether the ad can be clicked, or false when
                    // the handle is null. Unlike the normal branch, no startPlay is issued here.
                    @Override
                    public void onLoadAd(INormAd iaiAd) {
                        if (L.DEBUG) {
                            L.logD(this + "----ADPlayer-----onLoadAd------>>>>>>iaiAd:" + iaiAd);
                        }
                        normAd = iaiAd;
                        boolean hasClick = false;
                        if (normAd != null) {
                            adView = normAd.getAdView();
                            if (adView != null) {
                                adView.setFocusable(false);
                            }
                            hasClick = normAd.hasClick();
                        }
                        PlayerStatus playerStatus = new PlayerStatus(PlayerType.AD);
                        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_PLAYER_CLICKABLE;
                        playerStatus.putData("playerClickable", hasClick);
                        notifyAllListeners(playerStatus);
                    }
                });
            } else {
                // The normal branch sets the media id only when one was supplied, and the factory
                // here stays local.
                if (L.DEBUG) {
                    L.logD(this + "----ADPlayer----普通广告--->>>>>>>>>" + adId);
                }

                AdSlot.Builder builder = new AdSlot.Builder()
                        .setDisplay(isDisplay)
                        .setDisplayCountDown(true)
                        .setCountDownView(countDownView)
                        .setCodeId(adId)
                        .setExtPackageName(esAppPackageName)
                        .setLoadingView(new LoadingView(context))
                        .setAutoRequestFocus(false)
                        .setAdCount(adCount);
                if (!TextUtils.isEmpty(mediaId)) {
                    builder.setMediaId(mediaId);
                }
                builder.setMute(isMute);
                AdSlot mCurrentSlot = builder.build();
                INormAdFactory imp = SceneAdSDK.getAdManager().createAdFactory(context);
                imp.loadAd(mCurrentSlot, new AbsAdListener() {

                    // Sends the same PREPARING, PREPARED and PLAYING sequence as the point branch,
                    // but only when the player is still enabled and not stopped.
                    @Override
                    public void onStart(View adView) {
                        if (L.DEBUG) {
                            L.logD(this + "----ADPlayer-----onStart------>>>>>>>>>");
                        }
                        timeTrace();
                        if (!isEnabled() || isStopped()) {
                            if (L.DEBUG) {
                                L.logD(this + "----ADPlayer-------不可用，拦截---->>>>>>>>>");
                            }
                            return;
                        }
                        notifyPlayerViewChanged();
                        PlayerStatus playerStatus = new PlayerStatus(PlayerType.AD);
                        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_PREPARING;
                        notifyAllListeners(playerStatus);

                        PlayerStatus playerStatusPrepared = new PlayerStatus(PlayerType.AD);
                        playerStatusPrepared.status = PlayerStatusEnum.PLAYER_STATE_PREPARED;
                        notifyAllListeners(playerStatusPrepared);

                        PlayerStatus playerStatusBeforePlaying = new PlayerStatus(PlayerType.AD);
                        playerStatusBeforePlaying.status = PlayerStatusEnum.PLAYER_STATE_PLAYING;
                        notifyAllListeners(playerStatusBeforePlaying);
                        setPlaying(true);
                    }

                    // Completion is reported only while enabled and not stopped, and isPlaying is
                    // cleared after listeners have been told.
                    @Override
                    public void onComplete(View adView) {
                        if (L.DEBUG) {
                            L.logD(this + "----ADPlayer-----onComplete------>>>>>>>>>");
                        }
                        if (!isEnabled() || isStopped()) {
                            if (L.DEBUG) {
                                L.logD(this + "----ADPlayer-------不可用，拦截---->>>>>>>>>");
                            }
                            return;
                        }
                        PlayerStatus playerStatus = new PlayerStatus(PlayerType.AD);
                        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_PLAYBACK_COMPLETED;
                        notifyAllListeners(playerStatus);
                        setPlaying(false);
                    }

                    @Override
                    public void onSkip() {
                        if (L.DEBUG) {
                            L.logD(this + "----ADPlayer-----onSkip------>>>>>>>>>");
                        }
                        PlayerStatus playerStatus = new PlayerStatus(PlayerType.AD);
                        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_AD_SKIP;
                        notifyAllListeners(playerStatus);
                    }

                    @Override
                    public void onAdClicked(View adView) {
                    }

                    // Countdown updates are only logged here; the position and duration getters
                    // read the countdown view instead.
                    @Override
                    public void onUpdate(int countDownTime, int totalTime, int canExitTime) {
                        if (L.DEBUG) {
                            L.logD("------onUpdate---->>>>>>>>>countDownTime:" + countDownTime + "----->>>totalTime:" + totalTime + "----->>>canExitTime:" + canExitTime);
                        }
                    }

                    // Unlike the point branch, isPlaying is cleared only when the error passes the
                    // gate.
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        timeTrace();
                        if (L.DEBUG) {
                            L.logD(this + "--loadTeaserAd--ADPlayer-----onError------>>>>>>>>>" + errorCode + "--" + errorMessage);
                        }
                        if (!isEnabled() || isStopped()) {
                            if (L.DEBUG) {
                                L.logD(this + "----ADPlayer-------不可用，拦截---->>>>>>>>>");
                            }
                            return;
                        }
                        setPlaying(false);
                        notifyPlayerError(errorCode, errorMessage);
                    }

                    // A timeout is reported as error -1, and isPlaying is left unchanged.
                    @Override
                    public void onTimeout() {
                        notifyPlayerError(-1, "未知错误");
                    }

                    // Once the gate passes, the ad is started in the container and its
                    // clickability is reported. The parsed volume is then published through
                    // setVolume, and a final view-changed event prompts the host to pick up the
                    // view that now holds the ad.
                    @Override
                    public void onLoadAd(INormAd normAD) {
                        if (L.DEBUG) {
                            L.logD(this + "----ADPlayer-----onLoadAd------>>>>>>>>>");
                        }
                        if (!isEnabled() || isStopped()) {
                            if (L.DEBUG) {
                                L.logD(this + "----ADPlayer-------不可用，拦截---->>>>>>>>>");
                            }
                            return;
                        }
                        normAd = normAD;
                        boolean hasClick = false;
                        if (normAd != null) {
                            adView = normAd.getAdView();
                            if (adView != null) {
                                adView.setFocusable(false);
                            }
                            normAd.startPlay(playerRootView);

                            hasClick = normAd.hasClick();

                        }
                        PlayerStatus playerStatus = new PlayerStatus(PlayerType.AD);
                        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_PLAYER_CLICKABLE;
                        playerStatus.putData("playerClickable", hasClick);
                        notifyAllListeners(playerStatus);

                        setVolume(playerVolume);
                        notifyPlayerViewChanged();
                    }

                });
            }
        } else {
            if (L.DEBUG) {
                L.logD(this + "----ADPlayer-----不支持的广告类型，无法播放---extra is not Map-->>>>>>>>>");
            }
            notifyPlayerError(90002, "不支持的操作");
        }
    }

    /**
     * Records the end time and logs the elapsed time; for example, a start of 1000 and an end of
     * 1350 logs 350 ms.
     */
    private void timeTrace() {
        endTime = System.currentTimeMillis();
        try {
            if (L.DEBUG) {
                L.logD("#ADPlayer----TIME_COST--END--" + System.currentTimeMillis() + "----->>>>>" + (endTime - startTime));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Both start overloads do nothing; playback begins from the SDK callbacks triggered by play.
     */
    @Override
    public void start(long startPosition) {
    }

    @Override
    public void start() {
    }

    /**
     * A PAUSED status is sent even when no ad is loaded. isPlaying is not changed, and isPaused
     * still returns false.
     */
    @Override
    public void pause() {
        try {
            if (normAd != null) {
                if (L.DEBUG) {
                    L.logD(this + "----ADPlayer------pauseAdPlay--->>>>>>>>>");
                }
                normAd.pauseAdPlay();
            }
            PlayerStatus playerStatus = new PlayerStatus(getPlayerType());
            playerStatus.status = PlayerStatusEnum.PLAYER_STATE_PAUSED;
            notifyAllListeners(playerStatus);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Resumes the SDK ad if one is loaded; listeners get only a view-changed event, never a
     * PLAYING status.
     */
    @Override
    public void resume() {
        try {
            if (normAd != null) {
                if (L.DEBUG) {
                    L.logD(this + "----ADPlayer----resume----aiAd--resumeAdPlay-->>>>>>>>>");
                }
                normAd.resumeAdPlay();
            } else {
                if (L.DEBUG) {
                    L.logD(this + "----ADPlayer----resume----aiAd--== null-->>>>>>>>>");
                }
            }
            notifyPlayerViewChanged();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void reset() {

    }

    /**
     * Announces BEFORE_STOP, releases the ad handle, the point session and the container's
     * children, then announces STOP and marks the player stopped, so later callbacks from this
     * load are dropped.
     */
    @Override
    public void stop() {
        PlayerStatus playerStatus = new PlayerStatus(getPlayerType());
        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_BEFORE_STOP;
        notifyAllListeners(playerStatus);
        try {
            // The point session and the child views are released only when an ad handle exists;
            // otherwise they stay attached.
            if (normAd != null) {
                if (L.DEBUG) {
                    L.logD(this + "----ADPlayer------pauseAdPlay--->>>>>>>>>");
                }
                normAd.release();
                normAd = null;
                releasePointAD();
                removeADView();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // The same PlayerStatus object is reused for the STOP event, so a listener that kept the
        // BEFORE_STOP instance will see its status change.
        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_STOP;
        notifyAllListeners(playerStatus);
        setStopped(true);
    }

    /**
     * Unlike stop, this sends no events and does not set the stopped flag. It releases the point
     * session and clears the container whether or not a handle was loaded.
     */
    @Override
    public void release() {
        try {
            if (normAd != null) {
                if (L.DEBUG) {
                    L.logD(this + "----ADPlayer----release----->>>>>>>>>");
                }
                normAd.release();
                normAd = null;
            }
            releasePointAD();
            removeADView();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The progress is reset before the session is released, so a later point ad first reads 0 from
     * getPlayTime.
     */
    public void releasePointAD() {
        try {
            resetPointADPlayerProgress();
            if (pointAdCreate != null) {
                pointAdCreate.releasePoint();
                pointAdCreate = null;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Only the children are removed; the container itself stays valid for getPlayerView and later
     * loads.
     */
    private void removeADView() {
        try {
            if (playerRootView != null) {
                playerRootView.removeAllViews();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Returns 0 before the first play; after that, the value comes from the current ad's countdown
     * view.
     */
    @Override
    public long getDuration() {
        if (countDownView == null) {
            return 0;
        }
        long duration = countDownView.getDuration();
        if (L.DEBUG) {
            L.logD(duration + "----ADPlayer-----getDuration------>>>>>>>>>");
        }
        return duration;
    }

    /**
     * Like getDuration, this returns 0 until play has created a countdown view.
     */
    @Override
    public long getCurrentPosition() {
        if (countDownView == null) {
            return 0;
        }
        long currentPosition = countDownView.getCurrentPosition();
        if (L.DEBUG) {
            L.logD(currentPosition + "----ADPlayer-----getCurrentPosition------>>>>>>>>>");
        }
        return currentPosition;
    }

    @Override
    public long getBufferPercentage() {
        return 0;
    }

    /**
     * Reports how long the countdown view says must pass before the ad can be left, or 0 before
     * the first play.
     */
    public long getADCanExitTime() {
        if (countDownView == null) {
            return 0;
        }
        long currentPosition = countDownView.getCanExitTime();
        if (L.DEBUG) {
            L.logD("----ADPlayer-----getADCanExitTime------>>>>>>>>>" + currentPosition);
        }
        return currentPosition;
    }

    /**
     * The host must keep calling this while a point ad is active, because the SDK reads the value
     * through getPlayTime. Every call is logged, whatever the debug flag.
     */
    public void setPointADPlayerProgress(int pointADPlayerProgress) {
        Log.d(TAG, "----ADPlayer-----setPointADPlayerProgress------>>>>>>>>>" + pointADPlayerProgress);
        this.pointADPlayerProgress = pointADPlayerProgress;
    }

    public void resetPointADPlayerProgress() {
        Log.d(TAG, "----ADPlayer-----resetPointADPlayerProgress------>>>>>>>>>");
        this.pointADPlayerProgress = 0;
    }

    /**
     * Returns the container's measured size, which stays 0 until the container has been laid out.
     */
    @Override
    public int getPlayerWidth() {
        if (playerRootView != null) {
            return playerRootView.getWidth();
        }
        return 0;
    }

    @Override
    public int getPlayerHeight() {
        if (playerRootView != null) {
            return playerRootView.getHeight();
        }
        return 0;
    }

    @Override
    public View getPlayerView() {
        return playerRootView;
    }

    /**
     * Stores the mode in the configuration before resizing, so that later dimension changes reuse
     * it.
     */
    @Override
    public void changeToFullScreen(boolean isFull) {
        if (L.DEBUG) {
            L.logD("#ADPlayer-------changeToFullScreen---->>>>>" + isFull);
        }
        configuration.setFullScreen(isFull);
        playerDimensionChanged(isFull);
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Public so that the SDK callbacks and outside callers can both update the flag read by
     * isPlaying.
     */
    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    /**
     * Stores the new dimension, then resizes using the full-screen mode currently held in the
     * configuration.
     */
    @Override
    public void setPlayerDimension(IPlayerDimension playerDimension) {
        if (configuration != null) {
            configuration.setPlayerDimension(playerDimension);
        }
        playerDimensionChanged(configuration.isFullScreen());
    }

    /**
     * Copies the full or default size from the configuration into the layout params of the
     * container and of the ad view. Both views must already have a parent; otherwise
     * getLayoutParams returns null and the exception is caught, leaving the sizes unchanged.
     */
    private void playerDimensionChanged(boolean isFull) {
        if (L.DEBUG) {
            L.logD(this + "#--------getPlayerViewSize--->>>>>" + configuration.getPlayerDimension());
        }
        if (playerRootView == null) {
            return;
        }
        try {
            ViewGroup.LayoutParams params = playerRootView.getLayoutParams();
            if (isFull) {
                params.width = configuration.getPlayerDimension().getFullPlayerWidth();
                params.height = configuration.getPlayerDimension().getFullPlayerHeight();
                playerRootView.setLayoutParams(params);
                if (adView != null) {
                    ViewGroup.LayoutParams paramsAd = adView.getLayoutParams();
                    paramsAd.width = configuration.getPlayerDimension().getFullPlayerWidth();
                    paramsAd.height = configuration.getPlayerDimension().getFullPlayerHeight();
                    adView.setLayoutParams(paramsAd);
                }
                if (L.DEBUG) {
                    L.logD(this + "#----changeToFullScreen--------fullScreen---->>>>>" + configuration.getPlayerDimension());
                }
            } else {
                params.width = configuration.getPlayerDimension().getDefaultPlayerWidth();
                params.height = configuration.getPlayerDimension().getDefaultPlayerHeight();
                playerRootView.setLayoutParams(params);
                if (adView != null) {
                    ViewGroup.LayoutParams paramsAd = adView.getLayoutParams();
                    paramsAd.width = configuration.getPlayerDimension().getDefaultPlayerWidth();
                    paramsAd.height = configuration.getPlayerDimension().getDefaultPlayerHeight();
                    adView.setLayoutParams(paramsAd);
                }
                if (L.DEBUG) {
                    L.logD(this + "#--------changeToFullScreen----small---->>>>>" + configuration.getPlayerDimension());
                }
            }
            // Layout and redraw are requested so that the new sizes take effect on the next layout
            // pass.
            if (adView != null) {
                adView.requestLayout();
                adView.invalidate();
            }
            playerRootView.requestLayout();
            playerRootView.invalidate();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The container and the ad view are resized in separate try blocks, so a failure on one does
     * not stop the other being resized.
     */
    @Override
    public void setPlayerSize(int width, int height) {
        if (L.DEBUG) {
            L.logD(this + "#--------setPlayerSize--->>>>>" + "width:" + width + "---->>>" + "height:" + height);
        }
        try {
            if (playerRootView != null) {
                ViewGroup.LayoutParams paramsRoot = playerRootView.getLayoutParams();
                paramsRoot.width = width;
                paramsRoot.height = height;
                playerRootView.setLayoutParams(paramsRoot);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        try {
            if (null != adView) {
                ViewGroup.LayoutParams paramsAd = adView.getLayoutParams();
                paramsAd.width = width;
                paramsAd.height = height;
                adView.setLayoutParams(paramsAd);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public IPlayerDimension getPlayerDimension() {
        if (configuration != null) {
            return configuration.getPlayerDimension();
        }
        return null;
    }

    @Override
    public void setPlayRate(float rate) {

    }

    @Override
    public float getCurrentPlayRate() {
        return 1.0F;
    }

    @Override
    public List<Float> getAllPlayRate() {
        return null;
    }

    /**
     * Records the volume and notifies listeners; nothing in this method passes the volume to the
     * ad handle.
     */
    @Override
    public void setVolume(IPlayerVolume playerVolume) {
        this.playerVolume = playerVolume;
        CallbackNotifier.notifyPlayerVolumeChanged(listenerList, playerVolume);
    }

    /**
     * Falls back to a default-built volume model when no volume has been set yet.
     */
    @Override
    public IPlayerVolume getVolume() {
        if (playerVolume == null) {
            return new PlayerVolumeModel.Builder().build();
        }
        return playerVolume;
    }

    @Override
    public void setDecode(Decode decode) {

    }

    @Override
    public Decode getCurrentDecode() {
        return null;
    }

    @Override
    public List<Decode> getDecodeList() {
        return null;
    }

    @Override
    public void seekTo(long position) {

    }

    @Override
    public void setAspectRatio(AspectRatio aspectRatio) {

    }

    @Override
    public AspectRatio getCurrentAspectRatio() {
        return null;
    }

    @Override
    public List<AspectRatio> getAllAspectRatio() {
        return null;
    }

    /**
     * Gates both play and most SDK callbacks; clearing it mid-load drops that load's later status
     * events.
     */
    @Override
    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Public so that the host can clear the flag after stop(), which play needs before it will
     * accept a new request.
     */
    @Override
    public void setStopped(boolean stop) {
        this.isPlayStopped = stop;
    }

    @Override
    public boolean isStopped() {
        return this.isPlayStopped;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public PlayerType getPlayerType() {
        return PlayerType.AD;
    }

    @Override
    public IVideoUrl getPlayUrl() {
        return null;
    }

    @Override
    public List<Definition> getAllDefinition() {
        return null;
    }

    @Override
    public void setDefinition(Definition definition) {

    }

    @Override
    public Definition getCurrentDefinition() {
        return null;
    }

    /**
     * Forces the player type to AD and attaches the current URL, so every status event carries
     * this player's type and request.
     */
    private void notifyAllListeners(PlayerStatus playerStatus) {
        playerStatus.playerType = PlayerType.AD;
        playerStatus.putData("url", url);
        if (L.DEBUG) {
            L.logD(this + "#--------notifyAllListeners--->>>>>" + playerStatus + "---->>>" + listenerList.size());
        }
        CallbackNotifier.notifyPlayerStatusChanged(listenerList, playerStatus);
    }

    /**
     * Tells listeners that the view from getPlayerView has changed, so the host can re-read or
     * re-layout it.
     */
    private void notifyPlayerViewChanged() {
        PlayerStatus playerStatus = new PlayerStatus(PlayerType.AD);
        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_PLAYER_VIEW_CHANGED;
        notifyAllListeners(playerStatus);
    }

    /**
     * The IJK type given here is overwritten with AD by notifyAllListeners before any listener
     * sees it.
     */
    private void notifyPlayerInitializeSuccess() {
        PlayerStatus playerStatus = new PlayerStatus(PlayerType.IJK);
        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_INITIALIZE_SUCCESS;
        notifyAllListeners(playerStatus);
    }

    private void notifyPlayerInitializeError() {
        PlayerStatus playerStatus = new PlayerStatus(PlayerType.IJK);
        playerStatus.status = PlayerStatusEnum.PLAYER_STATE_INITIALIZE_ERROR;
        notifyAllListeners(playerStatus);
    }

    /**
     * Errors go through a separate notifier channel and carry no URL; callers decide on their own
     * whether to check the gate first.
     */
    private void notifyPlayerError(int errorCode, String error) {
        PlayerError playerError = new PlayerError(PlayerType.AD, error, errorCode);
        CallbackNotifier.notifyPlayerErrorChanged(listenerList, playerError);
    }
}
