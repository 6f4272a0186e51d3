/*
 * Requests and releases media audio focus through one shared instance, and tracks whether focus is
 * held. One listener serves both API paths. On Android O and later it is attached to a prebuilt
 * AudioFocusRequest; below O it is passed to the legacy calls. The held flag is set by request
 * results, by the listener and by abandonAudioFocus.
 */
package com.melsadex.join.homed.operator;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class AudioFocusHelper {
    private static final String TAG = "AudioFocusHelper";
    /**
     * Created by the first getInstance call. Only its AudioManager is kept, so the context passed
     * on later calls is ignored.
     */
    private static AudioFocusHelper sMe;
    private boolean hasAudioFocus = false;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    private AudioFocusHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Any focus change other than these four cases leaves the flag as it was.
        audioFocusChangeListener = focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "获得音频焦点");
                    hasAudioFocus = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "永久失去音频焦点");
                    hasAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "暂时失去音频焦点");
                    hasAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "暂时失去音频焦点，可以降低音量");
                    hasAudioFocus = false;
                    break;

            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Delayed gain is accepted, so a request can return AUDIOFOCUS_REQUEST_DELAYED. In
            // that case requestAudioFocus reports false until the listener later receives
            // AUDIOFOCUS_GAIN.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build();
        }
    }

    public static synchronized AudioFocusHelper getInstance(Context context) {
        if (sMe == null) {
            synchronized (AudioFocusHelper.class) {
                if (sMe == null) {
                    sMe = new AudioFocusHelper(context);
                }
            }
        }
        return sMe;
    }

    public boolean requestAudioFocus() {
        try {
            int res;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                res = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                res = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            Log.d(TAG, "requestAudioFocus result:" + res);
            hasAudioFocus = res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Throwable e) {
            // On an exception the flag keeps its previous value, and that value is what gets
            // returned.
            Log.e(TAG, "requestAudioFocus error", e);
        }
        return hasAudioFocus;
    }

    public void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        // The flag is cleared unconditionally, whatever the abandon call returned.
        hasAudioFocus = false;
    }

    public boolean hasAudioFocus() {
        return hasAudioFocus;
    }
}
