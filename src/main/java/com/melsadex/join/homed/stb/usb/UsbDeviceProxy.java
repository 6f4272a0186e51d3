/*
 * Each public command queues an HTTP GET to the device on one worker thread through run, which
 * joins the command name and query to HOST and has parse reject any answer whose ret is not 0. The
 * command's Result then stores what it read in the public fields of the shared sMe instance and
 * posts a DataUpdate, so the pages read those fields when the event arrives. Device status lives
 * in state and changes only through setStatus. Any exception on the way, from the request, the
 * parsing or a Result, becomes one failure event instead.
 */
package com.melsadex.join.homed.stb.usb;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.HttpUtils;

import com.google.gson.Gson;
import com.melsadex.join.homed.stb.StbApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the USB network device (vgate) that the setup wizard configures. The device answers JSON over HTTP at
 * http://vgate.lan:6767/ (the address HomedSettingsActivity reads its config from), each answer shaped as
 * {"ret":0,"ret_msg":"","result":{...}}; the command names below follow the names the wizard uses. Results reach
 * the pages as Otto events on the UI thread: DeviceState when the device's state changes, DataUpdate for each answer
 * (type -1 for a failure, with the message to show).
 */
public class UsbDeviceProxy {
    static final String TAG = UsbDeviceProxy.class.getSimpleName();
    static final String HOST = "http://vgate.lan:6767/";

    /**
     * These types are what WizardMenu compares with a page's doneType; -1 is kept for failures.
     */
    public static final int DATA_WIFI_LIST = 1;
    public static final int DATA_OPERATOR = 2;
    public static final int DATA_OPERATOR_LIST = 3;
    public static final int DATA_BIND = 4;
    public static final int DATA_UNBIND = 5;
    public static final int DATA_WIZARD_INFO = 8;
    public static final int DATA_WIFI_CONNECT = 15;

    public static final UsbDeviceProxy sMe = new UsbDeviceProxy();

    /** 0: no device, 1: device attached, being read, 2: on line but not bound, 3: bound to a phone. */
    public static class DeviceState {
        public int status;
    }

    public static class DataUpdate {
        public int type;
        public String msg;

        public DataUpdate(int type, String msg) {
            this.type = type;
            this.msg = msg;
        }
    }

    public static class WifiItem implements Serializable {
        public String ssid;
        public long signal;
        public String encrypt_type;
    }

    public static class DeviceResp {
        public int ret;
        public String ret_msg;
        public Map<String, Object> result;
    }

    public static class Operator {
        public String operator_uuid;
        public String operator_name_c;
        public String operator_config;
    }

    /**
     * Changed only by setStatus; the DeviceState events it posts are fresh copies, not this
     * object.
     */
    public final DeviceState state = new DeviceState();
    public DeviceResp wizard_info;
    public List<WifiItem> wifiItems;
    /** The WiFi the TV is on, "" when it is not on WiFi. */
    public String wifiSsid;
    public Operator operator;
    public List<Operator> operatorList;
    public String wanIp;
    public String wanIpCity;
    public String wanLat;
    public String wanLon;

    private final Gson gson = new Gson();
    /**
     * One thread runs the requests one after another in the order they were queued, so no command
     * overlaps another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @SuppressWarnings("unchecked")
    public static <T> T getAsMap(Map<String, ?> map, String key) {
        // The cast is unchecked: a value of another type fails only where the caller assigns it.
        return map == null ? null : (T) map.get(key);
    }

    /**
     * Reads the device's wizard info, which tells whether it is bound, and the TV's own WiFi.
     */
    public void auth() {
        wifiSsid = currentSsid();
        // A device just attached moves from 0 to 1 before its answer comes in; a successful answer
        // then sets 2 or 3.
        if (state.status == 0 && StbApp.usbNetState == 1)
            setStatus(1);
        run("wizard_info", null, new Result() {
            @Override
            void onResult(DeviceResp resp) {
                readWizardInfo(resp);
                post(DATA_WIZARD_INFO, null);
            }
        });
    }

    public void getWifiList() {
        run("wifi_list", null, new Result() {
            @Override
            void onResult(DeviceResp resp) {
                wifiItems = convertList(getAsMap(resp.result, "list"), WifiItem[].class);
                post(DATA_WIFI_LIST, null);
            }
        });
    }

    /**
     * Answers DATA_WIFI_CONNECT with "yes" when the device is now on the TV's WiFi (or the TV is not on WiFi).
     */
    public void connectWifi(final WifiItem item, String password) {
        run("wifi_connect", "ssid=" + Uri.encode(item.ssid) + "&password=" + Uri.encode(password), new Result() {
            @Override
            void onResult(DeviceResp resp) throws Exception {
                // Runs on the worker thread right after the connect answer, so the status and WAN
                // fields are current before the result is posted.
                readWizardInfo(parse(HttpUtils.syncGet(HOST + "wizard_info")));
                String tvSsid = currentSsid();
                // E.g. TV on "Home" and item "Home" gives yes, TV not on WiFi gives yes, TV on
                // "Office" gives no.
                post(DATA_WIFI_CONNECT, tvSsid.isEmpty() || tvSsid.equals(item.ssid) ? "yes" : "no");
            }
        });
    }

    public void getOperator() {
        run("operator", null, new Result() {
            @Override
            void onResult(DeviceResp resp) {
                operator = convert(resp.result, Operator.class);
                post(DATA_OPERATOR, null);
            }
        });
    }

    public void getOperatorList() {
        run("operator_list", null, new Result() {
            @Override
            void onResult(DeviceResp resp) {
                operatorList = convertList(getAsMap(resp.result, "list"), Operator[].class);
                post(DATA_OPERATOR_LIST, null);
            }
        });
    }

    public void setOperator(final Operator op) {
        run("operator_set", "operator_uuid=" + Uri.encode(op.operator_uuid), new Result() {
            @Override
            void onResult(DeviceResp resp) {
                // The picked operator is kept as it was sent; the device is not read again.
                operator = op;
                post(DATA_OPERATOR, null);
            }
        });
    }

    public void bind(String phone) {
        run("bind", "phone=" + Uri.encode(phone), new Result() {
            @Override
            void onResult(DeviceResp resp) {
                setStatus(3);
                post(DATA_BIND, null);
            }
        });
    }

    public void unbind(String phone) {
        run("unbind", "phone=" + Uri.encode(phone), new Result() {
            @Override
            void onResult(DeviceResp resp) {
                // An unbound device has no operator and is back to on line but not bound.
                operator = null;
                setStatus(2);
                post(DATA_UNBIND, null);
            }
        });
    }

    void readWizardInfo(DeviceResp resp) {
        wizard_info = resp;
        Map<String, ?> wan = getAsMap(resp.result, "wan_info");
        // Without wan_info the earlier WAN values stay.
        if (wan != null) {
            wanIp = getAsMap(wan, "ip");
            wanIpCity = getAsMap(wan, "city");
            wanLat = getAsMap(wan, "lat");
            wanLon = getAsMap(wan, "lon");
        }
        // Any auth_info in the result means bound (3); otherwise the device is on line but not
        // bound (2).
        setStatus(getAsMap(resp.result, "auth_info") != null ? 3 : 2);
    }

    void setStatus(int status) {
        // An unchanged status posts nothing, e.g. a second 2 after an unbind.
        if (state.status == status)
            return;
        state.status = status;
        DeviceState event = new DeviceState();
        event.status = status;
        OttoUtils.postOnUiThread(event);
    }

    static String currentSsid() {
        WifiManager wm = (WifiManager) StbApp.sApp.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // E.g. an SSID reported as "Home" with quotes comes back as Home; an unknown one comes
        // back as the empty string.
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID))
            return "";
        return ssid.replace("\"", "");
    }

    <T> T convert(Object json, Class<T> cls) {
        // Serialising the parsed map back to a JSON tree lets Gson build the typed object from it;
        // null stays null.
        return json == null ? null : gson.fromJson(gson.toJsonTree(json), cls);
    }

    <T> List<T> convertList(Object json, Class<T[]> cls) {
        T[] array = convert(json, cls);
        // Returns a modifiable copy, or null when the key was missing.
        return array == null ? null : new ArrayList<>(Arrays.asList(array));
    }

    DeviceResp parse(String json) throws Exception {
        DeviceResp resp = gson.fromJson(json, DeviceResp.class);
        // A missing body or a non-zero ret becomes an exception carrying ret_msg, or a fixed
        // message when there is none.
        if (resp == null || resp.ret != 0)
            throw new Exception(resp == null || resp.ret_msg == null ? "设备无响应" : resp.ret_msg);
        return resp;
    }

    static void post(int type, String msg) {
        OttoUtils.postOnUiThread(new DataUpdate(type, msg));
    }

    abstract static class Result {
        abstract void onResult(DeviceResp resp) throws Exception;
    }

    private void run(final String cmd, final String query, final Result result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a query the URL is just HOST and the command, e.g. HOST +
                    // "wifi_list".
                    result.onResult(parse(HttpUtils.syncGet(HOST + cmd + (query == null ? "" : "?" + query))));
                } catch (Exception e) {
                    Log.w(TAG, cmd + " failed", e);
                    // A failure is posted as type -1 with the exception's message, or a fixed one
                    // when it has none.
                    post(-1, e.getMessage() == null ? "设备连接失败" : e.getMessage());
                }
            }
        });
    }
}
