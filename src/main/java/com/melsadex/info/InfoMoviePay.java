/*
 * Collects payment fields under event code "0803". Each report call adds one key to the shared
 * builder and commit sends the message. A new instance replaces the builder for all instances.
 */
package com.melsadex.info;

public class InfoMoviePay
{
	static final String TAG = "[iPanelICLibrary]" + InfoMoviePay.class.getSimpleName();
	
	public InfoMoviePay()
	{
		mBuilder = TrackMessage.build("0803");
	}
	
	/**
	 * Declared after the constructor but static, so it exists before any instance. It stays null
	 * until the first constructor assigns it, and each later constructor overwrites it.
	 */
	static TrackMessage.Builder mBuilder;

	 public void commit()
	{
		mBuilder.send();
	}
	
	public void reportEventTypeId(String id)
	{
		mBuilder.add("EID", id);
	}
	
	public void reportMovId(String id)
	{
		mBuilder.add("ID", id);
	}
	  
	public void reportMovAddetName(String name)
	{
		mBuilder.add("N", name);
	}
	
	public void reportConsumeDate(String date)
	{
		mBuilder.add("CSD", date);
	}
	
	public void reportConsumeAmount(String money)
	{
		mBuilder.add("CSA", money);
	}
	
	public void reportPackageProviderId(String id)
	{
		mBuilder.add("PVI", id);
	}
	
	public void reportProviderName(String name)
	{
		mBuilder.add("PVN", name);
	}
	
	public void reportUserName(String name)
	{
		mBuilder.add("UN", name);
	}
	
	public void reportFeeStartTime(String time)
	{
		mBuilder.add("FST", time);
	}
   
	public void reportFeeEndTime(String time)
	{
		mBuilder.add("FET", time);
	}
	
	public void reportMfName(String name)
	{
		mBuilder.add("MN", name);
	}
	
	public void reportLocalTime(String localTime)
	{
		mBuilder.add("LTE", localTime);
	}
	
	public void reportOther(String key,String value)
	{
		mBuilder.add(key, value);
	}
	
	
}
