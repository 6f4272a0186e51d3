package com.melsadex.info;

/**
 * Collects the fields of a "1002" message and shares its terminal fields and keys with
 * InfoSwitchMode's "1001". Each constructor replaces the static builder.
 */
public class InfoSwitchPage {
	static final String TAG = "[iPanelICLibrary]" + InfoSwitchPage.class.getSimpleName();
	
	static TrackMessage.Builder mBuilder;
	
	public InfoSwitchPage() {
		mBuilder = TrackMessage.build("1002");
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
	public void reportSN(String  sNo) {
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
	public void reportUserName(String  userName) {
		mBuilder.add("UN", userName);
	}
	  
	/**
	 * 终端类型
	 * @param type
	 */
	public void reportSType(String  type) {
		mBuilder.add("STY", type);
	}

	/**
	 * 区域标识
	 * @param latnId
	 */
	public void reportLatnId(int latnId) {
		// The area id is an int, as in InfoSwitchMode.
		mBuilder.add("RID", latnId);
	}

	/**
	 * 终端时间年月日时分秒
	 * @param time
	 */
	public void reportLocalTime(String  time) {
		mBuilder.add("LTE", time);
	}

	/**
	 * 待设置的首页标识
	 * @param sdp
	 */
	public void reportSwitchPage(String  sdp) {
		// The home page id goes under "SDP", and its name goes through reportSwitchModeName.
		mBuilder.add("SDP", sdp);
	}

	/**
	 * 待设置的首页名称
	 * @param modeName
	 */
	 public void reportSwitchModeName(String  modeName) {
		// Sent under "SMN", the same key InfoSwitchMode uses for a mode name.
		mBuilder.add("SMN", modeName);
	}

	/**
	 * 待设置的屏幕模式标识
	 * @param modeId
	 */
	public void reportSwitchModeId(String  modeId) {
		mBuilder.add("SMI", modeId);
	}

}
