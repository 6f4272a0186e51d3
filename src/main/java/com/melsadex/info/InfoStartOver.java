/*
 * Collects playback and channel fields under short keys into the static builder created with code
 * "0103", and commit sends them. Each constructor call replaces that builder for every instance,
 * so fields added afterwards through an earlier instance land in the new builder. Several pairs of
 * methods write the same key, as noted at each; what a repeated key does is decided by the
 * builder.
 */
package com.melsadex.info;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;

public class InfoStartOver implements Serializable{

	private static final long serialVersionUID = 1L;

	final static String TAG = "[iPanelICLibrary]" + InfoStartOver.class.getSimpleName();
	
	static TrackMessage.Builder mBuilder;
	/**
	 * Marked transient, so serialization skips it and a deserialized instance has a null context;
	 * the static mBuilder is not serialized either.
	 */
	private transient Context mContext;
	
	public InfoStartOver(Context context) {
		mBuilder = TrackMessage.build("0103");
		mContext = context;
	}
	
	public void commit() {
		mBuilder.send();
	}
		
	/**
	 * 是否加锁 
	 */
	public void reportLockStatus() {
		String ls = "";
		// Adds the same value on every call, whatever the argument or state.
		mBuilder.add("LO", ls);
	}	

	/**
	 * 锁频点的显示分辨率 
	 */
	public void reportRate() {
	}	
	
	/**
	 * 频道名 
	 */
	public void reportChannelName(String name) {
		mBuilder.add("CN", name);
	}

	/**
	 * 信号强度 
	 */
	public void reportSinal() {
	}

	private String getValueFromString(String url, String findKey) {
		String result = null;
		String str = null;
		if (url != null && url.contains("://")) {
			str = url.replace("://", "=");
		} else {
			str = url;
		}

		String[] datas = str.split("&");
		if (datas == null || datas.length == 0) {
			return result;
		}

		for (int i = 0; i < datas.length; i++) {
			String data = datas[i];
			String[] key_value = data.split("=");
			if (key_value == null || key_value.length != 2) {
				continue;
			}
			
			for (int j = 0; j < key_value.length; j++) {
				String key = key_value[0];
				if(key.equals(findKey)) {
					result = key_value[1];
					return result;
				}
			}
			
		}
		return result;
	}

	/** 播放类型*/
	public void reportPlayType() {
		// The no-argument form always writes "lookback" under "T"; the String overload writes the
		// caller's value under the same key.
		String type = "lookback" ;
		mBuilder.add("T", type);
	}
	
	/** 播放类型*/
	public void reportPlayType(String name) {
		mBuilder.add("T", name);
	}

	/** 流媒体协议*/
	public void reportProtocol(String protrol) {
		mBuilder.add("P", protrol);
	}

	/**点播影片id*/
	public void reportProgramid(String programid) {
		// Shares key "ID" with reportEvent_id.
		mBuilder.add("ID", programid);
		Log.d(TAG, "reportProgramid programid=" + programid);
	}

	/** 点播开始播放时间戳*/
	public void reportStart_time(String startTime) {
		mBuilder.add("ST", startTime);
    }

	/** 结束时间*/
	public void reportEnd_time(String endTime) {
		mBuilder.add("ET", endTime);
    }

	/** IPQAM */
	public void reportIpqam(String ipqam) {
		mBuilder.add("IP", ipqam);
	}

	/** 收视频点 */
	public void reportFrq(String frequency) {
		mBuilder.add("FR", frequency);
	}

	/**上行确权时长 */
	public void reportConfirm_time(String confirmTime) {
		mBuilder.add("CT", confirmTime);
	}

	/** 认证时长*/
	public void reportAuth_time(String authTime) {
		mBuilder.add("AT", authTime);
	}

	/**播放时长*/
	public void reportPlay_time(String playTime) {
		// "PT" is also written by reportPortalType, as an int.
		mBuilder.add("PT", playTime);
	}

	/** 服务ID*/
	public void reportServiceId(String serviceId) {
				mBuilder.add("SI", serviceId);
	  }

	public void reportCurr_label(String curr_label) {
		// "CL" is also written by reportColumn.
		mBuilder.add("CL", curr_label);
	}

	public void reportEvent_name(String event_name) {
		mBuilder.add("EN", event_name);
	}
	
	public void reportEvent_idx(String event_idx) {
		// "EI" is also written by reportEventId, with an int.
		mBuilder.add("EI", event_idx);
	}

	/** 频道标识*/
	public void reportChnel_id(String chnel_id) {
		mBuilder.add("CI", chnel_id);
	}

	/** 剧集标识*/
	public void reportSeries_id(String series_id) {
		mBuilder.add("SID", series_id);
	}

	/** 演员信息*/
	public void reportActors(String actors) {
		// "AC" is also written by reportAckTime, with the long converted to text.
		mBuilder.add("AC", actors);
	}

	/**
	 * 行为代码
	 * @param action
	 */
	public void reportAction(int action) {
		// Converts the int to decimal text first, so 7 becomes "7". By contrast, reportPortalType,
		// reportEventId, reportOnId, reportNetworkId, reportTSID and reportRecommend pass the int
		// to add directly.
		mBuilder.add("A", "" + action);
	}
	 
	/**
	 * 事件参数数据
	 * @param param
	 */
	public void reportParameter(int param) {
		mBuilder.add("PA", "" + param);
	}  	

	/**
	 * 事件参数数据
	 * @param param
	 */
	public void reportParameter(String param) {
		// Shares "PA" with the int overload, which converts its value to text first.
		mBuilder.add("PA", param);
	}  	

	/**
	 * 返回值
	 * @param status
	 */
	public void reportStatus(int status) {
		String s = "" + status;
		mBuilder.add("S", s);
	}  	
	
	/** 频点名*/
	public void reportQamName(String qamname) {
		// "" + qamname turns null into "null"; every other String method here passes its argument
		// unchanged.
		mBuilder.add("QN", "" + qamname);
	}
	
	/** 视频格式*/
	public void reportVideoFormat(String videoFormat) {
		mBuilder.add("VF", videoFormat);
	}   	
	
	/**
	 * 事件标识
	 * @param eventId
	 */
	public void reportEvent_id(String eventId) {
		mBuilder.add("ID", eventId);
	}  	   	

	   
	/**
	 * 门户类型
	 * @param version
	 */
	public void reportPortalType(int version) {
		mBuilder.add("PT", version);
	}  	   
	
	   
	/**
	 * 事件标识
	 * @param eventId
	 */
	public void reportEventId(int eventId) {
		mBuilder.add("EI", eventId);
	}  	
	   
	   
	/**
	 * 事件日期
	 * @param date
	 */
	public void reportEventDate(String date) {
		mBuilder.add("ED", date);
	}  	

	/**
	 * 原始网络id
	 * @param onId
	 */
	public void reportOnId(int onId) {
		mBuilder.add("O", onId);
	}
	
	/**
	 * 网络id
	 * @param netWorkId
	 */
	public void reportNetworkId(int netWorkId) {
		mBuilder.add("N", netWorkId);
	}
	
	   
	/**
	 * 服务名称
	 * @param serverName
	 */
	public void reportServiceName(String serverName) {
		mBuilder.add("SN", serverName);
	} 	   
	   
	/**
	 * 传输流标识
	 * @param tsId
	 */
	public void reportTSID(int tsId) {
		// Writes "TD"; reportTsId writes its String under a different key, "TS".
		mBuilder.add("TD", tsId);
	} 	
	
	   
	/**
	 * 事件类型标识
	 * @param eventTypeId
	 */
	public void reportEventTypeId(String eventTypeId) {
		mBuilder.add("EID", eventTypeId);
	} 	   
	   
	/**
	 * 终端本地时间
	 * @param time
	 */
	public void reportLocalTime(String time) {
		mBuilder.add("LTE", time);
	} 	   

	/**
	 * 终端CA卡号
	 * @param cardId
	 */
	public void reportCaCardId(String cardId) {
		mBuilder.add("CID", cardId);
	}     
	   

	

	/**
	 * 终端编码
	 * @param sNumber
	 */
	public void reportSNumber(String sNumber) {
		mBuilder.add("SNO", sNumber);
	}     
	    
	   
	/**
	 * 终端类型
	 * @param sType
	 */
	public void reportSType(String sType) {
		mBuilder.add("STY", sType);
	}     

	 

	/**
	 * 运营商区域标识
	 * @param id
	 */
	public void reportLatnId(String id) {
		mBuilder.add("RID", id);
	}     

	/**
	 * 节目名
	 * @param name
	 */
	public void reportProgramName(String name) {
		mBuilder.add("PN", name);
	}     
	   
	/**
	 * 是否离开
	 * @param sType
	 */
	public void reportIsLeave(String sType) {
		mBuilder.add("IL", sType);
	}     
	   
	        
	public void reportScene(String v) {
		mBuilder.add("SC", v);
	}     
	   
	     
	public void reportUrl(String v) {
		mBuilder.add("U", v);
	}     

	      
	public void reportColumn(String v) {
		mBuilder.add("CL", v);
	}      	
	
	      
	public void reportLabelName(String v) {
		mBuilder.add("LN", v);
	}    	
	
	
	/**符号率*/
	public void reportSymbolRate(String v) {
		mBuilder.add("SR", v);
	}     


	/**调制方式*/
	public void reportModulation(String v) {
		mBuilder.add("M", v);
	}   
	
	     

	/**传输流标识*/
	public void reportTsId(String v) {
		mBuilder.add("TS", v);
	}     
	
	        

	/**频道号*/
	public void reportServiceId(int v) {
		// Uses the same "SI" key as the String overload, with the int converted to text first.
		mBuilder.add("SI", "" + v);
	} 
	
	/**视频PID*/
	public void reportVideoPID(String v) {
		mBuilder.add("VP", v);
	} 
	
	    
	/**音频PID*/
	public void reportAudioPID(String v) {
		mBuilder.add("AP", v);
	} 
	
	/**播放地址*/
	public void reportPlayUrl(String v) {
		mBuilder.add("PU", v);
	} 
	

	 
	/** 全屏*/
	public void reportFullScreen(int v) {
		mBuilder.add("FS", "" + v);
	}
	
	 
	/** 播放模式*/
	public void reportPlayMode(int v) {
		mBuilder.add("PM", "" + v);
	}
	
	 
	/** 回应时间*/
	public void reportAckTime(long v) {
		mBuilder.add("AC", "" + v);
	}
	 

	/**
	 * 相关推荐入口类型
	 * @param recommend
	 */
	public void reportRecommend(int recommend) {
		mBuilder.add("RE", recommend);
	} 	
	
		/**
	 *用于其他字段用户自定义
	 * @param key
	 * @param val
	 */
	public void reportOtherData(String key, String val) {
		// Key and value pass to add unchanged, so a caller key may match any of the keys above.
		mBuilder.add(key, val);
	}
	
}
