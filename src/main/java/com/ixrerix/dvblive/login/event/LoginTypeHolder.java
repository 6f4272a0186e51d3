/*
 * Mutable box for a nullable login type, which LoginPingBack reads on each event.
 */
package com.ixrerix.dvblive.login.event;

public class LoginTypeHolder {
    private Integer type;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
