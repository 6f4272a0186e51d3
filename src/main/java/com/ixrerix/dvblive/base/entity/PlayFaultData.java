/*
 * Exception subtype that doubles as a data record of nineteen fault-report fields, such as request
 * URL, status code, error code, stack text and response body. Each field has a plain getter and
 * setter. Only the body setter does more than assign: it caps the length of what it stores.
 */
package com.ixrerix.dvblive.base.entity;

public class PlayFaultData extends Exception {
	private String body;
	private String channelName;
	private String chnCode;
	private String contentId;
	private String deviceModel; 
	private String errorCode;
	private String hostIp;
	private String mac;
	private String message;
	private String partnerCode;
	private String pingbackType;
	private String stackInfo;
	/**
	 * statusCode and type are ints, so an unset value reads as 0 rather than null.
	 */
	private int statusCode;
	/**
	 * Kept as text, so no format or time zone is checked here.
	 */
	private String timestamp;
	private int type;
	private String uniqueDeviceId;
	private String url;
	private String uuid;
	private String version;

	public String getBody() {
		return this.body;
	}

	public String getChannelName() {
		return this.channelName;
	}

	public String getChnCode() {
		return this.chnCode;
	}

	public String getContentId() {
		return this.contentId;
	}

	public String getDeviceModel() {
		return this.deviceModel;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	public String getHostIp() {
		return this.hostIp;
	}

	public String getMac() {
		return this.mac;
	}

	/**
	 * Overrides Throwable.getMessage, so printing or logging this exception shows the field set by
	 * setMessage. Without a setMessage call it returns null, since no constructor passes a
	 * message.
	 */
	public String getMessage() {
		return this.message;
	}

	public String getPartnerCode() {
		return this.partnerCode;
	}

	public String getPingbackType() {
		return this.pingbackType;
	}

	public String getStackInfo() {
		return this.stackInfo;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	public int getType() {
		return this.type;
	}

	public String getUniqueDeviceId() {
		return this.uniqueDeviceId;
	}

	public String getUrl() {
		return this.url;
	}

	public String getUuid() {
		return this.uuid;
	}

	public String getVersion() {
		return this.version;
	}

	/**
	 * Keeps null, and bodies of up to 10240 characters, as given. Longer ones are cut to their
	 * first 10240 characters, e.g. a 15000-character body stores characters 0 to 10239.
	 */
	public void setBody(String body) {
		if ((body == null) || (body.length() <= 10240)) {
			this.body = body;
		} else {
			this.body = body.substring(0, 10240);
		}
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setChnCode(String chnCode) {
		this.chnCode = chnCode;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPartnerCode(String partnerCode) {
		this.partnerCode = partnerCode;
	}

	public void setPingbackType(String pingbackType) {
		this.pingbackType = pingbackType;
	}

	public void setStackInfo(String stackInfo) {
		this.stackInfo = stackInfo;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUniqueDeviceId(String uniqueDeviceId) {
		this.uniqueDeviceId = uniqueDeviceId;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
