/*
 * Sits between the app and one BaseInternalPlayer at a time. setDataSource either plays a source
 * at once or first waits for a data provider, and play picks or reuses the engine in preparePlayer
 * before queuing the source on the PlayerHandler with a fresh session number. Engine callbacks
 * come back through two private listeners that move them to the main thread, keep the buffering
 * flag, feed the progress timer and then forward them to the app's listeners. Transport calls such
 * as start, pause and seekTo go straight to the engine and do nothing while no engine exists.
 */
package com.kk.taurus.playerbase.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.entity.DecoderPlan;
import com.kk.taurus.playerbase.event.OnErrorEventListener;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.log.PlayerBaseLog;
import com.kk.taurus.playerbase.render.IRender;

/**
 * Drives the engine of the default plan: sources, release and volume go through a PlayerHandler
 * on the main looper, which also tells a source's data provider how it goes. A source held by a
 * data provider plays once the provider has resolved it. While playing, a timer update (-99019,
 * position and duration) is sent every second. Events reach the listeners on the main looper.
 */
public class AVPlayer implements com.kk.taurus.playerbase.provider.BaseDataProvider.OnProviderListener {

    private static final String TAG = "AVPlayer";

    /**
     * Used only by runOnMain, to move engine callbacks onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PlayerHandler playerHandler = new PlayerHandler(Looper.getMainLooper());
    /**
     * Built with a 1000 ms interval, and the TimeoutCallback set in the constructor produces the
     * -99019 progress events from it.
     */
    private final BufferTimeoutTimer timer = new BufferTimeoutTimer(1000);
    private BaseInternalPlayer internalPlayer;
    /**
     * Holds the id of the plan the current engine was made for. It is -1 until the first engine
     * exists, so the first preparePlayer never matches it.
     */
    private int planId = -1;
    private DataSource dataSource;
    private com.kk.taurus.playerbase.provider.BaseDataProvider currentProvider;
    /**
     * Bumped before each play request, so the first request carries 1 and each later one a larger
     * number.
     */
    private int sessionId;
    /**
     * Tracks buffering from the engine's events, since BaseInternalPlayer has no getter for it.
     */
    private boolean buffering;
    /**
     * Kept so that an engine made later in preparePlayer is bound to the same render holder.
     */
    private IRender.IRenderHolder renderHolder;
    private OnPlayerEventListener onPlayerEventListener;
    private OnErrorEventListener onErrorEventListener;

    private final OnPlayerEventListener internalEventListener = new OnPlayerEventListener() {
        @Override
        public void onPlayerEvent(final int eventCode, final Bundle bundle) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Buffering starts on -99010 and ends on -99011, and a new source (-99001) or
                    // a release (-99009) also clears it.
                    if (eventCode == -99010) {
                        buffering = true;
                    } else if (eventCode == -99011 || eventCode == -99001 || eventCode == -99009) {
                        buffering = false;
                    }
                    // The timer sees each event before the app listener does.
                    timer.onEvent(eventCode, bundle);
                    dispatchPlayerEvent(eventCode, bundle);
                }
            });
        }
    };

    private final OnErrorEventListener internalErrorListener = new OnErrorEventListener() {
        @Override
        public void onErrorEvent(final int eventCode, final Bundle bundle) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Errors clear the buffering flag and stop the progress timer before the app
                    // hears of them.
                    buffering = false;
                    timer.stopTimer();
                    dispatchErrorEvent(eventCode, bundle);
                }
            });
        }
    };

    public AVPlayer() {
        timer.setCallback(new BufferTimeoutTimer.TimeoutCallback() {
            @Override
            public void onTimeout() {
                // Runs each time the timer fires. int_arg1 holds the position and int_arg2 the
                // duration, and both are 0 while no engine exists.
                Bundle bundle = com.kk.taurus.playerbase.event.EventBundles.create();
                bundle.putInt("int_arg1", getCurrentPosition());
                bundle.putInt("int_arg2", getDuration());
                dispatchPlayerEvent(-99019, bundle);
            }
        });
    }

    public void setOnPlayerEventListener(OnPlayerEventListener listener) {
        this.onPlayerEventListener = listener;
    }

    public void setOnErrorEventListener(OnErrorEventListener listener) {
        this.onErrorEventListener = listener;
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs inline, and from any other thread it is posted to
        // run later on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void dispatchPlayerEvent(int eventCode, Bundle bundle) {
        // The listener is read once into a local, so a concurrent setter cannot null it between
        // the check and the call.
        OnPlayerEventListener listener = onPlayerEventListener;
        if (listener != null) {
            listener.onPlayerEvent(eventCode, bundle);
        }
    }

    private void dispatchErrorEvent(int eventCode, Bundle bundle) {
        OnErrorEventListener listener = onErrorEventListener;
        if (listener != null) {
            listener.onErrorEvent(eventCode, bundle);
        }
    }

    /**
     * Makes the engine of the default plan. The engine of the last source is kept for the next
     * one unless the plan changed or that source asked to be released when the next one plays.
     */
    private void preparePlayer(DataSource previous) {
        // Reuse needs three things: an engine exists, the default plan id equals planId, and the
        // previous source, if any, did not ask to be released on play next. For example, if the
        // engine was made for plan 0 and the default plan is now 6, the old engine is released and
        // a plan 6 engine is built.
        DecoderPlan plan = com.kk.taurus.playerbase.config.PlayerConfig.getDefaultPlan();
        if (internalPlayer != null && plan.getIdNumber() == planId
                && (previous == null || !previous.isReleaseOnPlayNext())) {
            return;
        }
        releasePlayer(previous);
        try {
            // Built by reflection from the plan's class name, so the class needs a public
            // no-argument constructor.
            internalPlayer = (BaseInternalPlayer) Class.forName(plan.getClassPath()).newInstance();
        } catch (Exception ex) {
            PlayerBaseLog.error(TAG, "preparePlayer: " + plan + ", " + ex);
            // Any failure falls back to the system MediaPlayer engine. planId below still records
            // the requested plan, so later plays under the same default plan keep this fallback
            // engine.
            internalPlayer = new SysMediaPlayer();
        }
        planId = plan.getIdNumber();
        // The engine reports only through these two wrappers and never straight to the app
        // listeners.
        internalPlayer.setOnPlayerEventListener(internalEventListener);
        internalPlayer.setOnErrorEventListener(internalErrorListener);
        if (renderHolder != null) {
            renderHolder.bindPlayer(internalPlayer);
        }
    }

    private void releasePlayer(DataSource source) {
        if (internalPlayer != null) {
            // The old engine is handed to the handler with the source it was playing, or with an
            // empty DataSource when there is none. The field is then cleared at once, so later
            // calls on this object no longer reach that engine.
            playerHandler.sendReset(new PlayerHandler.PlayRequest(internalPlayer, source != null ? source : new DataSource()));
            internalPlayer = null;
        }
        // Resets the progress timer and the buffering flag so nothing from the old engine carries
        // over.
        timer.onReset(0, null);
        buffering = false;
    }

    public void setDataSource(DataSource dataSource) {
        // A direct source replaces any pending provider work, so a provider result for an older
        // source cannot start that source later.
        cancelProvider();
        play(dataSource);
    }

    private void play(DataSource dataSource) {
        // The old source is kept so that preparePlayer can check its release-on-play-next flag.
        DataSource previous = this.dataSource;
        this.dataSource = dataSource;
        preparePlayer(previous);
        timer.onReset(0, null);
        buffering = false;
        // The session number is incremented before it is sent, so this request carries a number no
        // earlier request used.
        playerHandler.sendPlay(new PlayerHandler.PlayRequest(internalPlayer, dataSource), ++sessionId);
    }

    /**
     * Hands the source to the provider first; it plays once the provider has resolved it.
     */
    public void setDataSource(DataSource dataSource, com.kk.taurus.playerbase.provider.BaseDataProvider provider) {
        // The old provider is cancelled first, and the new one is wired to this player before it
        // starts work, so its callbacks reach onProviderDataSuccess or onProviderError.
        cancelProvider();
        currentProvider = provider;
        dataSource.setDataProvider(provider);
        provider.setOnProviderListener(this);
        provider.handleSourceData(dataSource);
    }

    /**
     * A provider still resolving an earlier source is cancelled, so that source never plays.
     */
    private void cancelProvider() {
        if (currentProvider != null) {
            currentProvider.cancel();
            currentProvider = null;
        }
    }

    @Override
    public void onProviderDataStart(com.kk.taurus.playerbase.provider.BaseDataProvider provider) {
        PlayerBaseLog.debug(TAG, "onProviderDataStart: " + provider);
    }

    @Override
    public void onProviderDataSuccess(com.kk.taurus.playerbase.provider.BaseDataProvider provider, DataSource dataSource) {
        // Results from any provider other than the current one are dropped. For example, source A
        // goes to provider P1 and then source B to P2; when P1 finishes late, P1 is not
        // currentProvider, so A does not play.
        if (provider == currentProvider) {
            play(dataSource);
        }
    }

    @Override
    public void onProviderError(com.kk.taurus.playerbase.provider.BaseDataProvider provider, int eventCode, Bundle bundle) {
        if (provider == currentProvider) {
            dispatchErrorEvent(eventCode, bundle);
        }
    }

    public void bindRenderHolder(IRender.IRenderHolder holder) {
        this.renderHolder = holder;
        if (internalPlayer != null) {
            if (holder != null) {
                holder.bindPlayer(internalPlayer);
            } else {
                // With no holder left, the current engine is given a null SurfaceHolder.
                internalPlayer.setDisplay((SurfaceHolder) null);
            }
        }
    }

    public void start() {
        if (internalPlayer != null) internalPlayer.start();
    }

    public void start(int msc) {
        if (internalPlayer != null) internalPlayer.start(msc);
    }

    public void pause() {
        if (internalPlayer != null) internalPlayer.pause();
    }

    public void resume() {
        if (internalPlayer != null) internalPlayer.resume();
    }

    public void seekTo(int msc) {
        if (internalPlayer != null) internalPlayer.seekTo(msc);
    }

    public void stop() {
        if (internalPlayer != null) {
            // Stop goes through the handler together with the current source, rather than straight
            // to the engine.
            playerHandler.sendStop(new PlayerHandler.PlayRequest(internalPlayer, dataSource));
        }
    }

    /**
     * Releases the engine; the data provider of the source is told reset and release.
     */
    public void release() {
        cancelProvider();
        // The current source is passed so the reset request names what was playing. dataSource is
        // cleared afterwards, so the next play sees no previous source.
        releasePlayer(dataSource);
        dataSource = null;
    }

    public void setVolume(float left, float right) {
        if (internalPlayer != null) {
            // Like stop, volume is queued on the handler together with the current source.
            playerHandler.sendVolume(new PlayerHandler.PlayRequest(internalPlayer, dataSource), left, right);
        }
    }

    public void setSpeed(float speed) {
        if (internalPlayer != null) internalPlayer.setSpeed(speed);
    }

    public void setAspectRatio(com.kk.taurus.playerbase.render.AspectRatio aspectRatio) {
        if (internalPlayer != null) internalPlayer.setAspectRatio(aspectRatio);
    }

    public int getState() {
        // 0 is the idle state, returned while no engine exists.
        return internalPlayer != null ? internalPlayer.getState() : 0;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public boolean isInPlaybackState() {
        int state = getState();
        // True for prepared (2), started (3), paused (4) or completed (7); idle, initialized,
        // stopped, error and released all give false.
        return state == 2 || state == 3 || state == 4 || state == 7;
    }

    public boolean isPlaying() {
        return internalPlayer != null && internalPlayer.isPlaying();
    }

    public int getDuration() {
        return internalPlayer != null ? internalPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return internalPlayer != null ? internalPlayer.getCurrentPosition() : 0;
    }

    public BaseInternalPlayer getInternalPlayer() {
        return internalPlayer;
    }
}
