/*
 * Request body holding a partner code, a millisecond timestamp as text and a version code. Each
 * setter returns this, so the body is built in one chain. There are no getters, so toString is the
 * only method here that reads the fields.
 */
package com.ixrerix.dvblive.login.entity;

public class UserAuthRequestBody {
    /**
     * 合作方编码
     */
    private String partnerCode;

    /**
     * 当前毫秒数
     */
    private String timestamp;

    /**
     * 版本号
     */
    private String versionCode;

    public UserAuthRequestBody setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
        return this;
    }

    /**
     * Takes text, so the caller turns the current milliseconds into a string first.
     */
    public UserAuthRequestBody setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public UserAuthRequestBody setVersionCode(String versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    @Override
    public String toString() {
        return new StringBuffer("UserAuthRequestBody{")
                .append("partnerCode='")
                .append(partnerCode).append('\'')
                .append(", timestamp='").append(timestamp).append('\'')
                .append(", versionCode='").append(versionCode).append('\'')
                .append('}')
                .toString();
    }
}
