/*
 * Builds one app-scene tracking message with scene, input and portal-type fields, using a static
 * TrackMessage builder that each constructor replaces; commit sends what was added.
 */
package com.melsadex.info;

//0125   应用运行场景
public class InfoAppScene {

    static final String TAG = "[iPanelICLibrary]"
	    + InfoAppScene.class.getSimpleName(); // 建议用此方式写TAG
    public static String app_id, app_name;
    static TrackMessage.Builder mBuilder;

    public InfoAppScene() {
	mBuilder = TrackMessage.build("0125");
    }

    public void commit() {
	mBuilder.send();
    }

    public void reportApp_scene(int scene) {
	mBuilder.add("SC", scene);
    }

    public void reportInput(String input) {
	mBuilder.add("I", input);
    }

    public void reportPortalType(int portal_type) {
	mBuilder.add("PT", portal_type);
    }

    public void reportOtherData(String key, String val) {
	mBuilder.add(key, val);
    }

}
