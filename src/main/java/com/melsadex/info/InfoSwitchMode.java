package com.melsadex.info;

/**
 * Collects the fields of a "1001" message. InfoSwitchPage sends "1002" with the same terminal
 * fields and keys. Each constructor replaces the static builder.
 */
public class InfoSwitchMode {
	static final String TAG = "[iPanelICLibrary]" + InfoSwitchMode.class.getSimpleName();
	
	static TrackMessage.Builder mBuilder;

	public InfoSwitchMode() {
		mBuilder = TrackMessage.build("1001");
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
	 * @param randomSeqR
	 */
	public void reportRandomSeqR(String  randomSeqR) {
		// The random sequence goes under "RS" here and under "Y" in the QR-code message.
		mBuilder.add("RS", randomSeqR);
	}

	/**
	 * 终端CA卡号
	 * @param cardId
	 */
	public void reportCardId(String cardId) {
		mBuilder.add("CID", cardId);
	}

	/**
	 * 终端编码
	 * @param sNo
	 */
	public void reportSN(String sNo) {
		mBuilder.add("SNO", sNo);
	}

	/**
	 * 终端生产商标识
	 * @param mfName
	 */
	public void reportNfName(String mfName) {
		mBuilder.add("MN", mfName);
	}

	/**
	 * 用户账号
	 * @param userName
	 */
	public void reportUserName(String userName) {
		mBuilder.add("UN", userName);
	}

	/**
	 * 终端类型
	 * @param type
	 */
	public void reportSType(String type) {
		mBuilder.add("STY", type);
	}

	/**
	 * 区域标识
	 * @param latnId
	 */
	public void reportLatnId(int latnId) {
		// The area id is an int here but a String in the start-over and QR-code messages.
		mBuilder.add("RID", latnId);
	}

	/**
	 * 终端时间年月日时分秒
	 * @param time
	 */
	public void reportLocalTime(String time) {
		mBuilder.add("LTE", time);
	}

	/**
	 * 待设置模式标识
	 * @param modeId
	 */
	public void reportSwitchModeId(String modeId) {
		mBuilder.add("SMI", modeId);
	}

	/**
	 * 待设置模式名称
	 * @param modeName
	 */
	public void reportSwitchModeName(String modeName) {
		mBuilder.add("SMN", modeName);
	}
}
