package com.melsadex.join.homed.stb.audio;

import android.media.AudioTrack;

/**
 * PCM output of the voice features. By default an android.media.AudioTrack; the native audio
 * engine (MAudio) or the dongle's speaker put their own in through sFactory.
 */
public class AudioTrackProxy {

    public interface AudioTrackFactory {
        AudioTrackProxy create(int streamType, int sampleRateInHz, int channelConfig, int audioFormat,
                               int bufferSizeInBytes, int mode, String param);

        default AudioTrackProxy create(int streamType, int sampleRateInHz, int channelConfig, int audioFormat,
                                       int bufferSizeInBytes, int mode) {
            return create(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode, null);
        }
    }

    public static AudioTrackFactory sFactory = new AudioTrackFactory() {
        @Override
        public AudioTrackProxy create(int streamType, int sampleRateInHz, int channelConfig, int audioFormat,
                                      int bufferSizeInBytes, int mode, String param) {
            return new AudioTrackProxy(new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat,
                    bufferSizeInBytes, mode));
        }
    };

    private final AudioTrack track;

    protected AudioTrackProxy() {
        track = null;
    }

    protected AudioTrackProxy(AudioTrack track) {
        this.track = track;
    }

    public void play() throws IllegalStateException {
        if (track != null) track.play();
    }

    public void stop() throws IllegalStateException {
        if (track != null) track.stop();
    }

    public void release() {
        if (track != null) track.release();
    }

    public void setVolume(float volume) {
        if (track != null) track.setVolume(volume);
    }

    public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        return track != null ? track.write(audioData, offsetInBytes, sizeInBytes) : sizeInBytes;
    }

    /**
     * The audio scene's volume factor (e.g. "0.8"); only engines with their own mixer use it.
     */
    public void setSceneVolumeScaleFactor(String factor) {
    }

    /**
     * Waits until what was written has played; only engines with their own clock use it.
     */
    public void waitForTime() {
    }
}
