/*
 * Collects network-settings fields under event code "0201". Each report call adds one key to a
 * static builder that every constructor replaces, and commit sends it. The stored Context is kept
 * alongside the builder.
 */
package com.melsadex.info;

import android.content.Context;
import android.net.DhcpInfo;

public class InfoNetwork
{
	static final String TAG = "[iPanelICLibrary]" + InfoNetwork.class.getSimpleName();
	private Context context;
	static TrackMessage.Builder mBuilder;
	public InfoNetwork(Context mContext)
	{
		mBuilder = TrackMessage.build("0201");
		context = mContext;
	}
	
	public void reportAddressing_type(String type) {
		mBuilder.add("AT", type);
	}

	public void reportAddress( String ip) {
		mBuilder.add("A", ip);
	}

	public void reportMask(String mask) {
		mBuilder.add("M", mask);
	}
	
	public void reportGateway(String gateway) {
		mBuilder.add("G", gateway);
	}	

	public void reportDHCP(String dhcp) {
		mBuilder.add("D", dhcp);
	}

	public void reportDNS(String dns) {
		mBuilder.add("D1", dns);
	}
	public void reportDNS2(String dns2) {
		mBuilder.add("D2", dns2);
	}

	public void reportNetError() {
		
	}
	
	public static DhcpInfo dhcpInfo;   
	private static String intToIP(int longIp)  
    {  
        StringBuffer sb = new StringBuffer("");  
        sb.append(String.valueOf(longIp>>>24));  
        sb.append(".");  
        sb.append(String.valueOf((longIp&0x00FFFFFF)>>>16));  
        sb.append(".");  
        sb.append(String.valueOf((longIp&0x0000FFFF)>>>8));  
        sb.append(".");  
        sb.append(String.valueOf(longIp&0x000000FF));  
        return sb.toString();  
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
