/*
 * Supplies the default behaviour for a set of operator hooks that the portal, live, VOD and
 * user-center code call into, and also serves as the request hook for the HTTP client. The static
 * create method tries to build a subclass by name through reflection and falls back to this class,
 * so every method here is a default that a subclass may override. Most host lifecycle callbacks do
 * nothing; a few coordinate a one-time delayed jump to live on first boot through the shared
 * homeEverResumed and hostWindowFocus flags. Other members build settings and user menu lists from
 * BusinessConfig or built-in defaults, rewrite play and API URLs through configured replacement
 * maps, and turn player error codes into tips.
 */
package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.net.http.AsyncHttpClient;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.lib.data.ad.widget.TextAdView3;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.dvb.BaseLiveContext;
import com.melsadex.join.homed.stb.otto.OttoBleDeviceData;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.stb.util.PlayerStates;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedDataSourceManager;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;
import com.melsadex.join.topway.homed.vod.IQiyiState;
import com.melsadex.join.topway.homed.vod.OnPlayAuthResultListener;
import com.melsadex.join.topway.homed.vod.OnResgisterUserResultListener;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements AsyncHttpClient.RequestParamsHook through hookRequests, which can add parameters to
 * outgoing API requests and rewrite their target URL.
 */
public class BaseOperatorApp implements AsyncHttpClient.RequestParamsHook {

    /**
     * Integer operation codes kept in one place. Declaration order does not follow value order:
     * MSG_VOD_ON_RESUME is 74 but is declared after MSG_VOD_ON_PAUSE at 75, and DVB_PORTAL_FLAG 40
     * follows CHANNEL_FILTER_FLAG 41. Some values such as 13, 22, 97 and 105 are not assigned. A
     * new code therefore has to be checked against every existing value rather than placed by
     * position.
     */
    public interface OpCode {
        int AD_PARAMS = 1;
        int PORTAL_VIDEO_IMAGE = 2;
        int VOD_INFO_MENU = 3;
        int SETTINGS_CHANGE = 4;
        int DVB_LIVE_MSG = 5;
        int PORTAL_MENU_LIST = 6;
        int PORTAL_CREATE_LINE = 7;
        int COMMOM_ORDER = 8;
        int VOD_START = 9;
        int VOD_EXIT = 10;
        int LIVE_START = 11;
        int LIVE_EXIT = 12;
        int IOT_SCENE_ENTER = 14;
        int IOT_SCENE_EXIT = 15;
        int INVALID_APP = 16;
        int QRCODE_DEFAULT_IMAGE = 17;
        int SHOW_LIVE_LIST_AD = 18;
        int HIDE_LIVE_LIST_AD = 19;
        int SHOW_VOD_DETAIL_ORDER_AD = 20;
        int CUSTOMER_BACK_PROGRAM = 21;
        int VOD_CONFIRM_EXIT = 23;
        int VOD_CONFIRM_HOME = 24;
        int PROCESS_PORTAL_LINE_ENTRY_DATA = 25;
        int VOD_ONE_TIME_PURCHASE_COMPLETE = 26;
        int LIVE_TOAST = 27;
        int INFO_VIDIO_PLAY_START = 28;
        int INFO_VIDIO_PLAY_PLAYING = 29;
        int INFO_VIDIO_PLAY_END = 30;
        int PAY_PENDING_ORDER_INFO = 31;
        int LIVE_CHANNEL_UP_DOWN_SWITCH = 32;
        int LIVE_CHANNEL_SWITCH_PFLAGS = 33;
        int PORTAL_DEFAULT_IMG_KEY = 34;
        int LIVE_EVENT_REMIND_DISABLED = 35;
        int VOD_ONE_TIME_PURCHASE_VERIFY = 36;
        int VOD_CURRENT_INFOS = 37;
        int VOD_VIDEO_PLAY_END_POST = 38;
        int COLLECT_MSG = 39;
        int CHANNEL_FILTER_FLAG = 41;
        int DVB_PORTAL_FLAG = 40;
        int SETTINGS_INIT = 42;
        int PORTAL_LIVE_AD_CHANNEL = 43;
        int CREATE_CUSTOM_AD_LOADER = 44;
        int LOGIN_USER_SELECT = 45;
        int LAUNCH_CONTEXT_DATA = 46;
        int LAUNCH_OPEN_BROWSER_URL_DATA = 47;
        int MSG_CA_SCROLLMESSAGE = 48;
        int CREATE_CUSTOM_TEXT_AD_LOADER = 49;
        int MSG_CHANNEL_HISENSER_AUTH = 50;
        int MSG_PREPARE_MIDEA_PLAY = 51;
        int PAY_WAY_INTERCEPT = 52;
        int PORTAL_USER_NAME = 53;
        int PORTAL_WEATHER_DATA = 54;
        int LIVE_CHANNEL_DATA = 55;
        int PURCHASED_WAY_INTERCEPT = 56;
        int PORTAL_AUTO_TO_LIVE = 57;
        int COLLECT_CUSTOM_MSG = 58;
        int PORTAL_AUTO_TO_LIVE_INTENT = 59;
        int REPORT_CHANNEL_ACTION = 60;
        int COLLECT_CUSTOM_SHIFT_TO_LIVE = 61;
        int COLLECT_CUSTOM_MSG_2 = 62;
        int FLAG_KEYCODE = 63;
        int VOD_AUTHORITY_CUSTOM = 64;
        int SEARCH_FILTER_RECOMMEND_LIST = 65;
        int LIVE_CUSTOM_PURCHASED = 66;
        int MSG_VOD_MARK = 67;
        int IPTV_ALERT_MESSAGE = 68;
        int COLLECT_SPECIAL_MSG = 69;
        int PORTAL_RIGHT_WRAP_SHOW = 70;
        int PORTAL_TRY_VOD_SHOW = 71;
        int PORTAL_TOP_FOCUS_RIGHT = 72;
        int PORTAL_VIDEO_NO_DATA_IMG = 73;
        int MSG_VOD_ON_PAUSE = 75;
        int MSG_VOD_ON_RESUME = 74;
        int MSG_SWITCH_COLLECT_FAG = 76;
        int MSG_REPLAY_FLAG = 77;
        int MSG_FIRST_PORTAL_FLAG = 78;
        int MSG_VOD_ON_CREATE = 79;
        int MSG_VOD_ON_DESTORY = 80;
        int MSG_LIVE_SWITCH_FLAG = 81;
        int MSG_LIVE_KEY_FLAG = 82;
        int VOD_SP_LAUNCH = 83;
        int LIVE_CALL_BACK_STREAMINFO = 84;
        int FLAG_MUTE_BROADCAST = 85;
        int PORTAL_NO_DEFAULT_FALG = 86;
        int PORTAL_TOP_BTN_BG_FALG = 87;
        int PORTAL_TOP_SWITCH_USER_MODE_FALG = 88;
        int PORTAL_TOP_STYLE_MODE_FALG = 89;
        int LIVE_SWITCH_CHANNEL_SOUND_FALG = 90;
        int LIVE_CHANNEL_LOCKED_FALG = 91;
        int PORTAL_SYSTEM_TIME_FALG = 92;
        int LIVE_SAVE_LOCKED_CHANNEL_FALG = 93;
        int DVB_LIVE_HIDE_MSG = 94;
        int LIVE_REPLAY_WHEN_ERROR = 95;
        int LIVE_REPLAY_WHEN_NET_CHANGE = 96;
        int LIVE_DISABLE_FCC_WHEN_REPLAY = 98;
        int LIVE_SHIFT_CUSTOM_MSG = 99;
        int PORTAL_VIDEO_ONCLICK_MSG = 100;
        int PORTAL_TITLE_CUSTOM_TIPS = 101;
        int USER_MEAL_ORDER_MODE = 102;
        int PORTAL_MEAL_ORDER_MODE = 103;
        int NEW_UI_SWITCH_FALG = 104;
        int LIVE_BOOKMARK_ENTER = 107;
        int LIVE_TO_ONE_TYPE_ZONE_UI_FALG = 106;
        int VOD_ORDER_MATCH_CITY_CODE = 108;
        int WEBVIEW_INIT = 109;
        int SP_IQIYI_POSTER_URL = 110;
        int PORTAL_CUSTOM_TIPS = 111;
        int VOD_PLAY_NO_PACKAGE_CUSTOM = 112;
        int VOD_PACKAGE_EXPIRED_TO_PLAY_FIRST = 113;
        int SP_LAUNCH_HANDLE = 114;
        int COLLECT_CUSTOM_LIVE = 115;
        int HOOK_BTV_EVENT_PLAY = 116;
        int SEARCH_SWITCH_CUSTOM = 117;
        int USER_MY_MEAL_DUE_TIME_UPDATE = 118;
        int LIVE_SEQUENCE_KEY_MSG = 119;
        int CUSTOMIZE_WEB_SOCKET_KEY_MSG = 120;
        int GET_RIGHTS_INFO_KEY_MSG = 121;
        int GET_SERVICE_KEY_MSG = 122;
        int EDTV_DIALOG_FOCUSABLE_KEY_MSG = 124;
        int ADJUST_JI_SIZE_KEY_MSG = 123;
        int PORTAL_DATA_ERROR = 125;
        int MENU_JI_QI_SUBTITLE = 126;
        int HOOK_BTV_EVENT_LIST = 127;
        int  HOOK_SHIFT_MIN_TIME = 128;
        int LIVE_RETRY_AFTER_ERROR = 129;
        int HOOK_LIVE_CHANNEL_MSG_SHOW = 130;
        int LIVE_CHANNEL_AFTER_SWITCH= 131;
        int PLAY_ERROR_HANDLE_MSG = 132;
        int PLAYER_STATUS = 133;
        int HOOK_AD_PARAMS = 134;
        int COLLECT_SPECIAL_SHIFT_SEEK = 135;
        int COLLECT_LIVE_EXIT_CUSTOM = 136;
        int LIVE_SHIFT_SEEK_REPLAY = 137;
        int COLLECT_FROM_LIVE_TO_SHIFT = 138;
        int LIVE_NOT_PURCHASED_CUSTOM_MSG = 139;
        int HOOK_APP_UPDATE_URL = 140;
        int COLLECT_PAGE_INFO_CUSTOM_MSG = 141;
        int LIVE_CHANNEL_SWITCH_PURI = 142;
        int LIVE_SHIFT_TO_LIVE = 143;
        int LIVE_FILTER_ZONE_DATA_CUSTOM = 144;
        int VOD_SWITCH = 145;
        int COLLECT_SERVER_API_ACCESS_ERROR = 146;
        int PORTAL_MENU_SWITCH = 147;
        int PORTAL_LlVE_RETRY_AFTER_ERROR = 148;
        int PORTAL_CLEAR_DEFAULT_IMAGE_AFTER_ERROR = 149;
        int VOD_CUSTOM_TOAST_STYLE = 150;
        int VOD_CUSTOM_END_PLAY = 151;
        int PORTAL_LOAD_DATA_TIMEOUT = 152;
        int VOD_CUSTOM_NEXT_HINT = 153;
        int STB_CUSTOM_HOST = 154;
        int LIVE_PF_INFO_UPDATE = 155;
        int TOP_COMPONENT_REPLACEMENT = 156;
        int PORTAL_ITEM_PROVIDER_REMODIFICATION = 157;
        int PORTAL_LOAD_DEFAULT_AD = 158;
        int USB_RC_FORCE_VOICE_OP = 159;
        int WEBVIEW_PAGE_START = 160;
        int LIVE_SHIFT_PLAY_ERROR = 161;
        int VOD_DETAIL_TO_FULL_SCREEN = 162;
        int MULTI_DEVICE_CUSTOM = 163;
        int PORTAL_LIVE_RETRY_SAME_CHANNEL = 164;
        int V_GATE_ERROR_INFO_REPORT = 165;
        int VOD_DETAIL_CUSTOM_PURCHASED = 166;
        int PORTAL_VIDEO_PLAY_INTERCEPT = 167;
        int LIVE_TO_BTV_PLAY_INTERCEPT = 168;
        int USER_CUSTOME_USER_STATUS = 169;
        int LIVE_OPEN_CUSTOM_CHANNEL = 170;
        int CUSTOM_COLLECT_MSG = 172;
        int LIVE_TO_SHIFT_SHOW_PF = 171;
        int PORTAL_CUSTOM_AUTO_TO_LIVE = 173;
        int LOGIN_NOT_AUTHORIZED = 174;
        int HOST_DEFAULT_TO_LIVE = 175;
        int PORTAL_SWITCH_LABEL_TRACK = 176;
        int LIVE_SHOW_NUMBER_UI_CUSTOM = 177;
        int VOD_BOSS_SKIP_WHEN_SPECIAL_CONDITIONS = 178;
        int LIVE_DATA_SOURCE_TIMEOUT = 179;
        int CUSTOM_OPEN_APP_URI = 180;
        int LIVE_NO_DATA_SWITCH_TO = 181;
        int LIST_LABEL_ID_NAME_CUSTOM = 182;
        int PORTAL_VIDEO_FOCUS_COLLECT = 183;
        int PORTAL_TOP_SWITCH_USER_CHILDLOCK_FALG= 184;
        int MSG_PSW_CHECKED = 185;
        int MSG_CHANNEL_DISABLE_IP_STREAM = 186;
        int BEFORE_MODE_SWITCH = 187;
        int VOD_RATE_SET = 188;
        int LIVE_INTERCEPT_PLAY = 189;
        int PORTAL_VIDEO_CUSTOM_DVB_CHANNEL = 190;
        int PORTAL_VIDEO_PLAY_OR_PAUSE = 191;
        int LIVE_PLAY_INIT = 192;
        int ART_OSD_MSG_CUSTOM= 193;
        int APP_WHITE_LIST_CUSTOM= 194;
        int PORTAL_VIDEO_STOP_MSG = 195;
        int DVB_LIVE_SELECT = 196;
        int PORTAL_DVB_PLAY = 197;
        int PORTAL_VIDEO_CUSTOM_PLAY_URL = 198;
        int PORTAL_VIDEO_VOD_PLAY = 199;
        int CUSTOM_GLOBAL_CHANNEL_NUMBER_INPUT_LAUNCH = 200;
        int PORTAL_VIDEO_ACTIVE_STATE = 201;
        int LIVE_CHANNEL_BOOK_EVENT = 202;
        int DVB_TO_OTT_LIVE_DRM_SELECT = 203;
        int MENU_PAGE_SWITCH = 204;
        int PORTAL_EXIT_CUSTOM = 205;
        int MSG_CA_URGENCYMAILS = 206;
        int HOOK_LIVE_KEY = 207;
        int HOMED_CHANNEL_LIST_UPDATE = 208;
    }


    /**
     * Returns the named implementation class when it loads, has an accessible no-argument
     * constructor and extends this class. Any Throwable on the way is swallowed, such as a missing
     * class, a failing constructor or a ClassCastException from the cast, and a plain
     * BaseOperatorApp is returned. Callers therefore never get null.
     */
    public static BaseOperatorApp create() {
        try {
            Log.d("BaseOperatorApp", "create app com.melsadex.join.homed.operator.OperatorAppImpl");
            Class<?> cls = Class.forName("com.melsadex.join.homed.operator.OperatorAppImpl");
            return (BaseOperatorApp) cls.newInstance();
        } catch (Throwable e) {
        }
        return new BaseOperatorApp();
    }

    public void onAppCreateBegin(Context appCtx) {

    }

    public void onAppCreateEnd(Context appCtx) {

    }

    public void onAppCreateBgFirst(Context appCtx) {

    }

    public void onAppCreateBgSecond(Context appCtx) {

    }

    public void onAppCreateBg(Context appCtx) {

    }

    /**
     * Once the user accepts the privacy terms, a silent login starts on the shared application
     * instance.
     */
    public void onUserPrivacyAgreed() {
        StbApp.sApp.loginSliently();
    }

    /**
     * Device-id readiness is tied to privacy consent: the id counts as ready exactly when the user
     * has agreed.
     */
    public boolean isDeviceIdReady() {
        return StbApp.sApp.isUserPrivacyAgreed();
    }

    public void syncWaitTvId(long stmt) {

    }

    public void onAppStatusChange(int status) {

    }

    public void release() {

    }

    /**
     * Each time the app comes to the foreground, permission requests are retried through
     * PermissionManager.
     */
    public void onAppForeground() {
        PermissionManager.sMe.maybeRequestPermissions();
    }

    public void onAppBackground() {

    }

    public void onHostHome() {

    }

    public void onHostPause() {

    }

    public void onHostResume() {

    }

    /**
     * A USB attach intent goes to the "on_usb_attache" bean action only while the app is not on
     * top; when it is on top, nothing happens here.
     */
    public void onUsbReceive(Intent intent) {
        if (!StbApp.isOnTop()) {
            BeanFactory.sMe.evalAction("on_usb_attache", intent);
        }
    }

    public void onSmartCardStateChange(int state) {
    }


    /**
     * Default returns null for every client name and intent.
     */
    public Intent maybeHookFirstClient(String clientName, Intent intent) {
        return null;
    }


    /**
     * Decides whether the first client to resume counts as home having resumed. A client that is
     * not MainActivity sets homeEverResumed unless the system property portal.boot_to_live_type is
     * "1". Once the flag is set, onHomeResume no longer schedules the first-boot jump, so it can
     * only come from onHostWindowFocusChange while the current host id is "home". MainActivity, or
     * a property of "1", leaves the flag alone.
     */
    public void onHostFirstClientResume(String clientName, Activity activity) {
        if (!(activity instanceof MainActivity) && !homeEverResumed) {
            String bootToLive = SysUtils.getSysSpProp("portal.boot_to_live_type");
            Log.d("BaseOperatorApp", "onHostFirstClientResume portal.boot_to_live_type = " + bootToLive );
            if (!"1".equals(bootToLive)) {
                homeEverResumed = true;
            }
        }
    }

    /**
     * The "sys.ipanel.home_started" property is set to "1" only for the system user; for other
     * users no system property is touched.
     */
    public void maybeNotifyBootAnimationEnd() {
        if (HomedDataManager.isSystemUser()) {
            SystemProperties.set("sys.ipanel.home_started", "1");
        }
    }


    public void onHostDestroy() {

    }


    public void onHostStopSharedVideo(boolean playerBusy) {

    }

    public void onHostConfigurationChanged(Configuration newConfig) {

    }

    public void onStartActivity(Intent intent) {

    }

    /**
     * Set once by onHomeResume or onHostFirstClientResume and never cleared in this class;
     * together with hostWindowFocus it gates maybeScheduleFirstBoot.
     */
    public boolean homeEverResumed = false;
    /**
     * Becomes true on the first gain of window focus and stays true, so later focus changes are
     * ignored.
     */
    public boolean hostWindowFocus = false;

    public void onHostClientChange(String clientName) {
        // A null client name sends nothing. Otherwise a "com.melsadex.launcher" broadcast carries
        // the client name under "scene".
        if (clientName != null) {
            Intent intent = new Intent("com.melsadex.launcher");
            intent.putExtra("scene", clientName);
            StbApp.sApp.sendBroadcast(intent);
        }
    }

    public boolean onHostIntent(String clientName, Intent intent) {
        return false;
    }

    public void onMediaPlayingStateChange(boolean isPlaying) {

    }
    /**
     * Reacts only to the first gain of focus. If home has already resumed and the host's current
     * id is "home", the first-boot jump is scheduled now. Otherwise onHomeResume schedules it
     * later, if focus is already held when home first resumes.
     */
    public void onHostWindowFocusChange(boolean hasFocus) {
        if (hasFocus && !hostWindowFocus) {
            hostWindowFocus = true;
            Log.d("BaseOperatorApp", "onHostWindowFocusChange , homeEverResumed = " + homeEverResumed
                    + ", current = " + HostActivity.getCurrentId());
            if (homeEverResumed
                    && "home".equals(HostActivity.getCurrentId())) {
                maybeScheduleFirstBoot();
            }
        }
    }

    public void onSpecialSceneStateChange(int sceneState, int activityState) {
    }

    public boolean hostDispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean dialogDispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public void onLogin(RespLogin resp) {

    }

    public void hostHandleIntent(Intent intent) {

    }

    public void handleDvbSearchIntent(Intent intent) {

    }

    // schedules the delayed jump to live on first boot
    private void maybeScheduleFirstBoot() {
        String bootLiveFlag = SysUtils.getSysSpProp("portal.boot_to_live_type");
        Log.d("BaseOperatorApp", "sPortalFirstLaunchToLiveDelay = " + BusinessConfig.sPortalFirstLaunchToLiveDelay
                + ", elapsed = " + SystemClock.elapsedRealtime()
                + ", portal.boot_to_live_type = " + bootLiveFlag);
        // MSG_BOOT_TO_LIVE with arg1 = 1 is posted to the UI handler after
        // sPortalFirstLaunchToLiveDelay milliseconds. This happens only when that delay is
        // positive and either the boot-to-live property is "1" or elapsedRealtime is under 300000
        // ms, which is five minutes. With a 3000 ms delay, the property unset and 120000 ms since
        // boot, the message arrives three seconds later; at 400000 ms uptime it is skipped.
        if (BusinessConfig.sPortalFirstLaunchToLiveDelay > 0 && ("1".equals(bootLiveFlag) || SystemClock.elapsedRealtime() < 300000)) {
            Message msg = StbApp.sApp.uiHandler.obtainMessage(StbApp.MSG_BOOT_TO_LIVE, 1, 0);
            StbApp.sApp.uiHandler.sendMessageDelayed(msg, BusinessConfig.sPortalFirstLaunchToLiveDelay);
        }
    }

    /**
     * The body runs only on the first home resume. It schedules the first-boot jump only when
     * window focus was already gained; otherwise the first focus callback does it.
     */
    public void onHomeResume(Activity homeActivity) {
        if (!homeEverResumed) {
            homeEverResumed = true;
            Log.d("BaseOperatorApp", "onHomeResume , hostWindowFocus = " + hostWindowFocus);
            if (hostWindowFocus) {
                maybeScheduleFirstBoot();
            }
        }
    }

    public void onLoadingReady() {

    }

    public int startLoadingTask(CallbackT<Integer> whenDone) {
        return -1;
    }

    public void onLoadingFinish() {

    }

    public void onHomePause(Activity home) {


    }

    public void onHomeCreate(Activity home) {
    }

    public void onLiveResume(Activity live) {

    }

    public void onLivePause(Activity live) {

    }

    public void onWebViewInit(WebView webView) {
    }

    public AbsChannel getLastLiveChannel() {
        return null;
    }

    public void onSearchResume(Activity home) {
    }

    private Set<String> liveServiceTypes = null;
    /**
     * Two live service types are compatible when both appear in the comma-separated
     * BusinessConfig.sLiveVideoServiceTypes, or when they are equal. With "1,4", curr 1 and to 4
     * give true, while curr 1 and to 2 fall back to equality and give false. Items are matched as
     * strings after a plain split, so spaces around the commas prevent a match.
     */
    public boolean isCompatibleServiceType(int curr, int to) {
        if (!TextUtils.isEmpty(BusinessConfig.sLiveVideoServiceTypes)) {
            // The parsed set is built once and cached in liveServiceTypes; later changes to
            // sLiveVideoServiceTypes are not seen by this instance.
            if (liveServiceTypes == null) {
                liveServiceTypes =
                        new HashSet<>(Arrays.asList(BusinessConfig.sLiveVideoServiceTypes.split(",")));
            }
            if (liveServiceTypes.contains(String.valueOf(curr))
                    && liveServiceTypes.contains(String.valueOf(to))) {
                return true;
            }
        }
       return curr == to;
    }

    public String transformLiveGroupId(String groupId) {
        return groupId;
    }

    public boolean isValidDvbChannelType(int chnlType) {
        return true;
    }

    public BaseLiveContext createLiveContext() {
        return null;
    }

    /**
     * By default, live data comes from the Homed data source manager singleton, bound to the
     * application instance.
     */
    public DataSourceManager createLiveDataSource() {
        return HomedDataSourceManager.getInstance(StbApp.sApp);
    }
    public void filterLiveChannelData(boolean dvb,
                                      List<AbsChannel> channelList,
                                      List<AbsChannelGroup> groupList,
                                      Map<String, Set<AbsChannel>> map) {

    }

    // ui manager

    public void initConfig(IManager manager, HashMap<Integer, BaseUIManagerImpl.UIConfig> config) {

    }

    public int uiManagerShowUI(IManager manager, BaseUIManagerImpl.UIConfig cfg,
                               Object obj) {
        return 0;
    }


    /**
     * Copies the configured recommend types into a new int array in list order, so a list of 3 and
     * 5 gives [3, 5]. A null or empty list returns null, not an empty array.
     */
    public int[] getVideoRecommendTypes() {
        if (BusinessConfig.sPlayerRecommendTypes != null && BusinessConfig.sPlayerRecommendTypes.size() > 0) {
            int[] types = new int[BusinessConfig.sPlayerRecommendTypes.size()];
            for (int i = 0; i < types.length; i++) {
                types[i] = BusinessConfig.sPlayerRecommendTypes.get(i);
            }
            return types;
        }
        return null;
    }

    /**
     * Appends to the caller's list rather than replacing its contents. A configured sHomeMenuList
     * is added whole and the defaults are skipped. Otherwise built-in labels are added, and flags
     * decide whether the notice, separate series, health, star, share and settings entries appear.
     */
    public void userCreateHomeMenuList(List<MenuLabel> mMenuList) {
        if (BusinessConfig.sHomeMenuList != null) {
            mMenuList.addAll(BusinessConfig.sHomeMenuList);
            Log.d("BaseOperatorApp", "userCreateHomeMenuList size:" + mMenuList.size());
        } else {
            if (BusinessConfig.sUserMessageNotices) {
                mMenuList.add(new MenuLabel(9, "消息通知"));
            }
            mMenuList.add(new MenuLabel(0, "用户管理"));
            mMenuList.add(new MenuLabel(1, "观看历史"));
            // With sUserCollectionSeries set, ids 8 and 2 become separate entries; otherwise a
            // single combined entry keeps id 2.
            if(BusinessConfig.sUserCollectionSeries){
                mMenuList.add(new MenuLabel(8, "我的追剧"));
                mMenuList.add(new MenuLabel(2, "我的收藏"));
            }else{
                mMenuList.add(new MenuLabel(2, "追剧收藏"));
            }

            mMenuList.add(new MenuLabel(3,"节目预约"));
            mMenuList.add(new MenuLabel(4, "喜爱频道"));
            if (BusinessConfig.sEnableUserWeightScale) {
                mMenuList.add(new MenuLabel(10001, "我的健康"));
            }
            if (!BusinessConfig.sDisableStars) {
                mMenuList.add(new MenuLabel(5, "明星关注"));
            }
            if (!BusinessConfig.sDisableShares) {
                mMenuList.add(new MenuLabel(6, "互相分享"));
            }
            mMenuList.add(new MenuLabel(7, "已购单片"));
            // The settings entry, id 999, appears when the user center is enabled and the user is
            // the system user. It also appears whenever the custom menu map has a "settings" key,
            // even without the user center.
            if ((BusinessConfig.sEnableUserCenter && HomedDataManager.isSystemUser())
                    || (BusinessConfig.sCustomMenuMap != null
                && BusinessConfig.sCustomMenuMap.containsKey("settings"))) {
                mMenuList.add(new MenuLabel(999, "系统设置"));
            }
        }
    }

    /**
     * A custom "user_info" menu replaces the seven defaults entirely when present. An empty but
     * non-null custom list leaves this menu empty.
     */
    public void userCreateInfoMenuList(List<MenuLabel> mMenuList) {
        List<MenuLabel> customList = BusinessConfig.getCustomMenu("user_info");
        if(customList != null){
            mMenuList.addAll(customList);
        } else {
            mMenuList.add(new MenuLabel(28,"用户昵称"));
            mMenuList.add(new MenuLabel(29,"用户头像"));
            mMenuList.add(new MenuLabel(31,"联系方式"));
            mMenuList.add(new MenuLabel(32,"我的性别"));
            mMenuList.add(new MenuLabel(30,"名称显示"));
            mMenuList.add(new MenuLabel(33,"关联家庭"));
            mMenuList.add(new MenuLabel(34,"家庭地址"));
        }
    }


    /**
     * This builder and the fixed ones that follow always append the same entries, tagging each
     * label with a group name as the third MenuLabel argument.
     */
    public void userCreatePswManageMenuList(List<MenuLabel> mMenuList) {
        mMenuList.add(new MenuLabel(1042,"原始密码","密码管理"));
        mMenuList.add(new MenuLabel(1043,"新密码","密码管理"));
        mMenuList.add(new MenuLabel(1044,"确认密码","密码管理"));
        mMenuList.add(new MenuLabel(1045,"启用密码","密码管理"));
    }

    public void userCreateChildLockMenuList(List<MenuLabel> mMenuList) {
        mMenuList.add(new MenuLabel(1032,"童锁开关","童锁设置"));
        mMenuList.add(new MenuLabel(1030,"时间锁定","童锁设置"));
        mMenuList.add(new MenuLabel(1031,"密码锁定","童锁设置"));
        mMenuList.add(new MenuLabel(1033,"支付设置","童锁设置"));

    }

    public void userCreatePaymentRecordMenuList(List<MenuLabel> mMenuList) {
        mMenuList.add(new MenuLabel(42,"已购套餐","缴费记录"));
        mMenuList.add(new MenuLabel(43,"已购单片","缴费记录"));
    }

    public void userCreateChannelManageMenuList(List<MenuLabel> mMenuList) {
        mMenuList.add(new MenuLabel(19,"频道管理","节目管理"));
    }

    public void userCreateMoreMenuList(List<MenuLabel> mMenuList) {
        mMenuList.add(new MenuLabel(1008,"密码管理","密码设置"));
        mMenuList.add(new MenuLabel(20,"角色属性","密码设置"));
    }

    public void userCreateMemberManageMenuList(List<MenuLabel> mMenuList) {
        mMenuList.add(new MenuLabel(10,"用户信息","成员设置"));
    }


    /**
     * The four fixed settings groups come first, and any non-empty custom "settings" list is
     * appended after them. Here custom entries add to the defaults instead of replacing them.
     */
    public void userCreateAllSettingMenuList(List<MenuLabel> mMenuList){
        mMenuList.add(new MenuLabel(36,"成员设置","设置"));
        mMenuList.add(new MenuLabel(35,"节目设置","设置"));
        mMenuList.add(new MenuLabel(27,"童锁设置","设置"));
        mMenuList.add(new MenuLabel(25,"系统设置","设置"));

        List<MenuLabel> customList = BusinessConfig.getCustomMenu("settings");
        Log.d("BaseOperatorApp", "userCreateAllSettingMenuList sCustomMenuMap : "+BusinessConfig.sCustomMenuMap);
        if(customList != null && customList.size() > 0){
            Log.d("BaseOperatorApp", "userCreateAllSettingMenuList customList : "+customList);
            mMenuList.addAll(customList);
        }
    }


    public void userCreateRemoteControllerMenuList(List<MenuLabel> mMenuList) {
        mMenuList.add(new MenuLabel(1068,"所在房间"));
        mMenuList.add(new MenuLabel(1069,"设备选择"));
        mMenuList.add(new MenuLabel(1070,"学习遥控"));
    }

    /**
     * A configured meal hall list replaces the defaults. In the default list, the
     * member-management entry, id 13, needs a logged-in user whose is_super_user is 1.
     */
    public void userCreateMealHallMenuList(List<MenuLabel> mMenuList) {
        if (BusinessConfig.sUserMealHallList != null) {//用户自定义套餐列表
            mMenuList.addAll(BusinessConfig.sUserMealHallList);
            Log.d("baseoperateapp", "userCreateMealHallMenuList size:" + mMenuList.size() + "-");
        } else {
            mMenuList.add(new MenuLabel(139, "VIP套餐"));
            mMenuList.add(new MenuLabel(142, "VIP会员内容"));
            mMenuList.add(new MenuLabel(140, "全部套餐"));
            mMenuList.add(new MenuLabel(141, "已购套餐"));
            mMenuList.add(new MenuLabel(143, "已购单片"));

            mMenuList.add(new MenuLabel(12, "我的账单"));
            if (StbApp.currentLogin != null
                    && StbApp.currentLogin.is_super_user == 1) {
                mMenuList.add(new MenuLabel(13, "成员管理"));
            }
            mMenuList.add(new MenuLabel(10, "我的信息"));
        }
    }


    /**
     * Chooses among three sources in priority order and returns after the first one it uses. The
     * order is the configured sUserMenuList, then paired type and name strings, then the built-in
     * list shaped by feature flags.
     */
    public void userCreateUserMenuList(List<MenuLabel> mMenuLables) {
        if (BusinessConfig.sUserMenuList != null) {//用户自定义列表
            mMenuLables.addAll(BusinessConfig.sUserMenuList);
            Log.d("baseoperateapp", "sUserMenuList size:" + mMenuLables.size() + "-");
            return;
        }
        // The type and name strings are split on commas and paired by index, so types "10,12" with
        // two names yield labels 10 and 12. Each type must parse as an int or Integer.parseInt
        // throws. When the two counts differ, both strings are ignored and the built-in list is
        // used.
        if(!TextUtils.isEmpty(BusinessConfig.sUserMenuListType)
                && !TextUtils.isEmpty(BusinessConfig.sUserMenuListName)){
            String[] typeArr = BusinessConfig.sUserMenuListType.split(",");
            String[] nameArr = BusinessConfig.sUserMenuListName.split(",");
            if(typeArr.length == nameArr.length){
                for(int i = 0; i < typeArr.length; i++){
                    mMenuLables.add(new MenuLabel(Integer.parseInt(typeArr[i]),nameArr[i]));
                }
                return;
            }
        }
        // The built-in list always starts with the info and bill entries. Flags add the package,
        // super-user member, phone-scan login, points, binding, column management, recommendation
        // and child lock entries.
        mMenuLables.add(new MenuLabel(10, "我的信息"));
        if (BusinessConfig.sUserMyMode) {
            mMenuLables.add(new MenuLabel(11, "我的套餐"));
        }
        mMenuLables.add(new MenuLabel(12, "我的账单"));
        if (StbApp.currentLogin != null
                && StbApp.currentLogin.is_super_user == 1) {
            mMenuLables.add(new MenuLabel(13, "成员管理"));
        }
        mMenuLables.add(new MenuLabel(14, "Portal选择"));
        mMenuLables.add(new MenuLabel(15, "风格选择"));
        mMenuLables.add(new MenuLabel(16, "收看统计"));
        mMenuLables.add(new MenuLabel(17, "多终端登录"));
        if (BusinessConfig.sEnableUserCenter) {
            mMenuLables.add(new MenuLabel(76,"手机扫码登录"));
        }
        mMenuLables.add(new MenuLabel(19, "频道管理"));
        mMenuLables.add(new MenuLabel(20, "角色属性"));
        if(BusinessConfig.sUserBonusPoints) {
            mMenuLables.add(new MenuLabel(24, "积分中心"));
        }
        if (BusinessConfig.sUserAccountDeviceBinding) {
            //账号绑定
            mMenuLables.add(new MenuLabel(21, "账号绑定"));
            mMenuLables.add(new MenuLabel(22, "设备绑定"));
        }
        if(BusinessConfig.sPortalEnableManagement){
            mMenuLables.add(new MenuLabel(23, "栏目管理"));
        }
        // Router config 1 adds a network entry marked offlineUse. It also brings in the offlineUse
        // system settings entry below, even for users who are not the system user.
        if (BusinessConfig.sUserRouterConfig == 1) {
            MenuLabel ml = new MenuLabel(38,"网络设置");
            ml.iconFont = "\u6975";
            ml.offlineUse = true;
            mMenuLables.add(ml);
        }
        if (HomedDataManager.isSystemUser() || BusinessConfig.sUserRouterConfig == 1) {
            MenuLabel ml = new MenuLabel(25,"系统设置");
            ml.offlineUse = true;
            mMenuLables.add(ml);
        }
        if(BusinessConfig.sPortalEnableManagement){
            mMenuLables.add(new MenuLabel(26, "个性化推荐"));
        }
        if(BusinessConfig.sEnableChildLock){
            mMenuLables.add(new MenuLabel(27,"儿童锁设置"));
        }
    }

    /**
     * A configured member menu wins outright; otherwise six fixed entries are appended.
     */
    public void userCreateUserMemberMenuList(List<MenuLabel> mMenuList) {
        if (BusinessConfig.sUserMemberMenuList != null) {
            mMenuList.addAll(BusinessConfig.sUserMemberMenuList);
            return;
        }
        mMenuList.add(new MenuLabel(10, "用户信息"));
        mMenuList.add(new MenuLabel(12, "用户账单"));
        mMenuList.add(new MenuLabel(16, "收看统计"));
        mMenuList.add(new MenuLabel(17, "多终端登录"));
        mMenuList.add(new MenuLabel(18, "密码管理"));
        mMenuList.add(new MenuLabel(19, "频道管理"));
    }

    public Class<?> userGetHomeFragment(int type) {
        return null;
    }


    public boolean offlineLaunch(Context context, Object obj) {

        return false;
    }

    public int getCurrentVoluome() {
        return -1;
    }

    public boolean changeChannelVolumeBySlide(AbsChannel chan, float offset, boolean needMute) {
        return false;
    }

    /**
     * Both AbsChannel overloads delegate by channel id, so chan must not be null. The id-based
     * defaults return false.
     */
    public boolean changeChannelVolume(AbsChannel chan, boolean increase, boolean notify) {
        return changeChannelVolume(chan.getChannelId(), increase, notify);
    }

    public boolean changeChannelVolume(String id, boolean increase, boolean notify) {
        return false;
    }

    public boolean setChannelVolume(AbsChannel chan, boolean notify) {
        return setChannelVolume(chan.getChannelId(), notify);
    }

    public boolean setChannelVolume(String id, boolean notify) {
        return false;
    }

    public boolean changeMute(boolean mute, AudioManager am) {
        return false;
    }

    public boolean saveSoundTrackIndex(String key, int index) {
        return false;
    }

    public int getSoundTrackIndex(String key) {
        return -1;
    }

    public int getVideoScaleIndex() {
        return -1;
    }

    /**
     * The default frozen-frame flag is 1, unlike the -1 returned by the neighbouring index
     * getters.
     */
    public int getDvbFrozenFrameFlag() {
        return 1;
    }



    public boolean saveVideoScaleIndex(int index) {
        return false;
    }

    public String getLockedPwdfromSetting() {
        return null;
    }

    public String hookUserCenterProviderClassName(int version, String str) {

        return str;
    }

    public boolean keyFuncToDo(Context context, int keyCode) {
        return false;
    }

    public boolean hookStartPlay(
            Context context,
            BaseMedia info,
            OnPlayAuthResultListener listener) {
        return false;
    }

    public int hookPortalOfflinePlay(Context context, BaseMedia info) {
        return 0;
    }

    public boolean hookStartPlay(int opCode, Context context,
                                 BaseMedia info,
                                 OnPlayAuthResultListener listener) {
        return false;
    }

    public boolean hookRegisterUser(
            Context context, String userId, OnResgisterUserResultListener listener) {
        return false;
    }

    /**
     * Any non-zero sVodDefaultSeekAble makes every media seekable; the media argument is not
     * consulted.
     */
    public boolean hookMediaSeekAble(BaseMedia video) {
        if (BusinessConfig.sVodDefaultSeekAble != 0) {
            return true;
        }
        return false;
    }

    public boolean hookStartPlayAuth(
            Context context, BaseMedia info, OnPlayAuthResultListener listener) {
        return false;
    }

    public void cancelHookStartPlay() {

    }

    /**
     * The media argument is not consulted; the URL only passes through the configured play URL
     * replacements.
     */
    public String hookPlayUrl(BaseMedia media, String url) {
        return maybeReplacePlayUrl(url);
    }

    /**
     * Delegates to IQiyiState, which derives the final URL from the video, its id and the default
     * URL.
     */
    public String hookPlayUrlOnPlay(BaseMedia video, String video_id, String defaultUrl) {
        return IQiyiState.hookPlayUrlOnPlay(video, video_id, defaultUrl);
    }

    public String hookPlayProgramUri(BaseMedia info) {

        return null;
    }

    /**
     * When sLiveUrlHandler is 1 and a channel with this id is found in the live data source, that
     * channel's IP play URL is used if it is non-empty. In every other case defaultUrl is used.
     * Either way, the chosen URL goes through maybeReplacePlayUrl.
     */
    public String transformLivePlayUrl(List<String> originUrls, String id, String defaultUrl) {
        if (BusinessConfig.sLiveUrlHandler == 1) {
            AbsChannel chan = LiveApp.getInstance().dataSourceManager.getChannelSource().getChannelByID(id);
            if (chan != null) {
                String api = chan.getIPPlayUrl();
                if (!TextUtils.isEmpty(api)) {
                     return maybeReplacePlayUrl(api);
                }
            }
        }
        return maybeReplacePlayUrl(defaultUrl);
    }

    // applies the first matching hook, longest keys first
    public String maybeReplacePlayUrl(String defaultUrl) {
        // Keys are sorted by length, longest first, so a key that contains a shorter key is tried
        // before it; a null key counts as length 0. The loop ends at the first key that changes
        // the URL, so one key is applied and every occurrence of it is replaced. With hooks
        // "ab"→"X" and "abc"→"Y", a URL containing "abcd" becomes "Yd", not "Xcd".
        if (BusinessConfig.sPlayUrlHook != null && defaultUrl != null) {
            String origin = defaultUrl;
            // Sorting a copy of the key set leaves the configured map untouched.
            List<String> keys = new ArrayList<>(BusinessConfig.sPlayUrlHook.keySet());
            Collections.sort(keys, (a, b) -> {
                return Integer.compare( b == null ? 0 : b.length(),
                        a != null ? a.length() : 0);
            });
            Log.d(getClass().getSimpleName(), "maybeReplacePlayUrl keys " + keys);
            for (String key : keys) {
                defaultUrl = defaultUrl.replace(key, BusinessConfig.sPlayUrlHook.get(key));
                if (origin != defaultUrl)  {
                    Log.d(getClass().getSimpleName(), "maybeReplacePlayUrl from " + origin);
                    Log.d(getClass().getSimpleName(), "maybeReplacePlayUrl to " + defaultUrl);
                    break;
                }
            }
        }
        return defaultUrl;
    }

    public void transformLivePlayUrl(String ulr) {
    }

    /**
     * The default authorization result is SUCCESS for every channel.
     */
    public BussinessDataSource.AuthorizeResult syncChannelAuthorize(AbsChannel chan) {
        return BussinessDataSource.SUCCESS;
    }

    public void maybeCancelChannelAuthorize() {

    }

    public String getExternalChannelIPurl(AbsChannel channel, String url) {
        return url;
    }

    public boolean is4K(AbsChannel channel) {
        return false;
    }

    /**
     * The default lookup defers to the channel's own URL for the scheme; origin must not be null.
     */
    public String getChannelUrlByScheme(AbsChannel origin, String scheme) {
        return origin.getUrlByScheme(scheme);
    }

    public String transformGetLivePlayUrl(String url) {
        return url;
    }

    /**
     * Picks a tip-key prefix from the current VOD play URL, then resolves the tip through the
     * overload below. The base prefix "play_error_" can be overridden per URL scheme, then per
     * scheme plus playtype query parameter, and each ext option lookup passes the current prefix
     * as its fallback. For an http URL with playtype=demand, "player.error.prefix.scheme.http" is
     * read first, then "player.error.prefix.scheme.http_demand".
     */
    public String getPlayErrorTipByCode(Integer what, Integer extr) {
        String prefix = "play_error_";
        String url = PlayerStates.getVodPlayUrl();
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String playtype = uri.getQueryParameter("playtype");
            // For a combined URL with "@@", the scheme is taken from the part after the first "@@"
            // and playtype is dropped, so only the scheme-level option applies.
            if (url.contains("@@")) {
                Uri sec = Uri.parse(url.substring(url.indexOf("@@") + 2));
                scheme = sec.getScheme();
                playtype = null;
            }
            prefix = BusinessConfig.getExtOption("player.error.prefix.scheme."+ scheme, prefix);
            if (!TextUtils.isEmpty(playtype)) {
                prefix = BusinessConfig.getExtOption("player.error.prefix.scheme."+ scheme + "_" + playtype, prefix);
            }
            Log.d("PLAY_ERROR", "scheme = " + scheme + ", playtype="+ playtype +", prefix="+prefix + ", url="+url);
        }
        return  getPlayErrorTipByCode(prefix, what, extr);
    }

    /**
     * Builds the key prefix + what, adding "_" + extr when extr is neither null nor zero, and
     * looks it up in the StringConfig ext strings. If that fails, a custom prefix retries the same
     * key with "play_error_". With a non-zero extr, prefix + what is then tried, falling back to
     * "play_error_" + what. For prefix "vod_err_", what 5250 and extr 21, the keys tried are
     * "vod_err_5250_21", "play_error_5250_21", then "vod_err_5250" with "play_error_5250" as its
     * fallback.
     */
    public String getPlayErrorTipByCode(String prefix, Integer what, Integer extr) {
        if (what != null) {
            String key = prefix + what;
            if (extr != null && extr != 0) {
                key = key + "_" + extr;
            }
            String tip = StringConfig.getExtString(key);
            if (tip == null && !"play_error_".equals(prefix)) {
                tip = StringConfig.getExtString(key.replace(prefix, "play_error_"));
            }
            if (tip == null && extr != null && extr != 0) {
                tip = StringConfig.getExtString(
                        prefix + what, StringConfig.getExtString("play_error_" + what));
            }
            if (tip != null) return tip;
            // Built-in tips apply only when no configured string matched. Each case pairs a
            // three-digit code with a four-digit one that shares its tip, except 5252. Codes not
            // listed give null.
            switch (what) {
                case 461:
                case 5206: {
                    return StringConfig.sVodError461;
                }
                case 460:
                case 5203: {
                    return StringConfig.sVodError460;
                }
                case 462:
                case 5250: {
                    // For 462 or 5250, an extr of 21, 22, 23, 31 or 32 selects its own tip; any
                    // other extr, or null, gives the general one.
                    if (extr != null) {
                        switch(extr) {
                            case 21:
                                return StringConfig.sVodError5250_21;
                            case 22:
                                return StringConfig.sVodError5250_22;
                            case 23:
                                return StringConfig.sVodError5250_23;
                            case 31:
                                return StringConfig.sVodError5250_31;
                            case 32:
                                return StringConfig.sVodError5250_32;
                        }
                    }
                    return StringConfig.sVodError462;
                }
                case 463:
                case 5256: {
                    // Under 463 or 5256, only extr 453 has a tip of its own.
                    if (extr != null && extr == 453) {
                        return StringConfig.sVodError463_453;
                    }
                    return StringConfig.sVodError463;
                }
                case 465:
                case 5225: {
                    return StringConfig.sVodError465;
                }
                case 5252: {
                    return StringConfig.sLiveError5252;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * For accounts that are not playlist accounts, placeholder users are appended as extra login
     * choices. User_id -1 is added when face login is enabled and -2 when QR-code login is
     * enabled, in that order. Playlist accounts get neither.
     */
    public void portalUserListAddOptions(List<User> list) {
        if (!PlaylistManager.isPlaylistAccount()) {
            if (BusinessConfig.sEnableFaceLogin) {
                User faceLogin = new User();
                faceLogin.user_id = -1L;
                list.add(faceLogin);
            }

            if (BusinessConfig.sPortalEnableQRCode) {
                User qrCd = new User();
                qrCd.user_id = -2L;
                list.add(qrCd);
            }
        }
    }

    public void onUserInfo(User user) {
    }

    /**
     * The device number passes through unchanged by default, as does the theme URL in
     * processThemeUrl below.
     */
    public String processDeviceNo(String deviceNo) {
        return deviceNo;
    }

    public String processThemeUrl(String themeUrl) {
        return themeUrl;
    }

    public void portalApplyTheme(MainActivity main, ThemeManager.Theme theme) {

    }

    /**
     * Resolves the ad URI for the key and channel; an empty result returns false before the view
     * is touched. Otherwise the URI is set on an ImgAdView2 or TextAdView3, and other view types
     * are left alone.
     */
    public boolean applyCustomAd(
                         View adView,
                         String key,
                         AbsChannel channel) {
        String uri = getAdUrl(key, channel);
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        if (adView instanceof ImgAdView2) {
            ((ImgAdView2)adView).setAdUri(getAdUrl(key, channel));
        } else if (adView instanceof TextAdView3) {
            ((TextAdView3)adView).setAdUri(getAdUrl(key, channel));
        }
        return false;
    }

    public boolean isNeedShowSeekFrame(BaseMedia media) {
        return true;
    }

    /**
     * sAdAreaCodeType selects the area code: -1 gives null, 0 the default city code, and any other
     * value is passed on as the code type.
     */
    public String getHomedAdAreaCode() {
        if (BusinessConfig.sAdAreaCodeType == -1) {
            return null;
        } else if (BusinessConfig.sAdAreaCodeType == 0) {
            return HomedDataManager.getCityCode();
        } else {
            return HomedDataManager.getCityCode(BusinessConfig.sAdAreaCodeType);
        }
    }

    public void handleHomedApiParams(String url, Object request) {

    }

    /**
     * An empty key gives null. With sImageAdType 1, the URI comes from HomedDataManager.getAdUri2
     * using the channel id. Otherwise a content URI for the ad provider is built: for key "A1" and
     * a channel with tsId 3 and serviceId 101, it ends in "?adId=A1&tsId=3&serviceId=101". Without
     * a channel, only adId is present.
     */
    public String getAdUrl(String key, AbsChannel channel, Object... args) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (BusinessConfig.sImageAdType == 1) {
            return HomedDataManager.getAdUri2(key, channel != null ? channel.getChannelId() : null)
                    .toString();
        } else {
            StringBuilder uri = new StringBuilder("content://com.melsadex.join.admanager.AdInfoProvider/ad/?adId=")
                    .append(key);
            if (channel != null) {
                uri.append("&tsId=").append(channel.getTsId())
                        .append("&serviceId=").append(channel.getServiceId());
            }
            return uri.toString();
        }
    }

    public String applyCustomPosterTag(Object data, int pos) {
        return null;
    }

    public void onThemeLoadError(String errMsg) {
    }

    public void onNewThemeLoaded(String version, boolean newTheme) {
    }

    /**
     * Adds device and software identity fields to the login request. Stbability comes from an app
     * or system property with a fixed default, and region, area code and device number come from
     * HomedDataManager. Manufacturer, model and chip type come from android.os.Build, and portalos
     * is always "2".
     */
    public void addLoginExtrReqData(RequestParams req) {
        req.put("stbability", SysUtils.getAppOrSysProp("persist.sys.homed.stbability", "3|30|0|0|0|0|0"));
        req.put("caid", StbApp.CAID);
        req.put("stbno", StbApp.MAC);
        req.put("stbid", HomedDataManager.getDeviceNo2());
        req.put("ipaddr", StbApp.IP);
        String regionCode = HomedDataManager.getCityCode();
        req.put("regioncode", regionCode);
        req.put("areacode", HomedDataManager.getRegionId());

        req.put("manufacture", Build.MANUFACTURER);
        req.put("model", Build.MODEL);
        req.put("chiptype", Build.DEVICE);
        req.put("appversion", "2.0.0-20250829150409");
        req.put("hardwareversion", SysUtils.getSystemProperty(SysUtils.PROP_HARDWARE_VER));
        req.put("softwareversion", SysUtils.getSystemProperty(SysUtils.PROP_SOFTWARE_VER));
        req.put("portalos", "2");
    }

    public void addRegisterExtraReqData(RequestParams req) { }

    public boolean launch(Context context, Program program, String id, int launchFrom) {
        return false;
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return false;
    }

    public void onSharedPreferenceChanged(SharedPreferences ps, String key) {

    }

    /**
     * The suffix test is case-sensitive, so ".PNG" does not match; url must not be null.
     */
    public boolean isImageQRUrl(String url) {
        return url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".gif");
    }

    /**
     * Runs for each outgoing request. When the system property persist.sys.homed.params is
     * "timestamp", a "dummy" parameter holding the current time in milliseconds is added, so
     * repeated requests differ. The URL is then rewritten by hookApiUrl, and a params template
     * configured for its raw path is expanded against the existing params and filled in. A URL
     * that fails to parse skips the parameter step but is still returned rewritten.
     */
    @Override
    public String hookRequests(String s, RequestParams ps) {
        if ("timestamp".equals(SystemProperties.get("persist.sys.homed.params")) && ps != null) {
            ps.put("dummy", ""+System.currentTimeMillis());
        }
        String url = hookApiUrl(s);
        if (BusinessConfig.sApiHook != null && !TextUtils.isEmpty(url) && ps != null) {
            try {
                URI uri = new URI(url);
                // The template is looked up by the path after hookApiUrl has run, so sApiHook keys
                // must match rewritten paths.
                String path = uri.getRawPath();
                String params = BusinessConfig.sApiHook.get(path);
                if (!TextUtils.isEmpty(params)) {
                    params = HomedDataManager.extractDynamicParams(ps, params);
                    Log.d(getClass().getSimpleName(), "hookApi path =" + path + ", params = " + params);
                    if (!TextUtils.isEmpty(params)) {
                        CloudApi.fillParams(ps, params);
                    }
                }
            } catch (URISyntaxException e) {
            }
        }
        return url;
    }

    /**
     * Applies two stages in order. First, for each map in sApiUrlHook, the first entry whose key
     * occurs in the URL replaces every occurrence and ends that map's loop, and later maps see the
     * already-rewritten URL. Second, sApiHostHook maps a raw path to a new authority: if the path
     * is mapped to host2 and the URL's authority is host1, every "host1" in the URL becomes
     * "host2".
     */
    public String hookApiUrl(String url) {
        if (BusinessConfig.sApiUrlHook != null && !TextUtils.isEmpty(url)) {//handle full url replacement
            for (Map<String, String> entrys : BusinessConfig.sApiUrlHook) {
                for (Map.Entry<String, String> hook : entrys.entrySet()) {
                    String u2;
                    if ((u2 = url.replace(hook.getKey(), hook.getValue())) != url) {
                        Log.d(getClass().getSimpleName(), "sApiUrlHook from =" + url + " to " + u2);
                        url = u2;
                        break;
                    }
                }
            }
        }

        if (BusinessConfig.sApiHostHook != null && !TextUtils.isEmpty(url)) { //handle host replacement
            try {
                // The host stage parses the URL left by the first stage, so its path keys must
                // match rewritten URLs; a URL that fails to parse is returned as the first stage
                // left it.
                URI uri = new URI(url);
                String path = uri.getRawPath();
                String host = BusinessConfig.sApiHostHook.get(path);
                String authority = uri.getAuthority();
                if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(authority)) {
                    Log.d(getClass().getSimpleName(), "hookApi path =" + path + ", host from " + authority + " to " + host  );
                    url = url.replace(authority, host);
                }
            } catch (URISyntaxException e) {
            }
        }

        return url;
    }

    public void beforeInit(StbApp application) {

    }

    public void initHosts() {

    }

    public void restartMain() {

    }

    /**
     * By default, this returns null for every opCode and ignores args.
     */
    public Object commonOp(int opCode, Object ... args) {
        return null;
    }
    /**
     * The default authentication result is 2 for every activity and video.
     */
    public int commonAuthentication(VideoPlayerActivity activity, Video vod) {
        return 2;
    }

    /**
     * A String result from the "app.update_ca_id" bean action takes priority. Any other result
     * falls back to the card-id properties, listed with "|", with an empty string as the default.
     */
    public String updateCardId() {
        Object obj = BeanFactory.sMe.evalAction("app.update_ca_id");
        if (obj instanceof String) return (String) obj;
        return SysUtils.getAppOrSysPropExt("sys.ca.card_id|persist.sys.ca.card_id", "");
    }

    /**
     * A per-channel ext option "live_chnl_vol_<id>" overrides "live_chnl_vol_default". The text is
     * parsed as a float, so "0.8" gives a factor of 0.8, and when both options are empty the
     * factor is 1. A non-numeric value makes Float.parseFloat throw, and channel must not be null.
     */
    public float getChannelVolumeFactor(AbsChannel channel) {
        String s = BusinessConfig.getExtOption("live_chnl_vol_"+channel.getChannelId(),
                BusinessConfig.getExtOption("live_chnl_vol_default"));
        if (!TextUtils.isEmpty(s)) {
            return Float.parseFloat(s);
        } else {
            return 1f;
        }
    }

    public void onMainProcessDied() {

    }

    public void onCoreServiceCreate(Context context) {

    }

    public void onPlayErrorMsg(String token, String msg) {

    }

    public void printAppInfo(PrintWriter writer) {
    }

    public View hookPortalMediaView(ProgramAdapter.AdapterHost host,
                                    int index,
                                    ThemeManager.AbsPosition position,
                                    View sourceView,
                                    View parent,
                                    Program program) {
        return null;
    }

    public void openAdbPorxy(Context context) {

    }

    public List<OttoBleDeviceData> getBleDeviceData(int bcType, int year) {
        return null;
    }


    public void webviewFragmentOnPause() {

    }
}
