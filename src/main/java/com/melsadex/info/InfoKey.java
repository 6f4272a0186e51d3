package com.melsadex.info;

/**
 * 按键消息采集
 * 
 */
public class InfoKey {
	static TrackMessage.Builder mBuilder;

	final static String TAG = "[iPanelICLibrary]" + InfoKey.class.getSimpleName();

	/**
	 * 构造函数
	 */
	public InfoKey() {
		mBuilder = TrackMessage.build("0601");
	}

	/**
	 * 上报按键值
	 * 
	 * @param keyCode
	 *            按键码
	 */
	public void reportKey_val(int keyCode) {
		// The key code is sent as decimal text, for example 19 becomes "19".
		mBuilder.add("C", "" + keyCode);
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

	/**
	 * 发送消息
	 */
	public void commit() {
		mBuilder.send();
	}
}
