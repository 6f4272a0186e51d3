package com.melsadex.info;

/**
 * 首页埋点
 * 
 * 
 */
public class InfoHome {

	static TrackMessage.Builder mBuilder;

	final static String TAG = "[iPanelICLibrary]" + InfoHome.class.getSimpleName();

	/**
	 * 构造函数
	 */
	public InfoHome() {
		mBuilder = TrackMessage.build("0170");
	}

	/**
	 * 发送消息到服务器
	 */
	public void commit() {
		mBuilder.send();
	}

	/**
	 * 上报其他信息
	 * 
	 * @param key
	 *            字段标识
	 * @param val
	 *            字段值
	 */
	public void reportOtherData(String key, String val) {
		mBuilder.add(key, val);
	}
}
