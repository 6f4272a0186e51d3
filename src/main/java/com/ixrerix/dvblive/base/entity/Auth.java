/*
 * Serializable holder for a token string, a long timestamp and three int values, with plain
 * getters and setters and a readable string form.
 */
package com.ixrerix.dvblive.base.entity;

import java.io.Serializable;

public class Auth implements Serializable{

    /**
     * A fixed version id keeps Java serialization accepting stored instances across builds, as
     * long as the field changes stay compatible.
     */
    private static final long serialVersionUID = -7813698172379162490L;
    
    private int time;
    private int interval; 
    private int expire;
    /**
     * token字符串
     */
    private String token; 
    private long timestamp;


	public int getExpire() {
        return expire;
    }

    public int getInterval() {
        return interval;
    }

    public int getTime() {
        return time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token) {
        this.token = token;
    }

	/**
	 * Prints time, interval, expire and token; timestamp is not part of the text.
	 */
	@Override 
	public String toString() {
		return "Auth{" +
                "time=" + time +
                ", interval=" + interval +
                ", expire=" + expire +
                ", token='" + token + '\'' + 
                '}';
	}
}
