/*
 * Keeps a token together with a period and a timestamp, and is Serializable so it can be written
 * out as one object. The timestamp setter returns this so it can be chained, while the other
 * setters return nothing.
 */
package com.ixrerix.dvblive.login.entity;

import java.io.Serializable;

/**
 * 用户信息Token及更新时间
 */
public class UserAuthInfo implements Serializable {

    private String token;
    /**
     * Defaults to 0 until set, and this class fixes no unit for it.
     */
    private int period;
    private long timestamp;

    public int getPeriod() {
        return period;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public UserAuthInfo setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return new StringBuffer("UserAuthInfo{")
                .append("token='").append(token).append('\'')
                .append(", period=").append(period)
                .append(", timestamp=").append(timestamp)
                .append('}').toString();
    }
}
