/*
 * Records a site's URL, name and app id under code "0132" and sends them on commit. The builder is
 * static and shared, and each constructor replaces it.
 */
package com.melsadex.info;

public class InfoWebsite {
	final static String TAG = "[iPanelICLibrary]" + InfoWebsite.class.getSimpleName();
	static TrackMessage.Builder mBuilder = null;
	public InfoWebsite() {
		mBuilder = TrackMessage.build("0132");
	}

	public void reportUrl(String url) {
		mBuilder.add("U", url);
	}

	public void reportName(String name) {
		mBuilder.add("N", name);
	}

	public void reportApp_id(String appId) {
		mBuilder.add("ID", appId);
	}

	public void reportOtherData(String key, String val) {
		mBuilder.add(key, val);
	}
	public void commit() {
		mBuilder.send();
	}
}
