/*
 * Holds the string parameters for a content request: playbill, time range, content id, access
 * token, play type, user, session and province. Instances are built either empty and then filled
 * through setters, or with the three-argument constructor that sets only the content, token and
 * play type. No value is parsed or checked. startTime and endTime stay strings exactly as they
 * were set.
 */
package com.ixrerix.dvblive.player.entity;

/**
 * @Package com.ixrerix.dvblive.player.entity
 */
public class ExtraInfo {
    /**
     * 节目单id
     */
    private String playbillId;

    /**
     * 开始回看时间
     */
    private String startTime;

    /**
     * 结束回看时间
     */
    private String endTime;

    /**
     * 内容id
     */
    private String contentId;

    /**
     * 内容鉴权
     */
    private String accessToken;

    /**
     * 回放类型
     */
    private String playType;

    /**
     * These four fields have no constructor parameter. They are set only through their setters and
     * otherwise stay null.
     */
    private String accessUserId;

    private String sessionId;

    private String provinceCode;

    private String provinceName;

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessUserId() {
        return accessUserId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getPlayType() {
        return playType;
    }

    public String getPlaybillId() {
        return playbillId;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccessUserId(final String accessUserId) {
        this.accessUserId = accessUserId;
    }

    public void setContentId(final String contentId) {
        this.contentId = contentId;
    }

    public void setEndTime(final String endTime) {
        this.endTime = endTime;
    }

    public void setPlayType(final String playType) {
        this.playType = playType;
    }

    public void setPlaybillId(final String playbillId) {
        this.playbillId = playbillId;
    }

    public void setProvinceCode(final String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public void setProvinceName(final String provinceName) {
        this.provinceName = provinceName;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStartTime(final String startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        // Prints eight of the ten fields; provinceCode and provinceName are left out. String
        // concatenation turns null fields into the text null, so an empty instance prints every
        // field as 'null'.
        return "ExtraInfo{" +
               "playbillId='" + playbillId + '\'' +
               ", startTime='" + startTime + '\'' +
               ", endTime='" + endTime + '\'' +
               ", contentId='" + contentId + '\'' +
               ", accessToken='" + accessToken + '\'' +
               ", playType='" + playType + '\'' +
               ", accessUserId='" + accessUserId + '\'' +
               ", sessionId='" + sessionId + '\'' +
               '}';
    }

    /**
     * Leaves every field null. Callers fill them one by one with the setters.
     */
    public ExtraInfo() {}

    /**
     * Sets only these three fields; the other seven stay null. For example, new ExtraInfo("c1",
     * "t1", "p") returns null from getPlaybillId and getStartTime until they are set.
     */
    public ExtraInfo(final String contentId, final String accessToken, final String playType) {
        this.contentId = contentId;
        this.accessToken = accessToken;
        this.playType = playType;
    }
}
