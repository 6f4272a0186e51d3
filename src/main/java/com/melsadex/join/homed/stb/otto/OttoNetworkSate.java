package com.melsadex.join.homed.stb.otto;

/**
 * Network state, posted on each change (StbApp.netState holds the last one). type is the
 * ConnectivityManager type (9 ethernet), -1 when disconnected; the times are elapsedRealtime.
 */
public class OttoNetworkSate {
    public boolean connected;
    public int type = -1;
    public long connectTime;
    public long disconnectTime;
    /**
     * The network device the state comes from (a USB dongle name), null for the box itself.
     */
    public String device;
}
