/*
 * Holds the result, reply and reason strings of a device operation response.
 */
package com.melsadex.join.homed.stb.user.domain;

public class OperationDeviceState {

    public String result;
    public String reply;
    public String reason;

}
