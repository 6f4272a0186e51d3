package com.melsadex.join.topway.homed.live.otto;

/**
 * The time-shift of the playing channel could not be loaded.
 */
public class OttoTimeShiftLoadingError {
    public final String errorMsg;

    public OttoTimeShiftLoadingError(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
