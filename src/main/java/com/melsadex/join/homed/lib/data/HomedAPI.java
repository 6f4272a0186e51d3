/*
 * Builds the full request URLs for a server API by joining configured host names from HomedConf
 * with fixed paths, and holds them in public static fields for other code to read. Two hosts are
 * cached in HOST_SLAVE and HOST_ACCESS and used by most fields. A few fields instead call
 * HomedConf getters directly for other hosts (EDTV, bonus point, message). All values are computed
 * once when the class loads. update() must be called after the HomedConf hosts change, because it
 * re-reads them and reassigns every URL field with the same host and path pairs. Two methods at
 * the end build their URLs on each call, so they never go stale.
 */
package com.melsadex.join.homed.lib.data;

/**
 * A holder with only static members: nothing here needs an instance. Callers read the fields
 * directly, so a field's value is whatever was last assigned, either when the class loaded or by
 * the most recent update().
 */
public class HomedAPI {
    /**
     * The three version constants rise in this order: VER_1 below VER_2 below VER_206. A numeric
     * comparison against sVersion therefore sorts them the same way. Their hex form is kept as
     * written; the trailing comments give the decimal values.
     */
    public static final long VER_1 = 0x10000;//65536
    public static final long VER_2 = 0x20000;//131072
    /**
     * Unlike the two constants above, this one is an int. Comparing or assigning it to the long
     * sVersion widens it without change, so 0x20600 stays 132608.
     */
    public static final int VER_206 = 0x20600;//132608

    /**
     * Static fields are initialised in textual order, so the two host fields must stay above every
     * URL field that reads them. If they were moved below, each URL built from them at class load
     * would start with the text null, since Java string concatenation turns a null reference into
     * that text. They are non-final because update() reassigns them.
     */
    public static String HOST_SLAVE = HomedConf.getSlaveHost();
    /**
     * Read once from HomedConf at class load. Fields built from HOST_ACCESS keep that value until
     * update() rebuilds them, even if HomedConf later reports a different access host.
     */
    public static String HOST_ACCESS = HomedConf.getAccessHost();
    /**
     * No URL in this class is built from WS_URL. It is only read from HomedConf here and again in
     * update(), so callers always take it directly.
     */
    public static String WS_URL = HomedConf.getWSHost();
    /**
     * Mutable shared version value that starts at VER_1. update() never touches it, so a change to
     * it survives host refreshes, and a host refresh does not reset it.
     */
    public  static long sVersion = HomedAPI.VER_1;

//    1.account
    public static String ACCOUNT_USER_GET_LIST = HomedAPI.HOST_ACCESS + "/account/user/get_list";
	/**
	 * Each URL field is the chosen host followed by a fixed path. For example, if HOST_ACCESS is H
	 * when the class loads, this field becomes H + "/account/login". To change a path, edit it
	 * both here and in the matching line of update(); otherwise the old path comes back after the
	 * first refresh.
	 */
	public static String ACCOUNT_LOGIN = HomedAPI.HOST_ACCESS + "/account/login";
    /**
     * This field and the refresh-token one sit with the account entries but are built on
     * HOST_SLAVE, not HOST_ACCESS. update() keeps the same host choice, and any change must be
     * made in both places.
     */
    public static String ACCOUNT_VISITOR_LOGIN = HomedAPI.HOST_SLAVE + "/account/get_access_token";
    public static String REFRESH_ACCESS_TOKEN = HomedAPI.HOST_SLAVE + "/account/refresh_access_token";
	public static String ACCOUNT_LOGIN_V2 = HomedAPI.HOST_ACCESS + "/account/user/v2/login";
	public static String ACCOUNT_LOGOUT = HomedAPI.HOST_ACCESS + "/account/logout";
    public static String ACCOUNT_FORCE_LOGOUT = HomedAPI.HOST_ACCESS + "/account/forced_logout";

	public static String ACCOUNT_GET_ACCOUNT_BALANCE = HomedAPI.HOST_ACCESS + "/account/get_account_balance";
	public static String ACCOUNT_ICON_GET_LIST = HomedAPI.HOST_ACCESS + "/account/icon/get_list";
	public static String ACCOUNT_USER_GET_INFO = HomedAPI.HOST_ACCESS + "/account/user/get_info";
	public static String ACCOUNT_USER_ADJUST_INFO = HomedAPI.HOST_ACCESS + "/account/user/adjust_info";
	public static String ACCOUNT_USER_ADJUST_PWD = HomedAPI.HOST_ACCESS + "/account/user/adjust_pwd";
	public static String ACCOUNT_USER_ADD = HomedAPI.HOST_ACCESS + "/account/user/add";
	public static String ACCOUNT_USER_VERIFY_PWD = HomedAPI.HOST_ACCESS + "/account/user/verify_pwd";
	public static String ACCOUNT_USER_CANCEL_RELEVANCE = HomedAPI.HOST_ACCESS + "/account/user/cancel_relevance";
	public static String ACCOUNT_USER_DELETE_RELEVANCE = HomedAPI.HOST_ACCESS + "/account/user/delete";
	public static String ACCOUNT_USER_NAME_IS_UNIQUENESS = HomedAPI.HOST_ACCESS + "/account/user/name_is_uniqueness";
	public static String ACCOUNT_USER_REGISTER = HomedAPI.HOST_ACCESS + "/account/user/register";
	public static String ACCOUNT_USERLABEL_GET_LIST = HomedAPI.HOST_ACCESS + "/account/userlabel/get_list";
	public static String ACCOUNT_USERLABEL_SET = HomedAPI.HOST_ACCESS + "/account/userlabel/set";
	public static String ACCOUNT_USER_THIRDPARTY_BIND = HomedAPI.HOST_ACCESS + "/account/user/thirdparty_bind";
	public static String ACCOUNT_USER_CANCEL_THIRDPARTY_BIND= HomedAPI.HOST_ACCESS + "/account/user/cancel_thirdparty_bind";
	public static String ACCOUNT_THIRDPARTY_ACCESS = HomedAPI.HOST_ACCESS + "/account/thirdparty_access";
	public static String ACCOUNT_USER_V2_THIRDPARTY_ACCESS = HomedAPI.HOST_ACCESS + "/account/user/v2/thirdparty_access";
	public static String ACCOUNT_GET_REGIONCODE = HomedAPI.HOST_ACCESS + "/account/get_regioncode";
//    2.homed
	public static String HOMED_PROGRAM_TYPE_GET_LIST = HomedAPI.HOST_SLAVE + "/homed/programtype/get_list";
	/**
	 * Every entry in this group, and in the application and search groups below, is built on
	 * HOST_SLAVE.
	 */
	public static String HOMED_PROGRAM_TYPE_GET_USED_LAYOUT = HomedAPI.HOST_SLAVE + "/homed/programtype/get_used_layout";
	public static String HOMED_PROGRAM_ENTER = HomedAPI.HOST_SLAVE + "/homed/program/enter";
	public static String HOMED_PROGRAM_EXIT = HomedAPI.HOST_SLAVE + "/homed/program/exit";
	public static String HOMED_PROGRAM_GET_LIST = HomedAPI.HOST_SLAVE + "/homed/program/get_list";
	public static String HOMED_PROGRAM_GET_PRERELEASE_LIST = HomedAPI.HOST_SLAVE + "/homed/program/get_prerelease_list";
	public static String HOMED_PATCHWALL_GET_LIST = HomedAPI.HOST_SLAVE + "/homed/patchwall/get_list";
//	3.application
	public static String APPLICATION_WEATHER_GET_FORECAST = HomedAPI.HOST_SLAVE + "/application/weather/get_weather_forecast";
	public static String APPLICATION_PORTAL_GET_LIST = HomedAPI.HOST_SLAVE + "/application/portal/get_list";
	public static String APPLICATION_PORTALSTYLE_GET_LIST = HomedAPI.HOST_SLAVE + "/application/portalstyle/get_list";
//	4.search
	public static String SEARCH_GET_HOT_KEYWORD = HomedAPI.HOST_SLAVE + "/search/get_hot_keyword";
	public static String SEARCH_SEARCH_HOT_KEYWORD = HomedAPI.HOST_SLAVE + "/search/search_hot_keyword";
	public static String SEARCH_SEARCH_BY_KEYWORD = HomedAPI.HOST_SLAVE + "/search/search_by_keyword";
//	5.media
	public static String MEDIA_GET_AUTHORITY_INFO = HomedAPI.HOST_SLAVE + "/media/get_authority_info";
	/**
	 * This field is grouped under media, but its path is under /feemanager/ordermanager on
	 * HOST_SLAVE. The next field is built on HOST_ACCESS even though it sits among the HOST_SLAVE
	 * media entries.
	 */
	public static String MEDIA_GET_PACKAGE_LIST = HomedAPI.HOST_SLAVE + "/feemanager/ordermanager/get_package_list";
	public static String ACCOUNT_GATEWAY = HomedAPI.HOST_ACCESS + "/account/gateway";
	public static String MEDIA_AUTHORITY_VERIFY = HomedAPI.HOST_SLAVE + "/media/authority_verify";
	public static String MEDIA_EVENT_GET_LIST = HomedAPI.HOST_SLAVE + "/media/event/get_list";
	public static String MEDIA_EVENT_GET_INFO = HomedAPI.HOST_SLAVE + "/media/event/get_info";
	public static String MEDIA_EVENT_SET_OFFTIME = HomedAPI.HOST_SLAVE + "/media/event/set_offtime";
	public static String MEDIA_EVENT_GET_ORDER_LIST = HomedAPI.HOST_SLAVE + "/media/event/get_order_list";
	public static String MEDIA_EVENT_SET_ORDER = HomedAPI.HOST_SLAVE + "/media/event/set_order";
	public static String MEDIA_EVENT_CANCEL_ORDER = HomedAPI.HOST_SLAVE + "/media/event/cancel_order";
	public static String MEDIA_EVENT_GET_SEEK_LIST = HomedAPI.HOST_SLAVE + "/media/event/get_seek_list";
	public static String MEDIA_VIDEO_GET_INFO = HomedAPI.HOST_SLAVE + "/media/video/get_info";
	public static String MEDIA_VIDEO_GET_ORDER_LIST = HomedAPI.HOST_SLAVE + "/media/video/get_order_list";
	public static String MEDIA_VIDEO_SET_ORDER = HomedAPI.HOST_SLAVE + "/media/video/set_order";
	public static String MEDIA_SERIES_GET_INFO = HomedAPI.HOST_SLAVE + "/media/series/get_info";
	public static String MEDIA_SERIES_GET_VIDEO_LIST = HomedAPI.HOST_SLAVE + "/media/series/get_video_list";
	public static String MEDIA_SERIES_GET_SUBJECT_LIST = HomedAPI.HOST_SLAVE + "/media/series/get_subject_list";
	public static String MEDIA_AGGREGATION_GET_INFO = HomedAPI.HOST_SLAVE + "/media/aggregation/get_info";
	public static String MEDIA_SERIES_GET_EVENT_LIST = HomedAPI.HOST_SLAVE + "/media/series/get_event_list";
	public static String MEDIA_VIDEO_SET_OFFTIME = HomedAPI.HOST_SLAVE + "/media/video/set_offtime";
	public static String MEDIA_CHANNEL_GET_LIST = HomedAPI.HOST_SLAVE + "/media/channel/get_list";
	public static String MEDIA_CHANNEL_GET_INFO = HomedAPI.HOST_SLAVE + "/media/channel/get_info";
	public static String MEDIA_CHANNEL_GET_CFG = HomedAPI.HOST_SLAVE + "/media/channel/get_cfg";
	public static String MEDIA_CHANNEL_GET_OFF_CHANNEL = HomedAPI.HOST_SLAVE + "/media/channel/get_off_channel";
	public static String MEDIA_CHANNEL_GET_SERIES_LIST = HomedAPI.HOST_SLAVE + "/media/channel/get_series_list";
	public static String MEDIA_CHANNEL_SET_OFF_CHANNEL = HomedAPI.HOST_SLAVE + "/media/channel/set_off_channel";
	public static String MEDIA_CHANNEL_SET_HIDE = HomedAPI.HOST_SLAVE + "/media/channel/set_hide";
	public static String MEDIA_CHANNEL_CANCEL_HIDE = HomedAPI.HOST_SLAVE + "/media/channel/cancel_hide";
	public static String MEDIA_CHANNEL_MOVE = HomedAPI.HOST_SLAVE + "/media/channel/move";
	public static String MEDIA_CHANNEL_UPDATE_PERSONAL_LIST = HomedAPI.HOST_SLAVE + "/media/channel/update_personal_list";
	public static String MEDIA_MOSAICCHANNEL_GET_LIST = HomedAPI.HOST_SLAVE + "/media/mosaicchannel/get_list";
	public static String MEDIA_MOSAICCHANNEL_GET_INFO = HomedAPI.HOST_SLAVE + "/media/mosaicchannel/get_info";
	/**
	 * These three paths lie outside /media (monitor and lock) but still use HOST_SLAVE like the
	 * surrounding fields.
	 */
	public static String MONITOR_GET_INFO= HomedAPI.HOST_SLAVE + "/monitor/channel/get_info";
	public static String LOCK_SET= HomedAPI.HOST_SLAVE + "/lock/set";
	public static String LOCK_CANCEL= HomedAPI.HOST_SLAVE + "/lock/cancel";
	public static String MEDIA_ALBUM_GET_INFO = HomedAPI.HOST_SLAVE + "/media/album/get_info";
	public static String MEDIA_ALBUM_GET_LIST = HomedAPI.HOST_SLAVE + "/media/album/get_list";
	public static String MEDIA_MUSIC_GET_INFO = HomedAPI.HOST_SLAVE + "/media/music/get_info";
	public static String MEDIA_MUSIC_GET_LIST = HomedAPI.HOST_SLAVE + "/media/music/get_list";
	public static String MEDIA_MUSIC_SET_OFFTIME = HomedAPI.HOST_SLAVE + "/media/music/set_offtime";

//	6.news
	public static String NEWS_GET_INFO= HomedAPI.HOST_SLAVE + "/news/get_info";
	/**
	 * This search path and the recommend paths below are grouped under news but all use
	 * HOST_SLAVE. The RECOOMEND spelling is part of the field names that callers reference, so it
	 * must stay as it is.
	 */
	public static String SEARCH_SEARCH_SIMILAR_EVENT = HomedAPI.HOST_SLAVE + "/search/search_similar_event";
	public static String RECOMMEND_GET_RECOMMEND_BY_ID = HomedAPI.HOST_SLAVE + "/recommend/get_recommend_by_id";
	public static String RECOMMEND_GET_RECOMMEND_BY_LABEL = HomedAPI.HOST_SLAVE + "/recommend/get_recommend_by_label";
	public static String RECOMMEND_GET_RECOMMEND_BY_USER = HomedAPI.HOST_SLAVE + "/recommend/get_recommend_by_user";
	public static String RECOOMEND_GET_TOP_RECOMMEND = HomedAPI.HOST_SLAVE + "/recommend/get_top_recommend";
	public static String RECOOMEND_GET_CONTENT_RECOMMEND = HomedAPI.HOST_SLAVE + "/recommend/get_content_recommend";
	public static String RECOOMEND_GET_USER_STREAMING = HomedAPI.HOST_SLAVE + "/recommend/get_user_streaming";
//	7.device
	public static String ACCOUNT_DEVICE_GET_LIST = HomedAPI.HOST_ACCESS + "/account/device/get_list";
//	8.favorite
	public static String FAVORITE_GET_LIST = HomedAPI.HOST_SLAVE + "/favorite/get_list";
	public static String FAVORITE_SET = HomedAPI.HOST_SLAVE + "/favorite/set";
	public static String FAVORITE_CANCEL = HomedAPI.HOST_SLAVE + "/favorite/cancel";
	// 9.history
	public static String HISTORY_GET_LIST = HomedAPI.HOST_SLAVE + "/history/get_list";
	public static String HISTORY_DELETE = HomedAPI.HOST_SLAVE
			+ "/history/delete";
	public static String HISTORY_GET_SEARCH_LIST = HomedAPI.HOST_SLAVE + "/history/get_search_list";
	public static String HISTORY_DELETE_SEARCH_LIST = HomedAPI.HOST_SLAVE + "/history/delete_search_list";
	public static String HISTORY_ADD_SEARCH_RECORD = HomedAPI.HOST_SLAVE + "/history/add_search_record";


//	12.feemanager
	@Deprecated
	public static String FEEMANAGER_ORDERMANAGER_BUY = HomedAPI.HOST_SLAVE + "/feemanager/ordermanager/buy";
	/**
	 * Each value here is one string that is split across two source lines. The deprecated BUY
	 * field above is still declared and is still rebuilt in update(), so it stays in step with the
	 * host like the others.
	 */
	public static String FEEMANAGER_ORDERMANAGER_GET_PRICE_INFO = HomedAPI.HOST_SLAVE
			+ "/feemanager/ordermanager/get_price_info";
	/**
	 * This is the only order-manager URL built on HOST_ACCESS; the others in this group use
	 * HOST_SLAVE. update() repeats the same split.
	 */
	public static String FEEMANAGER_ORDERMANAGER_GET_ORDER_LIST = HomedAPI.HOST_ACCESS
			+ "/feemanager/ordermanager/get_order_list";
	public static String FEEMANAGER_ORDERMANAGER_GET_PACKAGE_INFO = HomedAPI.HOST_SLAVE
			+ "/feemanager/ordermanager/get_package_info";
	public static String FEEMANAGER_ORDERMANAGER_PAY = HomedAPI.HOST_SLAVE
			+ "/feemanager/ordermanager/pay";
	public static String FEEMANAGER_ORDERMANAGER_CREATE_ORDER = HomedAPI.HOST_SLAVE
			+ "/feemanager/ordermanager/create_order";
	public static String FEEMANAGER_ORDERMANAGER_CANCEL = HomedAPI.HOST_SLAVE
			+ "/feemanager/ordermanager/cancel";
	public static String FEEMANAGER_ORDERMANAGER_CONSUME = HomedAPI.HOST_SLAVE
			+ "/feemanager/ordermanager/consume";

//	11.score
	public static String SCORE_SCORE= HomedAPI.HOST_SLAVE + "/score/score";
	public static String SCORE_CANCEL_PRAISE= HomedAPI.HOST_SLAVE + "/score/cancel_praise";
	public static String SCORE_DELETE_COMMENT= HomedAPI.HOST_SLAVE + "/score/delete_comment";
	public static String SCORE_PRAISE= HomedAPI.HOST_SLAVE + "/score/praise";
	public static String SCORE_COMMENT= HomedAPI.HOST_SLAVE + "/score/comment";
	public static String SCORE_GET_HISTORY_COMMENT= HomedAPI.HOST_SLAVE + "/score/get_history_comment";
//	13.system
	public static String SYSTEM_GET_CURRENT_UTC = HomedAPI.HOST_SLAVE + "/system/get_current_utc";
	public static String SYSTEM_SET = HomedAPI.HOST_SLAVE + "/system/set";
	public static String SYSTEM_GET = HomedAPI.HOST_SLAVE + "/system/get";
//	14.top
	public static String TOP_GET_LIST = HomedAPI.HOST_SLAVE + "/top/get_list";
//	15.ad
	public static String AD_GET_LIST= HomedAPI.HOST_SLAVE + "/ad/get_list";
	public static String AD_GET_ACCOUNT_INFO= HomedAPI.HOST_SLAVE + "/ad/get_account_info";
//  16.SUBJECT
	public static String SUBJECT_GET_INFO = HomedAPI.HOST_SLAVE + "/subject/get_info";
	public static String SUBJECT_PROGRAM_GET_LIST = HomedAPI.HOST_SLAVE + "/subject/program/get_list";
	/**
	 * A port is added straight after HOST_SLAVE without a path separator. This only forms a valid
	 * URL when HOST_SLAVE ends at the host name, with no port and no trailing path. For a host
	 * value H the result is H + ":13160/collect".
	 */
	public static String ACTION_DATA_ACQUISITION = HomedAPI.HOST_SLAVE+":13160/collect";

//  17.rank
	public static String RANK_GET_LIST = HOST_SLAVE + "/rank/get_list";
//	18.filter
	public static String FILTER_FILTER = HomedAPI.HOST_SLAVE + "/filter/filter";
	public static String FILTER_FILTER_PROGRAM = HomedAPI.HOST_SLAVE + "/filter/filter_program";
	/**
	 * The bare name HOST_SLAVE and the qualified form HomedAPI.HOST_SLAVE refer to the same static
	 * field, so mixing the two styles has no effect on the value.
	 */
	public static String FILTER_GET_CONTENTTYPE_KEYWORDS = HOST_SLAVE + "/filter/get_contenttype_keywords";
	public static String FILTER_GET_FILTER_KEYWORDS = HOST_SLAVE + "/filter/get_filter_keywords";
//	19.CONFIG
	public static String CONFIG_FILTER_GET_LIST = HomedAPI.HOST_SLAVE + "/config/filter/get_list";
	public static String CONFIG_USERLABEL_GET_LIST = HOST_SLAVE + "/config/userlabel/get_list";
	public static String CONFIG_TAG_GET_LIST = HOST_SLAVE + "/config/tag/get_list";
	public static String CONFIG_TAG_RULE_GET = HOST_SLAVE + "/config/tag/rule/get";
//  20.ROOM
	public static String ROOM_GET_INFO = HOST_SLAVE + "/room/get_info";
	public static String ROOM_USER_GET_LIST  = HOST_SLAVE + "/room/user/get_list";
//	22.system_suggection
	public static String SYSTEM_SUGGESTION_SUGGEST = HomedAPI.HOST_ACCESS + "/system/suggestion/suggest";
	public static String SYSTEM_SUGGESTION_GET_TYPE_LIST = HomedAPI.HOST_ACCESS + "/system/suggestion/get_type_list";
	//the latest msg
	public static String ROOM_DANME_MSG_GET = HomedAPI.HOST_SLAVE + "/danmu/msg/get";
	//consume event list
	public static String ROOM_EVENT_GET_LSIT = HomedAPI.HOST_SLAVE+"/room/event/get_list";
	/**
	 * Builds exactly the same URL as MEDIA_GET_AUTHORITY_INFO. The two are separate fields, so
	 * editing one path in the declarations or in update() leaves the other unchanged.
	 */
	public static String GET_AUTHORITY_INTO = HOST_SLAVE + "/media/get_authority_info";
	//EDTV
	public static String  EDTV_GET_INTERACTION = HomedConf.getEdtvHost()+"/EDTV/get_interaction";
	/**
	 * The EDTV host is not cached in a field. Each of these expressions calls HomedConf again,
	 * both at class load and again in update().
	 */
	public static String  EDTV_GET_INTERACTION_INFO = HomedConf.getEdtvHost() + "/EDTV/get_interaction_info";
	//SEARCH
	public static String	SEARCH_GET_ASSOCIATE_ELEMENTS = HOST_SLAVE + "/search/get_associate_elements";
	public static String	PARTNER_GET_LIST = HOST_SLAVE + "/config/partner/get_list";
	public static String	MEDIATYPE_GET_INFO= HOST_SLAVE + "/config/mediatype/get_info";
	public static String	BAIKE_GET_LIST= HOST_SLAVE + "/baike/get_list";
	public static String	BAIKE_GET_INFO= HOST_SLAVE + "/baike/get_info";
	public static String	BAIKE_GET_RELATED_WORK= HOST_SLAVE + "/baike/get_related_works";
	public static String	APPMANAGER_GET_INFO= HOST_SLAVE + "/application/appmanager/get_info";
	public static String	IMAGE_ALALYSIS= HOST_SLAVE + "/image/analysis";
	/**
	 * These bonus-point URLs call HomedConf.getBonusPointHost() for each field instead of using a
	 * cached host. update() repeats those calls, so a changed host is picked up only when update()
	 * runs.
	 */
	public static String	BONUSPOINT_MEMBER_CLAIM= HomedConf.getBonusPointHost() + "/bonuspoint/member/claim";
	public static String	BONUSPOINT_ACCOUNT_SIGN= HomedConf.getBonusPointHost() + "/bonuspoint/account/sign";
	public static String	BONUSPOINT_MEMBER_TASK_LIST= HomedConf.getBonusPointHost() + "/bonuspoint/member/task/get_list";
	public static String	BONUSPOINT_MEMBER_INFO= HomedConf.getBonusPointHost() + "/bonuspoint/member/get_info";
	public static String	BONUSPOINT_MEMBER_GET_LIST= HomedConf.getBonusPointHost() + "/bonuspoint/member/get_list";
	public static String	ACCOUNT_ADMIN_SET_RESTRICT= HomedAPI.HOST_ACCESS + "/account/admin/set_restrict";
	public static String	ACCOUNT_ADMIN_GET_RESTRICT= HomedAPI.HOST_ACCESS + "/account/admin/get_restrict";
	public static String	ACCOUNT_USER_GET_VERIFY_CODE= HomedAPI.HOST_ACCESS + "/account/user/get_verify_code";
	public static String	ACCOUNT_USER_VALIDATE_VERIFY_CODE= HomedAPI.HOST_ACCESS + "/account/user/validate_verify_code";
	public static String	ACCOUNT_ADMIN_PASSWD= HomedAPI.HOST_ACCESS + "/account/admin/passwd";
	public static String	ACCOUNT_ADMIN_VERIFY_PWD= HomedAPI.HOST_ACCESS + "/account/admin/verify_pwd";
	public static String	ACCOUNT_ADMIN_TIMELIMIT= HomedAPI.HOST_ACCESS + "/account/admin/timelimit";
	public static String	ACCOUNT_ADMIN_SET_USEDTIME= HomedAPI.HOST_ACCESS + "/account/admin/set_usedtime";
	public static String	ACCOUNT_ADMIN_PAYLIMIT= HomedAPI.HOST_ACCESS + "/account/admin/paylimit";
	public static String	ACCOUNT_ADMIN_IDENTITY_VERIFY= HomedAPI.HOST_ACCESS + "/account/admin/identity_verify";
	/**
	 * The message host also comes straight from HomedConf for each field. Like the bonus-point
	 * entries, it is refreshed only by update().
	 */
	public static String   MESSAGE_NOTICES_GET_LIST = HomedConf.getMessageHost() + "/message/notices/get_list";
	public static String   MESSAGE_NOTICES_GET_TYPE_LIST = HomedConf.getMessageHost() + "/message/notices/get_type_list";
	public static String   MESSAGE_NOTICES_DELETE = HomedConf.getMessageHost() + "/message/notices/delete";
	public static String   MESSAGE_NOTICES_SET_STATUS = HomedConf.getMessageHost() + "/message/notices/set_status";
	public static String   PLAYLIST_GET_LIST = HOST_SLAVE + "/playlist/get_list";
	public static String    PLAYLIST_PROGRAM_GET_LIST = HOST_SLAVE + "/playlist/program/get_list";
	/**
	 * Re-reads the hosts from HomedConf and reassigns every URL field declared above, using the
	 * same host and path for each. Call it after the HomedConf host values change, before building
	 * any request; until then the fields keep the hosts read at class load. The fields are
	 * assigned one at a time, so a request built while this runs can mix old and new hosts.
	 */
	public static void update() {
		// The cached hosts are reassigned first because all of the following lines read HOST_SLAVE
		// and HOST_ACCESS. If these three lines were moved lower, the URLs above them would be
		// rebuilt from the old hosts.
		HOST_SLAVE = HomedConf.getSlaveHost();
		HOST_ACCESS = HomedConf.getAccessHost();
		WS_URL = HomedConf.getWSHost();
//       1.ACCOUNT
		ACCOUNT_USER_GET_LIST = HOST_ACCESS + "/account/user/get_list";
		// Each line here mirrors one field initialiser, with the same host and path. The order of
		// the later assignments does not matter, since each one reads only the hosts refreshed
		// above and none reads another URL field.
		ACCOUNT_LOGIN = HOST_ACCESS + "/account/login";
		ACCOUNT_VISITOR_LOGIN = HOST_SLAVE + "/account/get_access_token";
		REFRESH_ACCESS_TOKEN = HOST_SLAVE + "/account/refresh_access_token";
		ACCOUNT_LOGIN_V2 = HOST_ACCESS + "/account/user/v2/login";
		ACCOUNT_LOGOUT = HOST_ACCESS + "/account/logout";
        ACCOUNT_FORCE_LOGOUT = HOST_ACCESS + "/account/forced_logout";

		ACCOUNT_GET_ACCOUNT_BALANCE = HOST_ACCESS + "/account/get_account_balance";
		ACCOUNT_ICON_GET_LIST = HOST_ACCESS + "/account/icon/get_list";
		ACCOUNT_USER_GET_INFO = HOST_ACCESS + "/account/user/get_info";
		ACCOUNT_USER_ADJUST_INFO = HOST_ACCESS + "/account/user/adjust_info";
		ACCOUNT_USER_ADJUST_PWD = HOST_ACCESS + "/account/user/adjust_pwd";
		ACCOUNT_USER_ADD = HOST_ACCESS + "/account/user/add";
		ACCOUNT_USER_VERIFY_PWD = HOST_ACCESS + "/account/user/verify_pwd";
		ACCOUNT_USER_CANCEL_RELEVANCE = HOST_ACCESS + "/account/user/cancel_relevance";
		ACCOUNT_USER_DELETE_RELEVANCE = HOST_ACCESS + "/account/user/delete";
		ACCOUNT_USER_NAME_IS_UNIQUENESS = HOST_ACCESS + "/account/user/name_is_uniqueness";
		ACCOUNT_USER_REGISTER = HOST_ACCESS + "/account/user/register";
		ACCOUNT_USERLABEL_GET_LIST = HOST_ACCESS + "/account/userlabel/get_list";
		ACCOUNT_USERLABEL_SET = HOST_ACCESS + "/account/userlabel/set";
		ACCOUNT_USER_THIRDPARTY_BIND = HOST_ACCESS + "/account/user/thirdparty_bind";
		ACCOUNT_USER_CANCEL_THIRDPARTY_BIND= HOST_ACCESS + "/account/user/cancel_thirdparty_bind";
		ACCOUNT_THIRDPARTY_ACCESS = HOST_ACCESS + "/account/thirdparty_access";
		ACCOUNT_USER_V2_THIRDPARTY_ACCESS = HOST_ACCESS + "/account/user/v2/thirdparty_access";
		ACCOUNT_GET_REGIONCODE = HOST_ACCESS + "/account/get_regioncode";
//    2.homed
		HOMED_PROGRAM_TYPE_GET_LIST = HOST_SLAVE + "/homed/programtype/get_list";
		HOMED_PROGRAM_TYPE_GET_USED_LAYOUT = HOST_SLAVE + "/homed/programtype/get_used_layout";
		HOMED_PROGRAM_ENTER = HOST_SLAVE + "/homed/program/enter";
		HOMED_PROGRAM_EXIT = HOST_SLAVE + "/homed/program/exit";
		HOMED_PROGRAM_GET_LIST = HOST_SLAVE + "/homed/program/get_list";
		HOMED_PROGRAM_GET_PRERELEASE_LIST = HOST_SLAVE + "/homed/program/get_prerelease_list";
		HOMED_PATCHWALL_GET_LIST = HOST_SLAVE + "/homed/patchwall/get_list";
//		3.application
		APPLICATION_WEATHER_GET_FORECAST = HOST_SLAVE + "/application/weather/get_weather_forecast";
		APPLICATION_PORTAL_GET_LIST = HOST_SLAVE + "/application/portal/get_list";
		APPLICATION_PORTALSTYLE_GET_LIST = HOST_SLAVE + "/application/portalstyle/get_list";
//		4.search
		SEARCH_GET_HOT_KEYWORD = HOST_SLAVE + "/search/get_hot_keyword";
		SEARCH_SEARCH_HOT_KEYWORD = HOST_SLAVE + "/search/search_hot_keyword";
		SEARCH_SEARCH_BY_KEYWORD = HOST_SLAVE + "/search/search_by_keyword";
//		5.media
		MEDIA_GET_AUTHORITY_INFO = HOST_SLAVE + "/media/get_authority_info";
		MEDIA_GET_PACKAGE_LIST = HOST_SLAVE + "/feemanager/ordermanager/get_package_list";
		// This line keeps HOST_ACCESS for the gateway field, matching its declaration, even though
		// it sits among the HOST_SLAVE media entries.
		ACCOUNT_GATEWAY = HOST_ACCESS + "/account/gateway";
		MEDIA_AUTHORITY_VERIFY = HOST_SLAVE + "/media/authority_verify";
		MEDIA_EVENT_GET_LIST = HOST_SLAVE + "/media/event/get_list";
		MEDIA_EVENT_GET_INFO = HOST_SLAVE + "/media/event/get_info";
		MEDIA_EVENT_SET_OFFTIME = HOST_SLAVE + "/media/event/set_offtime";
		MEDIA_EVENT_GET_ORDER_LIST = HOST_SLAVE + "/media/event/get_order_list";
		MEDIA_EVENT_SET_ORDER = HOST_SLAVE + "/media/event/set_order";
		MEDIA_EVENT_CANCEL_ORDER = HOST_SLAVE + "/media/event/cancel_order";
		MEDIA_EVENT_GET_SEEK_LIST = HOST_SLAVE + "/media/event/get_seek_list";
		MEDIA_VIDEO_GET_INFO = HOST_SLAVE + "/media/video/get_info";
		MEDIA_VIDEO_GET_ORDER_LIST = HOST_SLAVE + "/media/video/get_order_list";
		MEDIA_VIDEO_SET_ORDER = HOST_SLAVE + "/media/video/set_order";
		MEDIA_SERIES_GET_INFO = HOST_SLAVE + "/media/series/get_info";
		MEDIA_SERIES_GET_VIDEO_LIST = HOST_SLAVE + "/media/series/get_video_list";
		MEDIA_SERIES_GET_SUBJECT_LIST = HOST_SLAVE + "/media/series/get_subject_list";
		MEDIA_AGGREGATION_GET_INFO = HOST_SLAVE + "/media/aggregation/get_info";
		MEDIA_SERIES_GET_EVENT_LIST = HOST_SLAVE + "/media/series/get_event_list";
		MEDIA_VIDEO_SET_OFFTIME = HOST_SLAVE + "/media/video/set_offtime";
		MEDIA_CHANNEL_GET_LIST = HOST_SLAVE + "/media/channel/get_list";
		MEDIA_CHANNEL_GET_INFO = HOST_SLAVE + "/media/channel/get_info";
		MEDIA_CHANNEL_GET_CFG = HOST_SLAVE + "/media/channel/get_cfg";
		MEDIA_CHANNEL_GET_OFF_CHANNEL = HOST_SLAVE + "/media/channel/get_off_channel";
		MEDIA_CHANNEL_GET_SERIES_LIST = HOST_SLAVE + "/media/channel/get_series_list";
		MEDIA_CHANNEL_SET_OFF_CHANNEL = HOST_SLAVE + "/media/channel/set_off_channel";
		MEDIA_CHANNEL_SET_HIDE = HOST_SLAVE + "/media/channel/set_hide";
		MEDIA_CHANNEL_CANCEL_HIDE = HOST_SLAVE + "/media/channel/cancel_hide";
		MEDIA_CHANNEL_MOVE = HOST_SLAVE + "/media/channel/move";
		MEDIA_CHANNEL_UPDATE_PERSONAL_LIST = HOST_SLAVE + "/media/channel/update_personal_list";
		MEDIA_MOSAICCHANNEL_GET_LIST = HOST_SLAVE + "/media/mosaicchannel/get_list";
		MEDIA_MOSAICCHANNEL_GET_INFO = HOST_SLAVE + "/media/mosaicchannel/get_info";
		MONITOR_GET_INFO= HOST_SLAVE + "/monitor/channel/get_info";
		LOCK_SET= HOST_SLAVE + "/lock/set";
		LOCK_CANCEL= HOST_SLAVE + "/lock/cancel";
		MEDIA_ALBUM_GET_INFO = HOST_SLAVE + "/media/album/get_info";
		MEDIA_ALBUM_GET_LIST = HOST_SLAVE + "/media/album/get_list";
		MEDIA_MUSIC_GET_INFO = HOST_SLAVE + "/media/music/get_info";
		MEDIA_MUSIC_GET_LIST = HOST_SLAVE + "/media/music/get_list";
		MEDIA_MUSIC_SET_OFFTIME = HOST_SLAVE + "/media/music/set_offtime";
//		6.news
		NEWS_GET_INFO= HOST_SLAVE + "/news/get_info";
		SEARCH_SEARCH_SIMILAR_EVENT = HOST_SLAVE + "/search/search_similar_event";
		RECOMMEND_GET_RECOMMEND_BY_ID = HOST_SLAVE + "/recommend/get_recommend_by_id";
		RECOMMEND_GET_RECOMMEND_BY_LABEL = HOST_SLAVE + "/recommend/get_recommend_by_label";
		RECOMMEND_GET_RECOMMEND_BY_USER = HOST_SLAVE + "/recommend/get_recommend_by_user";
		RECOOMEND_GET_TOP_RECOMMEND = HOST_SLAVE + "/recommend/get_top_recommend";
		RECOOMEND_GET_CONTENT_RECOMMEND = HOST_SLAVE + "/recommend/get_content_recommend";
		RECOOMEND_GET_USER_STREAMING = HOST_SLAVE + "/recommend/get_user_streaming";
//		7.device
		ACCOUNT_DEVICE_GET_LIST = HOST_ACCESS + "/account/device/get_list";
//		8.favorite
		FAVORITE_GET_LIST = HOST_SLAVE + "/favorite/get_list";
		FAVORITE_SET = HOST_SLAVE + "/favorite/set";
		FAVORITE_CANCEL = HOST_SLAVE + "/favorite/cancel";
// 9.history
		HISTORY_GET_LIST = HOST_SLAVE + "/history/get_list";
		HISTORY_DELETE = HOST_SLAVE
				+ "/history/delete";
		// The deprecated buy URL is rebuilt along with the rest, so code that still reads it gets
		// the current host.
		FEEMANAGER_ORDERMANAGER_BUY = HOST_SLAVE + "/feemanager/ordermanager/buy";
		FEEMANAGER_ORDERMANAGER_GET_PRICE_INFO = HOST_SLAVE
				+ "/feemanager/ordermanager/get_price_info";
		// As in its declaration, the order list is rebuilt on HOST_ACCESS, while its neighbours
		// are rebuilt on HOST_SLAVE.
		FEEMANAGER_ORDERMANAGER_GET_ORDER_LIST = HOST_ACCESS
				+ "/feemanager/ordermanager/get_order_list";
		FEEMANAGER_ORDERMANAGER_GET_PACKAGE_INFO = HOST_SLAVE
				+ "/feemanager/ordermanager/get_package_info";
		FEEMANAGER_ORDERMANAGER_PAY = HOST_SLAVE
				+ "/feemanager/ordermanager/pay";
		FEEMANAGER_ORDERMANAGER_CREATE_ORDER = HOST_SLAVE
				+ "/feemanager/ordermanager/create_order";
		FEEMANAGER_ORDERMANAGER_CANCEL = HOST_SLAVE
				+ "/feemanager/ordermanager/cancel";
		FEEMANAGER_ORDERMANAGER_CONSUME = HOST_SLAVE
				+ "/feemanager/ordermanager/consume";

// 11.score
		SCORE_SCORE= HOST_SLAVE + "/score/score";
		SCORE_CANCEL_PRAISE= HOST_SLAVE + "/score/cancel_praise";
		SCORE_DELETE_COMMENT= HOST_SLAVE + "/score/delete_comment";
		SCORE_PRAISE= HOST_SLAVE + "/score/praise";
		SCORE_COMMENT= HOST_SLAVE + "/score/comment";
		SCORE_GET_HISTORY_COMMENT= HOST_SLAVE + "/score/get_history_comment";
// 13.system
		SYSTEM_GET_CURRENT_UTC = HOST_SLAVE + "/system/get_current_utc";
		SYSTEM_SET = HOST_SLAVE + "/system/set";
		SYSTEM_GET = HOST_SLAVE + "/system/get";
//	  14.top
		TOP_GET_LIST = HOST_SLAVE + "/top/get_list";
//	15.ad
		AD_GET_LIST= HOST_SLAVE + "/ad/get_list";
		AD_GET_ACCOUNT_INFO = HOST_SLAVE + "/ad/get_account_info";
//		16.SUBJECT
		SUBJECT_GET_INFO = HOST_SLAVE + "/subject/get_info";
		SUBJECT_PROGRAM_GET_LIST = HOST_SLAVE + "/subject/program/get_list";
		// The port is appended after the refreshed HOST_SLAVE, so the same rule about a bare host
		// name applies here.
		ACTION_DATA_ACQUISITION = HOST_SLAVE+":13160/collect";
//		17.rank
		RANK_GET_LIST = HOST_SLAVE + "/rank/get_list";
//		18.filter
		FILTER_FILTER = HOST_SLAVE + "/filter/filter";
		FILTER_FILTER_PROGRAM = HOST_SLAVE + "/filter/filter_program";
		FILTER_GET_CONTENTTYPE_KEYWORDS = HOST_SLAVE + "/filter/get_contenttype_keywords";
		FILTER_GET_FILTER_KEYWORDS = HOST_SLAVE + "/filter/get_filter_keywords";
//		19.config
		CONFIG_FILTER_GET_LIST = HOST_SLAVE + "/config/filter/get_list";
        // The config lines are in a different order than their declarations. This is harmless,
        // because each assignment depends only on HOST_SLAVE.
        CONFIG_TAG_RULE_GET = HOST_SLAVE + "/config/tag/rule/get";
		CONFIG_USERLABEL_GET_LIST = HOST_SLAVE + "/config/userlabel/get_list";
		CONFIG_TAG_GET_LIST = HOST_SLAVE + "/config/tag/get_list";
//        20 ROOM
		ROOM_GET_INFO = HOST_SLAVE + "/room/get_info";
		ROOM_USER_GET_LIST  = HOST_SLAVE + "/room/user/get_list";
//	  22.system_suggestion
		SYSTEM_SUGGESTION_SUGGEST = HomedAPI.HOST_ACCESS + "/system/suggestion/suggest";
		// The qualified HomedAPI.HOST_ACCESS reads the field already reassigned at the top of this
		// method, so these URLs pick up the new access host.
		SYSTEM_SUGGESTION_GET_TYPE_LIST = HomedAPI.HOST_ACCESS + "/system/suggestion/get_type_list";
		//the latest msg
		ROOM_DANME_MSG_GET = HOST_SLAVE + "/danmu/msg/get";
		//consume event list
		ROOM_EVENT_GET_LSIT = HOST_SLAVE+"/room/event/get_list";

		// Rebuilt separately from MEDIA_GET_AUTHORITY_INFO above, with the same path, so both
		// still hold equal values after a refresh.
		GET_AUTHORITY_INTO = HOST_SLAVE + "/media/get_authority_info";
		//EDTV
		EDTV_GET_INTERACTION = HomedConf.getEdtvHost()+"/EDTV/get_interaction";
		EDTV_GET_INTERACTION_INFO = HomedConf.getEdtvHost()+"/EDTV/get_interaction_info";

		//SEARCH
		SEARCH_GET_ASSOCIATE_ELEMENTS = HOST_SLAVE + "/search/get_associate_elements";
		PARTNER_GET_LIST = HOST_SLAVE + "/config/partner/get_list";
		MEDIATYPE_GET_INFO = HOST_SLAVE + "/config/mediatype/get_info";
		BAIKE_GET_LIST = HOST_SLAVE + "/baike/get_list";
		BAIKE_GET_INFO = HOST_SLAVE + "/baike/get_info";
		BAIKE_GET_RELATED_WORK = HOST_SLAVE + "/baike/get_related_works";
		APPMANAGER_GET_INFO = HOST_SLAVE + "/application/appmanager/get_info";
		IMAGE_ALALYSIS = HOST_SLAVE + "/image/analysis";
		// Each bonus-point and message line calls its HomedConf getter again, so these are the
		// points where changes to those hosts take effect.
		BONUSPOINT_MEMBER_CLAIM= HomedConf.getBonusPointHost() + "/bonuspoint/member/claim";
		BONUSPOINT_ACCOUNT_SIGN= HomedConf.getBonusPointHost() + "/bonuspoint/account/sign";
		BONUSPOINT_MEMBER_TASK_LIST= HomedConf.getBonusPointHost() + "/bonuspoint/member/task/get_list";
		BONUSPOINT_MEMBER_INFO= HomedConf.getBonusPointHost() + "/bonuspoint/member/get_info";
		BONUSPOINT_MEMBER_GET_LIST= HomedConf.getBonusPointHost() + "/bonuspoint/member/get_list";
		ACCOUNT_ADMIN_SET_RESTRICT= HomedAPI.HOST_ACCESS + "/account/admin/set_restrict";
		ACCOUNT_ADMIN_GET_RESTRICT= HomedAPI.HOST_ACCESS + "/account/admin/get_restrict";
		ACCOUNT_USER_GET_VERIFY_CODE= HomedAPI.HOST_ACCESS + "/account/user/get_verify_code";
		ACCOUNT_USER_VALIDATE_VERIFY_CODE= HomedAPI.HOST_ACCESS + "/account/user/validate_verify_code";
		ACCOUNT_ADMIN_PASSWD= HomedAPI.HOST_ACCESS + "/account/admin/passwd";
		ACCOUNT_ADMIN_VERIFY_PWD= HomedAPI.HOST_ACCESS + "/account/admin/verify_pwd";
		ACCOUNT_ADMIN_TIMELIMIT= HomedAPI.HOST_ACCESS + "/account/admin/timelimit";
		ACCOUNT_ADMIN_SET_USEDTIME= HomedAPI.HOST_ACCESS + "/account/admin/set_usedtime";
		ACCOUNT_ADMIN_PAYLIMIT= HomedAPI.HOST_ACCESS + "/account/admin/paylimit";
		ACCOUNT_ADMIN_IDENTITY_VERIFY= HomedAPI.HOST_ACCESS + "/account/admin/identity_verify";
		MESSAGE_NOTICES_GET_LIST = HomedConf.getMessageHost() + "/message/notices/get_list";
		MESSAGE_NOTICES_GET_TYPE_LIST = HomedConf.getMessageHost() + "/message/notices/get_type_list";
		MESSAGE_NOTICES_DELETE = HomedConf.getMessageHost() + "/message/notices/delete";
		MESSAGE_NOTICES_SET_STATUS = HomedConf.getMessageHost() + "/message/notices/set_status";
		PLAYLIST_GET_LIST = HOST_SLAVE + "/playlist/get_list";
		PLAYLIST_PROGRAM_GET_LIST = HOST_SLAVE + "/playlist/program/get_list";
		//	搜索历史
		HISTORY_GET_SEARCH_LIST = HOST_SLAVE + "/history/get_search_list";
		// The search-history URLs are rebuilt last, away from the other history fields. Their
		// position does not matter, since they only read the refreshed HOST_SLAVE.
		HISTORY_DELETE_SEARCH_LIST= HOST_SLAVE + "/history/delete_search_list";
		HISTORY_ADD_SEARCH_RECORD = HOST_SLAVE + "/history/add_search_record";

	}

	/**
	 * Builds the URL from HomedConf.getAccessHost() on every call instead of reading the cached
	 * HOST_ACCESS. It therefore reflects the current access host even if update() has not run.
	 */
	public static String apiAccountAdminSetLockStatus(){
		return HomedConf.getAccessHost() + "/account/admin/set_lockstatus";
	}

	/**
	 * The host comes from HomedConf.getIZoneHost() on each call. No field caches this host or this
	 * URL, so update() does not cover it and is not needed for it.
	 */
	public static String apiCloudVideoInfo() {
		return HomedConf.getIZoneHost() + "/account/cloud/video/get_info";
	}
}
