package com.melsadex.join.homed.operator.usb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.Base64;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.StringUtils;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.operator.ArtMessageChannel;
import com.melsadex.join.homed.operator.UserUtils;
import com.melsadex.join.homed.operator.log.LogReporter;
import com.melsadex.join.homed.stb.BuildConfig;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.input.TreeInputManager;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedDataSourceManager;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Instance work goes through the singleton sMe; the constructor is private, so this class creates
 * no other instance.
 */
public class DongleUpgradeApi {
    static final String TAG = DongleUpgradeApi.class.getSimpleName();
    /**
     * Mutable and copied from CloudApi at class load; methods that concatenate it at call time
     * pick up a later reassignment, but HOST_TODO and every endpoint built on HOST_TODO keep the
     * value seen during static initialization.
     */
    public static String HOST_CLOUD_SECURE = CloudApi.HOST_CLOUD_SECURE;
    private final static String HOST_TODO = HOST_CLOUD_SECURE + "/s/todolist";
    public final static String ACT_ISTICK_TODO = "get_istick_todo_list";
    public final static String ACT_IDONGLE_TODO = "get_idongle_todo_list";
    public final static String OP_UPDATE_COMPONENT = "update_app_component";
    public final static String OP_UPDATE_APK = "update_public_apk";
    public final static String OP_UPDATE_ROM = "update_rom";
    public final static String OP_UPDATE_PARTITION = "update_partition";
    public final static String OP_UPDATE_SHELL_APK = "update_shell_apk";
    public final static String OP_WRITE_SN = "write_sn";
    public final static String OP_UPLOAD_INFO = "report_tv_info";
    public final static String OP_USB_CAM_UPGRADE = "update_firmware";
    public static final String OP_SET_BLE_PERIPH = "set_ble_periph_enabled";
    public static final String OP_SET_VIDEO_STRATEGY = "settings_videostrategy";
    public final static String OP_WHOLE_UPDATE_START = "whole_update_start";
    public final static String OP_WHOLE_UPDATE_END = "whole_update_end";
    public final static String OP_AUTH_DEVICE = "obtain_auth_device";
    public final static String OP_BIND_KEEPER = "bind_keeper";
    public final static String OP_REDIRECT = "redirect";
    public final static String OP_TEST_HID = "test_hid_and_report";
    public static final String RELOAD_USER = "user";
    public static final String RELOAD_NOW = "now";
    /**
     * Matches versions shaped as major.minor.patch-suffix, e.g. "1.4.12-beta" gives groups 1, 4,
     * 12 and "beta"; compareVer relies on these four groups.
     */
    private final static Pattern VER_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)-(.+)");

    /**
     * Keys into the system SharedPreferences: getTvId fills the app id and key, deviceAuth and
     * loadDongleAuthData fill the auth keys, clearAuthInfo removes most auth keys, and syncAppKV
     * copies several into the KVStore under the same names.
     */
    public static final String SP_KEY_APP_ID = "ipanel.app.id";
    public static final String SP_KEY_APP_KEY = "ipanel.app.key";
    public static final String SP_KEY_ACCESS_TOKEN = "ipanel.auth.access_token";
    public static final String SP_KEY_REFRESH_TOKEN = "ipanel.auth.refresh_token";
    public static final String SP_KEY_TOKEN_EXPIRE = "ipanel.auth.token_expire";
    public static final String SP_KEY_OID = "ipanel.auth.oid";
    public static final String SP_KEY_CA_ID = "ipanel.auth.caid";
    public static final String SP_KEY_AUTH_INFO = "ipanel.auth.info";
    public static final String SP_KEY_AUTH_TYPE = "ipanel.auth.type";
    /**
     * Set on the shared helper only in getTvId, before posting a raw JSON string; it stays set for
     * the calls that follow.
     */
    public static final String CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * KVStore key names written by syncAppKV; USER_OPERATOR and USER_AREA are instead the
     * preference keys that setOperator writes and hasUserOperator and hasUserAddress read.
     */
    public final static String KEY_USER_OPERATOR_ID = "ipanel.user.uuid";
    public final static String KEY_OPERATOR_ID = "ipanel.operator.uuid";
    public final static String USER_OPERATOR = "user.operator";
    public final static String KEY_TV_ID = "ipanel.tv.id";
    public final static String KEY_USER_AREA = "ipanel.user.area";
    public final static String USER_AREA = "user.area";

    /**
     * Names of Java system properties: MINI_RELEASE is sent as mini_release_id in requests,
     * MINI_OPERATOR is copied into the KVStore as the operator id.
     */
    public final static String MINI_RELEASE = "mini.release";
    public final static String MINI_OPERATOR = "mini.operator";

    /**
     * Created during static initialization; field initializers run before the constructor body, so
     * the constructor already sees a ready serviceHelper.
     */
    public static DongleUpgradeApi sMe = new DongleUpgradeApi();
    /**
     * Shared by every request method; each one overwrites its serializer type and root URL before
     * calling, and settings made by one call, such as the content type from getTvId, remain for
     * the next.
     */
    public ServiceHelper serviceHelper = ServiceHelper.createOneHelper();
    /**
     * The code-entry dialog currently tracked, or null; maybeInputVcode uses it to avoid stacking
     * dialogs, and its dismiss listener clears it.
     */
    private Dialog inputVcodeDlg;

    /**
     * True when the operator UUID at index 0, the value requests send as build_operator_uuid,
     * starts with eight zero characters; false when that UUID is null.
     */
    public static boolean isStoreVersion() {
        String operator = CloudApi.getOperatorUUID(0);
        return operator != null && operator.startsWith("00000000");
    }

    /**
     * True once a non-empty operator UUID is stored under USER_OPERATOR, which setOperator writes
     * before and after its network call.
     */
    public static boolean hasUserOperator() {
        return !TextUtils.isEmpty(SysUtils.getSysSpProp(USER_OPERATOR));
    }

    public static boolean hasUserAddress() {
        return !TextUtils.isEmpty(SysUtils.getSysSpProp(USER_AREA));
    }

    static {
        // Runs when the class is initialized, so TreeInputManager gets its host as soon as any
        // member here is first touched; calling setupApiHosts again re-derives it from the current
        // HOST_CLOUD_SECURE.
        setupApiHosts();
    }

    public static void setupApiHosts() {
        TreeInputManager.apiHost = HOST_CLOUD_SECURE + "/s/treeinput";
    }

    public static String apiIStick() {
        return HOST_TODO + "/istick/v2";
    }

    public static String apiDongle() {
        return HOST_TODO + "/idongle/v2";
    }

    public static String apiTVMiddleware() {
        return HOST_TODO + "/tvmiddleware/v1";
    }

    public static String apiApkFatList() {
        return HOST_TODO + "/istick/v1/getapkfatlist";
    }

    public static String apiRomList() {
        return HOST_TODO + "/idongle/v1/getidongleromlist";
    }

    public static String apiIStickRomList() {
        return HOST_TODO + "/istick/v2/getistickromlist";
    }

    public static String apiUsbCAList() {
        return HOST_TODO + "/idongle/getdonglecaromlist";
    }

    public static String apiUsbCam() {
        return HOST_TODO + "/usbcam/v1";
    }

    public static String apiReportHid() {
        return HOST_TODO + "/tvmiddleware/v1/reporttvkeyhid";
    }

    public static String apiGetTvId() {
        return HOST_TODO + "/tvmiddleware/v1/gettvid";
    }

    public static String apiChannelList() {
        return HOST_CLOUD_SECURE + "/channeldata/channellist";
    }

    public static String apiSetOperator() {
        return HOST_TODO + "/tvmiddleware/setappoperator";
    }

    public static String apiHostAdapting() {
        return HOST_TODO + "/tvmiddleware/hostadapting";
    }

    public static String apiHomedBoss() {
        return HOST_CLOUD_SECURE + "/s/homed/boss";
    }

    public static String apiAccount() {
        return HOST_CLOUD_SECURE + "/s/account";
    }

    public static String apiLogger() {
        return HOST_CLOUD_SECURE + "/s/logger";
    }

    public static class TodoRequest {
        public String action = ACT_ISTICK_TODO;
        public AgentDevice agent_device = new AgentDevice();
        public String upload_data;
    }

    public static class UsbCamTodoRequest {
        public String action = "get_usbcam_todo_list";
        public String tv_id = getDeviceId();
        public String operator_uuid = CloudApi.getOperatorUUID(1);
        public String build_operator_uuid = CloudApi.getOperatorUUID(0);
        public String firmware_version;
    }

    /**
     * Collects each BuildConfig field whose name starts with "U_" into a name-to-text map through
     * reflection, reading static values with f.get(null). It returns null rather than an empty map
     * when no such field exists, so build_config in a request may be null; fields that throw
     * IllegalAccessException are left out.
     */
    public static Map<String, String> getTodoBuildConfig() {
        Map<String, String> map = null;
        for (Field f : BuildConfig.class.getDeclaredFields()) {
            String name = f.getName();
            if (name != null && name.startsWith("U_")) {
                if (map == null) {
                    map = new HashMap<>();
                }
                try {
                    // String.valueOf turns a null value into the text "null" and numbers or
                    // booleans into their text, so a boolean field holding true is stored as
                    // "true".
                    map.put(name, String.valueOf(f.get(null)));
                } catch (IllegalAccessException e) {
                    // inaccessible fields are skipped
                }
            }
        }
        return map;
    }

    public static class AgentDevice {
        public String device_type = "tv";
        public String device_id = getDeviceId();
        public String operator_uuid = CloudApi.getOperatorUUID(1);
        public String build_operator_uuid = CloudApi.getOperatorUUID(0);
        public String app_id = SysUtils.getSysSpProp(SP_KEY_APP_ID);
        public Map<String, String> build_config = getTodoBuildConfig();
    }

    /**
     * Body for checkTvTodo; most fields are filled at construction, while the keywords field,
     * app_component, device_labels and tx_state are set by checkTvTodo just before sending.
     */
    public static class TVTodoRequest {
        public String action = "get_tvmiddleware_todo_list";
        public String tv_id = getDeviceId();
        public String app_id = SysUtils.getSysSpProp(SP_KEY_APP_ID);
        public String oid = getAuthOID();
        public String caid = getAuthCAID();
        public String omac = SysUtils.getSysSpProp("ipanel.auth.omac");
        public String target = "smarttv2ProxyAp_jscn";
        public String versionCode = "20000";
        public String versionName = "2.0.0-20250829150409";
        public String ipanel_keywords;
        public String operator_uuid = CloudApi.getOperatorUUID(1);
        public String build_operator_uuid = CloudApi.getOperatorUUID(0);
        public String mini_release_id = System.getProperty(MINI_RELEASE);
        public String public_release_id = "a19151f893134a2fb614586a31ce28a0";
        /**
         * Whole seconds since the app recorded its start, truncated by integer division: 125900 ms
         * elapsed gives 125.
         */
        public long run_duration = (SystemClock.elapsedRealtime() - StbApp.appStartElapsedTime) / 1000;
        public List<String> device_labels;
        public Map<String, String> app_component;
        public TodoState tx_state;
        public Map<String, String> build_config = getTodoBuildConfig();

        /**
         * Falls back to an empty string when no district code is stored, so this field is not
         * null.
         */
        public String areacode = SysUtils.getSysSpProp("homed_district_code", "");
    }

    /**
     * Body for checkTvAdaptingTodo; config_release_id carries the version of the cloud config
     * currently held, and that method's worker stores any new config through
     * CloudApi.setCloudConfig.
     */
    public static class TVAdaptingRequest {
        public String action = "get_host_adapting_todo_list";
        public String config_release_id = CloudApi.getCloudConfigVersion();
        public String tv_id = getDeviceId();
        public String app_id = SysUtils.getSysSpProp(SP_KEY_APP_ID);
        public String operator_uuid = CloudApi.getOperatorUUID(1);
        public String build_operator_uuid = CloudApi.getOperatorUUID(0);
        public String mini_release_id = System.getProperty(MINI_RELEASE);
        public String public_release_id = "a19151f893134a2fb614586a31ce28a0";
        public Map<String, String> build_config = getTodoBuildConfig();
    }

    public static class TodoResp {
        /**
         * Accepts either "error_code" or "code" from the JSON into one field; deviceAuth checks it
         * for 21001.
         */
        @SerializedName(value = "error_code", alternate = {"code"})
        public int error_code;
        public String message;
        public String reply;
        public String txid;
        public Object result;

        /**
         * Success depends only on reply equalling "ok" ignoring case; error_code is not consulted,
         * so "OK" with a non-zero code still counts as success.
         */
        public boolean isSuccess() {
            return "ok".equalsIgnoreCase(reply);
        }
    }

    public static String getDeviceId() {
        return SysUtils.getDeviceId();
    }

    /**
     * Orders two version strings: equal strings or two nulls give 0, a single null defers to
     * StringUtils.compare, two strings matching VER_PATTERN compare the three numbers numerically
     * and then the suffix as text, and anything else compares the whole strings as text. Example:
     * "1.10.0-a" against "1.9.0-a" compares 10 with 9 and returns 1, where a plain text comparison
     * would sort "1.10" first.
     */
    public static int compareVer(String v0, String v1) {
        if (TextUtils.equals(v0, v1)) {
            return 0;
        }
        if (v0 == null || v1 == null) {
            return StringUtils.compare(v0, v1);
        }
        Matcher m0 = VER_PATTERN.matcher(v0);
        Matcher m1 = VER_PATTERN.matcher(v1);
        // Both strings must match; if only one does, the whole strings are compared as text. A
        // numeric part too large for an int makes Integer.parseInt throw NumberFormatException,
        // which is not caught here.
        if (m0.matches() && m1.matches()) {
            int ret;
            ret = compare(Integer.parseInt(m0.group(1)), Integer.parseInt(m1.group(1)));
            if (ret != 0) return ret;
            ret = compare(Integer.parseInt(m0.group(2)), Integer.parseInt(m1.group(2)));
            if (ret != 0) return ret;
            ret = compare(Integer.parseInt(m0.group(3)), Integer.parseInt(m1.group(3)));
            if (ret != 0) return ret;
            return StringUtils.compare(m0.group(4), m1.group(4));
        }
        return StringUtils.compare(v0, v1);
    }

    /**
     * Returns only -1, 0 or 1 and avoids subtraction, so extreme values cannot overflow;
     * compare(3, 7) is -1.
     */
    public static int compare(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /**
     * allowTransform is switched off once here for the shared helper; no method in this class sets
     * it again.
     */
    private DongleUpgradeApi() {
        serviceHelper.allowTransform = false;
    }

    public static class TodoEntry {
        public String todo;
        public String mode;
        public String pack_id;
        public String release_id;
        public String public_release_id;
        public String note;
        public String toast;
        public String version;
        public String url;
        public String reload_plan;
        public String digest;
        public String digest_algo;
        public String md5;
        public String qrcode;
        public String sn;
        public String config_data;
        public List<Map<String, Object>> ble_periph;

        public String partition_id;
        public int versionCode;
        public String versionName;
        public String deploy_domain_name;
        public String other_component_mode;
        public String version_note;
        public String file;
        public String check;
        public String datatype;
        public String rom_image;
        public String partition_image;
        public String partition_version;
        public String id;
        public String report_url;
        public int strategy;
        public int expired;

        /**
         * Prefers digest and falls back to the md5 field, which may itself be null.
         */
        public String getDigest() {
            if (!TextUtils.isEmpty(digest)) return digest;
            return md5;
        }

        /**
         * Defaults to "MD5" when no algorithm is given, matching getDigest's fallback to the md5
         * field.
         */
        public String getDigestAlgo() {
            if (!TextUtils.isEmpty(digest_algo)) return digest_algo;
            return "MD5";
        }
    }

    public interface TodoWorker {
        public void processTodos(TodoContext todoContext, TodoEntry[] todos);
    }

    /**
     * A non-static inner class so redirect can reach the enclosing serviceHelper; one context
     * follows a request across redirects and keeps the raw reply, transaction id, error code and
     * redirect count.
     */
    public class TodoContext {
        public Object request;
        public TodoResp rawResp;
        public TodoWorker worker;
        /**
         * Number of redirects already followed for this request; it is never reset.
         */
        public int redirect;
        public String txId;
        /**
         * Stays 0 unless getTodoHandler records a failure: 1 when the call itself failed, 2 when
         * it completed without an "ok" reply.
         */
        public int error;

        public TodoContext(Object request, TodoWorker worker) {
            this.request = request;
            this.worker = worker;
        }

        /**
         * Re-sends the same request object to a new root URL with this same context, so the same
         * worker handles the redirected reply. The limit is checked before incrementing, so calls
         * proceed while redirect is 0 through 5: six redirects are followed and the seventh is
         * only logged.
         */
        public void redirect(String url) {
            if (redirect > 5) {
                Log.d(TAG, "too many redirects redirect = " + redirect + ", url=" + url);
                return;
            }
            redirect++;
            serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            serviceHelper.setRootUrl(url);
            serviceHelper.callServiceAsync(StbApp.sApp, request, TodoResp.class, getTodoHandler(this));
        }
    }

    public void checkUpgrade(String iStickInfo, TodoWorker worker) {
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        serviceHelper.setRootUrl(apiDongle());
        TodoRequest request = new TodoRequest();
        request.action = ACT_IDONGLE_TODO;
        request.upload_data = iStickInfo;
        serviceHelper.callServiceAsync(StbApp.sApp, request, TodoResp.class, getTodoHandler(new TodoContext(request, worker)));
    }

    public void checkRcUpgrade(String iStickInfo, TodoWorker worker) {
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        serviceHelper.setRootUrl(apiIStick());
        TodoRequest request = new TodoRequest();
        request.upload_data = iStickInfo;
        serviceHelper.callServiceAsync(StbApp.sApp, request, TodoResp.class, getTodoHandler(new TodoContext(request, worker)));
    }

    public void checkUsbCamTodo(String version, TodoWorker worker) {
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        serviceHelper.setRootUrl(apiUsbCam());
        UsbCamTodoRequest request = new UsbCamTodoRequest();
        request.firmware_version = version;
        serviceHelper.callServiceAsync(StbApp.sApp, request, TodoResp.class, getTodoHandler(new TodoContext(request, worker)));
    }

    public ServiceHelper.ResponseHandlerT<TodoResp> getTodoHandler(final TodoContext todoContext) {
        return (success, result) -> {
            if (result != null) {
                String msg = "TodoResp = " + HomedDataManager.gson.toJson(result);
                Log.d(TAG, msg);
                OttoUtils.postOnUiThread(new DongleProtocol.OttoDongleDebugMsg(msg));
            }
            // Stored even when null, so a worker can inspect the raw reply in every outcome.
            todoContext.rawResp = result;
            if (result != null && result.isSuccess()) {
                try {
                    TodoEntry[] todos = new TodoEntry[0];
                    if (result.result instanceof List) {
                        todos = HomedDataManager.gson.fromJson(HomedDataManager.gson.toJson(result.result), TodoEntry[].class);
                    }
                    todoContext.txId = result.txid;
                    todoContext.worker.processTodos(todoContext, todos);
                    return;
                } catch (Exception e) {
                    // A conversion error or an exception thrown by the worker is logged and falls
                    // through to the null call below, with error left at its previous value.
                    Log.w(TAG, e);
                }
            } else {
                // success true with a missing or non-"ok" reply gives 2; success false gives 1.
                todoContext.error = success ? 2 : 1;
            }
            // Reached on failure and after a caught exception; the worker then gets null instead
            // of an array.
            todoContext.worker.processTodos(todoContext, null);
        };
    }

    /**
     * Reads the release description of the currently loaded patch. The system property
     * app.patch.result is split at its first "@" and the part before it names a folder under
     * files/app_patch, e.g. "v7@ok" leads to app_patch/v7/release_loading.json. Returns null when
     * the property is missing, has no "@", or that file does not exist.
     */
    public static String getCurrentVersionInfo() {
        File folder = new File(StbApp.sApp.getFilesDir(), "app_patch");
        String result = System.getProperty("app.patch.result");
        if (result != null) {
            int idx = result.indexOf("@");
            if (idx != -1) {
                String ver = result.substring(0, idx);
                File file = new File(folder, ver + "/release_loading.json");
                if (file.exists()) {
                    Log.d(TAG, "getCurrentVersionInfo from " + file.getAbsolutePath());
                    return IOUtils.loadFileText(file.getAbsolutePath(), "UTF-8");
                }
            }
        }
        return null;
    }

    /**
     * Queries the host-adapting endpoint with its own worker: update_adapting_config entries carry
     * base64 JSON that is decoded and stored with its release id, and redirect entries re-send the
     * request through the context. Entries are handled in order, so a redirect does not stop later
     * entries.
     */
    public void checkTvAdaptingTodo() {
        TVAdaptingRequest request = new TVAdaptingRequest();
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        serviceHelper.setRootUrl(apiHostAdapting());
        serviceHelper.callServiceAsync(StbApp.sApp, request, TodoResp.class, getTodoHandler(new TodoContext(request, (todoContext, todos) -> {
            try {
                if (todos != null && todos.length > 0) {
                    for (TodoEntry entry : todos) {
                        if ("update_adapting_config".equals(entry.todo)) {
                            // new String(byte[]) decodes with the platform default charset.
                            String json = new String(Base64.decodeBase64(entry.config_data));
                            Log.d(TAG, "checkTvAdaptingTodo config ver = " + entry.release_id + ", json = " + json);
                            CloudApi.setCloudConfig(entry.release_id, json);
                        } else if (OP_REDIRECT.equals(entry.todo)) {
                            Log.d(TAG, "checkTvAdaptingTodo redirect url = " + entry.url);
                            if (!TextUtils.isEmpty(entry.url)) {
                                // Each redirect increments this context's counter, so a chain of
                                // redirects is cut off after six.
                                todoContext.redirect(entry.url);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The try wraps the whole loop, so one failing entry, such as bad base64 or
                // config, is logged and the entries after it are skipped.
                Log.w(TAG, "checkTvAdaptingTodo error ", e);
            }
        })));
    }

    public void checkTvTodo(TodoWorker worker) {
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        serviceHelper.setRootUrl(apiTVMiddleware());
        TVTodoRequest request = new TVTodoRequest();
        request.ipanel_keywords = CloudApi.getIpanelKeywords(StbApp.sApp);

        // Each top-level key of release_loading.json holding an object becomes an app_component
        // entry mapped to its "id", e.g. {"player":{"id":"p1"}} gives player to p1; non-object
        // values are skipped and a missing id becomes "" through optString.
        String json = getCurrentVersionInfo();
        Log.d(TAG, "checkTvTodo json=" + json);
        if (json != null) {
            try {
                JSONObject jobj = new JSONObject(json);
                request.app_component = new HashMap<>();
                Iterator<String> it = jobj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    JSONObject item = jobj.optJSONObject(key);
                    if (item != null) {
                        request.app_component.put(key, item.optString("id"));
                    }
                }
            } catch (Exception e) {
                // If the JSON text itself fails to parse, app_component stays null and the request
                // is still sent without it.
                Log.w(TAG, "checkTvTodo app component exception", e);
            }
        }
        request.device_labels = DongleManager.sMe.getDeviceList();
        request.tx_state = DongleManager.sMe.lastTodoState;
        serviceHelper.callServiceAsync(StbApp.sApp, request, TodoResp.class, getTodoHandler(new TodoContext(request, worker)));
        checkTvAdaptingTodo();
    }

    /**
     * Registers the device: posts the base info JSON from InfoCollectManager and, on an "ok" map
     * reply, stores app id and key, saves the returned tv id as the device id, syncs the KVStore,
     * logs in and refreshes the log configuration. complete runs after any reply, successful or
     * not, and also when building the request throws.
     */
    public void getTvId(Runnable complete) {
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        serviceHelper.setRootUrl(apiGetTvId());
        try {
            final JSONObject sys = InfoCollectManager.get(StbApp.sApp).getBaseInfo();
            String json = sys.toString();
            Log.d(TAG, "getTvId sys json = " + json);
            // This is the only method here that sets the content type on the shared helper.
            serviceHelper.setContentType(CONTENT_TYPE);
            serviceHelper.callServiceAsync(StbApp.sApp, json, TodoResp.class, new ServiceHelper.ResponseHandlerT<TodoResp>() {
                @Override
                public void onResponse(boolean success, TodoResp result) {
                    if (result != null && result.isSuccess() && result.result instanceof Map) {
                        String tvid = (String) ((Map) result.result).get("tv_id");
                        String app_id = (String) ((Map) result.result).get("app_id");
                        String app_key = (String) ((Map) result.result).get("app_key");
                        Log.d(TAG, "getTvId tvid=" + tvid + ", app_id=" + app_id + ", app_key=" + app_key);
                        // apply writes to disk asynchronously but updates the in-memory
                        // preferences at once, so syncAppKV below already reads the new app id and
                        // key.
                        SysUtils.getSysSp(StbApp.sApp).edit()
                                .putString(SP_KEY_APP_ID, app_id)
                                .putString(SP_KEY_APP_KEY, app_key)
                                .apply();
                        SysUtils.saveDeviceId(StbApp.sApp, tvid);
                        syncAppKV();
                        CloudApi.homedLogin();
                        LogReporter.updateLogConfig();
                    }
                    if (complete != null) {
                        complete.run();
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "failed to get sys info ", e);
            if (complete != null) {
                complete.run();
            }
        }
    }

    /**
     * Same as the three-argument form with no code, as used for the first, dialog-free attempt.
     */
    public void deviceAuth(Runnable complete, JSONObject info) {
        deviceAuth(null, complete, info);
    }

    /**
     * Authenticates the device with the operator backend. It first tries loadDongleAuthData; when
     * that restores auth from the dongle it has already run complete, so this method only posts a
     * message and returns. Otherwise it builds a JSON request with operator ids, app id, auth
     * type, an optional device oid and omac, and the caller's info, posts it and handles the
     * reply. complete runs once the reply is handled, except on error 21001, where it is handed to
     * the code dialog.
     */
    public void deviceAuth(String vcode, Runnable complete, JSONObject info) {
        if (loadDongleAuthData(complete, info)) {
            Log.i(TAG, "deviceAuth failed to loadDongleAuthData");
            OttoUtils.postOnUiThread(new DongleManager.OttoDongleMessage(0, "failed to loadDongleAuthData"));
            return;
        }
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        serviceHelper.setRootUrl(apiHomedBoss());
        try {
            final JSONObject root = new JSONObject();
            root.put("Action", OP_AUTH_DEVICE);
            root.put("operator_id", CloudApi.getOperatorUUID(1));
            root.put("base_uuid", CloudApi.getOperatorUUID(0));
            root.put("appid", SysUtils.getSysSp(StbApp.sApp).getString(SP_KEY_APP_ID, ""));
            // With login device id 4, auth_type becomes 2 only while the dongle is open; in all
            // other cases the configured id is sent as it is.
            if (BusinessConfig.sLoginDeviceId == 4 && DongleManager.sMe != null && DongleManager.sMe.protocol.isOpened()) {
                // login device 4 with an opened dongle authenticates as type 2
                root.put("auth_type", 2);
            } else {
                root.put("auth_type", BusinessConfig.sLoginDeviceId);
            }
            // info is modified in place; the same object is later stored as auth info and passed
            // on to any retry from the code dialog.
            info.put("tvid", SysUtils.getDeviceId());
            if (vcode != null) {
                info.put("vcode", vcode);
            }
            // device_oid is chosen by precedence, each later source overwriting: the stored OID,
            // then an oid from the open dongle's user data, then the first OID_OVERRIDE key with a
            // non-empty value in info. Example: with override "card_id,chip_id" and info holding
            // only chip_id, device_oid becomes chip_id's value.
            String oid = getAuthOID();
            if (!TextUtils.isEmpty(oid)) {
                root.put("device_oid", oid);
            }
            if (DongleManager.sMe != null && DongleManager.sMe.protocol.isOpened() && DongleManager.sMe.protocol.usr2Map != null) {
                Map<String, String> map = DongleManager.sMe.protocol.usr2Map;
                oid = map.get("oid");
                String omac = map.get("omac");
                if (!TextUtils.isEmpty(oid)) {
                    root.put("device_oid", oid);
                }
                if (!TextUtils.isEmpty(omac)) {
                    root.put("device_omac", omac);
                }
            }
            root.put("info", info);
            // OID_OVERRIDE is a comma-separated list of info keys tried in order; the first
            // non-empty value wins and the loop stops.
            String override = BusinessConfig.getBuildConfig("OID_OVERRIDE");
            if (!TextUtils.isEmpty(override)) {
                for (String sec : override.split(",")) {
                    String val = info.optString(sec);
                    if (!TextUtils.isEmpty(val)) {
                        Log.d(TAG, "oid override " + override + " = " + val);
                        root.put("device_oid", val);
                        break;
                    }
                }
            }
            String json = root.toString();
            Log.d(TAG, "deviceAuth json = " + json);
            serviceHelper.callServiceAsync(StbApp.sApp, json, TodoResp.class, new ServiceHelper.ResponseHandlerT<TodoResp>() {
                @Override
                public void onResponse(boolean success, TodoResp result) {
                    // On an "ok" map reply every returned auth field is written; putString with
                    // null removes a key, so a field absent from the reply erases any earlier
                    // stored value.
                    if (result != null && result.isSuccess() && result.result instanceof Map) {
                        Map resultMap = (Map) result.result;
                        String oid = (String) resultMap.get("device_oid");
                        String omac = (String) resultMap.get("device_omac");
                        String ca_id = (String) resultMap.get("ca_id");
                        String type = (String) resultMap.get("auth_entity");
                        String devType = (String) resultMap.get("homed_device_type");
                        String domain = null, theme_url = null;
                        String reset_keys = (String) resultMap.get("reset_keys");
                        // Homed host and theme URL are taken only when DEVICE_AUTO_AUTH is "1" and
                        // the reply has a params entry; domain comes from the top level and
                        // theme_url from params. Otherwise both stay null and their keys are
                        // removed by the edit below.
                        if ("1".equals(BusinessConfig.getBuildConfig("DEVICE_AUTO_AUTH"))) {
                            if (resultMap.containsKey("params")) {
                                domain = (String) resultMap.get("domain");
                                Map pMap = (Map) resultMap.get("params");
                                if (pMap != null) {
                                    theme_url = (String) pMap.get("theme_url");
                                }
                            }
                        }
                        SysUtils.getSysSp(StbApp.sApp).edit()
                                .putString(SP_KEY_OID, oid)
                                .putString(SP_KEY_CA_ID, ca_id)
                                .putString("ipanel.auth.omac", omac)
                                .putString(SP_KEY_AUTH_TYPE, type)
                                .putString("ipanel.auth.dev_type", devType)
                                .putString(SP_KEY_AUTH_INFO, info.toString())
                                .putString("ipanel.auth.reset_keys", reset_keys)
                                .putString("ipanel.auth.homed_host", domain)
                                .putString("ipanel.auth.theme_url", theme_url)
                                .apply();
                        Log.i(TAG, "deviceAuth oid=" + oid + ", ca_id=" + ca_id + ", type=" + type + ", reset_keys = " + reset_keys);
                        Log.i(TAG, "deviceAuth domain = " + domain + ", theme_url = " + theme_url);
                        // The dongle copy is written only when a non-empty OID and auth type are
                        // now stored. It holds oid plus any non-empty omac, caid, auth_type and
                        // dev_type, info's smit_caid as auth_caid, and any pairs from "other";
                        // loadDongleAuthData later reads these same keys back.
                        if (hasAuthInfo()) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("oid", oid);
                            if (!TextUtils.isEmpty(omac)) {
                                map.put("omac", omac);
                            }
                            if (!TextUtils.isEmpty(ca_id)) {
                                map.put("caid", ca_id);
                            }
                            if (!TextUtils.isEmpty(type)) {
                                map.put("auth_type", type);
                            }
                            if (!TextUtils.isEmpty(devType)) {
                                map.put("dev_type", devType);
                            }
                            String smit_caid = info.optString("smit_caid");
                            if (!TextUtils.isEmpty(smit_caid)) {
                                map.put("auth_caid", smit_caid);
                            }
                            // Entries from "other" are merged last, so a key there replaces one
                            // set above; an "oid" in other would replace the reply's device_oid in
                            // the dongle copy.
                            if (resultMap.containsKey("other")) {
                                Map otherMap = (Map) resultMap.get("other");
                                if (otherMap != null) {
                                    map.putAll(otherMap);
                                }
                            }
                            boolean ret = DongleManager.sMe.protocol.saveUsrData(DongleProtocol.DEVICETYPE_DONGLE, false, map, data -> {
                                Log.d(TAG, "deviceAuth save to dongle result  = " + data);
                            });
                            // The boolean return and the callback's result are only logged;
                            // success is reported below either way.
                            Log.d(TAG, "deviceAuth save to dongle ret  = " + ret);
                        } else {
                            Log.d(TAG, "invalid auth info");
                        }
                        syncAppKV();
                        OttoUtils.postOnUiThread(new DongleManager.OttoDongleMessage(0, "deviceAuth succeed"));

                        // After a successful online auth, DongleManager re-checks its no-card CA
                        // state.
                        DongleManager.sMe.maybeCheckNoCardCaState();
                    } else {
                        // Any failure, including a null reply, first wipes the stored auth fields.
                        Log.d(TAG, "clear auth info");
                        clearAuthInfo();
                        if (result != null) {
                            // 21001 opens the code dialog and returns before complete runs;
                            // complete is passed along and runs after a retried authentication.
                            if (result.error_code == 21001) {
                                Log.d(TAG, "require user input serial");
                                maybeInputVcode(complete, info);
                                return;
                            } else if (!TextUtils.isEmpty(result.message)) {
                                // The shown text is looked up under StringConfig key
                                // "auth.error.<code>" with the server message as fallback, e.g.
                                // code 5 looks up auth.error.5.
                                Messager.show(StringConfig.getExtString("auth.error." + result.error_code, result.message), 3000);
                            }
                        }
                        Log.w(TAG, "deviceAuth failed " + HomedDataManager.gson.toJson(result));
                        OttoUtils.postOnUiThread(new DongleManager.OttoDongleMessage(0, "deviceAuth failed"));
                    }
                    if (complete != null) {
                        complete.run();
                    }
                }
            });
        } catch (Exception e) {
            // Any exception before the request is sent, e.g. while building the JSON, skips the
            // request but still runs complete.
            Log.w(TAG, "failed to get sys info ", e);
            if (complete != null) {
                complete.run();
            }
        }
    }

    /**
     * Restores authentication from the dongle without a network call. It returns false, leaving
     * the online path to run, when DEVICE_AUTO_AUTH is "1", when DEVICE_AUTH_OFFLINE is not "1",
     * when the dongle is closed or has no user data, when a dev type "2" record's auth_caid
     * differs from info's smit_caid, or when no oid or auth type is found. On success it stores
     * the values, syncs the KVStore, runs complete and returns true.
     */
    public boolean loadDongleAuthData(Runnable complete, JSONObject info) {
        if ("1".equals(BusinessConfig.getBuildConfig("DEVICE_AUTO_AUTH"))) {
            Log.i(TAG, "DEVICE_AUTO_AUTH disable load dongle auth data");
            return false;
        }
        if (!"1".equals(BusinessConfig.getBuildConfig("DEVICE_AUTH_OFFLINE"))) {
            Log.i(TAG, "DEVICE_AUTH_OFFLINE not set, disable load dongle auth data");
            return false;
        }
        if (DongleManager.sMe.protocol.isOpened() && DongleManager.sMe.protocol.usr2Map != null) {
            Map<String, String> map = DongleManager.sMe.protocol.usr2Map;
            String oid = map.get("oid");
            String omac = map.get("omac");
            String ca_id = map.get("caid");
            String type = map.get("auth_type");
            String devType = map.get("dev_type");
            String auth_caid = map.get("auth_caid");
            // optString gives "" for a missing key, and TextUtils.equals treats "" and null as
            // different, so a type "2" record without auth_caid is rejected when info has no
            // smit_caid as well.
            String smit_caid = info.optString("smit_caid");

            String override = BusinessConfig.getBuildConfig("OID_OVERRIDE");
            if (!TextUtils.isEmpty(override)) {
                for (String sec : override.split(",")) {
                    String val = info.optString(sec);
                    if (!TextUtils.isEmpty(val)) {
                        Log.d(TAG, "oid override " + override + " = " + val);
                        oid = val;
                        break;
                    }
                }
            }

            Log.d(TAG, "loadDongleAuthData auth_caid = " + auth_caid + ", smit_caid = " + smit_caid + ", devType=" + devType + ", oid = " + oid);
            if ("2".equals(devType)) {
                if (!TextUtils.equals(auth_caid, smit_caid)) {
                    Log.i(TAG, "loadDongleAuthData skipped invalid caid");
                    return false;
                }
            }

            // A record without auth_type takes OFFLINE_AUTH_TYPE from the build config; if that is
            // empty too, nothing is restored.
            if (TextUtils.isEmpty(type)) {
                type = BusinessConfig.getBuildConfig("OFFLINE_AUTH_TYPE");
            }

            if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(type)) {
                // Unlike the online path, homed host, theme URL and reset keys are left untouched
                // here.
                SysUtils.getSysSp(StbApp.sApp).edit()
                        .putString(SP_KEY_OID, oid)
                        .putString(SP_KEY_CA_ID, ca_id)
                        .putString("ipanel.auth.omac", omac)
                        .putString(SP_KEY_AUTH_TYPE, type)
                        .putString("ipanel.auth.dev_type", devType)
                        .putString(SP_KEY_AUTH_INFO, info.toString())
                        .apply();
                Log.d(TAG, "deviceAuth load from dongle oid=" + oid + ", ca_id=" + ca_id + ", type=" + type + ", omac = " + omac);
                syncAppKV();
                if (complete != null) {
                    complete.run();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the stored auth fields, so hasAuthInfo turns false; the omac key and the app id and
     * key are not in this list and remain. syncAppKV is not called, so the KVStore keeps previous
     * auth values until its next sync.
     */
    public void clearAuthInfo() {
        SysUtils.getSysSp(StbApp.sApp).edit()
                .remove(SP_KEY_OID)
                .remove(SP_KEY_CA_ID)
                .remove(SP_KEY_AUTH_TYPE)
                .remove(SP_KEY_AUTH_INFO)
                .remove("ipanel.auth.dev_type")
                .remove("ipanel.auth.homed_host")
                .remove("ipanel.auth.theme_url")
                .remove("ipanel.auth.reset_keys")
                .apply();
    }

    /**
     * Shows the code-entry dialog on the host activity when that is alive and has a window,
     * otherwise on the app's current activity; nothing is shown when neither exists. A dialog
     * already showing on the same activity is kept and this call returns; one showing on another
     * activity is dismissed and replaced.
     */
    private void maybeInputVcode(Runnable complete, JSONObject info) {
        Activity current = StbApp.sApp.getCurrentActivity();
        Activity host = HostActivity.getHostActivity();
        if (host != null && !host.isDestroyed() && host.getWindow() != null) {
            current = host;
        }
        String s = TAG;
        Log.d(s, "maybeInputVcode activity = " + current);
        if (current != null) {
            if (inputVcodeDlg != null && inputVcodeDlg.isShowing()) {
                Log.d(s, "maybeInputVcode skip," + inputVcodeDlg + ", is showing");
                if (inputVcodeDlg.getContext() == current) {
                    Log.d(s, "maybeInputVcode skip," + inputVcodeDlg + ", is showing");
                    return;
                } else {
                    Log.d(s, "maybeInputVcode " + inputVcodeDlg.getContext() + ", context not match " + current);
                    inputVcodeDlg.dismiss();
                    inputVcodeDlg = null;
                }
            }
            // Each submit is checked with verify; a valid code re-runs deviceAuth with it, and the
            // dialog is dismissed only after that attempt leaves a stored OID.
            Dialog dlg = UserUtils.getInputDialog(current, ThemeManager.mainTheme, StringConfig.getExtString("auth.vcode.title", "获取运营商授权号"), StringConfig.getExtString("auth.vcode.hint", "用遥控器输入验证码"), "提交", new UserUtils.InputHandler() {
                // Counts failed attempts for this dialog instance only; the count is logged and
                // does not limit retries.
                int errorCount = 0;
                @Override
                public boolean onSubmit(Dialog dialog, String input) {
                    Log.d(TAG, "maybeInputVcode vcode = " + input);
                    if (verify(input)) {
                        // When USB authentication is required and no dongle is open, the code is
                        // not sent and a message is shown instead.
                        if (UserUtils.isUsbAuth() && !DongleManager.sMe.isDongleOpened()) {
                            Messager.show(StringConfig.getExtString("auth.device.error", "未检测到USB端子"), 3000);
                            return true;
                        }
                        deviceAuth(input, new Runnable() {
                            @Override
                            public void run() {
                                // The caller's complete runs first, before the OID check, for each
                                // retried attempt that reaches this runnable.
                                if (complete != null) {
                                    complete.run();
                                }
                                String oid = getAuthOID();
                                Log.d(TAG, "auth end oid = " + oid);
                                if (!TextUtils.isEmpty(oid)) {
                                    Log.d(TAG, "auth success restart home to trigger portal load timeout");

                                    // After success the real home activity is started in a new
                                    // task, and only then is the dialog dismissed.
                                    Intent intent = EntryRouter.getRealHome();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    StbApp.sApp.startActivity(intent);

                                    dialog.dismiss();
                                } else {
                                    errorCount++;
                                    Log.d(TAG, "deviceAuth failed errorCount = " + errorCount);
                                }
                            }
                        }, info);
                    } else {
                        Messager.show(StringConfig.getExtString("auth.vcode.error", "验证码格式错误"), 3000);
                    }
                    return true;
                }

                @Override
                public void onCancel() {

                }
            });
            dlg.show();
            // Clears inputVcodeDlg only when the dismissed dialog is the tracked one, so
            // dismissing a replaced dialog does not clear its successor.
            dlg.setOnDismissListener(dialog -> {
                Log.d(TAG, "maybeInputVcode dismiss dialog = " + dialog + ", inputVcodeDlg = " + inputVcodeDlg);
                if (dialog == inputVcodeDlg) {
                    inputVcodeDlg = null;
                }
            });
            // Assigned after show, so the field refers to the most recently shown dialog.
            inputVcodeDlg = dlg;
            Log.d(s, "maybeInputVcode show " + dlg);
        }
    }

    /**
     * Accepts only text of at least six characters that are all digits: "123456" passes, while
     * "12345" and "12a456" fail.
     */
    private boolean verify(String input) {
        return input != null && input.length() >= 6 && TextUtils.isDigitsOnly(input);
    }

    /**
     * Fetches CA keys for the dongle and binds them. It needs ensureAuthState, then posts the
     * dongle's sspid and serial with the stored CA id and passes the returned provider and keys to
     * noCardCaBind. Each failure point posts a failure message with code 1, and a successful bind
     * re-checks the no-card CA state.
     */
    public void getCaAuthKeys() {
        if (!ensureAuthState()) {
            OttoUtils.postOnUiThread(new DongleManager.OttoDongleMessage(1, "getCaAuthKeys failed"));
            return;
        }
        try {
            final JSONObject root = new JSONObject();
            root.put("Action", "get_ca_auth_keys");
            root.put("operator_id", CloudApi.getOperatorUUID(1));
            root.put("sspid", DongleManager.sMe.protocol.dongleSspid);
            root.put("ipanel_sn", DongleManager.sMe.protocol.dongleSn);
            root.put("ca_id", SysUtils.getSysSpProp(SP_KEY_CA_ID));
            serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            serviceHelper.setRootUrl(apiHomedBoss());
            String json = root.toString();
            Log.d(TAG, "getCaAuthKeys json = " + json);
            serviceHelper.callServiceAsync(StbApp.sApp, json, TodoResp.class, (success, result) -> {
                Log.d(TAG, "getCaAuthKeys result =" + result);
                if (result != null && result.isSuccess() && result.result instanceof Map) {
                    Map resultMap = (Map) result.result;
                    String provider = (String) resultMap.get("provider");
                    String keys = (String) resultMap.get("keys");
                    String sign = (String) resultMap.get("sign");
                    Log.d(TAG, "getCaAuthKeys provider = " + provider + ", keys = " + keys);
                    boolean ret = DongleManager.sMe.protocol.noCardCaBind(provider, keys, data -> {
                        Log.d(TAG, "noCardCaBind ret = " + data);
                        OttoUtils.postOnUiThread(new DongleManager.OttoDongleMessage(1, data ? "noCardCaBind succeed" : "noCardCaBind failed"));
                        if (data) {
                            DongleManager.sMe.maybeCheckNoCardCaState();
                        }
                    });
                    // A false return posts the failure message here, separately from any message
                    // the callback posts.
                    if (!ret) {
                        OttoUtils.postOnUiThread(new DongleManager.OttoDongleMessage(1, "noCardCaBind failed"));
                    }
                } else {
                    OttoUtils.postOnUiThread(new DongleManager.OttoDongleMessage(1, "getCaAuthKeys failed"));
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "resetCaAuthKeys failed", e);
            OttoUtils.postOnUiThread(new DongleManager.OttoDongleMessage(1, "getCaAuthKeys failed"));
        }
    }

    /**
     * Asks the backend to reset the device's auth, sending the stored oid, CA id, omac and reset
     * keys with the dongle identifiers; the reply is only logged and nothing local changes.
     * Returns without a message when ensureAuthState fails.
     */
    public void resetCaAuthKeys() {
        if (!ensureAuthState()) return;
        try {
            final JSONObject root = new JSONObject();
            root.put("Action", "reset_auth_device");
            root.put("operator_id", CloudApi.getOperatorUUID(1));
            root.put("sspid", DongleManager.sMe.protocol.dongleSspid);
            root.put("ipanel_sn", DongleManager.sMe.protocol.dongleSn);
            root.put("device_oid", SysUtils.getSysSpProp(SP_KEY_OID));
            root.put("ca_id", SysUtils.getSysSpProp(SP_KEY_CA_ID));
            root.put("device_omac", SysUtils.getSysSpProp("ipanel.auth.omac"));
            root.put("reset_keys", SysUtils.getSysSpProp("ipanel.auth.reset_keys"));
            serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            serviceHelper.setRootUrl(apiHomedBoss());
            String json = root.toString();
            Log.d(TAG, "resetCaAuthKeys json = " + json);
            serviceHelper.callServiceAsync(StbApp.sApp, json, TodoResp.class, (success, result) -> {
                Log.d(TAG, "resetCaAuthKeys result =" + result);
            });
        } catch (Exception e) {
            Log.w(TAG, "resetCaAuthKeys failed", e);
        }
    }

    /**
     * True only when the dongle is open, its user data is loaded, and preferences hold both an OID
     * and an auth type.
     */
    private static boolean ensureAuthState() {
        if (DongleManager.sMe.protocol.isOpened() && DongleManager.sMe.protocol.usr2Map != null) {
            if (!hasAuthInfo()) {
                Log.d(TAG, "ensureAuthState no auth info");
                return false;
            }
        } else {
            Log.d(TAG, "ensureAuthState dongle not ready");
            return false;
        }
        return true;
    }

    /**
     * Either branch may return null when nothing is stored.
     */
    public static String getLoginID() {
        String devType = SysUtils.getSysSpProp("ipanel.auth.dev_type");
        if ("2".equals(devType)) { //CA类型获取caid进行认证
            return getAuthCAID();
        }
        return getAuthOID();
    }

    public static String getAuthOID() {
        return SysUtils.getSysSp(StbApp.sApp).getString(SP_KEY_OID, null);
    }

    public static String getAuthCAID() {
        return SysUtils.getSysSp(StbApp.sApp).getString(SP_KEY_CA_ID, null);
    }

    /**
     * Both OID and auth type must be non-empty; a stored CA id alone does not count.
     */
    public static boolean hasAuthInfo() {
        SharedPreferences sp = SysUtils.getSysSp(StbApp.sApp);
        return !TextUtils.isEmpty(sp.getString(SP_KEY_OID, null)) &&
                !TextUtils.isEmpty(sp.getString(SP_KEY_AUTH_TYPE, null));
    }


    /**
     * Mirrors preference values into the app KVStore; getTvId, deviceAuth, loadDongleAuthData and
     * setOperator call it after storing new values. The tv id is written only when a device id
     * exists; the other keys are copied even when null. The operator id comes from the
     * MINI_OPERATOR system property, not from preferences.
     */
    public static void syncAppKV() {
        KVStore kv = KVStore.defaultStore();
        if (SysUtils.hasDeviceId()) {
            kv.setAppKV(KEY_TV_ID, SysUtils.getDeviceId());
        }
        SharedPreferences sp = SysUtils.getSysSp(StbApp.sApp);
        kv.setAppKV(SP_KEY_APP_ID, sp.getString(SP_KEY_APP_ID, null));
        kv.setAppKV(SP_KEY_APP_KEY, sp.getString(SP_KEY_APP_KEY, null));
        kv.setAppKV(SP_KEY_OID, sp.getString(SP_KEY_OID, null));
        kv.setAppKV(SP_KEY_CA_ID, sp.getString(SP_KEY_CA_ID, null));
        kv.setAppKV(KEY_OPERATOR_ID, System.getProperty(MINI_OPERATOR));
        kv.setAppKV(KEY_USER_OPERATOR_ID, sp.getString(USER_OPERATOR, null));
        String areaCode = sp.getString(USER_AREA, null);
        kv.setAppKV(KEY_USER_AREA, areaCode);

        if (!TextUtils.isEmpty(areaCode)) { // notify the AppInfo art of the updated area
            String artName = "art.name@AppInfo";
            String data = "{\"action\":\"update\"}";
            ArtMessageChannel.sendMsg2Art(artName, data);
        }
    }

    /**
     * Stores the chosen operator and area locally, then reports them to the backend. The reply may
     * replace either with its own non-empty value and always rewrites service_open, host and theme
     * URL, removing those absent; this is stored even when the call failed or result is not a map.
     * Then it logs out if logged in, clears theme data when a theme URL came back, reloads
     * settings, and finishes now or after theme loading.
     */
    public void setOperator(final String address_code, final String operator_uuid) {
        SysUtils.getSysSp(StbApp.sApp).edit().putString(USER_OPERATOR, operator_uuid)
                .putString(USER_AREA, address_code)
                .apply();
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        serviceHelper.setRootUrl(apiSetOperator());
        try {
            final JSONObject root = new JSONObject();
            root.put("Action", "set_app_operator");
            root.put("operator_uuid", operator_uuid);
            root.put("base_uuid", CloudApi.getOperatorUUID(0));
            root.put("address_code", address_code);
            root.put("appid", SysUtils.getSysSpProp(SP_KEY_APP_ID));
            root.put("tvid", SysUtils.getDeviceId());

            String json = root.toString();
            Log.d(TAG, "setOperator json = " + json);
            serviceHelper.callServiceAsync(StbApp.sApp, json, TodoResp.class, (success, result) -> {
                Log.d(TAG, "setOperator resp = " + HomedDataManager.gson.toJson(result));
                // Defaults are the caller's values: a reply with address_code "" keeps the
                // caller's area, while a reply operator_uuid of "op-2" replaces the chosen one.
                String f_uuid = operator_uuid, f_address = address_code;
                String service_open = null, domain = null, theme_url = null;
                if (result != null && result.result instanceof Map) {
                    Map<String, ?> map = (Map<String, Object>) result.result;
                    String val = (String) map.get("address_code");
                    if (!TextUtils.isEmpty(val)) {
                        f_address = val;
                    }
                    val = (String) map.get("operator_uuid");
                    if (!TextUtils.isEmpty(val)) {
                        f_uuid = val;
                    }
                    service_open = (String) map.get("service_open");
                    domain = (String) map.get("domain");
                    theme_url = (String) map.get("theme_url");
                }
                SysUtils.getSysSp(StbApp.sApp).edit().putString(USER_OPERATOR, f_uuid)
                        .putString(USER_AREA, f_address)
                        .putString("operator.service_open", service_open)
                        .putString(CloudApi.KEY_OPERATOR_HOST, domain)
                        .putString(CloudApi.KEY_OPERATOR_THEME_URL, theme_url)
                        .apply();
                syncAppKV();
                boolean hasThemeUrl = !TextUtils.isEmpty(theme_url);
                Log.i(TAG, "setOperator hasThemeUrl = " + hasThemeUrl);
                if (StbApp.isLogin()) {
                    Log.i(TAG, "setOperator logout");
                    StbApp.sApp.logoutImmediately();
                }
                if (hasThemeUrl) { //仅在变更运营商存在独立主题情况下调用
                    Log.i(TAG, "setOperator clear themeData");
                    ThemeManager.clearThemeData();
                }
                // The reload argument is 1 when a theme URL was received and 0 otherwise.
                StbApp.sApp.reloadSettings(hasThemeUrl ? 1 : 0);
                int themeState = ThemeManager.sThemeLoadingState;
                Log.i(TAG, "setOperator themeState = " + themeState);
                // When ThemeManager reports state 1, completion is deferred to mOttoSetOperator,
                // which waits for a theme file update; any other state completes immediately.
                if (themeState == 1) {
                    OttoUtils.registerOnUiThread(mOttoSetOperator);
                } else {
                    afterSetOperator();
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Registered only by setOperator; it acts only on update events of type 1, then calls
     * afterSetOperator and unregisters itself, so later theme updates do not repeat it. Events of
     * other types leave it registered.
     */
    private Object mOttoSetOperator = new Object() {
        @Subscribe
        public void onThemeFileUpdate(ThemeManager.OttoThemeFileUpdate e) {
            Log.i(TAG, "mOttoSetOperator onThemeFileUpdate type = " + e.type);
            if (e.type == 1) {
                afterSetOperator();
                OttoUtils.getBus().unregister(mOttoSetOperator);
            }
        }
    };

    /**
     * Final step of setOperator: when not logged in and HomedDataManager has no host, posts a
     * channel source change; then evaluates the "on_operator_set" bean action and posts
     * OttoOperatorSetComplete.
     */
    private static void afterSetOperator() {
        String s = TAG;
        Log.i(s, "afterSetOperator");
        if (!StbApp.isLogin() && TextUtils.isEmpty(HomedDataManager.getHost())) {
            Log.d(s, "operator set, update channel ist");
            OttoUtils.postOnUiThread(new HomedDataSourceManager.OttoHomedChannelSourceChanged());
        }
        BeanFactory.sMe.evalAction("on_operator_set");
        OttoUtils.postOnUiThread(new OttoOperatorSetComplete());
    }

    /**
     * Posted on the UI thread by afterSetOperator once operator setup has finished.
     */
    public static class OttoOperatorSetComplete {
    }

    public static class TodoState {
        public String txid;
        public int total;
        public int idx;

        @Override
        public String toString() {
            return "TodoState{" +
                    "txid='" + txid + '\'' +
                    ", total=" + total +
                    ", idx=" + idx +
                    '}';
        }
    }
    /**
     * Pairs each delivered result with an index, so one callback can serve several results.
     */
    public interface Callback<T> {
        public void callback(int idx, T result);
    }
}
