/*
 * Builds one ad tracking message: the constructor opens a TrackMessage builder for the ad message
 * code, each report method adds one field under a short key, and commit sends the result. mBuilder
 * is static, so every InfoAd writes to the builder of the most recently constructed one. reportUrl
 * is the only method that filters its input.
 */
package com.melsadex.info;

//0121 广告服务
public class InfoAd {

    static final String TAG = "[iPanelICLibrary]"
	    + InfoAd.class.getSimpleName(); // 建议用此方式写TAG
    static TrackMessage.Builder mBuilder;

    public InfoAd() {
	mBuilder = TrackMessage.build("0121");
    }

    public void commit() {
	// Sends whatever the shared builder holds at this moment, including fields added through other
	// InfoAd objects since the last constructor call.
	mBuilder.send();
    }

    public void reportPortalType(int portal_type) {
	mBuilder.add("PT", portal_type);
    }

    public void reportServiceId(String s_id) {
	mBuilder.add("SI", s_id);
    }

    public void reportGroupId(int group_id) {
	mBuilder.add("G", group_id);
    }

    public void reportAdPositionId(int AdPositionId) {
	mBuilder.add("P", AdPositionId);
    }

    public void reportStart_time(String start_time) {
	mBuilder.add("ST", start_time);
    }

    public void reportEnd_time(String end_time) {
	mBuilder.add("ET", end_time);
    }

    public void reportDuration(String duration) {
	mBuilder.add("D", duration);
    }

    public void reportAdslotid(String adslotid) {
	mBuilder.add("S", adslotid);
    }

    public void reportForm(String form) {
	// Writes key F, the same key that reportCurrentFrequency uses.
	mBuilder.add("F", form);
    }

    public void reportAdid(String adid) {
	mBuilder.add("ID", adid);
    }

    public void reportContent(String content) {
	mBuilder.add("C", content);
    }

    // 广告请求时，默认是否播放
    public void reportIsDefault(String Id) {
	// Writes DF exactly as reportIs_default does.
	mBuilder.add("DF", Id);
    }

    public void reportTime_offset(String time_offset) {
	mBuilder.add("TO", time_offset);
    }

    public void reportAssetId(String AssetId) {
	mBuilder.add("AI", AssetId);
    }

    public void reportCatalogId(String CatalogId) {
	mBuilder.add("CA", CatalogId);
    }

    public void reportChannelId(String ChannelId) {
	mBuilder.add("CH", ChannelId);
    }

    public void reportAreaCode(String AreaCode) {
	mBuilder.add("AC", AreaCode);
    }

    public void reportAction(int action) {
	mBuilder.add("A", action);
    }

    public void reportParameter(String parameter) {
	mBuilder.add("PA", parameter);
    }

    // 广告投放名称
    public void reportAdName(String adName) {
	mBuilder.add("N", adName);
    }

    // 当前页面名称
    public void reportCurrentPage(String CurrentPage) {
	mBuilder.add("CP", CurrentPage);
    }

    public void reportTsid(String TSID) {
	mBuilder.add("T", TSID);
    }

    // 频道名称
    public void reportChannelName(String ChannelName) {
	mBuilder.add("CN", ChannelName);
    }

    // 频率
    public void reportCurrentFrequency(String frequency) {
	// Shares key F with reportForm.
	mBuilder.add("F", frequency);
    }

    // 场景
    public void reportScene(String SC) {
	mBuilder.add("SC", SC);
    }

    // 跳转链接
    public void reportUrl(String SC) {
	// A null link records nothing.
	if (SC != null) {
	    mBuilder.add("U", SC);
	}
    }

    public void reportIs_default(String is_default) {
	mBuilder.add("DF", is_default);
    }

    public void reportOtherData(String key, String val) {
	// Adds any key the caller chooses, with no check against the fixed keys used above.
	mBuilder.add(key, val);
    }

}
