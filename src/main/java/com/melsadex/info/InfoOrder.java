/*
 * Collects order fields under event code "0144". Each report call adds one key to a static builder
 * that every constructor replaces, and commit sends the message.
 */
package com.melsadex.info;

public class InfoOrder
{
	static final String TAG = "[iPanelICLibrary]" + InfoOrder.class.getSimpleName();
	
	public InfoOrder()
	{
		mBuilder = TrackMessage.build("0144");
	}
	static TrackMessage.Builder mBuilder;
	public void commit() 
	{
		mBuilder.send();
	}

	public void reportOrderType(String type)
	{
		mBuilder.add("OT", type);
	}
	
	public void reportResult(String  result)
	{
		mBuilder.add("R", result);
	}
	
	public void reportProgramId( String id)
	{
		mBuilder.add("PID", id);
	}
	
	public void reportPackageId( String id)
	{
		mBuilder.add("PI", id);
	}
	
	public void reportPackageMoney( String money)
	{
		mBuilder.add("PM", money);
	}
	
	public void reportPackageProvider( String money)
	{
		mBuilder.add("PP", money);
	}
	
	public void reportPackageStartTime( String time)
	{
		mBuilder.add("PST", time);
	}
	
	public void reportPackageEndTime( String time)
	{
		mBuilder.add("PET", time);
	}
	
	public void reportPackageName( String name)
	{
		mBuilder.add("PN", name);
	}
	
	/**
	 * reportType and reportPackageType both write the "PT" key.
	 */
	public void reportType(String type)
	{
		mBuilder.add("PT", type);
	}
	
	public void reportOrderId( String OI)
	{
		mBuilder.add("OI", OI);
	}
	
	public void reportorderFrom( String scene)
	{
		mBuilder.add("OF", scene);
	}
	
	public void reportPackageType(String  type)
	{
		mBuilder.add("PT", type);
	}
	
	public void reportColumnID( String columnId)
	{
		mBuilder.add("CI", columnId);
	}
	
	/**
	 * Adds any key the fixed methods do not cover.
	 */
	public void reportOtherData(String key,String val)
	{
		mBuilder.add(key, val);
	}

}
