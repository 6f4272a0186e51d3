/*
 * Mutable holder for one message string; the no-argument constructor leaves it null.
 */
package com.melsadex.join.homed.operator;

public class PulseMessage {
    public String msg;

    public PulseMessage(String msg) {
        this.msg = msg;
    }
    public PulseMessage() {

    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
