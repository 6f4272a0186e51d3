/*
 * Gathers string fields about one user under code "0702" and sends them on commit. Every value
 * goes unchanged to the static builder. All instances share that builder and each new InfoUser
 * replaces it, so fields must be committed before another instance is made.
 */
package com.melsadex.info;

public class InfoUser {
	final static String TAG = "[iPanelICLibrary]" + InfoUser.class.getSimpleName();
	static TrackMessage.Builder mBuilder = null;
	public InfoUser() {
		mBuilder = TrackMessage.build("0702");
	}
	
	public void commit() {
		mBuilder.send();
	}
	
	public void reportUserId(String val) {
		mBuilder.add("ID", val);
	}
	
	public void reportUserName(String val) {
		mBuilder.add("N", val);
	}
	
	public void reportNickName(String val) {
		mBuilder.add("NN", val);
	}
	
	public void reportUserTel(String val) {
		mBuilder.add("T", val);
	}
	
	public void reportUserAge(String val) {
		mBuilder.add("AG", val);
	}
	
	public void reportUserBirth(String val) {
		mBuilder.add("B", val);
	}
	
	public void reportUserGender(String val) {
		mBuilder.add("G", val);
	}
	
	public void reportHomedId(String val) {
		mBuilder.add("H", val);
	}
	
	public void reportUserAddress(String val) {
		mBuilder.add("AD", val);
	}
	
	public void reportOtherData(String key,String val) {
		mBuilder.add(key, val);
	}

}
