package com.melsadex.join.homed.stb.otto;

/**
 * The vGate network device changed (from lastDevice to currentDevice), or its net or CA state.
 */
public class OttoVGateDeviceChange {
    public String lastDevice;
    public String currentDevice;
    public String netState;
    public int caState = -1;

    public OttoVGateDeviceChange(String currentDevice) {
        this.currentDevice = currentDevice;
    }

    public OttoVGateDeviceChange(String lastDevice, String currentDevice) {
        this.lastDevice = lastDevice;
        this.currentDevice = currentDevice;
    }

    public OttoVGateDeviceChange netState(String netState) {
        this.netState = netState;
        return this;
    }

    public OttoVGateDeviceChange caState(int caState) {
        this.caState = caState;
        return this;
    }
}
