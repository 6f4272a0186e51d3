/*
 * Carries eight string values (channel, mac, partner code, sign, sn, timestamps, token and user
 * id) through plain getters and setters, with no checks or derived values.
 */
package com.ixrerix.dvblive.player.entity;

/**
 * The class does not override toString, so printing an instance gives Object's class-name-and-hash
 * form, not its field values.
 */
public class DrmEntity {

    private String appChannel;

    private String mac;

    private String partnerCode;

    private String sign;

    private String sn;

    /**
     * Stored as a String, so this class never parses or formats the value. Whatever text the
     * caller sets is returned unchanged.
     */
    private String timestamps;

    private String token;

    private String userId;

    public String getAppChannel() {
        return appChannel;
    }

    public String getMac() {
        return mac;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public String getSign() {
        return sign;
    }

    public String getSn() {
        return sn;
    }

    public String getTimestamps() {
        return timestamps;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public void setAppChannel(final String appChannel) {
        this.appChannel = appChannel;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    public void setPartnerCode(final String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public void setSign(final String sign) {
        this.sign = sign;
    }

    public void setSn(final String sn) {
        this.sn = sn;
    }

    public void setTimestamps(final String timestamps) {
        this.timestamps = timestamps;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }
}
