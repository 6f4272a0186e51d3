package com.melsadex.join.homed.stb.otto;

/**
 * A message to show over live TV.
 */
public class OttoLiveOSDMessage {
    public String message;
}
