/*
 * Payload of a server clock reading; the seconds stay a string that a caller must parse before
 * use.
 */
package com.ixrerix.dvblive.base.entity;

/**
 * Server clock: epoch seconds as a string.
 */
public class ClockSync {

    private String second;

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    @Override
    public String toString() {
        return "ClockSync{second='" + second + "'}";
    }
}
