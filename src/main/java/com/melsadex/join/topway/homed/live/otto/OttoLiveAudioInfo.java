package com.melsadex.join.topway.homed.live.otto;

/**
 * The DVB player's audio state changed.
 */
public class OttoLiveAudioInfo {
    public final int audioDvbState;

    public OttoLiveAudioInfo(int audioDvbState) {
        this.audioDvbState = audioDvbState;
    }
}
