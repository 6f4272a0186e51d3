/*
 * Holds the app's business configuration as public static, non-final fields. Most get defaults at
 * class load, and some take a value once from the platform level, build constants, system
 * properties or HomedDataManager results. A group of lookup helpers reads maps that start null:
 * extended options, custom menus and switch items, error code tables, scene templates and voice
 * commands. Until those maps are assigned, the helpers return a caller default or null. The
 * option, menu and switch item lookups try a key prefixed with ThemeManager.mainTheme.id and an
 * underscore before the plain key. setMemoryStrategy and setMemoryStrategyByMem rewrite the bitmap
 * and cache flags as one set, and nothing here synchronizes access to any of this shared state.
 */
package com.melsadex.join.homed.stb;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.KeySequenceDetector;

import com.melsadex.join.homed.lib.data.filter.ItemType;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.media.Group;
import com.melsadex.join.homed.stb.domain.APIItem;
import com.melsadex.join.homed.stb.domain.ErrorCodeMapItem;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.domain.SceneItem;
import com.melsadex.join.homed.stb.domain.SwitchItem;
import com.melsadex.join.homed.stb.domain.UserModeRes;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.MapSelector;
import com.melsadex.join.homed.stb.voice.NLPSkill;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;
import com.melsadex.join.topway.homed.live.ui.wx.Item;
import com.melsadex.join.topway.homed.vod.ImageHintItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *	业务配置调整
 */
public class BusinessConfig {

	/**
	 * Never cleared in this class; setMemoryStrategy sets it to true again for any strategy above
	 * 0.
	 */
	public static boolean sEnableAPICache = true;
	public static String sSeparation = "/";
	
	public static boolean sEnableIPTVFunction = false;//是否启用IPTV相关功能配置
	public static boolean sEnableIPTVErrorMsg = false;//是否显示IPTV的错误信息提示
	public static boolean sSearchFilter = false;
	/**
	 * Starts at -1 below API 19 and at 0 from API 19 on. setMemoryStrategy overwrites it, and
	 * setMemoryStrategyByMem may set 2 or 3 or leave it unchanged.
	 */
	public static int sMemoryStrategy = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? -1 : 0;
	public static String sMealPriceUnit = "#0";
	public static int sVodTryWatchOverStrategy = 0;
	/**
	 * This flag and the next two are reset to false at the start of every setMemoryStrategy call
	 * and then set again by its switch; strategies 3 and 4 set this one.
	 */
	public static boolean sMinMemoryMode = false;
	/**
	 * Set by setMemoryStrategy for strategies 2, 3, 4 and 5.
	 */
	public static boolean sReleaseBackStackBitmaps = false;
	/**
	 * Set by setMemoryStrategy for strategies 1 and 2 only.
	 */
	public static boolean sKeepPortalBitmaps = false;
    public static long sPortalMenuLabelIdByCostomize = -1;
    public static long sPortalMenuLabel_L2IdByCostomize = -1;
	public static int sDeviceMacFormat = 0;// 转发到盒子上的deviceMac格式
	public static float titleCornerRaiusDpMode_99=0f;
	public static String sDeviceMacPrefix = "";// deviceMac的前缀

    public static boolean sStartDetailWithJiLin = false;
    /**
     * setMemoryStrategy puts this back to 0 on every call and sets it to 1 only for strategy 4.
     */
    public static int sBgImageMode = 0;
    public static boolean sEnableLiveShiftNumKey = true;
    public static int sHostBackToLastMode = 0;
    public static boolean sEnableUserLabelSwitch = false;
    public static boolean sEnabeleUserSavaHideLabel = false;
    public static List<String> sModeSwitchOrder = null;
    public static String sFixedUserLabelId = null;
    public static String sUserCenterSubjectId = null;
	/**
	 * Lowered to 1 by the low-memory branch of setMemoryStrategyByMem. setMemoryStrategy never
	 * restores it, so once lowered it stays at 1 until some code sets it again.
	 */
	public static int sImageLoadingThreads = 5;
	public static boolean sPlayPfRequestStrategyDefault = true;
	public static int sPortalTopUserListXSpace = 20;
	public static float sPortalUserIconCorner = 0;
	public static int sPortalTopUserListLineHeight = 67;
	public static int sPortalTopUserListImageFocusLineHeight = 40;

	public static String sLoginGroupType = null;
	public static int sLoginAccountType = 2;
	public static int sLoginDeviceId = 0;

	public static boolean sMultiDeviceOfflineIsShowControl = true; // 是否在多屏切换列表处展示控制/切换 按钮

	public static boolean sEnableRujoAd = false;
	public static int sHomedAdGroupType = 20008;
	public static long sPortalFocusKeepTimes = 1000;

	public static boolean sVodRedPacketOpen = true;

	public static Map<String, String> matchHomedChannelNameMaps = null;
	public static boolean sIcHelperEnablerWithJinLin = false;

    public static long sDelayTimeSwitchChnlReport = 1500;//客户端切台上报延时
    public static long sDelayTimeShiftReport = 100;//客户端时移上报延时
	public static String sTimeShiftTimeFormat = null;
    public static long sDelayTimeVodReport = 100;//客户端点播上报延时

	public static long sVodReplayTipDelayShow = 0;

	public static boolean sLiveBookDataWithLocal = false;

	public static int sLiveBookAlertDisplay = 0;

	public static boolean sDisableScore = false; // 是否禁用评分
	public static boolean sRePortExtraData = true;
	public static boolean sRegisterExtraData = true;

    public static boolean sIsShowMoreInDesign_6 = false;

	public static boolean sDisableLiveRank = false; // 禁用直播排行榜
	public static boolean sEnableLiveListAd = false;
    public static boolean sDisableAllRank = false; // 禁用所有排行榜
    public static boolean sDisableUserRecommend = false;
    public static boolean sDisableNews = false; // 禁用资讯模块
    public static boolean sShowSmallVideoInfo  = true;

    public static boolean sDisableStars  = false ;
    public static boolean sDisableShares  = false ; // 禁用分享
	public static boolean sPayWayQRCodeByOnFocus = true; // 是否焦点落下获取二维码
    public static int sPayWayUIByPaymentMode = 0;
    public static boolean sPayWayShowInfo = true;
    public static boolean sDisableApps = false; // 禁用app
    public static boolean sDisableMusics = false; // 禁用音乐

	public static boolean mDisableRecommendSelfManagerData = false;

    public static boolean sUseProviderPlayer = true;
    public static boolean sDisableSmartKeyboard = false; // 是否禁用智能键盘
    public static List<String> sSearchKeyboardTypes = null; // 搜索页面键盘布局
    public static String sSearchKeyboardTypeDefault = null; // 搜索页面默认键盘布局

    public static boolean sMediaNameEllipse = false;
    public static int sImageBatchNum = 0;
    public static long sInitImageLoadPauseDelay = 500;
	/**
	 * The two literals differ, so equals returns false and this field always starts false.
	 */
	public static boolean sHostActivityKeepLastMedia = "smarttv2".equals("smarttv");
	/**
	 * Like the other fields initialized from HomedDataManager, this takes the method's result
	 * once, during class initialization, and does not follow later changes.
	 */
	public static boolean sLiveKeyBackToExit = HomedDataManager.isSmarttv();
	public static String sLiveHomedChannelTypes = null;//null/empty: all
	public static int sLiveHomedChannels = 400;
	public static int sLiveHomedChannelsErrorRetry = 0;
    /** 直播homed数据轮询的时间，单位ms */
	public static int sLiveHomedChannelPoolingTime = -1;
	public static boolean sLivePfDefaultFocus = true;
	public static int sLivePfDefaultFocusDelay = 1000;
	public static boolean sLivePfDefaultFocusToTime = false;
	public static boolean sLiveChannelMathByServiceIdOnly = false;
	public static int sLiveChannelMatchType = 0;
	public static int sLiveDvbLaunchType = 0;
	public static int sLiveDvbPlayUrlType = 0;
	public static int sLiveCustomChannelImpl = 0;
	public static int sLiveEpgStrategy = 0;
    public static int sLiveEpgBanningTime = 600000;
	public static int sLiveInitUIId = 13;
	public static String sLiveInitUIVal = null;
	public static int sLiveModeInZones = 1;
	public static boolean sLiveUseGroupChannelAsList = false;
	public static boolean sEnableLivePfBar = false;
	public static int sLiveEPGChannelSelectMode = 0;
	public static int sLiveChannelStrategy = 0;
	public static int  sLiveChannelSetFavorite = 0;
    public static int  sLiveChannelSource = 0;
	public static int  sLiveDvbChannelStrategy = 0;
	public static int sLiveDvbUnReadMail = 1;
	public static int  sLiveDvbHomedMatchDelay = 0;
	public static List<String> sLiveBlockedChannelIds = null;
	public static List<String> sLiveRequiredUrlScheme = null;
	public static int sLiveShiftBtvSupport = 1;
	public static int sLiveShiftPause = 1;
	public static int sLiveShiftAuthImpl = 0;
	public static boolean sLiveShiftErrorEnableConvertMsg = false;
	public static int sLiveFreeTrial = 0;
	public static int sLiveAuthorize = 0;
	public static int sLiveFreeTrialFixedTime = 0;
	public static boolean sLiveRecommendByChannelId = false;
	/**
	 * Starts true only when HomedDataManager.enableTestFeatures() returns true at class load; many
	 * fields below use the same pattern or its negation.
	 */
	public static boolean sLiveNumberInputFastSwitch = HomedDataManager.enableTestFeatures();

	public static int sLiveFragmentAnimationDuration = 400; // 直播界面Fragment进入动画时长
	public static int sLiveFragmentExitAnimationDuration = 800; // 直播界面Fragment退出动画时长

	public static boolean sLiveGroupAllChannels = true;
	public static boolean sLiveGroupBrodcast = true;
	public static boolean sLiveGroupCollect = true;
	public static String sLiveVideoServiceTypes = "1";
	public static boolean sLiveUseDvbGroup = false;

	public static int sLiveForceHomedChannelName = 0;

	public static long  sLiveNewIntentEnterDelayTime = 0;
    public static boolean sLiveCheckDvbChannel = false;
	public static boolean sLiveEpgDoubleArrow = false;
	public static boolean sLiveUdpIcc = false;
	public static Map<String, Integer> sLiveErrorBlock = null;
	public static boolean sLiveUdpOnly = false;
	public static boolean sLiveForceUdp = false;
	public static int  sPlayerLiveSwitchType = 0;
	public static String sLiveDefaultChannelId=null;
	public static List<Group> sLiveFixedGroups = null;
	public static int sPortalLiveType = 0;
	public static List<Item> sLiveInfoMenu = null;
    /**
     * 60 * 1000 gives 60000.
     */
    public static long sLiveSaveOffChannelDelay = 60 * 1000;
	public static boolean sLiveRightEpg=HomedDataManager.isSmarttv();
    public static List<Integer> sLiveCustomLogoChannelTypes = null;
    public static boolean sLiveNumberSwitchLockServiceType = false;
    public static int sGlobalNumberSwitchServiceType = 0;
    /**
     * 4 * 60 * 60 * 1000 is computed in int arithmetic, giving 14400000, and only then widened to
     * long. It fits because the int limit is about 2.1 billion, but factors that pushed the
     * product past that limit would wrap before the widening.
     */
    public static long sLiveShiftRange = 4 * 60 * 60 * 1000;

    public static boolean sEnableFaceLogin = false;
    public static boolean sEnableChildLock = HomedDataManager.enableTestFeatures();
	public static boolean sChildLockSwitchMode = false;
	public static int  sChildLockDurationUI = 0;
	public static int sChildLockVerifyImpl = 0;
	public static int  sChildLockDurationType = 0;
	
	public static long sEnablePortalAutoToLiveTime = -1;
	public static int  sPortalAutoToLiveType = 0;
	public static long sPortalFirstLaunchToLiveDelay = -1;
	
	public static boolean sEnableVideoRate = true;
	public static boolean sEnableSkipBeginEnd = true;
	public static boolean sEnableLiveSwitchSeries = true;
	public static boolean sEnableLiveSearch = true;
	public static boolean sEnableLiveVideoRatio = true;
	public static boolean sEnableLiveSoundMode = true;
	public static boolean sEnableLiveSettings = false;
	public static boolean sEnableDuBiSoundMode = true;
	public static boolean sIsShowBottomColumnManageLabelPosition = false;
	public static boolean sEnablePlayerSpeedTest = false;

	public static boolean sEnableBackSearch = true;
	public static boolean sNeedSpeedTest = false;

	public static boolean sEnableVodPlayerVideoScaleAndSkipBeginEnd = true;
	public static boolean sEnableGlobalChannelNumberInput = true;
	public static boolean sEnableSearchT9KeyBoardInputStyleOne = false;

	public static boolean sIsBtvListReverse = false;
	public static boolean sIsShowUserListTopKeyTips = false;
	public static boolean sBtvBackToSameLiveChannel = false;
	/**
	 * This list and the four after it start as empty mutable ArrayLists instead of null. A reader
	 * can iterate over them or call contains at once, unless some code assigns null.
	 */
	public static List<Long> sDisabledLableList = new ArrayList<Long>();

	public static List<Long> sDisabledSearchLableList = new ArrayList<Long>();
	public static List<Long> sDetailsContentTypeDisableShowScores = new ArrayList<Long>();
	public static List<Long> sDisableContentTypeShowScores = new ArrayList<Long>();
	public static List<Integer> sUserPresenterEnableSwitchItem = new ArrayList<Integer>();

	public static int  sBtvDateRange = 7; // 回看时间范围
	public static int  sBtvDateRangeEpg = 7; // 回看epg时间范围
	public static int  sEpgFutureDays = 3;// 直播EPG未来天数
	public static boolean sPlayerRecommendToDetails = false;
	public static boolean sLiveRecommendToDetails = false;

	public static boolean sDisableStarAttention = false;

	public static boolean sPortalL1ArrowLoop = false;
	public static int sPortalContentArrowSwitch = 0;
	public static boolean sPortalRightUserCenterBtn = true;
	public static boolean sEnableUserCenter = false;
	public static boolean sEnableUserCenterOwnTextSize = false;
	public static boolean sEnableUserWeightScale = false;
	public static boolean sPortalLeftSettingsBtn = false;
	public static boolean sPortalSubjectWebviewUseWideViewPort = false;
	public static boolean sPortalRightSettingsBtn = true;	//首页右上角setting按钮 是否显示
	public static boolean sSearchShowMenuBtn = true;
	public static long sPortalSearchLabel = 0;//搜索按钮的父标签
	public static String sPortalSearchContentType = null;//搜索按钮的栏目
	public static int sPortalTitleDisplay = 1;
	public static int sPortalTitleAlign = 0;
	public static boolean sUserMultiDeviceWechatQR = false;
	public static int sUserBalanceAccountType = 3;
	/**
	 * Holds four comma-separated codes, "4", "5", "3" and "1"; the recharge default below has the
	 * same codes without "1".
	 */
	public static String sUserPaymentModes = "4,5,3,1";
    public static String sUserRechargePaymentModes = "4,5,3"; // 充值时的支付方式
    public static String sUserSinglePaymentModes = "4,5,3,1"; // 单点时的支付方式
    public static List<Integer> sUserRechargeOptions = null;
    public static int sUserSinglePayFlow = 0;
	public static boolean sUserPayNoBalanceCheck = false;
	public static boolean sLiveLockChannelIsShowBgDefault = true;
	public static boolean sUserHideBalance = true;
	public static boolean sUserHideExtInfo = false;
	public static boolean sUserDisableChannelLock = false;//是否禁用频道锁功能
	public static boolean sUserDisableChannelTop = false;//是否禁用频道置顶

    public static boolean sUserDisableChannelMove = false;//是否禁用频道排序

	public static int sUserCountType = 0;
	public static int sPayMaxDayAsHours = 4;
	public static int sPayPriceTitle = 0;
	public static int sUserAutoRegisterType = 0;
	public static int sUserDisplayName = 0;
	public static boolean sUserBonusPoints=false;

	public static boolean sUserHidePortalChoose = true;
    public static boolean sHideMulDeviceLogin = true;
	public static boolean sUserMyMode = true;
    public static boolean sUserAccountDeviceBinding = HomedDataManager.enableTestFeatures();
	public static int sUserRouterConfig = 0;
	public static String sUserMenuListType=null; // 用户配置界面的左侧menuList type
	public static String sUserMenuListName=null; // 用户配置界面左侧menuList name

    public static String sUserProductHallInstractionId01 = "600092120";
    public static String sUserProductHallInstractionId02 = "600092121";

	public static String sHistoryListTypes = null;
	public static Map<String, String> sPortalHistoryListTypesMap = null;
	public static boolean sDisableUserLevelShow = false;

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public static List<MenuLabel> sUserMenuList = null; // 用户配置界面，为空时，走正常流程
	public static List<MenuLabel> sUserMenuListOption = null; // 用户配置界面-设置，为空时，走正常流程
	public static List<MenuLabel> sUserMealHallList = null; // 产品中心
	public static List<MenuLabel> sHomeMenuList = null;
	public static List<MenuLabel> sUserMemberMenuList = null;//用户中心
	public static List<UserModeRes> sUserModeResList = null ;//模式
	public static Map<String, List<MenuLabel>> sCustomMenuMap = null;

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	public static boolean sUserCollectionSeries = HomedDataManager.enableTestFeatures();
	public static boolean sUserSubjectFav = true;//专题收藏默认是开启
	public static int sSubjectFrameWith = 10;
	public static String sUserCollectionContentTypes = null;


	public static boolean sUserMessageNotices = HomedDataManager.enableTestFeatures();
	public static int sUserAccountType = 3;
	public static boolean sUserChannelEditResetNum = false;
	public static boolean sUserPayShowDueTime = true; //是否显示订购截止时间

	public static boolean sShowProviderIcon = false;
	public static boolean sShowDetailAdAfterEndPlay = false;

	/**
	 * Negation of enableTestFeatures(), so it is true when test features are off.
	 */
	public static boolean sDetailsUseDlgXJ = !HomedDataManager.enableTestFeatures();
	// 点播详情是否显示剧集简介
	public static boolean sDetailsSeriesEventInfo = true;
	public static boolean sDetailsUserRecommend = true;
	// 点播详情是否显示相关明星
	public static boolean sDetailsStarList = true;
	public static boolean sDetailsPlayVideo = true ;
	public static int sDetailsTemplateVideoControl = 0;
	public static int sUserCenterChannelEditChnlNumInit = 0;

	public static int sDetailsToolTipsType = 1;
	public static int sDetailsVideoListLayoutOrder = 0 ;
	public static int sDetailsPriceDisplay = 0;
	public static int sDetailsYearDisplay = 0;

	public static boolean sUseSystemVolumeUI = HomedDataManager.isSmarttv();
	public static boolean sUseSystemMuteUI = HomedDataManager.isSmarttv();

	public static boolean sAppUINewPerform = false;
	public static boolean sShowTagInAppUINewPerform = false;
    public static int sListSelectModeInAppUINewPerform = 1;
    public static int sMenuListOnclickModeInAppUINewPerform = 0;
    public static int sSeriesListOnclickModeInAppUINewPerform = 0;
    public static int sSwitchChannelModeInAppUINewPerform = 0;
    public static boolean sIsPlayHistoryChannelInAppUINewPerform = false;
    public static long sIsPlayHistoryChannelIdInAppUINewPerform = 0;
    public static boolean sEnableSeriesFocusModeInAppUINewPerform = true;
    public static int sRecommendSeriesSelectModeInAppUINewPerform = 0;
    public static int sNewUiAutoHideTime = 5000;
    public static boolean sForceShowVolumeAndMuteUI =false;
    public static int  sSystemMuteType = 0;
    public static boolean sUseDefaultThemeFile = true;
    public static String defaultThemeFileAssetsDir=BuildConfig.PORTAL_OFFLINE_FOLDER==null?"asset:///theme":BuildConfig.PORTAL_OFFLINE_FOLDER;
    public static String sDefaultThemeFileName="theme.json";

    public static boolean sUserDetailCircularActor = false;// 人物详情是否用圆形海报显示

    public static boolean sListBtvEventShowDayTime = true;

    public static String sPortalBussinessHallLinkAddr = null;

    public static int sListBtvEventItemLayoutType = 0;

    public static int sListBtvSort = 0;

    public static boolean slistStyle2IsShowRightRecommentPost = true;

    public static boolean sListBtvHideSearch = false;

    public static boolean sListShowItemNumber = false;

    public static int sSeriesInfoReqMaxNum = 1000;
    
    public static boolean sDetailMoreIsShowPoster = true;

	public static int sListMaxFilterTypes = 5;//三级列表最大可筛选项
	public static int sListFilterApiVersion = 1;
	public static boolean sEnableVideoAd = HomedDataManager.enableTestFeatures();

	public static boolean sEnablePayListLoop = true;

	/**
	 * 1 when test features are on, 0 otherwise.
	 */
	public static int sVideoAdType =  HomedDataManager.enableTestFeatures() ? 1:0;

	public static boolean sEnableHomedImageAd = HomedDataManager.enableTestFeatures();

	public static boolean sChannelEditSortByChnlNum = false;

	public static boolean sPortalChoosedNoHistory = false;
	public static boolean sPortalChoosedAppList = false;
	public static boolean sPortalEnablePatchWall = true;
	public static int sPortalHomedLayout = 0;
	public static boolean sPortalPatchWallHideEmptyList = false;
	public static boolean sPortalPatchWallEnableItemLayout = false;
	public static boolean sPortalEnableMore = false;
	public static boolean sPortalEnableManagement = false;
	public static int sPortalManagementStyle = 0;
    public static int sPortalManagementOperateStyle = 0;
	public static boolean sPortalIsUserprofileOn = false;
	public static boolean sPortalShowManagement = false;
	public static boolean sPortalSlideShowArrowScroll = false;
	public static int sPortalLabelFocusOffset = -1;
	public static int sPortalLabelBackground = 1;
	public static boolean sPostalCornerAA = true;
	public static int sCornerLayerType = 0;
	public static int sCornerClipType = 0;
	public static int sPostalOutline = 0;
    public static int sFocusExpand = 1;
    public static int sPosterTopExpand=0;
    public static boolean sPosterUseExactSize = HomedDataManager.enableTestFeatures();
	public static boolean sPosterHistoryForceSeries = true;
	public static boolean sPosterUserHistoryForceSeries = false;

	public static boolean sPortalEnableQRCode = true;

	public static boolean sEnableCollectV2=false;
	public static boolean sEnableCollectV3=false;

	public static int sFocusedStayTime=5000;// portal焦点停留时长
	public static boolean sPortalEnableWechatQRLogin = HomedDataManager.enableTestFeatures();

    /**
     * The two literals differ, so this always starts at 0.
     */
    public static int sPortalMobileAppQrCode = "ipanel".equals("ap_jscn")?1:0;
    public static boolean sPortalDirectStyleChange = false;

    public static int sPortalMaxLabelPosition = 1200;
    /**
     * Integer.MIN_VALUE is the smallest int, so no int value compares below this default.
     */
    public static int sPortalMinLabelPosition = Integer.MIN_VALUE;

    public static int sPortalScrollMsgStrategy = 0;
	public static float sPortalScrollMsgRefresh = 1f;
	public static float sPortalScrollMsgSpeed = 2.4f;

    public static boolean sPortalScrollLoadedFailToShowDefault = false;
    public static boolean sPortalEnableRankView    = false;
    public static int sPortalOffscreenLimit    = 1;
    /**
     * 60 * 60 * 1000 = 3600000.
     */
    public static int sPortalDataValidTime   = 60 * 60 * 1000;

	/**
	 * 10 * 60 * 1000 = 600000.
	 */
	public static int sPortalResumeCheckInterval = 10 * 60 * 1000;

	/**
	 * An ARGB color int with alpha 0xff and zero red, green and blue, which is opaque black.
	 */
	public static int sPortalVideoErrorBg = 0xff000000;
	public static boolean sPortalLiveHomedToDvbData = false;
	public static String sPortalLiveIPLastChannel = null;
	public static int    sPortalColorFilterType = 0;
	public static String sPortalColorFilterLabels = null;
	public static boolean sLivePfSettingIsRePlay = false;

	public static String sVodDetailsShowPosterSeriesContentTypes = null;

	public static List<String> httpDNSs = null;
	public static String requestDomainIp = null;
	public static String liveNoAuthRefreshUrl = "http://203.0.113.153:7081";

	public static String sLiveAuthPackageId = "4215000045";

	public static boolean sPortalProgramSeriesSingleToFullPlayer = false;
	/**
	 * Arrays.asList returns a fixed-size list, so add or remove throws
	 * UnsupportedOperationException while set works. The single element 1104 is a Long, whereas
	 * sContentTypeMap keys the same number as the String "1104".
	 */
	public static List<Long> sVodAutoPlayRelateProgramContentTypes = Arrays.asList(new Long[]{1104l});
	public static boolean sVodAutoPlayRelateProgram = false;
	public static int sVodAutoPlayStrategy = 0;
	public static int sVodTryWatchKeycodeStrategy = 0;

    public static int sVodRelatedAutoPlayMaxCount = -1;
    public static float sPortalMarqueeTxtSpeed = 1.0f;
    public static int sVodSeriesAutoPlayMaxCount = -1;
    public static boolean sVodDetailsEndPoster = false;
    public static long sVodFirstSeekStep = -1;// ms
    /**
     * Eight rates from 0.125f to 16f, with 1f at index 3.
     */
    public static float[] sVodSeekSpeedArray = {0.125f, 0.25f, 0.5f, 1f, 2f, 3f, 8f, 16f };
    /**
     * Each of the five values 3, 0, 7, 0 and 6 lies within 0 to 7, the index range of
     * sVodSeekSpeedArray; for example, index 7 there holds 16f.
     */
    public static int[]   sVodSeekSpeedIndex = {3, 0, 7, 0, 6 }; 

    public static String sVodDetailsDescProviderPrefix = null;

    public static List<String> sVodDetailsDescProviderPrefixDisabledList = null;
    public static boolean sVoiceIsEnableInLive = true;

    public static boolean sVodKeepPlayer = HomedDataManager.isDvbPlayer();
    /**
     * A fixed-size Arrays.asList list holding five rates in ascending order, with 1f second.
     */
    public static List<Float> sVodPlaySpeeds = Arrays.asList(new Float[]{0.75f,1f,1.25f,1.5f,2f});
    public static int sVodSwitchSourceImpl = 0;
    public static boolean sVodUseErrorFragment = true;

    public static int sVodErrorRetryDelay = -1;
    public static int sPortalVideoErrorRetryDelay = 1000 * 10;//默认10秒
    public static boolean sVodErrorIgnorePlayingPreview = false;

    public static boolean sVodBeginFromStar = false;
    public static boolean sVodDetailsFragment = HomedDataManager.enableTestFeatures();
    public static boolean sVodEnableDetails = true;
    public static int sVodDetailsType = -1;

    public static int sVodEndResetDuration = 5;

    public static boolean sVodNextHintFragment = HomedDataManager.enableTestFeatures();
    public static String sVodPreferRate = null;

    public static boolean sVodBossAuthentication = false;
	public static boolean sVodBossSkipAuthentication = false;
    public static int sVodBossAuthType = 0;
    public static String sVodSeekImageDisabledProviders = null;
    public static int sVodMinActiveTimeForTracking = 0;
    public static String sVodPictureType = null;
    public static List<Item> sVodInfoMenu = null;
    public static Map<String, List<Item>> sVodTypedInfoMenu = null;

	public static Map<String, List<Item>> sLiveTypedInfoMenu = null;

	public static int sVodRecommendNum = 30;//点播详情推荐展示的数量
	public static int sSubjectRecommendNum = 100;
	public static String sVodRecommendRelatedByLabel = null;
	public static String sVodRecommendProviderId = null;
    public static String sVodTopTimeFormat = null;
	/**
	 * Collections.singletonList is immutable: add, remove and set all throw
	 * UnsupportedOperationException, so the field must be replaced to change its contents.
	 */
	public static List<String> sSPTencentProviderIds = Collections.singletonList("tencent");
	public static List<String> sSPIQiyiProviderIds = null;
	public static Map<String, String> sPosterHostMap = null;
    public static Map<String, String> sChannelIconFontMap = null;
	public static int sHomedPosterImpl = 0 ;
	/**
	 * This list and the next three are fixed-size Arrays.asList lists, each in ascending order.
	 * The vertical list has eleven entries, and the second horizontal list has four.
	 */
	public static List<Integer> sSPTencentHSizes = Arrays.asList(new Integer[]{120,140, 160, 175, 226, 332, 408, 498, 556, 1920});

	public static List<Integer> sSPTencentVSizes = Arrays.asList(new Integer[]{75,92, 116, 130, 161, 175, 220, 260, 350, 450, 770});

	public static List<Integer> sSPTencentHSizes2 = Arrays.asList(new Integer[]{120, 189,558, 735});

	public static List<Integer> sSPTencentVSizes2 = Arrays.asList(new Integer[]{100});

	public static List<String> sVodDisableRecommendProviders = null;
	public static boolean sEnableShowTryWatchMatchProviders = false;
	public static float sVodMarkToleranceRate = 0.02f;
	public static int sVodDefaultSeekAble = 1;
    public static boolean sVodDetailFirstFocusInBookBtn = false;
    public static int sVodPauseAd = 1; // 点播暂停是否显示广告
    public static int sVodExitType = 0;
    public static int sVodPauseStyle = 0;

    public static int sVodSeriesIdxToName = 1;
    public static List<ImageHintItem> sVodFullscreenHints = null;
    public static int sVodTimeInput = 0;
    public static List<ImageHintItem> sLiveFullscreenHints = null;


    public static boolean sEnableEdtv = HomedDataManager.enableTestFeatures();
    public static int sEdtvSceneEnterRequestDelay = 10000;
    public static int sEdtvPageIdleTimeout = 0;
    public static boolean sDetailsEnableVRBtn = false;
	public static boolean sDetailsEnablePlayTimes = true;
	public static boolean sDetailsEnableRate = HomedDataManager.enableTestFeatures();
	public static int sDetailsRateType = 0;
	public static boolean sDetailsEnableRatingBar = false; // 详情评分
	public static boolean sDetailsEnablePurchaseTag = false;
	public static boolean sDetailsEnableBtnMore = true;
	public static boolean sDetailsAlwaysShowBtnMore = false;
	public static int sDetailsMaxRecommends = -1;
	public static boolean sDetailsRateNumber = true;
	public static int sDetailsFavoriteBtn = 1;
	public static int sDetailsBuyBtn = 0;

	public static int sDetailsAdLineHeight = 320;

	public static boolean sStarDetailsNewLayout = HomedDataManager.enableTestFeatures();
    public static boolean sIflytekBtvListEnabled = false;

    public static boolean sPortalDvbFullPlayer = false;
    public static int sPortalDvbWidgetUrl = 0;
    public static int sPortalDvbFullPlayerFastSwitchMode = 0;
    public static boolean sPortalForceDvbPlayer = false;
    public static List<ProgramType> sPortalFixedMenus = null;
    public static int    sPortalTextTagType = 0;
    public static int    sPortalFocusEffect = 0;
    public static boolean sPortalIsShowUserIcon = true; // portal里面是否显示用户图标
    public static String  sPortalOfflineFolder=BuildConfig.PORTAL_OFFLINE_FOLDER;

    public static int    sPortalEmptyAction = 0;
    public static int    sPortalContentFocusOffset = -3;
    public static int    sPortalContentFocusFocusSeekRange = 1;
    public static int    sPortalContentFocusScrollDelta = 30;
    public static int    sPortalDownScrollType=0;
	public static int    sPortalShowBackToTopHintPos=-1;
	public static boolean sPortalWeatherNoCity = false;
	public static boolean sPortalEnableWeather = true; // 启用天气功能
	public static boolean sPortalEnableNotice = false; // 启用公告

	public static boolean sRankListLiveEnableShowTile = true;
	public static boolean sPortalImageAlwaysLoadFromBackground    = false;

    public static int sPortalL1ItemSpace = 40;
    public static int sPortalL1ItemMinWidth = 108;
    public static int sPortalL1IPItemWidth = 120;
    public static int sPortalL1IPItemWidthWide = 220;
    public static float sPortalTitleWidth = 1134f;
    public static int sPortalL1TextStyle =0;
	public static String sPortalL1TextTemplate = null;
    public static int sPortalLineSpaceExtra =0;
    public static boolean sPortalUseOperatorLine = false;
    public static boolean sPortalUseNewOrderUI = false;

    public static int sPortalUserDisplay = 1;
    public static int sPortalSearchDisplay = 1;

    public static int sPortalNewIntentStrategy = 0;
	public static int sPortalTemplateImpl = 0; //template实现

    public static int sPortalLineUpdate = 0;
	public static int sAccountCityCodeType = 2;

	public static int sAdAreaCodeType = 0;
	public static long  sPortalLiveUpdateInterval = 300000;
    public static int   sPortalL1SwitchDelay = 10;

	public static int sLeftRightToNextLineMode = 0;
	public static boolean sPortalOfflineCache = false;
	public static int  sPortalOverlay = 0;

	/**
	 * Boolean.parseBoolean of the literal "false" always yields false.
	 */
	public static boolean sHostDefaultToLive = Boolean.parseBoolean("false");
	public static boolean sHostDefaultToVideoPortal = false;
	public static boolean sUserVideoTalk = false;
	public static boolean sUserOnlineClass = false;
	public static int sUserVideoTalkUIType = 0;
	public static boolean sUseTvTalk = false;

	public static boolean sClassRemoteVideoControlled = true;
	
	public static boolean sVgateLiveHttpFirst = false;
	public static boolean sVgateUseDvbLive = false;	// VGate支持DVB直播
	public static int sLiveUrlType = 1;
	public static int sLiveTsPlayType = 0;
	public static int sVgateVodType = -1;
	public static int sLiveUrlHandler = 0;
	public static boolean sVgateVODQamTest = false;
	public static boolean sVgateShowTag=true;
	public static boolean sVgateShowMessage=true;
	public static boolean sVgateLiveDisableIcc=false;
    public static int sBtvLabelPosition = 10;
    public static long sBtvLabelId = -1;
    public static long sBtvChannelLabelId = -1;
    public static int sBtvChannelLabelPosition = 1;
    public static String sBtvEventFilterRegex = null;
    public static boolean sBtvListUseProgramList = false;
	public static boolean sStarDisableNews = true;
    public static boolean sHostBackToHome = false;
    public static int     sHostOnEmptyStack = 0;
    public static String  sVodPfWonderfulProgressDrawableColor = "#FFf69d9d";
    public static int    sHostActivityTransitionType = 0;
    public static int    sHostActivityTransitionDuration = 500;
    /**
     * Both animator maps start empty and mutable, so puts work without first assigning a map.
     */
    public static  Map<String, ClientActivityAnimatorConfig.AnimatorConfig> sHostActivityAnimatorConfigs = new HashMap<String, ClientActivityAnimatorConfig.AnimatorConfig>();
    public static  Map<String, ClientActivityAnimatorConfig.BaseAnimation> sHostActivityAnimatorModels = new HashMap<String, ClientActivityAnimatorConfig.BaseAnimation>();
    public static  int sHostActivityVideoSurface = 0;
    public static String sHostSwitchDisableTypes = null;
    public static int sChannelNumberInputDelay = 2000; // 数字选台等待时间 ms
    public static int sChannelNumberInputMaxLength = 3;

    public static boolean sNewsImpl = HomedDataManager.enableTestFeatures();

    /**
     * Immutable single-element list, like sSPTencentProviderIds; its element 1104L equals the one
     * in sVodAutoPlayRelateProgramContentTypes.
     */
    public static List<Long> sPlaylistContentTypes = Collections.singletonList(1104l);
	public static long sListTypeContentType = -1;
    public static int sNewsListType = 1;
	public static boolean sNewsListLabelRecommend = false;
    public static String sLiveRecommendHideChnlTypes = null;
    public static boolean sSubjectEnableWebView = false;
	public static boolean sNewsEnableWebView = false;
	public static int sSubjectItemsAsc = 1;

	public static boolean sEnableVodNeedWillEndPlay = true;

	// TUS分片上传
	public static boolean sTusEnabled = false;
	public static boolean sHttpCacheEnable = true;
	public static int sHttpCacheMaxSizeM = 60;
	public static int  sHttpCacheMaxStale = -1;
	public static int  sHttpCacheImpl = 1;
	/**
	 * Read once at class load through SysUtils, with "false" as the fallback. parseBoolean yields
	 * true only for "true" in any letter case, so any other property value gives false.
	 */
	public static boolean sHttpUseHls = Boolean.parseBoolean(SysUtils.getSystemProperty("persist.sys.homed.usehls", String.valueOf(false))); // 播放转码资源,默认false

	public static String sTusUploadUrl = "http://203.0.113.106:2080/files/";
	public static String sTusUploadHost = null;
	public static int sTusUploadFirstDelay= 30*1000;//第一次上传延时,默认30s
	public static int sTusUploadInterval = 15*60*1000;//上传间隔时间,默认15分钟

	public static List<Integer> sPlayerRecommendTypes = null;
    public static boolean sPlayerRecommendIsShowNoDataTip = true;
	public static int getsLiveBookAlertDefaultTime = 30;

    public static int sProgramTypeDepth = 2;
    public static int sProgramTypeMaxDepth = 2;

    public static String sAppBlackListFile = "/system/etc/app_black_list.txt";
    public static String sListPosterDefaultImg = "240x300";
    public static String sListPosterDefaultHorizontalImg = "375x210";
    public static String sDetailsLargePoster = "320x400";
	/**
	 * 2 when test features are on, 0 otherwise.
	 */
	public static int sPosterStrategy  = HomedDataManager.enableTestFeatures() ? 2 : 0;

	public static int sLivePosterStrategy  = 0;
	public static boolean sPosterEnableGif = false; // 海报是否支持gif
	public static int sPosterAbstractDisplay = 0;
	public static int sPosterAbstractType = 0;
	public static int sPosterNameDisplayStyle  = 0;
	public static Map<String, Float> sPosterZoomFactor    = null;

	public static boolean sClassicListAd3Show = false;
	public static int sListContentFocusOffset = 1;
	public static boolean sListClipContent = false;
	public static boolean sListForceUseRecommend = false;
	public static boolean sListShowTopRecommend = true;
	public static boolean sListDisableFilter =false;
	public static int sListEmptyRecommend =1;
	public static int sListNextLevelHint =1;
	public static int sListLayout =  0;
	public static int sListFilterMode = 0;
	public static float sListLayout1BaseHeight =300;
    public static boolean sListFilterOrderSwitch = false;
	public static int sListFilterDefaultOrder = -1;
	public static List<ItemType> sListSortOrders = null;
	/**
	 * getNoAlphaConfig passes this to Bitmap.Config.valueOf, so it must equal an enum constant
	 * name exactly, such as "ARGB_8888" or "RGB_565". Any other value throws
	 * IllegalArgumentException there.
	 */
	public static String sBitmapNoAlphaConfig = "ARGB_8888";

    public static String sAppUpdateUrl = "";
    public static String sHomeUpgradeUrl = null;
    public static String sDexUpdateUrl = null;
    public static List<String> sAppInitActions = null;

    /**
     * 15 * 60 * 1000 = 900000.
     */
    public static long sAppUpdateInterval = (15 * 60 * 1000); // app更新定时器
	
    public static int sSearchHotKeywordsStrategy = 0;
    public static boolean sSearchTypes = false;
    public static String sSearchParamType = null;
    public static String sSearchContentTypes = null;
    public static String sSearchProviderId = null;

    public static boolean sSearchLocalHistory = false;
    public static int sSearchNewsDisplayType = 0;
    public static int sSearchHotKeywords = 1;
    public static int sSearchHotKeywordsLines = 5;
    public static int sSearchRecommend = 1;
    public static int sPayStyle = 0;
    public static int sSearchLayout = 0;
    public static int sSearchLoadMore = 0;
    public static int sSearchKeyboardStyle = 0;
	public static int sSearchBackStrategy = 0;
    /**
     * 1 when test features are off, 2 when they are on.
     */
    public static int sVolumeUIType = !HomedDataManager.enableTestFeatures() ? 1 : 2;
    public static boolean sEnableShiftSoundTrack = true;
    public static int sSoundTrackSwitchType = 0;

    public static boolean sDvbEnableSmallPlayMsgView = false;

    public static boolean sDvbEnableLargePlayMsgView = false;
    public static boolean sDvbJoinTv2018 = false;
    public static int sDvbLiveFreqFlags = 0;
    public static int sDvbLiveProgramFlags = 0;

    public static long sVideoPortalSwitchDelay = -1;
    public static int sImageAdType = 0;

    public static boolean sPortalFocusInTitle = true;
    public static boolean sPortalFocusDefaultInTitle = true;
    public static int sLivePlayTipType = 0;
    public static int sPortalBackToExit = 0;
    public static boolean sEnableHomedTags = HomedDataManager.enableTestFeatures();
    public static boolean sEnableLegacyTags = true;

    // homed 广告配置
    public static String sHomedAdScreen = "";
    
    public static String sHomedAdIdVolume = "";
    public static String sHomedAdIdShiftVolume = "";
    public static String sHomedAdIdVodVolume = "";
    public static String sHomedAdIdBtvVolume = "";
    public static String sHomedAdIdLivePf = "";
    public static String sHomedAdIdShiftPf = "";
    public static String sHomedAdIdLiveChnlList = "";

    public static boolean sHomedVersionForLiaoNing = false;

    public static String sHomedAdIdShiftPause = "";
    public static String sHomedAdIdVodPf = "";
    public static String sHomedAdIdVodPause = "";
    public static String sHomedAdIdVodExitConfirm = "";
    public static String sHomedAdIdBtvPf = "";
    public static String sHomedAdIdBtvPause = "";
    public static String sHomedAdIdBtvExitConfirm = "";
    public static String sHomedAdIdLiveText = "";
    public static int sLiveTextAdPollingDelay = 3600;
    public static String sHomedAdIdLiveCorner = "";
    public static String sHomedAdIdShiftCorner = "";
    public static String sHomedAdIdLivePreview = "";
    public static String sHomedAdIdBtvCorner = "";
    public static String sHomedAdIdVodCorner = "";
    public static String sHomedAdIdLivePop = "";
    public static String sHomedAdIdShiftPop = "";
    public static String sHomedAdIdVodPlayBegin = "";
    public static String sHomedAdIdBtvPlayBegin = "";
    public static String sHomedAdIdShiftPlayBegin = "";
    public static String sHomedAdIdBtvPop = "";
    public static String sHomedAdIdVodPop = "";
    public static String sHomedAdIdLiveInvest = "";
    public static String sHomedAdIdShiftText = "";
    public static String sHomedAdIdVodText = "";
    public static String sHomedAdIdBtvText = "";
    public static String sHomedAdIdLiveBroadcastBg = "";
    public static String sHomedAdIdPortalText = "";

    public static int sPlaylistSource = -1;

    public static int sButtonFrame = 1;// enable=1(default is enable),disable=0
    public static boolean sDetalStartUserFrame = true;

    public static boolean sEnableIPQAMFallbackToIP = false;

    public static boolean sEnableSmallVideoRecylePlay = false;//是否小窗循环播放，默认否
	public static boolean sWebsocketAutoLoginConfirm = false; // websocket登录是否自动同意
	public static Map<String, String> sWebsocketMsgHook = null;
	public static Map<String, String> sSubjectTemplateHook = null;
	public static Map<String, String> sNewsTemplateHook = null;

	public static String  sPreferredNetInfNamePrefix="eth";

	public static boolean sEnableDvbOpticStateMonitor = false;

    public static boolean sShowMyInfoLeftIconSelect = true;
	public static boolean sShowMyInfoRightIconSelect = true;
    public static boolean sShowMyInfoMemberStype = true; // 是否显示会员样式
    public static boolean sShowMyInfoMemberMultiDevice = true; // 是否显示管理多屏

	public static boolean sShowVodPfAndPauseInSameTime = false;

	public static boolean sShowPayOperatorWxCode = false;

	public static String sShandongVodRoot = null;
	public static String sShandongDvbPortalPath = null;
	public static List<String> sVodSPStreamProviders = null;

	public static Map<String, String> sPortalStyleAttributesMap = null;

	/**
	 * Built once during class initialization by initContentTypeMap; the rank and icon maps below
	 * are built the same way by their own helpers.
	 */
	public static Map<String, String> sContentTypeMap = initContentTypeMap();
	
	public static List<Integer> sRankContentTypes = null;
	public static List<Integer> sRecommendContentTypes = null;
	/**
	 * Has no entry for "1002", "1111" or "1114", so get returns null for those types even though
	 * sContentTypeMap names them.
	 */
	public static Map<String,String> sContentTypeRankMap = initContentTypeRankMap();
	public static Map<String,String> sContentTypeIconMap = initContentTypeIconMap();

    public static String sHomeFlyAd_ID = "";//首页飞屏广告id
    public static String sPlayAd_ID = "";

	public static String sIOTSceneIdNewsList = "watch_news";
	public static String sIOTSceneIdHome = "home_page";
	public static String sIOTSceneIdDetails = "details_page";
	public static String sIOTSceneIdSearch = "search_page";
	public static String sIOTSceneIdLive = "watch_live";
	public static String sIOTSceneIdDefault = "default";
	/**
	 * initSceneIdMap returns an empty map, so every get returns null until entries are put. This
	 * map is keyed by Long, unlike the String-keyed content type maps.
	 */
	public static Map<Long,String> sIOTContentTypeSceneIdMap = initSceneIdMap();//栏目类型映射
    public static int sUsbDongleWorkMode = 1;
    /**
     * Read once at class load from persist.sys.ble.dongle; SystemProperties.getInt returns 0 when
     * the property is unset or not an integer.
     */
    public static int sBleDongle = SystemProperties.getInt("persist.sys.ble.dongle", 0);

    /**
     * Copied from the build constant once, at class load.
     */
    public static String sProxyHostRegEx = BuildConfig.PROXY_HOST_REGEX;

	public static String bgColorLeftListInMode134 = "#1Affffff";

	public static String sShanDongCollectDomain = "";

	public static boolean sEnableCollectSpecificTime = false;
	public static boolean sEnableCollectTimeShiftPosition = false; //采集时移位置点

	public static boolean sEnableUserOpenPicList=false;//启用开机画面列表
	public static boolean sEnableWeatherTempColor=true;//启用根据温度改变天气的字体颜色
	public static boolean sHideUserCenterHeadPic = false;
	public static int sUserCenterNameLine = 0;

	public static int  sRecommendByUserType = 0;

	public static boolean sPortalEnableMenuOnClick = true;

	public static boolean sVodShowNextHintRecommends = true;

	public static boolean sEnableCheckCAState = true;

	/**
	 * A boxed Boolean, unlike the primitive flags around it. If it is ever set to null, unboxing
	 * it in a condition throws NullPointerException.
	 */
	public static Boolean sEnableLiveEpgLoop = false;

	public static boolean sEnablePageBobCollect = false;

	public static long sPayResultPollingHours=5000;

	public static boolean sEnableSingleMediaPaymentLimit=false;

	public static boolean sEnablePaymentPolling=true;

	public static boolean sEnablePortalVideoMarkInfo = false;

	public static boolean sEnableMenuLineJiShowLRArrow=false;

	public static boolean sEnableCollectTimeFormat = false;
	public static int sBtvListStyle = 0;
	public static boolean sEnableBtvCopyright = false;
	public static boolean sEnableCollectVodFromSmallToFullScreen = false;
	public static  boolean sEnableShowWatchTo=false;
	public static  boolean sEnableShowUpdateTo=false;
	public static  boolean sEnableIpon=!HomedDataManager.isDvbPlayer();
	public static boolean sDisableStarRecognize=false;

	public static long sPageBobCollectDuration=1000;
	public static boolean sEnableStartOverCollectCustom = true;
	public static boolean sEnableVodDetailCollectCustom = false;

	public static boolean sEnableVodShowPlayErrorDialog = true;
	public static boolean sEnableShowNetworkErrorDialog = true;//默认显示

	public static boolean sEnableCollectPortalLabelData = false;//采集portal栏目数据
	public static boolean sEnableCollectPortalVideoPlay = true;
	public static boolean sEnableCollectLiveSwitchChannel_A19 = false;
	public static boolean sEnableTrackLiveExitWhenEnterTimeShift = false;
	
	public static boolean sEnableCollectFromShiftToLiveAction = false;
	public static boolean sEnableCollectDefaultBobAd = false;// 上报默认广告

	public static long packageListUpdateTime = -1;

	public static int sVodExitMinActiveTimeForTracking = 0;
	public static long sLoadOfflineDataMsgDelayMillis = -1;

	/**
	 * 是否启用播放错误的采集
	 */
	public static boolean sEnableCollectPlayError = false;

	public static boolean sEnablePlayingEventClickToShift = true;

	/**
	 * 选择语音通道
	 */
	public static int sDongleVoiceSource = 1;

	public static boolean sEnableCollectSmallVideoExit = true;
	public static boolean sEnableCollectSmallVideoExitFirst = true;

	public static List<String> sVideoHeightBugModels = null;
	public static Map<String,String> sVideoHeightBugRange = null;

	public static boolean sEnableVodDetailsShowTryWatchTips = false;

	public static List<String> sMulticastDetectionAddressList = null;

	public static boolean sEnableShowDefaultVideoImageWhenError = true;

	public static boolean sEnableContiunePlayTip = true;

	public static boolean sEnableContiunePlayTipWhenShowingDetails = false;

	public static boolean sEnableUnicast = true;

	public static long sWillEndPlayMaxTime = 10000;
	public static int sWillEndFragmentMinDuration = 15;
	public static int sWillEndToastMinDuration = 5;
	public static boolean sEnableOpenTryWatchOverUi = false;

	public static int sAiVoiceType = 0;

	public static long sVodPlayTokenRefreshTime = -1;

	public static float sShanDongADSpeed = 50f;

	/**
	 * 公共顶部控件 二级文字，最大文字显示数配置
	 */
	public static int sTopSecondaryTextMaxEms = 0;

	/**
	 * 公共顶部控件 筛选项，最大文字显示数配置
	 */
	public static int sFilterTextMaxEms = 0;

	public static boolean sEnableUpdateTopComponent = false;

	public static boolean sEnableTopSecondaryTextAutoScroll = false;

	/**
	 * Api 接口,路径 参数 Hook
	 */
	public static Map<String,String> sApiHook=null;

	public static List<Map<String,String>> sApiUrlHook=null;

	public static Map<String,String> sApiHostHook=null;

	public static Map<String,String> sPlayUrlHook=null;

	public static boolean sEnableCollectSecondaryColumnsExposure = true;
	public static boolean sEnableCollectSearchTemplateEnter = false;
	public static boolean sEnableCollectDetailRecommendItemClick = false;
	public static boolean sEnableCollectDetailRecommend = false;

	public static boolean sEnableCollectXinjiangSpecialScene = false;

	public static boolean sEnableCollectRecommendDisplay = false;//默认否

	public static boolean sEnableDataFromPlusOne = false;

	public static int sAdUpdateTime = 0;

	public static int sSpecialReportLevel = -1;

	public static int sTVChatRoom = 0;

	public static List<ItemType> sSearchContentTypeList = null;
	public static int sPortalSkipVideoPlayTime = -1;//单位秒
	public static boolean sLiveGroupChannelListShowFirst = false;
	public static boolean sEnableLiveDataEmptyToSearch = true;

	public static boolean sEnableShowModeSettingDialog = false;// 模式切换相关弹框
	public static boolean sPortalLoadFullScreenVideoPagerBg = true;//首页全屏背景加载
	public static boolean sPortalResumeCustom = false;
	public static String sBuildLivePlayUrlRule = null;
	public static Map<String, List<SwitchItem>> sCustomSwitchItemMap = null;
	public static Map<String,String> sAppListShowForDistrict=null;
	public static Map<String,String> sAppListConfigMap=null;

	public static boolean enableSearchPageFocusedMemory = true;
	public static List<String> sAVS2BlockModel = null;
	public static List<String> sLiveDelayModel = null;
	public static boolean sPortalSupportLargeBg = false;


	/**
	 * Seventeen entries keyed by numeric content type strings; the initial capacity of 24 holds
	 * them all without a resize.
	 */
	private static Map<String,String> initContentTypeMap(){
		Map<String, String> map = new HashMap<String, String>(24);
				map.put("1001", "频道");
				map.put("1002", "监控");
				map.put("1100", "电视剧");
				map.put("1101", "电影");
				map.put("1102", "综艺");
				map.put("1103", "音乐");
				map.put("1104", "资讯");
				map.put("1105", "动漫");
				map.put("1106", "纪录片");
				map.put("1107", "教育");
				map.put("1108", "体育");
				map.put("1109", "生活");
				map.put("1110", "游戏");
				map.put("1111", "广告");
				map.put("1112", "明星");
				map.put("1113", "应用");
				map.put("1114", "少儿");
				return map;
	}

	/**
	 * Fourteen entries, all keys that also appear in sContentTypeMap.
	 */
	private static Map<String,String> initContentTypeRankMap(){
		Map<String, String> map = new HashMap<String, String>(24);
				map.put("1001", "收视榜");
				map.put("1100", "电视剧榜");
				map.put("1101", "电影榜");
				map.put("1102", "综艺榜");
				map.put("1103", "音乐榜");
				map.put("1104", "资讯榜");
				map.put("1105", "动漫榜");
				map.put("1106", "纪录片榜");
				map.put("1107", "教育榜");
				map.put("1108", "体育榜");
				map.put("1109", "生活榜");
				map.put("1110", "游戏榜");
				map.put("1112", "明星榜");
				map.put("1113", "应用榜");
				return map;
	}

	// icon font glyphs per content type
	private static Map<String,String> initContentTypeIconMap(){
		// Sixteen entries, covering every content type key of sContentTypeMap except "1114", which
		// therefore has no glyph.
		Map<String, String> map = new HashMap<String, String>(24);
		map.put("1001", "\u6885");
		map.put("1002", "\u6898");
		map.put("1100", "\u6887");
		map.put("1101", "\u6883");
		map.put("1102", "\u6884");
		map.put("1103", "\u6886");
		map.put("1104", "\u6888");
		map.put("1105", "\u6889");
		map.put("1106", "\u6890");
		map.put("1107", "\u6891");
		map.put("1108", "\u6892");
		map.put("1109", "\u6893");
		map.put("1110", "\u6894");
		map.put("1111", "\u6895");
		map.put("1112", "\u6896");
		map.put("1113", "\u6897");

		return map;
	}

	/**
	 * Returns an empty HashMap with capacity 10; nothing here fills it.
	 */
	private static Map<Long,String> initSceneIdMap(){
		Map<Long, String> map = new HashMap<>(10);
		return map;
	}


	/**
	 * Tries each key in the given order through getExtOption, so each key's theme-prefixed form
	 * wins over its plain form, and returns the first non-null value. A null keys array, no keys
	 * or no hit gives defValue. For example, keys ("a", "b") with only "b" stored as "9" return
	 * "9". An empty string stored under "a" would be returned instead, since only null is skipped.
	 */
	public static String getExtOptionExt(String defValue, String... keys) {
		String val = null;
		if (keys != null) {
			for (String key : keys) {
				val = getExtOption(key, null);
				// A key stored with a null value reads as null here, so the loop moves on to the
				// next key.
				if (val != null) {
					return val;
				}
			}
		}
		return defValue;
	}



	/**
	 * Parses the first value found by getExtOptionExt with Double.parseDouble, so a hit always
	 * comes back as a Double, whatever type defVal has. Null or empty gives defVal. Text that is
	 * not a number throws NumberFormatException, which nothing here catches.
	 */
	public static Number getExtNumOptionExt(Number defVal, String... keys) {
		final String val = getExtOptionExt(null, keys);
		if (!TextUtils.isEmpty(val)) {
			return Double.parseDouble(val);
		}
		else return defVal;
	}

	/**
	 * intValue truncates toward zero, so "12.7" gives 12 and "-3.9" gives -3. A value beyond int
	 * range is clamped by the double-to-int conversion.
	 */
	public static int getExtIntOption(int defVal, String... keys) {
		return getExtNumOptionExt(defVal, keys).intValue();
	}
	
	/**
	 * Same lookup as the two-argument form, with null as the default.
	 */
	public static String getExtOption(String key) {
		return getExtOption(key, null);
	}
	/**
	 * Looks in sExtOptions for "<theme id>_<key>" first, then for the plain key, and otherwise
	 * returns defValue. With theme id "t1" and key "x", an entry under "t1_x" hides one under "x".
	 * A null map returns defValue without reading the theme, but a non-null map requires
	 * ThemeManager.mainTheme to be set.
	 */
	public static String getExtOption(String key, String defValue) {
	    String val = null;
	    if (sExtOptions != null) {
	    	// Here val holds the composed key, not an option value.
	    	val = ThemeManager.mainTheme.id + "_" + key;
	    	if (sExtOptions.containsKey(val)) {
	        	return sExtOptions.get(val);
	    	}
    		// Checking containsKey before get means a key stored with a null value returns null
    		// rather than defValue.
    		return sExtOptions.containsKey(key) ? sExtOptions.get(key) : defValue;
	    } else {
	    	return defValue;
	    }
	}

	public static Map<String,Object> sExtObjects=null;
	/**
	 * Read only through getExtOption; while it is null, every option lookup returns its default.
	 */
	public static Map<String, String> sExtOptions = null;
	
	public static Object getExtFuncVal(String key) {
		String func = getExtOption(key);
		if (func != null) {
			if (func.startsWith("func://")) {
				return LocalIntentUtils.evalFunc(StbApp.sApp, Uri.parse(func), StbApp.sApp);
			} else {
				return func;
			}
		}
		return null;
	}

	/**
	 * Defaults to 0. A call with one String and an int, such as getExtIntOption("a", 5), binds to
	 * getExtIntOption(String, int) instead, because Java prefers a fixed-arity match over varargs.
	 */
	public static int getExtIntOption(String... key) {
		return getExtIntOption(0,key);
	}
	
	/**
	 * Single-key counterpart of getExtIntOption(int, String...), with the same truncation, so
	 * "12.7" becomes 12.
	 */
	public static int getExtIntOption(String key, int defVal) {
		return getExtNumOption(key, defVal).intValue();
	}
	
	/**
	 * Single-key version of getExtNumOptionExt: an empty or missing value gives defVal, a number
	 * string gives a Double, and other text throws NumberFormatException.
	 */
	public static Number getExtNumOption(String key, Number defVal) {
		final String val = getExtOption(key);
		if (!TextUtils.isEmpty(val)) {
			return Double.parseDouble(val);
		}
		else return defVal;
	}

	/**
	 * Returns null when the field is absent or cannot be read.
	 */
	public static String getBuildConfig(String name) {
		return getBuildConfig(name, null);
	}

	/**
	 * Reads a static field of BuildConfig by name through reflection and returns it as text; for
	 * example, a boolean true becomes "true". An unknown name makes getDeclaredField throw
	 * NoSuchFieldException, and every other reflection error is swallowed too, so all of these
	 * give fb.
	 */
	public static String getBuildConfig(String name, String fb) {
		try {
			final Field field = BuildConfig.class.getDeclaredField(name);
			if (field != null) {
				// setAccessible lets a private field be read as well.
				if (!field.isAccessible()) field.setAccessible(true);

				// get(null) only works for static fields; on an instance field it throws
				// NullPointerException, which the catch turns into fb.
				final Object obj = field.get(null);
				// A field that holds null returns null, not fb.
				return obj != null ? String.valueOf(obj) : null;
			}
		} catch (Exception e) {

		}
		return fb;
	}

	/**
	 * Picks a memory strategy by comparing heap sizes and total memory with fixed thresholds, in
	 * whatever units the caller passes. At API 28, total 2048, heapLarge 768 and heap 256 give
	 * strategy 2. The same total with heap 192 changes nothing, since the inner test fails and no
	 * other branch runs. When no branch applies, sMemoryStrategy keeps its current value.
	 */
	public static void setMemoryStrategyByMem(final int heap, final int heapLarge, final int total) {
		// nativeBitmap is true from API 26 on, and isArt from API 21 on.
		boolean nativeBitmap = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
		boolean isArt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		// Requires isArt, so at API 19 or 20 even a large total skips this branch.
		if (total >= 1500 && isArt) {
			if (heapLarge > 600 && heap > 200) {
				setMemoryStrategy(2);
			}
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || total < 750 && !nativeBitmap) {
			setMemoryStrategy(3);
			// Set after setMemoryStrategy(3), which leaves this field alone.
			sImageLoadingThreads = 1; // 低内存，加载图片线程减少
		}
	}

	/**
	 * Stores the strategy, then clears the three bitmap flags and sBgImageMode so that no setting
	 * from an earlier call survives, then sets flags per case. The results: 1 keeps portal
	 * bitmaps; 2 keeps them and releases back stack bitmaps; 3 sets min memory and release; 4 adds
	 * background mode 1 to those of 3; 5 only releases; any other value leaves all cleared.
	 */
	public static void setMemoryStrategy(int strategy) {
		sMemoryStrategy = strategy;

		sMinMemoryMode = false;
		sReleaseBackStackBitmaps = false;
		sKeepPortalBitmaps = false;

		sBgImageMode = 0;

		// Cases 2 and 4 have no break and run on into cases 5 and 3, and case 1 runs into default;
		// this fall-through builds the combinations above.
		switch (strategy) {
			case 2:
				sKeepPortalBitmaps = true;
			case 5:
				sReleaseBackStackBitmaps = true;
				break;
			case 4:
				sBgImageMode = 1;
			case 3:
				sMinMemoryMode = true;
				sReleaseBackStackBitmaps = true;
				break;
			case 1:
				sKeepPortalBitmaps = true;
			default:
				break;
		}
		// Any positive strategy turns both caches on; zero or a negative value leaves them as they
		// were rather than turning them off.
		if (strategy > 0) {
			BusinessConfig.sEnableAPICache = true;
			BusinessConfig.sHttpCacheEnable = true;
		}
	}

	/**
	 * Returns the menu under "<theme id>_<key>" if that key is present, else the one under the
	 * plain key, else null. A null map returns null before ThemeManager.mainTheme is read.
	 */
	public static List<MenuLabel> getCustomMenu(String key) {
		if (sCustomMenuMap == null) return null;

		String regionKey = ThemeManager.mainTheme.id + "_" + key;
		// Because of containsKey, a theme key stored with a null list returns null without falling
		// back to the plain key.
		if (sCustomMenuMap.containsKey(regionKey)) {
			return sCustomMenuMap.get(regionKey);
		} else {
			return sCustomMenuMap.get(key);
		}
	}

	/**
	 * Enum.valueOf needs an exact constant name. For example, "RGB_565" gives
	 * Bitmap.Config.RGB_565, a null field throws NullPointerException, and an unknown name throws
	 * IllegalArgumentException.
	 */
	public static Bitmap.Config getNoAlphaConfig() {
		return Bitmap.Config.valueOf(sBitmapNoAlphaConfig);
	}

	/**
	 * Collects voice commands for a scene into a new list on each call; the list is empty when
	 * sVoiceCmd is null. For scene "home" and state "play" it reads "home@play", then "home", then
	 * "global", appending each non-null list in that order without removing duplicates. A null
	 * ext_state becomes the key "home@null" through string concatenation.
	 */
	public static List<ThemeManager.VoiceSceneCommand> getSceneCmds(String scene, String ext_state) {
		List<ThemeManager.VoiceSceneCommand> list = new ArrayList<>();
		if (sVoiceCmd != null) {
			// scene with state first, then scene, then global commands
			String[] keys = {scene + "@" + ext_state, scene, "global"};
			for (String key : keys) {
				List<ThemeManager.VoiceSceneCommand> cmds = sVoiceCmd.get(key);
				if (cmds != null) {
					list.addAll(cmds);
				}
			}
		}
		return list;
	}

	/**
	 * Returns the mapped code when the key is present, even if it maps to null. Otherwise it
	 * returns defValue, including when the map itself is null.
	 */
	public static String getErrorCode(String key, String defValue) {
		if (sErrorCodeMap != null && sErrorCodeMap.containsKey(key)) {
			return sErrorCodeMap.get(key);
		}
		return defValue;
	}

	/**
	 * Same rule as getErrorCode, applied to sErrorMsgMap.
	 */
	public static String getErrorMsg(String key, String defValue) {
		if (sErrorMsgMap != null && sErrorMsgMap.containsKey(key)) {
			return sErrorMsgMap.get(key);
		}
		return defValue;
	}

	/**
	 * Looks up the item by key. Only when it is missing or null and useDefault is true does it try
	 * the entry under "default", which may also be absent, so null can still come back.
	 */
	public static ErrorCodeMapItem getErrorCodeMapItem(String key, boolean useDefault) {
		if (sErrorCodeMapping != null) {
			ErrorCodeMapItem item = sErrorCodeMapping.get(key);
			if (item == null && useDefault) {
				item = sErrorCodeMapping.get("default");
			}
			return item;
		}
		return null;
	}

	/**
	 * Unlike getErrorCodeMapItem, this has no "default" fallback: a missing item, or a null or
	 * empty mapping field, gives defValue.
	 */
	public static String getCodeMapping(String key, String defValue) {
		if (sErrorCodeMapping != null) {
			ErrorCodeMapItem codeMapItem = sErrorCodeMapping.get(key);
			if (codeMapItem != null && !TextUtils.isEmpty(codeMapItem.mapping)) {
				return codeMapItem.mapping;
			}
		}
		return defValue;
	}

	/**
	 * Same rule as getCodeMapping, reading the message field instead.
	 */
	public static String getMessageMapping(String key, String defValue) {
		if (sErrorCodeMapping != null) {
			ErrorCodeMapItem codeMapItem = sErrorCodeMapping.get(key);
			if (codeMapItem != null && !TextUtils.isEmpty(codeMapItem.message)) {
				return codeMapItem.message;
			}
		}
		return defValue;
	}

	/**
	 * Two-level lookup, first by template key and then by scene key. A null sTemplate or a missing
	 * or empty inner map gives null.
	 */
	public static SceneItem getSceneItem(String templateKey, String sceneKey) {
		if (sTemplate != null) {
			Map<String, SceneItem> sceneMap = sTemplate.get(templateKey);
			if (sceneMap != null && sceneMap.size() > 0) {
				return sceneMap.get(sceneKey);
			}
		}
		return null;
	}

	/**
	 * Same theme-first lookup as getCustomMenu, over sCustomSwitchItemMap. A theme key present
	 * with a null value returns null without trying the plain key.
	 */
	public static List<SwitchItem> getCustomSwitchItem(String key) {
		if (sCustomSwitchItemMap == null) return null;

		String regionKey = ThemeManager.mainTheme.id + "_" + key;
		if (sCustomSwitchItemMap.containsKey(regionKey)) {
			return sCustomSwitchItemMap.get(regionKey);
		} else {
			return sCustomSwitchItemMap.get(key);
		}
	}

	/**
	 * These lookup tables start null, and the getters above treat null as empty and return their
	 * default or null.
	 */
	public static Map<String, String> sErrorCodeMap = null;
	public static Map<String, String> sErrorMsgMap = null;
	/**
	 * Keyed by error key; the entry under "default" is the fallback that getErrorCodeMapItem can
	 * use.
	 */
	public static Map<String, ErrorCodeMapItem> sErrorCodeMapping = null;
	public static Map<String, Map<String, SceneItem>> sTemplate = null;

	/**
	 * getSceneCmds reads keys of the forms "scene@state", "scene" and "global".
	 */
	public static Map<String, List<ThemeManager.VoiceSceneCommand>> sVoiceCmd = null;
	public static List<String> sVoiceEnableTags = null;
	/**
	 * Has no initializer, so it starts at 0.
	 */
	public static int sVoiceUISource;
	public static List<Float> sPortalColorFilter = null;

    public static Map<String, APIItem> sRecommendAPIMap = null;

	public static boolean sUseHisenseTokenToAuth=false;
	public static boolean sUseBoTokenToAuth=false;
	public static boolean sUseSiQianTokenToAuth=false;
    public static Map<String,Integer> sLiveDvbChnlNumMap = null;
	public static Map<String,String> sSysProps = null;
	public static Map<String,String> sAppProps = null;
	public static Map<String,String> sAppPropsDef = null;

	public static Map<String,String> sVideoTalkConfig = null ;//视频通话配置

	public static Map<String, String> sIflytekVoiceColumnMap = null;

    public static List<MenuLabel> sT_UserCenterList = null;
    public static Map<String, List<String>> sMapFuncList = null;
    public static Map<String, String> sEntryRouterConfig = null;
	/**
	 * Has no initializer, so it is null until assigned, like sUIConfig below.
	 */
	public static Map<String, String> sContentRouteConfig;
	public static Map<String, HostActivity.ClientIdleAction> sHostPageIdleActions = null;
	public static Map<String, MapSelector> sMapSelector = null;
	public static Map<String, List<MapSelector.MapAction>> sMapAction = null;
	public static Map<String, List<EntryRouter.RouteItem>> sSpecialRouteConfig = null;

	public static Map<String, List<BaseUIManagerImpl.UIConfig>> sUIConfig;
	public static Map<String, String> sUnicastPlayStrategyWhenError = null;
	public static Map<String, String> sMulticastPlayStrategyWhenError = null;
	public static Map<String, String> sIponPlayStrategyWhenError = null;
	public static Map<String, String> sMulticastDetectionStrategyWhenError = null;
	public static Map<String, String> sIponDetectionStrategyWhenError = null;

	public static Map<String, String> sIOTMediaTypeEvents = null;
	public static Map<String, List<NLPSkill>> sNlpSkillConfig = null;

	public static Map<String, List<KeySequenceDetector.SequenceItem>> sKeySequenceConfig = null;
	public static List<KeySequenceDetector.SequenceItem> sPortalKeySequenceList = null;
	public static Map<String, String> sPortalIdIntentMap = null;

	public static String SiQianProviderToProductIdMap = null;
	public static String sProviderToProductIdMap;
	public static List<Long> sNewsListContentTypes = null;

	/**
	 * This field and all after it have no initializer, so booleans start false, ints and longs 0,
	 * and references null.
	 */
	public static boolean sDisableKeyFuncShowUserList;
	public static boolean sEnableDelayVodBuffering;
	public static boolean sEnableLiveSeekControl;
	public static boolean sEnableLiveStopPlay;
	public static boolean sEnableMenuLineJiShowPlayIcon;
	public static boolean sEnableShiftLoading;
	public static boolean sEnableV1SpecialReport;
	public static boolean sEnableVodSeekStep;
	public static int sLiveFreeTrialTimes;
	public static boolean sLiveLeftDpad;
	public static List<String> sLiveNoAuthChnlServiceIds;
	public static boolean sLiveNumSwitchDefine;
	public static String sLivePosterNamePostfix;
	public static List<Integer> sLiveSpecialServiceTypes;
	public static String sMenuLineJiSubtitle;
	public static String sPayPriceListUrlFrom;
	public static long sPortalLabelId;
	public static String sPortalNewListTypes;
	public static Map<String, String> sPortalVipEntryPackageIdMap;
	public static String sPosterNamePostfix;
	public static String sRecommendByUserContentTypes;
	public static String sRecommendByUserNum;
	public static int sRecommendDataType;
	public static String sRecommendTemplatekey;
	public static int sStarDetailsCardStyle;
	public static boolean sUserLiLinSetting;
	/**
	 * Null until some code assigns a map.
	 */
	public static Map<String, String> sVodWatermarkMap;
	
}
