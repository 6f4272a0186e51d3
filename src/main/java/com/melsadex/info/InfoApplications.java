/*
 * Collects application details as named fields on a shared TrackMessage builder made from "0804",
 * then sends them on commit. Construct an instance first, call the report methods, then call
 * commit.
 */
package com.melsadex.info;

/**
 * 应用消息采集
 * 
 */
public class InfoApplications {

	/** 应用ID */
	static public String app_id;

	/** 应用名称 */
	static public String app_name;

	/**
	 * Static, so constructing another InfoApplications replaces the builder that every existing
	 * instance adds to and commits.
	 */
	static TrackMessage.Builder mBuilder;

	final static String TAG = "[iPanelICLibrary]" + InfoApp.class.getSimpleName();

	public InfoApplications() {
		// Must run before any report or commit call, since mBuilder stays null until then.
		mBuilder = TrackMessage.build("0804");
	}

	/**
	 * 上报智能卡ID
	 * 
	 * @param cardId
	 */
	public void reportCardId(String cardId) {
		mBuilder.add("CACardID", cardId);
	}

	/**
	 * 上报用户名
	 * @param username
	 */
	public  void reportUsername(String username){
		mBuilder.add("username", username);
	}

	/**
	 * 上报业务号
	 * @param sNumber
	 */
	public  void reportsNumber(String sNumber){
		mBuilder.add("Snumber",sNumber);
	}

	/**
	 * 上报地区ID
	 * @param latnId
	 */
	public  void reportLatnId(String latnId){
		mBuilder.add("latn_id",latnId);
	}

	/**
	 * 上报应用名称
	 * @param appName
	 */
	public  void reportAppName(String appName){
		mBuilder.add("APPName",appName);
	}

	/**
	 * 应用包名
	 * @param appPackageName
	 */
	public void reportAppPackageName(String appPackageName){
		mBuilder.add("App_packagename",appPackageName);
	}

	public void reportAppVersion(String appVersion){
		mBuilder.add("App_version",appVersion);
	}
	public  void reportmfName(String mfName){
		mBuilder.add("mf_name",mfName);
	}
	
	public void commit() {
		// Sends the fields held by the shared builder; only another constructor call creates a new
		// one.
		mBuilder.send();
	}
}
