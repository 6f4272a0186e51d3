/*
 * Builds one registration tracking message through a static TrackMessage builder that each
 * constructor replaces; the report methods add fields under short keys, and commit sends them.
 */
package com.melsadex.info;

//0140 注册信息
public class InfoAppRegister {
    static final String TAG = "[iPanelICLibrary]"
	    + InfoAppRegister.class.getSimpleName(); // 建议用此方式写TAG
    static TrackMessage.Builder mBuilder;

    public InfoAppRegister() {
	mBuilder = TrackMessage.build("0140");

    }

    public void commit() {
	mBuilder.send();
    }

    public void reportLatitude(String Latitude) {
	mBuilder.add("LA", Latitude);
    }

    public void reportLongitude(int Longitude) {
	// Longitude arrives as an int while reportLatitude takes a String; each is passed to the
	// builder as given.
	mBuilder.add("LO", Longitude);
    }

    public void reportPromotionCode(String Code) {
	mBuilder.add("C", Code);
    }

    public void reportMobilePhone(String MobilePhone) {
	mBuilder.add("M", MobilePhone);
    }

    public void reportNickName(String NickName) {
	mBuilder.add("N", NickName);
    }

    public void reportGuestId(String GuestId) {
	mBuilder.add("GID", GuestId);
    }

    public void reportOtherData(String key, String val) {
	mBuilder.add(key, val);
    }

}
