/*
 * Collects set-top-box details into a builder made directly with code "0000" and delimiter "#&#"
 * rather than through TrackMessage.build, and commit sends it. The builder is static, so
 * constructing a new InfoSTB replaces it for every existing instance.
 */
package com.melsadex.info;

public class InfoSTB {

	static final String TAG = "[iPanelICLibrary]" + InfoSTB.class.getSimpleName();
	
	static TrackMessage.Builder mBuilder;
	
	public InfoSTB() {
		mBuilder = new TrackMessage.Builder("0000", "#&#", "", "", "");
	}
	
	/**
	 * Every named report method here passes the same empty key and differs only in its parameter,
	 * so nothing in the call labels the value. The order of calls is all that tells stb apart from
	 * model, region, mac and the rest.
	 */
	public void reportStb(String stb) {
		mBuilder.add("",  stb);
	}
	
	public void reportstb_model(String stb_model) {
		mBuilder.add("",  stb_model);
	}
	
	public void reportstb_region(String stb_region) {
		mBuilder.add("",  stb_region);
	}
	
	public void reportmac(String mac) {
		mBuilder.add("",  mac);
	}
	
	public void reportip(String ip) {
		mBuilder.add("",  ip);
	}

	public void reportmask(String mask) {
		mBuilder.add("",  mask);
	}
	
	public void reportgateway(String gateway) {
		mBuilder.add("",  gateway);
	}
	
	public void reportdns_1(String dns_1) {
		mBuilder.add("",  dns_1);
	}
	
	public void reportdns_2(String dns_2) {
		mBuilder.add("",  dns_2);
	}
	
	public void reportUserID(String UserID) {
		mBuilder.add("",  UserID);
	}
	
	public void reportchiip_model(String chiip_model) {
		mBuilder.add("",  chiip_model);
	}
	
	public void reporthardware_ver(String hardware_ver) {
		mBuilder.add("",  hardware_ver);
	}
	
	public void reportsoftware_ver(String software_ver) {
		mBuilder.add("",  software_ver);
	}
	
	public void reportsoftware_time(String software_time) {
		mBuilder.add("",  software_time);
	}
	
	public void reportWIFI_MAC(String WIFI_MAC) {
		mBuilder.add("",  WIFI_MAC);
	}

	public void reportram(String ram) {
		mBuilder.add("",  ram);
	}
	
	public void reportflash(String flash) {
		mBuilder.add("",  flash);
	}
	
	public void reporthdmi(String hdmi) {
		mBuilder.add("",  hdmi);
	}
	
	public void reportvideo(String video) {
		mBuilder.add("",  video);
	}

	/**
	 *用于其他字段用户自定义
	 * @param key
	 * @param val
	 */
	public void reportOtherData(String key, String val) {
		// The only method in this class that supplies its own key.
		mBuilder.add(key, val);
	}
	
	public void commit() {
		// Sends whatever the current shared builder has collected, including fields added through
		// other instances.
		mBuilder.send();
	}
	
}
