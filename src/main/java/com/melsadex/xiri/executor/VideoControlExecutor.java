package com.melsadex.xiri.executor;

/**
 * Playback control by voice; times are in seconds.
 */
public interface VideoControlExecutor {
    void playVideo();

    void pauseVideo();

    void closeVideo();

    void restartVideo();

    void fastForwardVideo(int seconds);

    void rewindVideo(int seconds);

    void seekVideo(int seconds);

    void changeToEpisode(int episode);

    void nextEpisode();

    void previousEpisode();
}
