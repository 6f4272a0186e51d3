package com.melsadex.info;

/**
 * Collects the fields of a "0901" message and sends them on commit. The builder is static and each
 * constructor replaces it, so only the newest instance's builder is live.
 */
public class InfoPopQRCode {

	static final String TAG = "[iPanelICLibrary]" + InfoPopQRCode.class.getSimpleName();
	
	static TrackMessage.Builder mBuilder;
	
	public InfoPopQRCode() {
		mBuilder = TrackMessage.build("0901");
	}
	
	public void commit() {
		mBuilder.send();
	}
		
	/**
	 * 事件类型标识
	 * @param eventTypeId
	 */
	public void reportEventTypeId(String eventTypeId) {
		mBuilder.add("EID", eventTypeId);
	}	

	/**
	 * 随机序列
	 * @param RadomSeqR
	 */
	public void reportRadomSeq(String RadomSeqR) {
		// The random sequence goes under "Y" here. The switch-mode and switch-page messages use
		// "RS" for the same field.
		mBuilder.add("Y", RadomSeqR);
	}

	/**
	 * 终端CA卡号
	 * @param cardId
	 */
	public void reportCACardId(String cardId) {
		mBuilder.add("CID", cardId);
	}

	/**
	 * IPTV用户账号
	 * @param UserName
	 */
	public void reportUsername(String UserName) {
		mBuilder.add("UN", UserName);
	}

	/**
	 * 终端编码
	 * @param serialNumber
	 */
	public void reportSnumber(String serialNumber) {
		mBuilder.add("SNO", serialNumber);
	}

	/**
	 * 运营商或厂商服务器标识
	 * @param mfName
	 */
	public void reportMfName(String mfName) {
		mBuilder.add("MN", mfName);
	}

	/**
	 * 终端类型
	 * @param sType
	 */
	public void reportStype(String sType) {
		mBuilder.add("STY", sType);
	}

	/**
	 *  运营商区域标识
	 * @param latnId
	 */
	public void reportLatnId(String latnId) {
		mBuilder.add("RID", latnId);
	}

	/**
	 * 终端本地时间
	 * @param time
	 */
	public void reportLocalTime(String time) {
		mBuilder.add("LTE", time);
	}

	/**
	 * 维护影片的 id
	 * @param id
	 */
	public void reportMovId(String id) {
		mBuilder.add("ID", id);
	}

	/**
	 *电影附页的名字
	 * @param name
	 */
	public void reportmovAddetName(String name) {
		mBuilder.add("N", name);
	}

	/**
	 *标记当前互娱应用的状态
	 * @param flag
	 */
	public void reportFlag(String flag) {
		mBuilder.add("FL", flag);
	}

	/**
	 *订购类型
	 * @param optType
	 */
	public void reportProductType(int optType) {
		// The int is passed as is, not turned into a string first.
		mBuilder.add("OPT", optType);
	}
         
	/**
	 * 订购标识
	 * @param orderId
	 */
	public void reportOrderId(String orderId) {
		mBuilder.add("OI", orderId);
	}

	/**
	 * 行为代码
	 * @param action
	 */
	public void reportAction(String action) {
		mBuilder.add("A", action);
	}

	/**
	 *消息参数部分
	 * @param parameter
	 */
	public void reportParameter(String parameter) {
		mBuilder.add("PA", parameter);
	}

	/**
	 *返回值
	 * @param status
	 */
	public void reportStatus(String status) {
		mBuilder.add("S", status);
	}

	/**
	 *用于其他字段用户自定义
	 * @param key
	 * @param value
	 */
	public void reportOtherData(String key, String value) {
		// The key is free and may repeat a fixed key such as "ID".
		mBuilder.add(key, value);
	}
}
