package com.melsadex.join.homed.operator.usb;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import cn.melsadex.android.otto.OttoUtils;
import com.melsadex.join.homed.operator.UserUtils;
import com.melsadex.join.homed.operator.VGateAppImpl;
import com.melsadex.join.homed.operator.XHookDelegate;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.CoreDataManager;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.stb.util.DebugUtils;
import com.melsadex.join.iot.smit.SmitDeviceUtils;
import com.melsadex.join.iot.usb_dongle.BleDongle;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.topway.homed.live.Messager;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.widget.TextView;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.Base64;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.maudio.AudioUtils;
import cn.melsadex.maudio.MAudio;
import com.melsadex.join.homed.operator.ArtMessageChannel;
import com.melsadex.join.homed.operator.VGateVoiceHandler;
import com.melsadex.join.homed.operator.ble.BleDataMonitor;
import com.melsadex.join.homed.operator.ble.BluetoothHidUtils;
import com.melsadex.join.homed.operator.channel.CloudChannelDSM;
import com.melsadex.join.homed.operator.log.LogReporter;
import com.melsadex.join.homed.stb.AppInstallService;
import com.melsadex.join.homed.stb.BaseDialog;
import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.PermissionManager;
import tv.ipanel.util.Holder;
import com.melsadex.join.homed.stb.otto.OttoCloudInitEvent;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.otto.OttoVGateDeviceChange;
import com.melsadex.join.homed.stb.stub.StubActivityA;
import com.melsadex.join.homed.stb.stub.StubActivityZ;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.iot.usb_dongle.DongleUtils;
import com.melsadex.join.iot.usb_dongle.UsbDeviceMonitor;
import com.melsadex.join.iot.usb_dongle.ble.I10Protocol;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class DongleManager {
    /**
     * Device type tags returned by DongleUtils.getDeviceType; getDeviceList,
     * maybeCheckNoCardCaState and getSmitCardID compare against the same values written as string
     * literals, so a renamed tag has to be changed there as well.
     */
    public static final String DVBGW_USB = "dvbgw-usb";
    public static final String VGATE_E = "vgate-e";
    public static final String VGATE_U = "vgate-u";
    public static final String VGATE_C = "vgate-c";
    public static final String VGATE_R="vgate-r";
    /**
     * Period in milliseconds between router scans driven by MSG_DETECD_VGATE_ROUTER on the work
     * thread.
     */
    public static final int VGATE_ROUTER_DETECT_TIME=10000;

    static final String TAG = DongleManager.class.getSimpleName();
    /**
     * Broadcast action carried by the PendingIntent in requestUsbPermission; the constructor
     * registers the receiver for the same text written out literally.
     */
    private static final String USB_PERMISSION = "cn.melsadex.USB_DONGLE_PERMISSION";
    /**
     * Eagerly built singleton: loading the class runs the constructor, which starts two threads,
     * registers a receiver and an event subscriber, so StbApp.sApp must already be set when
     * DongleManager is first touched.
     */
    public static DongleManager sMe = new DongleManager();


    /**
     * Paired by index with PRODUCT_IDS; doOpenUsb() tries entry 0, then 1, and so on, so both
     * arrays must keep the same length and order.
     */
    static final int[] VENDOR_IDS = {
            0x24DA,
            0x24DA,
            0x24DA,
            0x268A,
            0x303A,
            0x4C4A,
            0x626C,
            0x364B,
            0x364B,
            };

    /**
     * An entry of -1 is handed to openUsbDevice as it stands; matchDevices treats -1 as any
     * product id for the vendor.
     */
    static final int[] PRODUCT_IDS = {
            0x886D,
            0x886C,
            -1,
            0x8A1D,
            0x3000,
            0x4155,
            0x616,
            0x886C,
            -1,
            };

    /**
     * openMic records the audio source it tried here; onDongleConnectResult copies it into
     * lastSuccessAudioSource when the dongle opens within 3000 ms of the last permission request.
     */
    static int lastAudioSource = -1;
    static int lastSuccessAudioSource = -1;

    static final int DEVICE_ID = 0;


    // ui handler messages
    private static final int MSG_OPEN_USB = 1;
    private static final int MSG_CHECK_DONGLE_TODO = 2;
    private static final int MSG_CHECK_RC_TODO = 3;
    private static final int MSG_CHECK_TV_TODO = 4;
    private static final int MSG_RESET_TIMEOUT = 6;
    private static final int MSG_HID_TEST = 7;
    private static final int MSG_USB_PERMISSION_TIMEOUT = 8;
    private static final int MSG_LOGOUT = 9;
    private static final int MSG_CHECK_SMIT_TODO = 10;
    private static final int MSG_GET_TVID = 11;
    private static final int MSG_CHECK_RC_NUM = 12;
    private static final int MSG_CHECK_LOGIN_STATE = 13;
    private static final int MSG_CHECK_NO_CARD_CA = 14;
    // work handler messages
    private static final int MSG_PRINT_MEM_INFO = 1;
    /**
     * Work handler codes reuse the values 1 to 5 also taken by ui handler codes, so a code only
     * has meaning together with the handler it is sent to.
     */
    private static final int MSG_DO_OPEN_USB = 2;
    private static final int MSG_DETECD_VGATE_ROUTER=3;
    private static final int MSG_DO_OPEN_VGATE = 4;
    private static final int MSG_DO_OPEN_CCID = 5;
    /**
     * Holds the update dialog while it shows so processReload does not stack a second one; the
     * dialog's result listener resets it to null.
     */
    private Dialog reloadDlg;

    /**
     * Set only by getDeviceList to the chosen device tag, or null when nothing is detected;
     * updateDongleState reads a non-null value as "connecting" and setDongleParams sends the
     * reboot delay only while it is null.
     */
    public String currentDeviceType;
    /**
     * The device found by the last successful scan in MSG_DO_OPEN_USB; a different device id
     * triggers getDeviceList.
     */
    public UsbDevice currentUsbDevice;
    /**
     * When true, maybeRequestPermission launches the permission activity even while the app is not
     * on top.
     */
    public boolean skipPermissionTopCheck;

    /**
     * Runs on workThread. The returned flag only decides whether Handler.handleMessage runs
     * afterwards; workHandler is a plain Handler, so the value has no further effect.
     */
    private Handler.Callback workCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = false;
            switch (msg.what) {
                // Dumps memory information, plus file descriptor information once privacy is
                // agreed, and re-arms itself every 10000 ms; the constructor sends the first one
                // after 5000 ms.
                case MSG_PRINT_MEM_INFO: {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    PrintWriter out = new PrintWriter(bao);
                    DebugUtils.printMemInfo(out, StbApp.sApp);
                    if (StbApp.sApp.isUserPrivacyAgreed()) {
                        XHookDelegate.printFdInfo(out, 700);
                    }
                    out.flush();
                    out.close();
                    // Logged one line per entry so each logcat record stays short.
                    for (String line : bao.toString().split("\n")) {
                        Log.d("MemInfo", line);
                    }
                    workHandler.sendEmptyMessageDelayed(MSG_PRINT_MEM_INFO, 10000);
                    break;
                }

                // arg1 is the flag from mayBeOpenUsb (1 means keep retrying) and arg2 counts
                // failed attempts; with autoOpen off the message is dropped, which is how
                // disconnect stops the loop.
                case MSG_DO_OPEN_USB:
                    if(!autoOpen) {
                        return true;
                    }

                    Log.d(TAG, "MSG_DO_OPEN_USB flag = " + msg.arg1);
                    // With the main dongle already open there is nothing to scan for, so only the
                    // VGate-E and CCID side devices are attached, each allowed to ask for
                    // permission.
                    if (isDongleOpened()) {
                        maybeConnectVGateE(true);
                        maybeConnectCCID(true);
                        ret = true;

                        break;
                    }

                    int r;
                    int flag = msg.arg1;
                    // A message carrying a UsbDevice opens that device alone and never
                    // reschedules, whatever the result.
                    if(msg.obj instanceof UsbDevice){
                        doOpenUsb((UsbDevice)msg.obj);
                        break;
                    }
                    r = doOpenUsb();
                    Log.d(TAG, "MSG_DO_OPEN_USB ret = " + r + ", arg1 = " + msg.arg1);
                    // Any result but -1 means a device answered, successful or not; the smit
                    // device is preferred over protocol.mdevice as the current device, and a
                    // changed device id refreshes the device list and playback settings.
                    if (r != -1) {
                        UsbDevice usbDevice;
                        if (smitDeviceUtils.mDevice != null) {
                            usbDevice = smitDeviceUtils.mDevice;
                        } else {
                            usbDevice = protocol.mdevice;
                        }
                        if(usbDevice != null) {
                            if(currentUsbDevice == null || currentUsbDevice.getDeviceId() != usbDevice.getDeviceId()) {
                                //update current connected device list if changed
                                currentUsbDevice = usbDevice;
                                Log.d(TAG, "MSG_DO_OPEN_USB update device list");
                                getDeviceList();
                            }
                        }
                    }
                    // Retries while nothing opened: 5 s after -1 (nothing found), 2 s otherwise. A
                    // -10 keeps lastRequestTime so the permission throttle still holds, while
                    // other errors such as -5 clear it so the next -10 can ask at once.
                    if (flag == 1) {
                        if (!(r == 0 || isDongleOpened() || smitDeviceUtils.isConnected())) {
                            msg.arg2++;
                            long delay = (r == -1) ? 5 : 2;

                            if(r != -1 && r != -10){
                                lastRequestTime = -1;
                            }

                            // arg2 is raised before this test, so the first failure reschedules
                            // with 1 and the failure that makes it 201 stops: 201 attempts in all,
                            // about 400 s apart at 2 s each or 1000 s at 5 s.
                            if (msg.arg2 > 200) {
                                Log.d(TAG, "MSG_DO_OPEN_USB count = " + msg.arg2 + ", stop trying");
                                ret = true;
                            } else {
                                // While no main dongle is known and CCID is not connected, the
                                // CCID reader is tried between retries, with permission requests
                                // allowed.
                                if (protocol.mdevice == null && !protocol.isCCIDConnected()) {
                                    maybeConnectCCID(true);
                                }

                                Message msg1 = workHandler.obtainMessage(msg.what, msg.arg1, msg.arg2);
                                Log.d(TAG, "MSG_DO_OPEN_USB, retry in " + delay + "s, count=" + msg1.arg2+", ret="+r);
                                // Removing before sending keeps a single pending MSG_DO_OPEN_USB;
                                // autoOpen is read again because disconnect may have cleared it
                                // from another thread during the open.
                                workHandler.removeMessages(MSG_DO_OPEN_USB);
                                if(autoOpen) {
                                    workHandler.sendMessageDelayed(msg1, 1000 * delay);
                                }
                            }
                        } else {
                            Log.d(TAG, "MSG_DO_OPEN_USB exit");
                        }
                    }

                    break;

                // Retries only while a VGate-E device is present and its open fails. It passes
                // false so retries never raise the permission UI, and it stops after 300 failures.
                // -1 waits 5 s, any other error 2 s.
                case MSG_DO_OPEN_VGATE:
                    if(protocol.isVGateEConnected()){
                        ret = true;
                        break;
                    }
                    r = maybeConnectVGateE(false);
                    if (r !=0 && protocol.mVGateEDevice != null) {
                        if(r != -1 && r != -10){
                            lastRequestTime = -1;
                        }
                        msg.arg2++;
                        long delay = (r == -1) ? 5 : 2;

                        if (msg.arg2 > 300) {
                            Log.d(TAG, "MSG_DO_OPEN_VGATE count = " + msg.arg2 + ", stop trying");
                            ret = true;
                        } else {
                            Message msg1 = workHandler.obtainMessage(msg.what, msg.arg1, msg.arg2);
                            Log.d(TAG, "MSG_DO_OPEN_VGATE, retry in " + delay + "s, count=" + msg1.arg2 + ", ret=" + r);

                            workHandler.removeMessages(msg1.what);
                            workHandler.sendMessageDelayed(msg1, 1000 * delay);
                        }
                    }

                    break;

                // Same retry scheme as MSG_DO_OPEN_VGATE for the CCID reader, with a limit of 200
                // failures and no permission UI.
                case MSG_DO_OPEN_CCID:
                    if(protocol.isCCIDConnected()){
                        ret = true;
                        break;
                    }
                    r = maybeConnectCCID(false);
                    if (r !=0 && protocol.mCCIDDevice != null) {
                        if(r != -1 && r != -10){
                            lastRequestTime = -1;
                        }
                        msg.arg2++;
                        long delay = (r == -1) ? 5 : 2;

                        if (msg.arg2 > 200) {
                            Log.d(TAG, "MSG_DO_OPEN_CCID count = " + msg.arg2 + ", stop trying");
                            ret = true;
                        } else {
                            Message msg1 = workHandler.obtainMessage(msg.what, msg.arg1, msg.arg2);
                            Log.d(TAG, "MSG_DO_OPEN_CCID, retry in " + delay + "s, count=" + msg1.arg2 + ", ret=" + r);

                            workHandler.removeMessages(msg1.what);
                            workHandler.sendMessageDelayed(msg1, 1000 * delay);
                        }
                    }
                    break;
                // Scans for LAN routers every VGATE_ROUTER_DETECT_TIME while the ext option reads
                // 1 (the default); once it reads anything else the loop ends until
                // refreshVGateRouterList posts the message again.
                case MSG_DETECD_VGATE_ROUTER:
                    if(BusinessConfig.getExtIntOption("detecd_vgate_router",1)==1) {
                        VgateRouterDetector.sMe.updateDeviceList();
                        workHandler.sendEmptyMessageDelayed(MSG_DETECD_VGATE_ROUTER, VGATE_ROUTER_DETECT_TIME);
                    }
                    break;
                default:
                    break;
            }
            return ret;
        }
    };

    /**
     * elapsedRealtime of the last permission request, or -1 for "may ask at once";
     * maybeRequestPermission throttles on it and onDongleConnectResult uses it to spot an open
     * that follows a request within 3 s.
     */
    private long lastRequestTime = -1;
    /**
     * Last open result other than -1 (nothing found), so callers can tell why the last real
     * attempt failed.
     */
    public int lastValidDongleOpenRet = -1;

    private final Map<Integer, Integer> runningTodoTypes = new ConcurrentHashMap<Integer, Integer>();

    protected DongleUpgradeApi.TodoState lastTodoState;
    /**
     * A single mutable instance, filled in by updateDongleState and posted as is; getDongleState
     * hands the same object to new subscribers.
     */
    public OttoDongleState dongleState = new OttoDongleState();
    public boolean hasPlayCubeModule = false;
    /**
     * Gate for every automatic open: set by mayBeOpenUsb and setAutoConnect, cleared by
     * disconnect; while false, attach events, retries and permission results do not open anything.
     */
    public boolean autoOpen = false;
    /**
     * notifyAll is called on this lock once getTvId finishes, whether or not a device id was
     * obtained.
     */
    public final Object tvidMutex = new Object();
    /**
     * Stays 0 until mayBeOpenUsb passes its privacy and init checks for the first time; attach
     * broadcasts are ignored while it is 0.
     */
    public int mInitState = 0;

    private HandlerThread todoThread;
    private Handler todoHandler;

    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){
                // Forced open (flag 1) that removes any queued work-thread open; posted 1 s after
                // a USB attach or by scheduleRetryOpenUsb.
                case MSG_OPEN_USB:
                    mayBeOpenUsb(1);
                    break;
                // arg1 carries the number of retries left for getTvId.
                case MSG_GET_TVID:
                    getTvId(msg.arg1);
                    break;
                // arg1 carries the retry count; senders start at 0 and add 1 per retry.
                case MSG_CHECK_RC_TODO:
                    checkRcTodoList(msg.arg1);
                    break;
                case MSG_CHECK_TV_TODO:
                    checkTvTodoList();
                    break;
                // Sent 5 s after a dongle ROM update succeeds. Polls every 3 s until the dongle is
                // open, then reads pairing info and shows the configured hint only when no remote
                // is paired and the hint text is not empty.
                case MSG_CHECK_RC_NUM:
                    if(isDongleOpened()){
                        Log.d(TAG, "MSG_CHECK_RC_NUM");
                        protocol.getDonglePairInfo(new DongleProtocol.AsyncCallback<DongleProtocol.IStickInfo>() {
                            @Override
                            public void onResult(final DongleProtocol.IStickInfo data) {
                                if(data == null || data.cfglist == null || data.cfglist.isEmpty()) {

                                    String m = StringConfig.getExtString("dongle.no_paired_rc");
                                    Log.d(TAG, "MSG_CHECK_RC_NUM dongle.no_paired_rc = " + m);
                                    if(!TextUtils.isEmpty(m)) {
                                        Messager.show(m, BusinessConfig.getExtNumOption("dongle.no_paired_rc.time", 5000).intValue());
                                    }
                                }
                            }
                        });
                    }else{
                        Log.d(TAG, "MSG_CHECK_RC_NUM dongle not connected retry in 3s");
                        sendEmptyMessageDelayed(MSG_CHECK_RC_NUM, 3000);
                    }
                    break;
                case MSG_CHECK_NO_CARD_CA:
                    maybeCheckNoCardCaState();
                    break;
                case MSG_CHECK_DONGLE_TODO:
                    checkDongleTodoList();
                    break;
                // Posted 5 s after a device auth that produced a device number; if a host is
                // configured and login still has not happened, the app shows the dongle-missing or
                // auth information. The cast requires mOpApp to be a VGateAppImpl.
                case MSG_CHECK_LOGIN_STATE:
                    Log.i(TAG, "on MSG_CHECK_LOGIN_STATE");

                    if (!TextUtils.isEmpty(HomedDataManager.getHost())) {
                        if(!StbApp.isLogin()){
                            VGateAppImpl app = (VGateAppImpl) StbApp.sApp.mOpApp;
                            app.showDongleMissingOrAuthInfo();
                        }
                    }
                    break;
                // Posted 5 s after the dongle disconnects with autoOpen set; forces a new open
                // attempt.
                case MSG_RESET_TIMEOUT:
                    if(!autoOpen) {
                        break;
                    }

                    logd("MSG_RESET_TIMEOUT try to re open dongle");
                    mayBeOpenUsb(1);
                    break;
                // Waits, checking every 10 s, until the dongle is open and the app is on top, then
                // opens the hosted dongle_test page.
                case MSG_HID_TEST:
                    if (isDongleOpened() && StbApp.isOnTop()) {
                        Intent intent2 = EntryRouter.getHostedEntry("dongle_test");
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        StbApp.sApp.startActivity(intent2);
                    } else {
                        uiHandler.sendEmptyMessageDelayed(MSG_HID_TEST, 10000);
                    }
                    break;
                // Posted 20 s after a reason-0 permission request. If the dongle is still closed
                // and a fresh open still returns -10, permission is requested again with reason 1,
                // which arms no further timeout.
                case MSG_USB_PERMISSION_TIMEOUT:
                    if (!isDongleOpened()) {
                        int r = doOpenUsb();
                        if (r == -10) {
                            logd("Usb permission timeout, try request permission without mic hack");
                            requestUsbPermission(1);
                        }
                    }
                    break;
                // Runs 120 s after the first open attempt or a disconnect, and a successful open
                // cancels it. Auth info is cleared when no dongle is open.
                case MSG_LOGOUT:
                    boolean idReady = StbApp.sApp.mOpApp.isDeviceIdReady();
                    Log.d(TAG, "MSG_LOGOUT idReady = " + idReady + ", sLoginDeviceId = " + BusinessConfig.sLoginDeviceId);
                    if(!protocol.isOpened()) {
                        Log.d(TAG, "clear auth info");
                        DongleUpgradeApi.sMe.clearAuthInfo();
                    }

                    // Logout is forced only when logged in and either the device id is not ready
                    // or USB auth is required with no dongle open; otherwise login modes 2 and 4
                    // just post a logout event.
                    if ((idReady && (!UserUtils.isUsbAuth() || protocol.isOpened())) || !StbApp.isLogin()) {
                        if (BusinessConfig.sLoginDeviceId == 2
                                || BusinessConfig.sLoginDeviceId == 4) {
                            Log.d(TAG, "notify user logout");
                            OttoUtils.postOnUiThread(new StbApp.OttoUserLogout());
                        }

                    } else {
                        CoreDataManager.kvRemove("login");
                        HomedDataManager.sDeviceNo = null;
                        StbApp.sApp.logoutImmediately();
                        if (StbApp.isOnTop()) {
                            StbApp.sApp.startActivity(EntryRouter.getRealHome());
                        }
                    }
                    // Hosts are set up again and, outside login mode 4, the "dongle_missing"
                    // action is evaluated, whichever branch ran.
                    StbApp.sApp.setupHosts();


                    if (BusinessConfig.sLoginDeviceId != 4) {
                        BeanFactory.sMe.evalAction("dongle_missing", DongleManager.this);
                    }
                    break;
            }

        }
    };

    /**
     * Registered in the constructor for the permission action and USB attach and detach; onReceive
     * runs on the main thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            logd("onReceive " + intent.toUri(0));
            String action = intent.getAction();
            // The permission result cancels the 20 s timeout first. A missing
            // EXTRA_PERMISSION_GRANTED counts as granted, because the default passed is true.
            if (USB_PERMISSION.equals(action)) {
                uiHandler.removeMessages(MSG_USB_PERMISSION_TIMEOUT);
                if (!autoOpen) {
                    return;
                }

                boolean success = true;
                if (intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                    success = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
                }

                // Granted while the main dongle is open means the request was for a side device,
                // so VGate-E and CCID are attached; with a known device it is reopened on the work
                // thread; otherwise a forced full scan runs.
                if (success) {
                    if (protocol.isOpened()) {
                        maybeConnectVGateE(false);
                        maybeConnectCCID(false);
                    } else {
                        if (protocol.mdevice != null) {
                            workHandler.removeMessages(MSG_DO_OPEN_USB);
                            // Opening on the work thread keeps it serial with MSG_DO_OPEN_USB; if
                            // the open fails and nothing is queued, a plain retry follows in 2 s.
                            workHandler.post(() -> {
                                int ret = doOpenUsb(protocol.mdevice);
                                if(ret != 0 && !workHandler.hasMessages(MSG_DO_OPEN_USB)) {
                                    workHandler.sendEmptyMessageDelayed(MSG_DO_OPEN_USB, 2000);
                                }
                            });
                        } else {
                            workHandler.removeMessages(MSG_DO_OPEN_USB);
                            mayBeOpenUsb(1);
                        }
                    }
                } else {
                    // A denial of a reason-0 request triggers one direct request with reason 1; a
                    // denial of that one is not repeated, which ends the loop.
                    logd("try request permission directly without mic hack");
                    if(intent.getIntExtra("reason", 0) != 1) {
                        requestUsbPermission(1);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                lastRequestTime = -1;
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.d(TAG, "On USB device detached " + device);
                if (protocol.isVGateEConnected() && device!= null && device.equals(protocol.mVGateEDevice)) {
                    protocol.closeVGateEDevice();
                }

                if (smitDeviceUtils.isConnected() && device!= null && device.equals(smitDeviceUtils.mDevice)) {
                    protocol.closeUsbDevice();
                    smitDeviceUtils.closeDevice();
                } else if(protocol.isOpened() && device!= null && device.equals(protocol.mdevice)){
                    protocol.closeUsbDevice();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (mInitState == 0) {
                    logd("ignore usb attached before app init complete");
                    return;
                }
                if (!autoOpen || !StbApp.sApp.isUserPrivacyAgreed() ||
                        !CloudApi.isAppInitComplete()) {
                    logd("ignore usb attached "+" autoOpen = "+autoOpen+", isUserPrivacyAgreed = "+StbApp.sApp.isUserPrivacyAgreed() +", isAppInitComplete = "+CloudApi.isAppInitComplete());
                    return;
                }
                uiHandler.removeMessages(MSG_OPEN_USB);

                workHandler.removeMessages(MSG_DO_OPEN_USB);
                uiHandler.sendEmptyMessageDelayed(MSG_OPEN_USB, 1000);
            }
        }
    };

    /**
     * protocol.rcSetSleepTimeout captured when this class set a long RC sleep; the sleep is reset
     * to 5 only while the protocol still reports this value, so a later setting made elsewhere is
     * left alone.
     */
    private long rcUpdateSleepTimeout = 0;

    /**
     * Digests of an apk and a component already installed and waiting for a restart; the same
     * digest offered again is skipped with a "ready, please restart" message.
     */
    private String pendingApkMd5 = null;
    private String pendingCmpntMd5 = null;
    private DongleUpgradeApi.TodoEntry whoreUpdateStart = null;

    /**
     * -1 makes processReload return without restarting or asking.
     */
    public int reloadFlag = 0;

    private HandlerThread workThread;
    private Handler workHandler;

    public DongleProtocol protocol;
    public SmitDeviceUtils smitDeviceUtils;
    private BleDongle bleDongle;
    private boolean isInitDevice = false;

    /**
     * Private: built once through sMe. The order matters: threads come before any handler use, and
     * protocol before anything that reads it.
     */
    private DongleManager() {
        SysUtils.sEnableDeviceUUID = true;
        DongleUpgradeApi.syncAppKV();
        Log.d(TAG, "sLoginDeviceId = " + BusinessConfig.sLoginDeviceId);
        DongleUtils.useSmitVidPid = Boolean.parseBoolean(BusinessConfig.getBuildConfig("USB_USE_SMIT_VID_PID", "true"));
        Log.d(TAG, "useSmitVidPid = " + DongleUtils.useSmitVidPid);
        // Login modes 2 and 4 keep auth data from the cloud; with stored auth and no login, the
        // stored login id becomes the device number, and a silent login starts only if app init
        // has already completed.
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

        // The dongle worker runs at audio priority, above the default.
        // MSG_PRINT_MEM_INFO and MSG_DETECD_VGATE_ROUTER are first handled 5 s
        // and 10 s after construction.
        workThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_AUDIO);
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), workCallback);
        workHandler.sendEmptyMessageDelayed(MSG_PRINT_MEM_INFO, 5000);
        workHandler.sendEmptyMessageDelayed(MSG_DETECD_VGATE_ROUTER, 10000);

        todoThread = new HandlerThread("TodoWorker", Process.THREAD_PRIORITY_BACKGROUND);
        todoThread.start();
        todoHandler = new Handler(todoThread.getLooper());

        // WebsocketI10Sink is installed as the I10Protocol factory; a mic_cfg file in the debug
        // path turns on mic data dumps to that path.
        protocol = new DongleProtocol(StbApp.sApp);
        I10Protocol.sFactory = new WebsocketI10Sink();
        String debugPath = StbApp.getDebugPath();
        if (new File(debugPath, "mic_cfg").exists())
            protocol.debugMicDataPath = debugPath;

        buildSupportedUsbDeviceList();
        smitDeviceUtils = SmitDeviceUtils.getInstance(StbApp.sApp);

        // Registration comes after protocol and smitDeviceUtils are assigned, since the subscriber
        // methods and the producer read them.
        OttoUtils.registerOnUiThread(this);
        // The BLE dongle is opened only when BusinessConfig.sBleDongle is 1 and the user is the
        // system user; the result is handled on the main thread through onDongleConnectResult.
        if (BusinessConfig.sBleDongle == 1 && HomedDataManager.isSystemUser()) {
            final String path = StbApp.sApp.getFilesDir().getAbsolutePath();
            Log.d(TAG, "init BleDngle path = " + path);
            bleDongle = new BleDongle(StbApp.sApp, path, protocol);
            final int ret = protocol.openBleDongle(path, "v01");
            Log.d(TAG, "bleDongleConnect ret = " + ret);
            uiHandler.post(()-> {
                onDongleConnectResult(ret);
            });
        }

        // Same action text as USB_PERMISSION, plus the system USB attach and detach actions.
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
        HostActivity.addClient("xiaowei_search", "com.melsadex.xiaowei.view.view.XiaoweiSearchActivity");

        HostActivity.addClient("account_error", "com.melsadex.join.homed.operator.usb.AccountExceptionFragment");

        // The rc_update entry shows RCUpdateFragment in StubActivityA; updatePartitions launches
        // it for remote control images.
        Intent intent = new Intent(StbApp.sApp, StubActivityA.class);
        intent.putExtra("fragment", RCUpdateFragment.class.getName());
        intent.putExtra("_flags_", 4);
        EntryRouter.registerIntent("rc_update", intent);

        BleDataMonitor.init();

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



    /**
     * True only for the main dongle link; VGate-E and CCID side connections are tracked separately
     * by protocol.
     */
    public boolean isDongleOpened() {
        return protocol.isOpened();
    }

    public Handler getTodoHandler() {
        return todoHandler;
    }

    /**
     * Tests every pid against every vid, not pairs by index like VENDOR_IDS and PRODUCT_IDS; a pid
     * of -1 matches any product. Example: vids {0x24DA}, pids {-1} matches a device with vendor
     * 0x24DA and any product. Empty arrays or a null device give false.
     */
    public static boolean matchDevices(UsbDevice device, int[] pids, int[] vids) {
        if (device == null) return false;
        for (int pid : pids)
            for (int vid : vids)
                if (device.getVendorId()==vid && (pid==-1||device.getProductId()==pid))
                    return true;

        return false;
    }

    /**
     * Returns one "USB,vid,pid[,serial]" string per attached USB device plus the router entries,
     * and as side effects picks currentDeviceType, stores it, updates playback settings and posts
     * an OttoVGateDeviceChange when it changed.
     */
    public List<String> getDeviceList() {
        List<String> list = new ArrayList<>();
        boolean hasSmitDevice = false, hasVGateU = false, hasVGateE = false, hasUsbGW = false;
        String cur = null, last = currentDeviceType;
        Map<String, UsbDevice> usbs = protocol.mUsbManager.getDeviceList();
        if (usbs!=null) {
            for (Map.Entry<String, UsbDevice> entry : usbs.entrySet()) {
                UsbDevice device = entry.getValue();
                StringBuilder sb = new StringBuilder("USB,").append(device.getVendorId()).append(",").append(device.getProductId());
                // getSerialNumber can throw when the app lacks permission for the device; the
                // serial is then left out of the entry.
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

        // An open device decides the type first: the smit device's own type, or "vgate-e". A plain
        // open dongle leaves cur null here, and the type is then chosen from what is attached.
        if (isDongleOpened()) {
            if (smitDeviceUtils.isConnected()) {
                cur = DongleUtils.getDeviceType(smitDeviceUtils.mDevice);
            } else if (protocol.isVGateEConnected()) {
                hasVGateE = true;
                cur = "vgate-e";
            }
            Log.d(TAG, "getDeviceList current device = " + cur);
        }

        // Priority order: smit (vgate-u before vgate-c), then vgate-e, then dvbgw-usb, then
        // "vgate-r" when routers were found. Example: vgate-e and dvbgw-usb attached, nothing
        // open, gives "vgate-e".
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


        // On a change to a non-empty type, tv.device.info is stored, vgate.lan points at the
        // router address for LAN types or the local proxy address otherwise, and a deviceOnline
        // message goes out; a change to empty removes tv.device.info only while the dongle is
        // open.
        if (!TextUtils.equals(currentDeviceType, cur)){
            currentDeviceType = cur;
            if (!TextUtils.isEmpty(cur)) {
                Log.d(TAG, "getDeviceList notify new deviceType " + cur);
                KVStore.defaultStore().setAppKV("tv.device.info", cur);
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
                if (isDongleOpened()) {
                    Log.d(TAG, "getDeviceList clear tv.device.info for idu");
                    KVStore.defaultStore().removeAppKV("tv.device.info");
                } else
                    Log.d(TAG, "getDeviceList currentDeviceType = " + currentDeviceType);
            }
        }

        // For non-DVB players, shift and vod server settings come from ext options keyed by type,
        // e.g. "vgate-e.vod.vod_server"; both server and flag must be set, otherwise both system
        // properties are removed.
        if (!TextUtils.isEmpty(currentDeviceType)) {
            if (!HomedDataManager.isDvbPlayer()) {
                String[] prefixs = new String[]{"shift", "vod"};
                for (String prefix : prefixs) {
                    String vodServer = cur == null ? null : BusinessConfig.getExtOption(cur + "." + prefix + ".vod_server");
                    String vodFlag = cur == null ? null : BusinessConfig.getExtOption(cur + "." + prefix + ".vod_flag");
                    Log.d(TAG, "deviceType = " + cur + "." + prefix + ": vod_server=" + vodServer + ", vod_flag = " + vodFlag);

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

            // The type-specific key falls back to the .default key; a non-empty value must be a
            // decimal integer, since it goes through Integer.parseInt.
            String key = "live.tsplaytype." + cur;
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

        // DVB live needs the play cube module, a ts play type other than -1, and a gateway or
        // router device or a play type of at least 3; it is then on only when the channel list
        // source is 1 or the play type is above 0.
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

        // last was read on entry, so exactly one change event is posted per change of type, even
        // when the tag block above ran.
        if (!TextUtils.equals(last, currentDeviceType)) {
            Log.d(TAG, "getDeviceList notify device change from " + last + " to " + currentDeviceType);
            OttoUtils.postOnUiThread(new OttoVGateDeviceChange(last, currentDeviceType));
        }

        Log.d(TAG, "getDeviceList set BusinessConfig.sVgateUseDvbLive = " + BusinessConfig.sVgateUseDvbLive + ", hasPlayCubeModule = " + hasPlayCubeModule + ", hasSmitDevice = " + hasSmitDevice
                + ", hasVGateE=" + hasVGateE + ", hasVGateU = " + hasVGateU + ", sLiveUdpIcc=" + BusinessConfig.sLiveUdpIcc + ", channelListSource = " + CloudChannelDSM.channelListSource + ", sLiveTsPlayType = " + BusinessConfig.sLiveTsPlayType + ", sVgateVodType = " + BusinessConfig.sVgateVodType + ", sLiveUrlType=" + BusinessConfig.sLiveUrlType);

        return list;
    }

    /**
     * Runs a router scan now and restarts the 10 s cycle, dropping the pending one so two cycles
     * never run side by side.
     */
    public void refreshVGateRouterList() {
        workHandler.removeMessages(MSG_DETECD_VGATE_ROUTER);
        workHandler.sendEmptyMessage(MSG_DETECD_VGATE_ROUTER);
    }

    /**
     * Only repeats the fetch while a TV id fetch is still marked pending.
     */
    public void maybeRetryGetTvId() {
        if (isInitDevice) {
            Log.i(TAG, "retry getTvId");
            getTvId(6);
        }
    }

    /**
     * Does nothing without cloud API or privacy consent. When no device id came back and retries
     * remain, the next attempt waits 10 s while retry is above 2, 30 s after that.
     */
    private void getTvId(final int retry) {
        Log.d(TAG, "getTvId retry = " + retry);

        if (!StbApp.enableCloudApi || !StbApp.sApp.isUserPrivacyAgreed()) {
            Log.i(TAG, "getTvId disabled, skip");
            return;
        }

        uiHandler.removeMessages(MSG_GET_TVID);
        DongleUpgradeApi.sMe.getTvId(() -> {
            // Example from retry 6: failures at 6, 5, 4 and 3 wait 10 s each, at 2 and 1 wait 30
            // s; the call with retry 0 takes the else branch and marks the device ready even
            // without an id.
            if (!SysUtils.hasDeviceId() && retry > 0) {
                uiHandler.removeMessages(MSG_GET_TVID);
                long delay = retry > 2 ? 10000 : 30000;
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_GET_TVID, retry-1, 0), delay);
                Log.d(TAG, "getTvId failed, schedule retry in " + delay + "ms");
            } else {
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
     * Mode 4 with no supported dongle authenticates with empty info; modes 2 and 4 with an open
     * dongle whose serial and usr2Map are loaded authenticate by serial, but only while no auth
     * info is stored.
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
     * The event bus calls this when a subscriber for OttoDongleState registers, handing it the
     * current state object.
     */
    @Produce
    public OttoDongleState getDongleState() {
        return dongleState;
    }

    /**
     * Only the storage permission result matters: with a device id the device becomes ready,
     * otherwise the TV id fetch starts with 6 retries.
     */
    @Subscribe
    public void onPermissionResult(PermissionManager.OttoPermissionResult e) {
        Log.d(TAG, "onPermissionResult " + e.permission + " result=" + e.result);
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(e.permission)) {
            if (SysUtils.hasDeviceId()) {
                isInitDevice = false;
                onDeviceStateReady();
            } else {
                getTvId(6);
            }
        }
    }

    /**
     * Mode 4 logs in silently with stored auth; other positive modes replay dongle info handling
     * with code 3 when an open dongle has a serial; mode 0 logs in when the change came from
     * source 1.
     */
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

        // Source 1 also refreshes the device list and, with the dongle open, pushes the dongle
        // parameters again.
        if (e.source == 1) {
            Log.d(TAG, "onThemeChange updateDeviceList");
            getDeviceList();

            if (protocol.isOpened()) {
                setDongleParams();
            }
        }
    }

    /**
     * Pushes parameters to an open dongle: 1 is the home mode from ext options, skipped at -1; 0
     * is the boot mode; 6 is the reboot delay, sent only while no device type is known.
     */
    public void setDongleParams() {
        if (!protocol.isOpened()) {
            Log.d(TAG, "setDongleParams not connected");
            return;
        }
        int homeMode = BusinessConfig.getExtNumOption("dongle.home.mode", -1).intValue();
        if (homeMode != -1) {
            Log.d(TAG, "setDongleParams dongle.home.mode = " + homeMode);
            protocol.setParameter(1, homeMode);
        }

        String bootMode = SysUtils.getSysSpProp("dongle.boot.mode");
        if (!TextUtils.isEmpty(bootMode)) {
            Log.d(TAG, "setDongleParams dongle.boot.mode = " + bootMode);
            // A boot mode not starting with "1" or "2" sends 0. Otherwise "a|b|c" is split and a
            // cloud value "x|y" replaces b and c: "1|10|20" with cloud "5|6" sends (0, 1, 5, 6).
            // Fewer than three fields is only logged, and each field must parse as an integer.
            if (!bootMode.startsWith("1") && !bootMode.startsWith("2")) {
                protocol.setParameter(0, 0);
            } else {
                String params[] = bootMode.split("\\|");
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
        if (currentDeviceType == null) {
            // The cloud default of 0 is sent; -1 skips the call.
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
            // rcStatus 0 clears lastRcMac; otherwise MSG_CHECK_DONGLE_TODO is rescheduled 5 s out. State is
            // always force posted.
            if (protocol.rcStatus == 0) {
                protocol.lastRcMac = null;
                checkDongleTodoList();
            } else {
                checkRcTodoList(0);
                uiHandler.removeMessages(MSG_CHECK_DONGLE_TODO);
                uiHandler.sendEmptyMessageDelayed(MSG_CHECK_DONGLE_TODO, 5000);
            }
        }
        updateDongleState(true);
    }

    /**
     * Replaces any pending forced open with one after delay milliseconds.
     */
    public void scheduleRetryOpenUsb(long delay) {
        uiHandler.removeMessages(MSG_OPEN_USB);
        uiHandler.sendEmptyMessageDelayed(MSG_OPEN_USB, delay);
    }

    /**
     * A null device gives -1, the same code as "nothing found", so callers treat both alike.
     */
    int doOpenUsb(UsbDevice device) {
        if (device == null) return -1;

        return doOpenUsb(device.getDeviceId(), device.getVendorId(), device.getProductId());
    }

    /**
     * The default flag -1, like any value but 1, makes a single attempt; only flag 1 retries in
     * MSG_DO_OPEN_USB.
     */
    public void mayBeOpenUsb() {
        mayBeOpenUsb(-1);
    }

    public void mayBeOpenUsb(int flag) {
        mayBeOpenUsb(flag, 0);
    }

    /**
     * Returns quietly until the user agrees to privacy and cloud init completes, so early calls
     * are dropped, not deferred.
     */
    public void mayBeOpenUsb(int flag, int delay) {
        if (!StbApp.sApp.isUserPrivacyAgreed()) {
            // 拿到用户确认
            return;
        }

        if (!CloudApi.isAppInitComplete()) {
            Log.i(TAG, "mayBeOpenUsb disabled before app init complete");
            return;
        }

        Log.d(TAG, "mayBeOpenUsb mInitState = " + mInitState + ", flag = " + flag);
        // Runs once: the delayed MSG_LOGOUT is scheduled only on the first call and is removed by a
        // successful open.
        if (mInitState == 0) {
            if (BusinessConfig.sLoginDeviceId == 1
                    || BusinessConfig.sLoginDeviceId == 2
                    || BusinessConfig.sLoginDeviceId == 3
                    || isDongleAuthInfo()) {
                Log.d(TAG, "init schedule logout check in 120 seconds");
                uiHandler.sendEmptyMessageDelayed(MSG_LOGOUT, 120 * 1000);
            }
            mInitState = 1;
        }

        // Set on every call that passes the gates, which also enables the attach and permission
        // paths in the receiver.
        autoOpen = true;
        if (flag == 1) {
            workHandler.removeMessages(MSG_DO_OPEN_USB);
        }

        // A queued MSG_DO_OPEN_USB marks an open in progress; flag 1 removed any queued one above, so a
        // forced open replaces a pending or delayed one instead of being dropped.
        if (workHandler.hasMessages(MSG_DO_OPEN_USB)) {
            // already in progress
            Log.d(TAG, "mayBeOpenUsb skip, already in progress");
        } else {
            Log.d(TAG, "mayBeOpenUsb send to work thread delay = " + delay);
            // delay is in milliseconds; with 0 the open is queued at once.
            if (delay > 0) {
                Message msg = workHandler.obtainMessage(MSG_DO_OPEN_USB, flag, 0);
                workHandler.sendMessageDelayed(msg, delay);
            } else {
                workHandler.obtainMessage(MSG_DO_OPEN_USB, flag, 0).sendToTarget();
            }
        }
    }

    /**
     * Tries in order: an already known smit device with an ext url, a bound device, a smit USB
     * device, a DVB gateway, then the vendor and product table. The first result other than -1 is
     * returned; codes seen here are 0 success, -1 nothing found, -10 no permission and -5
     * unsupported firmware.
     */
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

        for (int i = 0; i < VENDOR_IDS.length; i++) {
            result = doOpenUsb(0, VENDOR_IDS[i], PRODUCT_IDS[i]);
            // The table scan also stops once protocol.mdevice is set, so a found device ends the
            // scan even if its open returned -1.
            if (result != -1 || protocol.mdevice != null) break;
        }

        updateDongleState(false);
        return result;
    }

    /**
     * Opens the first vgate-c or vgate-u device; -1 means none is attached.
     */
    public int doOpenSmitUsb() {
        UsbDevice smitDevice = protocol.findUsbDevice("vgate-c", "vgate-u");
        if (smitDevice != null) {
            Log.d(TAG, "open smitDevice = " + smitDevice);
            int ret = smitDeviceUtils.openDevice(protocol.mUsbManager, smitDevice);
            // -10 asks for permission; any other result cancels a pending MSG_USB_PERMISSION_TIMEOUT.
            if (ret != -10) {
                uiHandler.removeMessages(MSG_USB_PERMISSION_TIMEOUT);
            } else {
                maybeRequestPermission();
            }
            // On success MSG_CHECK_SMIT_TODO is rescheduled 10 s out, replacing any pending one.
            if (ret == 0) {
                uiHandler.removeMessages(MSG_CHECK_SMIT_TODO);
                uiHandler.sendEmptyMessageDelayed(MSG_CHECK_SMIT_TODO, 10 * 1000);
            }
            return ret;
        }
        return -1;
    }

    /**
     * Marks the permission flow as over and stamps lastRequestTime now, so the next
     * maybeRequestPermission waits the full request limit.
     */
    public void resetPermissionState() {
        if (PermissionHandleFragment.state != -1) {
            logd("reset permission state current = " + PermissionHandleFragment.state);
            PermissionHandleFragment.state = -1;
            lastRequestTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * May ask when no request is recorded, or when the limit has passed and no permission flow is
     * active; with && above ||, -1 skips the state test. Example with 5000 ms: last request at 10
     * s, call at 13 s is skipped (delta 3000); at 15 s with state -1 it launches.
     */
    public boolean maybeRequestPermission() {
        int requestLimit = BusinessConfig.getExtNumOption("dongle.permission.request.limit", 5000).intValue();
        if (lastRequestTime == -1
                || (SystemClock.elapsedRealtime() - lastRequestTime) >= requestLimit && PermissionHandleFragment.state == -1) {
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
            // Returns true even when skipped because the app is in the background, so callers
            // cannot tell whether the activity started.
            return true;
        } else {
            long delta = SystemClock.elapsedRealtime() - lastRequestTime;
            logd("skip permission request ,delta=" + delta + ", limit = "
                    + requestLimit + ", permission state =" + PermissionHandleFragment.state);
        }

        return false;
    }

    /**
     * Runs only for an open dvbgw-usb dongle with usr2Map and a ca_provider; every outcome is
     * reported as an OttoDongleMessage of type 1.
     */
    public void maybeCheckNoCardCaState() {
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
        uiHandler.removeMessages(MSG_CHECK_NO_CARD_CA);
        protocol.noCardCaQuery(provider, data -> {
            Log.d(TAG, "maybeCheckNoCardCaState ret = " + data);
            int what = 1;
            String msg = "unknown";
            // Query result 0 fetches CA auth keys, 1 rechecks in 30 s, 2 means the card is bound,
            // -1 resets keys only when ipanel.auth.reset_keys is set; other values report
            // "unknown".
            switch (data){
                case 0:
                    msg = "get ca auth keys";
                    DongleUpgradeApi.sMe.getCaAuthKeys();
                    break;
                case 1:
                    msg = "check no card ca";
                    // Rechecks in 30 s, keeping one pending MSG_CHECK_NO_CARD_CA.
                    uiHandler.removeMessages(MSG_CHECK_NO_CARD_CA);
                    uiHandler.sendEmptyMessageDelayed(MSG_CHECK_NO_CARD_CA, 30 * 1000);
                    break;
                case 2:
                    msg = "card bind success";
                    break;
                case -1:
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

    /**
     * Every change republishes the state. Type 1 shows the low-battery hint when isLowBattery
     * holds; type 2 reports the remote's temperature as an IoT sensor value.
     */
    @Subscribe
    public void onBtDeviceStateChange(DongleProtocol.OttoBtDeviceStateChange e) {
        Log.d(TAG, "onBtDeviceStateChange type = " + e.type);
        updateDongleState(true);
        if (e.type == 1) {
            DongleProtocol.BTDeviceState state = protocol.getRcState();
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

    /**
     * Posts only on a change of state, remote status, battery or remote type, or when forced; vid,
     * pid, charge and earphone changes alone do not post. Example: not opened but
     * currentDeviceType "vgate-e" gives state 3.
     */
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
            // vid and pid come from the smit device, then the VGate-E device, then
            // protocol.mdevice; any state other than 1 resets both to 0.
            if (dongleState == 1) {
                UsbDevice device = null;
                if (smitDeviceUtils.isConnected()) {
                    device = smitDeviceUtils.mDevice;
                } else if (protocol.mVGateEDevice != null) {
                    device = protocol.mVGateEDevice;
                } else {
                    device = protocol.mdevice;
                }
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

            // otherState is rebuilt on every post; earphoneState keeps its last value when no
            // headphone device is listed.
            this.dongleState.otherState = 0;
            for (DongleProtocol.BTDeviceState btDeviceState : protocol.allDeviceStates()) {
                if (btDeviceState.type == DongleProtocol.BT_PERIPH_HEADERPHONE) {
                    this.dongleState.earphoneState = btDeviceState.status;
                } else if (btDeviceState.type != 0 && btDeviceState.status > 0) {
                    this.dongleState.otherState = 1;
                }
            }

            OttoUtils.postOnUiThread(this.dongleState);
        }
    }

    /**
     * Cancels pending forced opens and the reset timer before trying; returns -1 without trying
     * when the dongle is already open, the same code as "nothing found".
     */
    private int doOpenUsb(int fd, int vendorid, int productid) {
        uiHandler.removeMessages(MSG_OPEN_USB);
        uiHandler.removeMessages(MSG_RESET_TIMEOUT);
        if (!protocol.isOpened()) {
            int result = protocol.openUsbDevice(fd, vendorid, productid, 0xFE);
            if (result != -10) {
                uiHandler.removeMessages(MSG_USB_PERMISSION_TIMEOUT);
            }
            logd("openUsbDevice ret = " + result);
            onDongleConnectResult(result);
            return result;
        }
        return -1;
    }

    public void onDongleConnectResult(int result) {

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
            // An open within 3000 ms of a permission request marks the audio source tried last as
            // the one that worked.
            if (lastRequestTime != -1 && (SystemClock.elapsedRealtime() - lastRequestTime < 3000)) {
                logd("openUsbDevice success after requestPermission usedTime = "
                        + (SystemClock.elapsedRealtime() - lastRequestTime) + ", lastSource=" + lastAudioSource);
                lastSuccessAudioSource = lastAudioSource;
            }
            lastRequestTime = -1;
            syncAppStatus();
            OttoUtils.postOnUiThread(new OttoDongleUsbConnected());
            uiHandler.removeMessages(MSG_CHECK_DONGLE_TODO);
            uiHandler.sendEmptyMessageDelayed(MSG_CHECK_DONGLE_TODO, 5000);
            uiHandler.removeMessages(MSG_LOGOUT);
            uiHandler.removeMessages(MSG_RESET_TIMEOUT);
            updateDongleState(false);

            UserUtils.dismissDongleMissing();
            maybeConnectVGateE(true);
            maybeConnectCCID(true);
            if (protocol.mVGateEDevice != null && !protocol.isVGateEConnected()) {
                Message msg = workHandler.obtainMessage(MSG_DO_OPEN_VGATE, 0, 0);
                workHandler.removeMessages(msg.what);
                workHandler.sendMessageDelayed(msg, 5 * 1000);
            }
            if (protocol.mCCIDDevice != null && !protocol.isCCIDConnected()) {
                Message msg = workHandler.obtainMessage(MSG_DO_OPEN_CCID, 0, 0);
                workHandler.removeMessages(msg.what);
                workHandler.sendMessageDelayed(msg, 5 * 1000);
            }
        }
    }

    /**
     * Skipped while the permission flow is active, because PermissionHandleFragment sets app
     * status 0 for that time and onDestroy calls this again when the flow ends.
     */
    protected void syncAppStatus() {
        if (protocol.isOpened() && PermissionHandleFragment.state == -1) {
            Log.d(TAG, "syncAppStatus");
            protocol.setAppStatus(KVStore.defaultStore().getAppStatus());
        }
    }

    /**
     * Returns 0 when VGate-E opens, -1 when it is already connected or absent, or another open
     * error; connected or opened means the homed.usb.proxy setting is turned on. Only userByMsg
     * true may raise the permission UI on -10.
     */
    public int maybeConnectVGateE(boolean userByMsg) {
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

    /**
     * Returns -1 when CCID is already connected or no reader is found, otherwise the open result;
     * as with VGate-E, only userByMsg true asks for permission on -10.
     */
    public int maybeConnectCCID(boolean userByMsg) {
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

    /**
     * With the dongle open, the flag only changes whether the protocol reconnects after protocol
     * errors; with it closed, true starts a forced open.
     */
    public void setAutoConnect(boolean autoConnect) {
        Log.i(TAG, "setAutoConnect " + autoConnect + ", isOpen = "
                + protocol.isOpened());
        autoOpen = autoConnect;
        if (protocol.isOpened()) {
            protocol.reconnectOnProtocolError = autoConnect;
        } else if (autoConnect) {
            mayBeOpenUsb(1);
        }
    }

    /**
     * Clears autoOpen first so in-flight work-thread opens stop rescheduling, drops pending open
     * and permission timers, then closes both protocol and smit device.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect");
        autoOpen = false;
        workHandler.removeMessages(MSG_DO_OPEN_USB);
        uiHandler.removeMessages(MSG_USB_PERMISSION_TIMEOUT);
        uiHandler.removeMessages(MSG_RESET_TIMEOUT);
        uiHandler.removeMessages(MSG_OPEN_USB);
        protocol.closeUsbDevice();
        smitDeviceUtils.closeDevice();
    }

    /**
     * Posted after each successful open; it carries no data.
     */
    public static class OttoDongleUsbConnected {
    }

    @Subscribe
    public void onUsbDeviceListChange(UsbDeviceMonitor.OttoUsbDeviceListChanged e) {
        Log.d(TAG, "onUsbDeviceListChange " + e);
        buildSupportedUsbDeviceList();
        getDeviceList();
    }

    /**
     * Publishes the supported dongles as a JSON array in the memory key usb.idongle.alive; an
     * empty list leaves "[]", while a null list removes the key and the loop's exception is only
     * logged.
     */
    private void buildSupportedUsbDeviceList() {
        List<UsbDevice> devices = DongleUtils.getSupportedDongles(StbApp.sApp);
        try {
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
                // The display name comes from string config key dongle.name.<type>, falling back
                // to the type tag itself.
                jobj.put("ProductName", StringConfig.getExtString("dongle.name." + deviceType, deviceType));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

    /**
     * Status messages for the UI; device auth steps post type 0 and the no-card CA check posts
     * type 1.
     */
    public static class OttoDongleMessage {
        public int type;
        public String msg;

        public OttoDongleMessage(int type, String msg) {
            this.type = type;
            this.msg = msg;
        }
    }

	/**
	 * Any connect with the dongle open rechecks the no-card CA state.
	 */
	@Subscribe
	public void onNetStateChange(OttoNetworkSate state) {
		if (state.connected && isDongleOpened()) {
            maybeCheckNoCardCaState();
		}

		// 1000: usb network
		if (state.connected && state.type == 1000) {
			// Only one MSG_CHECK_TV_TODO is kept pending. Each new USB network connect moves it to 15
			// seconds after that connect.
			uiHandler.removeMessages(MSG_CHECK_TV_TODO);
			Log.d(TAG, "usb net connected, schedule tv todo in 15 seconds");
			uiHandler.sendEmptyMessageDelayed(MSG_CHECK_TV_TODO, 15000);
		}
	}

	/**
	 * Handles a freshly read dongle identity: the serial goes into the dongle.sn system property,
	 * then CA state, auth restore, login by mode, parameters, the HID report and the dongle_init
	 * action follow in order.
	 */
	@Subscribe
	public void onDongleInfoLoaded(DongleProtocol.OttoDongleInfoLoaded event) {
		Log.d(TAG, "onDongleInfoLoaded, dongleSn = " + protocol.dongleSn + ", sLoginDeviceId = " + BusinessConfig.sLoginDeviceId + ", " + protocol.getUsbDeviceType());

		if (protocol.dongleSn == null) {
			System.clearProperty("dongle.sn");
		} else {
			System.setProperty("dongle.sn", protocol.dongleSn);
		}

        if (TextUtils.isEmpty(protocol.dongleSn)) {
            Log.w(TAG, "error_no_dongle_sn");
        }

        // A dvbgw-usb dongle whose CA info is missing only runs the CA check and returns, so login
        // and parameters wait for a later call.
        if ("dvbgw-usb".equals(protocol.getUsbDeviceType())) {
            if (protocol.dvbgwCaInfo == null) {
                Log.d(TAG, "onDongleInfoLoaded dvbgwCaInfo is null");
                maybeCheckNoCardCaState();
                return;
            }

            Log.d(TAG, "onDongleInfoLoaded dvbgwCaInfo = " + protocol.dvbgwCaInfo);
            OttoUtils.postOnUiThread(new OttoVGateDeviceChange(currentDeviceType).caState(1));
        }

		// Mode 2 tries to rebuild auth data from the dongle when none is stored or the stored
		// serial or CA id no longer matches.
		if (!DongleUpgradeApi.hasAuthInfo() || !verifyDongleAuthSn(protocol.dongleSn)) {
			if (BusinessConfig.sLoginDeviceId == 2) {
				try {
					if (DongleUpgradeApi.sMe.loadDongleAuthData(null, genDongleAuthInfo())) {
						Log.d(TAG, "auth info restored from dongle");
						OttoUtils.postOnUiThread(dongleState);
					}
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}
		}

		if (!TextUtils.isEmpty(protocol.dongleSn)) {
			// Mode 1 uses the dongle serial as device number: not logged in, it logs in when
			// online or loads cached data when offline; logged in, a new serial forces a relogin
			// while online.
			if (BusinessConfig.sLoginDeviceId == 1) {
				String oldDeviceNo = HomedDataManager.sDeviceNo;
				HomedDataManager.sDeviceNo = protocol.dongleSn;

				if (!StbApp.isLogin()) {
					Log.d(TAG, "start login connected = " + StbApp.netState.connected);
					if (StbApp.netState.connected) {
						StbApp.sApp.loginSliently();
					} else {
						CoreDataManager.sMe.loadCachedData();
					}
				} else if (!TextUtils.equals(protocol.dongleSn, oldDeviceNo) && StbApp.netState.connected) {
					Log.d(TAG, "relogin on dongle sn changed old = " + oldDeviceNo + ", new = " + protocol.dongleSn);
					StbApp.sApp.reLogin();
				}

            } else if (BusinessConfig.sLoginDeviceId == 2 || BusinessConfig.sLoginDeviceId == 4) {

                // Modes 2 and 4: without stored auth, authenticate by serial; with auth for this
                // dongle, log in with the stored id; for another dongle clear the device number
                // and authenticate again, logging out first when already logged in.
                if (!StbApp.isLogin()) {
					if (!DongleUpgradeApi.hasAuthInfo()) {
						deviceAuthBySn();
					} else if (verifyDongleAuthSn(protocol.dongleSn)) {
						HomedDataManager.sDeviceNo = DongleUpgradeApi.getLoginID();
						StbApp.sApp.loginSliently();
					} else {
						Log.d(TAG, "dongle changed, clear last oid");
						HomedDataManager.sDeviceNo = null;
						deviceAuthBySn();
					}
                } else if (!verifyDongleAuthSn(protocol.dongleSn)) {
                    Log.d(TAG, "dongle changed, force relogin");
                    HomedDataManager.sDeviceNo = null;
                    StbApp.sApp.logoutSliently();
                    deviceAuthBySn();
                }

			} else if (BusinessConfig.sLoginDeviceId == 0 && ("1".equals(BusinessConfig.getBuildConfig("DEVICE_AUTO_AUTH")))) {
				if (TextUtils.isEmpty(DongleUpgradeApi.getLoginID())) {
					deviceAuthBySn();
				}
			}
		}

		setDongleParams();
		boolean enable = (ThemeManager.getButton("dongle_hid_overlay") != null);
		Log.d(TAG, "enable hid report enable = " + enable);
		if (enable) {
			protocol.ep0EnableHidReport(enable);
		}

        maybeCheckNoCardCaState();

		BeanFactory.sMe.evalAction("dongle_init", this);
	}

	/**
	 * Fields sent for device auth; smit_sn is added only for a connected smit device, smit_caid
	 * for a smit device or a dongle with DVB gateway CA info.
	 */
	public JSONObject genDongleAuthInfo() throws JSONException {
		JSONObject ja = new JSONObject();
		ja.put("idu_bid", protocol.dongleSspid);
		ja.put("idu_mac", protocol.dongleMac);
		ja.put("idu_sn", protocol.dongleSn);

		if (smitDeviceUtils.isConnected()) {
            ja.put("smit_sn", smitDeviceUtils.getStbID());
            ja.put("smit_caid", getSmitCardID());
        } else if (protocol.dvbgwCaInfo != null) {
            ja.put("smit_caid", getSmitCardID());
        }

		return ja;
	}

	/**
	 * Needs a TV id and a dongle serial. Without upload data it fetches them once and calls itself
	 * again on success, so the recursion ends after one fetch; a failed fetch only posts a
	 * message.
	 */
	public void deviceAuthBySn() {
		if (!SysUtils.hasDeviceId() || TextUtils.isEmpty(protocol.dongleSn)) {
			Log.d(TAG, "deviceAuthBySn skipped tvid or sn not ready");
			OttoUtils.postOnUiThread(new OttoDongleMessage(0, "tvid or sn not ready"));
			return;
		}

        if (protocol.dongleUploadData == null) {
            Log.d(TAG, "deviceAuthBySn try to get dongle uploadData");
            protocol.getDongleUploadData(data -> {
                if (protocol.dongleUploadData != null) {
                    deviceAuthBySn();
                } else {
                    OttoUtils.postOnUiThread(new OttoDongleMessage(0, "get dongle uploadData failed"));
                }
            });
            return;
        }

		String rom_release_id = protocol.dongleUploadData.optString("rom_release_id");

		// skip dongles with a known bad rom release
		if ("b95a2a8b119d4c4f8d0b31f32efe3872".equals(rom_release_id)) {
			Log.d(TAG, "deviceAuthBySn skip for bad dongle version: " + rom_release_id);
			OttoUtils.postOnUiThread(new OttoDongleMessage(0, "bad dongle version"));
			return;
		}

		try {
			deviceAuth(genDongleAuthInfo());
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

	/**
	 * True when the stored auth JSON has a non-empty idu_sn; missing or unparsable data gives
	 * false.
	 */
	private boolean isDongleAuthInfo() {
		SharedPreferences sp = SysUtils.getSysSp(StbApp.sApp);
		String val = sp.getString("ipanel.auth.info", null);
		if (!TextUtils.isEmpty(val)) {
			try {
				JSONObject json = new JSONObject(val);
				if (!TextUtils.isEmpty(json.getString("idu_sn"))) {
					return true;
				}
			} catch (Throwable e) {
			}
		}
		return false;
	}

	/**
	 * True only when the stored idu_sn equals dongleSn and the CA id is unchanged; any mismatch
	 * also clears the stored auth info. No stored info gives false without clearing.
	 */
	private boolean verifyDongleAuthSn(String dongleSn) {
		SharedPreferences sp = SysUtils.getSysSp(StbApp.sApp);
		String val = sp.getString("ipanel.auth.info", null);
		logd("verifyDongleAuthSn, auth info=" + val);
		if (!TextUtils.isEmpty(val)) {
			try {
				JSONObject json = new JSONObject(val);
				boolean snChange = !TextUtils.equals(json.getString("idu_sn"), dongleSn);
				boolean caChange = false;
				if (smitDeviceUtils.isConnected() || protocol.dvbgwCaInfo != null) {
                    String caId = getSmitCardID();
                    String smitCaid = json.optString("smit_caid");

					logd("current caId = " + caId + ", smitCaid = " + smitCaid);
					// With no stored CA id, any current CA id counts as a change. Example: stored
					// smit_caid empty, current "123" gives caChange true.
					if (TextUtils.isEmpty(smitCaid)) {
						caChange = !TextUtils.isEmpty(caId);
					} else {
						caChange = !TextUtils.equals(smitCaid, caId);
					}
				}

				if (!snChange && !caChange) {
					return true;
				}

				Log.d(TAG, "dongle sn or caid changed, clear auth info, caChange = " + caChange);
				DongleUpgradeApi.sMe.clearAuthInfo();
			} catch (JSONException e) {
				Log.w(TAG, e);
			}
		}
		return false;
	}

    /**
     * dvbgw-usb dongles read the smart card id from the app KV store; all others ask the smit
     * device.
     */
    public String getSmitCardID() {
        if ("dvbgw-usb".equals(protocol.getUsbDeviceType())) {
            return KVStore.defaultStore().getAppKV("vgate.ca.smartcardid");
        } else {
            return smitDeviceUtils.getCardID();
        }
    }

	/**
	 * Skipped without cloud API, or for store builds with no operator chosen; onUserOperatorSet
	 * later retries via maybeRetryDeviceAuth.
	 */
	public void deviceAuth(JSONObject deviceInfo) {
		if (!StbApp.enableCloudApi) {
			Log.i(TAG, "deviceAuth skip for not enableCloudApi");
			OttoUtils.postOnUiThread(new OttoDongleMessage(0, "not enableCloudApi"));
			return;
		}

		if (DongleUpgradeApi.isStoreVersion() && !DongleUpgradeApi.hasUserOperator()) {
			Log.i(TAG, "storeVersion deviceAuth skip for not hasUserOperator");
			return;
		}

		DongleUpgradeApi.sMe.deviceAuth(new Runnable() {
			@Override
			public void run() {
				// On completion the login id becomes the device number; mode 0 with no id stops
				// here. An existing login is dropped, and the theme is cleared when an auth theme
				// url is set, before settings reload with 1 for that theme case or 0 otherwise.
				HomedDataManager.sDeviceNo = DongleUpgradeApi.getLoginID();
				Log.i(TAG, "deviceAuth complete deviceNo = " + HomedDataManager.sDeviceNo
						+ ", isLogin=" + StbApp.isLogin() + ", sLoginDeviceId = " + BusinessConfig.sLoginDeviceId);

				if (BusinessConfig.sLoginDeviceId == 0 && TextUtils.isEmpty(HomedDataManager.sDeviceNo)) {
					Log.i(TAG, "deviceAuth complete, no valid deviceId");
					return;
				}

				boolean hasAuthTheme = !TextUtils.isEmpty(SysUtils.getSysSpProp("ipanel.auth.theme_url"));

				Log.i(TAG, "deviceAuth hasAuthTheme = " + hasAuthTheme);

				if (StbApp.isLogin()) {
					Log.i(TAG, "deviceAuth logout");
					StbApp.sApp.logoutImmediately();
					if (hasAuthTheme) {
						Log.i(TAG, "deviceAuth clear themeData");
						ThemeManager.clearThemeData();
					}
				}
				StbApp.sApp.reloadSettings(hasAuthTheme ? 1 : 0);
				OttoUtils.postOnUiThread(dongleState);
                // MSG_CHECK_LOGIN_STATE runs 5 seconds after a successful auth. The pending one is dropped
                // first.
                if (!TextUtils.isEmpty(HomedDataManager.sDeviceNo)) {
			        uiHandler.removeMessages(MSG_CHECK_LOGIN_STATE);
                    uiHandler.sendEmptyMessageDelayed(MSG_CHECK_LOGIN_STATE, 5000);
                }
			}
		}, deviceInfo);

	}

    @Subscribe
    public void onUserOperatorSet(DongleUpgradeApi.OttoOperatorSetComplete event) {
		Log.i(TAG, "onUserOperatorSet");
		maybeRetryDeviceAuth();
    }

	/**
	 * A closed dongle drops the throttle and pending checks, schedules a reset open when autoOpen
	 * is set, and for login modes 1 to 4 restarts the 120 s logout timer.
	 */
	@Subscribe
	public void onDongleConnectState(DongleProtocol.OttoDongleConnectState state) {
		logd("onDongleConnectState isOpened = " + protocol.isOpened());

		if (!protocol.isOpened()) {
			lastRequestTime = -1;
			uiHandler.removeMessages(MSG_CHECK_RC_TODO);
			uiHandler.removeMessages(MSG_CHECK_DONGLE_TODO);
			uiHandler.removeMessages(MSG_OPEN_USB);
			uiHandler.removeMessages(MSG_CHECK_SMIT_TODO);
            uiHandler.removeMessages(MSG_RESET_TIMEOUT);
			uiHandler.removeMessages(MSG_CHECK_LOGIN_STATE);

			// MSG_RESET_TIMEOUT is queued for 5 seconds later, and only when autoOpen is set.
			if (autoOpen) {
				uiHandler.sendEmptyMessageDelayed(MSG_RESET_TIMEOUT, 5000);
			}

			updateDongleState(false);

			if (BusinessConfig.sLoginDeviceId == 1 || BusinessConfig.sLoginDeviceId == 2 || BusinessConfig.sLoginDeviceId == 3 || BusinessConfig.sLoginDeviceId == 4) {
				Log.d(TAG, "dongle disconnect, schedule logout in 120 seconds");
				uiHandler.removeMessages(MSG_LOGOUT);
				uiHandler.sendEmptyMessageDelayed(MSG_LOGOUT, 120000L);
			}
		} else {
			updateDongleState(false);
		}
	}

	@Subscribe
	public void onNewRcOnline(DongleProtocol.OttoDongleNewRcOnline event) {
		Log.d(TAG, "onNewRcOnline: " + event.mac);
		checkRcTodoList(0);
	}

	@Subscribe
	public void onNewRcPaired(DongleProtocol.OttoDongleNewRcPaired event) {
		Messager.show(StringConfig.getExtString("dongle.rc_paired_hint", "蓝牙遥控器配对成功"), 5000);
	}

	public void checkRcTodoList(final int retryCount) {
		if (!StbApp.enableCloudApi) {
			return;
		}

		if (isInitDevice) {
			Log.d(TAG, "checkRcTodoList skip before storage permission");
			return;
		}

		if (RCUpdateFragment.list != null) {
			Log.d(TAG, "checkRcTodoList skip before update finish");
			return;
		}

		Integer todoState = runningTodoTypes.get(2);
		if (todoState != null) {
			Log.d(TAG, "checkRcTodoList skip for todoState = " + todoState);
			return;
		}

		uiHandler.removeMessages(MSG_CHECK_RC_TODO);

		if (!protocol.isRcSleepValid(30)) {
			boolean result = protocol.setSleepMode(60, new DongleProtocol.AsyncCallback<String>() {
				@Override
				public void onResult(String result) {
					rcUpdateSleepTimeout = protocol.rcSetSleepTimeout;
					logd("setSleepMode result = " + result + ", timeout = " + rcUpdateSleepTimeout);

					if ("true".equals(result)) {
						checkRcTodoList(retryCount);
					} else {
						// Failure retries 1 s apart while the remote is connected: retryCount 0, 1
						// and 2 each queue one more, so at most four tries. Then a connected
						// remote is flagged rcTodoFailed, to be retried after a dongle update, and
						// a gone one clears lastRcMac.
						if (retryCount < 3 && protocol.rcStatus == 1) {
							// Queues MSG_CHECK_RC_TODO with retryCount + 1 in arg1, one second apart. With
							// the limit of 3 this gives at most four attempts.
							Message m = uiHandler.obtainMessage(MSG_CHECK_RC_TODO, retryCount + 1, 0);
							uiHandler.sendMessageDelayed(m, 1000);
						} else {
							Log.d(TAG, "checkRcTodoList failed");
							if (protocol.isRcConnected()) {
								protocol.rcTodoFailed = true;
							} else {
								protocol.lastRcMac = null;
							}
						}
					}
				}
			});
			logd("checkRcTodoList setSleepMode result = " + result + ", retryCount = " + retryCount);

			// A false return means the request was not sent, so the same retry rule applies
			// without waiting for a callback.
			if (!result) {
				if (retryCount < 3 && protocol.rcStatus == 1) {
					Message m = uiHandler.obtainMessage(MSG_CHECK_RC_TODO, retryCount + 1, 0);
					uiHandler.sendMessageDelayed(m, 1000);
				} else {
					Log.d(TAG, "checkRcTodoList failed");
					if (protocol.isRcConnected()) {
						protocol.rcTodoFailed = true;
					} else {
						protocol.lastRcMac = null;
					}
				}
			}
		} else {
			// Marker 1 blocks parallel checks while the remote upload data is fetched; every
			// failure path below removes it again.
			if (protocol.rcStatus == 1) {
				synchronized (runningTodoTypes) {
					runningTodoTypes.put(2, 1);
				}
				boolean result = protocol.getRcUploadData(new DongleProtocol.AsyncCallback<String>() {
					@Override
					public void onResult(String result) {
						logd("check rc upgrade for " + result);
						// The remote may drop during the fetch; the data is discarded and
						// lastRcMac cleared so a later reconnect starts over.
						if (!protocol.isRcConnected()) {
							logd("ignore disconnected rc upload data");
							protocol.lastRcMac = null;
							synchronized (runningTodoTypes) {
								runningTodoTypes.remove(2);
							}
							return;
						}
						// Valid data hands over to the cloud check with a type-2 worker; that
						// worker removes the marker when its run ends.
						if (!TextUtils.isEmpty(result)) {
							updateDongleState(false);
							DongleUpgradeApi.sMe.checkRcUpgrade(result, getTodoWorker(2));
							protocol.rcTodoFailed = false;
						} else {
							Log.d(TAG, "invalid upload data, reset RC sleep to 5 seconds");
							// 重置休眠事件
							protocol.setSleepMode(5, null);
							synchronized (runningTodoTypes) {
								runningTodoTypes.remove(2);
							}
							// 遥控器连接时，需要重试
							if (retryCount < 120 /* 两分钟 */ && protocol.rcStatus == 1) {
								Message m = uiHandler.obtainMessage(MSG_CHECK_RC_TODO, retryCount + 1, 0);
								uiHandler.sendMessageDelayed(m, 1000);
							}
						}
					}
				});
				logd("checkRcTodoList result = " + result + ", retryCount=" + retryCount + ", rc status=" + protocol.rcStatus);
				// Request not sent: up to three retries, then either lastRcMac is cleared for a
				// disconnected remote or rcTodoFailed is set, and the sleep is reset to 5 only
				// when not recording and the timeout is still the one this class set.
				if (!result) {
					synchronized (runningTodoTypes) {
						runningTodoTypes.remove(2);
					}
					if (retryCount < 3 && protocol.rcStatus == 1) {
						Message m = uiHandler.obtainMessage(MSG_CHECK_RC_TODO, retryCount + 1, 0);
						uiHandler.sendMessageDelayed(m, 1000);
					} else {
						if (protocol.rcStatus == 0) {
							protocol.lastRcMac = null;
						} else {
							protocol.rcTodoFailed = true;

							Log.d(TAG, "check if reset required rcUpdateSleepTimeout " + rcUpdateSleepTimeout + ", protocolTimeout = " + protocol.rcSetSleepTimeout);
							// 若非录像中，且 reset required 事务， 重置休眠事件
							if (!protocol.isRecording() && protocol.rcSetSleepTimeout == rcUpdateSleepTimeout) {
								Log.d(TAG, "reset RC sleep to 5 seconds");
								protocol.setSleepMode(5, null);
							}
						}
					}
				}
			} else {
				Log.d(TAG, "rc not connected, retryCount = " + retryCount);
			}
		}
	}

	/**
	 * Marker 1 stays from the request until the type-1 worker finishes; a request that could not
	 * be sent removes it and, with the dongle open, retries in 3 s.
	 */
	public void checkDongleTodoList() {
		if (!StbApp.enableCloudApi) {
			return;
		}

		if (isInitDevice) {
			Log.d(TAG, "checkDongleTodoList skip before storage permission");
			return;
		}

		Integer todoState = runningTodoTypes.get(1);
		if (todoState != null) {
			Log.d(TAG, "checkDongleTodoList skip before last todo finished + todoState = " + todoState);
			return;
		}
		synchronized (runningTodoTypes) {
			runningTodoTypes.put(1, 1);
		}
		uiHandler.removeMessages(MSG_CHECK_DONGLE_TODO);

		boolean result = protocol.getDongleUploadData(new DongleProtocol.AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				logd("check upgrade for " + result);
				DongleUpgradeApi.sMe.checkUpgrade(result, getTodoWorker(1));
			}
		});

		if (!result) {
			synchronized (runningTodoTypes) {
				runningTodoTypes.remove(1);
			}
		}
		logd("checkDongleTodoList result = " + result);

		if (!result && protocol.isOpened()) {
			uiHandler.sendEmptyMessageDelayed(MSG_CHECK_DONGLE_TODO, 3000);
		}
	}

	/**
	 * Blocks the caller up to 3000 ms; the callback decodes base64 JSON, and a null, unparsable or
	 * late result returns null.
	 */
	public JSONObject syncGetDongleUploadData() throws Exception {
		final Holder<JSONObject> result = new Holder<>();
		boolean hasResult = sMe.protocol.getDongleUploadData(data -> {
			if (data != null) {
				String uploadDataStr = new String(Base64.decodeBase64(data));
				try {
					JSONObject json = new JSONObject(uploadDataStr);
					result.data = json;
				} catch (Exception e) {
				}
			}

			synchronized (result) {
				result.notifyAll();
			}
		});
		if (hasResult) {
			synchronized (result) {
				result.wait(3000);
			}
		}
		return result.data;
	}

    public DongleUpgradeApi.TodoWorker getTodoWorker(final int deviceType) {return getTodoWorker(deviceType, 0);}
    public DongleUpgradeApi.TodoWorker getTodoWorker(final int deviceType, final int flag) {
        return getTodoWorker(deviceType, flag, 0);
    }

    /**
     * flag 1 marks a user-started check that shows messages; errorRetry is only used for TV
     * checks.
     */
    public DongleUpgradeApi.TodoWorker getTodoWorker(final int deviceType, final int flag, final int errorRetry) {
        // The remote MAC is captured when the worker is made, so updatePartitions can skip remote
        // images when a different remote has appeared since.
        final String rcMac = protocol.lastRcMac;
        return new DongleUpgradeApi.TodoWorker() {
            @Override
            public void processTodos(final DongleUpgradeApi.TodoContext todoContext, final DongleUpgradeApi.TodoEntry[] todos) {
                // a todo run for this device type is already in progress
                Integer state = runningTodoTypes.get(deviceType);
                if (state != null && state >= 2 ) {
                    Log.d(TAG, "processTodos drop duplicate for deviceType " + deviceType + ", state = " + state + ", " + Arrays.toString(todos));
                    if (flag == 1) {
                        Messager.show("正在更新，请耐心等待", 3000);
                    }
                    return;
                }
                synchronized (runningTodoTypes) {
                    runningTodoTypes.put(deviceType, 2);
                }
                todoHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d(TAG, "toDoWorker start, deviceType = " + deviceType + ", error = " + todoContext.error + ", retry = " + errorRetry);
                            doTodos(todoContext, todos, deviceType, rcMac, flag);
                            Log.d(TAG, "toDoWorker return, deviceType = " + deviceType + ", error = " + todoContext.error + ", retry = " + errorRetry);
                            if ((deviceType == 1) && protocol.isOpened()) {
                                getDongleLog();
                            }
                        } catch (Exception e) {
                            Log.w(TAG, e);
                            if (flag == 1) {
                                Messager.show("更新异常， " + e, 3000);
                            }
                            // A failed run clears lastTodoState only if it belongs to the same
                            // transaction.
                            if (todoContext.txId != null && lastTodoState != null
                                   && TextUtils.equals(todoContext.txId, lastTodoState.txid)) {
                                lastTodoState = null;
                            }
                        } finally {
                            Log.d(TAG, "toDoWorker end, deviceType = " + deviceType + ", error = " + todoContext.error + ", retry = " + errorRetry);
                            // The TV check reschedules itself through MSG_CHECK_TV_TODO. With the default
                            // of 600 seconds, the next check comes 600000 ms later.
                            if (deviceType == 0) {
                                long delay = BusinessConfig.getExtNumOption("todo.tv.interval", 600).intValue() * 1000L;
                                if (todoContext.error == 1 && errorRetry > 0) {
                                    delay = BusinessConfig.getExtIntOption("todo.tv.error.retry_delay", 5) * 1000L;
                                    Log.d(TAG, "schedule onError checkTvTodo in "+delay+"ms");
                                    uiHandler.removeMessages(MSG_CHECK_TV_TODO);
                                    Message msg = uiHandler.obtainMessage(MSG_CHECK_TV_TODO, errorRetry-1, 0);
                                    uiHandler.sendMessageDelayed(msg, delay);
                                } else if (!uiHandler.hasMessages(MSG_CHECK_TV_TODO)) {
                                    Log.d(TAG, "schedule checkTvTodo in "+delay+"ms");
                                    uiHandler.sendEmptyMessageDelayed(MSG_CHECK_TV_TODO, delay);
                                }
                            } else if (deviceType == 2) {
                                Log.d(TAG, "check if reset required rcUpdateSleepTimeout " + rcUpdateSleepTimeout + ", protocolTimeout = " + protocol.rcSetSleepTimeout);
                                // After a remote run the sleep goes back to 5 only when the remote
                                // is connected, not recording, no remote update page is open and
                                // the timeout is still the one this class set.
                                if ((protocol.rcStatus == 1)
                                        && !protocol.isRecording()
                                        && (RCUpdateFragment.list == null)
                                        && (rcUpdateSleepTimeout == protocol.rcSetSleepTimeout)) {
                                    Log.d(TAG, "reset RC sleep to 5 seconds");
                                    protocol.setSleepMode(5, null);
                                }
                            }
                            synchronized (runningTodoTypes) {
                                runningTodoTypes.remove(deviceType);
                            }
                        }
                    }
                });
            }
        };
    }
    /**
     * Reads the dongle's hlog partition and logs it as text decoded with the default charset.
     */
    public void getDongleLog() {
        protocol.getPartitionData(DongleProtocol.DEVICETYPE_DONGLE, "hlog", new DongleProtocol.AsyncCallback<byte[]>() {
            @Override
            public void onResult(byte[] res) {
                if (res != null){
                    // log data ends at the first 0xff byte
                    int end = res.length;
                    for (int i = 0; i < res.length; ++i) {
                        if ((res[i]&0xff) == 255) {
                            end = i;
                            break;
                        }
                    }
                    Log.d(TAG, "hlog data = " + new String(res, 0, end));
                    return;
                }
            }
        });
    }

    public void checkTvTodoList() { checkTvTodoList(0); }
    /**
     * Needs privacy consent, cloud API and CLOUD_TV_TODO other than "0". Without a device id it
     * starts a TV id fetch with 3 retries and returns.
     */
    public void checkTvTodoList(final int errorRetry) {
        if (!StbApp.sApp.isUserPrivacyAgreed()) {
            return;
        }
        if (!StbApp.enableCloudApi
                || "0".equals(BusinessConfig.getBuildConfig("CLOUD_TV_TODO", "1"))) {
            return;
        }
        if (isInitDevice) {
            Log.d(TAG, "checkTvTodoList skip before storage permission");
            return;
        }
        if (!SysUtils.hasDeviceId()) {
            Log.i(TAG, "checkTvTodoList retry getTvId");
            isInitDevice = true;
            getTvId(3);
            return;
        }
        uiHandler.removeMessages(MSG_CHECK_TV_TODO);
        // Runs on the work thread, since the router scan blocks, and refreshes routers before the
        // cloud request so it sees the current set.
        workHandler.post(()->{
            Log.d(TAG, "checkTvTodoList update device list");
            if (BusinessConfig.getExtIntOption("detecd_vgate_router", 1) == 1) {
                VgateRouterDetector.sMe.updateDeviceList();
            }
            Log.d(TAG, "checkTvTodoList update device list end errorRetry = " + errorRetry);
            DongleUpgradeApi.sMe.checkTvTodo(getTodoWorker(0, 0, errorRetry));
        });
    }

    /**
     * Same as checkTvTodoList but with flag 1, so results are shown; without a TV id it only shows
     * a message.
     */
    public void checkTvTodoListManually() {
        if (!StbApp.enableCloudApi) {
            return;
        }
        if (!isInitDevice && SysUtils.hasDeviceId()) {
            uiHandler.removeMessages(MSG_CHECK_TV_TODO);
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "checkTvTodoListManually update device list");
                    if (BusinessConfig.getExtIntOption("detecd_vgate_router", 1) == 1) {
                        VgateRouterDetector.sMe.updateDeviceList();
                    }
                    Log.d(TAG, "checkTvTodoListManually update device list end");
                    DongleUpgradeApi.sMe.checkTvTodo(getTodoWorker(0, 1));
                }
            });
        } else {
            Messager.show("未获取到TV ID", 3000);
        }
    }

    public void checkUsbCamTodo(String version) {
        if (!StbApp.enableCloudApi) {
            return;
        }
        DongleUpgradeApi.sMe.checkUsbCamTodo(version, getTodoWorker(3));
    }

    /**
     * Empty lists, and dongle or remote types with no open dongle, end at once (with a message for
     * flag 1). Partition and ROM entries are only downloaded in the loop and flashed together
     * afterwards.
     */
    private void doTodos(final DongleUpgradeApi.TodoContext todoContext, final DongleUpgradeApi.TodoEntry[] todos, final int deviceType, final String rcMac, final int flag)
            throws Exception {
        if ((todos == null || todos.length == 0) || (deviceType > 0 && !protocol.isOpened())) {
            if (flag == 1) {
                Messager.show(StringConfig.getExtString("todo.hint.type_" + deviceType, "已经是最新版本"), 3000);
            }
            return;
        }
        File tempDir = new File(StbApp.sApp.getFilesDir(), "dongle_temp");
        tempDir.mkdirs();

        List<DongleProtocol.ImageInfo> partitionList = new ArrayList<>();
        List<DongleUpgradeApi.TodoEntry> partitionEntryList = new ArrayList<>();
        List<String> componentIdList = new ArrayList<>();
        int updateCounter = 0;
        // A list with a txId starts fresh progress tracking; idx grows for each non-empty entry,
        // since empty ones continue before the increment.
        if (todoContext.txId != null) {
            Log.d(TAG, "new todo txId = " + todoContext.txId + ", last = " + lastTodoState);
            lastTodoState = new DongleUpgradeApi.TodoState();
            lastTodoState.txid = todoContext.txId;
            lastTodoState.total = todos.length;
        }
        for (int i = 0; i < todos.length; i++) {
            final DongleUpgradeApi.TodoEntry todo = todos[i];
            Log.d(TAG, "doTodos type=" + deviceType + ", todo=" + todo.todo);
            if (TextUtils.isEmpty(todo.todo)){
                continue;
            }
            int ret;
            // Update entries count successes (return 0) into updateCounter, which decides at
            // whole_update_end whether a reload is needed.
            switch (todo.todo) {
                case "update_public_apk":
                    ret = updateApk(todo, flag);
                    Log.d(TAG, "updateApk ret = " + ret);
                    if (ret == 0) {
                        updateCounter++;
                    }
                    break;
                case "update_shell_apk":
                    ret = updateShellApk(todo, flag);
                    Log.d(TAG, "updateShellApk ret = " + ret);
                    if (ret == 0) {
                        updateCounter++;
                    }
                    break;
                case "update_app_component":
                    componentIdList.add(todo.id);
                    ret = updateComponent(todo, flag);
                    Log.d(TAG, "updateComponent ret = " + ret + ", id=" + todo.id);
                    if (ret == 0) {
                        updateCounter++;
                    }
                    break;
                case "update_partition":
                    downloadPartitionFiles(partitionEntryList, partitionList, deviceType, tempDir, todo);
                    break;
                case "update_rom":
                    downloadRomFiles(partitionEntryList, partitionList, deviceType, tempDir, todo);
                    break;
                case "report_tv_info":
                    uploadInfo(todo.report_url);
                    break;
                case "whole_update_start":
                    whoreUpdateStart = todo;
                    Log.d(TAG, "whole update start toast = " + todo.toast);
                    if (!TextUtils.isEmpty(todo.toast)) {
                        Messager.show(todo.toast, 5000);
                    }
                    break;
                case "whole_update_end":
                    // other_component_mode "remove" deletes components not listed in this run; a
                    // removal counts as an update too.
                    if ("remove".equals(todo.other_component_mode)) {
                        Log.d(TAG, "remove other components existing: " + componentIdList);
                        boolean r = removeOtherComponent(componentIdList);
                        Log.d(TAG, "remove other components ret = " + r);
                        if (r) {
                            updateCounter++;
                        }
                    }
                    Log.d(TAG, "whole update end updateCount = " + updateCounter);
                    // One reload for the whole batch, using the reload plan of the
                    // whole_update_start entry; with nothing updated, progress for this
                    // transaction is dropped.
                    if (whoreUpdateStart != null && updateCounter > 0) {
                        processReload(whoreUpdateStart);
                    } else {
                        if (lastTodoState != null && TextUtils.equals(lastTodoState.txid, todoContext.txId)) {
                            Log.d(TAG, "nothing updated clear lastTodoState");
                            lastTodoState = null;
                        }
                    }
                    whoreUpdateStart = null;
                    break;
                // The running marker is dropped before redirecting, so a processTodos call during
                // or after the redirect passes the duplicate check.
                case "redirect":
                    synchronized (runningTodoTypes) {
                        runningTodoTypes.remove(deviceType);
                    }
                    Log.d(TAG, "redirect url = "+todo.url);
                    if (!TextUtils.isEmpty(todo.url)) {
                        todoContext.redirect(todo.url);
                    }
                    break;
                case "bind_keeper": {
                        Intent intent = EntryRouter.getHostedEntry("dongle_bind");
                        intent.putExtra("entry", HomedDataManager.gson.toJson(todo));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        StbApp.sApp.startActivity(intent);
                    }
                    break;
                case "set_ble_periph_enabled": {
                        boolean periphRet = protocol.setBlePeriph(todo.ble_periph);
                        Log.d(TAG, "setBlePeriph ret = " + periphRet);
                    }
                    break;
                case "write_sn":
                    if (protocol.isOpened() && deviceType > 0) {
                        Log.d(TAG, "write_sn " + todo.sn + ", deviceType=" + deviceType);
                        protocol.saveSn(deviceType, todo.sn, new DongleProtocol.AsyncCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean result) {
                                Log.d(TAG, "write_sn result="+result);
                                if (result) {
                                    if (deviceType == 1) {
                                        checkDongleTodoList();
                                        OttoUtils.postOnUiThread(dongleState);
                                    } else if (deviceType == 2){
                                        checkRcTodoList(0);
                                    }
                                } else {
                                    Log.w(TAG, "write_sn failed");
                                }
                            }
                        });
                    }
                    break;
                case "update_firmware":
                    updateUsbCam(todo);
                    break;
                case "test_hid_and_report":
                    // Removing before sending collapses repeated requests into one pending
                    // MSG_HID_TEST.
                    uiHandler.removeMessages(MSG_HID_TEST);
                    uiHandler.sendEmptyMessage(MSG_HID_TEST);
                    break;
                // Stored as a string setting, and only when it differs from the current strategy.
                case "settings_videostrategy": {
                        int strategy = HomedDataManager.getVideoStrategy();
                        if (strategy != todo.strategy) {
                            Log.d(TAG, "set videoStrategy from strategy " + strategy + " to " + todo.strategy);
                            HomedDataManager.getsHomedSettingsSP().edit()
                                    .putString("homed.videostrategy", "" + todo.strategy).apply();
                        }
                    }
                    break;
                default:
                    break;
            }
            if (todoContext.txId != null && lastTodoState != null) {
                lastTodoState.idx++;
                Log.d(TAG, "lastTodoState update " + lastTodoState);
            }
        }

        // All collected images go out in one updatePartitions call with the remote MAC captured
        // for this worker.
        if (partitionList.size() > 0) {
            updatePartitions(partitionList, deviceType, rcMac);
        }
    }

    private void updateUsbCam(DongleUpgradeApi.TodoEntry entry) {}

	/**
	 * Gets the next patch version folder ready the same way updateComponent does, then drops every
	 * component whose id is not in entryIds. True only when something was removed and the loading
	 * info rewritten.
	 */
	private boolean removeOtherComponent(List<String> entryIds) {
		String verInfo = DongleUpgradeApi.getCurrentVersionInfo();
		JSONObject jobj;
		try {
			if (TextUtils.isEmpty(verInfo))
				jobj = new JSONObject();
			else {
				jobj = new JSONObject(verInfo);
			}
		} catch (JSONException e) {
			jobj = new JSONObject();
		}
		File cacheDir = new File(StbApp.sApp.getFilesDir(), "app_patch");
		String last_success = System.getProperty("app.patch.result");
		boolean mini = !TextUtils.isEmpty(System.getProperty("base_flavor"));
		Log.d(TAG,"updateComponent patch.result="+last_success + ", isMini = " + mini + ", base_flavor="+System.getProperty("base_flavor"));
		File nextVerFolder = null;
		// app.patch.result looks like "N@..."; the next folder N+1 is copied from folder N when
		// missing, and a leftover state file marks it stale and deletes it first. Example: "12@x"
		// copies app_patch/12 to app_patch/13.
		if(last_success != null) {
			int index = last_success.indexOf("@");
			if(index != -1) {
				String cur = last_success.substring(0, index);
				String next = String.valueOf(Integer.parseInt(cur) + 1);
				nextVerFolder = new File(cacheDir, next);
				File state = new File(nextVerFolder, "state");
				if(state.exists()) {
					Log.d(TAG,"clear nextFolder " + nextVerFolder.getAbsolutePath() + ", state = " + IOUtils.loadFileText(state.getAbsolutePath(), "UTF-8"));
					IOUtils.deleteRecursive(nextVerFolder);
				}
				if(!nextVerFolder.exists()) {
					Log.d(TAG, "copy currentVer to "+ nextVerFolder.getName());
					boolean ret = IOUtils.copyRecursive(new File(cacheDir, cur), nextVerFolder);
					state.delete();
					Log.d(TAG, "copy to 0 result = "+ret);
					if(!ret){
						Log.d(TAG,"failed to copy currentVer to " + next);
						IOUtils.deleteRecursive(nextVerFolder, false);
						return false;
					}
				} else {
					state.delete();
				}
			} else
				Log.d(TAG, "invalid patch result " + last_success);
		}
		
		if(!mini && nextVerFolder == null && !"unkown".equals("a19151f893134a2fb614586a31ce28a0")) {
			nextVerFolder = new File(cacheDir, "20000");
			nextVerFolder.mkdirs();
		}
		
		if(!cacheDir.exists()) {
			Log.d(TAG, "updateComponent skip, no app_patch available.");
			return false;
		}
		
		if(nextVerFolder != null && nextVerFolder.exists()) {
			File dexFolder = new File(nextVerFolder, "dex");
			File libFolder = new File(nextVerFolder, "lib");
			File infoFile = new File(nextVerFolder, "release_loading.json");
			if(infoFile.exists()) {
				try {
					jobj = new JSONObject(IOUtils.loadFileText(infoFile.getAbsolutePath(), "UTF-8"));
				} catch (JSONException e) {
					Log.d(TAG, "failed to load " + infoFile);
				}
			}

			boolean dirty = false;
			for(Iterator<String> it = jobj.keys(); it.hasNext(); ) {
				String id = it.next();
				if(!entryIds.contains(id)) {
					dirty = true;
					JSONObject finfo = jobj.optJSONObject(id);
					Log.d(TAG, "remove component "+id+": " + finfo);
					if(finfo != null) {
						deleteComponentFiles(dexFolder, libFolder, finfo);
					}
					it.remove();
				}
			}
			if(dirty) {
				String verJson = jobj.toString();
				Log.d(TAG, "updated loading info: " + verJson);
				IOUtils.saveText2File(verJson, infoFile.getAbsolutePath());
			}
			return dirty;
		}
		Log.w(TAG, "invalid current ver folder " + nextVerFolder);
		return false;
	}
	
	/**
	 * Installs one component into the next patch folder. Returns 0 on success or forbidden
	 * removal, -1 when skipped, -2 on folder or download failure and -3 on digest mismatch.
	 */
	private int updateComponent(DongleUpgradeApi.TodoEntry installer, int reason) {
		try{
			if("false".equals(BusinessConfig.getExtOption("component.update")) || "false".equals(SysUtils.getSysSpProp("apk.update", BusinessConfig.getBuildConfig("APK_UPDATE")))) {
				Log.d(TAG, "skip component update");
				if(reason == 1)
					Messager.show("组件更新已禁用", 3000);
				return -1;
			}
			String verInfo = DongleUpgradeApi.getCurrentVersionInfo();
			JSONObject jobj;
			try {
				if (TextUtils.isEmpty(verInfo))
					jobj = new JSONObject();
				else {
					jobj = new JSONObject(verInfo);
				}
			} catch (JSONException e) {
				jobj = new JSONObject();
			}
			// "keep" skips when the component is already listed; "ne" skips when the listed
			// release id equals installer.release_id.
			if(installer.mode != null) {
				Log.d(TAG, "updateComponent check mode "+installer.mode);
				JSONObject finfo = jobj.optJSONObject(installer.id);
				if("keep".equals(installer.mode) && finfo != null) {
					Log.d(TAG, "keep module " + installer.id + ", " + finfo);
					return -1;
				} else if("ne".equals(installer.mode) && finfo != null && TextUtils.equals(finfo.optString("id"), installer.release_id)) {
					Log.d(TAG, "release id not changed skip " + installer.id + ":" + installer.release_id);
					return -1;
				}
			}
			if(pendingCmpntMd5 != null && pendingCmpntMd5.equals(installer.getDigest())) {
				Log.d(TAG, "updateComponent skip for pendingMd5 "+ pendingCmpntMd5+", " + HomedDataManager.gson.toJson(installer));
				if(reason == 1)
					Messager.show("更新已就绪，请重启应用", 3000);
				return -1;
			}
			
			File cacheDir = new File(StbApp.sApp.getFilesDir(), "app_patch");
			String last_success = System.getProperty("app.patch.result");
			boolean mini = !TextUtils.isEmpty(System.getProperty("base_flavor"));
			Log.d(TAG,"updateComponent patch.result="+last_success + ", isMini = " + mini + ", base_flavor="+System.getProperty("base_flavor") + ", component id=" + installer.id);
			File nextVerFolder = null;
			if(last_success != null) {
				int index = last_success.indexOf("@");
				if(index != -1) {
					String cur = last_success.substring(0, index);
					String next = String.valueOf(Integer.parseInt(cur) + 1);
					nextVerFolder = new File(cacheDir, next);
					File state = new File(nextVerFolder, "state");
					if(state.exists()) {
						Log.d(TAG,"clear nextFolder " + nextVerFolder.getAbsolutePath() + ", state = " + IOUtils.loadFileText(state.getAbsolutePath(), "UTF-8"));
						IOUtils.deleteRecursive(nextVerFolder);
					}
					if(!nextVerFolder.exists()) {
						Log.d(TAG, "copy currentVer to "+ nextVerFolder.getName());
						boolean ret = IOUtils.copyRecursive(new File(cacheDir, cur), nextVerFolder);
						state.delete();
						Log.d(TAG, "copy to 0 result = "+ret);
						if(!ret){
							Log.d(TAG,"failed to copy currentVer to " + next);
							IOUtils.deleteRecursive(nextVerFolder, false);
							return -2;
						}
					} else {
						state.delete();
					}
				} else
					Log.d(TAG, "invalid patch result " + last_success);
			}
			
			if(!mini && nextVerFolder == null && !"unkown".equals("a19151f893134a2fb614586a31ce28a0")) {
				nextVerFolder = new File(cacheDir, "20000");
				nextVerFolder.mkdirs();
			}
			
			if(!cacheDir.exists()) {
				Log.d(TAG, "updateComponent skip, no app_patch available.");
				return -2;
			}
			
			if(nextVerFolder != null && nextVerFolder.exists()) {
				File dexFolder = new File(nextVerFolder, "dex");
				File libFolder = new File(nextVerFolder, "lib");
				File infoFile = new File(nextVerFolder, "release_loading.json");
				if(infoFile.exists()) {
					try {
						jobj = new JSONObject(IOUtils.loadFileText(infoFile.getAbsolutePath(), "UTF-8"));
					} catch (JSONException e) {
						Log.d(TAG, "failed to load " + infoFile);
					}
				}

				File temp = null;
				boolean keepTemp = false;
				try {
					// "forbidden" deletes the component's files and stores an empty entry for its
					// id; an unlisted component gives -1.
					if("forbidden".equals(installer.mode)) {
						JSONObject finfo = jobj.optJSONObject(installer.id);
						Log.d(TAG, "forbidden clear " + installer.id + ", " + finfo);
						if(finfo == null)
							return -1;
						deleteComponentFiles(dexFolder, libFolder, finfo);
						jobj.put(installer.id, new JSONObject());
						String verJson = jobj.toString();
						Log.d(TAG, "updated loading info: " + verJson);
						IOUtils.saveText2File(verJson, infoFile.getAbsolutePath());
						return 0;
					}
					
					if(reason == 1) {
						installer.reload_plan = "user";
						Messager.show("正在下载更新，请稍后", 5000);
					}
					// The download goes to a temp file inside the version folder, is checked
					// against the digest, then unpacked.
					temp = File.createTempFile("tmp_"+installer.id, "", nextVerFolder);
					Log.d(TAG, "download component "+installer.url);
					HttpUtils.syncGet(getDownProgressContext("component"), installer.url, null, null, new FileOutputStream(temp));
					if(!HashUtils.checkHash(installer.getDigest(), installer.getDigestAlgo(), temp)) {
						Log.d(TAG, "md5 mismatch for "+ installer.url);
						if(reason == 1) {
							Messager.show("更新下载验证失败", 3000);
						}
						return -3;
					}
					ZipFile zipFile = new ZipFile(temp);
					Enumeration<? extends ZipEntry> en = zipFile.entries();
					JSONObject releaseInfo = null;
					while(en.hasMoreElements()) {
						ZipEntry entry = en.nextElement();
						String path = entry.getName();
						if (!entry.isDirectory()) {
							Log.d(TAG, "check component entry " + path);
							// Folders inside the zip are dropped: .dex goes to dex/ and .so to
							// lib/ by file name only, so equal names from two folders overwrite
							// each other; module.loading must be present.
							String name = path.substring(path.lastIndexOf('/') + 1);
							if(name.endsWith(".dex")){	
								if(!dexFolder.exists()) {
									dexFolder.mkdirs();
								}
								IOUtils.streamCopy(zipFile.getInputStream(entry), new FileOutputStream(new File(dexFolder, name)), true);
							} else if(name.endsWith(".so")){
								if(!libFolder.exists()) {
									libFolder.mkdirs();
								}
								IOUtils.streamCopy(zipFile.getInputStream(entry), new FileOutputStream(new File(libFolder, name)), true);
							} else if(name.equals("module.loading")) {
								releaseInfo = new JSONObject(IOUtils.IS2String(zipFile.getInputStream(entry), "UTF-8"));
							}
						}
					}
					zipFile.close();
					if(releaseInfo == null)
						throw new IllegalArgumentException("missing module.loading");
					DexManager.dexOpt(StbApp.sApp, nextVerFolder);
					JSONObject finfo = releaseInfo.optJSONObject(installer.id);
					// An existing component with new release info loses the files missing from the
					// new list (getDeleteList throws on a different api value, which ends in -2);
					// without release info only its id is updated.
					if(jobj.has(installer.id)) {
						JSONObject oldFinfo = jobj.getJSONObject(installer.id);
						if(finfo == null) {
							jobj.getJSONObject(installer.id).put("id", installer.release_id);
						} else { //	delete unnecessary files
							List<String> deleteLst = getDeleteList(oldFinfo, finfo);
							deleteFiles(dexFolder, libFolder, deleteLst);
							jobj.put(installer.id, finfo);
						}
					} else { //new install, mock a empty release info if necessary
						if(finfo == null) {
							finfo = new JSONObject();
							finfo.put("id", installer.release_id);
						}
						jobj.put(installer.id, finfo);
					}
					String verJson = jobj.toString();
					Log.d(TAG, "updated loading info: " + verJson);
					IOUtils.saveText2File(verJson, infoFile.getAbsolutePath());
					
					String cfgs = LogReporter.syncGetLogConfig(installer.release_id, verJson);
					if(cfgs != null)
						IOUtils.saveText2File(cfgs, new File(cacheDir, "logConfig.json").getAbsolutePath(), true);
					
					// Outside a whole update the reload is offered at once and the digest
					// remembered, so the same component is not fetched again before a restart.
					if(whoreUpdateStart == null) {
						processReload(installer);
						pendingCmpntMd5 = installer.getDigest();
					}
					Log.d(TAG, "updateComponent success");
					return 0;
				} catch (Exception e) {
					IOUtils.deleteRecursive(nextVerFolder, true);
					Log.w(TAG, e);
					if(reason == 1) {
						Messager.show("更新下载异常，"+e, 5000);
					}
					return -2;
				} finally {
					if(!keepTemp && temp != null) {
						temp.delete();
					}
				}
			} 
			Log.w(TAG, "invalid current ver folder " + nextVerFolder);
			return -2;
		} catch (Throwable undeclared$) {
			// rethrow without wrapping, checked exceptions included
			throw rethrow$(undeclared$);
		}
	}
	
	private void deleteComponentFiles(File dexFolder, File libFolder, JSONObject finfo) {
		JSONArray arr = finfo.optJSONArray("files");
		if(arr != null) {
			List<String> lst = new ArrayList<String>();
			for(int i = 0; i < arr.length(); i++)
				lst.add(arr.optString(i));
			deleteFiles(dexFolder, libFolder, lst);
		}
	}
	
	/**
	 * libc++_shared.so is never deleted; other names go to dex/ or lib/ by their .dex suffix.
	 */
	private void deleteFiles(File dexFolder, File libFolder, List<String> fileLst) {
		for(String fname: fileLst) {
			if("libc++_shared.so".equals(fname)) {
				Log.d(TAG, "updateComponent delete skip " + fname);
				continue;
			}
			File target = new File(fname.endsWith(".dex") ? dexFolder : libFolder, fname);
			boolean ret = target.delete();
			Log.d(TAG, "updateComponent delete "+target.getName()+", ret = " + ret);
		}
	}

	/**
	 * Not charging, remote type 1, and a battery above 0 and below rc.lowbattery.level. Example
	 * with the default 20: battery 15 gives true, 0 gives false.
	 */
	public static boolean isLowBattery(DongleProtocol.BTDeviceState s) {
		return s.chargeStatus == 0 && s.rcType == 1 && s.battery > 0 && s.battery < BusinessConfig.getExtNumOption("rc.lowbattery.level", 20).intValue();
	}

	/**
	 * Files in the old list but not in the new one. Example: old [a.dex, b.so], new [a.dex] gives
	 * [b.so]. A different api value throws.
	 */
	private List<String> getDeleteList(JSONObject oldValue, JSONObject newValue) throws Exception {
		if(!TextUtils.equals(oldValue.getString("api"), newValue.getString("api")))
			throw new IllegalArgumentException("incompatible api version prev="+ oldValue.toString() + ", next = " + newValue.toString());
		List<String> lst = new ArrayList<String>();
		JSONArray prev = oldValue.getJSONArray("files");
		JSONArray next = newValue.getJSONArray("files");
		Set<String> set = new HashSet<String>();
		for(int i = 0; i < next.length(); i++) {
			set.add(next.getString(i));
		}
		for(int i = 0; i < prev.length(); i++) {
			String i_item = prev.getString(i);
			if(!set.contains(i_item))
				lst.add(i_item);
		}
		return lst;
	}
	
	/**
	 * Entry for installing a given apk; auto 0 keeps all user messages off. apk may be an absolute
	 * path or a URL.
	 */
	public int updateApk(String apk, String releaese_id, String reloadPlan) {
		Log.d(TAG, "updateApk "+apk+", "+releaese_id);
		DongleUpgradeApi.TodoEntry todo = new DongleUpgradeApi.TodoEntry();
		todo.file = apk;
		todo.release_id = releaese_id;
		todo.public_release_id = releaese_id;
		todo.reload_plan = reloadPlan;
		return updateApk(todo, 0);
	}

    /**
     * Installs an apk as a patch into the next version folder. Returns 0 on success, -1 when
     * skipped or short of space, -2 on failure, -3 when the same file is already in place, -4 on
     * digest mismatch.
     */
    private int updateApk(DongleUpgradeApi.TodoEntry todo, int auto) {
        try {
            if ("false".equals(BusinessConfig.getExtOption("apk.update")) || "false".equals(SysUtils.getSysSpProp("apk.update", BusinessConfig.getBuildConfig("APK_UPDATE")))) {
                Log.d(TAG, "skip apk update");
                if (auto == 1) {
                    Messager.show("更新已禁用", 3000);
                }
                return -1;
            }
            if ("unkown".equals("a19151f893134a2fb614586a31ce28a0")) {
                Log.d(TAG, "skip update for none git build");
                if (auto == 1) {
                    Messager.show("非git版本无法更新", 3000);
                }
                return -1;
            }
            if (pendingApkMd5 != null && pendingApkMd5.equals(todo.getDigest())) {
                Log.d(TAG, "updateApk skip for pendingMd5 " + pendingApkMd5 + ", " + HomedDataManager.gson.toJson(todo));
                if (auto == 1) {
                    Messager.show("更新已就绪，请重启应用", 3000);
                }
                return -1;
            }

            if (todo.mode != null) {
                Log.d(TAG, "check mode " + todo.mode);
                if ("keep".equals(todo.mode)) {
                    return -1;
                }
                if ("ne".equals(todo.mode) && TextUtils.equals("a19151f893134a2fb614586a31ce28a0", todo.public_release_id)) {
                    Log.d(TAG, "release id not changed skip " + todo.public_release_id);
                    return -1;
                }
                if ("gt".equals(todo.mode) && DongleUpgradeApi.compareVer("2.0.0-20250829150409", todo.versionName) <= 0) {
                    Log.d(TAG, "versionName 2.0.0-20250829150409 is lower or equal than " + todo.versionName);
                    return -1;
                }
            }
            File rootDir = new File(StbApp.sApp.getFilesDir(), "app_patch");
            // Space is in MB; below update.apk.min_free_space (default 100) the update stops and
            // the app_update_low_space action runs.
            long usableSpace = IOUtils.getUsableSpace(rootDir) / 1024 / 1024;
            int minFreeSpace = BusinessConfig.getExtIntOption("update.apk.min_free_space", 100);
            Log.d(TAG, "updateApk usableSpace = " + usableSpace + "MB" + ", minFreeSpace = " + minFreeSpace + "MB");
            if (usableSpace < minFreeSpace) {        //空余存储空间不足
                Log.e(TAG, "updateApk failed, not enough space, usableSpace = " + usableSpace + "MB" + ", minFreeSpace = " + minFreeSpace + "MB");
                if (auto == 1) {
                    Messager.show("剩余存储空间仅" + usableSpace + "MB, 请清理存储空间后重试", 3000);
                }
                BeanFactory.sMe.evalAction("app_update_low_space");
                return -1;
            }
            // Base number used when no patch result exists, so the first patch folder is
            // app_patch/20001.
            long oldVer = 20001;
            File oldVerFolder = null;
            String oldVerStr = System.getProperty("app.patch.result");
            Log.d(TAG, "updateApk patch.result=" + oldVerStr);

            // prepare the next patch version folder, numbered app.patch.result plus 1
            if (oldVerStr != null) {
                // Example "12@...": folder 13 is used; when app_patch/12/state exists, folder 13
                // is cleared if present or created, otherwise created.
                int idx = oldVerStr.indexOf("@");
                if (idx != -1) {
                    oldVerStr = oldVerStr.substring(0, idx);
                    File oldState = new File(rootDir, oldVerStr + "/state");
                    oldVer = Integer.parseInt(oldVerStr) + 1;
                    oldVerFolder = new File(rootDir, oldVer + "");
                    if (oldState.exists()) {
                        if (oldVerFolder.exists()) {
                            Log.d(TAG, "clear nextFolder " + oldVerFolder.getAbsolutePath());
                            IOUtils.deleteRecursive(oldVerFolder, false);
                        } else {
                            oldVerFolder.mkdir();
                        }
                    } else {
                        oldVerFolder.mkdirs();
                    }
                }
            } else {
                oldVerFolder = new File(rootDir, oldVer + "");
                File oldState = new File(rootDir, oldVer + "/state");
                if (oldVerFolder.exists()) {
                    if (oldState.exists()) {
                        Log.d(TAG, "clear nextFolder " + oldVerFolder.getAbsolutePath() + ", state = " + IOUtils.loadFileText(oldState.getAbsolutePath(), "UTF-8"));
                        IOUtils.deleteRecursive(oldVerFolder, false);
                    }
                } else {
                    oldVerFolder.mkdirs();
                }
            }
            if (!rootDir.exists()) {
                Log.d(TAG, "updateApk skip, no app_patch available.");
                return -2;
            }
            File todoFile = null;
            if (oldVerFolder == null || !oldVerFolder.exists()) {
                Log.d(TAG, "updateApk invalid current ver folder");
                return -2;
            }
            try {
                File state = new File(oldVerFolder, "state");
                File oldVerDex = new File(oldVerFolder, "dex");
                File oldVerLibrary = new File(oldVerFolder, "lib");
                File targetFile = new File(oldVerDex, "patch_" + (oldVer) + ".apk");
                // A target file already in place with the right digest skips the download and
                // returns -3.
                if (!targetFile.exists() || !HashUtils.checkHash(todo.getDigest(), todo.getDigestAlgo(), targetFile)) {
                    // do download plugin
                    IOUtils.streamCopy(new ByteArrayInputStream("0".getBytes()), new FileOutputStream(state), true);
                    if (auto == 1) {
                        todo.reload_plan = "user";
                        Messager.show("正在下载更新，请稍候", 5000);
                    }
                    todoFile = File.createTempFile("apk_update", "", oldVerFolder);
                    Log.d(TAG, "download apk " + todo.file);
                    // An absolute path means a local file, moved or else copied and deleted; the
                    // digest is checked only for downloaded files.
                    if (todo.file.startsWith("/")) {
                        File src = new File(todo.file);
                        boolean ret = src.renameTo(todoFile);
                        Log.d(TAG, "rename apk " + todo.file + " to " + todoFile + ", ret = " + ret);
                        if (!ret) {
                            IOUtils.fileCopy(src, todoFile);
                            src.delete();
                        }
                    } else {
                        HttpUtils.syncGet(getDownProgressContext("apk"), todo.file, null, null, new FileOutputStream(todoFile));
                        // do verify md5
                        if (!HashUtils.checkHash(todo.getDigest(), todo.getDigestAlgo(), todoFile)) {
                            Log.d(TAG, "updateApk md5 mismatch for " + todo.file);
                            if (auto == 1) {
                                Messager.show("更新验证失败", 5000);
                            }
                            return -4;
                        }
                    }
                    usableSpace = IOUtils.getUsableSpace(rootDir) / 1024 / 1024;
                    Log.d(TAG, "usableSpace = " + usableSpace + "MB");
                    // Needs free space of twice the apk size: an 80 MB apk needs 160 MB free.
                    if (usableSpace < todoFile.length() * 2 / 1024 / 1024) {
                        if (auto == 1) {
                            Messager.show("剩余存储空间仅" + usableSpace + "MB, 请清理存储空间后重试", 3000);
                        }
                        return -1;
                    }
                    // Native libraries and loading plugins are unpacked first, then the apk is
                    // renamed to patch_<ver>.apk and the folder optimized.
                    DexManager.unzipLibs(todoFile, oldVerLibrary, oldVerDex, targetFile.getName());
                    if (!oldVerDex.exists()) {
                        oldVerDex.mkdirs();
                    }
                    DexManager.unzipLoadingPlugins(todoFile, oldVerLibrary, oldVerDex, oldVerFolder);
                    todoFile.renameTo(targetFile);
                    DexManager.dexOpt(StbApp.sApp, oldVerFolder);
                    File releaseJson = new File(oldVerFolder, "release_loading.json");
                    String jsonText = null;
                    if (releaseJson.exists()) {
                        jsonText = IOUtils.loadFileText(releaseJson.getAbsolutePath(), "UTF-8");
                        Log.d(TAG, "updateApk releaseJson = " + jsonText);
                    }
                    jsonText = LogReporter.syncGetLogConfig(todo.release_id, jsonText);
                    if (jsonText != null) {
                        IOUtils.saveText2File(jsonText, new File(rootDir, "logConfig.json").getAbsolutePath(), true);
                    }
                    if (whoreUpdateStart == null) {
                        processReload(todo);
                        pendingApkMd5 = todo.getDigest();
                    }
                } else {
                    if (auto == 1) {
                        Messager.show("更新已就绪，请重启应用", 5000);
                    }
                    Log.d(TAG, "Same update already exists, skip");
                    return -3;
                }

                // Records the public release id in the folder, then removes the state marker.
                IOUtils.saveText2File(todo.public_release_id, new File(oldVerFolder, "releaseid").getAbsolutePath());
                state.delete();
                Log.d(TAG, "updateApk success");
                return 0;
            } catch (Exception e) {
                IOUtils.deleteRecursive(oldVerFolder, true);
                Log.w(TAG, e);
                if (auto == 1) {
                    Messager.show("更新下载异常，" + e, 5000);
                }
                return -2;
            } finally {
                if (todoFile != null) {
                    todoFile.delete();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /** Throws t as it is, checked or not (what Lombok's @SneakyThrows leaves behind). */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves as is; the
        // RuntimeException return type lets callers write "throw rethrow$(t)".
        throw (T) t;
    }

    /**
     * Downloads the full apk to shell_update.apk in the install download dir and hands it to
     * AppInstallService; unlike updateApk there is no pending-digest check and no reload.
     */
    private int updateShellApk(DongleUpgradeApi.TodoEntry todo, int auto) {
        if ("false".equals(BusinessConfig.getExtOption("apk.update")) || "false".equals(SysUtils.getSysSpProp("apk.update", BusinessConfig.getBuildConfig("APK_UPDATE")))) {
            Log.d(TAG, "skip apk update");
            if (auto == 1) {
                Messager.show("更新已禁用", 3000);
            }
            return -1;
        }
        if ("unkown".equals("a19151f893134a2fb614586a31ce28a0")) {
            Log.d(TAG, "skip update for none git build");
            if (auto == 1) {
                Messager.show("非git版本无法更新", 3000);
            }
            return -1;
        }
        if (todo.mode != null) {
            Log.d(TAG, "check mode " + todo.mode);
            if ("keep".equals(todo.mode)) {
                return -1;
            }
            if ("ne".equals(todo.mode) && TextUtils.equals("a19151f893134a2fb614586a31ce28a0", todo.public_release_id)) {
                Log.d(TAG, "release id not changed skip " + todo.public_release_id);
                return -1;
            }
            try {
                PackageInfo pkg = StbApp.sApp.getPackageManager().getPackageInfo(StbApp.sApp.getPackageName(), 0);
                // A failure to read package info is ignored, so the "gt" check is then skipped.
                if ("gt".equals(todo.mode) && DongleUpgradeApi.compareVer(pkg.versionName, todo.versionName) <= 0) {
                    Log.d(TAG, "versionName " + pkg.versionName + " is lower or equal than " + todo.versionName);
                    return -1;
                }
            } catch (Exception ignore) {
            }
        }

        File rootDir = AppInstallService.getDownloadDir();
        File targetFile = new File(rootDir, "shell_update.apk");
        if (targetFile.exists()) {
            targetFile.delete();
        }
        File patchDir = new File(StbApp.sApp.getFilesDir(), "app_patch");
        long usableSpace = IOUtils.getUsableSpace(patchDir) / 1024 / 1024;
        int minFreeSpace = BusinessConfig.getExtIntOption("update.apk.min_free_space", 100);
        Log.d(TAG, "updateApk usableSpace = " + usableSpace + "MB" + ", minFreeSpace = " + minFreeSpace + "MB");
        if (usableSpace < minFreeSpace) {        //空余存储空间不足
            Log.e(TAG, "updateApk failed, not enough space, usableSpace = " + usableSpace + "MB" + ", minFreeSpace = " + minFreeSpace + "MB");
            if (auto == 1) {
                Messager.show("剩余存储空间仅" + usableSpace + "MB, 请清理存储空间后重试", 3000);
            }
            BeanFactory.sMe.evalAction("app_update_low_space");
            return -1;
        }
        try {
            if (auto == 1) {
                todo.reload_plan = "user";
                Messager.show("正在下载更新，请稍候", 5000);
            }
            Log.d(TAG, "download apk " + todo.file + ", target = " + targetFile);
            rootDir.mkdirs();
            if (todo.file.startsWith("/")) {
                File src = new File(todo.file);
                boolean ret = src.renameTo(targetFile);
                Log.d(TAG, "rename apk " + todo.file + " to " + targetFile + ", ret = " + ret);
                if (!ret) {
                    IOUtils.fileCopy(src, targetFile);
                    src.delete();
                }
            } else {
                if (!targetFile.exists()) {
                    targetFile.createNewFile();
                }
                HttpUtils.syncGet(getDownProgressContext("apk"), todo.file, null, null, new FileOutputStream(targetFile));
                // do verify md5
                if (!HashUtils.checkHash(todo.getDigest(), todo.getDigestAlgo(), targetFile)) {
                    Log.d(TAG, "updateApk md5 mismatch for " + todo.file);
                    if (auto == 1) {
                        Messager.show("更新验证失败", 5000);
                    }
                    return -4;
                }
            }
            usableSpace = IOUtils.getUsableSpace(patchDir) / 1024 / 1024;
            Log.d(TAG, "usableSpace = " + usableSpace + "MB");
            if (usableSpace < targetFile.length() * 2 / 1024 / 1024) {
                if (auto == 1) {
                    Messager.show("剩余存储空间仅" + usableSpace + "MB, 请清理存储空间后重试", 3000);
                }
                return -1;
            }
            AppInstallService.installPkg(StbApp.sApp, targetFile, StbApp.sApp.getPackageName());
            return 0;
        } catch (Exception e) {
            IOUtils.deleteRecursive(targetFile, true);
            Log.w(TAG, e);
            if (auto == 1) {
                Messager.show("更新下载异常，" + e, 5000);
            }
            return -2;
        }
    }

    /**
     * Progress is logged at most once per second; prefix tells apk from component downloads.
     */
    public static HttpUtils.RequestContext getDownProgressContext(String prefix) {
        HttpUtils.RequestContext context = new HttpUtils.RequestContext();
        context.progress = new IOUtils.ICopyProgress() {
            long lastTime = SystemClock.elapsedRealtime();

            @Override
            public void onProgress(long current, int tag) {
                if (SystemClock.elapsedRealtime() > lastTime + 1000) {
                    Log.d(TAG, prefix + " download progress " + current + "/" + context.contentLength);
                    lastTime = SystemClock.elapsedRealtime();
                }
            }
        };
        return context;
    }

    /**
     * Runs the reload flow with a chosen plan and no version note.
     */
    public static void testReload(String reloadPlan) {
        DongleUpgradeApi.TodoEntry todo = new DongleUpgradeApi.TodoEntry();
        todo.reload_plan = reloadPlan;
        sMe.processReload(todo);
    }

    /**
     * With reloadFlag -1 nothing happens; in the background the process exits; off the main thread
     * it reposts itself. "now" shows a dialog from the app context, "user" one on the current
     * activity; any other plan does nothing.
     */
    private void processReload(DongleUpgradeApi.TodoEntry todo) {
        String reload = todo.reload_plan;
        Log.d(TAG, "processReload type = " + reload + ", reloadFlag = " + reloadFlag);
        if (reloadFlag == -1) {
            return; // ignore
        }
        if (!StbApp.isOnTop()) {
            Log.d(TAG, "processReload not on top, just terminate");
            XHookDelegate.flushLog();
            System.exit(0);
            return;
        }
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Log.d(TAG, "processReload not in main thread, post to ui thread");
            uiHandler.post(() -> {
                processReload(todo);
            });
            return;
        }
        if ("now".equals(reload)) {
            Log.d(TAG, "restart now");
            if (reloadDlg != null && reloadDlg.isShowing()) {
                Log.d(TAG, "processReload skip, already showing " + reloadDlg);
                return;
            }
            String msg = todo.version_note;
            if (TextUtils.isEmpty(msg)) {
                msg = "应用数据已更新, 是否立即体验";
            }
            BaseDialog dialog = UserUtils.getDialog(StbApp.sApp, ThemeManager.mainTheme, "dlg_update",
                    msg, new String[]{"yes"}, new String[]{"立即体验"}, confirmed -> {
                        if (confirmed) {
                            Log.d(TAG, "restart with user confirmed");
                            XHookDelegate.flushLog();
                            StbApp.sApp.restartMain();
                        }
                        reloadDlg = null;
                    }).countDown(BusinessConfig.getExtNumOption("app.update.now.countdown", -1).intValue(), false);
            // The first button has id 1000; its label gets a countdown suffix while
            // app.update.now.countdown runs.
            TextView btn = dialog.findViewById(1000);
            dialog.countDownText(btn, btn, btn.getText() + "（%d）", btn.getText());
            dialog.setCancelable(false);
            StbApp.maybeSetWindowGlobal(dialog.getWindow());
            reloadDlg = dialog;
            dialog.show();
        } else if ("user".equals(reload)) {
            if (reloadDlg != null && reloadDlg.isShowing()) {
                Log.d(TAG, "processReload skip, already showing " + reloadDlg);
                return;
            }
            String msg = todo.version_note;
            if (TextUtils.isEmpty(msg)) {
                msg = "应用数据已更新, 是否立即体验";
            }
            Dialog dialog = UserUtils.getDialog(StbApp.sApp.getCurrentActivity(), ThemeManager.mainTheme, "dlg_update",
                    msg, new DialogUtils.OnDialogResultListener() {
                        @Override
                        public void onDialogResult(boolean confirmed) {
                            if (confirmed) {
                                Log.d(TAG, "restart with user confirmed");
                                XHookDelegate.flushLog();
                                StbApp.sApp.restartMain();
                            }
                            reloadDlg = null;
                        }
                    }).countDown(BusinessConfig.getExtNumOption("app.update.user.countdown", -1).intValue(), true);
            reloadDlg = dialog;
            // The countdown goes on button 1000 + app.update.user.index, skipped when no such
            // button exists.
            TextView btn = dialog.findViewById(1000 + BusinessConfig.getExtNumOption("app.update.user.index", 0).intValue());
            if (btn != null) {
                ((BaseDialog) dialog).countDownText(btn, btn, btn.getText() + "（%d）", btn.getText());
            }
            dialog.show();
        }
    }

    /**
     * Downloads one ROM image for type 1 (dongle) or another type (remote). A zip unpacks to a
     * folder named fileName plus the version hash; a single file is moved out and marked raw. A
     * digest mismatch adds nothing, and finally removes the file.
     */
    private void downloadRomFiles(List<DongleUpgradeApi.TodoEntry> entries, List<DongleProtocol.ImageInfo> imageInfo, int type, File filesDir, DongleUpgradeApi.TodoEntry entry) throws IOException, InterruptedException {

        String fileName = type == 1 ? "dongle_rom" : "rc_rom";
        File dest = null;
        File tmpZip = null;
        try {
            logd("download image from " + entry.rom_image + ", dataType = " + entry.datatype);
            if ("zip".equals(entry.datatype)) {
                dest = new File(filesDir, fileName + entry.version.hashCode());
                tmpZip = File.createTempFile(fileName, ".zip", filesDir);
                HttpUtils.syncGet(entry.rom_image, null, null, new FileOutputStream(tmpZip));
                if (!TextUtils.isEmpty(entry.getDigest()) && !HashUtils.checkHash(entry.getDigest(), entry.getDigestAlgo(), tmpZip)) {
                    Log.d(TAG, "digest error for " + entry.rom_image);
                    return;
                }
                logd("unzip file " + tmpZip.getPath() + ", size = " + tmpZip.length());
                dest.mkdirs();
                DexManager.unzip(tmpZip, dest);
                File[] files = dest.listFiles();
                if (files != null) {
                    logd("save image to " + dest.getPath() + ", fileCount =" + files.length);
                    if (files.length == 1) {
                        File move_dest = File.createTempFile(fileName, "", filesDir);
                        files[0].renameTo(move_dest);
                        IOUtils.deleteRecursive(dest);
                        dest = move_dest;
                        Log.d(TAG, "rename " + files[0].getPath() + " to " + dest.getPath());
                        entry.datatype = "raw";
                    }
                }
            } else {
                dest = File.createTempFile(fileName, "", filesDir);
                HttpUtils.syncGet(entry.rom_image, null, null, new FileOutputStream(dest));
                logd("save image to " + dest.getPath() + ", size=" + dest.length());
                if (!TextUtils.isEmpty(entry.getDigest()) && !HashUtils.checkHash(entry.getDigest(), entry.getDigestAlgo(), dest)) {
                    Log.d(TAG, "digest error for " + entry.rom_image);
                    return;
                }
            }
            DongleProtocol.ImageInfo img = new DongleProtocol.ImageInfo();
            img.isRom = true;
            img.partitionVersion = entry.version;
            img.deviceType = type;
            img.pack_id = entry.pack_id;
            img.release_id = entry.release_id;
            img.filePath = dest.getAbsolutePath();
            img.datatype = entry.datatype;
            imageInfo.add(img);
            entries.add(entry);
            // keep the image; it is deleted once the update has run
            dest = null;
        } finally {
            if (dest != null) {
                dest.delete();
            }
            if (tmpZip != null) {
                tmpZip.delete();
            }
        }
    }

    /**
     * Same as downloadRomFiles for one partition image, keyed by partition_id; the version falls
     * back to entry.version, and a null version uses the hash of the empty string.
     */
    private void downloadPartitionFiles(List<DongleUpgradeApi.TodoEntry> entries, List<DongleProtocol.ImageInfo> imageInfo, int type, File filesDir, DongleUpgradeApi.TodoEntry entry) throws IOException, InterruptedException {
        File dest = null;
        File tmpZip = null;
        try {
            logd("download image from " + entry.partition_image + ", dataType = " + entry.datatype);
            if ("zip".equals(entry.datatype)) {
                final String version = !TextUtils.isEmpty(entry.partition_version) ? entry.partition_version : entry.version;
                dest = new File(filesDir, type + "_" + entry.partition_image + String.valueOf(version == null ? "".hashCode() : version.hashCode()));
                tmpZip = File.createTempFile(type + "_" + entry.partition_id, ".zip", filesDir);
                HttpUtils.syncGet(entry.partition_image, null, null, new FileOutputStream(tmpZip));
                if (!TextUtils.isEmpty(entry.getDigest()) && !HashUtils.checkHash(entry.getDigest(), entry.getDigestAlgo(), tmpZip)) {
                    Log.d(TAG, "digest error for " + entry.partition_image);
                    return;
                }
                logd("unzip file " + tmpZip.getPath() + ", size = " + tmpZip.length());
                dest.mkdirs();
                DexManager.unzip(tmpZip, dest);
                File[] files = dest.listFiles();
                if (files != null) {
                    logd("save image to " + dest.getPath() + ", fileCount =" + files.length);
                    if (files.length == 1) {
                        File move_dest = File.createTempFile(type + "_" + entry.partition_id, "", filesDir);
                        files[0].renameTo(move_dest);
                        IOUtils.deleteRecursive(dest);
                        dest = move_dest;
                        Log.d(TAG, "rename " + files[0].getPath() + " to " + dest.getPath());
                        entry.datatype = "raw";
                    }
                }
                logd("save image to " + dest.getPath() + ", size=" + dest.length());
            } else {
                dest = File.createTempFile(type + "_" + entry.partition_id, "", filesDir);
                HttpUtils.syncGet(entry.partition_image, null, null, new FileOutputStream(dest));
                logd("save image to " + dest.getPath() + ", size=" + dest.length());
                if (!TextUtils.isEmpty(entry.getDigest()) && !HashUtils.checkHash(entry.getDigest(), entry.getDigestAlgo(), dest)) {
                    Log.d(TAG, "digest error for " + entry.partition_image);
                    return;
                }
            }
            DongleProtocol.ImageInfo img = new DongleProtocol.ImageInfo();
            img.partitionName = entry.partition_id;
            img.partitionVersion = entry.partition_version;
            img.pack_id = entry.pack_id;
            img.release_id = entry.release_id;
            img.deviceType = type;
            img.filePath = dest.getAbsolutePath();
            img.datatype = entry.datatype;
            imageInfo.add(img);
            entries.add(entry);
            // keep the image; it is deleted once the update has run
            dest = null;
        } finally {
            if (dest != null) {
                dest.delete();
            }
            if (tmpZip != null) {
                tmpZip.delete();
            }
        }
    }

    public void updatePartitions(final List<DongleProtocol.ImageInfo> imageList, final int type, String rcMac) throws InterruptedException {
        updatePartitions(null, imageList, type, rcMac);
    }

    public void updatePartitions(final List<DongleUpgradeApi.TodoEntry> entries, final List<DongleProtocol.ImageInfo> imageList, final int type, String rcMac) throws InterruptedException {
        final Object mutex = new Object();
        if ("false".equals(BusinessConfig.getExtOption("dongle.update"))) {
            Log.d(TAG, "skip dongle/rc update");
            return;
        }
        if (type == 2) {
            if (!TextUtils.equals(rcMac, protocol.lastRcMac)) {
                Log.d(TAG, "updatePartitions skipped invalid mac " + protocol.lastRcMac + ", should be " + rcMac);
                return;
            }
            RCUpdateFragment.list = imageList;
            RCUpdateFragment.rcMac = rcMac;
            Intent intent = EntryRouter.getHostedEntry("rc_update");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StbApp.sApp.startActivity(intent);
            Log.d(TAG, "start rc update UI");
            synchronized (RCUpdateFragment.mutex) {
                Log.d(TAG, "wait for rc update to exit");
                RCUpdateFragment.mutex.wait();
                Log.d(TAG, "rc update exited");
            }
            return;
        }
        boolean result;
        DongleProtocol.UpgradeStateListener listener;
        // After a sent request, waits until the listener reports 1 (success) or -1 (failure). A
        // request not sent while the protocol is busy retries every 3 s; other types than 1 also
        // retry while the dongle is open and a remote is connected.
        for (; ; ) {
            final boolean[] finished = {false};
            listener = (status, progress, msg) -> {
                logd("onStateUpdate status=" + status + ", progress=" + progress + ",msg=" + msg);
                if (status == -1 || status == 1) {
                    logd("onStateUpdateEnd type = " + type + ", status = " + status + ", entries = " + HomedDataManager.gson.toJson(entries));
                    synchronized (mutex) {
                        finished[0] = true;
                        mutex.notifyAll();
                        Messager.show((type == 1 ? "Dongle" : "RC") + "分区更新" + (status == 1 ? "成功" : "失败, " + msg), 3000);
                        // A successful ROM update checks remote pairing 5 s later.
                        if (status == 1 && imageList.get(0).isRom) {
                            Log.d(TAG, "dongle rom update success, check rc num in 5 seconds;");
                            uiHandler.removeMessages(MSG_CHECK_RC_NUM);
                            uiHandler.sendEmptyMessageDelayed(MSG_CHECK_RC_NUM, 5000);
                        }
                    }
                }
            };
            result = protocol.upgradePartitions(imageList, listener);
            if (result) {
                Messager.show("正在更新 " + (type == 1 ? "Dongle" : "RC") + " 分区", 3000);
                synchronized (mutex) {
                    while (!finished[0]) {
                        mutex.wait();
                    }
                }
            } else {
                logd("upgradePartitions return failed");
                if (protocol.isOpened() && protocol.isBusy()) {
                    logd("wait for rc update to complete");
                    Thread.sleep(3 * 1000);
                    continue;
                }
            }
            if (result || type == 1 || !protocol.isOpened() || !protocol.isRcConnected()) {
                break;
            }
            logd("upgradePartitions retry rc update in 3 seconds");
            Thread.sleep(3 * 1000);
        }

        logd("upgradePartitions break loop");
        // Image files are deleted once the loop ends, whatever the result.
        for (DongleProtocol.ImageInfo item : imageList) {
            IOUtils.deleteRecursive(new File(item.filePath));
            Log.d(TAG, "delete " + item.filePath);
        }
        if (type == 1 && protocol.isRcConnected() && protocol.rcTodoFailed) {
            Log.d(TAG, "upgradePartitions end retry rc todo");
            if (!uiHandler.hasMessages(MSG_CHECK_RC_TODO)) {
                uiHandler.sendEmptyMessageDelayed(MSG_CHECK_RC_TODO, 2000);
            }
        }
    }

    private void uploadInfo(String url) throws Exception {
        logd("collecting info");
        String info = InfoCollectManager.get(StbApp.sApp).getSysInfo();
        logd("post info to " + url);
        String ret = HttpUtils.syncPost(url, new StringEntity(info, "UTF-8"), "application/json; charset=utf-8");
        logd("post info result =" + ret);
        uiHandler.removeMessages(MSG_CHECK_DONGLE_TODO);
        uiHandler.sendEmptyMessageDelayed(MSG_CHECK_DONGLE_TODO, 5000);
    }

    /**
     * Writes through Log.i and returns its result.
     */
    private static int logd(String msg) {
        return Log.i(TAG, msg);
    }

    /**
     * Not sent while the permission flow is active, since the fragment holds app status at 0 then.
     */
    public void onAppStatusChange(int status) {
        if (protocol.isOpened() && PermissionHandleFragment.state == -1) {
            protocol.setAppStatus(status);
        }
    }

    /**
     * True while the fragment flow is active, or while a reason-0 request is waiting for its
     * timeout for a known but unopened device.
     */
    public boolean isWaitingUsbPermission() {
        if (PermissionHandleFragment.state != -1) {
            return true;
        }
        UsbDevice device = smitDeviceUtils.mDevice != null ? smitDeviceUtils.mDevice : protocol.mdevice;
        return (protocol.isOpened() || device == null) ? false : uiHandler.hasMessages(MSG_USB_PERMISSION_TIMEOUT);
    }

    /**
     * With the dongle open the request is for VGate-E, else CCID; when closed, for the smit
     * device, protocol.mdevice, or CCID. Only reason 0 arms the 20 s timeout; the receiver reads
     * reason back.
     */
    public void requestUsbPermission(int reason) {
        UsbDevice device = smitDeviceUtils.mDevice != null ? smitDeviceUtils.mDevice : protocol.mdevice;
        if (protocol.isOpened()) {
            device = protocol.mVGateEDevice != null ? protocol.mVGateEDevice : protocol.mCCIDDevice;
        } else if (device == null) {
            device = protocol.mCCIDDevice;
        }
        logd("requestUsbPermission device=" + device + ", reason=" + reason);
        if (device == null) {
            return;
        }
        try {
            Intent intent = new Intent("cn.melsadex.USB_DONGLE_PERMISSION");
            intent.putExtra("reason", reason);
            protocol.mUsbManager.requestPermission(device, PendingIntent.getBroadcast(StbApp.sApp, 1, intent, Intent.FLAG_ACTIVITY_NEW_TASK));
            lastRequestTime = SystemClock.elapsedRealtime();
            uiHandler.removeMessages(MSG_USB_PERMISSION_TIMEOUT);
            if (reason == 0)
                uiHandler.sendEmptyMessageDelayed(MSG_USB_PERMISSION_TIMEOUT, 20000L);
        } catch (Exception e) {
            Log.w(TAG, "requestUsbPermission failed", e);
        }
    }

    /**
     * Flashes one image with no listener; an empty partition name means a ROM image.
     */
    public static void upgrade(int type, String partition, String version, String path) {
        if (sMe.protocol.isOpened()) {
            logd("upgrade type=" + type + ", path=" + path);
            DongleProtocol.ImageInfo img = new DongleProtocol.ImageInfo();
            img.deviceType = type;
            img.isRom = TextUtils.isEmpty(partition);
            img.filePath = path;
            img.partitionName = partition;
            img.partitionVersion = version;
            sMe.protocol.upgradePartitions(Collections.singletonList(img), null);
        }

    }

    /*处理USB与麦克风授权流程*/
    public static class PermissionHandleFragment extends BaseFragment {
        /**
         * state is -1 when idle, 0 after creation, 1 once the USB request is sent, 2 while the
         * system dialog covers the activity, 3 when finishing; activeFragment lets only the latest
         * instance reset it.
         */
        public static final int OPEN_MIC_DELAY = 200;
        static final int MSG_REQ_TIMEOUT = 1;
        static final int MSG_OPEN_MIC = 2;
        static final int MSG_WAIT_OPEN = 3;
        /*状态：等待回调，等待返回，结束处理*/
        static int state = -1;

        int micState;
        long pausedTime;//暂停的时间点
        boolean isPaused = false;
        static WeakReference<PermissionHandleFragment> activeFragment;
        boolean noMic = false;

        /**
         * Finishes the hosting activity unless it is already finishing.
         */
        void exit() {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }

        @Override
        protected void handleUiMsg(Message msg) {
            super.handleUiMsg(msg);
            // One second after a request with no focus loss, the system UI permission activity is
            // looked up; if it cannot be resolved a timeout message shows, and the page closes
            // either way.
            if (msg.what == MSG_REQ_TIMEOUT) {
                logd("PermissionHandleFragment finish from MSG_REQ_TIMEOUT");
                //检查系统是否支持USB Permission Handler ui
                Intent intent = new Intent();
                intent.setClassName("com.android.systemui", "com.android.systemui.usb.UsbPermissionActivity");
                List<ResolveInfo> resolves = StbApp.sApp.getPackageManager().queryIntentActivities(intent, 0);
                if (resolves == null || resolves.isEmpty()) {
                    Messager.show("USB 授权超时，未检测到系统USB授权UI", 5000);
                }
                exit();
            } else if (msg.what == MSG_WAIT_OPEN) {
                // Polls every 100 ms while a device is known but not open, for counts 0 to 50
                // (about 5 s), then closes.
                int count = msg.arg1;
                logd("PermissionHandleFragment MSG_WAIT_OPEN count = " + count);
                if (!sMe.protocol.isOpened() && (sMe.protocol.mdevice != null || sMe.smitDeviceUtils.mDevice != null) && count <= 50) {
                    Message msg1 = mUiHandler.obtainMessage(MSG_WAIT_OPEN, count + 1, 0);
                    mUiHandler.sendMessageDelayed(msg1, 100);
                } else {
                    logd("PermissionHandleFragment finish from MSG_WAIT_OPEN");
                    exit();
                }
            } else if (msg.what == MSG_OPEN_MIC) {
                if (noMic) {
                    logd("operator.dongle.nomic, skip mic hack");
                    return;
                }
                //麦克风权限已授予时，在后台尝试打开mic
                if (micState == PackageManager.PERMISSION_GRANTED) {
                    logd("MSG_OPEN_MIC start");
                    // A non-empty usb.mic.hack_state skips the mic step and rewrites the value to
                    // "1"; only an empty value starts the thread.
                    if (!TextUtils.isEmpty(SysUtils.getSysSpProp("usb.mic.hack_state"))) {
                        logd("MSG_OPEN_MIC usb.mic.hack_state not set, skip mic hack");
                        SysUtils.setSysSpProp("usb.mic.hack_state", "1");
                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                // A dongle already open while the dialog shows gets, after 500 ms
                                // and if state is still 2, an ep0 authorization instead of mic
                                // opens.
                                if (sMe.protocol.isOpened() && state == 2) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (state == 2) {
                                        Log.d(TAG, "openMic dongle already connected, try ep0 authorize");
                                        sMe.protocol.ep0UsbAuthorization();
                                    }
                                    return;
                                }
                                // Up to five opens with the source from usb.mic.source (default
                                // 1); it stops once state leaves 2 or an open takes over 3 s.
                                int source = Integer.parseInt(SysUtils.getSysSpProp("usb.mic.source", "1"));
                                for (int i = 0; i < 5; i++) {
                                    if (state != 2) {
                                        logd("openMic exit earlier i = " + i);
                                        return;
                                    }
                                    logd("try openMic i = " + i);
                                    int ret = openMic(i, source);
                                    logd("openMic i=" + i + ", ret=" + ret);
                                    if (ret == -1) {
                                        return;
                                    }
                                    try {
                                        Thread.sleep(BusinessConfig.getExtNumOption("dongle.mic.open_delay", OPEN_MIC_DELAY).intValue());
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }.start();
                    }
                }
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            logd("PermissionHandleFragment onActivityCreated " + this);
            String value = SysUtils.getSysSpProp("dongle.nomic", BusinessConfig.getBuildConfig("DONGLE_DEFAULT_NO_MIC"));
            boolean defaultNoMic = false;
            if (!TextUtils.isEmpty(value)) {
                logd("DONGLE_DEFAULT_NO_MIC = " + value);
                defaultNoMic = Boolean.parseBoolean(value);
            }
            noMic = defaultNoMic || HomedDataManager.getsHomedSettingsSP().getBoolean("operator.dongle.nomic", CloudApi.getCloudConfig("device.dongle_nomic", defaultNoMic));
            logd("noMic = " + noMic);

            state = 0;
            activeFragment = new WeakReference<>(this);
            logd("PermissionHandleFragment setAppStatus to 0");
            sMe.protocol.setAppStatus(0);
        }


        /**
         * Only the latest instance, and not during the request (state 1), clears the flow: the
         * throttle restarts now, state goes to -1 and app status syncs again.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            PermissionHandleFragment active = activeFragment != null ? activeFragment.get() : null;
            logd("PermissionHandleFragment onDestroy state = " + state + ", this=" + this + ", active = " + active);
            if (state != 1 && active == this) {
                logd("PermissionHandleFragment onDestroy clear state");
                sMe.lastRequestTime = SystemClock.elapsedRealtime();
                state = -1;
                sMe.syncAppStatus();
            }
        }

        /**
         * Microphone permission is checked first; a pending request (1) waits for the next resume.
         * State 0 sends the USB request with a 1 s timeout.
         */
        @Override
        public void onResume() {
            isPaused = false;
            super.onResume();
            long delta = SystemClock.elapsedRealtime() - pausedTime;
            logd("PermissionHandleFragment onResume state = " + state + ", delta = " + delta);
            micState = checkMicPermission();
            logd("audio record permission = " + micState);
            if (micState == 1) {
                logd("wait for microphone permission");
                return;
            }
            if (state == 0) {
                state = 1;
                sMe.requestUsbPermission(0);
                mUiHandler.sendEmptyMessageDelayed(MSG_REQ_TIMEOUT, 1000);
            } else if (state == -1 || state == 2 && delta > 200 && !mUiHandler.hasMessages(MSG_OPEN_MIC)) {
                logd("onResume permission done exit");
                state = 3;
                if (!mUiHandler.hasMessages(MSG_WAIT_OPEN)) {
                    mUiHandler.obtainMessage(MSG_WAIT_OPEN, 0, 0).sendToTarget();
                }
            }
        }

        /**
         * A pause after the request means the system dialog came up: state 2, with a mic open 200
         * ms later.
         */
        @Override
        public void onPause() {
            super.onPause();
            logd("PermissionHandleFragment onPause state = " + state);
            if (state == 1) {
                mUiHandler.removeMessages(MSG_REQ_TIMEOUT);
                mUiHandler.removeMessages(MSG_OPEN_MIC);
                mUiHandler.sendEmptyMessageDelayed(MSG_OPEN_MIC, OPEN_MIC_DELAY);
                pausedTime = SystemClock.elapsedRealtime();
                state = 2;
            }
            isPaused = true;
        }

        /**
         * Focus loss after the request counts like a pause; focus coming back in state 2 or -1
         * finishes, unless paused, where onResume decides.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            logd("PermissionHandleFragment onWindowFocusChanged hasFocus=" + hasFocus + " state=" + state + ", isPaused = " + isPaused);
            super.onWindowFocusChanged(hasFocus);
            if (!hasFocus && state == 1) {
                mUiHandler.removeMessages(MSG_REQ_TIMEOUT);
                mUiHandler.removeMessages(MSG_OPEN_MIC);
                mUiHandler.sendEmptyMessageDelayed(MSG_OPEN_MIC, OPEN_MIC_DELAY);
                state = 2;
            } else if (hasFocus && (state == 2 || state == -1)) {
                if (isPaused) {
                    Log.d(TAG, "ignore window focus after onPause");
                    return;
                }
                logd("PermissionHandleFragment onWindowFocus exit");
                state = 3;
                if (!mUiHandler.hasMessages(MSG_WAIT_OPEN)) {
                    mUiHandler.obtainMessage(MSG_WAIT_OPEN, 0, 0).sendToTarget();
                }
            }
        }

        /*返回值：0 已授权，1 正在请求，-1 未授权*/
        public int checkMicPermission() {
            // Returns 0 when noMic or granted. On Android 6 and later the runtime request is made
            // once per instance: a micState of 1 or -1 gives -1 without asking again.
            if (noMic || StbApp.sApp.checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (micState == 1 || micState == -1) {
                    logd("checkMicPermission repeated request");
                    return -1;
                }
                if (request_23_Permission(Manifest.permission.RECORD_AUDIO)) {
                    return 1;
                }
            } else {
                logd("RECORD_AUDIO not granted");
            }
            return -1;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            logd("onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Calls Activity.requestPermissions by reflection with request code 1; any failure gives
         * false.
         */
        private boolean request_23_Permission(String... permissons) {
            try {
                Method method = Activity.class.getDeclaredMethod("requestPermissions", String[].class, int.class);
                method.setAccessible(true);
                method.invoke(getActivity(), permissons, 1);
                return true;
            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
            return false;
        }

        /*短暂打开mic并读取一段数据，耗时过长时返回-1*/
        private int openMic(int i, int usbMicSource) {
            // Opens 16 kHz mono 16-bit input. bytePerMs = 16000 * 2 * 1 / 1000 = 32, so the
            // 320-short buffer holds 320 samples, 20 ms of audio.
            AudioRecord record = null;
            int sampleRateInHz = 16000;
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                    channelConfig, audioFormat);
            long beginTime = SystemClock.elapsedRealtime();
            int audioSource = usbMicSource;
            lastAudioSource = audioSource;
            logd("openMic sampleRate=" + sampleRateInHz + ", channel=" + channelConfig + ", encoding=" + audioFormat + ", bufferSize=" + bufferSize
                    + ", index = " + i + ", source=" + audioSource + ", lastSuccessSource=" + lastSuccessAudioSource);
            try {
                record = new AudioRecord(audioSource, sampleRateInHz,
                        channelConfig, audioFormat, bufferSize);

                // Prefers USB input devices; from Android 8 a USB headset is preferred first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AudioUtils.setPreferredMic(StbApp.sApp, record,
                                AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY);
                    } else {
                        AudioUtils.setPreferredMic(StbApp.sApp, record,
                                AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY);
                    }
                }
                // A failed init or start returns 0, so the loop goes on to the next try.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.w(TAG, "AudioRecord init failed");
                    return 0;
                }
                int chNum = MAudio.toChNum(channelConfig);
                int bytePerMs = sampleRateInHz * 2/*short*/ * chNum / 1000;
                logd("start recording " + i + ", bytePerMs = " + bytePerMs);
                record.startRecording();
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    short[] bytes = new short[bytePerMs * 10];
                    logd("read buffer " + i);
                    int readLen = record.read(bytes, 0, bytes.length);
                    logd("read buffer len = " + readLen);
                } else {
                    Log.w(TAG, "AudioRecord start record failed recordState = " + record.getRecordingState());
                    return 0;
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if (record != null) {
                    record.release();
                }
            }
            // An open taking longer than 3000 ms returns -1, which stops the retry loop.
            long usedTime = SystemClock.elapsedRealtime() - beginTime;
            logd("openMic end usedTime = " + usedTime + "ms, index=" + i);
            if (usedTime > 3 * 1000) {
                return -1;
            }
            return 0;
        }
    }
}
