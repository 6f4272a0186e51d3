package com.melsadex.join.homed.operator;

/**
 * A message from the ART plug-in, posted on the Otto bus: its name (e.g. "art.name@DVB") and its
 * content, mostly a JSON text.
 */
public class ArtMessage {
    private final String name;
    private final String msg;

    public ArtMessage(String name, String msg) {
        this.name = name;
        this.msg = msg;
    }

    public String getName() {
        return name;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "ArtMessage{name=" + name + ", msg=" + msg + "}";
    }
}
