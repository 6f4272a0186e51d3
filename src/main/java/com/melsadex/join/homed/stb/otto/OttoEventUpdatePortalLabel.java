package com.melsadex.join.homed.stb.otto;

/**
 * One column (labelId; null for all) changed on the server.
 */
public class OttoEventUpdatePortalLabel {
    public String labelId;
    public int state;
    public String info;
}
