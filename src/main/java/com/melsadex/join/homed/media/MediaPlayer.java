/*
 * Wraps one MProtocol created in the constructor. Its native callbacks go through post() onto a
 * main-looper Handler and reach the single registered listener. If construction failed, mProtocol
 * stays null: the control calls do nothing and the property getters return 0. release() also drops
 * messages still queued for the listener.
 */
package com.melsadex.join.homed.media;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

/**
 * The Homed player: the Java face of the native player behind MProtocol. Its messages (5202 prepared, 5203 error,
 * 5210 end, 5222 buffering ...) reach the listener on the main thread. Where the native library is not installed,
 * opening reports error 5203.
 */
public class MediaPlayer {
    static final String TAG = "HomedMediaPlayer";
    static final int MSG_ERROR = 5203;

    public interface OnPlayerMessageListener {
        void onMessage(int what, int extra, String message);
    }

    /**
     * Bound to the main looper whatever thread builds the player, so listener calls always run on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MProtocol mProtocol;
    private OnPlayerMessageListener mListener;
    /**
     * Holds the last value given to setSpeed, starting at 1. getSpeed returns this field, not a
     * value read back from the native side.
     */
    private int mSpeed = 1;

    public MediaPlayer() {
        try {
            // If this throws, mProtocol stays null, and every method below checks for that.
            mProtocol = new MProtocol(new MProtocol.Callback() {
                @Override
                public void notifyCallback(final int msg, final int ext1, int ext2, final String str) {
                    // ext2 is dropped; only msg, ext1 and str reach the listener.
                    post(msg, ext1, str);
                }
            });
        } catch (Throwable e) {
            // UnsatisfiedLinkError / ExceptionInInitializerError: no native player on this device.
            Log.w(TAG, "native player unavailable: " + e);
        }
    }

    /**
     * The listener is read when the runnable runs, not when it is posted. A listener set after
     * posting still gets queued messages, and a null listener drops them.
     */
    private void post(final int what, final int extra, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onMessage(what, extra, message);
                }
            }
        });
    }

    public void setOnPlayerMessageListener(OnPlayerMessageListener listener) {
        mListener = listener;
    }

    public void open(String url, Surface surface, int type) {
        if (mProtocol == null) {
            // The error is posted rather than delivered directly, so the listener receives it on
            // the main thread after open has returned.
            post(MSG_ERROR, -1, "no native player");
            return;
        }
        mProtocol.open(url, surface, type);
    }

    public void play() {
        if (mProtocol != null) {
            mProtocol.play();
        }
    }

    public void pause() {
        if (mProtocol != null) {
            mProtocol.pause();
        }
    }

    public void stop() {
        if (mProtocol != null) {
            mProtocol.stop();
        }
    }

    public void stop(int peer) {
        if (mProtocol != null) {
            mProtocol.stop(peer);
        }
    }

    public void seek(long position) {
        if (mProtocol != null) {
            mProtocol.seek(position);
        }
    }

    public void close() {
        if (mProtocol != null) {
            mProtocol.close();
        }
    }

    public void release() {
        if (mProtocol != null) {
            mProtocol.release();
        }
        // Passing null removes every pending runnable, so no message posted earlier reaches the
        // listener after release.
        mHandler.removeCallbacksAndMessages(null);
    }

    public int getSpeed() {
        return mSpeed;
    }

    public void setSpeed(int speed) {
        mSpeed = speed;
        if (mProtocol != null) {
            mProtocol.setSpeed(speed);
        }
    }

    /**
     * Returns 0 for every property when no native player exists, the same as an unknown value.
     */
    private long get(int prop) {
        return mProtocol != null ? mProtocol.getProperties(prop) : 0;
    }

    public long getDuration() {
        return get(MProtocol.MPLAYER_PROP_DURATION);
    }

    public long getCurrentPosition() {
        return get(MProtocol.MPLAYER_PROP_ELAPSED);
    }

    public long getPresentTime() {
        return get(MProtocol.MPLAYER_PROP_TSTV_PRESENTTIME);
    }

    public long getStartTime() {
        return get(MProtocol.MPLAYER_PROP_TSTV_STARTTIME);
    }

    public long getEndTime() {
        return get(MProtocol.MPLAYER_PROP_TSTV_ENDTIME);
    }
}
