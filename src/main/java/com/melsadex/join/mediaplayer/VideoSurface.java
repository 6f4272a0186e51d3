/*
 * Plays a video source through an IMediaPlayer from MediaPlayerFactory on this SurfaceView,
 * tracking a current state and a target state the way the platform VideoView does. setVideoURI
 * stores the uri and headers, and openVideo creates or resets the player, replays every stored
 * setting onto it and calls prepareAsync. The prepared callback then reads the video size, applies
 * the display range, and replays a pending seek and a pending start. The surface callback gives
 * the holder to the player when the surface appears, and detaches or releases the player when it
 * goes. When a SharedVideoSurfaceHost whose surface is another view is attached, most public calls
 * are forwarded to that surface, so its state changes rather than this view's.
 */
package com.melsadex.join.mediaplayer;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A video view over the app's player (MediaPlayerFactory). It keeps the playback state like the
 * platform VideoView: a source is prepared at once, started when prepared if start() was asked
 * for, and shown on this view's surface once that exists. When attached to a
 * SharedVideoSurfaceHost, every call goes to the host's surface instead.
 */
public class VideoSurface extends SurfaceView {
    static final String TAG = VideoSurface.class.getSimpleName();

    /**
     * mCurrentState holds one of these for the player, and mTargetState holds the state the caller
     * asked for; only PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count in isInPlaybackState.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Scale types: fill the view, 16:9, 4:3, or the video's own aspect (default).
     */
    public static final int SCALE_FILL = 0;
    public static final int SCALE_16_9 = 1;
    public static final int SCALE_4_3 = 2;
    public static final int SCALE_ORIGINAL = 3;

    /**
     * Under this strategy there is no shared surface: every VideoSurface plays on its own.
     */
    public static final int STRATEGY_NO_SHARED_SURFACE = 3;

    /**
     * The target records start or pause requests made before preparation ends, e.g. start() during
     * PREPARING sets only the target to PLAYING, and onPrepared acts on it.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    private Uri mUri;
    private Map<String, String> mHeaders;
    private IMediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * A seek asked for before a playback state exists; onPrepared replays it, and setVideoURI sets
     * it back to 0 so a new source starts from its beginning.
     */
    private long mSeekWhenPrepared;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private Object mGeneralListener;

    /**
     * -1 means no play type was set, so openVideo skips setPlayType.
     */
    private int mPlayType = -1;
    private String mVodServer;
    private int mVodFlag;
    private boolean mSameVideoSwitch;
    private int mSameVideoDelay;
    private boolean mUseSoftDecoder;
    /**
     * Below 0 means no volume was set; openVideo applies both channels only when the left one is 0
     * or more.
     */
    private float mVolumeLeft = -1;
    private float mVolumeRight = -1;
    /**
     * With SCALE_ORIGINAL, onMeasure takes the aspect from the reported video size.
     */
    private int mScaleType = SCALE_ORIGINAL;
    private Rect mVideoBounds;
    private Rect mVideoBoundsOffset;
    /**
     * Only compared with STRATEGY_NO_SHARED_SURFACE, and only in setVideoSurfaceHost.
     */
    private int mVideoPlayStrategy;
    private int mVideoDefinition;
    private boolean mKeepPlayer;
    /**
     * Read by openVideo ("player") and by release ("releaseAsync").
     */
    private final Map<String, String> mOptions = new HashMap<>();
    /**
     * Props set while no player exists; openVideo applies them to the next player and then empties
     * the map, so each is applied once.
     */
    private final Map<Integer, String> mPendingProps = new HashMap<>();

    private SharedVideoSurfaceHost mHost;

    public VideoSurface(Context context) {
        super(context);
        initVideoView();
    }

    public VideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView();
    }

    private void initVideoView() {
        getHolder().addCallback(new WeakSurfaceCallback(mSHCallback));
    }

    /**
     * The shared surface this one plays through, or null when it plays on its own.
     */
    private VideoSurface shared() {
        // The host's own surface gets null here, so its calls run on its own player instead of
        // forwarding to itself without end.
        return mHost != null && mHost.host != null && mHost.host != this ? mHost.host : null;
    }

    /**
     * Attaches to a shared host (or detaches with null). mediaType tells the host what is going to
     * play, so it can stop content of another type.
     */
    public void setVideoSurfaceHost(SharedVideoSurfaceHost host, String mediaType) {
        // Ignoring the host also detaches from a host set earlier, since null then differs from
        // mHost.
        if (mVideoPlayStrategy == STRATEGY_NO_SHARED_SURFACE) {
            host = null;
        }
        if (host != mHost) {
            // Moving from one host to another only lowers the old count; this view's own player is
            // stopped only when it goes from no host to a host whose surface is another view.
            if (mHost != null) {
                mHost.refCount.decrementAndGet();
            } else if (host != null && host.host != this) {
                // From now on the host plays: this surface's own playback ends.
                stopPlayback();
            }
            mHost = host;
            if (host != null) {
                host.refCount.incrementAndGet();
            }
        }
        // Runs even when the host is unchanged, so each call reports mediaType to the host and
        // copies this view's four listeners onto the shared surface.
        VideoSurface shared = shared();
        if (shared != null) {
            mHost.onMediaType(mediaType);
            shared.setOnPreparedListener(mOnPreparedListener);
            shared.setOnCompletionListener(mOnCompletionListener);
            shared.setOnErrorListener(mOnErrorListener);
            shared.setOnInfoListener(mOnInfoListener);
        }
    }

    public void setVideoURI(Uri uri) {
        setVideoURI(uri, (Map<String, String>) null);
    }

    public void setVideoURI(Uri uri, int playType) {
        setPlayType(playType);
        setVideoURI(uri, (Map<String, String>) null);
    }

    public void setVideoURI(Uri uri, Map<String, String> headers) {
        VideoSurface shared = shared();
        // The host hears of the uri before the shared surface opens it; nothing is stored on this
        // view.
        if (shared != null) {
            mHost.onNewVideoUri(uri);
            shared.setVideoURI(uri, headers);
            return;
        }
        mUri = uri;
        mHeaders = headers;
        mSeekWhenPrepared = 0;
        // Preparation starts at once; requestLayout lets onMeasure pick up the video size once the
        // player reports it.
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Does nothing without a uri; otherwise ends in PREPARING, or in ERROR if any setup step
     * throws.
     */
    private void openVideo() {
        if (mUri == null) {
            return;
        }
        IMediaPlayer mp = mMediaPlayer;
        // A kept player is reset and reused; otherwise the old one is released without clearing
        // the target state, so a pending start survives, and a new one is made for the engine
        // named by the "player" option.
        if (mp != null && mKeepPlayer) {
            mp.reset();
        } else {
            release(false);
            mp = MediaPlayerFactory.createPlayer(getContext(), mOptions.get("player"));
        }
        mMediaPlayer = mp;
        // The size stays unknown until the prepared or size-changed callback reports it.
        mVideoWidth = 0;
        mVideoHeight = 0;
        try {
            // Listeners are set before prepareAsync so the callbacks of this preparation reach the
            // handlers below.
            mp.setOnPreparedListener(mPreparedListener);
            mp.setOnVideoSizeChangedListener(mSizeChangedListener);
            mp.setOnCompletionListener(mCompletionListener);
            mp.setOnErrorListener(mErrorListener);
            mp.setOnInfoListener(mInfoListener);
            if (mGeneralListener != null) {
                mp.setGeneralListener(mGeneralListener);
            }
            if (mPlayType >= 0) {
                mp.setPlayType(mPlayType);
            }
            if (mVodServer != null) {
                mp.setVodServer(mVodServer, mVodFlag);
            }
            mp.setSameVideoSwitch(mSameVideoSwitch, mSameVideoDelay);
            mp.setUseSoftDecoder(mUseSoftDecoder);
            for (Map.Entry<Integer, String> e : mPendingProps.entrySet()) {
                mp.setProp(e.getKey(), e.getValue());
            }
            mPendingProps.clear();
            // Without a surface yet, surfaceCreated sets the display later.
            if (mSurfaceHolder != null) {
                mp.setDisplay(mSurfaceHolder);
            }
            mp.setScreenOnWhilePlaying(true);
            mp.setDataSource(getContext(), mUri, mHeaders);
            if (mVolumeLeft >= 0) {
                mp.setVolume(mVolumeLeft, mVolumeRight);
            }
            // PREPARING keeps isInPlaybackState false, so start, pause and seekTo only record
            // their targets until onPrepared.
            mCurrentState = STATE_PREPARING;
            mp.prepareAsync();
        } catch (Exception ex) {
            Log.w(TAG, "Unable to open content: " + mUri, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // A setup failure takes the same path as a player error, reporting what 1 and extra 0
            // to the user's error listener.
            mErrorListener.onError(mp, 1, 0);
        }
    }

    /**
     * Drops the player and sets the current state to IDLE; clearTargetState also forgets a pending
     * start or pause.
     */
    private void release(boolean clearTargetState) {
        final IMediaPlayer mp = mMediaPlayer;
        mMediaPlayer = null;
        mCurrentState = STATE_IDLE;
        if (clearTargetState) {
            mTargetState = STATE_IDLE;
        }
        if (mp == null) {
            return;
        }
        // A kept player is reset and put back, so mMediaPlayer stays non-null; otherwise it is
        // released on a new thread when "releaseAsync" is "true", else on the calling thread.
        if (mKeepPlayer) {
            mp.reset();
            mMediaPlayer = mp;
        } else if (Boolean.parseBoolean(mOptions.get("releaseAsync"))) {
            new Thread(mp::release, TAG + "-release").start();
        } else {
            mp.release();
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Callbacks from a player that has since been replaced or released are ignored.
            if (mp != mMediaPlayer) {
                return;
            }
            mCurrentState = STATE_PREPARED;
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            applyDisplayRange();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // seekTo now finds a playback state, so it seeks directly and sets mSeekWhenPrepared
            // back to 0.
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            // The second check covers a user onPrepared listener that already called start().
            if (mTargetState == STATE_PLAYING && mCurrentState != STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            // A 0 dimension means the size is unknown, so layout is left alone; with
            // sSurfaceFixedSize the surface buffer is sized to the video.
            if (width != 0 && height != 0) {
                if (MediaPlayerFactory.sSurfaceFixedSize) {
                    getHolder().setFixedSize(width, height);
                }
                requestLayout();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // PLAYBACK_COMPLETED still counts as a playback state, so a later start() restarts the
            // player directly.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.d(TAG, "Error: " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // The error counts as handled only if the user's listener returns true; with no
            // listener the result is false.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnExtInfoListener mInfoListener = new IMediaPlayer.OnExtInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra, String ext) {
            // Listeners that accept the extra string get it, plain ones get the three-argument
            // call, and with no listener the result is false.
            if (mOnInfoListener instanceof IMediaPlayer.OnExtInfoListener) {
                return ((IMediaPlayer.OnExtInfoListener) mOnInfoListener).onInfo(mp, what, extra, ext);
            }
            return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
        }

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Three-argument events go through the extended form with a null string.
            return onInfo(mp, what, extra, null);
        }
    };

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The holder is kept so openVideo can hand it to players made later.
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // A new surface size or format may move the video's rectangle, so it is sent again.
            applyDisplayRange();
        }

        /**
         * The player plays on without a display only when it is kept.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                if (mKeepPlayer) {
                    mMediaPlayer.setDisplay(null);
                } else {
                    // release(true) also clears the target, so the source comes back only through
                    // resume(), which finds no player but the stored uri.
                    release(true);
                }
            }
        }
    };

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        // Stored here as well, so a later setVideoSurfaceHost can copy it onto a new shared
        // surface.
        mOnPreparedListener = l;
        if (shared() != null) shared().setOnPreparedListener(l);
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
        if (shared() != null) shared().setOnCompletionListener(l);
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
        if (shared() != null) shared().setOnErrorListener(l);
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
        if (shared() != null) shared().setOnInfoListener(l);
    }

    public void setGeneralListener(Object listener) {
        mGeneralListener = listener;
        // Unlike the four listeners above, it is also pushed onto an existing own player;
        // openVideo sets it on new ones.
        if (shared() != null) {
            shared().setGeneralListener(listener);
        } else if (mMediaPlayer != null) {
            mMediaPlayer.setGeneralListener(listener);
        }
    }

    public void start() {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.start();
            return;
        }
        // Before preparation only the target is set; onPrepared then calls start again.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.pause();
            return;
        }
        // Pausing a player that is not playing changes only the target.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     * Reopens the source after the player was released, else starts it.
     */
    public void resume() {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.resume();
        } else if (mMediaPlayer == null && mUri != null) {
            // The target is set first so onPrepared starts the reopened source.
            mTargetState = STATE_PLAYING;
            openVideo();
        } else {
            start();
        }
    }

    public void stopPlayback() {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.stopPlayback();
            return;
        }
        // stop is skipped while idle; after release(true) and clearing the uri, resume() has
        // nothing to reopen.
        if (mMediaPlayer != null && mCurrentState != STATE_IDLE) {
            mMediaPlayer.stop();
        }
        release(true);
        mUri = null;
    }

    public void seekTo(long msec) {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.seekTo(msec);
        } else if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // Replayed in onPrepared only when non-zero, so seekTo(0) before preparation leaves
            // nothing pending.
            mSeekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        VideoSurface shared = shared();
        if (shared != null) {
            return shared.isPlaying();
        }
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public boolean isInPlaybackState() {
        VideoSurface shared = shared();
        if (shared != null) {
            return shared.isInPlaybackState();
        }
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public long getDuration() {
        VideoSurface shared = shared();
        if (shared != null) {
            return shared.getDuration();
        }
        // -1 means the duration is unknown, while position and start time fall back to 0.
        return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
    }

    public long getCurrentPosition() {
        VideoSurface shared = shared();
        if (shared != null) {
            return shared.getCurrentPosition();
        }
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getStartTime() {
        VideoSurface shared = shared();
        if (shared != null) {
            return shared.getStartTime();
        }
        return isInPlaybackState() ? mMediaPlayer.getStartTime() : 0;
    }

    public void setVolume(float left, float right) {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.setVolume(left, right);
            return;
        }
        // Kept so openVideo can apply the volume to the next player.
        mVolumeLeft = left;
        mVolumeRight = right;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(left, right);
        }
    }

    /**
     * Applies where the player supports speed (IMediaPlayerExt).
     */
    /**
     * 0 when the player took the speed, -1 when it cannot change it.
     */
    public int setPlaySpeed(float speed) {
        VideoSurface shared = shared();
        if (shared != null) {
            return shared.setPlaySpeed(speed);
        } else if (mMediaPlayer instanceof IMediaPlayerExt) {
            return ((IMediaPlayerExt) mMediaPlayer).setSpeed(speed);
        }
        return -1;
    }

    public void setPlayType(int type) {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.setPlayType(type);
            return;
        }
        mPlayType = type;
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlayType(type);
        }
    }

    public void setVodServer(String name, int flag) {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.setVodServer(name, flag);
            return;
        }
        mVodServer = name;
        mVodFlag = flag;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVodServer(name, flag);
        }
    }

    public void setSameVideoSwitch(boolean on, int delay) {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.setSameVideoSwitch(on, delay);
            return;
        }
        mSameVideoSwitch = on;
        mSameVideoDelay = delay;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSameVideoSwitch(on, delay);
        }
    }

    /**
     * Not forwarded to a shared surface; it applies to this view's player and the next one
     * openVideo creates.
     */
    public void setUseSoftDecoder(boolean soft) {
        mUseSoftDecoder = soft;
        if (mMediaPlayer != null) {
            mMediaPlayer.setUseSoftDecoder(soft);
        }
    }

    public void setProp(int op, String value) {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.setProp(op, value);
        } else if (mMediaPlayer != null) {
            mMediaPlayer.setProp(op, value);
        } else {
            // Applied and cleared by the next openVideo.
            mPendingProps.put(op, value);
        }
    }

    public String getProp(int op) {
        VideoSurface shared = shared();
        if (shared != null) {
            return shared.getProp(op);
        }
        return mMediaPlayer != null ? mMediaPlayer.getProp(op) : null;
    }

    public List<Integer> getAudioTracks() {
        VideoSurface shared = shared();
        if (shared != null) {
            return shared.getAudioTracks();
        }
        // An empty list, not null, when no player exists.
        return mMediaPlayer != null ? mMediaPlayer.getAudioTracks() : new ArrayList<Integer>();
    }

    public void setAudioTrack(int index) {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.setAudioTrack(index);
        } else if (mMediaPlayer != null) {
            mMediaPlayer.setAudioTrack(index);
        }
    }

    /**
     * Options: "player" names the engine MediaPlayerFactory creates for the next source;
     * "releaseAsync" = "true" releases the player on a worker thread.
     */
    public void setOption(String key, String value) {
        VideoSurface shared = shared();
        if (shared != null) {
            // Options take effect at the next openVideo or release of whichever view holds them.
            shared.setOption(key, value);
        } else {
            mOptions.put(key, value);
        }
    }

    public void setVideoPlayStrategy(int strategy) {
        // Takes effect at the next setVideoSurfaceHost call.
        mVideoPlayStrategy = strategy;
    }

    /**
     * Kept for the channel being played (0 SD, 1 HD ...).
     */
    public void setVideoDefinition(int definition) {
        mVideoDefinition = definition;
    }

    public int getDefinition() {
        return mVideoDefinition;
    }

    /**
     * Keeps the player object between sources and while the surface is away: it is reset instead
     * of released.
     */
    public void setKeepPlayer(boolean keep) {
        mKeepPlayer = keep;
    }

    public void setScaleType(int scaleType) {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.setScaleType(scaleType);
            return;
        }
        mScaleType = scaleType;
        // onMeasure reads the new scale type.
        requestLayout();
    }

    /**
     * The video's area on screen (left, top, right, bottom); null follows this view.
     */
    public void setVideoBounds(Rect bounds) {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.setVideoBounds(bounds);
            return;
        }
        mVideoBounds = bounds;
        applyDisplayRange();
    }

    /**
     * Moves the video's area by (left, top) and grows it by (right, bottom) pixels.
     */
    public void setVideoBoundsOffset(Rect offset) {
        VideoSurface shared = shared();
        if (shared != null) {
            shared.setVideoBoundsOffset(offset);
            return;
        }
        mVideoBoundsOffset = offset;
        applyDisplayRange();
    }

    /**
     * Sends the player the video's rectangle in window coordinates: the given bounds or this
     * view's location and size, then shifted and grown by the offset. E.g. a view at (100, 50) of
     * 640x360 with offset (10, 0, -20, 0) gives x 110, y 50, w 620, h 360; a rectangle with no
     * width or height is not sent.
     */
    private void applyDisplayRange() {
        if (mMediaPlayer == null) {
            return;
        }
        Rect r;
        if (mVideoBounds != null) {
            r = new Rect(mVideoBounds);
        } else {
            int[] loc = new int[2];
            getLocationInWindow(loc);
            r = new Rect(loc[0], loc[1], loc[0] + getWidth(), loc[1] + getHeight());
        }
        int x = r.left, y = r.top, w = r.width(), h = r.height();
        if (mVideoBoundsOffset != null) {
            x += mVideoBoundsOffset.left;
            y += mVideoBoundsOffset.top;
            w += mVideoBoundsOffset.right;
            h += mVideoBoundsOffset.bottom;
        }
        if (w > 0 && h > 0) {
            mMediaPlayer.setDisplayRange(x, y, w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a changed position or size needs a new display range.
        if (changed) {
            applyDisplayRange();
        }
    }

    /**
     * Size for a desired size under a measure spec, as the platform VideoView resolves it.
     */
    public int resolveAdjustedSize(int desiredSize, int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                // E.g. a desired 1280 under AT_MOST 960 gives 960; EXACTLY always gives the spec
                // size.
                return desiredSize;
            case MeasureSpec.AT_MOST:
                return Math.min(desiredSize, specSize);
            default:
                return specSize;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize gives the spec size for AT_MOST and EXACTLY, and the video size only when
        // UNSPECIFIED.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        int aspectW = 0, aspectH = 0;
        // SCALE_FILL leaves the aspect at 0, so the measured size stays as given.
        if (mScaleType == SCALE_16_9) {
            aspectW = 16;
            aspectH = 9;
        } else if (mScaleType == SCALE_4_3) {
            aspectW = 4;
            aspectH = 3;
        } else if (mScaleType == SCALE_ORIGINAL) {
            aspectW = mVideoWidth;
            aspectH = mVideoHeight;
        }
        // Shrinks one side to fit the aspect inside the box: for 1920x1200 at 16:9, 16*1200
        // exceeds 1920*9, so height becomes 1920*9/16 = 1080; with SCALE_ORIGINAL and no known
        // size nothing changes.
        if (aspectW > 0 && aspectH > 0 && width > 0 && height > 0) {
            if (aspectW * height > width * aspectH) {
                height = width * aspectH / aspectW;
            } else if (aspectW * height < width * aspectH) {
                width = height * aspectW / aspectH;
            }
        }
        setMeasuredDimension(width, height);
    }
}
