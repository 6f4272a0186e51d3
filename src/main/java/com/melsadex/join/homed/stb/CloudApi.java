package com.melsadex.join.homed.stb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.cloud.model.account.LoginResp;
import com.melsadex.cloud.model.account.RoomInfo;
import com.melsadex.join.homed.operator.ArtMessageChannel;
import com.melsadex.join.homed.stb.otto.OttoVGateDeviceChange;
import com.squareup.otto.Subscribe;

import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Client side of the maker's cloud (operator, device and order services, the "/s/…" APIs): its
 * hosts (settings), the request headers, the account logged in there, the cloud configuration of
 * the device, and the state of the vGate network device as the player errors need it.
 */
public class CloudApi {
    static final String TAG = CloudApi.class.getSimpleName();

    /**
     * Settings (app or system props) that point the cloud at a host.
     */
    public static final String PROP_CLOUD_HOST = "persist.sys.ipanel.cloud_host";
    public static final String PROP_CLOUD_HOST_SECURE = "persist.sys.ipanel.cloud_host_secure";
    public static String HOST_CLOUD = SysUtils.getAppOrSysProp(PROP_CLOUD_HOST, "http://cloud.tvhost.example");
    public static String HOST_CLOUD_SECURE = SysUtils.getAppOrSysProp(PROP_CLOUD_HOST_SECURE, "https://cloud.tvhost.example");

    /**
     * App props that hold the Homed host and theme URL the cloud gives the operator.
     */
    public static final String KEY_OPERATOR_HOST = "ipanel.operator.homed_host";
    public static final String KEY_OPERATOR_THEME_URL = "ipanel.operator.theme_url";

    /**
     * The cloud account of this box, null until logged in there.
     */
    public static LoginResp loginResp;

    private static final String SP_CLOUD_CONFIG = "cloud_config";
    private static JSONObject sCloudConfig;
    private static String sCloudConfigVersion;
    /**
     * elapsedRealtime of the last time the vGate came (back) online.
     */
    static volatile long sVGateOnlineTick;

    private static final Object ottoObject = new Object() {
        @Subscribe
        public void onVGateDeviceChange(OttoVGateDeviceChange e) {
            if ("online".equalsIgnoreCase(e.netState)) {
                sVGateOnlineTick = SystemClock.elapsedRealtime();
            }
        }
    };

    static {
        OttoUtils.registerOnUiThread(ottoObject);
    }

    // ------------------------------------------------------------ APIs

    public static String apiOrder() {
        return HOST_CLOUD_SECURE + "/s/order/create";
    }

    public static String apiCart() {
        return HOST_CLOUD_SECURE + "/s/cart/operate";
    }

    public static String apiAddressBook() {
        return HOST_CLOUD_SECURE + "/s/addressbook/program_room";
    }

    public static String apiIotDataUpload() {
        return HOST_CLOUD_SECURE + "/s/iot/data/upload";
    }

    public static String apiGetPublicDeviceList(String domain) {
        return HOST_CLOUD_SECURE + "/s/iot/device/public_list?domain=" + (domain == null ? "" : domain);
    }

    public static String apiEduBind(String tvid, String id) {
        return HOST_CLOUD_SECURE + "/s/edu/bind?tvid=" + tvid + "&id=" + id;
    }

    public static String apiEduUnBind(String tvid) {
        return HOST_CLOUD_SECURE + "/s/edu/unbind?tvid=" + tvid;
    }

    /**
     * Headers of a cloud request: the device and app ids, and the account token when asked for and
     * logged in.
     */
    public static Header[] getHeaders(boolean withToken) {
        String token = withToken && loginResp != null && loginResp.result != null ? loginResp.result.access_token : null;
        String tvId = SysUtils.hasDeviceId() ? SysUtils.getDeviceId() : "";
        return new Header[]{
                new BasicHeader("Content-Type", "application/json; charset=utf-8"),
                new BasicHeader("tv-id", tvId == null ? "" : tvId),
                new BasicHeader("app-id", SysUtils.getSysSpProp("ipanel.app.id", "")),
                new BasicHeader("operator-id", String.valueOf(getOperatorUUID(1))),
                new BasicHeader("access-token", token == null ? "" : token),
        };
    }

    /**
     * Adds "a=1&amp;b=2" to ps.
     */
    public static void fillParams(RequestParams ps, String params) {
        if (TextUtils.isEmpty(params)) return;
        for (String pair : params.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                ps.put(pair.substring(0, idx), pair.substring(idx + 1));
            } else if (!pair.isEmpty()) {
                ps.put(pair, "");
            }
        }
    }

    /**
     * The operator of the box: type 1 the one the user chose (else the build's), type 0 the one
     * the build names.
     */
    public static String getOperatorUUID(int type) {
        if (type == 1) {
            String user = SysUtils.getSysSpProp("ipanel.user.uuid");
            if (!TextUtils.isEmpty(user)) return user;
        }
        String build = System.getProperty("mini.operator");
        if (TextUtils.isEmpty(build)) {
            build = SysUtils.getSysSpProp("ipanel.operator.uuid");
        }
        return build;
    }

    public static String getLoginUserId() {
        return loginResp != null && loginResp.result != null && loginResp.result.user != null ? loginResp.result.user.user_id : null;
    }

    /**
     * The room of this box in the cloud account (found by its MAC), or null.
     */
    public static RoomInfo getDeviceRoomInfo() {
        if (loginResp == null || StbApp.MAC == null) return null;
        RoomInfo room = loginResp.getRoomInfoByMAC(StbApp.MAC);
        return room != null ? room : loginResp.getRoomInfoByMAC(StbApp.MAC.replace("-", ":"));
    }

    public static boolean isAppInitComplete() {
        return StbApp.sAppInitComplete && StbApp.sApp.initStatus != 0;
    }

    /**
     * The cloud account is known: log in to Homed now.
     */
    public static void homedLogin() {
        if (StbApp.sApp != null && StbApp.sAppInitComplete) {
            StbApp.sApp.loginSliently();
        }
    }

    /**
     * What the cloud matches this box by: model, maker, app and version.
     */
    public static String getIpanelKeywords(Context ctx) {
        return Build.MANUFACTURER + "," + Build.MODEL + "," + ctx.getPackageName() + "," + BuildConfig.VERSION_CODE
                + "," + BuildConfig.FLAVOR;
    }

    // ------------------------------------------------------------ cloud configuration

    private static SharedPreferences configSp() {
        return StbApp.sApp.getSharedPreferences(SP_CLOUD_CONFIG, Context.MODE_PRIVATE);
    }

    private static synchronized JSONObject config() {
        if (sCloudConfig == null) {
            String json = configSp().getString("json", null);
            sCloudConfigVersion = configSp().getString("release_id", null);
            try {
                sCloudConfig = json != null ? new JSONObject(json) : new JSONObject();
            } catch (Exception e) {
                sCloudConfig = new JSONObject();
            }
        }
        return sCloudConfig;
    }

    public static synchronized void setCloudConfig(String releaseId, String json) {
        try {
            sCloudConfig = new JSONObject(json);
            sCloudConfigVersion = releaseId;
            configSp().edit().putString("json", json).putString("release_id", releaseId).apply();
        } catch (Exception e) {
            Log.w(TAG, "invalid cloud config " + releaseId, e);
        }
    }

    public static synchronized String getCloudConfigVersion() {
        config();
        return sCloudConfigVersion;
    }

    public static String getCloudConfig(String key) {
        JSONObject c = config();
        return c.has(key) ? c.optString(key) : null;
    }

    public static int getCloudConfig(String key, int defValue) {
        return config().optInt(key, defValue);
    }

    public static boolean getCloudConfig(String key, boolean defValue) {
        return config().optBoolean(key, defValue);
    }

    // ------------------------------------------------------------ vGate state

    /**
     * The vGate's net state as the ART container reported it ("online", "offline",
     * "network_linkup"), null without a vGate.
     */
    static String vGateNetState() {
        return ArtMessageChannel.netState;
    }

    /**
     * The vGate is online (its live streams can play).
     */
    public static boolean isVGateReady() {
        return "online".equalsIgnoreCase(vGateNetState());
    }

    /**
     * The vGate's link is up but it is not online yet.
     */
    public static boolean isVGateConnecting() {
        return "network_linkup".equalsIgnoreCase(vGateNetState());
    }

    /**
     * A play started at tick failed after the vGate came back online: it should just start again.
     */
    public static boolean isVGateReplay(long tick) {
        return tick > 0 && sVGateOnlineTick > tick;
    }

    /**
     * The message for a player error that comes from the vGate, or null when the vGate is fine.
     */
    public static String getPlayerErrorMsg(Object mp, int what, int extra, long tick) {
        if (vGateNetState() == null || isVGateReady()) {
            return null;
        }
        return getVGateErrorMsg(tick);
    }

    public static String getVGateErrorMsg(long tick) {
        if (isVGateConnecting()) {
            return StringConfig.getExtString("msg.vgate.connecting", "vGate网络连接中，请稍候(2001)");
        }
        return StringConfig.getExtString("msg.vgate.offline", "vGate网络已断开，请检查网络连接(2002)");
    }

    /**
     * A vGate error goes away by itself (the vGate comes back); a play error on a ready vGate
     * does not.
     */
    public static boolean isErrorRecoverable(Object mp, int what, int extra, long tick) {
        return isVGateConnecting() || isVGateReplay(tick) || (vGateNetState() != null && !isVGateReady());
    }

    static final Pattern CODE = Pattern.compile("[(\\[（]\\s*(-?\\d+)\\s*[)\\]）]\\s*$");

    /**
     * The code at the end of a message, "…(2002)" gives "2002"; null when there is none.
     */
    public static String extractCode(String message) {
        if (message == null) return null;
        Matcher m = CODE.matcher(message);
        return m.find() ? m.group(1) : null;
    }

    public static void printInfo(PrintWriter writer) {
        writer.println("cloud host=" + HOST_CLOUD + ", secure=" + HOST_CLOUD_SECURE);
        writer.println("operator=" + getOperatorUUID(1) + ", build operator=" + getOperatorUUID(0) + ", cloud user=" + getLoginUserId());
        writer.println("cloud config version=" + getCloudConfigVersion() + ", vGate=" + vGateNetState());
    }
}
