/*
 * Relays named JSON messages between this app and a plugin side, and turns some of them into
 * device, network, time, upgrade, advert and CA actions. Messages arrive two ways: a broadcast
 * receiver on ACTION_RECEIVE, which handles only playcube and smit names, and the Otto subscriber
 * onArtMessage, which handles more names and first re-posts every message as OttoMsgFromArt.
 * Replies go out either as an ACTION_SEND broadcast (sendMsg) or as a reflectively built
 * artroid.HomedMessage posted on the Otto bus (sendMsg2Art). Playcube messages update the shared
 * static network fields, and updatePlayCubeIcon reads them to show, relabel or dismiss a status
 * popup. init must run for either inbound path to deliver anything.
 */
package com.melsadex.join.homed.operator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.operator.dvb.DvbUpdateFragment;
import com.melsadex.join.homed.operator.usb.DongleBindHelper;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.operator.usb.UsbVpnService;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.dvb.CaProxyManager;
import com.melsadex.join.homed.stb.otto.OttoFloatAd;
import com.melsadex.join.homed.stb.otto.OttoMsgFromArt;
import com.melsadex.join.homed.stb.otto.OttoMsgToArt;
import com.melsadex.join.homed.stb.otto.OttoVGateDeviceChange;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single instance sMe is what gets registered on the Otto bus, so its instance state
 * (lastNitVersion) lives once per process.
 */
public class ArtMessageChannel {
    static final String TAG = ArtMessageChannel.class.getSimpleName();

    /**
     * The receive action is the filter that init registers; the send action is what sendMsg
     * broadcasts.
     */
    public static final String ACTION_RECEIVE = "com.melsadex.action.ART_PLUGIN2CONTAINNER";
    public static final String ACTION_SEND = "com.melsadex.action.ART_CONTAINNER2PLUGIN";

    /**
     * Every message carries a name that selects the handler and a msg string holding a JSON object
     * with an "action" key.
     */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_MSG = "msg";
    public static final String MSG_LIVE_AD = "art.name@LiveAD";
    public static final String MSG_REMOTE = "art.name@remote";
    public static final String MSG_PLAYCUBE = "art.name@playcube";
    public static final String MSG_SMIT = "art.name@smitdongle";
    public static final String MSG_EPG_SAMPLE = "art.name@EpgSample";
    public static final String MSG_CA = "art.name@ca";
    public static final String MSG_DEVICE_UPDATE = "art.name@DeviceUpdate";
    public static final String MSG_DVB = "art.name@DVB";

    /**
     * Values of the "action" key inside playcube payloads.
     */
    public static final String ACT_NET_CHANGE = "notifyNetChange";
    public static final String ACT_NET_RATE = "notifyNetRate";
    public static final String ACT_DETECT_RESULT = "detectResult";
    public static final String ACT_NOTIFY_DEVICE_UPDATE = "notifyDeviceUpdate";

    /**
     * Holds the last "state" from notifyNetChange and stays null until the first one arrives; the
     * rate handler and updatePlayCubeIcon both test it against null.
     */
    public static String netState;
    public static String netDown;
    public static String netUp;
    public static String extDesc;
    /**
     * The popup currently showing the playcube status, shared by updatePlayCubeIcon and
     * clearOverlay; it is reset to null whenever it is found not showing.
     */
    public static PopupWindow overlay;

    /**
     * Posted on the UI thread with state 1 when the link goes online and 0 when it goes offline.
     */
    public static class OttoUsbNetState {
        public OttoUsbNetState(int state) {
            this.state = state;
        }
        public int state;
    }

    /**
     * Only playcube and smit names are acted on here; a missing name makes the String switch throw
     * NullPointerException, which the catch below logs along with any JSON error.
     */
    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive " + intent.toUri(0));
            try {
                String name = intent.getStringExtra(EXTRA_NAME);
                String msg = intent.getStringExtra(EXTRA_MSG);
                switch (name) {
                    case MSG_PLAYCUBE:
                        onPlayCubeMsg(msg);
                        break;
                    case MSG_SMIT:
                        onSmitMsg(msg);
                        break;
                }
            } catch (Exception e) {
                Log.w(TAG, "Exception processing " + intent.toUri(0), e);
            }
        }
    };

    /**
     * matches() must cover the whole string, so the digits have to be at the start; for "120Mbps"
     * group 1 is "120".
     */
    private static Pattern speedPattern = Pattern.compile("(\\d+).*");
    /**
     * Becomes true when a download rate above 50 arrives before any net state; cleared again when
     * the state goes online.
     */
    private static boolean hasSpeed = false;

    /**
     * getString throws JSONException when a key is missing, which propagates to the caller's
     * catch; attach proceeds only when both url and version are non-empty.
     */
    private static void onSmitMsg(String msg) throws JSONException {
        JSONObject json = new JSONObject(msg);
        String action = json.getString("action");
        if ("attachDongle".equals(action)) {
            String url = json.getString("url");
            String version = json.getString("version");
            Log.d(TAG, "onSmitMsg url=" + url + ", version=" + version);
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(version)) {
                // The open result is passed to the dongle manager first, and the url and version
                // are recorded afterwards, even when ret reports a failure.
                int ret = DongleManager.sMe.protocol.openSmitDevice(url, version);
                Log.d(TAG, "SmitDongle init ret = " + ret);
                DongleManager.sMe.onDongleConnectResult(ret);
                DongleManager.sMe.smitDeviceUtils.extUrl = url;
                DongleManager.sMe.smitDeviceUtils.extVer = version;
            }
        } else if ("detachDongle".equals(action)) {
            // Detach checks and closes the protocol device and the smit device independently, so
            // either can be closed while the other is already down.
            if (DongleManager.sMe.isDongleOpened()) {
                DongleManager.sMe.protocol.closeUsbDevice();
            }
            if (DongleManager.sMe.smitDeviceUtils.isConnected()) {
                DongleManager.sMe.smitDeviceUtils.closeDevice();
            }
        }
    }

    /**
     * Lets other code reach the plugin by posting OttoMsgToArt instead of calling sendMsg2Art
     * directly.
     */
    @Subscribe
    public void onOttoMsgToArt(OttoMsgToArt e) {
        sendMsg2Art(e.name, e.message);
    }

    /**
     * Every message, including names with no case below, is re-posted as OttoMsgFromArt before
     * dispatch; catching Throwable keeps a bad payload from escaping the bus callback.
     */
    @Subscribe
    public void onArtMessage(ArtMessage event) {
        try {
            String name = event.getName();
            String msg = event.getMsg();
            Log.i(TAG,"onArtMessage name:"+ name + " msg:"+msg);
            OttoMsgFromArt e = new OttoMsgFromArt();
            e.name = name;
            e.message = msg;
            OttoUtils.postOnUiThread(e);
            switch (name) {
                case MSG_PLAYCUBE:
                    onPlayCubeMsg(msg);
                    break;
                case MSG_EPG_SAMPLE:
                    onEpgSampleMsg(msg);
                    break;
                case MSG_SMIT:
                    onSmitMsg(msg);
                    break;
                case MSG_CA:
                    onCAMsg(msg);
                    break;
                case MSG_LIVE_AD:
                    onLiveAd(msg);
                    break;
                case MSG_DVB:
                    onDvbMsg(msg);
                    break;
            }
        } catch (Throwable e) {
            Log.w(TAG, "onArtMessage exception ", e);
        }
    }

    /**
     * Last NIT version string seen, so a repeated notification with the same string triggers
     * nothing.
     */
    String lastNitVersion = null;
    private void onDvbMsg(String msg) throws JSONException {
        JSONObject json = new JSONObject(msg);
        String action = json.getString("action");
        if ("notifyVersion".equals(action)) {
            String table = json.getString("table");
            if ("TOT".equals(table) || "TDT".equals(table)) {
                // UTC_time is in seconds and is scaled to milliseconds; 300_000 ms is five
                // minutes, so UTC 1,000,000 ms against local 1,400,000 ms gives a delta of 400,000
                // and resets the clock.
                long UTCTime = Long.parseLong(json.getString("UTC_time")) * 1000;
                long localTime = TimeHelper.currentTime();
                long deltaTime = Math.abs(UTCTime - localTime);
                Log.d(TAG, "onDvbMsg time=" + UTCTime + ", local=" + localTime + ", delta=" + deltaTime);
                if (deltaTime > 300_000) {
                    Log.d(TAG, "onDvbMsg time too far, set local time");
                    TimeHelper.setLocalUtcTime(UTCTime);
                }
            } else if ("NIT".equals(table)) {
                // NIT changes are handled only while loadingState is 0. The version is read as
                // "a/b", and the action fires only when the two halves differ: "3/4" fires, "4/4"
                // does not. A string without "/" splits into one part and also does nothing.
                // lastNitVersion is updated in every case.
                if (VGateLoadingTask.loadingState == 0) {
                    String version = json.getString("version");
                    if (version != null && !TextUtils.equals(version, lastNitVersion)) {
                        lastNitVersion = version;
                        String[] parts = version.split("/");
                        if ( parts.length >= 2 && !TextUtils.equals(parts[0], parts[1])) {
                            Log.d(TAG, "onDvbMsg NIT version changed, " + version);
                            BeanFactory.sMe.evalAction("vgate_nit_change");
                        }
                    }
                }
            }
        } else if ("notifyUpgrade".equals(action)) {
            // Upgrade notices are also ignored unless loadingState is 0. With strategy "1", a
            // device that has both a device id and a stored login skips the notice entirely.
            if (VGateLoadingTask.loadingState == 0) {
                String type = json.optString("type");
                String descriptor = json.optString("descriptor");
                Log.i(TAG, "onDvbMsg notifyUpgrade type = " + type + ",descriptor = " + descriptor);
                if ("1".equals(BusinessConfig.getBuildConfig("LOADING_UPGRADE_STRATEGY"))) {
                    RespLogin login = KVStore.defaultStore().decodeSerial("core.login", RespLogin.SERIALIZER);
                    if (SysUtils.hasDeviceId() && login != null) {
                        Log.i(TAG, "onArtMessage notifyUpgrade has device id and homed login, ignore");
                        return;
                    }
                }
                // A manual upgrade asks through a dialog on the current activity, using the
                // configured hint when the descriptor is empty; without a current activity nothing
                // happens. A forced upgrade opens the update screen straight from the application.
                // Any other type does nothing.
                if ("manual".equals(type)) {
                    Activity activity = StbApp.sApp.getCurrentActivity();
                    if (activity != null) {
                        if (TextUtils.isEmpty(descriptor)) {
                            descriptor = StringConfig.getExtString("vgate_upgrade_hint",
                                    "检测到软件更新，是否立即更新？");
                        }
                        UserUtils.getDialog(activity, ThemeManager.mainTheme, "vgate_upgarde", descriptor,
                                confirm -> {
                                    if (confirm) {
                                        activity.startActivity(EntryRouter.getHostedEntry("dvb_update", DvbUpdateFragment.class));
                                    }
                                }).show();
                    }
                } else if ("force".equals(type)) {
                    StbApp.sApp.startActivity(EntryRouter.getHostedEntry("dvb_update", DvbUpdateFragment.class));
                }
            }
        }
    }

    /**
     * Only onAdData is handled; its "file" value becomes the folder of an OttoFloatAd posted on
     * the UI thread.
     */
    private void onLiveAd(String msg) throws JSONException {
        JSONObject json = new JSONObject(msg);
        String action = json.getString("action");
        if ("onAdData".equals(action)) {
            OttoFloatAd ad = new OttoFloatAd().folder(json.getString("file"));
            Log.d(TAG, "notify ad " + ad.folder);
            OttoUtils.postOnUiThread(ad);
        }
    }

    /**
     * Loads the plugin's message class through the app class loader and calls its (String, String)
     * constructor; any failure is swallowed and yields null.
     */
    public static Object getHomedMessage2Art(String name, String msg){
        Object o = null;
        try {
            Class<?> clazz = StbApp.sApp.getClassLoader().loadClass("artroid.HomedMessage");
            Constructor<?> constructor = clazz.getConstructor(String.class, String.class);
            o = constructor.newInstance(name, msg);
        } catch(Exception e) {
        }
        return o;
    }

    /**
     * A null result means the message is dropped after logging, so this path delivers nothing when
     * the class cannot be built.
     */
    public static void sendMsg2Art(String name, String msg) {
        Log.i(TAG,"sendMsg2Art >name:"+ name + ", msg=" + msg);
        Object o = getHomedMessage2Art(name,msg);
        Log.i(TAG,"sendMsg2Art >o:"+ o);
        if(o!=null) {
            OttoUtils.postNowOnUi(o);
        }
    }

    /**
     * netState is overwritten before branching, so even an unrecognised state value is stored and
     * reaches the device-change event and the icon update.
     */
    private static void onPlayCubeMsg(String msg) throws JSONException {
        JSONObject json = new JSONObject(msg);
        String action = json.getString("action");
        if (ACT_NET_CHANGE.equals(action)) { // 网络连接状态
            netState = json.getString("state"); // online, offline
            String deviceType = DongleManager.sMe.currentDeviceType;
            if ("online".equalsIgnoreCase(ArtMessageChannel.netState)) {
                hasSpeed = false;
            }
            // For online, onNetStateIntent sees the intent before it is broadcast. The vGate-E
            // toast takes precedence over the per-device toast, and the VPN is started. Offline
            // does the same with state 0 and no device extra, and stops the VPN.
            Intent intent = new Intent("cn.melsadex.action.PROXY_CONN_CHANGE");
            if ("online".equalsIgnoreCase(ArtMessageChannel.netState)) {
                intent.putExtra("state", 1);
                intent.putExtra("device", deviceType);
                StbApp.sApp.onNetStateIntent(intent);
                StbApp.sApp.sendBroadcast(intent);

                if (DongleManager.sMe.protocol.isVGateEConnected()) {
                    Messager.show(StringConfig.getExtString("msg.vgatee.online", "vGate-E网络已连接"), 3_000);
                } else if (deviceType != null) {
                    Messager.show(StringConfig.getExtString("msg." + deviceType + ".online", deviceType + "网络已连接"), 3_000);
                }
                OttoUtils.postOnUiThread(new OttoUsbNetState(1));
                UsbVpnService.startVPN();
            } else if ("offline".equalsIgnoreCase(ArtMessageChannel.netState)) {
                intent.putExtra("state", 0);
                StbApp.sApp.onNetStateIntent(intent);
                StbApp.sApp.sendBroadcast(intent);

                if (DongleManager.sMe.protocol.isVGateEConnected()) {
                    Messager.show(StringConfig.getExtString("msg.vgatee.offline", "vGate-E网络已断开"), 3_000);
                } else if (deviceType != null) {
                    Messager.show(StringConfig.getExtString("msg." + deviceType + ".offline", deviceType + "网络已断开"), 3_000);
                }
                OttoUtils.postOnUiThread(new OttoUsbNetState(0));
                UsbVpnService.stopVPN();
            } else if ("network_linkup".equalsIgnoreCase(ArtMessageChannel.netState)) {
                if (BusinessConfig.sVgateUseDvbLive) {
                    int notifyOnLink = BusinessConfig.getExtIntOption("vgate.notify.linkup");
                    if (notifyOnLink == 1) {
                        Log.d(TAG, "vgate.notify.linkup post network event, force replay immediately");
                        OttoUtils.postOnUiThread(StbApp.netState);
                    }
                }
            }
            // Sent for every net-state message once a device type is known, carrying the raw state
            // string.
            if (deviceType != null) {
                OttoUtils.postOnUiThread(new OttoVGateDeviceChange(deviceType).netState(netState));
            }
        } else if (ACT_NET_RATE.equals(action)) { // 网络速度
            // The rate values are always stored, but hasSpeed is only evaluated while no net state
            // has arrived. "80" sets it and "30Mbps" does not. A leading digit run beyond int
            // range makes parseInt throw NumberFormatException, which the caller's handler logs.
            netDown = json.getString("down");
            netUp = json.getString("up");
            extDesc = json.optString("ext_desc");
            if (netState == null && !hasSpeed) {
                Matcher matcher = speedPattern.matcher(netDown);
                if (matcher.matches()) {
                    int speed = Integer.parseInt(matcher.group(1));
                    Log.d(TAG, "speedPattern speed = " + speed);
                    if (speed > 50) {
                        hasSpeed = true;
                    }
                }
            }
        } else if (ACT_DETECT_RESULT.equals(action)) {
            String access = json.getString("access");
            Log.d(TAG, "udp detect result access = " + access);
            // Only "enable" sets the UDP flag; no value here clears it.
            if ("enable".equalsIgnoreCase(access)) {
                BusinessConfig.sLiveUdpIcc = true;
            }
        } else if (ACT_NOTIFY_DEVICE_UPDATE.equals(action)) {
            Log.d(TAG, "ACT_NOTIFY_DEVICE_UPDATE update device list");
            DongleManager.sMe.refreshVGateRouterList();
        } else if ("notifyDeviceBindStatus".equals(action)) {
            String status = json.getString("status");
            Log.d(TAG, "notifyDeviceBindStatus status = " + status);
            // Only bind status "0" starts a binding check.
            if ("0".equals(status)) {
                DongleBindHelper.checkDeviceBinding();
            }
        }
        // Runs after every playcube message, including actions that matched no branch.
        updatePlayCubeIcon();
    }

    /**
     * Does anything only for the three listed device types; for any other type, or none, the
     * existing overlay is left as it is. The popup is built only when the theme defines the
     * playcube button and there is either a net state or a detected speed; otherwise any popup is
     * dismissed.
     */
    private static void updatePlayCubeIcon() {
        List<String> deviceTypes = Arrays.asList("vgate-e", "vgate-c", "vgate-r");
        String deviceType = DongleManager.sMe.currentDeviceType;
        if (deviceType != null && deviceTypes.contains(deviceType)) {
            ThemeManager.ButtonItem button = ThemeManager.getButton("playcube_state_icon");
            if (button != null && (netState != null || hasSpeed)) {
                Activity activity = HostActivity.getHostActivity();
                // A popup that is no longer showing, for example one closed along with its window,
                // is dropped so it can be rebuilt below.
                if (overlay != null && !overlay.isShowing()) {
                    Log.d(TAG, "clear overlay not showing " + overlay);
                    overlay = null;
                }
                if (overlay == null && activity != null) {
                    View decor = activity.getWindow().getDecorView();
                    // showAtLocation needs an attached window token; returning leaves overlay null
                    // so the next message retries.
                    if (decor == null || decor.getWindowToken() == null) {
                        Log.d(TAG, "skip playcube overlay decor invalid");
                        return;
                    }
                    try {
                        ThemeManager.Theme theme = ThemeManager.mainTheme;
                        // Keeps the status button from taking key focus away from the host screen.
                        button.focusable = false;
                        View buttonView = ThemeWidgetBuilder.buildButton(activity, theme, theme.textDp24);
                        ThemeWidgetBuilder.setButtonStyle(buttonView, theme, button, 0);
                        // Size comes from the theme bounds in dp; bounds.left and bounds.bottom
                        // become x and y offsets from the bottom-left corner.
                        overlay = new PopupWindow(buttonView,
                                SysUtils.dp2px(button.bounds.width()), SysUtils.dp2px(button.bounds.height()));
                        overlay.showAtLocation(activity.getWindow().getDecorView(),
                                Gravity.LEFT | Gravity.BOTTOM,
                                SysUtils.dp2px(button.bounds.left), SysUtils.dp2px(button.bounds.bottom));
                    } catch (Throwable t) {
                        // Any build or show failure leaves overlay null, so the next call tries
                        // again.
                        Log.w(TAG, t);
                        overlay = null;
                    }
                }
                // The label is built in Offline. With vGate-E connected, a linkup state, netDown
                // "80M", netUp "10M" and no ext_desc, the text becomes "已连接 下行：80M，上行：10M".
                // Without vGate-E, an online state with netDown still null shows just "加速".
                if (overlay != null) {
                    TextView name = (TextView) overlay.getContentView().findViewById(R.id.name);
                    String Connected = "加速";
                    String Offline = "未加速";
                    boolean isLink = "network_linkup".equalsIgnoreCase(ArtMessageChannel.netState);
                    if (DongleManager.sMe.protocol.isVGateEConnected()) {
                        Connected = isLink ? "已连接" : "已上线";
                        Offline = "未连接";
                    }

                    if ("online".equalsIgnoreCase(ArtMessageChannel.netState) || isLink) {
                        Offline = Connected + (netDown == null ? "" :
                                " 下行：" + netDown + "，上行：" +  netUp + (TextUtils.isEmpty(extDesc) ? "" : " " + extDesc));
                    }
                    name.setText(Offline);
                }
            } else {
                // With no themed button or no network information, the popup is removed.
                if (overlay != null && overlay.isShowing()) {
                    overlay.dismiss();
                }
                overlay = null;
            }
        } else {
            Log.d(TAG, "updatePlayCubeIcon skip, " + deviceType + ", is not in " + deviceTypes);
        }
    }

    /**
     * Can be called repeatedly; it dismisses only a showing popup and always clears the reference.
     */
    public static void clearOverlay() {
        Log.d(TAG, "clearOverlay");
        if (overlay != null && overlay.isShowing()) {
            overlay.dismiss();
        }
        overlay = null;
    }

    /**
     * Goes through a broadcast rather than the bus, so it reaches listeners on ACTION_SEND and not
     * the bus path used by sendMsg2Art.
     */
    public static void sendMsg(String name, String msg) {
        Intent intent = new Intent(ACTION_SEND);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_MSG, msg);
        Log.d(TAG, "sendMsg " + intent.toUri(0));
        StbApp.sApp.sendBroadcast(intent);
    }

    public static void init() {
        Log.i(TAG,"init >");
        OttoUtils.registerOnUiThread(sMe);
        StbApp.sApp.registerReceiver(receiver, new IntentFilter(ACTION_RECEIVE));
    }

    /**
     * Created during class initialisation, so it already exists when init registers it.
     */
    public static final ArtMessageChannel sMe = new ArtMessageChannel();

    /**
     * Only notifyResult is handled. A failed result appends errorcode when present. A finished
     * result goes to the real home if the current entry is input_dvb_freq. Every result, known or
     * not, then runs an action named from it, e.g. "on_epg_sample_result_failed".
     */
    private static void onEpgSampleMsg(String msg) throws JSONException {
        JSONObject json = new JSONObject(msg);
        String action = json.getString("action");
        switch (action) {
            case "notifyResult":
                String result = json.getString("result"); // success, finished, failed
                if ("failed".equals(result)) {
                    String errcode = "";
                    if (json.has("errorcode")) {
                        errcode =  ", 错误码：" + json.get("errorcode");
                    }
                    Messager.show("采集模块启动失败"+errcode, 6000);
                } else if ("finished".equals(result)) {
                    Messager.show("DVB数据采集完成", 3000);

                    String currentId = HostActivity.getCurrentId();
                    Log.d(TAG, "onEpgSampleMsg: finished currentId = " + currentId);
                    if ("input_dvb_freq".equals(currentId)) {
                        StbApp.sApp.startActivity(EntryRouter.getRealHome());
                    }
                } else if ("success".equals(result)) {
                    Messager.show("采集模块启动成功", 3000);
                }
                BeanFactory.sMe.evalAction("on_epg_sample_result_" + result);
                break;
        }
    }

    /**
     * Plain string fields serialised by gson into the EPG startup payload.
     */
    public static class DvbFreqInfo {
        public String frequency;
        public String symbolrate;
        public String modulation;
    }

    /**
     * The action field defaults to notifyStartup, so a serialised instance is already a valid
     * startup request.
     */
    public static class EpgStartUp {
        public String action = "notifyStartup";
        public List<DvbFreqInfo> manual;
        public DvbFreqInfo mainFrequency;
    }

    /**
     * Serialises the request with the shared gson and sends it under the EpgSample name through
     * the bus path.
     */
    public static void setDvbMainFreq(EpgStartUp epgStartUp) {
        sendMsg2Art(MSG_EPG_SAMPLE, HomedDataManager.gson.toJson(epgStartUp));
    }

    /**
     * close posts a watch message carrying only the tick. DescrError posts a visible one with
     * tick, the error text and optional theme button and HTML. The HTML and button come from
     * configured selectors evaluated against the channel found by frequency and pn, with the whole
     * payload added as "error". A failed lookup or selector is logged, and the message is still
     * posted.
     */
    private void onCAMsg(String msg) throws JSONException {
        JSONObject json = new JSONObject(msg);
        String action = json.getString("action");
        if ("close".equals(action)) {
            CaProxyManager.MsgTsWatchStart mm = new CaProxyManager.MsgTsWatchStart();
            mm.tick = json.getLong("tick");
            OttoUtils.postOnUiThread(mm);
        } else if ("DescrError".equals(action)) {
            CaProxyManager.MsgTsWatchStart mm = new CaProxyManager.MsgTsWatchStart();
            mm.visiable = true;
            mm.tick = json.getLong("tick");
            // Read outside the inner try, so a payload without msg aborts the whole DescrError
            // handling.
            String msgStr = json.getString("msg");
            try {
                AbsChannel channel = LiveApp.getInstance().dataSourceManager.getChannelSource()
                        .getChannelByFrequencyServiceId(json.getLong("freq"), json.getInt("pn"));
                String styleSelector = BusinessConfig.getExtOption("vgate.ca.style_selector");
                String msgSelector = BusinessConfig.getExtOption("vgate.ca.msg_selector");
                Map<String, Object> targets = LocalIntentUtils.getExtTargets(channel);
                targets.put("error", json);
                if (!TextUtils.isEmpty(styleSelector)) {
                    mm.themeButtonId = (String) BeanFactory.sMe.evalSelector(styleSelector, channel, targets);
                    Log.d(TAG, "themeButtonId = " + mm.themeButtonId + ", styleSelector = " + styleSelector + ", channel = " + channel);
                }
                if (!TextUtils.isEmpty(msgSelector)) {
                    mm.msgHtml = (String) BeanFactory.sMe.evalSelector(msgSelector, channel, targets);
                    Log.d(TAG, "msgHtml = " + mm.msgHtml + ", msgSelector = " + msgSelector + ", channel = " + channel);
                }
            } catch (Exception e) {
                Log.w(TAG, "onCAMsg get channel failed", e);
            }
            mm.notice = Collections.singletonList(msgStr);
            OttoUtils.postOnUiThread(mm);
        } else if ("caCardOnAbsent".equals(action) || "caCardOnPresent".equals(action)) { // 插拔卡
            // Card insert and remove events update the stored CA info only while a dongle is open,
            // and refresh dongle info only once its serial number is known.
            if (DongleManager.sMe.isDongleOpened()) {
                Log.d(TAG, "cCardStateChanged set dvbgwCaInfo and notify onDongleInfoLoaded");
                DongleManager.sMe.protocol.dvbgwCaInfo = json;
                if (DongleManager.sMe.protocol.dongleSn != null) {
                    DongleManager.sMe.onDongleInfoLoaded(null);
                }
            }
        }
    }
}
