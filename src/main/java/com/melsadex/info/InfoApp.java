/*
 * Builds and sends one application tracking message through a static TrackMessage builder that
 * each constructor replaces. reportApp_id and reportName also store their arguments in the static
 * fields app_id and app_name, which keep the last reported values across instances even if the
 * message is never committed.
 */
package com.melsadex.info;

import android.util.Log;

//0130 APP
public class InfoApp {

    static final String TAG = "[iPanelICLibrary]"
	    + InfoApp.class.getSimpleName(); // 建议用此方式写TAG
    /**
     * Public statics that other code can read; null until the first reportApp_id or reportName
     * call.
     */
    public static String app_id, app_name;
    static TrackMessage.Builder mBuilder;

    public InfoApp() {
	mBuilder = TrackMessage.build("0130");
    }

    public void commit() {
	mBuilder.send();
    }

    public void reportApp_id(String app_id) {
	mBuilder.add("ID", app_id);
	InfoApp.app_id = app_id;
    }

    public void reportName(String name) {
	Log.d(TAG, "TrackMessage.lastServiceName=" + name);
	mBuilder.add("N", name);
	InfoApp.app_name = name;
    }

    public void reportUrl(String url) {
	mBuilder.add("U", url);
    }

    // 应用场景
    public void reportApp_scene(int scene) {
	mBuilder.add("SC", scene);
    }

    public void reportInput(String input) {
	mBuilder.add("I", input);
    }

    public void reportParameter(String parameter) {
	mBuilder.add("PA", parameter);
    }

    public void reportAction(int action) {
	mBuilder.add("A", action);
    }

    // 应用后台运行模式
    public void reportMode(int status) {
	mBuilder.add("M", status);
    }

    public void reportPortalType(int portal_type) {
	mBuilder.add("PT", portal_type);
    }

    public void reportPackageName(String packageName) {
	mBuilder.add("PN", packageName);
    }

    // 应用名 英文
    public void reportAppName(String AppName) {
	// Uses key AN, separate from reportName's N, so both can appear in one message.
	mBuilder.add("AN", AppName);
    }

    public void reportOtherData(String key, String val) {
	mBuilder.add(key, val);
    }
}
