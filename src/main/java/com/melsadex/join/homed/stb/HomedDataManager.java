/*
 * Collects static helpers that a set-top-box portal uses to identify the box and user, resolve
 * server hosts and the theme URL, build play URLs for live, timeshift, lookback and on-demand
 * playback, and route a chosen Program to the right screen or external app. Most lookups fall
 * through layers: an operator hook on StbApp.sApp.mOpApp, then the core settings provider, the
 * homed_settings preferences, system properties, and finally build or test defaults. initHosts
 * must run first, because several readers of sHomedSettingsSP do not check it for null. Play URLs
 * flow from a server's candidate list through getUriByScheme and buildPlayUrl, then through
 * maybeAddProxyParam and operator hooks. Launching goes through launch, which dispatches on
 * Program.type; on-demand items pass through checkSpLaunch's asynchronous lookups, which either
 * start a provider-specific intent or run the local launch runnable.
 */
package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.TestEnviromentUtils;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.provider.SettingsHelper;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.Base64;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.IntentUtils;
import cn.melsadex.android.util.JSONUtil;

import com.ralletro.GlideBitmapFactory;
import com.melsadex.google.gson.Gson;
import com.melsadex.google.gson.GsonBuilder;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.lib.data.account.RespRegionCode;
import com.melsadex.join.homed.lib.data.favorite.RespFavoriteList2;
import com.melsadex.join.homed.lib.data.history.RespHistoryList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespProgramList;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespRelatedWorks;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList2;
import com.melsadex.join.homed.lib.data.top.RespTopList;
import com.melsadex.join.homed.lib.data.websocket.WSConst;
import com.melsadex.join.homed.list.ListActivity;
import com.melsadex.join.homed.search.SearchActivity;
import com.melsadex.join.homed.stb.dvb.BaseLiveContext;
import com.melsadex.join.homed.stb.multiscreen.WebSocketManager;
import com.melsadex.join.homed.stb.news.NewsListActivity;
import com.melsadex.join.homed.stb.otto.OttoEventHistoryDirty;
import com.melsadex.join.homed.stb.pay.PaymentManager;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.product.ProductPackageMaganger;
import com.melsadex.join.homed.stb.subject.SubjectActivity;
import com.melsadex.join.homed.stb.tools.ApiProxy;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.jx.view.user.channel.WardshipManagerInterface;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.ToastTools;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.LiveForHomedActivity;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class HomedDataManager {
    final static String TAG = HomedDataManager.class.getSimpleName();
    /********************************
     * constants
     ********************************/
    public static final String VIDEO_SCHEME_HTTP = "http";
    public static final String VIDEO_SCHEME_RTSP = "rtsp";
    /**
     * Value put in the protocol query parameter when HLS is wanted; the live, timeshift, lookback
     * and VOD builders pass it when isUseHls or type 3 selects HLS.
     */
    private static final String VIDEO_PROTOCOL = "hls";
    /**
     * Name of the SharedPreferences file that initHosts opens into sHomedSettingsSP; the
     * SETTINGS_KEY_* constants below are keys inside it.
     */
    public static final String SETTINGS_SP_NAME = "homed_settings";
    public static final String SETTINGS_KEY_HOST = "homed.host";
    public static final String SETTINGS_KEY_THEME = "homed.themeurl";
    public static final String SETTINGS_KEY_DEVICENO = "homed.deviceno";
    public static final String SETTINGS_KEY_VIDEO_STRATEGRY = "homed.videostrategy";
    public static final String SETTINGS_KEY_4K_PREVIEW = "homed.4Kpreview";

    /**
     * Content URI given to SettingsHelper by getCoreSetting; the provider is only queried when
     * StbApp reports a core service.
     */
    public static final String CORE_DATA_PROVIDER = "content://com.melsadex.join.homed.stb.core.provider";

    //播放类型
    public static final String PLAYTYPE_LIVE = "live";              // 直播
    /**
     * Together with PLAYTYPE_LIVE above, these fill the playtype query parameter that buildPlayUrl
     * appends; each URL builder passes the one for its kind of playback.
     */
    public static final String PLAYTYPE_TIMESHIFT = "timeshift";    // 时移回看
    public static final String PLAYTYPE_DEMAND = "demand";          // 点播
    public static final String PLAYTYPE_LOOKBACK = "lookback";      // 全时段回看

    /**
     * Copied from BusinessConfig once, when the class initializes; later changes to
     * BusinessConfig.sHttpUseHls are not seen unless this field is reassigned. When true, the
     * builders ask buildPlayUrl for protocol=hls instead of the plain scheme.
     */
    public static boolean isUseHls = BusinessConfig.sHttpUseHls;
    /**
     * 直播是否使用UDP模式播放
     * @return
     */
    public static boolean isUseUdpLive()
    {
        // A non-empty persist.sys.homed.udpicc property overrides BusinessConfig.sLiveUdpIcc.
        // Boolean.parseBoolean accepts only a case-insensitive "true", so a property value such as
        // "1" or "yes" turns UDP live off.
        String val = SysUtils.getSystemProperty("persist.sys.homed.udpicc");
        Log.d(TAG, "isUseUdpLive persist.sys.homed.udpicc='" + val + "', sLiveUdpIcc = " + BusinessConfig.sLiveUdpIcc);
        if (TextUtils.isEmpty(val)) {
            return BusinessConfig.sLiveUdpIcc;
        }
        return Boolean.parseBoolean(val);
    }

    /**
     * Opens CommonActivity with the fixed code 139 for the given item. The item's concrete class
     * chooses the product package lookup, poster and title: a Video passes type "2", an Event "3",
     * a Program its own programType. Any other object passes no image or title, maps programType
     * "4" to "3" and everything else to "2", and leaves the product package null.
     */
    public static void openNewPay(
            final Activity ctx,
            final String columnName,
            final String programId,
            final String programType,
            Object program) {
        String imgurl = "";
        String title = "";
        ResponsePackageidList.ProductPackage currentProductPackage = null;
        if (program instanceof Video) {
            currentProductPackage = ProductPackageMaganger.getInstance().getProductMealByPackageId(((Video) program).package_id);
            imgurl = ((Video) program).poster_list.getUrl(true, BusinessConfig.sListPosterDefaultImg);
            title = ((Video) program).video_name;
            CommonActivity.startActivity(ctx, 139, columnName, programId, "2", imgurl, title, currentProductPackage);
        }else if (program instanceof Event) {
            currentProductPackage = ProductPackageMaganger.getInstance().getProductMealByPackageId(((Event) program).package_id);
            imgurl = ((Event) program).poster_list.getUrl(true, BusinessConfig.sListPosterDefaultImg);
            title = ((Event) program).event_name;
            CommonActivity.startActivity(ctx, 139, columnName, programId, "3", imgurl, title, currentProductPackage);
        }else if (program instanceof Program) {
            currentProductPackage = ProductPackageMaganger.getInstance().getProductMealByPackageId(((Program) program).package_id);
            imgurl = ((Program) program).poster_list.getUrl(true, BusinessConfig.sListPosterDefaultImg);
            title = ((Program) program).name;
            CommonActivity.startActivity(ctx, 139, columnName, programId, programType, imgurl, title, currentProductPackage);
        } else {
            CommonActivity.startActivity(ctx, 139, columnName, programId, "4".equals(programType) ? "3" : "2", null, null, currentProductPackage);
        }
    }

    /**
     * true，标识使用大网络播放
     * @return
     */
    public static boolean isUseVGateLive() {
        Log.d(TAG, "isUseVGateLive FLAVOR_player=proxy, sVgateUseDvbLive = " + BusinessConfig.sVgateUseDvbLive);
        // A DVB player never uses the vGate path, whatever BusinessConfig.sVgateUseDvbLive says;
        // buildLivePlayUrlImpl tries this path only when UDP live is off.
        if (isDvbPlayer()) {
            return false;
        }
        return BusinessConfig.sVgateUseDvbLive;
    }

    public static boolean showVGateTag() {
        // && binds tighter than ||, so the tag shows either when vGate live is on and
        // sVgateShowTag is set, or whenever sShowTagInAppUINewPerform is set, with or without
        // vGate.
        return isUseVGateLive() && BusinessConfig.sVgateShowTag || BusinessConfig.sShowTagInAppUINewPerform;
    }

    public static boolean isVodIP2Qam() {
        // Only the text "true" (any case) in persist.sys.homed.vodip2qam enables this; getVodType
        // then returns type 2, which builds both an HTTP and an RTSP URL.
        String q = SysUtils.getSystemProperty("persist.sys.homed.vodip2qam");
        return Boolean.parseBoolean(q);
    }

    public static synchronized String getCoreSetting(String key)
    {
        // Returns null without touching the provider when no core service is present; callers such
        // as getHost, getDeviceNoImpl and getDeviceType treat null as unset and fall back. The
        // SettingsHelper is created lazily once and reused, and synchronized keeps two threads
        // from creating it together.
        if (!StbApp.sApp.hasCoreService()) return null;
        if (settingsHelper == null)
            settingsHelper = new SettingsHelper(StbApp.sApp, Uri.parse(CORE_DATA_PROVIDER));
        return settingsHelper.getPropValue(key);
    }

    /**
     * Explicit device-number override; getDeviceNoImpl returns it before preferences and the core
     * provider, unless the device-type-2 caid check applies first.
     */
    public static String sDeviceNo;
    /**
     * When non-null, getDeviceType returns it without reading properties or the core provider.
     */
    public static Integer sDeviceType;
    /**
     * Last fallback handed to TestEnviromentUtils.getHomedHost by getHost.
     */
    public static String sHostDefault = "tvhost.example";
    /**
     * These three hold format templates with one %s for the host; initHosts loads them from
     * properties and preferences while any of them is null, then formats them into HomedConf.
     */
    public static String sHostSlave = null;
    public static String sHostAccess = null;
    public static String sHostWs = null;
    /**
     * ip模式
     */
    public static Boolean sIpMode = null;
    /**
     * Checked before sIpMode: when true, isIpMode returns false, so getVodType yields type 1 (RTSP
     * only) unless the ip2qam property or the vGate override decides first.
     */
    public static boolean forceIPQAM = false;
    /**
     * Used by getThemeConfigUrlImpl only after preferences, properties, the login portal URL, the
     * key-value store and the auth properties have all given nothing.
     */
    public static String sDefaultThemeUrl;

    /**
     * Written by getColumnID whenever the operator hook does not answer, including 0 when the
     * context yields no column, so getCurrentColumnId returns the most recent lookup rather than
     * any particular screen's column.
     */
    static long currentColumnId;
    public static Gson gson = new GsonBuilder().create();
    public static String liveProxy;
    /**
     * Assigned by initHosts and null until then; getDeviceNoImpl, getVideoStrategy,
     * getThemeConfigUrlImpl and the vGate branch of buildLivePlayUrlImpl read it without a null
     * check, so initHosts must run before them. getHost does check it.
     */
    private static SharedPreferences sHomedSettingsSP;

    /**
     * Returns a new, empty, modifiable list on each call.
     */
    public static List<String> getServiceIds()
    {
        List<String> serviceIds = new ArrayList<String>();
        return serviceIds;
    }

    /**
     * Prefers the logged-in account's home, then StbApp.sHome, and returns 0 when neither exists.
     */
    public static int getHomeId() {
        if (StbApp.isLogin()) {
            return StbApp.currentLogin.home_id;
        }
        return (StbApp.sHome != null) ? StbApp.sHome.home_id : 0;
    }

    public static int getUserId() {
        if (StbApp.isLogin()) {
            return StbApp.currentLogin.user_id;
        }
        return 0;
    }

    /**
     * null when not logged in; fillCommonParams then sends deviceno and devicetype instead of a
     * token.
     */
    public static String getToken() {
        return StbApp.isLogin() ? StbApp.currentLogin.access_token : null;
    }

    public static String toLowerCase(String str) {
        return (str == null) ? null : str.toLowerCase();
    }

    /**
     * One ServiceHelper shared by every request in this class. Each caller sets its root URL and
     * serializer immediately before callServiceAsync, so those setter calls must stay next to the
     * call they configure.
     */
    public static ServiceHelper sHelper = ServiceHelper.createOneHelper();

    /**
     * Sends the program-enter request and ignores the reply, whether or not it succeeds.
     */
    public static void callHomedProgramEnter(String programid) {
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("programid", programid);

        HomedDataManager.sHelper.setRootUrl(HomedAPI.HOMED_PROGRAM_ENTER);
        HomedDataManager.sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(StbApp.sApp, params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean succ, BaseResponse resp) {
                // nothing
            }
        });
    }

    /**
     * 获取设备序列号
     */
    public static String getDeviceNo() {
        // The raw value from getDeviceNoImpl passes through the operator hook, which may rewrite
        // it; request parameters, ad parameters, the login QR code and the guest name all use this
        // processed value.
        return StbApp.sApp.mOpApp.processDeviceNo(getDeviceNoImpl());
    }

    private static String getDeviceNoImpl() {
        // Lookup order: for device type 2 with a configured login device id, the ipanel.auth.caid
        // property; then sDeviceNo, the homed.deviceno preference, the core provider's deviceNo,
        // the caid or lower-cased StbApp.CAID for type 2, the platform's device number, and
        // finally a number derived from the formatted MAC. The first non-empty value wins.
        if (2 == getDeviceType() && BusinessConfig.sLoginDeviceId > 0)
        {
            String caid = SysUtils.getSysSpProp("ipanel.auth.caid");
            if (!TextUtils.isEmpty(caid)) return caid;
        }
        if (!TextUtils.isEmpty(sDeviceNo)) return sDeviceNo;
        String deviceno = sHomedSettingsSP.getString(SETTINGS_KEY_DEVICENO, null);
        if (!TextUtils.isEmpty(deviceno)) return deviceno;
        deviceno = getCoreSetting("deviceNo");
        if (!TextUtils.isEmpty(deviceno)) return deviceno;
        // Type 2 returns here even when StbApp.CAID is null, so the platform and MAC fallbacks
        // below are reached only for other device types.
        if (2 == getDeviceType())
        {
            if (BusinessConfig.sLoginDeviceId > 0)
            {
                String caid = SysUtils.getSysSpProp("ipanel.auth.caid");
                if (!TextUtils.isEmpty(caid)) return caid;
            }
            deviceno = toLowerCase(StbApp.CAID);
            return deviceno;
        }
        deviceno = StbApp.sApp.mPlatformApp.getDeviceNo();
        if (!TextUtils.isEmpty(deviceno)) return toLowerCase(deviceno);
        if (TextUtils.isEmpty(""))
            return toLowerCase(TestEnviromentUtils.getHomedDeviceNo(formatMac(StbApp.MAC)));
        return toLowerCase(SysUtils.getSystemPropertyExt("", TestEnviromentUtils.getHomedDeviceNo(formatMac(StbApp.MAC))));
    }

    /**
     * Only format 1 changes the MAC: dashes are removed and BusinessConfig.sDeviceMacPrefix is put
     * in front, so "AA-BB" becomes the prefix followed by "AABB". Any other format, or a null MAC,
     * is returned unchanged.
     */
    public static String formatMac(String mac) {
        if (BusinessConfig.sDeviceMacFormat != 1 || mac == null) return mac;
        return BusinessConfig.sDeviceMacPrefix + mac.replaceAll("-", "");
    }

    /**
     * Skips the overrides, preferences and core provider that getDeviceNo consults and starts at
     * the platform value, falling back to the MAC-derived number; the result is not passed through
     * the operator hook.
     */
    public static String getDeviceNo2() {
        String deviceno = StbApp.sApp.mPlatformApp.getDeviceNo();
        if (!TextUtils.isEmpty(deviceno)) return toLowerCase(deviceno);
        if (TextUtils.isEmpty(""))
            return toLowerCase(TestEnviromentUtils.getHomedDeviceNo(formatMac(StbApp.MAC)));
        return toLowerCase(SysUtils.getSystemPropertyExt("", TestEnviromentUtils.getHomedDeviceNo(formatMac(StbApp.MAC))));
    }

    public static String getDeviceId() {
        if (StbApp.isLogin()) {
            return String.valueOf(StbApp.currentLogin.device_id);
        }
        return null;
    }

    /**
     * Like getDeviceId, null when not logged in; openBrowser forwards both as extras, so the
     * browser then receives null values.
     */
    public static String getAreaCode() {
        if (StbApp.isLogin()) {
            return "" + StbApp.currentLogin.area_code;
        }
        return null;
    }

    public static int getDeviceType() {
        if (sDeviceType != null) return sDeviceType;
        // With a login device id configured, a numeric ipanel.auth.dev_type property is used, and
        // a non-numeric one is ignored. The core provider's deviceType is parsed without a catch,
        // so a non-numeric value there throws NumberFormatException to the caller. The result is
        // not stored in sDeviceType, so every call repeats these lookups.
        if (BusinessConfig.sLoginDeviceId > 0)
        {
            String dev_type = SysUtils.getSysSpProp("ipanel.auth.dev_type");
            if (!TextUtils.isEmpty(dev_type))
                try {
                    return Integer.parseInt(dev_type);
                } catch (Exception ignored) {

                }
        }
        String deviceno = getCoreSetting("deviceType");
        if (!TextUtils.isEmpty(deviceno))
            return Integer.parseInt(deviceno);
        return Integer.parseInt(TestEnviromentUtils.getHomedDeviceType("1"));
    }

    /**
     * Wraps the open in checkSpLaunchSeries with no sp runnable: when the theme has sp detail
     * configs the series is fetched first and a provider-specific app may open instead; otherwise
     * the runnable runs at once. Type 8 works open as news, natively or in the browser; other
     * works open the details page or go straight to the player, depending on configuration.
     */
    public static void openRelatedWork(final Context ctx, final RespRelatedWorks.RelatedWorks seachWork) {
        checkSpLaunchSeries(ctx, String.valueOf(seachWork.series_id), String.valueOf(seachWork.content_type), new Runnable()
        {
            @Override
            public void run()
            {
                if (seachWork.type == 8)
                {
                    if (BusinessConfig.sNewsImpl) {
                        Intent intent = EntryRouter.getNews();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("news_id", String.valueOf(seachWork.series_id));
                        ctx.startActivity(intent);
                    } else {
                        final String news_id = seachWork.series_id+"";
                        final String news_url = "http://webclient." + getHost()+ "/application/newPlay/news.htm?newsid=" + news_id;
                        openBrowser(ctx, news_url);
                    }
                }
                else {
                    if (BusinessConfig.sPlayerRecommendToDetails || BusinessConfig.sStartDetailWithJiLin) {
                        openDetails(ctx, 0L, 2, seachWork.series_id, null, seachWork.series_name);
                    } else {
                        if (BusinessConfig.sEnableCollectV2) {
                            // The collect-v2 tracker's play scene is set on the shared helper
                            // before the player starts; this path does not put it into any intent.
                            AppICHelper.me.playPa = 34;
                        }
                        BasePlayerActivity.start(ctx, "", "2", seachWork.series_name, String.valueOf(seachWork.series_id), null, null, seachWork.idx_type);
                    }
                }
            }
        }, null);
    }

    /**
     * Builds a minimal Program with only id, type, series id, series index and name, and sends it
     * to the details entry in a new task; all other Program fields keep their defaults.
     */
    public static void openDetails(Context ctx, long id, int type, long series_id, String series_idx, String name)
    {
        Program p = new Program();
        p.id = id;
        p.type = type;
        p.series_id = series_id;
        p.series_idx = series_idx;
        p.name = name;
        Intent intent = EntryRouter.getDetails();
        intent.putExtra("program", p);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static void openRankList(Context ctx, long label_id) {
        Intent intent = EntryRouter.getRankList();
        // setFlags replaces any flags EntryRouter already put on the intent, unlike the addFlags
        // calls used elsewhere.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("contentType", label_id);
        ctx.startActivity(intent);
    }

    public static void openStar(Context ctx, String id) {
        Intent intent = EntryRouter.getStar();
        intent.putExtra("sublemmaid", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Only type 1 is handled here: a channel with a service id opens by service id (live_tag 1),
     * otherwise by name (live_tag 3). Every other type goes through launch with no forced series
     * index and a launch source taken from ctx.
     */
    public static void openVideo(Context ctx, Program program)
    {
        if (program.type == 1)
        {
            Intent intent = EntryRouter.getLive();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String service_id = program.getServiceId();
            if (TextUtils.isEmpty(service_id))
            {
                intent.putExtra("live_tag", 3);
                intent.putExtra("live_channel_name_tag", program.name);
            }
            else
            {
                intent.putExtra("live_tag", 1);
                intent.putExtra("live_program_tag", service_id);
            }
            ctx.startActivity(intent);
        }
        else
        {
            launch(ctx, program);
        }
    }

    /**
     * Every request built in this class starts here, so each one carries either the access token
     * or, before login, the device number and type.
     */
    public static RequestParams getRequestParams()
    {
        RequestParams params = new RequestParams();
        fillCommonParams(params);
        return params;
    }

    public static void fillCommonParams(RequestParams params)
    {
        if (StbApp.isLogin()) {
            params.put("accesstoken", StbApp.currentLogin.access_token);//accesstoken
        }
        else {
            // Before login the box is identified by device number and type; getDeviceNo may read
            // sHomedSettingsSP, so initHosts must already have run.
            params.put("deviceno", getDeviceNo());//deviceno
            params.put("devicetype", "" + getDeviceType());//devicetype
        }
    }
    public static void fillCommonAdParams(RequestParams params) {
        DisplayMetrics dm = StbApp.sApp.getResources().getDisplayMetrics();
        String mac = StbApp.MAC;
        // The MAC is sent without dashes and upper-cased with Locale.ROOT, so the result does not
        // depend on the device locale; a null MAC is put as null.
        if (mac != null) {
            mac = mac.replaceAll("-", "");
            mac = mac.toUpperCase(Locale.ROOT);
        }
        params.put("uid", String.valueOf(HomedDataManager.getUserId()));
        params.put("screen", dm.widthPixels + "*" + dm.heightPixels);
        params.put("mac", mac);
        params.put("os", "tvos");
        params.put("sn", HomedDataManager.getDeviceNo());
        params.put("dev", Build.PRODUCT);
        params.put("aid", SysUtils.getAndroidId(StbApp.sApp));
        // A coarse OS bucket: SDK 21 and above report "3.0", older ones "2.0".
        params.put("osver", Build.VERSION.SDK_INT > 20 ? "3.0" : "2.0");
        // 9: ethernet connection
        params.put("access", (StbApp.netState.type == 9) ? "2" : "1");
        params.put("ip", StbApp.IP);
        params.put("softwarever", "2.0.0-20250829150409");

        // The operator hook sees the finished parameters last and may add to or change them.
        StbApp.sApp.mOpApp.commonOp(1, params);
    }

    /**
     * Fixed image size hints for the server; appsize carries two sizes separated by '|'.
     */
    public static void fillSizes(RequestParams params)
    {
        params.put("sdsize", "162x138");//sdsize
        params.put("hdsize", "232x138");//hdsize
        params.put("vodsize", "320x400");
        params.put("chnlsize", "180x180");
        params.put("appsize", "142x172|163x198");
        params.put("musicsize", "172x172");
    }

    public static String buildLivePlayUrl(List<String> playurls, String channelid, String playtoken) {
        return buildLivePlayUrl(playurls, channelid, playtoken, null);
    }

    /**
     * The operator hook gets the original candidate list together with the built URL and may
     * replace it. The built URL can be null when no HTTP candidate exists or a host is set but
     * nobody is logged in.
     */
    public static String buildLivePlayUrl(List<String> playurls, String channelid, String playtoken, String rate) {
        String url = buildLivePlayUrlImpl(playurls, channelid, playtoken, rate);
        return StbApp.sApp.mOpApp.transformLivePlayUrl(playurls, channelid, url);
    }

    private static String buildLivePlayUrlImpl(List<String> playurls, String channelid, String playtoken, String rate) {
        // LiveApp filters the candidates per channel first; each branch below copies the list
        // before removing or inserting, so the list passed in is not modified.
        playurls = LiveApp.filterPlayUrl(channelid, playurls);
        // When set, holds "@@" followed by a multicast or vGate address that is appended after the
        // HTTP URL as a second address; empty means the output has one address.
        String udpStr = "";
        if  (isUseUdpLive())
        {
            playurls = new ArrayList<String>(playurls);
            String iccUrl = null;
            // The first ICC-style URL (containing "httpicc", or the configured
            // sBuildLivePlayUrlRule text) is moved to the front and forces rate "icc", so later
            // HTTP lookups pick it first.
            for (Iterator<String> it = playurls.iterator(); it.hasNext();) {
                String s = it.next();
                if (s.contains("httpicc") || (!TextUtils.isEmpty(BusinessConfig.sBuildLivePlayUrlRule) && s.contains(BusinessConfig.sBuildLivePlayUrlRule))) {
                    iccUrl = s;
                    it.remove();
                    rate = "icc";
                    break;
                }
            }
            Log.d(TAG, "buildLivePlayUrlImpl: icc = " + iccUrl);
            if (iccUrl != null) playurls.add(0, iccUrl);
            // A udp address is preferred; igmp or rtp is used only when no udp one exists, and in
            // that case the ICC dual-address form is dropped unless the player is IJK.
            Uri udpUri = getUriByScheme(playurls, "udp");
            if (udpUri == null) {
                udpUri = getUriByScheme(playurls, "igmp", "rtp");
                if (!isIjkPlayer()) {
                    iccUrl = null;
                }
            }
            Log.d(TAG, "buildLivePlayUrlImpl: sLiveForceUdp = " + BusinessConfig.sLiveForceUdp + " ,sLiveUdpIcc = " + BusinessConfig.sLiveUdpIcc + " ,uri = " + udpUri + " ,sLiveUdpOnly = " + BusinessConfig.sLiveUdpOnly);
            if (udpUri != null && (BusinessConfig.sLiveForceUdp || !isDvbPlayer())) {
                final String udpUriStr = udpUri.toString().replaceAll("\\|", "@@");
                if (iccUrl != null && !BusinessConfig.sLiveUdpOnly && StbApp.sHomedConnectOk) {
                    udpStr = "@@" + udpUriStr;
                } else {
                    return maybeAddProxyParam(udpUriStr);
                }
            }
        }
        else if (isUseVGateLive()) {
            playurls = new ArrayList<String>(playurls);
            String iccUrl = null;
            for (Iterator<String> it = playurls.iterator(); it.hasNext();) {
                String s = it.next();
                if (s.contains("httpicc")) {
                    iccUrl = s;
                    it.remove();
                    rate = "icc";
                    break;
                }
            }
            // Taken after the ICC URL was removed and before it may be put back, so httpuri names
            // a plain HTTP address, never the ICC one.
            Uri httpuri = getUriByScheme(playurls, VIDEO_SCHEME_HTTP);
            // With ICC disabled for vGate the ICC URL stays out of the list and iccUrl is cleared,
            // so no dual address and no icc parameter are produced.
            if (iccUrl != null && !BusinessConfig.sVgateLiveDisableIcc) {
                playurls.add(0, iccUrl);
            } else {
                iccUrl = null;
            }
            Uri uri = null;
            if (BusinessConfig.sLiveTsPlayType == 4 || (BusinessConfig.sLiveUrlType == 1 && BusinessConfig.sLiveTsPlayType == 2)) {
                uri = getUriByScheme(playurls, "udp", "igmp", "rtp");
            } else {
                uri = getUriByScheme(playurls, "delivery");
            }
            // Unlike httpuri above, this lookup runs after the ICC URL may have been put first, so
            // it can return the ICC address.
            Uri httpUri = getUriByScheme(playurls, VIDEO_SCHEME_HTTP);
            Log.i(TAG, "buildLivePlayUrlImpl sLiveUrlType = " + BusinessConfig.sLiveUrlType + " ,sLiveTsPlayType = " + BusinessConfig.sLiveTsPlayType + " ,uri = " + uri + " ,http = " + httpUri);
            if (uri != null) {
                String u = uri.toString();
                if (BusinessConfig.sLiveUrlType != 1) {
                    u = u.replaceAll("delivery://", "dvb2IP://127.0.0.1/");
                    u += (u.contains("?") ? "&" : "?") + "transport="
                            + (!sHomedSettingsSP.getBoolean("homed.vgate.udp", false) ? VIDEO_SCHEME_HTTP : "udp");
                    if (iccUrl == null) {
                        if (!BusinessConfig.sVgateLiveHttpFirst || httpUri == null) {
                            return u;
                        }
                    } else {
                        udpStr = "@@" + u;
                    }
                } else {
                    // With HTTP-first on, the direct HTTP address is returned only when no host is
                    // configured or nobody is logged in; otherwise control falls to the common
                    // HTTP build at the end, which adds the token parameters.
                    if (BusinessConfig.sVgateLiveHttpFirst && httpUri != null) {
                        Log.i(TAG, "vGate direct http " + httpUri);
                        if (TextUtils.isEmpty(HomedDataManager.getHost()) || !StbApp.isLogin())
                            return maybeAddProxyParam(httpUri.toString());
                    } else {
                        // Otherwise a local ts_play2 request is built: the base URL template's %s
                        // is filled with the liveplay.port value from the app key-value store,
                        // which has a built-in default.
                        String baseUrl = BusinessConfig.getExtOption("vgate.live.baseurl", "http://127.0.0.1:%s/ts_play2");
                        String formattedUrl = String.format(baseUrl, KVStore.defaultStore().getAppKV("liveplay.port", "29163"));
                        Uri.Builder ub = Uri.parse(formattedUrl).buildUpon();
                        // The livetv format is looked up under the play-type-specific key first,
                        // then the generic key; null leaves the per-type defaults below in force.
                        final String key = "vgate.live.livetv_fmt_" + BusinessConfig.sLiveTsPlayType;
                        final String defaultKey = "vgate.live.livetv_fmt";
                        String fmt = BusinessConfig.getExtOptionExt(null, key, defaultKey);
                        if (BusinessConfig.sLiveTsPlayType == 2 || BusinessConfig.sLiveTsPlayType == 4) {
                            if (fmt == null) fmt = "%s.0.0.0.0.0";
                            final String[] uList = u.split("\\|");
                            if (uList.length > 0)
                                ub.appendQueryParameter("livetv", String.format(fmt, removeScheme(uList[0])));
                            if (uList.length > 1)
                                ub.appendQueryParameter("livetv_alt", String.format(fmt, removeScheme(uList[1])));
                        } else {
                            if (BusinessConfig.sLiveTsPlayType == 1) {
                                if (fmt == null) fmt = "%s.0.0.0";
                                // The format "serviceid" sends only the fourth dot-separated field
                                // of the scheme-less address and falls back to appending ".0.0.0"
                                // when there are three fields or fewer: "1.2.3.4.5" sends "4",
                                // while "1.2" sends "1.2.0.0.0".
                                if ("serviceid".equalsIgnoreCase(fmt)) {
                                    final String[] items = removeScheme(u).split("\\.");
                                    if (items.length > 3)
                                        ub.appendQueryParameter("livetv", items[3]);
                                    else
                                        ub.appendQueryParameter("livetv", String.format("%s.0.0.0", removeScheme(u)));
                                } else
                                    ub.appendQueryParameter("livetv", String.format(fmt, removeScheme(u)));
                                ub.appendQueryParameter("legacy", "1");
                            } else {
                                if ("serviceid".equalsIgnoreCase(fmt)) {
                                    final String[] items = removeScheme(u).split("\\.");
                                    if (items.length > 3)
                                        ub.appendQueryParameter("livetv", items[3]);
                                    else
                                        ub.appendQueryParameter("livetv", String.format("%s.0.0.0", removeScheme(u)));
                                } else
                                    ub.appendQueryParameter("livetv", removeScheme(u));
                            }
                        }
                        // The ICC URL, now first in the list, is built into a full HTTP live URL
                        // with token and rate and passed as the icc parameter; it is left out when
                        // buildPlayUrl returns null.
                        if (iccUrl != null) {
                            String httpiccUrl = buildPlayUrl(VIDEO_SCHEME_HTTP, null, playurls, rate, PLAYTYPE_LIVE, channelid, playtoken, null, null, null);
                            if (httpiccUrl != null)
                                ub.appendQueryParameter("icc", httpiccUrl);
                        }
                        // The plain HTTP address is added as httplive unless it is the ICC URL
                        // itself; maxUrl 0 keeps a proxy parameter off this nested URL.
                        if (httpuri != null) {
                            String s = httpuri.toString();
                            if (!TextUtils.equals(s, iccUrl)) {
                                String httpUrl = buildPlayUrl(VIDEO_SCHEME_HTTP, null, Collections.singletonList(s), null, PLAYTYPE_LIVE, channelid, playtoken, null, null, null, 0);
                                ub.appendQueryParameter("httplive", httpUrl);
                            }
                        }
                        ub.appendQueryParameter("chnlid", channelid);
                        final Uri fcc = getUriByScheme(playurls, "fcc");
                        if (fcc != null) {
                            ub.appendQueryParameter("fcc", fcc.toString());
                        }
                        ub.appendQueryParameter("handle", "1");
                        Uri ubUri = ub.build();
                        // The _type_ marker is appended as raw text after the built query instead
                        // of through the builder, so it is not percent-encoded.
                        return ubUri.toString() + "&" + "_type_=dvb2IP://";
                    }
                }
            } else if (BusinessConfig.sVgateLiveHttpFirst && httpUri != null) {
                Log.i(TAG, "vGate direct http " + httpUri);
                if (TextUtils.isEmpty(HomedDataManager.getHost()) || !StbApp.isLogin())
                    return maybeAddProxyParam(httpUri.toString());
            }
        }

        // Every path that did not return ends here: the HTTP live URL is built (HLS when isUseHls)
        // and, when udpStr is set, joined with it through maybeAddProxyParam, which first drops
        // any proxy suffix from the HTTP part.
        Log.d(TAG, "buildLivePlayUrlImpl udpStr = " + udpStr + ", isUseHls = " + isUseHls);
        if (isUseHls) {
            String httpUrl = buildPlayUrlWhihHls(VIDEO_SCHEME_HTTP, playurls, rate, HomedDataManager.PLAYTYPE_LIVE, channelid, playtoken, null, null);
            return TextUtils.isEmpty(udpStr) ? httpUrl : maybeAddProxyParam(httpUrl, udpStr);
        }
        String httpUrl = buildPlayUrl(VIDEO_SCHEME_HTTP, null, playurls, rate, HomedDataManager.PLAYTYPE_LIVE, channelid, playtoken, null, null, null);
        return TextUtils.isEmpty(udpStr) ? httpUrl : maybeAddProxyParam(httpUrl, udpStr);
    }

    public static String removeScheme(String url) {
        if (url == null) return null;
        int end = url.indexOf("://");
        if (end != -1) {
            String s = url.substring(end + 3);
            if (s.startsWith("@"))
                return s.substring(1);
            else
                return s;
        }
        return url;
    }

    /**
     * Builds only the path and query of a local ts_play2 request for a channel, so the caller
     * supplies scheme and host. It applies only to URL type 1 without HTTP-first and returns null
     * otherwise or when the channel has no matching address. Unlike buildLivePlayUrlImpl it uses
     * fixed formats and plain prefix removal instead of the configurable livetv formats.
     */
    public static String buildNextPlayUrl(AbsChannel channel) {
        String url = channel.getLiveUrlBy(BusinessConfig.sLiveUrlType == 1
                && BusinessConfig.sLiveTsPlayType == 2 ? "udp" : "delivery");
        if (url != null && BusinessConfig.sLiveUrlType == 1 && !BusinessConfig.sVgateLiveHttpFirst) {
            String baseUrl = BusinessConfig.getExtOption("vgate.live.baseurl", "http://127.0.0.1:%s/ts_play2");
            String formattedUrl = String.format(baseUrl, KVStore.defaultStore().getAppKV("liveplay.port", "29163"));
            Uri.Builder ub = Uri.parse(formattedUrl).buildUpon();
            if (BusinessConfig.sLiveTsPlayType == 2) {
                String[] list = url.split("\\|");
                if (list.length > 0) {
                    ub.appendQueryParameter("livetv", list[0].replace("udp://", "") + ".0.0.0.0.0");
                }
                if (list.length > 1) {
                    ub.appendQueryParameter("livetv_alt", list[1].replace("udp://", "") + ".0.0.0.0.0");
                }
            } else if (BusinessConfig.sLiveTsPlayType == 1) {
                ub.appendQueryParameter("livetv", url.replace("delivery://", "") + ".0.0.0");
                ub.appendQueryParameter("legacy", "1");
            } else {
                ub.appendQueryParameter("livetv", url.replace("delivery://", ""));
            }

            Uri uu = ub.build();
            return uu.getEncodedPath() + "?" + uu.getEncodedQuery();
        } else {
            return null;
        }
    }

    /**
     * Shortcut that forces protocol=hls and passes no IPQAM name.
     */
    public static String buildPlayUrlWhihHls(String scheme, List<String> playurls, String rate, String playtype, String programid, String playtoken, String starttime, String endtime) {
        return buildPlayUrl(scheme, VIDEO_PROTOCOL, playurls, rate, playtype, programid, playtoken, starttime, endtime, null);
    }

    /**
     * This overload and the next leave rate and IPQAM name unset and end in the full builder with
     * maxUrl 1, so a proxy parameter may be added.
     */
    public static String buildPlayUrl(String scheme, List<String> playurls, String playtype, String programid, String playtoken, String starttime, String endtime) {
        return buildPlayUrl(scheme, null, playurls, null, playtype, programid, playtoken, starttime, endtime, null);
    }

    public static String buildPlayUrl(String scheme, String protocol, List<String> playurls, String playtype, String programid, String playtoken, String starttime, String endtime) {
        return buildPlayUrl(scheme, protocol, playurls, null, playtype, programid, playtoken, starttime, endtime, null);
    }

    public static String buildTimeshiftPlayUrl(List<String> playurls, String channelid, String playtoken) {
        int vodType = HomedDataManager.getVodType();
        return buildTimeshiftPlayUrl(vodType, playurls, channelid, playtoken, null);
    }

    public static String buildTimeshiftPlayUrl(int type, List<String> playurls, String channelid, String playtoken) {
        return buildTimeshiftPlayUrl(type, playurls, channelid, playtoken, null);
    }

    /**
     * Type 0 returns the HTTP URL; type 2 appends the RTSP URL, with the region id as qamname,
     * after "&@@" as a second address; every other type returns only the RTSP URL. The operator
     * hook runs on the HTTP URL and, in the default case, again on the RTSP URL, but not on the
     * RTSP half of type 2.
     */
    public static String buildTimeshiftPlayUrl(int type, List<String> playurls, String channelid, String playtoken, String rate) {
        String url = buildPlayUrl(VIDEO_SCHEME_HTTP, isUseHls ? VIDEO_PROTOCOL : null, playurls, null, PLAYTYPE_TIMESHIFT, channelid, playtoken, null, null, null);
        url = StbApp.sApp.mOpApp.hookPlayUrl(null, url);

        switch (type)
        {
            case 0:
                return url;
            case 2:
                String url2 = buildPlayUrl(VIDEO_SCHEME_RTSP, null, playurls, null, PLAYTYPE_TIMESHIFT, channelid, playtoken, null, null, HomedDataManager.getRegionId());
                return url + "&@@" + url2;
            default:
                url = buildPlayUrl(VIDEO_SCHEME_RTSP, null, playurls, null, PLAYTYPE_TIMESHIFT, channelid, playtoken, null, null, HomedDataManager.getRegionId());
                url = StbApp.sApp.mOpApp.hookPlayUrl(null, url);
                return url;
        }
    }

    public static String buildLookbackPlayUrl(Event event, String channelid) {
        return buildLookbackPlayUrl(getVodType(), event, channelid, null);
    }

    public static String buildLookbackPlayUrl(Event event, String channelid, String rate)
    {
        return buildLookbackPlayUrl(getVodType(), event, channelid, rate);
    }

    public static String buildLookbackPlayUrl(int type, Event event, String channelid, String rate)
    {
        // A non-empty URL from the operator's on-play hook bypasses everything below.
        String hookUrl = StbApp.sApp.mOpApp.hookPlayUrlOnPlay(event, channelid, rate);
        if (!TextUtils.isEmpty(hookUrl)) return hookUrl;
        // Events with video_source 3 play their first demand URL as is, plus any proxy parameter;
        // with no demand URLs the normal build continues.
        if (event.video_source == 3)
        {
            if (event.demand_url != null && event.demand_url.size() > 0)
                return maybeAddProxyParam(event.demand_url.get(0));
        }
        // A requested rate the event does not list is dropped, so no rate parameter is sent.
        if (rate != null) {
            if (event.rate_list == null || !event.rate_list.contains(rate))
                rate = null;
        }

        List<String> playurls = event.demand_url;
        String playtoken = event.play_token;
        String programid = "" + channelid;
        String playtype = PLAYTYPE_LOOKBACK;
        long st = event.start_time, et = event.end_time;
        // Start and end are epoch seconds, multiplied by 1000 for Date and formatted in GMT+8 as
        // yyyyMMddHHmmss; 0 seconds gives 19700101080000.
        String starttime = FMT_PLAY_TIME.format(new Date(st * 1000)), endtime = FMT_PLAY_TIME.format(new Date(et * 1000));
        // HLS is chosen for type 3 always, and for the other types except 4 when isUseHls is set;
        // type 4 always gets the plain http protocol value.
        String protocol = (type == 3 || (isUseHls && type != 4)) ? VIDEO_PROTOCOL : null;
        String url = buildPlayUrl(VIDEO_SCHEME_HTTP, protocol, playurls, rate, playtype, programid, playtoken, starttime, endtime, null);
        url = StbApp.sApp.mOpApp.hookPlayUrl(event, url);
        // Types 0, 3 and 4 return the HTTP URL; type 2 appends an RTSP URL, with the region id as
        // qamname, after "&@@"; any other type returns only the RTSP URL, built without the rate.
        switch (type)
        {
            case 0:
                return url;
            case 2:
                String url2 = buildPlayUrl(VIDEO_SCHEME_RTSP, null, playurls, rate, playtype, programid, playtoken, starttime, endtime, HomedDataManager.getRegionId());
                url = url + "&@@" + url2;
                return url;
            case 3:
                return url;
            case 4:
                return url;
            default:
                url = buildPlayUrl(VIDEO_SCHEME_RTSP, null, playurls, null, playtype, programid, playtoken, starttime, endtime, HomedDataManager.getRegionId());
                url = StbApp.sApp.mOpApp.hookPlayUrl(event, url);
                return url;
        }
    }

    public static int getAdVodType() {
        return 0;
    }

    /**
     * A configured vGate VOD type other than -1 wins when vGate DVB live is on. Otherwise ip2qam
     * gives 2 (HTTP plus RTSP), IP mode gives 0 (HTTP only) and IPQAM mode gives 1 (RTSP only),
     * matching the switch cases in the URL builders.
     */
    public static int getVodType() {
        if (BusinessConfig.sVgateUseDvbLive && BusinessConfig.sVgateVodType != -1) return BusinessConfig.sVgateVodType;
        return isVodIP2Qam() ? 2 : isIpMode() ? 0 : 1;
    }

    /**
     * True when a region id is known and lock.stats is anything but "0", including empty when the
     * property is unset; the ipqam_first branch of isIpMode is stricter and needs exactly "1".
     */
    public static boolean isIPQAMAvailable() {
        String regionId = getRegionId();
        String cableState = SystemProperties.get("lock.stats");
        Log.d(TAG, "cable state prop=lock.stats, value=" + cableState);
        if(!TextUtils.isEmpty(regionId)&& !"0".equals(cableState)){
            return true;
        }
        return false;
    }

    public static String buildVodPlayUrlWithRate(Video video, String videoId)
    {
        return buildVodPlayUrlWithRate(getVodType(), video, videoId, null);
    }

    public static String buildVodPlayUrlWithRate(Video video, String videoId, String rate)
    {
        return buildVodPlayUrlWithRate(getVodType(), video, videoId, rate);
    }

    /**
     * Works like buildLookbackPlayUrl without start or end times: the on-play hook, the direct URL
     * for source 3, rate filtering and the HLS choice behave the same. Unlike lookback, the
     * default RTSP case keeps the filtered rate.
     */
    public static String buildVodPlayUrlWithRate(int type, Video video, String videoId, String rate)
    {
        String hookUrl = StbApp.sApp.mOpApp.hookPlayUrlOnPlay(video, videoId, rate);
        if (!TextUtils.isEmpty(hookUrl)) return hookUrl;
        String url;
        if (video.video_source == 3)
        {
            if (video.demand_url != null && video.demand_url.size() > 0)
                return maybeAddProxyParam(video.demand_url.get(0));
        }
        if (rate != null) {
            if (video.rate_list == null || !video.rate_list.contains(rate))
                rate = null;
        }
        String protocol = (type == 3 || (isUseHls && type != 4)) ? VIDEO_PROTOCOL : null;
        url = buildPlayUrl(VIDEO_SCHEME_HTTP, protocol, video.demand_url, rate, PLAYTYPE_DEMAND, videoId, video.play_token, null, null, null);
        url = StbApp.sApp.mOpApp.hookPlayUrl(video, url);
        switch (type)
        {
            case 0:
                return url;
            case 2:
                String url2 = buildPlayUrl(VIDEO_SCHEME_RTSP, null, video.demand_url, rate, PLAYTYPE_DEMAND, videoId, video.play_token, null, null, HomedDataManager.getRegionId());
                return url + "&@@" + url2;
            case 3:
                return url;
            case 4:
                return url;
            default:
                url = buildPlayUrl(VIDEO_SCHEME_RTSP, null, video.demand_url, rate, PLAYTYPE_DEMAND, videoId, video.play_token, null, null, HomedDataManager.getRegionId());
                url = StbApp.sApp.mOpApp.hookPlayUrl(video, url);
                return url;
        }
    }

    /**
     * Uses maxUrl 1, so the proxy parameter may be added.
     */
    public static String buildPlayUrl(String scheme, String protocol, List<String> playurls, String rate, String playtype, String programid, String playtoken, String starttime, String endtime, String ipqam_name) {
        return buildPlayUrl(scheme, protocol, playurls, rate, playtype, programid, playtoken, starttime, endtime, ipqam_name, 1);
    }

    public static String buildPlayUrl(String scheme, String protocol, List<String> playurls, String rate, String playtype, String programid, String playtoken, String starttime, String endtime, String ipqam_name, int maxUrl) {

        // Only the first candidate with a matching scheme is used. Nothing is built, and null is
        // returned, when there is no such candidate or when a host is configured and nobody is
        // logged in.
        Uri uri = getUriByScheme(playurls, scheme);
        if (uri != null && (TextUtils.isEmpty(HomedDataManager.getHost()) || StbApp.isLogin())) {
            Uri.Builder ub = uri.buildUpon();
            ub.appendQueryParameter("playtype", playtype);
            // HTTP URLs carry protocol (the given one, else the scheme itself, such as "http") and
            // verifycode with the login device id; RTSP URLs get protocol=rtsp, ipqam=1, the user
            // id and, when given, the QAM name.
            if (VIDEO_SCHEME_HTTP.equalsIgnoreCase(scheme)) {
                if (!TextUtils.isEmpty(protocol))
                    ub.appendQueryParameter("protocol", protocol);
                else
                    ub.appendQueryParameter("protocol", scheme);
                ub.appendQueryParameter("verifycode", HomedDataManager.getDeviceId());
            }
            ub.appendQueryParameter("accesstoken", HomedDataManager.getToken());
            ub.appendQueryParameter("programid", ""+programid);
            ub.appendQueryParameter("playtoken", playtoken);
            if (!TextUtils.isEmpty(rate))
                ub.appendQueryParameter("rate", rate);

            if (VIDEO_SCHEME_RTSP.equalsIgnoreCase(scheme)) {
                ub.appendQueryParameter("ipqam", String.valueOf(1));
                ub.appendQueryParameter("protocol", scheme);
                if (StbApp.currentLogin != null)
                    ub.appendQueryParameter("userid", ""+StbApp.currentLogin.user_id);
                if (ipqam_name != null)
                    ub.appendQueryParameter("qamname", ipqam_name);
            }
            // Start and end times are sent only by the lookback builder, which formats them
            // beforehand.
            if (starttime != null)
            {
                ub.appendQueryParameter("starttime", starttime);
            }
            if (endtime != null)
            {
                ub.appendQueryParameter("endtime", endtime);
            }
            String fullUrl = ub.build().toString();
            // For RTSP on a DVB player with a known CAID, client is appended as raw text after the
            // built string, so it is not encoded.
            if (VIDEO_SCHEME_RTSP.equalsIgnoreCase(scheme) && isDvbPlayer() && !TextUtils.isEmpty(StbApp.CAID)) {
                fullUrl += "&client=" + StbApp.CAID;
            }
            // maxUrl is a bit field and only bit 0 is tested: 1 or 3 add the proxy suffix, 0 or 2
            // do not.
            if ((maxUrl & 1) == 1) fullUrl = maybeAddProxyParam(fullUrl);
            return fullUrl;
        } else if (uri != null) {
            Log.d(TAG, "buildPlayUrl not login ignore " + uri);
        }
        return null;
    }

    public static String maybeAddProxyParam(String httpUrl, String udpStr) {
        if (!TextUtils.isEmpty(httpUrl)) {
            int idx = httpUrl.lastIndexOf("&proxy"); // ?proxy 双播放地址
            if (idx != -1) httpUrl = httpUrl.substring(0, idx);
            Log.d(TAG, "maybeAddProxyParam url = " + httpUrl + ", url2 = " + udpStr);
            return maybeAddProxyParam(TextUtils.isEmpty(udpStr) ? httpUrl : (httpUrl + udpStr));

        } else if (!TextUtils.isEmpty(udpStr)) {
            int idx = udpStr.indexOf("@@");
            if (idx != -1) udpStr = udpStr.substring(idx + 2);
        }
        return maybeAddProxyParam(udpStr);
    }

    /**
     * Appends "&proxy=" with the WebSocket proxy host when the proxy type is "global" and a host
     * is known; otherwise, when an HTTP transformer is installed, with its proxy host, chosen per
     * URL when player.use_proxy_rule is 1. It always appends with '&', and empty input comes back
     * unchanged.
     */
    public static String maybeAddProxyParam(String url) {
        if (!TextUtils.isEmpty(url)) {
            String proxyType = BusinessConfig.getExtOption("usb.proxy.type", BusinessConfig.getBuildConfig("USB_PROXY_TYPE"));
            Log.d(TAG, "maybeAddProxyParam proxyType = " + proxyType + ", proxyHost = " + WebSocketManager.proxyHost);
            if ("global".equals(proxyType) && WebSocketManager.proxyHost != null) {
                url += "&proxy=" + WebSocketManager.proxyHost;
            } else if (HttpUtils.httpTransformer != null) {
                String proxy;
                if (BusinessConfig.getExtIntOption(new String[]{"player.use_proxy_rule"}) == 1) {
                    proxy = HttpUtils.httpTransformer.getProxyHostFor(url);
                } else {
                    proxy = HttpUtils.httpTransformer.getProxyHost();
                }
                if (!TextUtils.isEmpty(proxy)) {
                    url += "&proxy=" + proxy;
                }
            }
        }
        return url;
    }

    public static Uri getUriByScheme(List<String> playurls, String... scheme) {

        if (playurls == null || scheme == null) return null;
        for (String u : playurls) {
            Uri uri = Uri.parse(u);
            for (String s : scheme) {
                if (s.equalsIgnoreCase(uri.getScheme())) {
                    return uri;
                }
            }

        }
        return null;
    }

    /**
     * 获取域名
     */
    public static String getHost() {
        // Lookup order: operator hook, core provider, the homed.host preference, the
        // ipanel.auth.homed_host property with the cloud operator host property as its default,
        // then the test-environment default. The value "none" from the properties means no host
        // and is returned as empty; buildPlayUrl treats an empty host as allowing URLs without
        // login.
        Object opHost = StbApp.sApp.mOpApp.commonOp(154);
        if (opHost != null) {
            return (String) opHost;
        }
        String host = getCoreSetting("host");
        if (!TextUtils.isEmpty(host)) return host;
        if (sHomedSettingsSP != null)
            host = sHomedSettingsSP.getString(SETTINGS_KEY_HOST, null);
        if (!TextUtils.isEmpty(host)) return host;
        host = SysUtils.getSysSpProp("ipanel.auth.homed_host", SysUtils.getSysSpProp(CloudApi.KEY_OPERATOR_HOST));
        if (!TextUtils.isEmpty(host)) return  "none".equals(host) ? "" : host;
        return TestEnviromentUtils.getHomedHost(sHostDefault);
    }

    public static SharedPreferences getsHomedSettingsSP() {
        return sHomedSettingsSP;
    }

    /**
     * The preference is parsed as an int, so a non-numeric value throws; the cloud config
     * device.video_strategy may then override it, and -1 from both ends as 0.
     */
    public static int getVideoStrategy() {
        int vStrategy = Integer.parseInt(sHomedSettingsSP.getString(SETTINGS_KEY_VIDEO_STRATEGRY, "-1"));
        vStrategy = CloudApi.getCloudConfig("device.video_strategy", vStrategy);
        if (vStrategy == -1) vStrategy = 0;
        if (vStrategy == -1) vStrategy = DeviceCompatibilityUtils.getDeviceVideoStrategy();
        return vStrategy;
    }

    public static void initHosts(SettingsHelper sh)
    {
        // Mode 0 is Context.MODE_PRIVATE; this assignment is what later readers of
        // sHomedSettingsSP depend on.
        sHomedSettingsSP = StbApp.sApp.getSharedPreferences(SETTINGS_SP_NAME, 0);
        // Templates load once: properties give defaults and the homed_settings preferences
        // override them. Once all three are non-null, later calls keep them even if the
        // preferences have changed.
        if (sHostSlave == null || sHostAccess == null || sHostWs == null) {
            sHostSlave = SysUtils.getAppOrSysProp("persist.sys.homed.slave", "http://slave-operator.%s");
            sHostAccess = SysUtils.getAppOrSysProp("persist.sys.homed.access", "http://access-operator.%s");
            sHostWs = SysUtils.getAppOrSysProp("persist.sys.homed.ws", "http://access-operator.tvhost.example:12698/chat");
            sHostSlave = sHomedSettingsSP.getString("homed.host.slave", sHostSlave);
            sHostAccess = sHomedSettingsSP.getString("homed.host.access", sHostAccess);
            sHostWs = sHomedSettingsSP.getString("homed.host.ws", sHostWs);
        }
        if (!sHomedSettingsSP.contains("homed.memorystrategy") && !TextUtils.isEmpty("")) {
            sHomedSettingsSP.edit().putString("homed.memorystrategy", "").apply();
        }
        // The memory strategy is stored as a string preference, defaults to 0 and throws when not
        // numeric.
        int strategy = Integer.parseInt(sHomedSettingsSP.getString("homed.memorystrategy", "0"));
        Log.d(SETTINGS_SP_NAME, "memorystrategy =" + strategy);
        // Bitmap decoding is serialized when the memory strategy is positive, below API 19, when
        // the JPEG EOI fix is on, or when persist.sys.bmp_lock (or the BMP_DECODE_LOCK build
        // config as its default) is "true".
        GlideBitmapFactory.sBitmapDecodeLock = strategy > 0 || Build.VERSION.SDK_INT < 19
                || SharedImageFetcher.sEnableJpegEOIfix
                || "true".equals(SysUtils.getAppOrSysProp("persist.sys.bmp_lock", BusinessConfig.getBuildConfig("BMP_DECODE_LOCK")));
        Log.d(TAG, "sBitmapDecodeLock = " + GlideBitmapFactory.sBitmapDecodeLock);
        BusinessConfig.setMemoryStrategy(strategy);
        // Each host comes from the core settings helper when set; otherwise the template's %s is
        // filled with getHost(), so "slave.%s" with host "h" gives "slave.h", and an empty host
        // gives an empty entry.
        String host = getHost();
        String val = sh.getPropValue("homed_hostSlave");
        HomedConf.HOST_SLAVE = !TextUtils.isEmpty(val) ? val : TextUtils.isEmpty(host) ? "" : String.format(sHostSlave, host);
        val = sh.getPropValue("homed_hostAccess");
        HomedConf.HOST_ACCESS = !TextUtils.isEmpty(val) ? val : TextUtils.isEmpty(host) ? "" : String.format(sHostAccess, host);
        val = sh.getPropValue("homed_hostWs");
        HomedConf.HOST_WS = !TextUtils.isEmpty(val) ? val : TextUtils.isEmpty(host) ? "" : String.format(sHostWs, host);
        val = sh.getPropValue("homed_hostAdp");
        // The ad host has no settings template and no empty-host check; it is always built from
        // the ads subdomain, port 8185 and path around getHost().
        HomedConf.HOST_ADP = !TextUtils.isEmpty(val) ? val : "http://ads." + host + ":8185/ads";
        // Operator host setup and ApiProxy run last, after HomedConf holds the final hosts.
        StbApp.sApp.mOpApp.initHosts();
        ApiProxy.init();
    }

    /**
     * Shared formatter for lookback start and end times; the static block below fixes it to GMT+8
     * so the output does not follow the device time zone.
     */
    private static SimpleDateFormat FMT_PLAY_TIME = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Created lazily by getCoreSetting under its lock.
     */
    private static SettingsHelper settingsHelper;
    static {
        FMT_PLAY_TIME.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    }

    public static boolean enableTestFeatures()
    {
        return true;
    }

    public static boolean isIpanelEnv()
    {
        return enableTestFeatures() && "devlab.example".equals(HomedDataManager.getHost());
    }

    /**
     * These player checks compare fixed flavour strings in this class; isUseVGateLive,
     * buildLivePlayUrlImpl, buildPlayUrl and the live launch paths branch on them.
     */
    public static boolean isDvbPlayer() {
        return "dvb".equals("proxy");
    }

    public static boolean isCtcPlayer() {
        return "proxy".startsWith("ctc");
    }

    public static boolean isIjkPlayer() {
        return "proxy".startsWith("ijk");
    }

    public static String getDvbPlayerType()
    {
        return SystemProperties.get("persist.sys.dtv.player", "HOMED");
    }

    public static String getDvbVodPlayerTye()
    {
        return SystemProperties.get("persist.sys.dtv.vodplayer", "STANDARD");
    }

    public static boolean useDvbChannelGroups()
    {
        return isDvbPlayer() && BusinessConfig.sLiveUseDvbGroup;
    }

    public static String getDtvUUID() {
        return TestEnviromentUtils.getDtvUUID("");
    }

    public static String getDtvNetworkPkg()
    {
        return "";
    }

    public static String getDtvNetworkActivity()
    {
        return "";
    }

    public static String getDtvPlayServiceName()
    {
        return "cn.melsadex.tvapps.network.NcPlayService";
    }

    public static String getDtvSourceServiceName()
    {
        return "com.melsadex.apps.common.tsvodsrcservice";
    }

    public static String getBrowserPkg()
    {
        return "com.melsadex.android_webview.shell";
    }

    public static String getSettingsPkg()
    {
        return "com.android.settings";
    }

    public static String getCityCode()
    {
        return getCityCode(BusinessConfig.sAccountCityCodeType);
    }

    /**
     * Reads currentLogin without a null check, so it needs a logged-in user. Extra fields are
     * appended as ";key=value" pairs, and the app id, TV id and cloud domain are added only when
     * SysUtils reports a device id.
     */
    public static String getMobileLoginQR() {
        String qr = WSConst.genMobileQRLogin("" + StbApp.currentLogin.home_id, "" + StbApp.currentLogin.user_id, getDeviceNo(), getDeviceId(), getDeviceType());
        qr = qr + ";username=" + StbApp.currentLogin.user_name;
        qr = qr + ";nickname=" + StbApp.currentLogin.nick_name;
        qr = qr + ";opid=" + CloudApi.getOperatorUUID(1);
        if (SysUtils.hasDeviceId()) {
            String appid = SysUtils.getSysSpProp("ipanel.app.id");
            qr += ";appid=" + appid;
            final String tvid = SysUtils.getDeviceId();
            qr += ";tvid=" + tvid;
            qr += ";clouddomain=api-cloud-operator.tvhost.example";
        }
        return qr;
    }

    /**
     * type sets how fine the code may be: 3 allows the district code, 2 the city code, 1 the
     * region code, each falling back to the coarser one; the last resort is persist.sys.citycode
     * with a built-in default. StbApp.sRegionCode is preferred over the login's address. Example:
     * type 2 with an empty city code but a region code returns the region code.
     */
    public static String getCityCode(int type)
    {
        RespRegionCode.Address address = null;
        String regioncode = null;
        if (StbApp.sRegionCode != null)
        {
            address = StbApp.sRegionCode.address;
            regioncode = String.valueOf(StbApp.sRegionCode.regioncode);
        }
        else if (StbApp.currentLogin != null)
        {
            address = StbApp.currentLogin.address_region;
            regioncode = StbApp.currentLogin.regioncode;
        }

        if (address != null)
        {
            if (type >= 3 && !TextUtils.isEmpty(address.district_code))
                return address.district_code;
            else if (type >= 2 && !TextUtils.isEmpty(address.city_code))
                return address.city_code;
        }

        if (type >= 1 && !TextUtils.isEmpty(regioncode))
            return regioncode;
        return SysUtils.getSystemProperty("persist.sys.citycode", "440303");
    }

    /**
     * The key-value store's ipanel.vod.areacode wins, then persist.sys.region_id, else empty. An
     * empty region makes isIPQAMAvailable and the ipqam_first mode treat IPQAM as unavailable; the
     * RTSP builders pass the value as qamname.
     */
    public static String getRegionId()
    {
        String regionId = KVStore.defaultStore().getAppKV("ipanel.vod.areacode");
        if (!TextUtils.isEmpty(regionId))
            return regionId;
        return SysUtils.getSystemProperty("persist.sys.region_id", "");
    }

    public static int getBtvLabelPosition()
    {
        // A non-empty system property overrides the configured position, and a non-numeric value
        // throws NumberFormatException; getBtvChannelLabelPosition below works the same way.
        String pos = SystemProperties.get("persist.sys.homed.btvroot");
        if (!TextUtils.isEmpty(pos))
        {
            return Integer.parseInt(pos);
        }
        return BusinessConfig.sBtvLabelPosition;
    }

    public static int getBtvChannelLabelPosition()
    {
        String pos = SystemProperties.get("persist.sys.homed.btvchannel");
        if (!TextUtils.isEmpty(pos))
        {
            return Integer.parseInt(pos);
        }
        return BusinessConfig.sBtvChannelLabelPosition;
    }

    public static void openSearchHomeActivity(Context context, int type) {
        Intent intent = EntryRouter.getSearch();
        intent.putExtra("label", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openSearchHomeActivity(Context context) {
        Intent i = EntryRouter.getSearch();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Unlike the other overloads, this one passes no label extra and also adds
     * FLAG_ACTIVITY_TASK_ON_HOME.
     */
    public static void openSearchHomeActivity(Context context, String type) {
        Intent intent = EntryRouter.getSearch();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        context.startActivity(intent);
    }

    public static void openBrowser(String url)
    {
        openBrowser(StbApp.sApp, url);
    }

    /**
     * The operator hook may replace the URL and is asked before the empty check, so it also sees
     * empty input. The browser receives the token, the device id under two extra names and the
     * area code, all null when logged out. Exceptions while starting are printed and not rethrown.
     */
    public static void openBrowser(Context ctx, String url)
    {
        Log.d("openBrowser", "url=" + url + ",device_id=" + HomedDataManager.getDeviceId()
                +",area_code=" + HomedDataManager.getAreaCode());
        Object fixedUrl = StbApp.sApp.mOpApp.commonOp(47, url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try
        {
            Intent intent = EntryRouter.getBrowser();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (fixedUrl != null) {
                url = (String) fixedUrl;
            }
            intent.putExtra("url", url);
            intent.putExtra("accessToken", HomedDataManager.getToken());
            intent.putExtra("device_id", HomedDataManager.getDeviceId());
            intent.putExtra("deviceid", HomedDataManager.getDeviceId());
            intent.putExtra("area_code", HomedDataManager.getAreaCode());
            if (BusinessConfig.sEnableCollectV2) AppICHelper.me.trackAppAction(26, "p", intent, url);

            Log.d(TAG, "openBrowser " + intent.toUri(0));
            IntentUtils.sIntentHandler.startActivity(ctx, intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The live context fills channel extras when it can; with no context, or when it declines, the
     * channel id is passed with live_tag 6 instead.
     */
    public static void startLiveActivityByChannelId(Context context, String id)
    {
        Intent intent = EntryRouter.getLive();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseLiveContext livectx = getLiveContext();
        if (livectx == null || !livectx.fillChannelParams(intent, 0, id))
        {
            intent.putExtra("live_tag", 6);
            intent.putExtra("live_channel_id_tag", id);
        }
        context.startActivity(intent);
    }

    /**
     * Same fallback as startLiveActivityByChannelId plus the timeshift time; when the live context
     * fills the intent itself, live_timeshift is not added.
     */
    public static void startTimeshiftByChannelId(Context context, String id, long timeshiftTime)
    {
        Intent intent = EntryRouter.getLive();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseLiveContext livectx = getLiveContext();
        if (livectx == null || !livectx.fillChannelParams(intent, 0, id))
        {
            intent.putExtra("live_tag", 6);
            intent.putExtra("live_channel_id_tag", id);
            intent.putExtra("live_timeshift", timeshiftTime);
        }
        context.startActivity(intent);
    }

    /**
     * A number that matches a virtual channel opens it directly and returns; a non-numeric number
     * or a failed lookup is logged and the normal live intent is used.
     */
    public static void startLiveActivityByChannelNum(Context context, String num)
    {
        try {
            AbsChannel ch = LiveApp.getInstance().dataSourceManager.getChannelSource().getChannelByNumber(Integer.parseInt(num));
            if (ch != null) {
                if (ch.maybeLaunchVirtualChannel(context)) {
                    Log.d(TAG, "virtual channel open " + ch.getChannelName());
                    return;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        Log.d(TAG, "startLiveActivityByChannelNum num = " + num);
        Intent intent = EntryRouter.getLive();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseLiveContext livectx = getLiveContext();
        if (livectx == null || !livectx.fillChannelParams(intent, 1, num))
        {
            intent.putExtra("live_tag", 2);
            intent.putExtra("live_channel_number_tag", num);
        }
        context.startActivity(intent);
    }

    /**
     * The fallback puts the service id under "program" instead of setting a live_tag.
     */
    public static void startLiveActivityByChannelServiceId(Context context, String serviceId)
    {
        Intent intent = EntryRouter.getLive();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseLiveContext livectx = getLiveContext();
        if (livectx == null || !livectx.fillChannelParams(intent, 2, serviceId))
        {
            intent.putExtra("program", serviceId);
        }
        context.startActivity(intent);
    }

    public static void startLiveActivityByChannelName(Context context, String name){
        Intent intent = EntryRouter.getLive();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseLiveContext livectx = getLiveContext();
        if (livectx == null || !livectx.fillChannelParams(intent, 3, name))
        {
            intent.putExtra("live_tag", 3);
            intent.putExtra("live_channel_name_tag", name);
        }

        context.startActivity(intent);
    }

    /**
     * When persist.sys.adstate is "off", the authority is replaced and the URL is returned with no
     * parameters.
     */
    public static Uri getAdUri2(String adId, String chnnelId) {
        Uri.Builder ub = Uri.parse(StbApp.sApp.mOpApp.hookApiUrl(HomedAPI.AD_GET_LIST)).buildUpon();
        String adstate = SystemProperties.get("persist.sys.adstate");
        if ("off".equals(adstate)) {
            ub.authority("0.0.0.0");
            return ub.build();
        }

        ub.appendQueryParameter("adslotid", adId);
        ub.appendQueryParameter("accesstoken", getToken());
        String areacode = StbApp.sApp.mOpApp.getHomedAdAreaCode();
        if (!TextUtils.isEmpty(areacode)) {
            ub.appendQueryParameter("areacode", areacode);
        }
        if (!TextUtils.isEmpty(chnnelId)) {
            ub.appendQueryParameter("chnlid", chnnelId);
        }
        ub.appendQueryParameter("project", "2");
        if (StbApp.currentLogin != null) {
            // Group type -1 reads the group id from the login's header_params map under a
            // configurable key; any other type uses the login's user group of that type. No
            // groupid is sent when neither gives one.
            if (BusinessConfig.sHomedAdGroupType == -1) {
                if (StbApp.currentLogin.header_params instanceof Map) {
                    Map map = (Map) StbApp.currentLogin.header_params;
                    String key2 = BusinessConfig.getExtOption("ad.groupid.header_params", "i_user_group");
                    Object o = map.get(key2);
                    if (o != null) {
                        ub.appendQueryParameter("groupid", o.toString());
                    }
                }
            } else {
                RespLogin.UserGroup ug = StbApp.currentLogin.getUserGroupBy(BusinessConfig.sHomedAdGroupType);
                if (ug != null)
                    ub.appendQueryParameter("groupid", String.valueOf(ug.group_id));
            }

        }
        // The operator hook may edit the builder before it is built.
        StbApp.sApp.mOpApp.commonOp(134, ub);
        return ub.build();
    }

    /**
     * forceIPQAM and sIpMode are checked first. persist.sys.lookback.mode (default "IP") then
     * decides: "IPQAM" gives false, "ipqam_first" gives false only when a region id exists and
     * lock.stats is exactly "1", and any other value gives true. The result is not cached in
     * sIpMode.
     */
    public static boolean isIpMode()
    {
        if (forceIPQAM) return false;
        if (sIpMode != null) return sIpMode;
        final String PLAY_MODE_IPQAM_FIRST = "ipqam_first";
        final String PLAY_MODE_IPQAM = "IPQAM";
        String playMode = SysUtils.getSystemProperty("persist.sys.lookback.mode", "IP");
        Log.d("HomedDataManager", "playMode:" + playMode);

        if(playMode.equalsIgnoreCase(PLAY_MODE_IPQAM)){
            return false;
        }else if(PLAY_MODE_IPQAM_FIRST.equalsIgnoreCase(playMode)){
            String regionId = HomedDataManager.getRegionId();
            String cableState = SystemProperties.get("lock.stats");
            Log.d(TAG, "ipqam cable state prop=lock.stats, value=" + cableState+", regionId="+regionId);
            if(!TextUtils.isEmpty(regionId)&& "1".equals(cableState)){
                Log.d(TAG, "enable ipqam");
                return false;
            }
            return true;
        }
        return true;
    }


    public static void launch(Context context, Program items) {
        launch(context, items, null);
    }

    public static void launch(Context context,Program items,int from){
        launch(context, items, null, from);
    }

    /**
     * The launch source is derived from ctx with getLaunchFrom.
     */
    public static void launch(Context context, Program p, String series_idx) {
        launch(context, p, series_idx, getLaunchFrom(context));
    }

    public static void launch(final Context ctx, final Program p, final String forceSeriesIdx, final int launchFrom)
    {
        // Opens the app's own details page or full-screen player and reports the click;
        // checkSpLaunch may run it immediately or later from a network callback.
        final Runnable localLaunchRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // A single-episode news-type VOD may open the news list instead, ending this
                // runnable.
                if (maybeLaunchNewsList(ctx, p, launchFrom)) return;

                long id = getColumnID(ctx);
                Intent intent;
                // isVodFullscreen chooses the player over the details page, for example for
                // playlist accounts or items whose detailpage is 0.
                if (isVodFullscreen(p, launchFrom)) intent = EntryRouter.getVodPlayer();
                else intent = EntryRouter.getDetails();
                // With the new UI the current menu label, or a list's parent label when it has
                // one, is passed as label.
                if (BusinessConfig.sAppUINewPerform) {
                    if (ctx instanceof MainActivity) {
                        intent.putExtra("label", ((MainActivity) ctx).getCurrentMenuEntry().id);
                    } else if (ctx instanceof ListActivity && ((ListActivity) ctx).getCurrentLabel().parent != null)
                        intent.putExtra("label", String.valueOf(((ListActivity) ctx).getCurrentLabel().parent.id));
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // playPa lives on the shared tracker: 12 for the portal, 28 for subjects; any
                // other context keeps the earlier value, which is still passed when non-zero.
                if (BusinessConfig.sEnableCollectV2) {
                    if (ctx instanceof MainActivity) {
                        AppICHelper.me.playPa = 12;
                    } else if (ctx instanceof SubjectActivity) {
                        AppICHelper.me.playPa = 28;
                    }
                    if (AppICHelper.me.playPa != 0) {
                        intent.putExtra("play_scene", AppICHelper.me.playPa);
                    }
                }
                intent.putExtra("program", p);
                Log.d(TAG, " id = " + p.id);
                if (forceSeriesIdx != null) {
                    intent.putExtra("force_series_idx", forceSeriesIdx);
                }
                // getColumnID also updates currentColumnId; original_label_id may be null.
                intent.putExtra("label_id", id);
                intent.putExtra("original_label_id", getOriginalColumnID(ctx));
                ctx.startActivity(intent);
                LogHelper.i("ICHelper", "localLaunchRunnable p.name : "+p.name+", launchFrom = "+launchFrom);
                // Click reporting is skipped when launching from the portal, search or the
                // classic_list host page.
                if (!(ctx instanceof MainActivity) && !(ctx instanceof SearchActivity) && !"classic_list".equals(HostActivity.getCurrentId())) {
                    if (BusinessConfig.sEnableCollectV2) {
                        String targetScenes = intent.getBooleanExtra("show_details", false) ? "show_details" : "";
                        LogHelper.i(TAG, "localLaunchRunnable targetScenes : " + (targetScenes));
                        AppICHelper.Action action = AppICHelper.me.setColumAction(37, 2, getColumnID(ctx), (int)getBlockID(ctx), "" + launchFrom, p, getSourceFrom(ctx, p), "6", "0104",targetScenes);
                        ((AppICHelper.ColunmAction) action).programids = AppICHelper.me.getProgramids(getColunmData(ctx));
                        ((AppICHelper.ColunmAction) action).programId = "" + p.series_id;
                        ((AppICHelper.ColunmAction) action).programName = p.name;
                        ((AppICHelper.ColunmAction) action).columId = getColumnID(ctx);
                        ((AppICHelper.ColunmAction) action).columName = getColumnName(ctx);
                        ((AppICHelper.ColunmAction) action).subjectId = p._subject_id_;
                        ((AppICHelper.ColunmAction) action).subjectName = "";
                        ((AppICHelper.ColunmAction) action).menuID = "" + getColumnID(ctx);
                        ((AppICHelper.ColunmAction) action).menuName = getColumnName(ctx);
                        ((AppICHelper.ColunmAction) action).operateType = "1";
                        ((AppICHelper.ColunmAction) action).elementPos = p.position;
                        ((AppICHelper.ColunmAction) action).startTime = "";
                        ((AppICHelper.ColunmAction) action).endTime = "";
                        ((AppICHelper.ColunmAction) action).navigateName = "";
                        ((AppICHelper.ColunmAction) action).isLeave = 0;
                        AppICHelper.me.trackColumAction(action);

                    } else {

                        // Without collect-v2, the older reporter gets the block id and type only
                        // when sIcHelperEnablerWithJinLin is set.
                        if (BusinessConfig.sIcHelperEnablerWithJinLin) {
                            ICHelper.getInstance().reportColumApp(26, 2, id, (int) p.series_id, HomedDataManager.getBlockID(ctx), p.type,
                                    "" + launchFrom);
                        } else {
                            ICHelper.getInstance().reportColumApp(26, 2, id, (int) p.series_id,
                                    "" + launchFrom);
                        }
                    }
                }


            }
        };
        // Passed with the local runnable to checkSpLaunch for the operator hook; it only reports a
        // click with action 1, where the local runnable reports 2, and starts no activity.
        Runnable spLaunchRunnable = new Runnable() {
            @Override
            public void run() {
                LogHelper.i("ICHelper", "spLaunchRunnable p.name:" + p.name);
                long id = getColumnID(ctx);
                if (BusinessConfig.sEnableCollectV2) {
                    AppICHelper.Action action = AppICHelper.me.setColumAction(37, 1, id, (int)getBlockID(ctx), "" + launchFrom, p, getSourceFrom(ctx, p), "6", "0104");
                    ((AppICHelper.ColunmAction) action).programids = AppICHelper.me.getProgramids(getColunmData(ctx));
                    AppICHelper.me.trackColumAction(action);
                } else {
                    if (BusinessConfig.sIcHelperEnablerWithJinLin) {
                        ICHelper.getInstance().reportColumApp(26, 1, id, (int) p.series_id, HomedDataManager.getBlockID(ctx), p.type,
                                "" + launchFrom);
                    } else {
                        ICHelper.getInstance().reportColumApp(26, 1, id, (int) p.series_id,
                                "" + launchFrom);
                    }
                }
            }
        };

        try
        {
            int type = p.type;
            // Before login the operator may take over offline launches; then its general launch
            // hook gets a chance, and either returning true ends the launch here.
            if (!StbApp.isLogin() && StbApp.sApp.mOpApp.offlineLaunch(ctx, p)) return;
            if (StbApp.sApp.mOpApp.launch(ctx, p, forceSeriesIdx, launchFrom)) {
                Log.d(TAG, "Operator handled launch " + p.name);
                return;
            }
            // Playlist accounts remember the program; isVodFullscreen and isBtvFullScreen also
            // send them straight to the player.
            if (PlaylistManager.isPlaylistAccount()) {
                PlaylistManager.setCurrentProgram(p);
            }
            // An episode rather than its series gets video_id set to its own id when none was
            // given; this changes the caller's Program.
            if (p.id != p.series_id && p.video_id == 0) {
                p.video_id = p.id;
            }
            String tag = TAG;
            Log.i(tag, "launch type = " + type + ", id=" + p.id + ",name=" + p.name + ", detailpage=" + p.detailpage);
            // Configured content routes take priority over the type switch; see
            // handleContentRouteConfig for the key order.
            if (handleContentRouteConfig(ctx, p)) {
                Log.d(tag, "launch handleContentRouteConfig");
                return;
            }

            switch (type)
            {
                case 1: // live channel
                {
                    // A non-null result means the operator hook opened the live item itself.
                    if (StbApp.sApp.mOpApp.commonOp(104, ctx, p, HomedDataManager.getCurrentProgramType(ctx)) != null) return;

                    Log.d(tag, "launch live " + p.name + "/" + p.id + ", chnl_type = " + p.chnl_type);
                    // A live item with extend_content may open an app or intent instead of the
                    // live player.
                    if (p.extend_content != null && openApk(ctx, p)) {
                        Log.d(tag, "launch live via extend_content");
                        return;
                    }

                    Intent intent = null;
                    // Custom channel type 4 goes to the hosted live_zone page instead of the live
                    // player, and no FLAG_ACTIVITY_NEW_TASK is added on this path.
                    if (BusinessConfig.sLiveCustomChannelImpl == 1 && p.chnl_type == 4) {
                        intent = EntryRouter.getHostedEntry("live_zone");
                        intent.putExtra("zone_chnl_type", p.chnl_type);
                        intent.putExtra("uni_id", String.valueOf(p.id));
                    } else {
                        intent = EntryRouter.getLive();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (BusinessConfig.sAppUINewPerform) {
                            if (ctx instanceof MainActivity) {
                                intent.putExtra("label", ((MainActivity) ctx).getCurrentMenuEntry().id);
                            } else if (ctx instanceof ListActivity && ((ListActivity) ctx).getCurrentLabel().parent != null)
                                intent.putExtra("label", String.valueOf(((ListActivity) ctx).getCurrentLabel().parent.id));
                            intent.putExtra("program", p);
                        }
                        if (ctx instanceof MainActivity) {
                            ((MainActivity) ctx).setTrackInfo("SS200", "", "0", "13");
                        }
                        BaseLiveContext livectx = getLiveContext();

                        // Fallback when the live context declines: non-DVB players get the channel
                        // id with live_tag 0; DVB uses uni_id for launch type 1, the service id
                        // with live_tag 1 when one exists and the channel strategy is not 1, and
                        // otherwise the channel name with live_tag 3.
                        if (livectx == null || !livectx.fillChannelParams(intent, p))
                        {
                            String serviceId = p.getServiceId();
                            if (!HomedDataManager.isDvbPlayer()) {
                                intent.putExtra("live_tag", 0);
                                intent.putExtra("live_channel_id_tag", p.id);
                            } else if (BusinessConfig.sLiveDvbLaunchType == 1) {
                                intent.putExtra("uni_id", String.valueOf(p.id));
                            } else if (!TextUtils.isEmpty(serviceId) && BusinessConfig.sLiveChannelStrategy != 1) {
                                intent.putExtra("live_tag", 1);
                                intent.putExtra("live_program_tag", serviceId);
                            } else {
                                intent.putExtra("live_tag", 3);
                                intent.putExtra("live_channel_name_tag", p.name);
                            }

                            // Here the play scene goes under the extra "pa", and only when the
                            // live context did not fill the intent.
                            if (BusinessConfig.sEnableCollectV2) {
                                if (ctx instanceof MainActivity) {
                                    AppICHelper.me.playPa = 12;
                                } else if (ctx instanceof SubjectActivity) {
                                    AppICHelper.me.playPa = 28;
                                }
                                if (AppICHelper.me.playPa != 0) {
                                    intent.putExtra("pa", AppICHelper.me.playPa);
                                }
                            }

                        }
                    }
                    ctx.startActivity(intent);
                    break;
                }
                case 2: // vod
                    // VOD passes through the provider checks, which may run localLaunchRunnable
                    // now or after a network reply.
                    checkSpLaunch(ctx, p, localLaunchRunnable, spLaunchRunnable);
                    break;

                // The click is reported first; openApk then tries the extend_content and desc
                // intents, and the first URL opens in the browser when none of them applies.
                case 3: // app
                    LogHelper.i("ICHelper app", "p.name:" + p.name + ",p.id:" + p.id);
                    if (BusinessConfig.sEnableCollectV2) {
                        AppICHelper.Action action = AppICHelper.me.setColumAction(37, 1, getColumnID(ctx), (int)getBlockID(ctx), "" + launchFrom, p, getSourceFrom(ctx, p), "6", "0801");
                        ((AppICHelper.ColunmAction) action).programids = AppICHelper.me.getProgramids(getColunmData(ctx));
                        ((AppICHelper.ColunmAction) action).operateType = "1";
                        AppICHelper.me.trackColumAction(action);
                    } else {
                        ICHelper.getInstance().reportColumApp(""+p.id, 26, 1, getColumnID(ctx), (int) p.id, HomedDataManager.getBlockID(ctx), p.type, "" + launchFrom);
                    }

                    if (!openApk(ctx, p)) {
                        if (p.url != null && p.url.size() > 0)
                            openBrowser(ctx, p.url.get(0));
                    }
                    break;
                case 4: // details page or full-screen player
                {
                    // Type 4 uses isBtvFullScreen, which leaves out the portal
                    // single-to-full-player rule that isVodFullscreen applies to VOD.
                    if (StbApp.sApp.mOpApp.commonOp(21, ctx, p) != null) return;
                    Intent detailIntent;
                    if (isBtvFullScreen(p)) detailIntent = EntryRouter.getVodPlayer();
                    else detailIntent = EntryRouter.getDetails();
                    if (BusinessConfig.sAppUINewPerform) {
                        if (ctx instanceof MainActivity) {
                            detailIntent.putExtra("label", ((MainActivity) ctx).getCurrentMenuEntry().id);
                        } else if (ctx instanceof ListActivity && ((ListActivity) ctx).getCurrentLabel().parent != null)
                            detailIntent.putExtra("label", String.valueOf(((ListActivity) ctx).getCurrentLabel().parent.id));
                    }
                    String labelName = getColumnName(ctx);
                    long columnId = getColumnID(ctx);
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (BusinessConfig.sEnableCollectV2) {
                        if (ctx instanceof MainActivity) {
                            AppICHelper.me.playPa = 12;
                        } else if (ctx instanceof SubjectActivity) {
                            AppICHelper.me.playPa = 28;
                        }
                        if (AppICHelper.me.playPa != 0) {
                            detailIntent.putExtra("play_scene", AppICHelper.me.playPa);
                        }
                        String targetScenes = detailIntent.getBooleanExtra("show_details", false) ? "show_details" : "";
                        LogHelper.i(tag, " targetScenes : " + targetScenes);
                        AppICHelper.Action action = AppICHelper.me.setColumAction(37, 2, getColumnID(ctx), (int)getBlockID(ctx), "" + launchFrom, p, getSourceFrom(ctx, p), "6", "0104", targetScenes);
                        ((AppICHelper.ColunmAction) action).programids = AppICHelper.me.getProgramids(getColunmData(ctx));
                        AppICHelper.me.trackColumAction(action);
                    }
                    detailIntent.putExtra("program", p);
                    // label_name and label_id are added only when known, unlike the VOD runnable,
                    // which always adds label_id.
                    if (!TextUtils.isEmpty(labelName)) {
                        detailIntent.putExtra("label_name", labelName);
                    }
                    if (columnId != 0) {
                        detailIntent.putExtra("label_id", columnId);
                    }
                    if (forceSeriesIdx != null) {
                        detailIntent.putExtra("force_series_idx", forceSeriesIdx);
                    }
                    ctx.startActivity(detailIntent);
                    break;
                }
                case 5: // music
                {
                    Intent musicIntent = EntryRouter.getMusic();
                    musicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    musicIntent.putExtra("music_id", "" + p.id);
                    ctx.startActivity(musicIntent);
                    break;
                }
                case 8: // news
                    if (BusinessConfig.sNewsImpl)
                    {
                        Intent intent2 = EntryRouter.getNews();
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent2.putExtra("news_id", String.valueOf(p.id));
                        ctx.startActivity(intent2);
                    } else {
                        final String news_id = p.id + "";
                        final String news_url = "http://webclient." + getHost() + "/application/newPlay/news.htm?newsid=" + news_id;
                        if (news_id != null && news_id.length() > 0) {
                            Log.i(TAG, "launch jump to 3.0apk accesstoken:" + HomedDataManager.getToken());
                            openBrowser(ctx, news_url);
                        }
                    }
                    break;
                case 9: // monitor
                {
                    Intent monitorIntent = EntryRouter.getMonitor();
                    monitorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    monitorIntent.putExtra("channelid", "" + p.id);
                    if (BusinessConfig.sAppUINewPerform) {
                        if (ctx instanceof MainActivity) {
                            monitorIntent.putExtra("label", ((MainActivity) ctx).getCurrentMenuEntry().id);
                        } else if (ctx instanceof ListActivity && ((ListActivity) ctx).getCurrentLabel().parent != null)
                            monitorIntent.putExtra("label", String.valueOf(((ListActivity) ctx).getCurrentLabel().parent.id));
                        monitorIntent.putExtra("program", p);
                    }
                    ctx.startActivity(monitorIntent);
                    break;
                }
                case 10: // mosaic
                {
                    Intent mosaicIntent = EntryRouter.getMosaic();
                    mosaicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mosaicIntent.putExtra("chnlid", "" + p.id);
                    if (BusinessConfig.sAppUINewPerform) {
                        if (ctx instanceof MainActivity) {
                            mosaicIntent.putExtra("label", ((MainActivity) ctx).getCurrentMenuEntry().id);
                        } else if (ctx instanceof ListActivity && ((ListActivity) ctx).getCurrentLabel().parent != null)
                            mosaicIntent.putExtra("label", String.valueOf(((ListActivity) ctx).getCurrentLabel().parent.id));
                        mosaicIntent.putExtra("program", p);
                    }
                    ctx.startActivity(mosaicIntent);
                    break;
                }
                case 13: // star
                {
                    Intent starIntent = EntryRouter.getStar();
                    starIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    starIntent.putExtra("sublemmaid", "" + p.id);
                    ctx.startActivity(starIntent);
                    break;
                }
                case 17: // product
                {
                    Intent mIntent = EntryRouter.getThemeHostedEntryEx("product");
                    mIntent.putExtra("pid", "" + p.id);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(mIntent);
                    break;
                }
                case 21: // subject
                {
                    Intent subjectIntent = EntryRouter.getSubject();
                    subjectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    subjectIntent.putExtra("subject_id", "" + p.id);
                    subjectIntent.putExtra("column_id", getColumnID(ctx));
                    if (BusinessConfig.sEnableCollectV2) {
                        AppICHelper.Action action = AppICHelper.me.setColumAction(26, 1, getColumnID(ctx), (int)getBlockID(ctx), "" + launchFrom, p, getSourceFrom(ctx, p), "6", "0131", "subject");
                        ((AppICHelper.ColunmAction) action).programids = AppICHelper.me.getProgramids(getColunmData(ctx));
                        AppICHelper.me.trackColumAction(action);
                    } else if (BusinessConfig.sIcHelperEnablerWithJinLin) {
                        long columnId = getColumnID(ctx);
                        long blockId = 0;
                        // A present subject id must be numeric; Long.parseLong otherwise throws,
                        // the catch at the end of launch takes it, and the subject page does not
                        // open.
                        if (!TextUtils.isEmpty(p._subject_id_)) {
                            blockId = Long.parseLong(p._subject_id_);
                        }
                        Log.d(tag, "blockId = " + blockId + "，_subject_id_ = " + p._subject_id_);
                        ICHelper.getInstance().reportColumnAppSubject(null, 26, 1, columnId, 1L, p.id, "" + launchFrom);
                        ICHelper.getInstance().reportColumnAppSubject(null, 26, 7, columnId, p.id, blockId, "" + launchFrom);
                    }
                    ctx.startActivity(subjectIntent);
                    break;
                }
                case 26: // goods
                    // Goods open the payment view by id alone; ctx is not used.
                    PaymentManager.show("" + p.id);
                    break;
                case 82: // cloud video
                {
                    final Intent sIntent = EntryRouter.getThemeHostedEntryEx("cloud_video");
                    sIntent.putExtra("id", "" + p.id);
                    sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(sIntent);
                    break;
                }
                // Any other type does nothing.
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            // Any exception during launch, such as a failed cast or number parse, is printed and
            // swallowed, so nothing opens.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the news list is already the current host page. Applies only to VOD with a
     * configured news content type, exactly one episode, a non-zero series and a column_dir of at
     * least two '|'-separated ids; the second becomes label and the first label_l2, so "10|20"
     * gives label 20 and label_l2 10. Non-numeric ids throw NumberFormatException.
     */
    private static boolean maybeLaunchNewsList(Context ctx, Program p, int launchFrom) {
        if ("news_list".equals(HostActivity.getCurrentId())) {
            return false;
        }
        if (p.type == 2 && BusinessConfig.sNewsListContentTypes != null
                && BusinessConfig.sNewsListContentTypes.contains(p.content_type)
                && p.series_total == 1
                && !TextUtils.isEmpty(p.column_dir)
                && p.series_id != 0) {
            String[] labels = p.column_dir.split("\\|");
            if (labels.length > 1) {
                Intent intent = EntryRouter.getNewsList();
                intent.putExtra("label", Long.parseLong(labels[1]));
                intent.putExtra("label_l2", Long.parseLong(labels[0]));
                intent.putExtra("program_id", "" + p.series_id);
                Log.d(TAG, "launch news list for " + p.name + ", labels=" + Arrays.toString(labels));

                ctx.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the substitution context from the object's targets, the current login under "login",
     * any function context the object adds and the operator's additions; processParams then fills
     * the $ placeholders in the intent string.
     */
    public static String extractDynamicParams(Object p, String intent) {
        Map<String, Object> ext = LocalIntentUtils.getExtTargets(p);
        ext.put("login", StbApp.currentLogin);
        if (p instanceof LocalIntentUtils.IntentFuncContext) {
            ((LocalIntentUtils.IntentFuncContext) p).addFuncContext(ext);
        }
        StbApp.sApp.mOpApp.commonOp(46, ext);
        String nUrl = processParams(intent, p, ext);
        Log.d(TAG, "extractDynamicParams to url = " + nUrl);
        return nUrl;
    }

    /**
     * Full screen for playlist accounts, for detailpage explicitly 0, or for detailpage unset with
     * native news on and content type 1104.
     */
    public static boolean isBtvFullScreen(Program p) {
        return PlaylistManager.isPlaylistAccount() || (p.detailpage != null && p.detailpage == 0) || (p.detailpage == null && BusinessConfig.sNewsImpl && p.content_type == 1104L);
    }

    /**
     * Adds one case to isBtvFullScreen: with the portal single-to-full-player switch on, a
     * specific episode (positive id different from its series id, at least one episode) launched
     * from the portal (launchFrom 1).
     */
    public static boolean isVodFullscreen(Program p, int launchFrom) {
        return PlaylistManager.isPlaylistAccount() || (p.detailpage != null && p.detailpage == 0) || (p.detailpage == null && BusinessConfig.sNewsImpl && p.content_type == 1104L)
                || (BusinessConfig.sPortalProgramSeriesSingleToFullPlayer && launchFrom == 1 && p.id > 0 && p.series_total >= 1 && p.id != p.series_id);
    }

    /**
     * From the portal, the current line's block sub id when the line has a label; otherwise the
     * menu branch still reads the line's block item, so a missing line gives 0. From a subject
     * page, the subject id parsed as a long, which throws when not numeric. Every other context
     * gives 0.
     */
    public static long getBlockID(Context ctx) {
        long blockId = 0;
        if (ctx instanceof MainActivity) {
            LineEntry entry = ((MainActivity) ctx).getCurrentLineEntry();
            LogHelper.i("checkSpLaunch", "entry:" + entry + " ,sub_id :" + (entry != null && entry.blockItem!=null?entry.blockItem.sub_id:null));
            if (entry != null && entry.label != null) {
                if (entry.blockItem != null) blockId = entry.blockItem.sub_id;
                LogHelper.i("checkSpLaunch", "blockID:" + blockId);
            } else {
                MenuEntry menu = ((MainActivity) ctx).getCurrentMenuEntry();
                if (menu != null && menu.label != null) {
                    if (entry != null && entry.blockItem != null) blockId = entry.blockItem.sub_id;
                    LogHelper.i("checkSpLaunch", "blockID:" + blockId);
                }
            }
        } else if (ctx instanceof SubjectActivity) {
            String subjectId = ((SubjectActivity) ctx).subjectId;
            blockId = Long.parseLong(subjectId);
        }
        return blockId;
    }

    public static long getCurrentColumnId()
    {
        return currentColumnId;
    }

    /**
     * From the portal, the current menu's label; from the news list, its scene data cast without a
     * check. Other contexts, or a portal without a menu, give null.
     */
    public static ProgramType getCurrentProgramType(Context ctx) {
        if (ctx instanceof MainActivity) {
            MenuEntry pt = ((MainActivity) ctx).getCurrentMenuEntry();
            if (pt != null) return pt.label;
        } else if (ctx instanceof NewsListActivity) {
            Object sceneData = ((NewsListActivity) ctx).getSceneData();
            return (ProgramType) sceneData;
        }
        return null;
    }

    /**
     * The operator hook answers first; its value must be a Long and is not cached. Otherwise the
     * id comes from the portal's line label, then its menu label (only when a line exists), the
     * list's current label, the subject page's column or the news list's level-two label,
     * defaulting to 0, and is stored in currentColumnId.
     */
    public static long getColumnID(Context ctx)
    {
        long columnID = 0;
        String tag = TAG;
        LogHelper.i(tag, "getColumnID ctx:" + ctx);
        if (StbApp.sApp.mOpApp.commonOp(182, ctx, "id") != null) {
            return (Long) StbApp.sApp.mOpApp.commonOp(182, ctx, "id");
        }
        if (ctx instanceof MainActivity) {
            LineEntry entry = ((MainActivity) ctx).getCurrentLineEntry();
            if (entry != null) {
                LogHelper.i(tag, "getColumnID entry:" + entry + " ,sub_id :" + (entry.blockItem!=null?entry.blockItem.sub_id:null));

                if (entry.label != null) {
                    columnID = entry.label.id;
                    LogHelper.i(tag, "getColumnID columnID:" + columnID);
                } else {
                    MenuEntry menu = ((MainActivity) ctx).getCurrentMenuEntry();
                    if (menu != null && menu.label != null) {
                        columnID = menu.label.id;
                        LogHelper.i(tag, "getColumnID columnID:" + columnID);
                    }
                }
            }
        } else if (ctx instanceof ListActivity) {
            ProgramType pt = ((ListActivity) ctx).getCurrentLabel();
            if (pt != null) {
                columnID = pt.id;
                LogHelper.i(tag, "getColumnID columnID:" + columnID);
            }
        } else if (ctx instanceof SubjectActivity) {
            columnID = ((SubjectActivity) ctx).column_id;
        } else if (ctx instanceof NewsListActivity) {
            if (((NewsListActivity) ctx).currentL2 != null)
                columnID = ((NewsListActivity) ctx).currentL2.id;
        }
        currentColumnId = columnID;
        LogHelper.i(tag, "getColumnID currentColumnId:" + currentColumnId);
        return currentColumnId;
    }

    /**
     * Uses the same sources as getColumnID but returns each label's original_id string, skips the
     * operator hook and subject pages, and returns null when nothing matches. Unlike getColumnID,
     * a portal with no current line still falls back to the menu label.
     */
    public static String getOriginalColumnID(Context ctx)
    {
        String columnID = null;
        LogHelper.i("getOriginalColumnID", "ctx:" + ctx);

        if (ctx instanceof MainActivity) {
            LineEntry entry = ((MainActivity) ctx).getCurrentLineEntry();
            LogHelper.i("getOriginalColumnID", "entry:" + entry + " ,sub_id :" + (entry != null && entry.blockItem!=null?entry.blockItem.sub_id:null));

            if (entry != null && entry.label != null) {
                columnID = entry.label.original_id;
                LogHelper.i("getOriginalColumnID", "columnID:" + columnID);
            } else {
                MenuEntry menu = ((MainActivity) ctx).getCurrentMenuEntry();
                if (menu != null && menu.label != null) {
                    columnID = menu.label.original_id;
                    LogHelper.i("getOriginalColumnID", "columnID:" + columnID);
                }
            }
        } else if (ctx instanceof ListActivity) {
            columnID = ((ListActivity) ctx).getCurrentLabel().original_id;
            LogHelper.i("getOriginalColumnID", "columnID:" + columnID);
        } else if (ctx instanceof NewsListActivity) {
            if (((NewsListActivity) ctx).currentL2 != null)
                columnID = ((NewsListActivity) ctx).currentL2.original_id;
        }
        LogHelper.i("getOriginalColumnID", "currentColumnId:" + columnID);
        return columnID;
    }

    /**
     * Returns the programs behind the current portal line, unwrapped by response type; history is
     * copied into a new ArrayList, while field-based lists are the response's own. Without line
     * data the menu's top programs are used. List and subject pages supply their own lists; an
     * unrecognized data type or other context gives null.
     */
    public static List<Program> getColunmData(Context ctx) {
        List<Program> programs = null;
        if (ctx instanceof MainActivity) {
            LineEntry entry = ((MainActivity) ctx).getCurrentLineEntry();
            if (entry != null && entry.data != null) {
                if (entry.data instanceof RespProgramList) {
                    programs = ((RespProgramList) entry.data).list;
                } else if (entry.data instanceof RespRecommendList2) {
                    programs = ((RespRecommendList2) entry.data).recommend_list;
                } else if (entry.data instanceof RespRecommendList) {
                    programs = ((RespRecommendList) entry.data).getMergedList();
                } else if (entry.data instanceof RespFavoriteList2) {
                    programs = ((RespFavoriteList2) entry.data).favorite_list;
                } else if (entry.data instanceof RespHistoryList) {
                    programs = new ArrayList<Program>(((RespHistoryList) entry.data).list);
                } else if (entry.data instanceof RespTopList) {
                    programs = ((RespTopList) entry.data).getMergedList();
                } else if (entry.data instanceof List) {
                    programs = (List<Program>) entry.data;
                }
                LogHelper.i("checkSpLaunch", "programs:" + programs);

            } else {
                MenuEntry menu = ((MainActivity) ctx).getCurrentMenuEntry();
                if (menu != null && menu.topPrograms != null) {
                    programs = menu.topPrograms;
                    LogHelper.i("checkSpLaunch", "programs:" + programs);
                }
            }
        } else if (ctx instanceof ListActivity) {
            programs = ((ListActivity) ctx).getMenuPrograms();
        } else if (ctx instanceof SubjectActivity) {
            programs = ((SubjectActivity) ctx).getDisplayDatas();
        }
        LogHelper.i("checkSpLaunch", "programs:" + programs);
        return programs;
    }

    /**
     * Operator hook first, then the portal's line or menu label name, or the list's label name;
     * other contexts give an empty string.
     */
    public static String getColumnName(Context ctx) {

        String columnName = "";
        String tag = TAG;
        LogHelper.i(tag, "getColumnName ctx:" + ctx);
        if (StbApp.sApp.mOpApp.commonOp(182, ctx, "name") != null) {
            return (String) StbApp.sApp.mOpApp.commonOp(182, ctx, "name");
        }
        if (ctx instanceof MainActivity) {
            LineEntry entry = ((MainActivity) ctx).getCurrentLineEntry();
            if (entry != null && entry.label != null) {
                columnName = entry.label.name;
                LogHelper.i(tag, "getColumnName entry.label columnName:" + columnName);
            } else {
                MenuEntry menu = ((MainActivity) ctx).getCurrentMenuEntry();
                if (menu != null && menu.label != null) {
                    columnName = menu.label.name;
                    LogHelper.i(tag, "getColumnName menu.label columnName:" + columnName);
                }
            }
        } else if (ctx instanceof ListActivity) {
            if (((ListActivity) ctx).getCurrentLabel() != null)
                columnName = ((ListActivity) ctx).getCurrentLabel().name;
        }
        LogHelper.i(tag, "getColumnName columnName:" + columnName);
        return columnName;
    }

    public static void checkSpLaunch(Context ctx, final Program p, final Runnable localLaunchRunnable)
    {
        checkSpLaunch(ctx, p, localLaunchRunnable, null);
    }

    /**
     * Chooses between a provider-specific launch and the local one. The operator hook may take
     * over entirely. A provider id without a theme detail config, or a non-VOD item, runs the
     * local launch at once. A series item (series id equals id) first fetches the series to find
     * its first episode; an episode goes straight to the video lookup, and both lookups answer
     * asynchronously.
     */
    public static void checkSpLaunch(Context ctx, final Program p, final Runnable localLaunchRunnable, final Runnable spLaunchRunnable) {
        Object ret = StbApp.sApp.mOpApp.commonOp(83, ctx, p, localLaunchRunnable, spLaunchRunnable);
        if (ret != null)
        {
            Log.d(TAG, "checkSpLaunch enter custom jump for " + p.name);
            return;
        }
        if (!TextUtils.isEmpty(p.providerid)) {
            if (ThemeManager.mainTheme.getDetailForSp(p.providerid) == null) {
                Log.d(TAG, "skip splaunch providerid = " + p.providerid + ", name=" + p.name);
                if (localLaunchRunnable != null) {
                    localLaunchRunnable.run();
                }
                return;
            }
        }
        if (p.type != 2)
        {
            if (localLaunchRunnable != null)
                localLaunchRunnable.run();
            return;
        }

        final String seriesid,videoid,contentType;
        if (p.series_id > 0  && p.series_id == p.id) {
            seriesid = String.valueOf(p.series_id);
            videoid = null;
            contentType = String.valueOf(p.content_type);
            checkSpLaunchSeries(ctx, seriesid, contentType, localLaunchRunnable, spLaunchRunnable);
        } else {
            seriesid = String.valueOf(p.series_id);
            videoid = String.valueOf(p.id);
            contentType = String.valueOf(p.content_type);
            checkSpLaunch(ctx, videoid, contentType, seriesid, p.name, localLaunchRunnable, spLaunchRunnable);
        }
    }

    /**
     * Without sp detail configs the local launch runs immediately. Otherwise the series is fetched
     * with page 1, page size 1 and isdesc 0, and its first video id continues to the video lookup,
     * with the given content type preferred over the response's. A failed call or empty list shows
     * an error toast and launches nothing.
     */
    public static void checkSpLaunchSeries(final Context ctx, final String seriesid, final String contentType, final Runnable localLaunchRunnable, final Runnable spLaunchRunnable) {
        if (ThemeManager.mainTheme.spDetailsConfigMap != null) {
            HomedDataManager.sHelper.setRootUrl(HomedAPI.MEDIA_SERIES_GET_INFO);
            HomedDataManager.sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            RequestParams params = HomedDataManager.getRequestParams();
            params.put("seriesid", seriesid);
            params.put("pageidx", "1");
            params.put("pagenum", "1");
            params.put("isdesc", "0");

            HomedDataManager.sHelper.callServiceAsync(ctx, params, SeriesInfo.class, new ServiceHelper.ResponseHandlerT<SeriesInfo>() {
                public void onResponse(boolean succeed, SeriesInfo respVideo) {
                    if (succeed && respVideo.isSuccess() && respVideo.video_list != null && respVideo.video_list.size() > 0) {
                        checkSpLaunch(ctx, respVideo.video_list.get(0).video_id, contentType == null ? String.valueOf(respVideo.content_type) : contentType, seriesid, respVideo.series_name, localLaunchRunnable, spLaunchRunnable);
                    } else {
                        ToastTools.showToastInfo(StbApp.sApp, "获取影片数据异常", "");
                    }

                }
            });
        }else if (localLaunchRunnable != null){
            localLaunchRunnable.run();
        }
    }
    private static void checkSpLaunch(final Context ctx, final String videoid, final String contentType,final String seriesid, final String name, final Runnable localLaunchRunnable, final Runnable spLaunchRunnable) {
        if (ThemeManager.mainTheme.spDetailsConfigMap != null) {
            HomedDataManager.sHelper.setRootUrl(HomedAPI.MEDIA_VIDEO_GET_INFO);
            HomedDataManager.sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            RequestParams params = HomedDataManager.getRequestParams();
            params.put("videoid", videoid);

            HomedDataManager.sHelper.callServiceAsync(ctx, params, Video.class, new ServiceHelper.ResponseHandlerT<Video>() {
                public void onResponse(boolean succeed, Video respVideo) {
                    if (succeed && respVideo.isSuccess()) {

                        // The theme turns the video's provider and ids into a JSON launch intent
                        // string, plus an optional install intent; the chnId tail of
                        // extend_content is passed separately.
                        final String splaunchParams = ThemeManager.mainTheme.getIntentForSp_hunan(respVideo.providerid, videoid, ""+respVideo.originalinfo.programid, seriesid, ""+respVideo.originalinfo.seriesid, fixedExtendContentWithChnnId(respVideo.extend_content), name, contentType, respVideo.extend_content);
                        LogHelper.i("checkSpLaunch", "intent string:"+splaunchParams);
                        final String splaunchInstallParams = ThemeManager.mainTheme.getInstallIntentForSp(respVideo.providerid, String.valueOf(respVideo.originalinfo.programid), contentType);
                        if (splaunchParams != null)
                        {
                            try
                            {
                                JSONObject josn = new JSONObject(splaunchParams);
                                JSONObject install_josn = null;
                                // When the target package is missing, the install intent opens
                                // instead if one can be built; otherwise the launch intent is
                                // still started after the catch.
                                Intent launch_intent = IntentUtils.fromJson(ctx, josn);
                                if (splaunchInstallParams != null) {
                                    install_josn = new JSONObject(splaunchInstallParams);
                                }
                                if (launch_intent != null) {
                                    String pkg;
                                    try
                                    {
                                        if (launch_intent.getComponent() != null)
                                            pkg = launch_intent.getComponent().getPackageName();
                                        else
                                            pkg = josn.optString("package", null);
                                        if (pkg != null) ctx.getPackageManager().getPackageInfo(pkg, 0);
                                    }
                                    catch (PackageManager.NameNotFoundException e)
                                    {
                                        if (install_josn != null)
                                        {
                                            launch_intent = IntentUtils.fromJson(ctx, install_josn);
                                            if (launch_intent != null)
                                            {
                                                Log.d("intent", "spLaunch install intent = " + launch_intent.toUri(0));
                                                launch_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                IntentUtils.sIntentHandler.startActivity(ctx, launch_intent);
                                                VideoPlayerActivity.sLastLabel = null;
                                                VideoPlayerActivity.sLastLabelName = null;
                                                return;
                                            }
                                        }
                                    }
                                    launch_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Log.d("intent", "spLaunch intent=" + launch_intent.toUri(0));
                                    IntentUtils.sIntentHandler.startActivity(ctx, launch_intent);
                                    // A successful provider launch reports the start, clears the
                                    // player's last label and resets the video's off time to 0 on
                                    // the server.
                                    ICHelper.getInstance().trackStartAtOnce(VideoPlayerActivity.sLastLabel, true, respVideo);
                                    VideoPlayerActivity.sLastLabel = null;
                                    VideoPlayerActivity.sLastLabelName = null;
                                    setVodOffTime(videoid, 0);
                                    return;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // A null intent string, a launch intent that cannot be built, or any JSON
                        // or start failure falls back to the local launch.
                        if (localLaunchRunnable != null)
                            localLaunchRunnable.run();
                    } else {
                        // A failed video lookup shows the error toast and opens nothing.
                        ToastTools.showToastInfo(StbApp.sApp, "获取影片数据异常", "");
                    }

                }
            });
        }else if (localLaunchRunnable != null){
            localLaunchRunnable.run();
        }
    }

    /**
     * Sends the off time and ignores the reply.
     */
    private static void setVodOffTime(String videoid, int offtime)
    {
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("videoid", videoid);
        params.put("offtime", String.valueOf(offtime));

        HomedDataManager.sHelper.setRootUrl(HomedAPI.MEDIA_VIDEO_SET_OFFTIME);
        HomedDataManager.sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        HomedDataManager.sHelper.callServiceAsync(StbApp.sApp, params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean succ, BaseResponse resp) {

            }
        });
    }

    /**
     * When parsing yields nothing, a fixed single-quoted placeholder pair is returned instead of
     * an empty string.
     */
    public static String parseExtendContentSafely(String src) {
        String ret = parseExtendContent(src);

        return TextUtils.isEmpty(ret) ? "'kkk':'vvv'" : ret;
    }

    /**
     * Quotes and newlines are removed first. A query-style string (contains '=' but no "://")
     * becomes comma-separated single-quoted pairs: "a=1&b=2" gives 'a':'1','b':'2', and every '='
     * in a piece is replaced, so "a=b=c" gives 'a':'b':'c'. Anything else is JSON-escaped from the
     * original input, quotes and newlines included.
     */
    private static String parseExtendContent(String src) {
        if (TextUtils.isEmpty(src))
            return "";

        String content = src.replace("\"", "").replace("\n", "");

        if (!content.contains("://") && content.contains("=")) {
            String[] arr = content.split("&");
            if (arr.length == 0)
                return "";

            StringBuilder sb = new StringBuilder(content.length() + arr.length * 2 + 2);
            for (String a : arr) {
                sb.append("'");
                sb.append(a.replace("=", "':'"));
                sb.append("'");
                sb.append(",");
            }
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } else {
            return JSONUtil.escapeString(src);
        }
    }
    /**
     * Returns everything after the first "chnId=" in the quote- and newline-stripped text, up to
     * the end: "x=1&chnId=5&y=2" gives "5&y=2". The presence test uses the raw input while the
     * slice uses the cleaned copy; with no match, or empty input, the result is empty.
     */
    private static String fixedExtendContentWithChnnId(String src) {

        if (TextUtils.isEmpty(src))
            return "";
        String extChnn = "chnId=";

        String content = src.replace("\"", "").replace("\n", "");
        if (src.contains(extChnn)) {
            LogHelper.i("fixedExtendContent", "content:"+content);
            String tmp = content.substring(content.indexOf("chnId=")+extChnn.length(), content.length());
            LogHelper.i("fixedExtendContent", "content:"+tmp);
            return tmp;

        } else {
            return "";

        }
    }
    public static boolean openApk(Context ctx, Program p) {
        final String TAG = "openApk";
        Log.d(TAG, "openApk name=" + p.name + ", desc=" + p.desc);
        if (p.extend_content != null) {
            try {

                JSONObject json = p.getExtendJson();
                String intentStr = json.optString("androidurl");
                if (!TextUtils.isEmpty(intentStr)) {
                    Log.d(TAG, "openApk name=" + p.name + ", intentUri=" + intentStr);
                    Object oret = StbApp.sApp.mOpApp.commonOp(180, ctx, intentStr);
                    if (oret != null)
                        return true;
                    if (intentStr.startsWith("{")) {
                        doIntentFromString(ctx, intentStr);
                    }
                    else if ("intent://empty".equals(intentStr))
                    {
                        StbApp.sApp.mOpApp.commonOp(16, ctx);
                    }
                    else {
                        intentStr = extractDynamicParams(p, intentStr);
                        LocalIntentUtils.runIntentUri(ctx, Uri.parse(intentStr), p, LocalIntentUtils.getExtTargets(ctx));
                    }
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "failed to open " + p.extend_content, e);
            }
        }
        if (p.desc != null && p.desc.startsWith("intent://"))
        {
            try
            {
                String intentStr = extractDynamicParams(p, p.desc);
                return IntentUtils.runIntentUri(ctx, Uri.parse(intentStr));
            }
            catch (Exception e)
            {
                Log.w(TAG, e);
            }
        }
        return doIntentFromString(ctx, p.desc);
    }

    /**
     * Expects a JSON object with an "intent" object and an optional "install_intent"; missing
     * intent or bad JSON returns false. The component's package, or else the "package" field when
     * the intent has no action, must be installed; an intent with neither returns false, and an
     * action-only intent starts without a check. A missing package starts the install intent when
     * present, and true is returned even if nothing started.
     */
    public static boolean doIntentFromString(Context ctx, String str) {
        final String TAG = "openApk";
        if (!TextUtils.isEmpty(str) && str.startsWith("{")) {
            try {

                JSONObject josn = new JSONObject(str);
                JSONObject intent_josn = josn.getJSONObject("intent");
                JSONObject install_josn = josn.optJSONObject("install_intent");
                Intent launch_intent = IntentUtils.fromJson(ctx, intent_josn);
                Log.d(TAG, "intent = " + launch_intent.toUri(0));
                if (launch_intent != null) {
                    String pkg = null;
                    try {
                        if (launch_intent.getComponent() != null)
                            pkg = launch_intent.getComponent().getPackageName();
                        else if (launch_intent.getAction() == null) {
                            pkg = intent_josn.optString("package", null);
                            if (pkg == null) return false;
                        }
                        if (pkg != null)
                            ctx.getPackageManager().getPackageInfo(pkg, 0);
                        launch_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (BusinessConfig.sEnableCollectV2) AppICHelper.me.trackAppAction(26, "p", launch_intent, null);
                        IntentUtils.sIntentHandler.startActivity(ctx, launch_intent);
                    } catch (PackageManager.NameNotFoundException e) {
                        if (install_josn != null) {
                            launch_intent = IntentUtils.fromJson(ctx, install_josn);
                            if (launch_intent != null) {
                                Log.d(TAG, "install intent = " + launch_intent.toUri(0));
                                launch_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (BusinessConfig.sEnableCollectV2) AppICHelper.me.trackAppAction(26, "p", launch_intent, null);
                                IntentUtils.sIntentHandler.startActivity(ctx, launch_intent);
                            }
                        }
                    }
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The operator's last channel wins over the player's.
     */
    public static AbsChannel getLastLiveChannel() {
        AbsChannel ch = StbApp.sApp.mOpApp.getLastLiveChannel();
        if (ch == null) ch = StbApp.sApp.mPlayerApp.getLastLiveChannel();
        return ch;
    }

    /**
     * On DVB players the channel is swapped for its entry in the live channel source, by service
     * id when configured (a non-positive id finds nothing), otherwise by channel id; without a
     * match the original is kept.
     */
    public static AbsChannel getLastMergedLiveChannel() {
        AbsChannel abs = getLastLiveChannel();
        if (isDvbPlayer() && abs != null) {
            ChannelDataSource cds = LiveApp.getInstance().dataSourceManager.getChannelSource();
            AbsChannel ch = null;
            if (BusinessConfig.sLiveChannelMathByServiceIdOnly) {
                if (abs.getServiceId() > 0) {
                    ch = cds.getChannelByServiceID(abs.getServiceId());
                }
            } else {
                ch = cds.getChannelByID(abs.getChannelId());
            }
            if (ch != null) abs = ch;
        }
        return abs;
    }

    /**
     * Operator context first, then the player's; live launchers treat null as having to fill their
     * own extras.
     */
    public static BaseLiveContext getLiveContext() {
        BaseLiveContext livectx = StbApp.sApp.mOpApp.createLiveContext();
        if (livectx == null) livectx = StbApp.sApp.mPlayerApp.createLiveContext();
        return livectx;
    }

    public static boolean isCompatibleServiceType(int type1, int type2)
    {
        return StbApp.sApp.mOpApp.isCompatibleServiceType(type1, type2);
    }

    /**
     * Player configuration runs first and the operator's second, so the operator's changes apply
     * last.
     */
    public static void initConfig(IManager manager, HashMap<Integer, BaseUIManagerImpl.UIConfig> config) {
        StbApp.sApp.mPlayerApp.initConfig(manager, config);
        StbApp.sApp.mOpApp.initConfig(manager, config);
    }


    /**
     * get theme.json download url
     * @return
     */
    public static String getThemeConfigUrl()
    {
        return StbApp.sApp.mOpApp.processThemeUrl(getThemeConfigUrlImpl());
    }

    /**
     * Order: the homed.themeurl preference, the persist.sys.homed.themeurl property, the login's
     * portal URL (only one ending in .json, with $ placeholders filled, and not when
     * THEME_USE_PORTAL_URL is "false" or equals that portal URL), the key-value store's
     * default_theme_url, the themeurl0 and auth properties, sDefaultThemeUrl, then a built-in URL.
     */
    private static String getThemeConfigUrlImpl()
    {
        String url = sHomedSettingsSP.getString(SETTINGS_KEY_THEME, null);
        if (!TextUtils.isEmpty(url)) {
            Log.d(TAG, "settingSp theme " + url);
            return url;
        }

        url = SysUtils.getAppOrSysProp("persist.sys.homed.themeurl");
        if (!TextUtils.isEmpty(url))
        {
            Log.d(TAG, "persist.sys.homed.themeurl = " + url);
            return url;
        }
        boolean usePortalUrl = true;
        String portalUrl = BusinessConfig.getBuildConfig("THEME_USE_PORTAL_URL");
        if (!TextUtils.isEmpty(portalUrl)
                && (portalUrl.equals("false") || (StbApp.isLogin() && portalUrl.equals(StbApp.currentLogin.portal_url))))
        {
            usePortalUrl = false;
        }
        Log.d(TAG, "THEME_USE_PORTAL_URL = " + portalUrl + ", usePortalUrl = " + usePortalUrl);
        if (usePortalUrl && StbApp.isLogin() && StbApp.currentLogin.portal_url != null && StbApp.currentLogin.portal_url.endsWith(".json"))
        {
            return extractDynamicParams(StbApp.sApp.getApplicationInfo(), StbApp.currentLogin.portal_url);
        }
        else
        {
            String u = KVStore.defaultStore().decodeString("default_theme_url");
            if (!TextUtils.isEmpty(u))
            {
                Log.d(TAG, "KV default_theme_url = " + url);
                return u;
            }
            u = SysUtils.getAppOrSysProp("persist.sys.homed.themeurl0", SysUtils.getSysSpProp("ipanel.auth.theme_url", SysUtils.getSysSpProp(CloudApi.KEY_OPERATOR_THEME_URL)));
            if (!TextUtils.isEmpty(u))
            {
                Log.d(TAG, "persist.sys.homed.themeurl0 = " + u);
                return u;
            }
            if (sDefaultThemeUrl != null) {
                Log.d(TAG, "sDefaultThemeUrl = " + u);
                return sDefaultThemeUrl;
            }
            return "https://portal-operator.tvhost.example/home/theme/theme.json";
        }
    }

    public static String getAppUpdateUrl()
    {
        return BusinessConfig.sAppUpdateUrl;
    }

    public static boolean allowGuestRegister()
    {
        return false;
    }

    /**
     * URL-safe Base64 of the model name, taken as bytes in the platform default charset, joined to
     * the processed device number with '_'.
     */
    public static String getGuestUserName()
    {
        return Base64.encodeBase64URLSafeString(Build.MODEL.getBytes()) + "_" + HomedDataManager.getDeviceNo();
    }

    /**
     * UID 1000 is Android's system user.
     */
    public static boolean isSystemUser()
    {
        return 1000 == android.os.Process.myUid();
    }

    public static boolean isSmarttv()
    {
        return "smarttv2".startsWith("smarttv");
    }
    /**
     * Resolves the default HOME activity and compares its package with this app's; false before
     * the app object exists or when no default resolves.
     */
    public static boolean isDefaultHome() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (StbApp.sApp == null) {
            return false;
        }
        PackageManager pm  = StbApp.sApp.getPackageManager();
        if (pm == null) return false;
        ResolveInfo resolveInfo = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName.equals(StbApp.sApp.getPackageName());
    }

    /**
     * 1 for the portal, 3 for live items opened from the live screen, 4 for the user_center host
     * page, 0 otherwise, including non-live items opened from the live screen.
     */
    public static int getSourceFrom(Context context, Program program){
        int type = program.type;
        if (context instanceof MainActivity) {
            return 1;
        } else if (context instanceof LiveForHomedActivity) {
            if (type == 1) {
                return 3;
            }
        } else if ("user_center".equals(HostActivity.getCurrentId())){
            return 4;
        }
        return 0;
    }

    /**
     * 1 portal, 3 list or news list, 4 search, 0 elsewhere; isVodFullscreen's portal rule keys off
     * 1.
     */
    public static int getLaunchFrom(Context ctx) {
        if (ctx instanceof MainActivity) {
            return 1;
        } else if (ctx instanceof ListActivity || ctx instanceof NewsListActivity) {
            return 3;
        } else if (ctx instanceof SearchActivity) {
            return 4;
        }
        return 0;
    }

    /**
     * null when there is no live context.
     */
    public static WardshipManagerInterface getWardshipManager() {
        BaseLiveContext livectx = getLiveContext();
        if (livectx == null){
            LogHelper.i("liveContext null");
            return null;
        }
        return livectx.initWardshipManager(StbApp.sApp);
    }

    /**
     * Marks cached history stale when API caching is on, then posts the dirty event on the UI
     * thread.
     */
    public static void notifyHistoryListDirty() {
        if (BusinessConfig.sEnableAPICache) {
            HomedCacheManager.sMe.updateHistoryPolicyTime();
        }
        OttoUtils.postOnUiThread(new OttoEventHistoryDirty());
    }

    public static String processParams(String intent, Object p, Map<String, Object> ext)
    {
        if (intent.indexOf(';') == -1) return intent;
        StringBuilder sb = new StringBuilder();
        String[] split = intent.split(";");
        for (String item : split)
        {
            int idx = item.lastIndexOf('$');
            if (idx == -1)
            {
                sb.append(item);
                continue;
            }
            sb.append(item, 0, idx);
            int end = item.indexOf('.', idx);
            if (end != -1)
            {
                Object obj = p;
                String key = null;
                if (end - idx > 1)
                {
                    if (ext != null) {
                        key = item.substring(idx + 1, end);
                        obj = ext.get(key);
                    }
                }

                if (obj != null)
                {
                    String fieldname = item.substring(end + 1);
                    Object fieldval = SysUtils.readObjectValue(obj, obj.getClass(), fieldname, LocalIntentUtils.evaluator);
                    if (fieldval != null)
                    {
                        sb.append(Uri.encode(fieldval.toString()));
                    }
                }
                else if ("FUNC".equals(key))
                {
                    // func
                    Object val = LocalIntentUtils.evalFunc(StbApp.sApp, Uri.parse("func://" + item.substring(end + 1)), p, ext);
                    if (val != null)
                    {
                        sb.append(Uri.encode(val.toString()));
                    }
                }
                else if ("SYS".equals(key))
                {
                    // sys
                    String val = SysUtils.getSystemProperty(item.substring(end + 1), null);
                    if (val != null)
                    {
                        sb.append(Uri.encode(val));
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * The current activity's simple class name is matched first; any other activity, or none,
     * falls back to the host page id, mapped to a code and then to a name. Returns null when
     * neither is recognized.
     */
    public static String getCurrentPageName() {
        String pageName = null;
        Activity activity = StbApp.sApp.getCurrentActivity();
        Log.d(TAG, "getCurrentPageName currentActivity = " + activity);
        if (activity != null) {
            String className = activity.getClass().getSimpleName();
            switch (className) {
                case "MainActivity":
                    pageName = "portal页";
                    break;
                case "SearchActivity":
                    pageName = "搜索页";
                    break;
                case "MainListActivity":
                    pageName = "回看列表";
                    break;
                case "RankListActivity":
                    pageName = "排行榜";
                    break;
                case "UserActivity":
                    pageName = "个人中心";
                    break;
            }
            if (!TextUtils.isEmpty(pageName)) return pageName;
        }
        String id = HostActivity.getCurrentId();
        Log.d(TAG, "getCurrentPageName id = " + id);
        if (id != null) {
            switch (id) {
                case "btv_list":
                    id = "1";
                    break;
                case "rank_list":
                    id = "3";
                    break;
                case "search":
                    id = "4";
                    break;
                case "user_center":
                    id = "5";
                    break;
                case "home":
                    id = "0";
                    break;
                default:
                    id = "-1";
                    break;
            }
            switch (id) {
                case "0":
                    pageName = "portal页";
                    break;
                case "1":
                    pageName = "回看列表";
                    break;
                case "3":
                    pageName = "排行榜";
                    break;
                case "4":
                    pageName = "搜索页";
                    break;
                case "5":
                    pageName = "个人中心";
                    break;
            }
        }
        return pageName;
    }

    /**
     * Looks up a route by the most specific key first: "type@content_type", "type@providerid",
     * providerid, content_type, then "type_" plus type; for type 2, content type 5 and provider
     * "p" that is "2@5", "2@p", "p", "5", "type_2". The first match has its placeholders filled
     * and is run, and its result decides whether launch stops. Failures are logged and return
     * false.
     */
    public static boolean handleContentRouteConfig(Context ctx, Program p) {
        Log.d(TAG, "handleContentRouteConfig name = " + p.name + ", content_type=" + p.content_type + ", providerid=" + p.providerid);
        if (BusinessConfig.sContentRouteConfig != null) {
            String intentStr = BusinessConfig.sContentRouteConfig.get(p.type + "@" + p.content_type);
            if (intentStr == null)
                intentStr = BusinessConfig.sContentRouteConfig.get(p.type + "@" + p.providerid);
            if (intentStr == null)
                intentStr = BusinessConfig.sContentRouteConfig.get(p.providerid);
            if (intentStr == null)
                intentStr = BusinessConfig.sContentRouteConfig.get(String.valueOf(p.content_type));
            if (intentStr == null)
                intentStr = BusinessConfig.sContentRouteConfig.get("type_" + p.type);
            Log.d(TAG, "handleContentRouteConfig url = " + intentStr);
            if (!TextUtils.isEmpty(intentStr)) {
                try {
                    String nUrl = extractDynamicParams(p, intentStr);
                    boolean func = LocalIntentUtils.runIntentUri(ctx, Uri.parse(nUrl), p, LocalIntentUtils.getExtTargets(ctx));
                    Log.d(TAG, "handleContentRouteConfig runIntent = " + func + ";nUrl = " + nUrl);
                    return func;
                } catch (Exception e) {
                    Log.w(TAG, "failed to launch " + intentStr, e);
                }
            }
        }
        return false;
    }
}
