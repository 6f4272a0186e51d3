package com.melsadex.join.homed.stb.otto;

/**
 * A floating ad to show, from the files in folder.
 */
public class OttoFloatAd {
    public String folder;

    public OttoFloatAd folder(String folder) {
        this.folder = folder;
        return this;
    }
}
