package com.melsadex.info;

import java.util.Date;

/**
 * 智能卡信息采集
 * 
 */
public class InfoCa {
	/**
	 * 智能卡信息采集消息封装
	 */
	static TrackMessage.Builder mBuilder;

	final static String TAG = "[iPanelICLibrary]" + InfoCa.class.getSimpleName();

	/**
	 * Replaces the builder shared by all instances; uncommitted fields added through an earlier
	 * instance are lost.
	 */
	public InfoCa() {
		mBuilder = TrackMessage.build("0181");
	}

	/**
	 * 上报CA状态
	 * 
	 * @param status
	 * 
	 */
	public void reportCA_status(int status) {
		// Status goes in as an int, unlike the string fields around it.
		mBuilder.add("S", status);
	}

	/**
	 * 上报CA版本号
	 * 
	 * @param version
	 * 
	 */
	public void reportCA_version(String version) {
		mBuilder.add("V", version);
	}

	/**
	 * 上报授权号
	 * 
	 * @param pcode
	 * 
	 */
	public void reportProvision_code(String pcode) {
		mBuilder.add("PC", pcode);
	}

	/**
	 * 上报CA ID
	 * 
	 * @param id
	 * 
	 */
	public void reportCA_id(String id) {
		mBuilder.add("ID", id);
	}

	/**
	 * CA Manufacturer供应商
	 * 
	 * @param manu
	 * 
	 */
	public void reportManufacturer(String manu) {
		mBuilder.add("MA", manu);
	}

	/**
	 * CA服务包打包信息，一般包括服务包的范围和服务包的个数
	 * 
	 * @param pack
	 * 
	 */
	public void reportProgram_pack(String pack) {
		mBuilder.add("PP", pack);
	}

	/**
	 * CA 服务起始时间
	 * 
	 * @param date
	 * 
	 */
	public void reportStart_time(Date date) {
		// The Date object itself is handed to the builder, which decides its text form.
		mBuilder.add("ST", date);
	}

	/**
	 * CA 服务到期时间
	 * 
	 * @param date
	 * 
	 */
	public void reportExpire_date(Date date) {
		mBuilder.add("ED", date);
	}

	/**
	 * 智能卡版本号
	 * 
	 * @param version
	 * 
	 */
	public void reportCard_version(String version) {
		mBuilder.add("CV", version);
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
	 * 发送消息到服务器
	 */
	public void commit() {
		mBuilder.send();
	}
}
