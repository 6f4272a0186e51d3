package com.melsadex.join.homed.stb.otto;

/**
 * The cloud API finished a step of its start (type).
 */
public class OttoCloudInitEvent {
    public int type;

    public OttoCloudInitEvent(int type) {
        this.type = type;
    }
}
