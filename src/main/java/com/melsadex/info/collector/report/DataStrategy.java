package com.melsadex.info.collector.report;

import java.util.List;

/**
 * 存储采集策略。
 */
public class DataStrategy {
	
	public long period; // 每次上报间隔时间
	
	public int protocol; //上报数据的协议类型
	public int enable;			 // 开关是否打开
	
	/**
	 * Both lists start as null, so readers must handle that until they are assigned.
	 */
	public List<String> sendArray;//采集数据类别
	public List<String> extralArray;//采集数据扩展参数信息，依据服务而定。
	
	
	public long keycodeInterval;//采集数据时，前后两次按键间时差小于该值时，认为是同一次操作引起的。
	public long tvInterval;//频道切换数据上报时间间隔
	/**
	 * A gap of at least actionMax ends one operation; a shorter gap counts as the same operation.
	 */
	public long actionMax;                  //用户浏览栏目和应用的动作间隙时间，大于此间隙时，即表示一次操作结束。 时间>=actionMax
	
	public int resendNum;  //数据重传次数
	public long confUpdatePeriod;// 每次检查配置更新的时间间隔
	public int confUpdateMode;		//更新模式
	public int columnValidDuration;			//栏目浏览时间大于该值时， 才能认为是有效的一次栏目浏览。

}
