package com.melsadex.info;

/**
 * 错误代码信息采集
 * 
 */
public class InfoError {

	/**
	 * 错误代码信息采集信息封装
	 */
	static TrackMessage.Builder mBuilder;

	final static String TAG = "[iPanelICLibrary]" + InfoError.class.getSimpleName();

	/**
	 * 构造方法
	 */
	public InfoError() {
		mBuilder = TrackMessage.build("0309");
	}

	/**
	 * 上报错误代码
	 * 		需要定义错误代码，形式为iPanel-错误码，其中错误码第一位表示错误类型，其他位表示具体的错误信息:
	 * 			* 错误码含义：0-基础性错误，1-模块错误，2-业务大类错误，3-业务小类错误,
	 * 			* 例如：10001	网络错误
	 * 				20001	点播业务找不到节目
	 * @param errorCode	错误代码
	 */
	public void reportErrorCode(String errorCode) {
		mBuilder.add("EC", errorCode);
	}
	
	/**
	 * 网络错误-10001
	 */
	public void reportNetwork() {
		// Fixed code "10001" under the same "EC" key as reportErrorCode, so calling both writes
		// "EC" twice.
		mBuilder.add("EC", "10001");
	}
	
	/**
	 * 上报其他信息
	 * @param key	字段标识
	 * @param val	字段值
	 */
	public void reportOtherData(String key,String val){
		mBuilder.add(key, val);
	}
	
	/**
	 * 发送消息到服务器
	 */
	public void commit(){
		mBuilder.send();
	}
}
