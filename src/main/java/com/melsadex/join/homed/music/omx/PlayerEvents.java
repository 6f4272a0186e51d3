package com.melsadex.join.homed.music.omx;

/**
 * What OpenMXPlayer reports, on the main thread.
 */
public interface PlayerEvents {
    /**
     * Decoding has begun; duration is in microseconds (0 when the source does not tell).
     */
    void onStart(String mime, int sampleRate, int channels, long duration);

    void onPlay();

    void onPlayUpdate(int percent, long currentms, long totalms);

    /**
     * Played to the end, or stopped.
     */
    void onStop();

    void onError();
}
