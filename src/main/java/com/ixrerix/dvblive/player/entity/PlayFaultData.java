/*
 * Collects the details of a playback fault: codes, host, request url and body, device and channel
 * data, and a stack string. It extends Exception, so the same object can be thrown and caught
 * after its setters have filled it. The only setter that changes its input is setBody, which
 * truncates long text. getMessage returns this class's own message field, not the one Throwable
 * keeps.
 */
package com.ixrerix.dvblive.player.entity;

public class PlayFaultData extends Exception {

    private String errorCode;

    private String hostIp;

    /**
     * statusCode and type are ints that read 0 until set. A 0 therefore cannot be told apart from
     * a value that was never provided.
     */
    private int statusCode;

    /**
     * Separate from Throwable's own detail message. Only the implicit no-argument constructor
     * exists, so Throwable's message stays null and this field is the only message source.
     */
    private String message;
    private String chnCode;
    private String contentId;
    private String url;
    private String body;
    private String pingbackType;
    private String version;
    private String uuid;
    private int type;
    private String mac;
    private String timestamp;
    private String partnerCode;
    private String deviceModel;
    private String channelName;
    private String stackInfo;

    public String getBody() {
        return body;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChnCode() {
        return chnCode;
    }

    public String getContentId() {
        return contentId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getHostIp() {
        return hostIp;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Returns the field set by setMessage, null if it was never set. Throwable's
     * getLocalizedMessage and toString call getMessage, so they report this value too.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public String getPingbackType() {
        return pingbackType;
    }

    public String getStackInfo() {
        return stackInfo;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUuid() {
        return uuid;
    }

    public String getVersion() {
        return version;
    }

    /**
     * A 15000-character body is stored as its first 10240 characters. A body of exactly 10240
     * characters, or any shorter one, is stored unchanged. The null check comes first because null
     * is stored as null without calling length().
     */
    public void setBody(String body) {
        // body is capped at 10240 characters
        if (body != null && body.length() > 10240) {
            // substring(0, 10240) keeps indices 0 through 10239, which is exactly 10240
            // characters.
            body = body.substring(0, 10240);
        }
        this.body = body;
    }

    public void setChannelName(final String channelName) {
        this.channelName = channelName;
    }

    public void setChnCode(final String chnCode) {
        this.chnCode = chnCode;
    }

    public void setContentId(final String contentId) {
        this.contentId = contentId;
    }

    public void setDeviceModel(final String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    public void setHostIp(final String hostIp) {
        this.hostIp = hostIp;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setPartnerCode(final String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public void setPingbackType(final String pingbackType) {
        this.pingbackType = pingbackType;
    }

    public void setStackInfo(final String stackInfo) {
        this.stackInfo = stackInfo;
    }

    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    public void setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public void setVersion(final String version) {
        this.version = version;
    }
}
