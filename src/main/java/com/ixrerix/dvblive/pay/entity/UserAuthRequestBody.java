/*
 * Builds a request body from three String fields whose setters return this, so calls chain, as in
 * setPartnerCode(p).setTimestamp(t).setVersionCode(v).
 */
package com.ixrerix.dvblive.pay.entity;

public class UserAuthRequestBody {


    private String partnerCode;
    private String timestamp;
    private String versionCode;

    /**
     * Returns this instead of void, which is what lets the calls chain.
     */
    public UserAuthRequestBody setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
        return this;
    }

    public UserAuthRequestBody setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public UserAuthRequestBody setVersionCode(String versionCode) {
        this.versionCode = versionCode;
        return this;
    }
}
