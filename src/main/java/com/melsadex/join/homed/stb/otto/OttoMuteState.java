package com.melsadex.join.homed.stb.otto;

/**
 * The mute state changed.
 */
public class OttoMuteState {
    public boolean mute;
}
