package com.melsadex.info;

import android.util.Log;

/**
 * 进程保活消息打点
 * 
 *
 */
public class InfoHeartBeat {
	
	/**
	 * 心跳打点封装
	 */
	static TrackMessage.Builder mBuilder;
	
	final static String TAG = "[iPanelICLibrary]" + InfoHeartBeat.class.getSimpleName();
	
	/**
	 * 构造方法
	 */
	public InfoHeartBeat(){
		mBuilder = TrackMessage.build("0701");
	}
	
	/**
	 * 发送消息到服务器
	 */
	public void commit(){
		mBuilder.send();
	}
	
	/**
	 * 上报服务标识
	 * @param service	服务标识，常用的服务有21代表JavaEPG服务(客户端DVB Stream)，22代表Http服务,1024代表系统日志
	 */
	public void reportService(int service){
		mBuilder.add("S", service);
	}
	
	/**
	 * 上报服务信息
	 * @param value
	 */
	public void reportId(String value){
		mBuilder.add("I", value);
	}
	/**
	 * 上报服务信息
	 * @param value
	 */
	public void reportId(long value){
		// Same "I" key as the String overload, but the long goes in as a number rather than text.
		mBuilder.add("I", value);
	}
	/**
	 * 上报系统信息(application表标)
	 * @param value
	 */
	public void reportId2(String value){
		mBuilder.add("I2", value);
	}
	
	/**
	 * 上报系统信息(appid)
	 * @param value
	 */
	public void reportId3(String value){
		mBuilder.add("I3", value);
	}
	
	/**
	 * 上报服务信息
	 * @param value
	 */
	public void reportPlayMode(String value){
		mBuilder.add("M", value);
		// Logs every call under TAG, unlike the other report methods.
		Log.d(TAG,"reportPlayMode");
	}
	
	
	/**
	 * 上报服务信息
	 * @param val
	 */
	public void reportPlayType(String val){
		mBuilder.add("T", val);
	}
	/**
	 * 上报服务信息
	 * @param val
	 */
	public void reportRate(String val){
		mBuilder.add("R", val);
	}
	
	/**
	 * 上报其他信息
	 * @param key	字段标识
	 * @param val	字段值
	 */
	public void reportOtherData(String key,String val){
		mBuilder.add(key, val);
	}
	
}
