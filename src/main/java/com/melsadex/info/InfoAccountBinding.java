/*
 * Collects account-binding fields into a TrackMessage builder under short keys and sends them on
 * commit. The builder is a static field that each constructor replaces, so every instance shares
 * the newest one; fill and commit one message before creating another.
 */
package com.melsadex.info;

//0123 绑定信息
public class InfoAccountBinding {
    static final String TAG = "[iPanelICLibrary]"
	    + InfoAccountBinding.class.getSimpleName(); // 建议用此方式写TAG
    static TrackMessage.Builder mBuilder;

    public InfoAccountBinding() {
	mBuilder = TrackMessage.build("0123");

    }

    public void commit() {
	mBuilder.send();
    }

    public void reportAccountType(String acctype) {
	mBuilder.add("T", acctype);
    }

    public void reportAccountId(String account_id) {
	mBuilder.add("ID", account_id);
    }

    public void reportAppVer(String appver) {
	mBuilder.add("V", appver);
    }

    public void reportDeviceId(String device_Id) {
	mBuilder.add("D", device_Id);
    }

    public void reportAction(int action) {
	mBuilder.add("A", action);
    }

    public void reportOtherData(String key, String val) {
	mBuilder.add(key, val);
    }

}
