/*
 * Collects the fields of one on-demand playback record into a TrackMessage builder made with code
 * "0104" and sends them on commit. Most report methods add one key and its value directly.
 * reportSymbolRate() and reportLockStatus() instead read their value from the public freqdata
 * string, which the caller must set first. The class is Serializable, but the builder is static
 * and the context is transient, so freqdata is the only field written with an instance. Each
 * constructor replaces the builder that all instances share.
 */
package com.melsadex.info;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;

public class InfoVod implements  Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Holds tuning parameters as key=value pairs joined by "&", for example
	 * "symbolRate=6875&lockStatus=1". If it is left null, both freqdata readers add null.
	 */
	public String freqdata=null;

	final static String TAG = "[iPanelICLibrary]" + InfoVod.class.getSimpleName();
	private transient Context mContext=null;
	static TrackMessage.Builder mBuilder = null;
	public InfoVod(Context context) {
		mBuilder = TrackMessage.build("0104");
		mContext=context;
	}

	public void commit() {
		mBuilder.send();
	}

	/*
	 * T: string
	 * 播放类型
	 */
	public void reportPlayType() {
		// The value is fixed. Apart from reportOtherData, no other method here writes "T".
		String val = "demand";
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
	 * ID: string
	节目id（相同的节目在不同的时间、位置应该是一致的）
	 */
	public void reportProgram_id(String id) {
		mBuilder.add("ID", id);
	}

	/*
	 * SR: string
	符号率，取自freqdata
	 */
	public void reportSymbolRate(){
		// With freqdata "symbolRate=6875&lockStatus=1" this adds "6875". If the key is absent or
		// freqdata is null, null is added.
		String symbolRate = getValueFromString(freqdata, "symbolRate");
		mBuilder.add("SR", symbolRate);
	} 

	/*
	 * RA: int
	当前码率。单位bite
	 */
	public void reportRate() {
	}

	/*
	 * LO:  boolean
	当前频率的lock状态
	 */
	public void reportLockStatus(){
		// Adds the text found, such as "1", not a parsed boolean.
		String lockStatus = getValueFromString(freqdata, "lockStatus");
		mBuilder.add("LO", lockStatus);
	} 

	/*
	 * S: double
	强弱信号
	 */
	public void reportSinal() {
	}

	// 从形如 key1=value1&key2=value2 的字符串中取出key对应的值
	private String getValueFromString(String signal, String key) {
		// A null input or a missing key gives null. When the key appears more than once, the first
		// pair wins.
		if(signal!=null){
		String[] status=signal.split("&");
		
		if(status!=null && status.length != 0) 
		{	
			for(int i=0; i<status.length;i++)
			{
				String[] key_value = status[i].split("=");
				// Only a piece that splits into exactly two parts counts. "a=b=c" gives three
				// parts, and "key=" gives one because String.split drops trailing empty strings,
				// so both are skipped.
				if(key_value!=null && key_value.length==2){
				// Each pass of this loop makes the same check on key_value[0], so the method
				// returns on the first pass or not at all. The key match is case-sensitive.
				for(int j=0; j<key_value.length; j++)
				{
					String key1=key_value[0];
					if(key1.equals(key)){
						String value1=key_value[1];
						return value1;
					}


				}}
			}
		}}
		return null;
	}

	/*
	 * IP:string
	QAM IP
	 */
	public void reportIpqam(String ipQam) {
		mBuilder.add("IP", ipQam);
	}

	/*
	 * CL:string
	频点

	 */
	public void reportCurrl_label(String id) {
		mBuilder.add("CL", id);
	}
	/*
	 * FR: int
	当前频率（KHZ）		

	 */
	public void reportFrequecy(String frequency) {
		mBuilder.add("FR", frequency);
	}
	/*
	 * NA: string
	视频名称

	 */
	public void reportVideo_name(String name) {
		Log.d(TAG, "TrackMessage.lastServiceName=" + name);
		mBuilder.add("NA", name);
	}
	/*
	 * SI: string
	集编号

	 */
	public void reportSeries_id(String id) {
		// Writes "SI", the same key that reportSeriesId and reportServiceId write.
		mBuilder.add("SI", id);
	}
	
	/*
	 * SN: string
	点播名称

	 */
	public void reportSeries_name(String name) {
		// "SN" is also written by reportServiceName and reportSeriesName.
		mBuilder.add("SN", name);
	}
	/*
	 * ST: string
	总集数
	 */
	public void reportSeries_total(String num) {
		mBuilder.add("ST", num);
	}
	/*
	 * NU: string
	集数
	 */
	public void reportVideo_num(String num) {
		mBuilder.add("NU", num);
	}
	/*
	 * PR: string
	 节目提供商
	 */
	public void reportProvider(String provider) {
		mBuilder.add("PR", provider);
	}
	/*
	 * PU: string
	 电视台
	 */
	public void reportPublish(String publish) {
		mBuilder.add("PU", publish);
	}
	/*
	 * AC: string
	 演员
	 */
	public void reportActors(String actors) {
		mBuilder.add("AC", actors);
	}
	/*
	 * CT: string
	 确认时间
	 */
	public void reportConfirm_time(String confirmTime) {
		// "CT" is shared with reportCurrentTime and reportContent_type.
		mBuilder.add("CT", confirmTime);
	}

	/*
	 * AT: string
	鉴权时间
	 */
	public void reportAuth_time(String authTime) {
		// "AT" is also written by reportAssetType, with a number.
		mBuilder.add("AT", authTime);
	}
	/*
	 * PT: string
	 播放时间
	 */
	public void reportPlay_time(String playTime) {
		// "PT" is also written by reportPortalType, which passes an int.
		mBuilder.add("PT", playTime);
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
	相关参数

	 */
	public void reportParameter(int parameter) {
		// Sent as decimal text, so 3 becomes "3".
		mBuilder.add("PA", "" + parameter);
	} 
	/*
	 * PA: string
	相关参数,每次操作时所涉及到的输入和选择内容
	 */
	public void reportParameter(String parameter) {
		mBuilder.add("PA", parameter);
	} 

	/*
	 * S: int
	结果
	 */
	public void reportStatus(int status) {
		String val = "" + status;

		mBuilder.add("S", val);
	} 

	/*
	 * QN: string
	QAM名

	 */
	public void reportQamName(String qamname) {
		// The concatenation turns a null name into the text "null" instead of passing null.
		mBuilder.add("QN", "" + qamname);
	} 
	public void reportVideoFormat(String videoFormat)
	{
		mBuilder.add("VF", videoFormat);
	}
	public void reportVideo_idx(int idx) {
		mBuilder.add("VI", "" + idx);
	}
	public void reportDuration(String duration)
	{
		mBuilder.add("D", duration);
	}
	public void reportEnter_time(String time)
	{
		mBuilder.add("E", time);
	}
	public void reportPortalType(int version)
	{
		// The int goes to add unchanged rather than as a string.
		mBuilder.add("PT", version);
	}

	/*
	 * SN: string
		服务名称

	 */
	public void reportServiceName(String name) {
		mBuilder.add("SN", name);
	}

	public void reportRestTime(String time) {
		mBuilder.add("RT", time);
	}

	/*
	 * G: string
				服务组ID

	 */
	public void reportServiceGroup(String group) {
		mBuilder.add("G", group);
	}

	/*
	 * SX: int
				服务索引号

	 */
	public void reportServiceIdx(int idx) {
		mBuilder.add("SX", idx);
	}


	public void reportColumnID(int id)
	{
		mBuilder.add("CI",id);
	}
	public void reportColumnName(String name)
	{
		mBuilder.add("CN", name);
	}
	
	/*
	 * PID: int
				打包id

	 */
	public void reportPackageId(int id)
	{
		mBuilder.add("PID", id);
	}
	
	/*
	 * IL: string
	用户是否登录认证，Y认证，N未认证
	 */
	public void reportIsLeave(String state) {
		mBuilder.add("IL", state);
	}
	public void reportAppPackage(String val) {
		// "AP" is the same key that reportAudioPID writes.
		mBuilder.add("AP", val);
	}
	public void reportScene(String val) {
		mBuilder.add("SC", val);
	}
	
	public void reportUrl(String val) {
		mBuilder.add("U", val);
	}
	public void reportProvider_V2(String val) {
		mBuilder.add("SP", val);
	}
	
	public void reportPlayMode(int val) {
		mBuilder.add("PM", "" + val);
	}
	
	public void reportAssetType(int val) {
		mBuilder.add("AT", "" + val);
	}
	
	public void reportDuration(int val) {
		// Uses the same "D" key as the String overload; here 90 is sent as "90".
		mBuilder.add("D", "" + val);
	}
	
	public void reportCurrentTime(int val) {
		mBuilder.add("CT", "" + val);
	}
	
	public void reportDefination(int val) {
		mBuilder.add("DF", "" + val);
	}

	public void reportDimension(int val) {
		mBuilder.add("DM", "" + val);
	}

	public void reportSeriesId(String val) {
		// As in reportQamName, a null value is sent as the text "null".
		mBuilder.add("SI", "" + val);
	}

	public void reportSeriesName(String val) {
		mBuilder.add("SN", "" + val);
	}
	
	public void reportLabelName(String val) {
		mBuilder.add("LN", val);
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

	public void reportServiceId(int serviceId) {
		mBuilder.add("SI", "" + serviceId);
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
		mBuilder.add("FS", "" + val);
	}
	
	public void reportAckTime(long val) {
		mBuilder.add("AC", "" + val);
	}	
	
	public void reportRecommend(int val) {
		mBuilder.add("RE", val);
	}

	public void reportOtherData(String key, String val) {
		// Accepts any key, including one a method above already writes.
		mBuilder.add(key, val);
	}
	public void reportContent_type(String type)
	{
		mBuilder.add("CT",type);
	}
}
