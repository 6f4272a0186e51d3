/*
 * Receives BLE events from an Otto bus and turns them into health records, screen launches,
 * overlays and cloud uploads. The single instance sMe only receives events after init registers it
 * on the UI thread. Blood pressure packets upload at once in one state, while scale packets are
 * merged into lastLefu and uploaded after a delay scheduled on a main-looper handler. Device-data
 * events are reposted as OttoBleDeviceData copies and routed through EntryRouter to an overlay or
 * a hosted client. Commands sent to mac "0" are parsed as dongle JSON commands; any other mac is
 * forwarded to the dongle protocol.
 */
package com.melsadex.join.homed.operator.ble;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.StringUtils;

import com.melsadex.cloud.model.account.RoomInfo;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.OverlayManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.otto.OttoBleCmd;
import com.melsadex.join.homed.stb.otto.OttoBleDeviceData;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.data.weightscale.HealthDataHolder;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.iot.usb_dongle.BTHeaderPhone;
import com.melsadex.join.iot.usb_dongle.BleBPMKangWeiLe;
import com.melsadex.join.iot.usb_dongle.BleLefuScalePacket;
import com.melsadex.join.iot.usb_dongle.BleProtocolFactory;
import com.melsadex.join.iot.usb_dongle.BleXinHaiScalePacket;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * monitor ble event and show corresponding UI
 */
public class BleDataMonitor {

    /**
     * Measured against SystemClock.elapsedRealtime; getHeadphones drops headphone entries older
     * than this.
     */
    public static final int DEVICE_VALID_TIME = 120 * 1000; // 120s
    static final String TAG = BleDataMonitor.class.getSimpleName();

    /**
     * The constructor is private, so this is the only instance; it has no subscriptions until init
     * runs.
     */
    public static BleDataMonitor sMe = new BleDataMonitor();
    /**
     * Pairs a headphone with the time it was last reported, so getHeadphones can tell stale
     * entries from live ones.
     */
    public static class HeadphoneEntry {
        public BTHeaderPhone device;
        public long updateTime;

        public HeadphoneEntry(BTHeaderPhone device) {
            this.device = device;
            this.updateTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Keyed by the headphone localID as a string; ConcurrentHashMap lets getHeadphones remove
     * entries through its iterator while new reports arrive.
     */
    public static Map<String, HeadphoneEntry> sHeadphoneEntryMap = new ConcurrentHashMap<>();

    /**
     * The previous blood pressure packet; a new packet that equals it is ignored.
     */
    public BleBPMKangWeiLe lastBPM;
    /**
     * The previous scale reading; later packets fill their zero fields from it, and the delayed
     * upload reads it.
     */
    BleLefuScalePacket lastLefu;
    private ServiceHelper sHelper = ServiceHelper.createOneHelper();
    final int MSG_UPLOAD_LEFU = 1;
    final int MSG_RESUME_OVERLAY = 2;

    public static void init() {
        OttoUtils.registerOnUiThread(sMe);
    }

    private BleDataMonitor() {
    }

    /**
     * Bound to the main looper, so the delayed upload and the overlay resume both run on the UI
     * thread, one after the other.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD_LEFU:
                    // Uploads only when no health_center theme entry exists, the same case in
                    // which onLefuPacket shows its own UI instead of handing off.
                    Intent intent = EntryRouter.getThemeIntent("health_center");
                    if (null == intent) {
                        uploadData(convertLefu(lastLefu));
                    }
                    // Clearing resistance and heart rate stops the merge in onLefuPacket from
                    // copying them into the next measurement; weight is kept.
                    if (null != lastLefu) {
                        lastLefu.resistent = 0;
                        lastLefu.heartRate = 0;
                    }
                    break;
                case MSG_RESUME_OVERLAY:
                    String id = (String) msg.obj;
                    maybeResumeOverlay(id);
                    break;
            }
        }
    };

    /**
     * Drops duplicates, publishes a BPMData record, then either hands off to health_center or
     * uploads and opens the WeightScale screen, depending on the packet state.
     */
    @Subscribe
    public void onKangWeiLePackage(BleBPMKangWeiLe packet) {
        Log.d(TAG, "onKangWeiLePackage state=" + packet.state + ", press=" + packet.press);

        if (lastBPM != null && lastBPM.equals(packet))
            return;

        lastBPM = packet;

        HealthDataHolder.BPMData data = new HealthDataHolder.BPMData();
        data.state = packet.state;
        data.press = packet.press;
        data.hasHB = packet.hasHB;
        data.systolic = packet.systolic;
        data.diastolic = packet.diastolic;
        data.pulse = packet.pulse;
        data.heartAnomaly = packet.heartAnomaly;
        Log.d(TAG, "BPMData state = " + data.state + ", press=" + data.press + ", systolic=" + data.systolic);

        HealthDataHolder.notifyBPMData(data);

        // When a health_center theme entry exists, that entry is opened and the method returns, so
        // no upload or WeightScale launch happens.
        Intent intent = EntryRouter.getThemeIntent("health_center");
        if (null != intent) {
            Log.d(TAG, "healthIntent = " + intent.toUri(0));
            // Starts the entry only if it is not already the current host client, so a stream of
            // packets does not relaunch it.
            if (!TextUtils.equals("health_center", HostActivity.getCurrentId())) {
                intent = EntryRouter.getHostedEntry("health_center");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("device", "hematometer");
                HostActivity.internalStartActivity(StbApp.sApp, intent);
            }
            return;
        }

        // Only state 0xCC uploads; state 0xCB opens the UI below without uploading.
        if (packet.state == 0xCC) {
            uploadData(convertBPM(data));
        }

        if (packet.state == 0xCB || packet.state == 0xCC) {
            if (!TextUtils.equals("common", HostActivity.getCurrentId())) {
                Log.d(TAG, "start WeightScale UI");
                intent = CommonActivity.getIntent("我的健康", "WeightScale", 1063);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("index", 3);
                HostActivity.internalStartActivity(StbApp.sApp, intent);
            }
        }
    }

    /**
     * Builds the inner payload with keys hp, lp, hr and ha; on a JSON error it returns null, which
     * uploadData treats as nothing to send.
     */
    private String convertBPM(HealthDataHolder.BPMData data) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("hp", data.systolic);
            jobj.put("lp", data.diastolic);
            jobj.put("hr", data.pulse);
            jobj.put("ha", data.heartAnomaly);
            return convertData("hematometer", "KangWeiLe", jobj);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return null;
    }

    /**
     * Same as convertBPM for scales, with keys w, hr and za and the brand taken from the packet.
     */
    private String convertLefu(BleLefuScalePacket data) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("w", data.weight);
            jobj.put("hr", data.heartRate);
            jobj.put("za", data.resistent);
            return convertData("scale", data.brand, jobj);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return null;
    }

    /**
     * Wraps a reading as {uid, dtype, brand, rid, stype:"idu", sid, sdata}, where rid is omitted
     * when there is no room info and sid is the dongle serial number, e.g. dtype "scale" with
     * brand "XinHai".
     */
    private String convertData(String device, String brand, JSONObject data) throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("uid", CloudApi.getLoginUserId());
        jobj.put("dtype", device);
        jobj.put("brand", brand);
        RoomInfo roomInfo = CloudApi.getDeviceRoomInfo();
        if (null != roomInfo) {
            jobj.put("rid", roomInfo.room_id);
        }
        jobj.put("stype", "idu");
        jobj.put("sid", DongleManager.sMe.protocol.dongleSn);
        jobj.put("sdata", data);
        return jobj.toString();
    }

    /**
     * Skips the upload when the payload is empty or null or no user is logged in; the response is
     * only logged.
     */
    private void uploadData(final String val) {
        if (TextUtils.isEmpty(val) || TextUtils.isEmpty(CloudApi.getLoginUserId())) {
            return;
        }
        Log.d(TAG, "upload " + val);
        // sHelper is shared, so its serializer and root URL are set again before every
        // asynchronous call.
        sHelper.setSerializerType(ServiceHelper.SerializerType.TEXT);
        sHelper.setRootUrl(CloudApi.apiIotDataUpload());
        sHelper.callServiceAsync(StbApp.sApp, val, String.class, new ServiceHelper.ResponseHandlerT<String>() {
            @Override
            public void onResponse(boolean success, String packet) {
                Log.d(TAG, "uploadData ret = " + packet);
            }
        });
    }

    /**
     * Adapts a XinHai scale packet to the Lefu format, using state 0xC0 for final data and 0x80
     * for realtime data, then sends it through the same onLefuPacket path.
     */
    @Subscribe
    public void onXinHaiPacket(BleXinHaiScalePacket packet) {
        BleLefuScalePacket lp = new BleLefuScalePacket();
        lp.brand = "XinHai";
        lp.weight = packet.getWeightKg();
        if (packet.dataType() == 1) { // final
            lp.state = 0xC0;
        } else { // realtime
            lp.state = 0x80;
        }
        lp.resistent = packet.resist;
        Log.d(TAG, "onXinHaiPacket convert xinHai to lefu");
        onLefuPacket(lp);
    }

    @Subscribe
    public void onLefuPacket(BleLefuScalePacket packet) {
        // A packet whose fields are all zero is dropped before it can overwrite lastLefu.
        if (packet.weight == 0 && packet.heartRate == 0 && packet.resistent == 0) {
            return; // filter out
        }
        Log.d(TAG, "onLefuPacket resistent = " + packet.resistent + ", weight = " + packet.weight + ", hr=" + packet.heartRate + ", state= " + Integer.toHexString(packet.state) + ", user = " + StbApp.currentUser);

        // Zero fields inherit the previous values: with a previous weight of 65.2 and resistance
        // 500, a new packet {weight 0, resistance 0, heart rate 72} becomes {65.2, 500, 72}.
        if (lastLefu != null) {
            if (packet.resistent == 0)
                packet.resistent = lastLefu.resistent;
            if (packet.weight == 0)
                packet.weight = lastLefu.weight;
            if (packet.heartRate == 0)
                packet.heartRate = lastLefu.heartRate;
            lastLefu.state = packet.state;
        }

        lastLefu = packet;

        // Empty when the resistance is zero; otherwise its decimal string, e.g. "500".
        String human_into = "";
        if (packet.resistent != 0) {
            human_into = "" + packet.resistent;
        }
        HealthDataHolder.WeightScaleData wsd = new HealthDataHolder.WeightScaleData();
        wsd.brand = packet.brand;
        wsd.state = packet.state;
        wsd.deviceType = packet.deviceType;
        wsd.heartRate = packet.heartRate;
        wsd.weight = packet.weight;
        wsd.resistent = packet.resistent;
        HealthDataHolder.notifyWeightData(wsd);

        // Restarting the timer on every packet means the upload runs only after readings stop, 20
        // s after the last realtime (0x80) packet or 5 s after any other; e.g. packets at 0 s and
        // 3 s, both 0x80, upload at 23 s.
        uiHandler.removeMessages(MSG_UPLOAD_LEFU);
        uiHandler.sendEmptyMessageDelayed(MSG_UPLOAD_LEFU, packet.state != 0x80 ? 5000 : 20000);

        // The upload timer is already set before this hand-off, and the return here skips both the
        // preferences and the broadcast.
        Intent intent = EntryRouter.getThemeIntent("health_center");
        if (null != intent) {
            Log.d(TAG, "healthIntent = " + intent.toUri(0));
            if (!TextUtils.equals("health_center", HostActivity.getCurrentId())) {
                intent = EntryRouter.getHostedEntry("health_center");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("device", "scale");
                HostActivity.internalStartActivity(StbApp.sApp, intent);
            }
            return;
        }

        // If the common screen is not current, the values are saved to preferences and that screen
        // is started; if it is current, they are broadcast to it instead.
        if (!TextUtils.equals("common", HostActivity.getCurrentId())) {
            SharedPreferences prefs = StbApp.sApp.getSharedPreferences("userweightscale", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Only positive heart rate and weight overwrite stored values, while human_into is
            // always written and may be empty.
            if (packet.heartRate > 0)
                edit.putString("heart_rate", "" + packet.heartRate);
            if (packet.weight > 0)
                edit.putString("weight", "" + packet.weight);
            edit.putString("human_into", human_into);
            edit.apply();

            Log.d(TAG, "onBlePacket start WeightScale UI");

            intent = CommonActivity.getIntent("我的健康", "WeightScale", 1063);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            HostActivity.internalStartActivity(StbApp.sApp, intent);
        } else {
            try {
                // The broadcast extra is a JSON string shaped
                // {"ext":{"heart_rate":..,"weight":..,"human_into":..}}, with every value stored
                // as a string.
                JSONObject jobj = new JSONObject();
                JSONObject ext = new JSONObject();
                jobj.put("ext", ext);
                ext.put("heart_rate", "" + packet.heartRate);
                ext.put("weight", "" + packet.weight);
                ext.put("human_into", human_into);
                Intent i = new Intent("cn.melsadex.iot.ACTION");
                i.putExtra("weighing_scale_info", jobj.toString());
                Log.d(TAG, "onBlePacket notify " + i.toUri(0));
                StbApp.sApp.sendBroadcast(i);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    public void onHostClientChange(String id) {
        // Debounces host changes: within 500 ms only the last id is acted on.
        uiHandler.removeMessages(MSG_RESUME_OVERLAY);
        Message msg = uiHandler.obtainMessage(MSG_RESUME_OVERLAY, id);
        uiHandler.sendMessageDelayed(msg, 500);
    }

    /**
     * For each connected device (status non-zero) that has device data, looks up a route for the
     * given host id, trying the type-specific context first and then "ble_device_all", and shows
     * only type 1 routes as overlays. An existing overlay makes the method return rather than
     * continue, so devices after it are not checked.
     */
    public void maybeResumeOverlay(String id) {
        Collection<DongleProtocol.BTDeviceState> ttl = DongleManager.sMe.protocol.allDeviceStates();
        for (DongleProtocol.BTDeviceState entry : ttl) {
            if (entry.status == 0) {
                continue;
            }
            BleProtocolFactory.OttoBleDeviceData e = entry.protocol != null ? entry.protocol.getDeviceData() : null;
            if (e == null) {
                continue;
            }
            String ctxId = "ble_device_" + e.type;
            Log.d(TAG, "onHostClientChange id = " + id + ", ctxId = " + ctxId + ", sceneId = " + KeyConfigManager.get().getCurrentSceneId());
            if (EntryRouter.hasOverlay(ctxId)) {
                Log.d(TAG, "overlay already exists for " + ctxId);
                return;
            }
            EntryRouter.RouteItem ri = EntryRouter.findRoute(id, true, ctxId, "ble_device_all");
            if (ri != null && ri.intent != null) {
                Log.d(TAG, "matching RouteItem = " + ri.id + ", type=" + ri.type);
                if (ri.type == 1) {
                    if (OverlayManager.hasOverlay(ri.id)) {
                        Log.d(TAG, "overlay already exists " + ri.id);
                        return;
                    }
                    Log.d(TAG, "show overlay from onHostClientChange " + ri.id);
                    OverlayManager.addOverlay(ri.id, addParam(ri.intent, e));
                }
            } else {
                Log.d(TAG, "no RouteItem for " + ctxId);
            }
        }
    }

    /**
     * client可以通过此函数获得已有的设备数据
     *
     * @param type
     * @param status
     * @return
     */
    public List<OttoBleDeviceData> getBleDeviceData(int type, int status) {
        // Returns converted copies for devices whose type and status both match exactly; entries
        // without a protocol are skipped, and the list is empty when nothing matches.
        List<OttoBleDeviceData> ret = new ArrayList<>();
        Collection<DongleProtocol.BTDeviceState> ttl = DongleManager.sMe.protocol.allDeviceStates();
        for (DongleProtocol.BTDeviceState entry : ttl) {
            if (entry.type != type || entry.status != status) {
                continue;
            }
            if (entry.protocol != null) {
                ret.add(convert(entry.protocol.getDeviceData()));
            }
        }
        return ret;
    }

    /**
     * Prunes as it collects: an entry updated 130 s ago is removed, while one updated 30 s ago is
     * returned.
     */
    public static List<BTHeaderPhone> getHeadphones() {
        Iterator<Map.Entry<String, HeadphoneEntry>> iter = sHeadphoneEntryMap.entrySet().iterator();
        List<BTHeaderPhone> ret = new ArrayList<>();
        long now = SystemClock.elapsedRealtime();
        while (iter.hasNext()) {
            HeadphoneEntry hp = iter.next().getValue();
            if ((now - hp.updateTime) < DEVICE_VALID_TIME) {
                ret.add(hp.device);
            } else {
                iter.remove();
            }
        }
        return ret;
    }

    @Subscribe
    public void onBTHeadphone(BTHeaderPhone e) {
        Log.d(TAG, "onBTHeadphone " + e.name + ", mac = " + StringUtils.toHex(e.baddr) + ", id = " + e.localID);
        // Using localID as the key means a repeated report replaces the entry and refreshes its
        // timestamp.
        sHeadphoneEntryMap.put("" + e.localID, new HeadphoneEntry(e));
    }

    @Subscribe
    public void onBleDeviceState(DongleProtocol.OttoBtDeviceStateChange e) {
        // Only event types 3 and 4 that carry a device are reposted; type 4 becomes dataType 1 and
        // type 3 becomes dataType 0.
        if ((e.type == 3 || e.type == 4) && e.device != null) {
            OttoBleDeviceData shadowCopy = new OttoBleDeviceData();
            shadowCopy.mac = e.device.mac;
            shadowCopy.status = e.device.status;
            shadowCopy.type = e.device.type;

            shadowCopy.data = e.data;
            shadowCopy.dataType = e.type == 4 ? 1 : 0;
            Log.d(TAG, "onBleDeviceState type = " + e.device.type + ", mac=" + e.device.mac + ", status = " + e.device.status);
            OttoUtils.postOnUiThread(shadowCopy);
        }
    }

    /**
     * Always reposts a copy first, then routes the event: type 1 routes open an overlay unless one
     * is shown, and other routes launch their intent URI unless that client is already current.
     */
    @Subscribe
    public void onBleDeviceData(BleProtocolFactory.OttoBleDeviceData e) {
        Log.d(TAG, "onBleDeviceData " + HomedDataManager.gson.toJson(e));
        OttoBleDeviceData shadowCopy = convert(e);
        OttoUtils.postOnUiThread(shadowCopy);
        String ctxId = "ble_device_" + e.type;
        if (EntryRouter.hasOverlay(ctxId)) {
            Log.d(TAG, "overlay already exists for " + ctxId);
            return;
        }
        // Passing a null host id and false asks for a route without tying it to a current host
        // client, unlike maybeResumeOverlay.
        EntryRouter.RouteItem ri = EntryRouter.findRoute(null, false, ctxId, "ble_device_all");
        if (ri != null && ri.intent != null) {
            if (ri.type == 1) {
                if (OverlayManager.hasOverlay(ri.id)) {
                    Log.d(TAG, "overlay already exists " + ri.id);
                    return;
                }
                Log.d(TAG, "show overlay " + ri.id);
                OverlayManager.addOverlay(ri.id, addParam(ri.intent, e));
            } else {
                if (TextUtils.equals(HostActivity.getCurrentId(), ri.id)) {
                    Log.d(TAG, "client already opened " + ri.id);
                    return;
                }
                Log.d(TAG, "show host client " + ri.id);
                try {
                    // A failure to parse or run the URI is logged, so one bad route does not stop
                    // event delivery.
                    LocalIntentUtils.runIntentUri(StbApp.sApp, Uri.parse(addParam(ri.intent, e)), e);
                } catch (Exception ee) {
                    Log.w(TAG, "failed to run " + ri.intent, ee);
                }
            }
        } else {
            Log.d(TAG, "invalid RouteItem for " + ctxId + ", " + ri);
        }
    }

    /**
     * Copies fields into the bus's OttoBleDeviceData type; data is the same reference, not a
     * clone, and dataType is left for callers to set.
     */
    public static OttoBleDeviceData convert(BleProtocolFactory.OttoBleDeviceData e) {
        OttoBleDeviceData shadowCopy = new OttoBleDeviceData();
        shadowCopy.data = e.data;
        shadowCopy.mac = e.mac;
        shadowCopy.clsName = e.clsName;
        shadowCopy.status = e.status;
        shadowCopy.type = e.type;
        return shadowCopy;
    }

    private String addParam(String uri, BleProtocolFactory.OttoBleDeviceData e) {
        if (uri == null || e == null) {
            return uri;
        }
        return Uri.parse(uri).buildUpon()
                .appendQueryParameter("es_ble_type", "" + e.type)
                .appendQueryParameter("es_ble_mac", e.mac)
                .appendQueryParameter("es_ble_status", "" + e.status)
                .appendQueryParameter("es_ble_data", e.data != null ? HomedDataManager.gson.toJson(e.data) : "")
                .toString();
    }

    @Subscribe
    public void onBleCmd(OttoBleCmd cmd) {
        sendCmd(cmd.mac, cmd.cmd);
    }

    public static void sendCmd(String mac, String cmd) {
        Log.d(TAG, "sendCmd mac = " + mac + ", cmd = " + cmd);
        // Mac "0" addresses the dongle itself, and the cmd is parsed as JSON; a parse error is
        // logged and nothing is forwarded.
        if ("0".equals(mac)) {
            try {
                processDongleCmd(cmd);
            } catch (JSONException e) {
                Log.w(TAG, "error process cmd " + cmd, e);
            }
            return;
        }
        DongleManager.sMe.protocol.onBleCmd(mac, cmd);
    }

    private static void processDongleCmd(String cmd) throws JSONException {
        Log.d(TAG, "processDongleCmd " + cmd);
        // Expects JSON such as {"cmd":"ble_status","type":3}; any cmd name not listed in Cmd is
        // ignored.
        JSONObject jobj = new JSONObject(cmd);
        String cmdName = jobj.getString("cmd");
        switch (cmdName) {
            case Cmd.BANDWIDTH: {
                // Missing fields default to type 1, op 1 and payload 0x76.
                int type = jobj.optInt("type", 1);
                int op = jobj.optInt("op", 1);
                int payload = jobj.optInt("payload", 0x76);
                DongleManager.sMe.protocol.testBandwidth(type, op, payload, data -> {
                    // Only op 3 results are reported, wrapped with code 0 and sent through
                    // onBandwidthData.
                    if (op == 3) {
                        sMe.onBandwidthData(new DongleProtocol.OttoRcBandwidth(0, data));
                    }
                });
                break;
            }
            case Cmd.BLE_STATUS: {
                // A type of zero or less, including the default -1, reports every connected device
                // with a protocol.
                int type = jobj.optInt("type", -1);
                Collection<DongleProtocol.BTDeviceState> ttl = DongleManager.sMe.protocol.allDeviceStates();
                for (DongleProtocol.BTDeviceState entry : ttl) {
                    if (entry.status == 0 || entry.protocol == null) {
                        continue;
                    }
                    if (type <= 0 || entry.type == type) {
                        OttoBleDeviceData ottoData = convert(entry.protocol.getDeviceData());
                        // dataType -1 marks these records as replies to a status query, apart from
                        // the 0 and 1 set in onBleDeviceState.
                        ottoData.dataType = -1;
                        OttoUtils.postOnUiThread(ottoData);
                    }
                }
                break;
            }
        }
    }

    @Subscribe
    public void onBandwidthData(DongleProtocol.OttoRcBandwidth e) {
        // Reposts the result as a type 0 device record for the last remote-control mac, with a
        // data map holding bandwidth and code.
        Log.d(TAG, "onBandwidthData " + e.bandwidth);
        OttoBleDeviceData data = new OttoBleDeviceData();
        data.type = 0;
        data.mac = DongleManager.sMe.protocol.lastRcMac;
        Map<String, Object> d = new HashMap<>();
        d.put("bandwidth", e.bandwidth);
        d.put("code", e.code);
        data.data = d;
        OttoUtils.postOnUiThread(data);
    }

    /**
     * Command names that processDongleCmd accepts in the "cmd" field.
     */
    public interface Cmd {
        String BANDWIDTH = "bandwidth";
        String BLE_STATUS = "ble_status";
    }

}
