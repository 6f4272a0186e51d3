package com.melsadex.info;

/**
 * 图文
 * 
 *
 */
public class InfoImgTxt {
	static TrackMessage.Builder mBuilder;
	
	final static String TAG = "[iPanelICLibrary]" + InfoImgTxt.class.getSimpleName();

	/**
	 * 构造函数
	 */
	public InfoImgTxt() {
		mBuilder = TrackMessage.build("0145");
	}
	
	/**
	 * 发送消息到服务器
	 */
	public void commit(){
		mBuilder.send();
	}
	
	/**
	 * 上报图文集ID
	 * @param id
	 */
	public void reportImageText_id(String id){
		mBuilder.add("ID", id);
	}
	
	/**
	 * 上报图文集名称
	 * @param name
	 */
	public void reportImageText__name(String name){
		mBuilder.add("IN", name);
	}
	
	/**
	 * 上报标签ID编号例如tab 编号为培训/专题时
	 * @param label
	 */
	public void reportCurr_label(String label){
		mBuilder.add("CL", label);
	}
	
	/**
	 * 上报开始观看图文时间
	 * @param startTime
	 */
	public void reportStartTimeofWatch(String startTime){
		mBuilder.add("SW", startTime);
	}
	
	/**
	 * 上报结束观看图文时间
	 * @param endTime
	 */
	public void reportEndTimeofWatch(String endTime){
		mBuilder.add("EW", endTime);
	}
	
	/**
	 *  上报各种用户行为编号具体对应如下
	 *   0 进入
	 *   1 缩小
	 *   2 全屏
	 *   3 缩放
	 *   4 退出
	 *   5 前进
	 *   6 后退
	 * @param action
	 */
	public void reportAction(int action){
		// The int is sent as text, for example 2 becomes "2".
		mBuilder.add("A", ""+action);
	}
	
	
	
	/**
	 *  上报页码数
	 *   -1:表示没有该信息
	 * @param parameter
	 */
	public void reportParameter(int parameter){
		// -1 is passed as null; any other value is sent as text, for example 7 becomes "7".
		mBuilder.add("PA", parameter==-1?null:""+parameter);
	}
	

	/**
	 * 上报其他信息
	 * @param key	字段标识
	 * @param val	字段值
	 */
	public void reportOtherData(String key,String val){
		mBuilder.add(key, val);
	}
	
}
