/*
 * Collects mail-message fields under event code "0151" in a static builder that each constructor
 * replaces. The report calls add keys and commit sends, so call commit last.
 */
package com.melsadex.info;

public class InfoMail
{
	static final String TAG = "[iPanelICLibrary]" + InfoMail.class.getSimpleName();
	static TrackMessage.Builder mBuilder;
	public InfoMail()
	{
		mBuilder = TrackMessage.build("0151");
	}
	
	public void commit() 
	{
		mBuilder.send();
	}
	
	public void reportMessageId(int id)
	{
		mBuilder.add("ID", id);
	}
	
	public void reportTitle(String title)
	{
		mBuilder.add("T", title);
	}

	public void reportFrom(String from) 
	{
		mBuilder.add("F", from);
	}

	public void reportContent(String content)
	{
		mBuilder.add("C", content);
	}
	
	public void reportLevel(int level)
	{
		mBuilder.add("L", level);
	}
	
	public void reportOtherData(String key, String val)
	{
		mBuilder.add(key, val);
	}
}
