package com.melsadex.join.homed.stb.otto;

/**
 * Data from a BLE device (scale, blood-pressure meter …) behind the dongle. dataType 1 marks
 * history data.
 */
public class OttoBleDeviceData {
    public String mac;
    public int type;
    public int status;
    public String clsName;
    public Object data;
    public int dataType;
}
