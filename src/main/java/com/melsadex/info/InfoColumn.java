package com.melsadex.info;

/**
 * 列表标签打点
 * 
 */
public class InfoColumn {

	/**
	 * 封装对象
	 */
	static TrackMessage.Builder mBuilder;

	final static String TAG = "[iPanelICLibrary]" + InfoColumn.class.getSimpleName();

	/**
	 * 构造函数
	 */
	public InfoColumn() {
		mBuilder = TrackMessage.build("0105");
	}

	/**
	 * 发送消息到服务器
	 */
	public void commit() {
		mBuilder.send();
	}

	/**
	 * 上报信息
	 * 
	 * @param columnId
	 * 
	 */
	public void reportColumnId(int columnId) {
		// The column id goes in as an int, for example 5, while reportColumnName and
		// reportParameter send strings.
		mBuilder.add("CI", columnId);
	}

	/**
	 * 上报信息
	 * 
	 * @param columnName
	 * 
	 */
	public void reportColumnName(String columnName) {
		mBuilder.add("CN", columnName);
	}

	/**
	 * 上报信息
	 * 
	 * @param pageId
	 * 
	 */
	public void reportPageId(int pageId) {
		mBuilder.add("P", pageId);
	}

	/**
	 * 上报信息
	 * 
	 * @param parameter
	 * 
	 */
	public void reportParameter(String parameter) {
		mBuilder.add("PA", parameter);
	}

	/**
	 * 上报信息
	 * 
	 * @param action
	 * 
	 */
	public void reportAction(int action) {
		mBuilder.add("A", action);
	}

	/**
	 * 上报信息
	 * 
	 * @param version
	 * 
	 */
	public void reportPortalType(int version) {
		// The int parameter is written under "PT", the portal type field.
		mBuilder.add("PT", version);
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
