package com.melsadex.info;

/**
 * 导航栏打点
 * 
 */
public class InfoFilter {

	/**
	 * 导航条信息采集信息封装
	 */
	static TrackMessage.Builder mBuilder;

	final static String TAG = "[iPanelICLibrary]"
			+ InfoFilter.class.getSimpleName();

	/**
	 * 构造函数
	 */
	public InfoFilter() {
		mBuilder = TrackMessage.build("0122");
	}

	/**
	 * 上报筛选条件标识
	 * 
	 * @param key
	 */
	public void reportFilterids(String key) {
		// Prefixing "" turns a null key into the text "null" instead of passing null; the other
		// report methods here do the same.
		mBuilder.add("K", "" + key);
	}
	
	/**
	 * 上报地域
	 * 
	 * @param key
	 */
	public void reportArea(String key) {
		mBuilder.add("A", "" + key);
	}

	/**
	 * 点击的节目列表 以逗号隔开
	 * 
	 * @param key
	 */
	public void reportProgramids(String key) {
		mBuilder.add("PS", "" + key);
	}

	/**
	 * 点击的节目在节目列表的索引 -1 表示只有1个节目
	 * 
	 * @param key
	 */
	public void reportPrgidx(String key) {
		mBuilder.add("PG", "" + key);
	}

	/**
	 * 结果描述
	 * 
	 * @param key
	 */
	public void reportResultType(String key) {
		mBuilder.add("RT", "" + key);
	}

	/**
	 * 结果ID
	 * 
	 * @param key
	 */
	public void reportResult(String key) {
		mBuilder.add("R", "" + key);
	}

	/**
	 * 结果场景
	 * 
	 * @param key
	 */
	public void reportResultScene(String key) {
		mBuilder.add("RS", "" + key);
	}

	/**
	 * 结果url
	 * 
	 * @param key
	 */
	public void reportResultUrl(String key) {
		mBuilder.add("RU", "" + key);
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
	 * 上报信息
	 */
	public void commit() {
		mBuilder.send();
	}
	/**
	 * Switches the shared builder to message type "0126"; uncommitted fields are dropped, and the
	 * next constructor call switches back to "0122".
	 */
	public void replaceBuilder(){
		mBuilder = TrackMessage.build("0126");
	}

}
