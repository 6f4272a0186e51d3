package com.melsadex.join.homed.stb.otto;

/**
 * State of HostActivity: 1 resumed, 2 created, 3 destroyed, 6 current page changed.
 */
public class OttoHostState {
    public int type;

    public OttoHostState(int type) {
        this.type = type;
    }
}
