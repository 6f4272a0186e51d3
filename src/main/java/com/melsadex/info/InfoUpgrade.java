/*
 * Records one app upgrade under code "0183". Each report method adds one string field to the
 * static builder, which every InfoUpgrade shares and each constructor replaces, and commit sends
 * it. Values are passed exactly as given, with no checks or conversion.
 */
package com.melsadex.info;

public class InfoUpgrade {
	final static String TAG = "[iPanelICLibrary]" + InfoUpgrade.class.getSimpleName();
	static TrackMessage.Builder mBuilder = null;
	public InfoUpgrade() {
		mBuilder = TrackMessage.build("0183");
	}
	
	public void reportAppName(String appName) {
		mBuilder.add("AN", appName);
	}
	
	public void reportAppPackage(String appPackage) {
		mBuilder.add("AP", appPackage);
	}
	
	
	public void reportAppVersioon(String appVersion) {
		mBuilder.add("AV", appVersion);
	}
	
	public void reportLasrModifyTime(String lastModifyTime) {
		mBuilder.add("LMD", lastModifyTime);
	}
	
	public void reportStartTime(String startTime) {
		mBuilder.add("ST", startTime);
	}
	
	public void reportUpdateStatus(String updateStatus) {
		mBuilder.add("US", updateStatus);
	}
	
	public void reportUpdateAmount(String updateAmount) {
		mBuilder.add("UA", updateAmount);
	}
	
	public void reportOtherData(String key, String val) {
		mBuilder.add(key, val);
	}
	public void commit() {
		mBuilder.send();
	}
}
