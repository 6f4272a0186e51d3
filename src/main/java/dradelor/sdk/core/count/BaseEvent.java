/*
 * Base of every analytics event. The constructor fills a payload map with device, app and SDK
 * fields, subclasses add their own fields through putValue, and send hands the event to a
 * TrackTask on a background executor. Device facts that do not change, such as memory, disk,
 * screen and MAC addresses, are gathered into static fields together with the developer block on
 * first construction and reused after that. buildPayload wraps the action, the developer block and
 * the data map into one JSON string.
 */
package dradelor.sdk.core.count;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.sunrain.toolkit.utils.AppUtils;
import com.sunrain.toolkit.utils.NetworkUtils;
import com.sunrain.toolkit.utils.SDCardUtils;
import com.sunrain.toolkit.utils.thread.Executors;

import dradelor.sdk.core.internal.EsContext;
import dradelor.sdk.support.args.EsMap;
import dradelor.sdk.support.core.EsProxy;

import java.text.SimpleDateFormat;

/**
 * Description : 基础类
 */
public class BaseEvent {

    /**
     * Formats the event's creation time at second precision in the default time zone.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final int FROM_REMOTE = 0;
    public static final int FROM_OUTER = 1;
    public static final int FROM_ES_APP = 2;

    /**
     * These codes reuse numbers from the group above; for example, 2 is also FROM_ES_APP.
     */
    public static final int FROM_DLNA_PROTOCOL = 2;
    public static final int FROM_DLNA_URI = 3;
    public static final int FROM_MEDIA_SESSION = 4;
    public static final int FROM_PROXY = 5;
    public static final int FROM_WEB_SOCKET = 6;
    public static final int FROM_AIDL = 7;

    public static final int FROM_UDP = 1;

    public static final int FROM_TEST = 9999;

    /////////////////////////////
    //////// 公共属性参数 ////////
    /////////////////////////////
    public static final String TOTAL_MEM = "es_totalMemory"; // 内存
    public static final String TOTAL_DISK = "es_pflashmem"; // 存储空间
    public static final String SCREEN_W = "es_sw"; //屏幕宽度
    public static final String SCREEN_H = "es_sh"; // 屏幕高度
    public static final String MAC_ETH = "es_mac"; // MAC地址（eth）
    public static final String MAC_WIFI = "es_wifimac"; // MAC地址（wifi）
    public static final String ANDROID_VER = "es_androidVersion"; // Android版本号
    public static final String ANDROID_ID = "es_android_id";
    public static final String ACTION = "action"; // 操作类型
    public static final String BOOT_TIME = "es_bootTimes"; // 开机时间
    public static final String I_TIME = "es_itime"; // 时间
    public static final String CLIENT_TYPE = "es_clientType"; // 客户端类型
    public static final String MODEL = "es_model"; // 机型
    public static final String MANUFACTURER = "es_manufacturer"; // 厂商
    public static final String BRAND = "es_brand"; // 品牌
    public static final String NET_TYPE = "es_unet"; // 网络类型
    public static final String PID = "es_pid"; // 进程id
    public static final String APP_PKG = "es_pkg"; // host app
    public static final String APP_VER = "es_ver";
    public static final String SDK_APPID = "es_appid";
    public static final String SDK_CHANNEL = "es_chcode";
    public static final String SDK_VER = "es_sver"; // sdk版本号
    public static final String SDK_CID = "es_cid"; // sdk生成的客户端ID
    public static final String SDK_D_NUM = "es_dnum"; // 设备号
    //////////////////////////////
    /////// ES公共字段 ///////////
    public static final String ES_RPM = "es_rpm"; // 打点APP下载地址
    public static final String ES_VER = "es_esver"; // ES SDK 版本
    public static final String ES_PKG = "es_espkg"; // ES APP 包名
    public static final String ES_PAGE_NAME = "es_page_name"; // ES APP 的 url
    public static final String ES_ID = "es_esid"; // ES App ID
    public static final String ES_STATE_TIME = "es_time"; // 一段时间的间隔值
    public static final String ES_MESSAGE = "es_msg"; // 错误信息等
    public static final String ES_STATE = "es_esstate"; // 状态
    public static final String ES_NAME = "es_name"; // 插件名，so名字等

    public static final String ES_SESSION = "es_session"; // 会话ID

    public static final String ES_REFERER = "es_referer"; // referer
    public static final String ES_REFERER1 = "es_refererex1"; // referer ex1
    public static final String ES_REFERER2 = "es_refererex2";// referer ex2

    public static final String ES_ERROR_TYPE = "es_error_type";

    /**
     * Keys copied, in this order, from an ES app's exp.from map into open and close events.
     */
    public static final String[] ES_REFERER_LIST = new String[]{ES_REFERER, ES_REFERER1, ES_REFERER2};

    /////////////////////////////////////////
    ////////////// 上报同类型值 //////////////
    /////////////////////////////////////////

    /** 启动 */
    public static final String ACTION_ACTIVE = "es_active";
    /** 插件事件 */
    public static final String ACTION_PLUGIN = "es_plugin";
    /** so */
    public static final String ACTION_SO = "es_so";

    /** ES启动 */
    public static final String ACTION_ES_OPEN = "es_open";
    /** ES关闭 */
    public static final String ACTION_ES_CLOSE = "es_close";
    /** ES页面加载打开 */
    public static final String ACTION_ES_PAGE_OPEN = "es_page_open";
    /** ES页面关闭 */
    public static final String ACTION_ES_PAGE_CLOSE = "es_page_close";
    /** ES页面JS运行异常 */
    public static final String ACTION_ERROR = "es_vue_error";


    /**
     * Static device cache filled by initDeviceInfo; a value keeps its default of 0 or null when
     * its lookup fails or is skipped.
     */
    private static String wifiMac;
    private static String ethMac;
    private static long screenWidth;
    private static long screenHeight;
    private static long totalDisk;
    private static long totalMemory;

    /**
     * Shared developer block; being non-null also marks that initDeviceInfo has already run.
     */
    private static EsMap developerInfo;
    /**
     * Per-event payload; every value added through putValue is stored as a string.
     */
    private final EsMap data = new EsMap();
    private String action;

    /**
     * Time, network type, process id and identifiers are taken when the event is built, not when
     * it is sent, so a queued event reports the state at its creation.
     */
    public BaseEvent() {
        initDeviceInfo();
        data.pushObject(I_TIME, timeFormat.format(System.currentTimeMillis()));
        data.pushObject(CLIENT_TYPE, Build.MODEL);
        data.pushObject(MODEL, Build.MODEL);
        data.pushObject(ANDROID_VER, Build.VERSION.RELEASE);
        data.pushObject(MANUFACTURER, Build.MANUFACTURER);
        data.pushObject(BRAND, Build.BRAND);
        data.pushObject(NET_TYPE, NetworkUtils.getNetworkType().getName());
        data.pushObject(MAC_ETH, ethMac);
        data.pushObject(MAC_WIFI, wifiMac);
        data.pushObject(SCREEN_W, screenWidth);
        data.pushObject(SCREEN_H, screenHeight);
        data.pushObject(TOTAL_MEM, totalMemory);
        data.pushObject(TOTAL_DISK, totalDisk);
        data.pushObject(PID, android.os.Process.myPid());
        data.pushObject(APP_PKG, EsContext.get().getContext().getPackageName());
        data.pushObject(APP_VER, AppUtils.getAppVersionName());
        data.pushObject(SDK_APPID, EsContext.get().getAppId());
        data.pushObject(SDK_CHANNEL, EsContext.get().getAppChannel());
        data.pushObject(SDK_VER, EsProxy.get().getSdkVersionName());
        data.pushObject(SDK_D_NUM, EsContext.get().getDeviceId());
        data.pushObject(SDK_CID, EsContext.get().getClientId());
        // A failed Android ID lookup is swallowed, which leaves the key present but empty.
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(EsContext.get().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }
        data.pushString(ANDROID_ID, androidId);
    }

    /**
     * Sets the action after the no-arg constructor has filled the common fields; the no-arg form
     * leaves action null.
     */
    public BaseEvent(String action) {
        this();
        this.action = action;
    }


    private void initDeviceInfo() {
        // Only the first event gathers device info; later calls return here.
        if (developerInfo != null) return;
        Context context = EsContext.get().getContext();
        developerInfo = new EsMap();
        developerInfo.pushString("apikey", "YOUR_API_KEY");
        developerInfo.pushString("secretkey", "YOUR_SECRET_KEY");
        developerInfo.pushString("packagename", context.getPackageName());

        // Total memory is read only on API 16 and above, where MemoryInfo.totalMem exists; older
        // devices report 0.
        if (Build.VERSION.SDK_INT >= 16) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(outInfo);
            totalMemory = outInfo.totalMem;
        }


        // Disk and MAC lookups are wrapped separately so that a failure leaves only that value
        // unset; a failing eth lookup also skips the wifi one.
        try {
            totalDisk = SDCardUtils.getExternalTotalSize();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        try {
            ethMac = NetworkUtils.getEthMac();
            wifiMac = NetworkUtils.getWifiMac();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public String getAction() {
        return action;
    }

    /**
     * Network work runs on the shared executor; a null or empty trackUrl makes TrackTask use the
     * default tracking endpoint.
     */
    public void send(String trackUrl) {
        Executors.get().execute(new TrackTask(this, trackUrl));
    }

    /**
     * String.valueOf turns numbers into decimal text and null into the text "null".
     */
    public void putValue(String key, Object value) {
        data.pushObject(key, String.valueOf(value));
    }

    /**
     * Builds {action, developer, data} and serialises it to a JSON string; TrackTask calls this on
     * its worker thread.
     */
    public String buildPayload() {
        EsMap eventMap = new EsMap();
        eventMap.pushString(ACTION, getAction());
        eventMap.pushMap("developer", developerInfo);
        eventMap.pushMap("data", data);
        return eventMap.toJSONObject().toString();
    }

    public void sendDefault() {
        send(null);
    }
}
