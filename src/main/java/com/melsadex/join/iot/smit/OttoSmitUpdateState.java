/*
 * Holds one upgrade report from SmitDeviceUtils.onSmitUpgradeStatus: a phase from the UPGRADE_
 * constants, a status value and a numeric error code.
 */
package com.melsadex.join.iot.smit;

public class OttoSmitUpdateState {
    public final static int UPGRADE_READY = 1;
    public final static int UPGRADE_PROGRESS = 2;
    public final static int UPGRADE_RESULT = 3;

    public OttoSmitUpdateState(int state, int status, long errcode) {
        this.state = state;
        this.status = status;
        this.errcode = errcode;
    }
    public int state; // OttoSmitUpdateState.UPGRADE_XXX
    public int status;
    public long errcode; // 错误码
}
