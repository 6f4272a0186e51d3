package com.melsadex.join.homed.stb.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The background audio of a focused poster (its "audiourl"): played after a short delay, so that
 * moving over posters does not start each one, and stopped when the focus or the page goes.
 */
public class BgAudioManager {
    static final String TAG = BgAudioManager.class.getSimpleName();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static String pending;
    private static final Runnable start = new Runnable() {
        @Override
        public void run() {
            play(pending);
        }
    };

    public static void schedule(String url, long delayMs) {
        stop();
        pending = url;
        handler.postDelayed(start, delayMs);
    }

    public static void stop() {
        handler.removeCallbacks(start);
        pending = null;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
    }

    static void play(String url) {
        if (url == null) return;
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(url);
            mp.setOnPreparedListener(MediaPlayer::start);
            mp.setOnCompletionListener(p -> stop());
            mp.prepareAsync();
            player = mp;
        } catch (Exception e) {
            Log.w(TAG, "play " + url + " " + e);
        }
    }
}
