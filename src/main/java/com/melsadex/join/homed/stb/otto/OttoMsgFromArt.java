package com.melsadex.join.homed.stb.otto;

/**
 * A message from the ART plug-in container: its name and its content.
 */
public class OttoMsgFromArt {
    public String name;
    public String message;
}
