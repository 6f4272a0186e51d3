package com.melsadex.join.topway.homed.live.otto;

/**
 * The DVB player's ECM (descrambling) state changed.
 */
public class OttoLiveEcmInfo {
    public final int ecmDvbState;

    public OttoLiveEcmInfo(int ecmDvbState) {
        this.ecmDvbState = ecmDvbState;
    }
}
