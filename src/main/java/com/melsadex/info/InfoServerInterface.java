/*
 * Reports a server request by adding a URL under "U" and an error code under "EC" to builder
 * "0812"; commit then sends it.
 */
package com.melsadex.info;

public class InfoServerInterface {

	private final String TAG = "[iPanelICLibrary] " + InfoServerInterface.class.getSimpleName();
    
    /**
     * Because the constructor is protected, only this package or subclasses can create an
     * instance.
     */
    protected InfoServerInterface() {
    	mBuilder = TrackMessage.build("0812");
    }
	
	static TrackMessage.Builder mBuilder;
		
	public void commit() {
		mBuilder.send();
	}
		
	/**
	 * 请求地址
	 * @param url
	 */
	public void reportUrl(String url) {
		mBuilder.add("U", url);
	}  	
   
	/**
	 * 错误码
	 * @param errorCode
	 */
	public void reportErrorCode(String errorCode) {
		mBuilder.add("EC", errorCode);
	}  
}
