/*
 * Plays video through VideoSurface and turns player callbacks into React Native events sent to
 * this view's JS component. Once the source is prepared, the listener emits size and duration and,
 * unless paused, starts playback and a progress poll. The poll runs on the main looper, reports
 * position changes, and schedules itself again. Pause, error, completion and stopPlayback each
 * remove the pending poll message, which ends the loop. IPNVideoManager writes the shared paused
 * field before it starts a source, so a paused view is not started when preparation ends.
 */
package com.melsadex.join.rn.api.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.melsadex.android.util.WeakRefHandler;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.mediaplayer.IMediaPlayer;
import com.melsadex.join.mediaplayer.VideoSurface;

public class IPNVideoView extends VideoSurface implements LifecycleEventListener {
    static final String TAG = IPNVideoView.class.getSimpleName();

    private final RCTEventEmitter eventEmitter;
    /**
     * The what code for the repeating progress-poll message on uiHandler.
     */
    final int MSG_PROGRESS = 1;
    /**
     * The paused prop; a source set or prepared while it is true is not started.
     */
    boolean paused;

    public void receiveEvent(String event, WritableMap param) {
        Log.d(TAG, "receiveEvent type = " + event + ", data = " + param);
        // getId() is the React tag, so the event goes to this view's component.
        eventEmitter.receiveEvent(getId(), event, param);
    }

    public IPNVideoView(ThemedReactContext context) {
        super(context);
        // Field initializers run after super() and before this line, so callback is already set
        // when the handler is built.
        uiHandler = new WeakRefHandler(Looper.getMainLooper(), callback);
        setVideoPlayStrategy(HomedDataManager.getVideoStrategy());
        eventEmitter = context.getJSModule(RCTEventEmitter.class);

        setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                WritableMap param = Arguments.createMap();
                param.putInt("width", iMediaPlayer.getVideoWidth());
                param.putInt("height", iMediaPlayer.getVideoHeight());
                param.putDouble("duration", (int) iMediaPlayer.getDuration());
                long start = iMediaPlayer.getStartTime();
                // The start time is sent only when it is positive; otherwise JS gets no start key.
                if (start > 0) {
                    param.putDouble("start", start);
                }
                receiveEvent(PlayerEvent.EVENT_PREPARED, param);
                // Playback and progress polling both begin once the source is prepared, unless the
                // paused prop is set.
                if (!paused) {
                    // This starts the player directly instead of calling this.start(), so the
                    // progress poll is started by hand on the next line.
                    iMediaPlayer.start();
                    uiHandler.sendEmptyMessage(MSG_PROGRESS);
                }
            }
        });

        setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                WritableMap param = Arguments.createMap();
                param.putInt("what", what);
                param.putInt("extra", extra);
                receiveEvent(PlayerEvent.EVENT_ERROR, param);
                // Progress polling ends on error, so no more progress events follow an error
                // event.
                uiHandler.removeMessages(MSG_PROGRESS);
                return true;
            }
        });

        setOnInfoListener(new IMediaPlayer.OnExtInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra, String info) {
                WritableMap param = Arguments.createMap();
                param.putInt("what", what);
                param.putInt("extra", extra);
                param.putString("info", info);
                receiveEvent(PlayerEvent.EVENT_INFO, param);
                // Returning false means the info event is only observed here, not consumed.
                return false;
            }

            // The three-argument callback goes to the extended form with null info, so JS gets one
            // event shape.
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                return onInfo(iMediaPlayer, what, extra, null);
            }
        });

        setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                receiveEvent(PlayerEvent.EVENT_END, null);
                uiHandler.removeMessages(MSG_PROGRESS);
            }
        });
    }

    /**
     * Event names sent to receiveEvent; each must be registered in IPNVideoManager's bubbling
     * constants.
     */
    public interface PlayerEvent {

        String EVENT_END = "onNativeVideoEnd";
        String EVENT_ERROR = "onNativeVideoError";
        String EVENT_INFO = "onNativeVideoInfo";
        String EVENT_PREPARED = "onNativeVideoPrepared";
        String EVENT_PROGRESS = "onNativeVideoProgress";
        String EVENT_PROP = "onNativeProp";

    }

    /**
     * The JS handler props that the bubbling constants map the native names onto.
     */
    public interface JSEvent {

        String EVENT_END = "onVideoEnd";
        String EVENT_ERROR = "onVideoError";
        String EVENT_INFO = "onVideoInfo";
        String EVENT_PREPARED = "onVideoPrepared";
        String EVENT_PROGRESS = "onVideoProgress";
        String EVENT_PROP = "onProp";

    }

    /**
     * The last position and duration that were reported; a poll whose values match them sends no
     * event.
     */
    private long lastPos;
    private long lastDuration;
    private final Handler uiHandler;
    private final Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_PROGRESS) {
                long pos = getCurrentPosition();
                long duration = getDuration();
                // Polling continues while the values stay the same, but stalled playback produces
                // no duplicate events.
                if (pos != lastPos || duration != lastDuration) {
                    WritableMap param = Arguments.createMap();
                    param.putDouble("current", pos);
                    param.putDouble("duration", duration);
                    long start = getStartTime();
                    if (start > 0) {
                        param.putDouble("start", start);
                    }
                    receiveEvent(PlayerEvent.EVENT_PROGRESS, param);
                    lastPos = pos;
                    lastDuration = duration;
                }
                //schedule the next report near the next whole second
                long next = Math.max(250, 1000 - pos % 1000);
                uiHandler.sendEmptyMessageDelayed(MSG_PROGRESS, next);
            }
            return true;
        }
    };


    @Override
    public void pause() {
        super.pause();
        // Removing the poll after pausing stops progress events until playback starts again.
        uiHandler.removeMessages(MSG_PROGRESS);
    }

    @Override
    public void start() {
        super.start();
        // Before the source is prepared no poll is started here; onPrepared starts it instead.
        if (isInPlaybackState()) {
            uiHandler.sendEmptyMessage(MSG_PROGRESS);
        }
    }

    @Override
    public void onHostResume() {
        // Activity `onResume`

    }

    @Override
    public void onHostPause() {
        // Activity `onPause`
    }

    /**
     * When the host activity is destroyed, playback stops, and stopPlayback clears the poll. The
     * resume and pause callbacks do nothing.
     */
    @Override
    public void onHostDestroy() {
        // Activity `onDestroy`
        stopPlayback();
    }

    @Override
    public void stopPlayback() {
        // The pending poll is removed before the player stops, so no poll runs against a stopped
        // player.
        uiHandler.removeMessages(MSG_PROGRESS);
        super.stopPlayback();
    }
}
