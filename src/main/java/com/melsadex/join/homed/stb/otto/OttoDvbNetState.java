package com.melsadex.join.homed.stb.otto;

/**
 * The DVB network (tuner signal) changed: type of network, state 1 locked, 0 lost.
 */
public class OttoDvbNetState {
    public int type;
    public int state;
}
