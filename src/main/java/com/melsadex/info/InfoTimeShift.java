/*
 * Collects the fields of one time-shift playback record into a TrackMessage builder created with
 * code "0102" and sends them on commit. Each report method stores one short key and its value
 * through mBuilder.add. Some methods turn ints and longs into decimal strings first, and others
 * pass the number to add unchanged. The caller makes any set of report calls and then calls
 * commit. mBuilder is static, so every instance shares one builder, and each constructor call
 * replaces it with a fresh one.
 */
package com.melsadex.info;

import android.content.Context;

public class InfoTimeShift {
	final static String TAG = "[iPanelICLibrary]" + InfoLive.class.getSimpleName();
	private Context mContext = null;
	/**
	 * Static and shared: every instance's report methods and commit use the builder made by
	 * whichever InfoTimeShift was constructed last.
	 */
	static TrackMessage.Builder mBuilder = null;
	public InfoTimeShift() {
		mBuilder = TrackMessage.build("0102");
	}
	public InfoTimeShift(Context context){
		mBuilder = TrackMessage.build("0102");
		mContext = context;
	}
	
	/**
	 * Sends whatever the shared builder holds. Fields added before another instance is constructed
	 * must be committed first, because the constructor points mBuilder at a new builder.
	 */
	public void commit() {
		mBuilder.send();
	}
	
	/*
	 * T: string
	 * 播放类型
	 */
	public void reportPlayType() {
		// The value is fixed. reportPlayType(String) writes the same "T" key with a value the
		// caller chooses.
		String val = "timeshift";

		mBuilder.add("T", val);
	}
	
	/*
	 * P: string
	 * 协议
	 */
	public void reportProtocol(String protocol) {
		mBuilder.add("P", protocol);
	}
	
	/*
	 * ID: int
	 * 节目id
	 */
	public void reportProgramid(int programid) {
		// Converts the id to decimal text, so 1024 becomes "1024". reportChannelId also writes the
		// "ID" key.
		mBuilder.add("ID", ""+programid);
	}
	
	public void reportProgramid(String programid) {
		mBuilder.add("ID", programid);
	}
	/*
	 * EN: string
	 * 节目名称
	 */
	public void reportEvent_name(String name) {
		mBuilder.add("EN", name);
	}
	
	/*
	 * ST: string
	 * 开始时间，格式（YYYYMMDDhhmmss）
	 */
	public void reportStart_time(String startTime) {
		mBuilder.add("ST", startTime);
	}
	
	/*
	 * ET: string
	 * 结束时间，格式（YYYYMMDDhhmmss）
	 */
	public void reportEnd_time(String endTime) {
		mBuilder.add("ET", endTime);
	}
	
	/*
	 * RA: string
	 * 码率，单位比特每秒（bps）
	 */
	public void reportRate() {
	}
	
	/*
	 * IP:string
	 * QAM IP
	 */
	public void reportIpqam(String ipqam) {
		mBuilder.add("IP", ipqam);
	}
	
	/*
	 * QN:string
	 * QAM Name
	 */
	public void reportQamName(String qamName) {
		mBuilder.add("QN", qamName);
	}
	
	/*
	 * FR: string
	 * 频点/信号(f=1545000&m=256&s=6875(QPSK：f参数就是频率(单位(KHz))，m参数就是调制方式（调试模式中就是Modulation，例如qpsk或者qam32等），s参数就是符号率(单位（Kbps）))
	 */
	public void reportFrq(String frequency) {
		mBuilder.add("FR", frequency);
	}

	/*
	 * SI: int
服务ID

	 */
	public void reportServiceId(int serviceId) {
		mBuilder.add("SI", "" + serviceId);
	}

	
	/*
	 * L: string
当前频道的precode
	 */
	public void reportLabel(String value) {
		mBuilder.add("L", value);
	}

	/*
	 * NA: string
频道名称
	 */
	public void reportChanel_name(String name) {
		mBuilder.add("NA", name);
	}

	/*
	 * NO: int
       频道号
	 */
	public void reportChanel_num(int num) {
		mBuilder.add("NO", "" + num);
	}
		
  /*
   * A: int
  操作,参考用户行为编码
   */

	public void reportAction(int action) {
		mBuilder.add("A", "" + action);
	} 
	/*
	 * PA: int
	 * 相关参数,每次操作时所涉及到的输入和选择内容
	 */

	public void reportParameter(int param) {
		String val = null;
		// -1 means there is no parameter: val stays null and null is passed as the value. Any
		// other number is sent as text, so 7 becomes "7".
		if (param != -1) 
		{	
			val = param + "";
		}
		mBuilder.add("PA", val);
	}
	/*
	 * PA: string
	相关参数,每次操作时所涉及到的输入和选择内容
	 */
	public void reportParameter(String param) {
		mBuilder.add("PA", param);
	}
	
	/*
	 * S: int
	结果
	 */
	public void reportStatus(int status) {
		String val = "" + status;

		mBuilder.add("S", val);
	} 
	public void reportVideoFormat(String videoFormat)
	{
		mBuilder.add("VF", videoFormat);
	}
	public void reportEventId(String id)
	{
		
		mBuilder.add("EI", id);
	}
	public void reportPortalType(int version)
	{
		// The int goes straight to add instead of being made into a string, unlike reportStatus.
		// How it is formatted is left to the builder.
		mBuilder.add("PT", version);
	}
	
	public void reportEventId(int id)
	{
		mBuilder.add("EI", id);
	}
	
	/*
	 * SN: string
服务名称

	 */
	public void reportServiceName(String name) {
		mBuilder.add("SN", name);
	}

	/*
	 * O: int
原始网络ID

	 */
	public void reportOnId(int id) {
		// Passed to add as an int, like reportNetworkId and reportPortalType.
		mBuilder.add("O", id);
	}

	/*
	 * N: int
网络ID


	 */
	public void reportNetworkId(int id) {
		mBuilder.add("N", id);
	}
	
	/*
	 * EID: string
节目事件id

	 */
	public void reportEventTypeId(String id) {
		mBuilder.add("EID", id);
	}
	
	/*
	 * LTE: string
本地时间，（格式为：YYYYMMDDhhmmtzs：t:时区符号；z:时区；s:夏令时）示例：20120814101300+080，代表时区八的东八的东8区。默认是北京时间。表示为当前事件播放或录制的时间

	 */
	public void reportLocalTime(String time) {
		mBuilder.add("LTE", time);
	}
	/*
	 * CID: string
CA序列号

	 */
	public void reportCaCardId(String id) {
		mBuilder.add("CID", id);
	}
	
	/*
	 * SNO: string
机顶盒序列号
	 */
	public void reportSNumber(String id) {
		mBuilder.add("SNO", id);
	}
	
	/*
	 * STY: string
业务类型
	 */
	public void reportSType(String id) {
		mBuilder.add("STY", id);
	}
	
	/*
	 * RID: string
地区id
 	 */
	public void reportLatnId(String id) {
		mBuilder.add("RID", id);
	}
	
	/*
	 * IL: string
用户是否登录认证，Y认证，N未认证
	 */
	public void reportIsLeave(String state) {
		mBuilder.add("IL", state);
	}
	
	/*
	 * ID: string
直播频道Id
 	 */
	public void reportChannelId(String id) {
		// Uses the same "ID" key as both reportProgramid overloads.
		mBuilder.add("ID", id);
	}
	public void reportProgramName(String name) {
		mBuilder.add("PN", name);
	}
	public void reportPlayType(String val) {
		// Uses the same "T" key as the no-argument reportPlayType, which always sends "timeshift".
		mBuilder.add("T", val);
	}
	public void reportScene(String val) {
		mBuilder.add("SC", val);
	}
	
	public void reportUrl(String val) {
		mBuilder.add("U", val);
	}
	public void reportSymbolRate(String val) {
		mBuilder.add("SR", val);
	}
	public void reportModulation(String val) {
		mBuilder.add("M", val);
	}
	public void reportTsId(String val) {
		mBuilder.add("TS", val);
	}
	public void reportVideoPID(String val) {
		mBuilder.add("VP", val);
	}
	public void reportAudioPID(String val) {
		mBuilder.add("AP", val);
	}
	public void reportPlayUrl(String val) {
		mBuilder.add("PU", val);
	}
	public void reportFullScreen(int val) {
		// Sent as decimal text, so 1 becomes "1".
		mBuilder.add("FS", "" + val);
	}
	
	public void reportPlayMode(int val) {
		mBuilder.add("PM", "" + val);
	}
	
	public void reportAckTime(long val) {
		// The long becomes its decimal text, so 1500L is sent as "1500".
		mBuilder.add("AC", "" + val);
	}	
	
	public void reportRecommend(int val) {
		mBuilder.add("RE", val);
	}
	
	public void reportOtherData(String key, String val) {
		// Any key passes straight through, so this can also write a key another method here uses,
		// such as "T" or "ID".
		mBuilder.add(key, val);
	}
}
