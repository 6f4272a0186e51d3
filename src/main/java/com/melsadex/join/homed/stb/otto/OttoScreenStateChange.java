package com.melsadex.join.homed.stb.otto;

/**
 * The screen went on (state 1) or off (0).
 */
public class OttoScreenStateChange {
    public int state;

    public OttoScreenStateChange(int state) {
        this.state = state;
    }
}
