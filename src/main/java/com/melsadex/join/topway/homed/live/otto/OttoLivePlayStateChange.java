package com.melsadex.join.topway.homed.live.otto;

/**
 * The live play state changed (-1 live, 0 shift loading, 1 shift prepared, 2 shift playing).
 */
public class OttoLivePlayStateChange {
    public final int state;

    public OttoLivePlayStateChange(int state) {
        this.state = state;
    }
}
