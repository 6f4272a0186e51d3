/*
 * Gathers search-event fields for code "0122" on a static builder shared by all instances. Callers
 * add fields with the report methods and then call commit to send them.
 */
package com.melsadex.info;

public class InfoSearch {

	static final String TAG = "[iPanelICLibrary]" + InfoSearch.class.getSimpleName();
	
	static TrackMessage.Builder mBuilder;
	
	public InfoSearch() {
		mBuilder = TrackMessage.build("0122");
	}
	/**url*/
	public void reportSearUrl(String errCode) {
		// Prefixing "" turns a null argument into the string "null" before it reaches add. Every
		// named report method here does the same, whatever its errCode parameter actually carries.
		mBuilder.add("U", "" + errCode);
	}
	/**InputType  输入类型*/
	public void reportKeyType(String errCode) {
		mBuilder.add("I", "" + errCode);
	}
	/**Key 关键字*/
	public void reportKey(String errCode) {
		mBuilder.add("K", "" + errCode);
	}
	/**KeyFrom 关键字来源*/
	public void reportKeyFrom(String errCode) {
		mBuilder.add("KF", "" + errCode);
	}
	/**Area 所在的区域*/
	public void reportArea(String errCode) {
		mBuilder.add("A", "" + errCode);
	}
	
	/**ProgramId节目串*/
	public void reportProgramids(String errCode) {
		mBuilder.add("PS", "" + errCode);
	}
	
	/**点击节目*/
	public void reportPrigidx(String errCode) {
		mBuilder.add("PG", "" + errCode);
	}
	/**跳转目的类型*/
	public void reportResultType(String errCode) {
		mBuilder.add("RT", "" + errCode);
	}
	/**跳转结果	*/
	public void reportResult(String errCode) {
		mBuilder.add("R", "" + errCode);
	}
	/**跳转推荐位标识*/
	public void reportScene(String errCode) {
		mBuilder.add("RS", "" + errCode);
	}
	/**跳转能力引用地址	*/
	public void reportUrl(String errCode) {
		mBuilder.add("RU", "" + errCode);
	}
	

	 /** 其他字段	*/
	public void reportOtherData(String key, String val) {
		// Unlike the named methods, val goes to add unchanged, so null is not converted to text.
		mBuilder.add(key, val);
	}
	
	public void commit() {
		mBuilder.send();
	}
}
