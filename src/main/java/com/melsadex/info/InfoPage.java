package com.melsadex.info;

/**
 * Collects the fields of a "0801" message and sends them on commit. The builder is static, so
 * every instance writes into whichever builder the latest constructor made.
 */
public class InfoPage {

	static final String TAG = "[iPanelICLibrary]" + InfoPage.class.getSimpleName();

	static TrackMessage.Builder mBuilder;
	
	public InfoPage() {
		// This replaces the shared builder, so later calls through an older instance land in this
		// new one. Construct an instance before any report or commit call, or mBuilder is null.
		mBuilder = TrackMessage.build("0801");
	}
	
	public void commit() {
		mBuilder.send();
	}
		
	/**
	 * 类型
	 * @param type 
	 */
	public void reportType(int type) {
		mBuilder.add("TY", type);
	}	

	/**
	 * 开始时间
	 * @param startTime
	 */
	public void reportStartTime(long startTime) {
		mBuilder.add("ST", startTime);
	}

	/**
	 *  持续时长
	 * @param duration
	 */
	public void reportDuration(long duration) {
		mBuilder.add("D", duration);
	}

	/**
	 * 栏目位置标识
	 * @param locationId
	 */
	public void reportLocationId(String locationId) {
		mBuilder.add("LI", locationId);
	}

	/**
	 * 栏目媒体类型
	 * @param mediaType
	 */
	public void reportMediaType(String mediaType) {
		mBuilder.add("MT", mediaType);
	} 

	/**
	 * 节目标识
	 * @param programId
	 */
	public void reportProgramId(long programId) {
		mBuilder.add("PI", programId);
	}
	     
	/**
	 * 同一版位页面块位置
	 * @param blockLocation
	 */
	public void reportBlockLocation(int blockLocation) {
		mBuilder.add("BL", blockLocation);
	}

	/**
	 * 页面块关联的节目集标识
	 * @param blockId
	 */
	public void reportBlockId(long blockId) {
		mBuilder.add("BI", blockId);
	}   
	    
	/**
	 * 栏目标识
	 * @param columnId
	 */
	public void reportColumnId(String columnId) {
		mBuilder.add("ID", columnId);
	}

	/**
	 * 跳转到的栏目对应的活动地址或者移动互娱 app 的包名
	 * @param bizPage
	 */
	public void reportBizPage(String bizPage) {
		mBuilder.add("BP", bizPage);
	}

	  
	/**
	 * 页面类型
	 * @param pageType
	 */
	public void reportPageType(int pageType) {
		mBuilder.add("PT", pageType);
	}    

	/**
	 * 用于其他字段用户自定义
	 * @param key
	 * @param value
	 */
	public void reportOther(String key,String value) {
		// The key is chosen by the caller and may repeat a fixed key such as "TY".
		mBuilder.add(key, value);
	}

}
