package com.melsadex.join.homed.stb.otto;

/**
 * Levels (dB) of the audio played and of the microphone.
 */
public class OttoAudioState {
    public double playDb;
    public double micDb;
}
