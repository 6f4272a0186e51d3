package com.melsadex.join.homed.stb.otto;

/**
 * A payment finished (the result comes from the server).
 */
public class OttoPayResultMessage {
    public String message;
}
