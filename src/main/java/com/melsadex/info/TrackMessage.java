package com.melsadex.info;

import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * 跟踪消息
 * 
 *
 */

public class TrackMessage {
	static final String TAG = "[iPanelICLibrary]"+TrackMessage.class.getSimpleName();
	/**
	 * key info
	 */
	public static final String
	
	KEY_SERVICE = "service"//service type
	,
	KEY_MSG = "msg"
	,
	KEY_TIME = "time"//long string
	;

	public static final String
	//<<服务接口>>
	LIVE = "0101" //直播
	, TIMESHIFT = "0102" //时移
	, STARTOVER = "0103" //回看
	, VOD = "0104" //点播
	, COLUMN = "0105"//点播首页 目录json
	, LOCAL_MEDIA = "0108" //播放本地视频
	, NVOD = "0107" //准点点播
	
	//<<广告服务>>
	, AD = "0121"
	
	//<<开放平台模块>>
	, APP = "0130" //应用
	, WEB_BROWSE = "0132" //浏览器
	, LOCAL_APP = "0133" //本地应用启动
	, COLUMN_AND_APP = "0131" //栏目和应用
	
	//<<开放平台模块>>
	, ORDER = "0144" //应用订购页面的订单信息MSG数据
	, IMG_TXT = "0145" //图文信息页面MSG数据
	, MAIL = "0151" //邮箱信息MSG数据
	, OPEN_HOME = "0170" //欢迎界面MSG数据
	
	//<<信息类消息>>
	, KEY_INFO = "0601"//按键事件
	, USER_ACTION = "0150"//判定用户行为事件
	
	//<<搜索模块>>
	, LOCAL_SEARCH = "0122"//<<正常搜索，直播、点播搜索，data区域为搜索结果>>
	, RECOMMENDATION_OCN = "0124" //推荐模块的OCN点击事件 data区域为id
	, APP_SCENE = "0125"//<<应用模块的场景[上报场景字符串]>>
	, CONTENT_FILTER = "0126"//检索信息属性过滤 EPG
	
	//<< 网络状态相关消息 >>
	, NETWORK_INFO = "0201" //网络状态
	
	//<< OSD消息 (打开和关闭原生界面)>>
	, POWER_ON = "0301" //开机
	, POWER_OFF = "0302" //关机
	
	//<< 用户消息 >>
	, USER_INFO = "0702" //上报用户信息
	
	//<< 用户消息 >>
	, HEART_BEAT = "0701" //心跳信息
	, LOADER = "0182" //正常退出loader
	, UPGRADE = "0183" // 升级
	,CA_INFO = "0181" //设备信息
	,MOVIE_PAY_INFO="0803" //影视购买信息
	,PAGE_INFO = "0801"//页面会话信息
	,VOD_DETAIL_COLLECT="0805"//电影详情页面/影院订购统计消息
	,INSTALLED_APPLICATIONS = "0804"//应用商店安装列表
	,VOICE_INFO = "0811"//用户语音识别
	,SERVER_INTERFACE = "0812"
	,TUNER_INFO = "0303" //TUNER信息
	,STB_MALFUNC = "0309" //Stb异常汇报
	
	,POP_QR_CODE="0901"//智能弹框
	,ACCOUNT_BINDING="0123"//账号绑定
	,APP_REGISTER="0140"//应用注册
	,SWITCH_MODE="1001" // 切换视频模式
	,SWITCH_PAGE="1002" // 切换页面
	;
	public static final String
	//<<上报场景>>
	SCENE_PORTAL = "S1" //门户
	,SCENE_LIVE = "S101" //直播
	,SCENE_TIMESHIFT = "S102" //时移
	,SCENE_BTV = "S103" //回看
	,SCENE_VOD = "S104" //点播
	,SCENE_COLUMN = COLUMN //点播 直播按栏目查询的MSG数据
	,SCENE_NVOD = "S107" //准点点播
	,SCENE_LOCAL_PLAY = "S106" //播放本地视频
	,SCENE_PROTENT="S10"//个人中心
	,SCENE_NEWS = "S1"//新闻
	,SCENE_SEARCH=LOCAL_SEARCH
	,SCENE_MEGE_DETAIL="S8"//用户大表详情
	,SCENE_DETAIL = "S7"//详情页
	,SCENE_SUBJECT = "S6" //专题
	,SCENE_RANK = "S4" //排行
	,SCENE_START="S5"//开机
	,SCENE_USER_CENTER="S9"//个人中心页上报
	,SCENE_OTHER="S0"//其他
	
	,SCENE_MONITOR="S108"
	,SCENE_MONITOR_THIMESHIFT="S109"
	,SCENE_MONITOR_BTV="S110"
	,SCENE_MONITOR_PLAY="S111"
	;
	public static final String
	
	NOTYPE = "0000"//不添加信息类型
	//<<结束=============>>
		;
	
	/**
	 * Accumulates one message body, then send() passes it to ICManager.mCMService with the service
	 * type and send time in millis. If that service is not there, the message is parked in the
	 * shared cache instead.
	 */
	protected static class Builder{
		StringBuffer buffer = new StringBuffer();
		String serviceType;
		long time = System.currentTimeMillis();
		
		private String sepr = "<&>", kvHeader = "<(", kvTail = ")>", kvSepr = ",";
		
		protected Builder(){
			serviceType = null;
		}
		protected Builder(String serviceType,String sepr, String kvHeader, String kvTail, String kvSepr){
			this.serviceType = serviceType;
			this.sepr = sepr;
			this.kvHeader = kvHeader;
			this.kvTail = kvTail;
			this.kvSepr = kvSepr;
			Log.w(TAG, "Builder create:"+this.serviceType+" - "+this.sepr+" - "+this.kvHeader+" - "+this.kvTail+" - "+this.kvSepr);
		}
		protected Builder(String serviceType){
			this(serviceType,"<&>","<(",")>",",");
		}
		
		/**
		 * Appends the value raw with no separator, so when mixing it with add(key, val) the caller
		 * has to supply any separator.
		 */
		protected Builder add(Object val){
			buffer.append(val);
			Log.d(TAG, "add serviceType="+serviceType);
			return this;
		}
		/**
		 * Writes kvHeader key kvSepr val kvTail, putting sepr only between entries. With the
		 * defaults, add("a",1).add("b",2) gives "<(a,1)><&><(b,2)>".
		 */
		protected Builder add(String key, Object val){
			if(buffer.length()>0)
				buffer.append(sepr);
			buffer.append(kvHeader+key+kvSepr+val+kvTail);
			return this;
		}
		
		protected void send(){
			String content = buffer.toString();
			Log.d(TAG, "send TrackMessage"+" buffer = "+content);
			// The time is taken again here, so the value set at construction is never what gets
			// sent.
			time = System.currentTimeMillis();
			
			Log.d(TAG, "send mService = " + ICManager.mCMService+",serviceType="+serviceType);
			if (ICManager.mCMService!=null){
				// using binder service
				try{
					ICManager.mCMService.reportMsg(serviceType, String.valueOf(time), buffer.toString());
					// The buffer is emptied only after reportMsg returns. On the cache path it is
					// left as is, so a later send() from the same builder repeats the earlier
					// text.
					buffer.setLength(0);
					synchronized (cache) {
						if(cache.size() != 0){
							Log.d(TAG, "send cache.size()="+cache.size());
							for(String arrayList:cache) {
							 	Log.d(TAG, "send arrayList String ="+arrayList);
							 	// Each cached entry is split back into its own type, time and msg.
							 	String[] parts = arrayList.split("::", 3);
							 	ICManager.mCMService.reportMsg("null".equals(parts[0]) ? null : parts[0], parts[1], parts[2]);
							}
							cache.clear();
						}
					}
				} catch(RemoteException e){
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "send mCMService is null");
				String cacheString = serviceType+"::"+String.valueOf(time)+"::"+buffer.toString();
				Log.d(TAG, "send cacheString = "+cacheString);
				synchronized (cache) {
					// The cache is bounded by dropping every entry once it holds more than 100, so
					// at most 101 entries are kept.
					if(cache.size() > 100){
						cache.clear();
						Log.d(TAG, "send cache.size>1000 clear");
					}
				    cache.add(cacheString);
				}
				
			}
			
			
		}
		
		
	}
	
	protected static Builder build(){
		return new Builder();
	}
	
	protected static Builder build(String serviceType){
		return new Builder(serviceType);
	}
	
	/**
	 * Shared by all builders. Every access above synchronizes on the list itself.
	 */
	protected static final ArrayList<String> cache 
		= new ArrayList<String>();
	
}
