/*
 * Mutable result record filled while a request runs. It holds the body, status, error code and
 * message, description, exception, URL and one response header, plus flags for checksum failure,
 * JSON failure and disconnect state. The fetcher, the parser and the HTTP helpers all write into
 * the same instance, and callbacks receive it alongside the parsed value.
 */
package com.ixrerix.dvblive.base.net;

public class NetResponse {

	private String body;
	private String desc;
	private Exception exception;
	private int statusCode;
	private boolean checkSumError;
	private String errorCode;
	private String url;

	/**
	 * 是否主动关闭连接
	 */
	private boolean positiveDisconnect;

	/**
	 * 是否能关闭连接，默认为能关闭
	 */
	private boolean canDisconnect = true;
	
	/**
	 * nsp state 响应头
	 */
	private String nspStateHeader;
	
	/**
	 * 错误信息
	 */
	private String errorMsg;
	
	private boolean jsonParseError;
	
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isCheckSumError() {
		return checkSumError;
	}

	public void setCheckSumError(boolean checkSumError) {
		this.checkSumError = checkSumError;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * positiveDisconnect and canDisconnect use the instance lock, so a change made on one thread,
	 * such as cancelCall marking a disconnect, is seen by the thread running the request.
	 */
	public synchronized boolean isPositiveDisconnect() {
		return positiveDisconnect;
	}

	public synchronized void setPositiveDisconnect(boolean positiveDisconnect) {
		this.positiveDisconnect = positiveDisconnect;
	}

	public synchronized boolean isCanDisconnect() {
		return canDisconnect;
	}

	public synchronized void setCanDisconnect(boolean canDisconnect) {
		this.canDisconnect = canDisconnect;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getNspStateHeader() {
		return nspStateHeader;
	}

	public void setNspStateHeader(String nspStateHeader) {
		this.nspStateHeader = nspStateHeader;
	}

	/**
	 * nspStateHeader is printed under the label respHeader, and jsonParseError is not printed.
	 */
	@Override
	public String toString() {
		return "NetResponse{" + "body='" + body + '\'' + ", desc='" + desc + '\'' + ", exception=" + exception
				+ ", statusCode=" + statusCode + ", checkSumError=" + checkSumError + ", errorCode='" + errorCode
				+ '\'' + ", url='" + url + '\'' + ", positiveDisconnect=" + positiveDisconnect +", canDisconnect="+ canDisconnect
				+ ", errorMsg=" + errorMsg + ", respHeader=" + nspStateHeader
				+ '}';
	}

	public boolean isJsonParseError() {
		return jsonParseError;
	}

	public void setJsonParseError(boolean jsonParseError) {
		this.jsonParseError = jsonParseError;
	}
}
