package com.melsadex.join.topway.homed.live.otto;

import android.net.telecast.FrequencyInfo;
import android.net.telecast.ProgramInfo;

/**
 * The stream info of the playing DVB program (its frequency and program).
 */
public class OttoLiveStreamInfo {
    public final FrequencyInfo frequencyInfo;
    public final ProgramInfo programInfo;

    public OttoLiveStreamInfo(FrequencyInfo frequencyInfo, ProgramInfo programInfo) {
        this.frequencyInfo = frequencyInfo;
        this.programInfo = programInfo;
    }
}
