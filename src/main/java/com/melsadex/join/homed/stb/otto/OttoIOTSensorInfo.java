package com.melsadex.join.homed.stb.otto;

import org.json.JSONObject;

/**
 * Readings of the IOT sensors (temperature …), as reported.
 */
public class OttoIOTSensorInfo {
    public JSONObject data;

    public OttoIOTSensorInfo(JSONObject data) {
        this.data = data;
    }
}
