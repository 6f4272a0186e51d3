package com.melsadex.join.homed.operator.usb;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.operator.ArtMessageChannel;
import com.melsadex.join.homed.operator.ble.BleDataMonitor;
import com.melsadex.join.homed.operator.ble.BluetoothHidUtils;
import com.melsadex.join.homed.operator.channel.CloudChannelDSM;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.PermissionManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.otto.OttoCloudInitEvent;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.otto.OttoVGateDeviceChange;
import com.melsadex.join.homed.stb.stub.StubActivityA;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.iot.smit.SmitDeviceUtils;
import com.melsadex.join.iot.usb_dongle.BleDongle;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.iot.usb_dongle.DongleUtils;
import com.melsadex.join.iot.usb_dongle.ble.I10Protocol;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.json.JSONException;
import org.json.JSONObject;

public class DongleManager {
    static final String TAG = DongleManager.class.getSimpleName();

    private HandlerThread workThread;
    private HandlerThread todoThread;
    private Handler workHandler;
    private Handler todoHandler;

    public SmitDeviceUtils smitDeviceUtils;
    public DongleProtocol protocol;
    private BleDongle bleDongle;
    public OttoDongleState dongleState = new OttoDongleState();
    public String currentDeviceType;
    public boolean hasPlayCubeModule = false;

    private DongleManager() {
        SysUtils.sEnableDeviceUUID = true;
        DongleUpgradeApi.syncAppKV();
        Log.d(TAG, "sLoginDeviceId = " + BusinessConfig.sLoginDeviceId);
        DongleUtils.useSmitVidPid = Boolean.parseBoolean(BusinessConfig.getBuildConfig("USB_USE_SMIT_VID_PID", "true"));
        Log.d(TAG, "useSmitVidPid = " + DongleUtils.useSmitVidPid);
        // Login ids 2 and 4 reuse the stored auth login id. A silent login starts here only if app
        // init has already completed. For id 4, onThemeChange tries again.
        if (BusinessConfig.sLoginDeviceId == 2 || BusinessConfig.sLoginDeviceId == 4) {
            Log.d(TAG, "oid=" + DongleUpgradeApi.getAuthOID() + ", caid=" + DongleUpgradeApi.getAuthCAID());
            if (DongleUpgradeApi.hasAuthInfo() && !StbApp.isLogin()) {
                HomedDataManager.sDeviceNo = DongleUpgradeApi.getLoginID();
                Log.d(TAG, "sAppInitComplete = " + StbApp.sAppInitComplete);
                if (StbApp.sAppInitComplete) {
                    StbApp.sApp.loginSliently();
                }
            }
        }

        // -16 is the value of Process.THREAD_PRIORITY_AUDIO, so the dongle worker runs above the
        // default priority. Messages 1 and 3 are first handled 5 s and 10 s after construction.
        workThread = new HandlerThread(TAG, -16);
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), workCallback);
        workHandler.sendEmptyMessageDelayed(1, 5000);
        workHandler.sendEmptyMessageDelayed(3, 10000);

        todoThread = new HandlerThread("TodoWorker", Process.THREAD_PRIORITY_BACKGROUND);
        todoThread.start();
        todoHandler = new Handler(todoThread.getLooper());

        protocol = new DongleProtocol(StbApp.sApp);
        I10Protocol.sFactory = new WebsocketI10Sink();
        String debugPath = StbApp.getDebugPath();
        if (new File(debugPath, "mic_cfg").exists())
            protocol.debugMicDataPath = debugPath;

        buildSupportedUsbDeviceList();
        smitDeviceUtils = SmitDeviceUtils.getInstance(StbApp.sApp);

        // This registers with Otto before the BLE result is posted below, so the @Produce state is
        // available to subscribers.
        OttoUtils.registerOnUiThread(this);
        if (BusinessConfig.sBleDongle == 1 && HomedDataManager.isSystemUser()) {
            final String path = StbApp.sApp.getFilesDir().getAbsolutePath();
            Log.d(TAG, "init BleDngle path = " + path);
            bleDongle = new BleDongle(StbApp.sApp, path, protocol);
            final int ret = protocol.openBleDongle(path, "v01");
            Log.d(TAG, "bleDongleConnect ret = " + ret);
            // openBleDongle runs in the constructor, but the result is handled on the UI thread
            // through uiHandler.
            uiHandler.post(()-> {
                onDongleConnectResult(ret);
            });
        }

        IntentFilter filter = new IntentFilter("cn.melsadex.USB_DONGLE_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        StbApp.sApp.registerReceiver(receiver, filter);

        HostActivity.addClient("dongle_test", "com.melsadex.join.homed.operator.usb.DongleKeyTestFragment");
        HostActivity.addClient("dongle_ir_test", "com.melsadex.join.homed.operator.usb.DongleIRTestFragment");
        HostActivity.addClient("dongle_upgrade", "com.melsadex.join.homed.operator.usb.DongleUpgradeFragment");
        HostActivity.addClient("dongle_debug", "com.melsadex.join.homed.operator.usb.DongleDebugFragment");
        HostActivity.addClient("dongle_apkfat_list", "com.melsadex.join.homed.operator.usb.DongleApkFatListFragment");
        HostActivity.addClient("dongle_rom_list", "com.melsadex.join.homed.operator.usb.DongleRomListFragment");
        HostActivity.addClient("istick_rom_list", "com.melsadex.join.homed.operator.usb.IStickRomListFragment");
        HostActivity.addClient("smit_dongle", "com.melsadex.join.homed.operator.usb.SmitDongleFragment");
        HostActivity.addClient("smit_rom_list", "com.melsadex.join.homed.operator.usb.SmitDongleRomListFragment");
        HostActivity.addClient("device_info", "com.melsadex.join.homed.operator.usb.DeviceInfoOverlay");
        HostActivity.addClient("dongle_bind", "com.melsadex.join.homed.operator.usb.BindDongleOverlay");
        HostActivity.addClient("auth_info", "com.melsadex.join.homed.operator.usb.AuthInfoOverlay");
        HostActivity.addClient("bt_info", "com.melsadex.join.homed.operator.usb.BTDeviceStateFragment");

        HostActivity.addClient("echo_test", "com.melsadex.join.homed.operator.voice.EchoTest");
        HostActivity.addClient("aec_estimate", "com.melsadex.join.homed.operator.voice.AECDelayEstimate");

        HostActivity.addClient("account_error", "com.melsadex.join.homed.operator.usb.AccountExceptionFragment");

        Intent intent = new Intent(StbApp.sApp, StubActivityA.class);
        intent.putExtra("fragment", RCUpdateFragment.class.getName());
        intent.putExtra("_flags_", 4);
        EntryRouter.registerIntent("rc_update", intent);

        BleDataMonitor.init();

        // With a device id and app id present, only login id 4 without a supported dongle
        // authenticates at once. Otherwise isInitDevice marks a pending tv id fetch, so
        // maybeRetryGetTvId can restart it.
        if (SysUtils.hasDeviceId() && !TextUtils.isEmpty(SysUtils.getSysSpProp("ipanel.app.id"))) {
            if (BusinessConfig.sLoginDeviceId == 4) {
                boolean hasDongle = DongleUtils.hasSupportedDongle(StbApp.sApp);
                Log.i(TAG, "deviceAuth " + hasDongle);
                if (!hasDongle) {
                    uiHandler.post(()-> deviceAuth(new JSONObject()));
                }
            }
        } else {
            Log.i(TAG, "init tvId");
            isInitDevice = true;
            getTvId(6);
        }

        BluetoothHidUtils.getConnectedHidDevices(StbApp.sApp);
    }

    private boolean isInitDevice;



    public boolean isDongleOpened() {
        return protocol.isOpened();
    }

    public Handler getTodoHandler() {
        return todoHandler;
    }

    /**
     * A pid of -1 matches any product id of a matching vendor. If either array is empty, nothing
     * matches and the result is false.
     */
    public static boolean matchDevices(UsbDevice device, int[] pids, int[] vids) {
        if (device == null) return false;
        for (int pid : pids)
            for (int vid : vids)
                if (device.getVendorId()==vid && (pid==-1||device.getProductId()==pid))
                    return true;

        return false;
    }

    public List<String> getDeviceList() {
        List<String> list = new ArrayList<>();
        boolean hasSmitDevice = false, hasVGateU = false, hasVGateE = false, hasUsbGW = false;
        String cur = null, last = currentDeviceType;
        // Each USB device adds an entry "USB,<vid>,<pid>[,<serial>]". For example vid 1234 and pid
        // 5678 with serial "A1" give "USB,1234,5678,A1".
        Map<String, UsbDevice> usbs = protocol.mUsbManager.getDeviceList();
        if (usbs!=null) {
            for (Map.Entry<String, UsbDevice> entry : usbs.entrySet()) {
                UsbDevice device = entry.getValue();
                StringBuilder sb = new StringBuilder("USB,").append(device.getVendorId()).append(",").append(device.getProductId());
                // getSerialNumber exists only from API 21. Any failure while reading it just
                // leaves the serial out of the entry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        String sn = device.getSerialNumber();
                        sb.append(",").append(sn);
                    } catch (Throwable ignored) {

                    }
                }
                list.add(sb.toString());
                String type = DongleUtils.getDeviceType(device);
                if (type != null)
                    switch (type) {
                        case "vgate-u":
                            hasSmitDevice = hasVGateU = true;
                            break;
                        case "vgate-c":
                            hasSmitDevice = true;
                            break;
                        case "vgate-e":
                            hasVGateE = true;
                            break;
                        case "dvbgw-usb":
                            hasUsbGW = true;
                            break;
                    }
            }
        }

        Log.d(TAG, "getDeviceList deviceList = " + VgateRouterDetector.sMe.deviceList);
        list.addAll(VgateRouterDetector.sMe.deviceList);

        // The device the opened dongle is using takes priority over anything found by enumeration.
        if (isDongleOpened()) {
            if (smitDeviceUtils.isConnected()) {
                cur = DongleUtils.getDeviceType(smitDeviceUtils.mDevice);
            } else if (protocol.isVGateEConnected()) {
                hasVGateE = true;
                cur = "vgate-e";
            }
            Log.d(TAG, "getDeviceList current device = " + cur);
        }

        // Fallback order when nothing is in use: Smit device (vgate-u before vgate-c), then
        // vgate-e, then dvbgw-usb, then vgate-r if the router detector has entries. Otherwise cur
        // stays null.
        if (cur == null) {
            if (hasSmitDevice) {
                cur = hasVGateU ? "vgate-u" : "vgate-c";
            } else if (hasVGateE) {
                cur = "vgate-e";
            } else if (hasUsbGW) {
                cur = "dvbgw-usb";
            } else {
                if (!VgateRouterDetector.sMe.deviceList.isEmpty()) {
                    cur = "vgate-r";
                }
            }
            Log.d(TAG, "getDeviceList available device = " + cur);
        }


        // The KV store and ART are updated only when the type changes, so repeated calls with the
        // same device are silent.
        if (!TextUtils.equals(currentDeviceType, cur)){
            currentDeviceType = cur;
            if (!TextUtils.isEmpty(cur)) {
                Log.d(TAG, "getDeviceList notify new deviceType " + cur);
                KVStore.defaultStore().setAppKV("tv.device.info", cur);
                // LAN vgate types take the detected router address, and only once one is known.
                // Every other type resets vgate.lan to the local endpoint.
                if (VgateRouterDetector.isVgateLanDevice(cur)) {
                    if (!TextUtils.isEmpty(VgateRouterDetector.sMe.currentVgateIp)) {
                        Log.d(TAG, "getDeviceList set vgate.lan to " + VgateRouterDetector.sMe.currentVgateIp);
                        KVStore.defaultStore().setAppKV("vgate.lan", VgateRouterDetector.sMe.currentVgateIp);
                    }
                } else {
                    KVStore.defaultStore().setAppKV("vgate.lan", "127.0.0.1:12347");
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("action", "deviceOnline");
                    json.put("deviceType", cur);
                    ArtMessageChannel.sendMsg2Art("art.name@DeviceUpdate", json.toString());
                } catch (JSONException e) {
                }
            } else {
                // A null type clears tv.device.info only while a dongle is open. Otherwise the
                // stored value is kept.
                if (isDongleOpened()) {
                    Log.d(TAG, "getDeviceList clear tv.device.info for idu");
                    KVStore.defaultStore().removeAppKV("tv.device.info");
                } else
                    Log.d(TAG, "getDeviceList currentDeviceType = " + currentDeviceType);
            }
        }

        // At this point currentDeviceType equals cur, so the per-type options below are read for
        // the active type.
        if (!TextUtils.isEmpty(currentDeviceType)) {
            if (!HomedDataManager.isDvbPlayer()) {
                String[] prefixs = new String[]{"shift", "vod"};
                for (String prefix : prefixs) {
                    String vodServer = cur == null ? null : BusinessConfig.getExtOption(cur + "." + prefix + ".vod_server");
                    String vodFlag = cur == null ? null : BusinessConfig.getExtOption(cur + "." + prefix + ".vod_flag");
                    Log.d(TAG, "deviceType = " + cur + "." + prefix + ": vod_server=" + vodServer + ", vod_flag = " + vodFlag);

                    // The system properties are set only when both server and flag are configured.
                    // A half-configured pair removes both.
                    if (vodFlag != null && vodServer != null) {
                        System.setProperty(prefix + ".vod_server", vodServer);
                        System.setProperty(prefix + ".vod_flag", vodFlag);
                    } else {
                        Properties prop = System.getProperties();
                        if (prop != null) {
                            prop.remove(prefix + ".vod_server");
                            prop.remove(prefix + ".vod_flag");
                        }
                    }
                }
            }

            String key = "live.tsplaytype." + cur;
            // Integer.parseInt throws NumberFormatException if the configured value is not
            // numeric, and the same holds for the vod play type below.
            String tsplaytype = BusinessConfig.getExtOptionExt(null, key, "live.tsplaytype.default");
            Log.i(TAG, key + ": " + tsplaytype);
            if (!TextUtils.isEmpty(tsplaytype)) {
                BusinessConfig.sLiveTsPlayType = Integer.parseInt(tsplaytype);
            }

            key = "vod.playtype." + cur;
            String vodPlayType = BusinessConfig.getExtOptionExt(null, key, "vod.playtype.default");
            Log.i(TAG, key + ": " + vodPlayType);
            if (!TextUtils.isEmpty(vodPlayType)) {
                BusinessConfig.sVgateVodType = Integer.parseInt(vodPlayType);
            }
        }

        // DVB live needs the PlayCube module and a play type other than -1. It also needs some
        // device, or a play type of 3 or more.
        if (hasPlayCubeModule && BusinessConfig.sLiveTsPlayType!=-1 && (VgateRouterDetector.sMe.deviceList.size()>0||hasSmitDevice||hasUsbGW||hasVGateE||BusinessConfig.sLiveTsPlayType>=3)) {
            if (CloudChannelDSM.channelListSource == 1 || BusinessConfig.sLiveTsPlayType > 0) {
                BusinessConfig.sLiveUdpIcc = false;
                BusinessConfig.sLiveUrlType = 1;
                BusinessConfig.sVgateUseDvbLive = true;
            } else {
                BusinessConfig.sVgateUseDvbLive = false;
            }

        } else {
            BusinessConfig.sVgateUseDvbLive = false;
        }

        // The comparison is against the type at entry, so an OttoVGateDeviceChange is posted once
        // per actual change, even when it was made above.
        if (!TextUtils.equals(last, currentDeviceType)) {
            Log.d(TAG, "getDeviceList notify device change from " + last + " to " + currentDeviceType);
            OttoUtils.postOnUiThread(new OttoVGateDeviceChange(last, currentDeviceType));
        }

        Log.d(TAG, "getDeviceList set BusinessConfig.sVgateUseDvbLive = " + BusinessConfig.sVgateUseDvbLive + ", hasPlayCubeModule = " + hasPlayCubeModule + ", hasSmitDevice = " + hasSmitDevice
                + ", hasVGateE=" + hasVGateE + ", hasVGateU = " + hasVGateU + ", sLiveUdpIcc=" + BusinessConfig.sLiveUdpIcc + ", channelListSource = " + CloudChannelDSM.channelListSource + ", sLiveTsPlayType = " + BusinessConfig.sLiveTsPlayType + ", sVgateVodType = " + BusinessConfig.sVgateVodType + ", sLiveUrlType=" + BusinessConfig.sLiveUrlType);

        return list;
    }

    public void refreshVGateRouterList() {
        // Removing first leaves at most one pending router refresh, and it runs immediately.
        workHandler.removeMessages(3);
        workHandler.sendEmptyMessage(3);
    }

    public void maybeRetryGetTvId() {
        if (isInitDevice) {
            Log.i(TAG, "retry getTvId");
            getTvId(6);
        }
    }

    private void getTvId(final int retry) {
        Log.d(TAG, "getTvId retry = " + retry);

        // When skipped, isInitDevice keeps its value, so a later maybeRetryGetTvId can still start
        // the fetch.
        if (!StbApp.enableCloudApi || !StbApp.sApp.isUserPrivacyAgreed()) {
            Log.i(TAG, "getTvId disabled, skip");
            return;
        }

        // This drops any retry already queued, so two retry chains never run together.
        uiHandler.removeMessages(11);
        DongleUpgradeApi.sMe.getTvId(() -> {
            if (!SysUtils.hasDeviceId() && retry > 0) {
                uiHandler.removeMessages(11);
                // Starting from 6, retries 6, 5, 4 and 3 wait 10 s, and 2 and 1 wait 30 s. A
                // failure with retry 0 falls through to the completion branch.
                long delay = retry > 2 ? 10000 : 30000;
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(11, retry-1, 0), delay);
                Log.d(TAG, "getTvId failed, schedule retry in " + delay + "ms");
            } else {
                // This branch runs on success and also when retries run out without a device id.
                // In both cases waiters on tvidMutex are woken.
                isInitDevice = false;
                onDeviceStateReady();
                maybeRetryDeviceAuth();
                OttoUtils.postOnUiThread(new OttoCloudInitEvent(1));
                synchronized (tvidMutex) {
                    tvidMutex.notifyAll();
                }
            }
        });
    }

    /**
     * This is notified when the tv id flow ends, whether it succeeded or gave up.
     */
    public final Object tvidMutex = new Object();

    /**
     * Login id 4 without a dongle uses anonymous device auth. Otherwise auth by SN needs an opened
     * dongle, a known SN, loaded usr2Map and no stored auth info.
     */
    private void maybeRetryDeviceAuth() {
        if (BusinessConfig.sLoginDeviceId == 4) {
            boolean hasDongle = DongleUtils.hasSupportedDongle(StbApp.sApp);
            Log.d(TAG, "maybeRetryDeviceAuth hasDongle = " + hasDongle);
            if (!hasDongle) {
                deviceAuth(new JSONObject());
            } else if (protocol.isOpened() && !TextUtils.isEmpty(protocol.dongleSn) && protocol.usr2Map!=null && !DongleUpgradeApi.hasAuthInfo()) {
                Log.d(TAG, "maybeRetryDeviceAuth deviceAuthBySn");
                deviceAuthBySn();
            }
        } else if (BusinessConfig.sLoginDeviceId == 2 && protocol.isOpened() && !TextUtils.isEmpty(protocol.dongleSn)
                && protocol.usr2Map!=null && !DongleUpgradeApi.hasAuthInfo()) {
            Log.d(TAG, "maybeRetryDeviceAuth deviceAuthBySn");
            deviceAuthBySn();
        }
    }

    /**
     * Otto hands this latest state to each subscriber as it registers.
     */
    @Produce
    public OttoDongleState getDongleState() {
        return dongleState;
    }

    @Subscribe
    public void onPermissionResult(PermissionManager.OttoPermissionResult e) {
        Log.d(TAG, "onPermissionResult " + e.permission + " result=" + e.result);
        // This reacts to any result for this permission. Whether it was granted is not checked,
        // and the device id is re-read instead.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(e.permission)) {
            if (SysUtils.hasDeviceId()) {
                isInitDevice = false;
                onDeviceStateReady();
            } else {
                getTvId(6);
            }
        }
    }

    @Subscribe
    public void onThemeChange(ThemeManager.OttoMainThemeChanged e) {
        Log.d(TAG, "onThemeChange loginDeviceId =" + BusinessConfig.sLoginDeviceId + ", source = " + e.source);
        if (BusinessConfig.sLoginDeviceId == 4) {
            Log.d(TAG, "oid=" + DongleUpgradeApi.getAuthOID() + ", caid=" + DongleUpgradeApi.getAuthCAID());
            if (DongleUpgradeApi.hasAuthInfo() && !StbApp.isLogin()) {
                HomedDataManager.sDeviceNo = DongleUpgradeApi.getLoginID();
                StbApp.sApp.loginSliently();
            }
        } else if (BusinessConfig.sLoginDeviceId > 0) {
            if (protocol.isOpened() && !TextUtils.isEmpty(protocol.dongleSn)) {
                Log.d(TAG, "onThemeChange call onDongleInfoLoaded");
                onDongleInfoLoaded(new DongleProtocol.OttoDongleInfoLoaded(3));
            }
        } else if (BusinessConfig.sLoginDeviceId == 0) {
            if (e.source == 1 && !StbApp.isLogin()) {
                Log.d(TAG, "onThemeChange try to login");
                StbApp.sApp.loginSliently();
            }
        }

        // Source 1 refreshes the device type and reapplies dongle parameters when a dongle is
        // open.
        if (e.source == 1) {
            Log.d(TAG, "onThemeChange updateDeviceList");
            getDeviceList();

            if (protocol.isOpened()) {
                setDongleParams();
            }
        }
    }


}
