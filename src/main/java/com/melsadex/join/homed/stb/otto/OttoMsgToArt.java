package com.melsadex.join.homed.stb.otto;

/**
 * A message for the ART plug-in container: its name and its content.
 */
public class OttoMsgToArt {
    public String name;
    public String message;
}
