package com.melsadex.info;

/**
 * 虚拟频道加入数据
 * 
 */
public class InfoCollect {

	/**
	 * 虚拟频道加入数据信息封装
	 */
	static TrackMessage.Builder mBuilder;

	final static String TAG = "[iPanelICLibrary]" + InfoCollect.class.getSimpleName();

	/**
	 * 构造函数
	 */
	public InfoCollect() {
		mBuilder = TrackMessage.build("0805");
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
