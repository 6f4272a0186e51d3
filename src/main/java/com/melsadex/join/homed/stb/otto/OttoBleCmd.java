package com.melsadex.join.homed.stb.otto;

/**
 * A command for the BLE device mac.
 */
public class OttoBleCmd {
    public String mac;
    public String cmd;
}
