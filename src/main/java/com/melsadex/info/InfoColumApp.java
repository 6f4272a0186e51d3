package com.melsadex.info;

/**
 * 埋点_虚拟频道
 * 
 */
public class InfoColumApp {
	/**
	 * Set by reportApp_id and kept across instances; building a new instance does not clear it.
	 */
	static public String column_id;

	static TrackMessage.Builder mBuilder;

	final static String TAG = "[iPanelICLibrary]" + InfoColumApp.class.getSimpleName();

	/**
	 * 构造函数
	 */
	public InfoColumApp() {
		mBuilder = TrackMessage.build("0131");
	}

	/**
	 * 发送消息到服务器
	 */
	public void commit() {
		mBuilder.send();
	}

	/**
	 * 上报虚拟频道ID
	 * 
	 * @param appId
	 */
	public void reportApp_id(String appId) {
		mBuilder.add("ID", appId);
		// Keeps the last reported id in the static column_id, where it stays readable after
		// commit.
		column_id = appId;
	}

	/**
	 * 上报虚拟频道名称
	 * 
	 * @param name
	 */
	public void reportName(String name) {
		mBuilder.add("N", name);
	}

	/**
	 * 上报虚拟频道URL
	 * 
	 * @param url
	 *            url
	 */
	public void reportUrl(String url) {
		// reportUrl_V2 writes the same "U" key.
		mBuilder.add("U", url);
	}

	/**
	 * 上报进入应用的来源
	 * 0H5菜单
	 * 1九宫格
	 * 2模板皮肤
	 * 3外部调用入口进入
	 * 4搜索
	 * 5桌面
	 * 9其它方式
	 * @param appScene
	 */
	public void reportApp_scene(int appScene) {
		// Written under "SC" as an int; reportScene writes the same key as a string.
		mBuilder.add("SC", appScene);
	}

	/**
	 * 上报用户遥控按键的按键值
	 * 
	 * @param input
	 */
	public void reportInput(String input) {
		// Writes key "I", the same key as reportItemID, so calling both on one message writes that
		// field twice.
		mBuilder.add("I", input);
	}
	/**
	 * 上报某些平台的一些特定标识 
	 * 0代表其它，不属于下面的平台 
	 * 1代表爱奇艺 
	 * 2代表卡乐星球
	 * @param plat
	 */
	public void reportPlat(int plat) {
		mBuilder.add("P", plat);
	}
	/**
	 * 上报上报参数字段作为扩充 
	 * V1：对应智能卡id 
	 * V2：j_logic_channel 
	 * V3：y_program_id
	 * @param parameter
	 */
	public void reportParameter(String parameter) {
		mBuilder.add("PA", parameter);
	}
	/**
	 * 操作标识 
	 * 0 进入 
	 * 1 退出 
	 * 2 搜索
	 * @param action
	 */
	public void reportAction(int action) {
		mBuilder.add("A", action);
	}
	
	
	/**
	 * 焦点ID 
	 * @param itemID
	 */
	public void reportItemID(String itemID) {
		// Same "I" key as reportInput.
		mBuilder.add("I", itemID);
	}
	
	/**
	 * 可以理解为是父ID 
	 * @param type
	 */
	public void reportType(int type) {
		mBuilder.add("T", type);
	}
	
	/**
	 * 用户填入的部分字符串 
	 * @param subName
	 */
	public void reportSubName(String subName) {
		mBuilder.add("SN", subName);
	}
	
	/**
	 * 标识是语言搜索还是手工输入后的搜索
	 * 0:代表手工搜索字符串；1:代表语音搜索字符串
	 * @param mode
	 */
	public void reportMode(int mode) {
		mBuilder.add("M", mode);
	}
	
	/**
	 * 事件ID 
	 * @param evtTypeId
	 */
	public void reportEventTypeId(String evtTypeId) {
		// "EID" is also written by reportWorkSource, so an event type id and a work source land in
		// the same field.
		mBuilder.add("EID", evtTypeId);
	}
	
	
	/**
	 * 事件实际发生时的本地时间
	 * @param localTime
	 */
	public void reportLocalTime(String localTime) {
		mBuilder.add("LTE", localTime);
	}
	
	
	/**
	 * 智能卡ID
	 * @param caCardId
	 */
	public void reportCaCardId(String caCardId) {
		mBuilder.add("CID", caCardId);
	}
	
	/**
	 * 业务号
	 * @param seviceNo
	 */
	public void reportSNumber(String seviceNo) {
		mBuilder.add("SNO", seviceNo);
	}
	
	
	/**
	 * 业务类型
	 * @param serviceType
	 */
	public void reportSType(String serviceType) {
		mBuilder.add("STY", serviceType);
	}
	
	/**
	 * 地区ID
	 * @param latnId
	 */
	public void reportLatnId(String latnId) {
		mBuilder.add("RID", latnId);
	}
	
	/**
	 * 工单来源
	 * @param workSource
	 */
	public void reportWorkSource(String workSource) {
		mBuilder.add("EID", workSource);
	}
	
	/**
	 * 离开状态
	 * @param isLeave
	 */
	public void reportIsLeave(String isLeave) {
		mBuilder.add("IL", isLeave);
	}
	/**
	 * 上报栏目标识
	 * @param MenuId
	 */
	public void reportMenuId(String MenuId) {
		mBuilder.add("MI", MenuId);
	}
	/**
	 * 上报栏目名称
	 * @param menuName
	 */
	public void reportMenuName(String menuName) {
		mBuilder.add("MN", menuName);
	}
	
	/**
	 * 上报页面标识
	 * @param pageId
	 */
	public void reportPageId(String pageId) {
		mBuilder.add("PI", pageId);
	}
	
	/**
	 * 上报页码
	 * @param pageNum
	 */
	public void reportPageNum(String pageNum) {
		mBuilder.add("PN", pageNum);
	}
	
	/**
	 * 起始应用id
	 * @param val
	 */
	public void reportAppID(String val) {
		mBuilder.add("AI", val);
	}
	
	/**
	 * 场景
	 * @param val
	 */
	public void reportScene(String val) {
		// Same "SC" key as reportApp_scene, here with a string value.
		mBuilder.add("SC", val);
	}
	
	/**
	 * 上报Url
	 * @param val
	 */
	public void reportUrl_V2(String val) {
		mBuilder.add("U", val);
	}
	
	/**
	 * 轮播区ID	
	 * @param val
	 */
	public void reportBlockId(String val) {
		mBuilder.add("B", val);
	}
	
	/**
	 * 区块id
	 * @param val
	 */
	public void reportBlockId_Jl(String val) {
		mBuilder.add("BI", val);
	}
	
	/**
	 * 是否处于补偿墙状态
	 * @param val
	 */
	public void reportIsPatchWall(String val) {
		mBuilder.add("PW", val);
	}
	
	/**
	 * 来源：如首页广告位等
	 * @param val
	 */
	public void reportSource(String val) {
		mBuilder.add("S", val);
	}
	
	/**
	 * 支持以逗号隔开的多个program_id
	 * @param val
	 */
	public void reportProgramids(String val) {
		// Several ids share one value, for example "12,15,20".
		mBuilder.add("PS", val);
	}
	
	/**
	 * 点击的节目在节目列表的索引 -1 表示只有1个节目
	 * @param val
	 */
	public void reportPprgidx(String val) {
		mBuilder.add("PG", val);
	}
	
	/**
	 * 结果描述	
	 * @param val
	 */
	public void reportReusltType(String val) {
		mBuilder.add("RT", val);
	}
	
	/**
	 * 结果ID	
	 * @param val
	 */
	public void reportResult(String val) {
		mBuilder.add("R", val);
	}
	
	/**
	 * 结果场景
	 * @param val
	 */
	public void reportResultScene(String val) {
		mBuilder.add("RS", val);
	}
	
	/**
	 * 结果URL
	 * @param val
	 */
	public void reportResultUrl(String val) {
		mBuilder.add("RU", val);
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
}
