package com.melsadex.join.homed.stb.otto;

/**
 * State of the USB dongle and of the devices behind it (remote control, other BT device,
 * earphone). rcType -1 unknown, 0 IR, 1 BT/IOT remote; the states are 0 off, 1 on.
 */
public class OttoDongleState {
    public int type;
    /**
     * USB vendor and product id of the dongle.
     */
    public int vid;
    public int pid;
    public int state;
    public int rcType = -1;
    public int rcState;
    public int rcBattery;
    public int rcCharge;
    public int otherState;
    public int earphoneState;
}
