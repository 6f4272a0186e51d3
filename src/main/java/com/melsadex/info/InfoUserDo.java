/*
 * Records one user action under code "0150": app id, scene, URL, target type, id and name, action,
 * and parameter. Each report method adds a string field to the static builder, which all instances
 * share and each constructor replaces. commit sends the record, and reportOtherData accepts any
 * key.
 */
package com.melsadex.info;

public class InfoUserDo {
	final static String TAG = "[iPanelICLibrary]" + InfoUserDo.class.getSimpleName();
	static TrackMessage.Builder mBuilder = null;
	public InfoUserDo() {
		mBuilder = TrackMessage.build("0150");
	}

	public void commit() {
		mBuilder.send();
	}
	
	public void reportAppId(String key) {
		mBuilder.add("AI", key);
	}
	
	public void reportScene(String key) {
		mBuilder.add("SC", key);
	}
	
	public void reportUrl(String key) {
		mBuilder.add("U", key);
	}
	
	public void reportTargetType(String key) {
		mBuilder.add("TT", key);
	}
	
	public void reportTargetId(String key) {
		mBuilder.add("ID", key);
	}
	
	public void reportTargetName(String key) {
		mBuilder.add("N", key);
	}
	
	public void reportAction(String key) {
		mBuilder.add("A", key);
	}
	
	public void reportParameter(String key) {
		mBuilder.add("PA", key);
	}
	
	public void reportOtherData(String key, String val) {
		mBuilder.add(key, val);
	}

	
}
