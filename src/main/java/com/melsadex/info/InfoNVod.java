/*
 * Collects on-demand playback fields under event code "0107" in a static builder that each
 * constructor replaces. Report calls add keys, and commit sends the message.
 */
package com.melsadex.info;

public class InfoNVod
{
	static final String TAG = "[iPanelICLibrary]" + InfoNVod.class.getSimpleName();
	public InfoNVod()
	{
		mBuilder = TrackMessage.build("0107");
	}
	static TrackMessage.Builder mBuilder;
	/**
	 * Writes the fixed value "demand" under "P", the key reportProtocol also uses.
	 */
	public void reportPlayType() {
		mBuilder.add("P", "demand");
	}
	public void reportProtocol(String  protrol) {
		mBuilder.add("P", protrol);    
	}
	public void reportProgram_id( int id) {
		mBuilder.add("ID", id);    
	}
	public void reportStart_time( String  startTime) {
		mBuilder.add("ST", startTime);    
	}
	public void reportEnd_time(String  endTime) {
		mBuilder.add("ET", endTime);  
	}
	public void reportPayment_amount( String  amount) {
		mBuilder.add("PA", amount);  
	}
	public void reportPayment_method( String  method) {
		mBuilder.add("PM", method);  
	}
	public void reportOtherData(String key,String val)
	{
	   mBuilder.add(key, val);
	}
	

	public void commit() 
	{
		mBuilder.send();
	}
}
