/*
 * Constants for the four-digit service type ids attached to collected records; each is a string
 * whose leading zeros are part of the value ("0101", not 101), so they are matched as text, not
 * parsed as numbers. All values are distinct, so each id maps to a single constant, and
 * declaration order carries no meaning, as TIMESHIFT placed after LOCAL_MEDIA shows.
 */
package com.melsadex.info.collector.util;

import java.util.ArrayList;

public class ServiceType {
	public static final String NOTYPE = "0000";// 用于未有serviceid的数据类型
	
	/**
	 * Ids in this block start with 01 except PROGRAM_SEARCH, which is 0310.
	 */
	public static final String LIVE = "0101";// 直播
	public static final String STARTOVER = "0103";// 回看
	public static final String VOD = "0104";// 点播
	public static final String COLUMN = "0105";// 栏目浏览时间
	public static final String NVOD = "0107";// 准点直播
	public static final String LOCAL_MEDIA = "0108";// 本地媒体(本地录像)时长
	public static final String TIMESHIFT = "0102";// 时移
	public static final String PROGRAM_SEARCH = "0310";// 条目搜索日志
	
	public static final String AD = "0121";// 广告
	public static final String LOCAL_SEARCH = "0122";// 本地搜索
	public static final String ACCOUNT_BINDING = "0123";// 用户帐号绑定打点
	public static final String RECOMMENDATION_OCN = "0124";// 推荐
	public static final String APP_SCENE = "0125";// 应用场景打点
	public static final String SCREEN = "0126";// 屏幕
	public static final String USER_INTERACTION = "0150";// 用户交互
	public static final String MAIL = "0151";// 邮箱
	public static final String ORDER = "0144";// 订购
	public static final String SHOPPING_MALL = "0141";// 网络商城
	public static final String TOUR = "0142";// 漫游
	public static final String APP = "0130";// 应用软件
	public static final String APP_REGISTER = "0140";// 应用建档
	public static final String COLUMN_AND_APP = "0131";// 栏目及应用
	public static final String WEB_BROWSE = "0132";// web浏览日志
	public static final String LOCAL_APP = "0133";// 本地应用
	public static final String MUSIC = "0134";// 音乐
	public static final String INFORMATION = "0135";// 资讯
	public static final String EDTV = "0136";// 教育电视
	public static final String LOCAL_PLAY = "0137";// 本地播放
	public static final String EDUCATION = "0138";// 智慧教学
	public static final String INTELLIGENCE_CIRCLE = "0139";// 智慧圈
	
	public static final String WECHAT_TV = "0143";// 微电影 微视频
	public static final String EMERGENCY_BROADCAST_ARRIVAL_RATE = "0160";// 应急广播接收打点
	
	public static final String CA_INFO = "0181";// 机顶盒ca信息
	public static final String LOADER = "0182";// 机顶盒更换loader打点
	public static final String UPGRADE = "0183";// 机顶盒在线升级打点
	
	/**
	 * The 02xx ids cover network state; EXTERNAL_DEVICE, KEY_INFO and HEART_BEAT each sit in their
	 * own range (04, 06, 07).
	 */
	public static final String NETWORK_INFO = "0201";// ipv4\ipv6 地址信息
	public static final String CM_INFO = "0202";// 协议证书信息
	public static final String PING = "0203";// Ping的结果信息
	public static final String AP_INFO = "0205";// Ap信息
	public static final String EXTERNAL_DEVICE = "0402";// 盒子外接硬件
	public static final String KEY_INFO = "0601";// 遥控器按键信息
	public static final String HEART_BEAT = "0701";// 系统软件心跳
	
	
	
	/**
	 * The 03xx ids record power and hardware events of the box; PROGRAM_SEARCH above shares this
	 * prefix.
	 */
	public static final String POWER_ON = "0301";// 机顶盒开机时间
	public static final String POWER_OFF = "0302";// 机顶盒关机时间
	public static final String TUNER_INFO = "0303";// 机顶盒硬件信息
	public static final String SYSTEM_RESOURCE_INFO = "0305";// 系统资源信息
	public static final String STB_MALFUNC = "0309";// 机顶盒故障切换日志
	
	/**
	 * Static and mutable, so one list is shared by every user of ServiceType in the process; it
	 * starts empty.
	 */
	protected static ArrayList<String> cache = new ArrayList<String>();
}
