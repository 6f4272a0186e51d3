package com.melsadex.join.homed.stb.otto;

/**
 * The screen went on (state true) or off.
 */
public class OttoScreenStateChange {
    public boolean state;

    public OttoScreenStateChange(boolean state) {
        this.state = state;
    }
}
