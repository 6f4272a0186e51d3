/*
 * Contract for the collector's configuration source: init(Context) runs first, then the other
 * methods supply identity values (user, card, STB, device, region), the report URL and the text of
 * heartbeat and full report messages. setMessageInfo replaces the pending message for a type id
 * with the latest one, and clearLastParam clears it; the getDefault methods give fallback strategy
 * and server addresses.
 */
package com.melsadex.info.collector.report;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

/**
 * 通过一些接口获取配置文件信息， 例如上报地址, userid , usertoken等
 * 如果该接口不能保证每次返回的结果都是正确的， 请做cache缓存。
 *
 */
public interface IConfig {
	
    /**
     * Interface fields are implicitly static final, so both properties are read once when the
     * interface is initialised; an unset property yields an empty string.
     */
    String hw = SystemProperties.get("ro.di.hw_version");
    String sw = SystemProperties.get("ro.di.sw_version");
	/**
	 * 从applicatoin中获取参数。
     */
	void init(Context context);

	/**
	 * 系统启动上报
	 */
	public void sendPowerOn();
	
	/**
	 *  重置用户ID
	 */
	public void setUserId(String userID);
	
	/**
	 * 返回userid地址.
	 * @return null 代表无信息.
	 */
	public String getUserId();
	/**
	 * 获取cardID
	 */
	void setUserCardId();
	public String getCardId();
	
	public String getStbId();
	
	/**
	 * 加载设备信息， 如地址信息。
	 */
	public void loadRegion(final Intent intent);
	/**
	 * 返回上报地址.
	 * @return null 代表无信息.
	 */
	public String getResUrl();
	
	/**
	 * 设置上报一条信息。 每次调用，都会更新成最新的。
	 */
	public void setMessageInfo(String typeId, String msg);
	/* 清除上报参数 */
	void clearLastParam(String typeId);
	
	/**
	 * 获取心跳的具体数据
	 */
	public String createHeartMsg(String serviceId);
	
	public String getDeviceId();
	public String getSW();
	public String getHW();
	public String getRegion();
	
	public void reportColumnAndApp(Context dataCollectorService, String typeId, int time);
	void reportNetworkInfo(final Context context, boolean reconnect);
	
	public DataStrategy getDefaultDataStrategy();
	public DataResource getDefaultDataResource();
	public String buildFullMessage(final String serviceId, final String heart, final String message);
}
