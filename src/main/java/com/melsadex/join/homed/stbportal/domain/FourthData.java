/*
 * Plain data holder for one entry: column title, type, position, picture URL, view and column ids,
 * and how to open it, as an open type plus a URL or an APK package, class name and parameter. It
 * does no validation and has no defaults beyond Java's null and zero.
 */
package com.melsadex.join.homed.stbportal.domain;

public class FourthData {

	public String tvColumnTitle;

	public int tvColumnType;

	public int position;

	public String tvColumnPicUrl;

	public String tvColumnViewId;

	public String tvColumnColId;

	public int openType;

	public String openUrl;

	public String openApkPackage;

	public String openApkClassName;

	public String openApkParam;


	/**
	 * Getters and setters read and write the public fields directly, so a value set through either
	 * path is seen by both.
	 */
	public String getTvColumnTitle() {
		return tvColumnTitle;
	}

	public void setTvColumnTitle(String tvColumnTitle) {
		this.tvColumnTitle = tvColumnTitle;
	}

	public int getTvColumnType() {
		return tvColumnType;
	}

	public void setTvColumnType(int tvColumnType) {
		this.tvColumnType = tvColumnType;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getTvColumnPicUrl() {
		return tvColumnPicUrl;
	}

	public void setTvColumnPicUrl(String tvColumnPicUrl) {
		this.tvColumnPicUrl = tvColumnPicUrl;
	}

	public String getTvColumnViewId() {
		return tvColumnViewId;
	}

	public void setTvColumnViewId(String tvColumnViewId) {
		this.tvColumnViewId = tvColumnViewId;
	}

	public String getTvColumnColId() {
		return tvColumnColId;
	}

	public void setTvColumnColId(String tvColumnColId) {
		this.tvColumnColId = tvColumnColId;
	}

	public int getOpenType() {
		return openType;
	}

	public void setOpenType(int openType) {
		this.openType = openType;
	}

	public String getOpenUrl() {
		return openUrl;
	}

	public void setOpenUrl(String openUrl) {
		this.openUrl = openUrl;
	}

	public String getOpenApkPackage() {
		return openApkPackage;
	}

	public void setOpenApkPackage(String openApkPackage) {
		this.openApkPackage = openApkPackage;
	}

	public String getOpenApkClassName() {
		return openApkClassName;
	}

	public void setOpenApkClassName(String openApkClassName) {
		this.openApkClassName = openApkClassName;
	}

	public String getOpenApkParam() {
		return openApkParam;
	}

	public void setOpenApkParam(String openApkParam) {
		this.openApkParam = openApkParam;
	}

	/**
	 * Lists every field; null strings print as "null".
	 */
	@Override
	public String toString() {
		return "FourthData [tvColumnTitle=" + tvColumnTitle + ", tvColumnType=" + tvColumnType + ", position="
				+ position + ", tvColumnPicUrl=" + tvColumnPicUrl + ", tvColumnViewId=" + tvColumnViewId
				+ ", tvColumnColId=" + tvColumnColId + ", openType=" + openType + ", openUrl=" + openUrl
				+ ", openApkPackage=" + openApkPackage + ", openApkClassName=" + openApkClassName + ", openApkParam="
				+ openApkParam + "]";
	}

	/**
	 * Leaves every string null and every int 0.
	 */
	public FourthData() {
		super();
	}

	/**
	 * Stores all eleven arguments as given, in declaration order, without checks.
	 */
	public FourthData(String tvColumnTitle, int tvColumnType, int position, String tvColumnPicUrl,
			String tvColumnViewId, String tvColumnColId, int openType, String openUrl, String openApkPackage,
			String openApkClassName, String openApkParam) {
		super();
		this.tvColumnTitle = tvColumnTitle;
		this.tvColumnType = tvColumnType;
		this.position = position;
		this.tvColumnPicUrl = tvColumnPicUrl;
		this.tvColumnViewId = tvColumnViewId;
		this.tvColumnColId = tvColumnColId;
		this.openType = openType;
		this.openUrl = openUrl;
		this.openApkPackage = openApkPackage;
		this.openApkClassName = openApkClassName;
		this.openApkParam = openApkParam;
	}

}
