/*
 * Builds and sends one loader tracking message. The constructor replaces the class-wide builder
 * with a new one for event code "0182", each report call adds a keyed field, and commit sends it.
 * Because mBuilder is static, creating another instance replaces the message for every instance,
 * and reporting before any instance exists uses a null builder.
 */
package com.melsadex.info;

public class InfoLoader
{
	static final String TAG = "[iPanelICLibrary]" + InfoLoader.class.getSimpleName();
	static TrackMessage.Builder mBuilder;
	public InfoLoader()
	{
		mBuilder = TrackMessage.build("0182");
	}
	
	public void reportType(String type) {
        mBuilder.add("T", type);
    }
	
	public void reportUpgrade_mode(int mode) {
        mBuilder.add("M", mode);
    }
	
	public void reportManufacturer_id(String id) {
        mBuilder.add("MI", id);
    }
	
	/**
	 * Int overload writing the same "MI" key.
	 */
	public void reportManufacturer_id(int id) {

        mBuilder.add("MI", id);
    }
	
	public void reportLoader_version(String version) {
        mBuilder.add("LV", version);
    }
	
	public void reportHW_version(String version) {
        mBuilder.add("HW", version);
    }
	
	public void reportSW_version(String version) {
        mBuilder.add("SW", version);
    }

    public void reportRec_code(int code) {
        mBuilder.add("RC", code);
    }
	
	public void reportParam(String param)
	{
		mBuilder.add("PA", param);
	}
	
	public void reportOtherData(String key, String val)
	{
		mBuilder.add(key, val);
	}
	
	public void commit() 
	{
		mBuilder.send();
	}

}
