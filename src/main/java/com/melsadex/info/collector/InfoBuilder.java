/*
 * Accumulates "<(key,val)>" pairs joined by "<&>" and sends them under one service type. For
 * example, add("A",1).add("B",null) gives "<(A,1)><&><(B,null)>". send does not clear the buffer,
 * so a second send repeats the earlier pairs.
 */
package com.melsadex.info.collector;

import android.util.Log;

public class InfoBuilder {
	StringBuffer buffer = new StringBuffer();
	final String serviceType;
	long time = System.currentTimeMillis();
	
	public InfoBuilder(String serviceType){
		this.serviceType = serviceType;
	}
	
	public InfoBuilder add(String key, Object val){
		if(buffer.length()>0)
			buffer.append("<&>");
		buffer.append("<("+key+","+val+")>");
		return this;
	}
	
	public void send(){
		Log.d(TAG, "send service "+buffer.toString());
		// The time is kept only for toString; reportCollectInfo stamps its own time.
		time = System.currentTimeMillis();
		CollectorManagerService.reportCollectInfo(serviceType, buffer.toString());
	}

	@Override
	public String toString() {
		return serviceType+"-"+String.valueOf(time)+":"+buffer;
	}
	
	private static final String TAG = "[Collector]InfoBuilder";
}
