/*
 * Builds event "0301" only from caller key/value pairs added through reportOtherData, and commit
 * sends it; the builder is static and shared by every instance.
 */
package com.melsadex.info;

public class InfoPower {

	static final String TAG = "[iPanelICLibrary]" + InfoPower.class.getSimpleName();

	static TrackMessage.Builder mBuilder;
	
	public InfoPower() {
		mBuilder = TrackMessage.build("0301");
	}
	
	/**
	 *用于其他字段用户自定义
	 * @param key
	 * @param val
	 */
	public void reportOtherData(String key, String val) {
		mBuilder.add(key, val);
	}
	
	public void commit() {
		mBuilder.send();
	}
	
}
