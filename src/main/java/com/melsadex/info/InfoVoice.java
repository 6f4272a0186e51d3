/*
 * Sends a code "0811" record made only of arbitrary key/value pairs added by reportOther. The
 * builder is static, and each constructor replaces it.
 */
package com.melsadex.info;

public class InfoVoice {
	final static String TAG = "[iPanelICLibrary]" + InfoPage.class.getSimpleName();
	static TrackMessage.Builder mBuilder = null;
	
	public InfoVoice() {
		mBuilder = TrackMessage.build("0811");
	}
	
	public void commit() {
		mBuilder.send();
	}
	
	public void reportOther(String key, String value) {
		mBuilder.add(key, value);
	}

}
