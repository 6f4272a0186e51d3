package com.melsadex.join.topway.homed.live;

/**
 * Live play state shared by the activity, the station manager and the overlays.
 */
public class Constant {
    /**
     * The shift stream lags this many ms behind live; a seek closer to now counts as live.
     */
    public static final long VEDIO_DISTANCE_LIVE = 10 * 1000;
    /**
     * The shift data (window and events) has arrived.
     */
    public static boolean SHIFT_DATA_READY = false;
    /**
     * The count down before the shift play has ended.
     */
    public static boolean COUNT_DOWN_READY = false;
    /**
     * The playing channel comes from an IP source rather than DVB.
     */
    public static boolean IP_REROURCE = false;
    /**
     * The mode of the last startShiftPlayByMode (1: seek back from live).
     */
    public static int INTO_SHIFT_MODE = 0;
    /**
     * The EPG left the live player for another page.
     */
    public static boolean LOOSE_LIVE_PLAYER = false;
}
