package com.melsadex.join.homed.operator.usb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import com.melsadex.join.homed.operator.UserUtils;
import com.melsadex.join.homed.operator.VGateVoiceHandler;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.stub.StubActivityZ;
import com.melsadex.join.iot.smit.SmitDeviceUtils;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.iot.usb_dongle.DongleUtils;
import com.melsadex.join.iot.usb_dongle.UsbDeviceMonitor;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DongleManager {
    static final String TAG = DongleManager.class.getSimpleName();

    // vendor/product id pairs tried in order; -1 matches any product id
    static final int[] VENDOR_IDS = new int[] {
            9434, 9434, 9434,
            9866, 12346, 19530,
            25196, 13899, 13899
    };

    /**
     * Index-aligned with VENDOR_IDS; both arrays must keep the same length.
     */
    static final int[] PRODUCT_IDS = new int[] {
            34925, 34924, -1,
            35357, 12288, 16725,
            1558, 34924, -1
    };

    public DongleProtocol protocol;
    public String currentDeviceType;
    public SmitDeviceUtils smitDeviceUtils;

    public OttoDongleState dongleState = new OttoDongleState();
    public boolean autoOpen = false;
    public int mInitState = 0;
    public boolean skipPermissionTopCheck;

    private Handler workHandler;
    /**
     * elapsedRealtime of the last permission request in ms; -1 means none since the last
     * successful open.
     */
    private long lastRequestTime = -1;
    public int lastValidDongleOpenRet = -1;
    static int lastAudioSource = -1;
    static int lastSuccessAudioSource = -1;

    public void setDongleParams() {
        if (!protocol.isOpened()) {
            Log.d(TAG, "setDongleParams not connected");
            return;
        }
        // -1 means the option is unset and parameter 1 is left alone.
        int homeMode = BusinessConfig.getExtNumOption("dongle.home.mode", -1).intValue();
        if (homeMode != -1) {
            Log.d(TAG, "setDongleParams dongle.home.mode = " + homeMode);
            protocol.setParameter(1, homeMode);
        }

        String bootMode = SysUtils.getSysSpProp("dongle.boot.mode");
        if (!TextUtils.isEmpty(bootMode)) {
            Log.d(TAG, "setDongleParams dongle.boot.mode = " + bootMode);
            // Any value not starting with 1 or 2 sets parameter 0 to 0.
            if (!bootMode.startsWith("1") && !bootMode.startsWith("2")) {
                protocol.setParameter(0, 0);
            } else {
                String params[] = bootMode.split("\\|");
                // Needs at least three fields, e.g. "1|30|60". A cloud value with two or more
                // tokens replaces fields 1 and 2 only, so "1|30|60" with cloud "10|20" sends (0,
                // 1, 10, 20). A non-numeric field throws NumberFormatException out of this method.
                if (params.length > 2) {
                    String custom = CloudApi.getCloudConfig("device.dongle_boot_mode");
                    if (!TextUtils.isEmpty(custom)) {
                        Log.d(TAG, "cloud config  = " + custom);
                        String toks[] = custom.split("\\|");
                        if (toks.length > 1) {
                            params[1] = toks[0];
                            params[2] = toks[1];
                        }
                    }
                    protocol.setParameter(0, Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]));
                } else {
                    Log.d(TAG, "invalid dongle.boot.mode " + Arrays.toString(params));
                }
            }
        }
        // Only when no device type is set; the cloud default 0 is sent as is, and only -1 skips
        // it.
        if (currentDeviceType == null) {
            int rebootDelay = CloudApi.getCloudConfig("device.dongle_reboot_delay", 0);
            if (rebootDelay != -1) {
                Log.d(TAG, "setDongleParams reboot_delay = " + rebootDelay);
                protocol.setParameterOnChange(6, rebootDelay);
            }
        }
    }

    public void onDeviceStateReady() {
        checkTvTodoList();
        if (protocol.isOpened()) {
            // rcStatus 0 clears lastRcMac; otherwise message 2 is rescheduled 5 s out. State is
            // always force posted.
            if (protocol.rcStatus == 0) {
                protocol.lastRcMac = null;
                checkDongleTodoList();
            } else {
                checkRcTodoList(0);
                uiHandler.removeMessages(2);
                uiHandler.sendEmptyMessageDelayed(2, 5000);
            }
        }
        updateDongleState(true);
    }

    public void scheduleRetryOpenUsb(long delay) {
        // Removing first keeps one pending retry; a new call replaces the earlier delay.
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, delay);
    }

    int doOpenUsb(UsbDevice device) {
        if (device == null) return -1;

        return doOpenUsb(device.getDeviceId(), device.getVendorId(), device.getProductId());
    }

    public void mayBeOpenUsb() {
        mayBeOpenUsb(-1);
    }

    public void mayBeOpenUsb(int flag) {
        mayBeOpenUsb(flag, 0);
    }

    public void mayBeOpenUsb(int flag, int delay) {
        // Before privacy consent or app init nothing happens and autoOpen stays unchanged.
        if (!StbApp.sApp.isUserPrivacyAgreed()) {
            // 拿到用户确认
            return;
        }

        if (!CloudApi.isAppInitComplete()) {
            Log.i(TAG, "mayBeOpenUsb disabled before app init complete");
            return;
        }

        Log.d(TAG, "mayBeOpenUsb mInitState = " + mInitState + ", flag = " + flag);
        // Runs once: the delayed message 9 is scheduled only on the first call and is removed by a
        // successful open.
        if (mInitState == 0) {
            if (BusinessConfig.sLoginDeviceId == 1
                    || BusinessConfig.sLoginDeviceId == 2
                    || BusinessConfig.sLoginDeviceId == 3
                    || isDongleAuthInfo()) {
                Log.d(TAG, "init schedule logout check in 120 seconds");
                uiHandler.sendEmptyMessageDelayed(9, 120 * 1000);
            }
            mInitState = 1;
        }

        autoOpen = true;
        if (flag == 1) {
            workHandler.removeMessages(2);
        }

        // Work message 2 marks an open in progress; flag 1 removed any queued one above, so a
        // forced open replaces a pending or delayed one instead of being dropped.
        if (workHandler.hasMessages(2)) {
            // already in progress
            Log.d(TAG, "mayBeOpenUsb skip, already in progress");
        } else {
            Log.d(TAG, "mayBeOpenUsb send to work thread delay = " + delay);
            if (delay > 0) {
                Message msg = workHandler.obtainMessage(2, flag, 0);
                workHandler.sendMessageDelayed(msg, delay);
            } else {
                workHandler.obtainMessage(2, flag, 0).sendToTarget();
            }
        }
    }

    public int doOpenUsb() {

        if (smitDeviceUtils.isConnected() && !isDongleOpened() && smitDeviceUtils.extUrl != null) {
            int ret = protocol.openSmitDevice(smitDeviceUtils.extUrl, smitDeviceUtils.extVer);
            Log.d(TAG, "openSmitDevice ret = " + ret);
            onDongleConnectResult(ret);
            return ret;
        }

        int result = DongleBindHelper.openBindDevice();
        Log.d(TAG, "openBindDevice result = " + result);
        if (result != -1) {
            return result;
        }

        result = doOpenSmitUsb();
        if (result != -1) {
            return result;
        }

        UsbDevice dvbGw = DongleUtils.findDvbGW(StbApp.sApp);
        if (dvbGw != null) {
            Log.d(TAG, "doOpenUsb try open dvbGw " + dvbGw.getDeviceName());
            result = doOpenUsb(dvbGw);
            if (result != -1) return result;
        }

        // First match wins, so table order matters. Stops on any result other than -1, or once
        // protocol.mdevice is set even if the open returned -1.
        for (int i = 0; i < VENDOR_IDS.length; i++) {
            result = doOpenUsb(0, VENDOR_IDS[i], PRODUCT_IDS[i]);
            if (result != -1 || protocol.mdevice != null) break;
        }

        updateDongleState(false);
        return result;
    }

    public int doOpenSmitUsb() {
        UsbDevice smitDevice = protocol.findUsbDevice("vgate-c", "vgate-u");
        if (smitDevice != null) {
            Log.d(TAG, "open smitDevice = " + smitDevice);
            int ret = smitDeviceUtils.openDevice(protocol.mUsbManager, smitDevice);
            // -10 asks for permission; any other result cancels pending message 8.
            if (ret != -10) {
                uiHandler.removeMessages(8);
            } else {
                maybeRequestPermission();
            }
            // On success message 10 is rescheduled 10 s out, replacing any pending one.
            if (ret == 0) {
                uiHandler.removeMessages(10);
                uiHandler.sendEmptyMessageDelayed(10, 10 * 1000);
            }
            return ret;
        }
        return -1;
    }

    public void resetPermissionState() {
        // Only acts when a state is set; stamping the time makes the next request wait the full
        // limit.
        if (PermissionHandleFragment.state != -1) {
            logd("reset permission state current = " + PermissionHandleFragment.state);
            PermissionHandleFragment.state = -1;
            lastRequestTime = SystemClock.elapsedRealtime();
        }
    }

    public boolean maybeRequestPermission() {
        int requestLimit = BusinessConfig.getExtNumOption("dongle.permission.request.limit", 5000).intValue();
        if (lastRequestTime == -1
                || (SystemClock.elapsedRealtime() - lastRequestTime) >= requestLimit && PermissionHandleFragment.state == -1) {
            // Still returns true when skipped for being in the background, but lastRequestTime is
            // left unchanged so the next call may try again at once.
            if (StbApp.isOnTop() || skipPermissionTopCheck) {
                Log.d(TAG, "maybeRequestPermission state = " + PermissionHandleFragment.state);
                Intent intent = new Intent(StbApp.sApp, StubActivityZ.class);
                intent.putExtra("fragment", PermissionHandleFragment.class.getName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                StbApp.sApp.startActivity(intent);
                lastRequestTime = SystemClock.elapsedRealtime();
            } else {
                logd("skip permission request, app in background");
            }
            return true;
        } else {
            long delta = SystemClock.elapsedRealtime() - lastRequestTime;
            logd("skip permission request ,delta=" + delta + ", limit = "
                    + requestLimit + ", permission state =" + PermissionHandleFragment.state);
        }

        return false;
    }

    public void maybeCheckNoCardCaState() {
        // Needs an open "dvbgw-usb" device with usr2Map; otherwise a type 1 message is posted and
        // no query is sent.
        if (!isDongleOpened() || protocol.usr2Map == null || !"dvbgw-usb".equals(protocol.getUsbDeviceType())) {
            Log.d(TAG, "maybeCheckNoCardCaState wrong device deviceType = " + protocol.getUsbDeviceType());
            OttoUtils.postOnUiThread(new OttoDongleMessage(1, "wrong device type"));
            return;
        }
        String provider = protocol.usr2Map.get("ca_provider");
        Log.d(TAG, "maybeCheckNoCardCaState provider = " + provider);
        if (TextUtils.isEmpty(provider)) {
            OttoUtils.postOnUiThread(new OttoDongleMessage(1, "ca_provider is null"));
            return;
        }
        uiHandler.removeMessages(14);
        protocol.noCardCaQuery(provider, data -> {
            Log.d(TAG, "maybeCheckNoCardCaState ret = " + data);
            int what = 1;
            String msg = "unknown";
            switch (data){
                case 0:
                    msg = "get ca auth keys";
                    DongleUpgradeApi.sMe.getCaAuthKeys();
                    break;
                case 1:
                    msg = "check no card ca";
                    // Rechecks in 30 s, keeping one pending message 14.
                    uiHandler.removeMessages(14);
                    uiHandler.sendEmptyMessageDelayed(14, 30 * 1000);
                    break;
                case 2:
                    msg = "card bind success";
                    break;
                case -1:
                    // With no reset keys the message is posted here and the callback returns, so
                    // it is not posted twice.
                    msg = "no reset_key";
                    String resetKeys = SysUtils.getSysSpProp("ipanel.auth.reset_keys");
                    if (TextUtils.isEmpty(resetKeys)) {
                        Log.d(TAG, "maybeCheckNoCardCaState no reset_key");
                        OttoUtils.postOnUiThread(new OttoDongleMessage(what, msg));
                        return;
                    }
                    DongleUpgradeApi.sMe.resetCaAuthKeys();
                    break;
            }
            OttoUtils.postOnUiThread(new OttoDongleMessage(what, msg));
        });


    }

    @Subscribe
    public void onBtDeviceStateChange(DongleProtocol.OttoBtDeviceStateChange e) {
        Log.d(TAG, "onBtDeviceStateChange type = " + e.type);
        updateDongleState(true);
        if (e.type == 1) {
            DongleProtocol.BTDeviceState state = protocol.getRcState();
            // Low battery hint shown for 5 s.
            if (state != null && isLowBattery(state)) {
                Messager.show(StringConfig.getExtString("rc.lowbattery.hint",
                        "智能遥控器电量低，请及时充电"), 5000);
            }
        } else if (e.type == 2) {
            DongleProtocol.BTDeviceState state = protocol.getRcState();
            if (state != null) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("temperature", "" + state.temperature);
                    Log.d(TAG, "reportIOTSensorInfo " + json);
                    VGateVoiceHandler.reportIOTSensorInfo(json);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public void updateDongleState(boolean forceUpdate) {
        // 0: not connected, 1: ok, 2: error, 3: connecting
        int dongleState = 0;
        if (protocol.isOpened()) {
            int error = protocol.getErrorState();
            if (error == 0) {
                dongleState = 1;
            } else {
                dongleState = 2;
            }
        } else {
            if (currentDeviceType != null || protocol.mdevice != null) {
                dongleState = 3;
            }
        }

        int rcType = 0;
        if (protocol.isIOTRemote()) {
            // 表示目前使用 IOT 遥控器
            rcType = 1;
        }

        // Only state, rcState, rcBattery and rcType are compared; a change in vid/pid, rcCharge,
        // earphoneState or otherState alone is posted only when forceUpdate is set.
        if (forceUpdate
                || dongleState != this.dongleState.state
                || protocol.rcStatus != this.dongleState.rcState
                || protocol.rcBatteryLevel != this.dongleState.rcBattery
                || this.dongleState.rcType != rcType) {
            Log.d(TAG, "updateDongleState dongle from " + this.dongleState.state + " to " + dongleState
                    + ", rc from " + this.dongleState.rcState + " to " + protocol.rcStatus
                    + ", rcType from " + this.dongleState.rcType + " to " + rcType);

            this.dongleState.state = dongleState;
            this.dongleState.type = smitDeviceUtils.isConnected()?3:0;
            this.dongleState.rcState = protocol.rcStatus;
            this.dongleState.rcBattery = protocol.rcBatteryLevel;
            if (dongleState == 1) {
                UsbDevice device = null;
                if (smitDeviceUtils.isConnected()) {
                    device = smitDeviceUtils.mDevice;
                } else if (protocol.mVGateEDevice != null) {
                    device = protocol.mVGateEDevice;
                } else {
                    device = protocol.mdevice;
                }
                // If no device is found while state is 1, the previous vid/pid are kept.
                if (device != null) {
                    this.dongleState.vid = device.getVendorId();
                    this.dongleState.pid = device.getProductId();
                }
            } else {
                this.dongleState.vid = 0;
                this.dongleState.pid = 0;
            }

            DongleProtocol.BTDeviceState state = protocol.getRcState();
            if (state != null) {
                this.dongleState.rcCharge = state.chargeStatus;
            }
            this.dongleState.rcType = rcType;

            // otherState is rebuilt on every post; earphoneState keeps its last value when no type
            // 6 device is listed.
            this.dongleState.otherState = 0;
            for (DongleProtocol.BTDeviceState btDeviceState : protocol.allDeviceStates()) {
                if (btDeviceState.type == 6) {
                    this.dongleState.earphoneState = btDeviceState.status;
                } else if (btDeviceState.type != 0 && btDeviceState.status > 0) {
                    this.dongleState.otherState = 1;
                }
            }

            // The same OttoDongleState instance is mutated and reposted each time, so subscribers
            // all hold one shared object.
            OttoUtils.postOnUiThread(this.dongleState);
        }
    }

    private int doOpenUsb(int fd, int vendorid, int productid) {
        uiHandler.removeMessages(1);
        uiHandler.removeMessages(6);
        // Returns -1 without trying when already open, so -1 also means "already open".
        if (!protocol.isOpened()) {
            int result = protocol.openUsbDevice(fd, vendorid, productid, 0xFE);
            if (result != -10) {
                uiHandler.removeMessages(8);
            }
            logd("openUsbDevice ret = " + result);
            onDongleConnectResult(result);
            return result;
        }
        return -1;
    }

    public void onDongleConnectResult(int result) {

        // -1 is never stored, so lastValidDongleOpenRet keeps the last real result.
        if (result != -1) {
            lastValidDongleOpenRet = result;
        }
        if (result == -10) {
            // permission
            maybeRequestPermission();
        } else if (result == -5) {
            // dongle 固件不支持
            Messager.show("不支持当前端子ROM版本 ", 3000);
            checkTvTodoList();
        } else if (result == 0) {
            logd("openUsbDevice device =" + protocol.mdevice);
            // An open succeeding within 3000 ms of a permission request records lastAudioSource as
            // the source that worked; lastRequestTime is then reset to -1 so the next permission
            // request is not rate limited.
            if (lastRequestTime != -1 && (SystemClock.elapsedRealtime() - lastRequestTime < 3000)) {
                logd("openUsbDevice success after requestPermission usedTime = "
                        + (SystemClock.elapsedRealtime() - lastRequestTime) + ", lastSource=" + lastAudioSource);
                lastSuccessAudioSource = lastAudioSource;
            }
            lastRequestTime = -1;
            syncAppStatus();
            OttoUtils.postOnUiThread(new OttoDongleUsbConnected());
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessageDelayed(2, 5000);
            uiHandler.removeMessages(9);
            uiHandler.removeMessages(6);
            updateDongleState(false);

            UserUtils.dismissDongleMissing();
            maybeConnectVGateE(true);
            maybeConnectCCID(true);
            // Retries VGateE/CCID on the work thread in 5 s; removing first keeps one pending
            // retry each.
            if (protocol.mVGateEDevice != null && !protocol.isVGateEConnected()) {
                Message msg = workHandler.obtainMessage(4, 0, 0);
                workHandler.removeMessages(msg.what);
                workHandler.sendMessageDelayed(msg, 5 * 1000);
            }
            if (protocol.mCCIDDevice != null && !protocol.isCCIDConnected()) {
                Message msg = workHandler.obtainMessage(5, 0, 0);
                workHandler.removeMessages(msg.what);
                workHandler.sendMessageDelayed(msg, 5 * 1000);
            }
        }
    }

    protected void syncAppStatus() {
        // Skipped while a permission state is set.
        if (protocol.isOpened() && PermissionHandleFragment.state == -1) {
            Log.d(TAG, "syncAppStatus");
            protocol.setAppStatus(KVStore.defaultStore().getAppStatus());
        }
    }

    public int maybeConnectVGateE(boolean userByMsg) {
        // Already connected: the proxy setting is turned on and -1 returned. -1 is also returned
        // when no VGateE is found.
        if (protocol.isOpened() && protocol.isVGateEConnected()) {
            SharedPreferences sp = HomedDataManager.getsHomedSettingsSP();
            Log.d(TAG, "VGateE2 enable usb proxy");
            sp.edit().putBoolean("homed.usb.proxy", true).apply();
            return -1;
        }

        if (!protocol.isVGateEConnected()) {
            Log.d(TAG, "maybeConnectVGateE requestPermission = " + userByMsg);
            UsbDevice vgateE = protocol.findVGateE();
            if (vgateE != null) {
                int result = protocol.openVGateE(vgateE);
                Log.d(TAG, "openVGateE result = " + result + ", device = " + vgateE);
                // Permission is requested only when userByMsg is set; 0 turns the proxy setting
                // on.
                if (result == -10 && userByMsg) {
                    maybeRequestPermission();
                }
                if (result == 0) {
                    SharedPreferences sp = HomedDataManager.getsHomedSettingsSP();
                    Log.d(TAG, "VGateE enable usb proxy");
                    sp.edit().putBoolean("homed.usb.proxy", true).apply();
                }

                return result;
            }
        } else if (protocol.isOpened() && protocol.isVGateEConnected()) {
            SharedPreferences sp = HomedDataManager.getsHomedSettingsSP();
            Log.d(TAG, "VGateE2 enable usb proxy");
            sp.edit().putBoolean("homed.usb.proxy", true).apply();
        }

        return -1;
    }

    public int maybeConnectCCID(boolean userByMsg) {
        // -1 when already connected or no CCID is found; permission asked only when userByMsg is
        // set.
        if (!protocol.isCCIDConnected()) {
            Log.d(TAG, "maybeConnectCCID requestPermission = " + userByMsg);
            UsbDevice ccid = protocol.findCCID();
            if (ccid != null) {
                int result = protocol.openCCID(ccid);
                Log.d(TAG, "openCCID result = " + result + ", device = " + ccid);
                if (result == -10 && userByMsg) {
                    maybeRequestPermission();
                }

                return result;
            }
        }

        return -1;
    }

    public void setAutoConnect(boolean autoConnect) {
        Log.i(TAG, "setAutoConnect " + autoConnect + ", isOpen = "
                + protocol.isOpened());
        autoOpen = autoConnect;
        // While open only protocol-error reconnects are toggled; when closed, enabling forces an
        // open with flag 1.
        if (protocol.isOpened()) {
            protocol.reconnectOnProtocolError = autoConnect;
        } else if (autoConnect) {
            mayBeOpenUsb(1);
        }
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        // autoOpen and pending open/retry messages are cleared before closing so a queued attempt
        // does not reopen the device.
        autoOpen = false;
        workHandler.removeMessages(2);
        uiHandler.removeMessages(8);
        uiHandler.removeMessages(6);
        uiHandler.removeMessages(1);
        protocol.closeUsbDevice();
        smitDeviceUtils.closeDevice();
    }

    public static class OttoDongleUsbConnected {
    }

    @Subscribe
    public void onUsbDeviceListChange(UsbDeviceMonitor.OttoUsbDeviceListChanged e) {
        Log.d(TAG, "onUsbDeviceListChange " + e);
        buildSupportedUsbDeviceList();
        getDeviceList();
    }

    private void buildSupportedUsbDeviceList() {
        List<UsbDevice> devices = DongleUtils.getSupportedDongles(StbApp.sApp);
        try {
            // For an empty list the key is removed and then set to an empty array below.
            if (devices == null || devices.isEmpty()) {
                KVStore.defaultStore().removeMemKV("usb.idongle.alive");
            }
            JSONArray jsa = new JSONArray();
            for (UsbDevice device : devices) {
                JSONObject jobj = new JSONObject();
                String deviceType = DongleUtils.getDeviceType(device);
                jobj.put("DeviceType", deviceType);
                jobj.put("VendorId", device.getVendorId());
                jobj.put("ProductId", device.getProductId());
                jobj.put("DeviceId", device.getDeviceId());
                jobj.put("ProductName", StringConfig.getExtString("dongle.name." + deviceType, deviceType));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // getSerialNumber needs API 21 and may throw; the entry is still added without
                    // SerialNumber.
                    try {
                        // dongle serialNumber
                        jobj.put("SerialNumber", device.getSerialNumber());
                    } catch (Throwable e) {
                    }
                }
                jsa.put(jobj);
            }
            KVStore.defaultStore().setMemKV("usb.idongle.alive", jsa.toString());
            Log.i(TAG, "buildSupportedUsbDeviceList usb.idongle.alive = " + KVStore.defaultStore().getMemKV("usb.idongle.alive"));
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public static class OttoDongleMessage {
        public int type;
        public String msg;

        public OttoDongleMessage(int type, String msg) {
            this.type = type;
            this.msg = msg;
        }
    }

}
