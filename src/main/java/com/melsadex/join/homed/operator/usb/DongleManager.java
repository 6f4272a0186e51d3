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

public class DongleManager {
    public static final String DVBGW_USB = "dvbgw-usb";
    public static final String VGATE_E = "vgate-e";
    public static final String VGATE_U = "vgate-u";
    public static final String VGATE_C = "vgate-c";
    public static final String VGATE_R="vgate-r";
    /**
     * The interval is in milliseconds, 10 s.
     */
    public static final int VGATE_ROUTER_DETECT_TIME=10000;

    static final String TAG = DongleManager.class.getSimpleName();
    private static final String USB_PERMISSION = "cn.melsadex.USB_DONGLE_PERMISSION";
    /**
     * An eager singleton that exists from class load onward.
     */
    public static DongleManager sMe = new DongleManager();


    /**
     * This list has nine entries, the same as PRODUCT_IDS. Keep both lists in step when editing.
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
     * Work codes reuse ui code values: 1 is also MSG_OPEN_USB and 2 is also MSG_CHECK_DONGLE_TODO.
     * Each set must only be sent to its own handler.
     */
    private static final int MSG_DO_OPEN_USB = 2;
    private static final int MSG_DETECD_VGATE_ROUTER=3;
    private static final int MSG_DO_OPEN_VGATE = 4;
    private static final int MSG_DO_OPEN_CCID = 5;
    private Dialog reloadDlg;

    public String currentDeviceType;
    public UsbDevice currentUsbDevice;
    public boolean skipPermissionTopCheck;

    /**
     * Returning true marks the message as consumed. False lets the owning Handler's own
     * handleMessage see it too.
     */
    private Handler.Callback workCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = false;
            switch (msg.what) {
                // This reschedules itself every 10 s, so once sent it repeats until removed. FD
                // info is added only after the user has agreed to privacy.
                case MSG_PRINT_MEM_INFO: {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    PrintWriter out = new PrintWriter(bao);
                    DebugUtils.printMemInfo(out, StbApp.sApp);
                    if (StbApp.sApp.isUserPrivacyAgreed()) {
                        XHookDelegate.printFdInfo(out, 700);
                    }
                    out.flush();
                    out.close();
                    // Each line is logged separately instead of as one large entry.
                    for (String line : bao.toString().split("\n")) {
                        Log.d("MemInfo", line);
                    }
                    workHandler.sendEmptyMessageDelayed(MSG_PRINT_MEM_INFO, 10000);
                    break;
                }

                case MSG_DO_OPEN_USB:
                    // Returning here ends the retry chain while auto open is off.
                    if(!autoOpen) {
                        return true;
                    }

                    Log.d(TAG, "MSG_DO_OPEN_USB flag = " + msg.arg1);
                    // When the dongle is already open, only the VGate-E and CCID links are
                    // attempted, and no retry is queued.
                    if (isDongleOpened()) {
                        maybeConnectVGateE(true);
                        maybeConnectCCID(true);
                        ret = true;

                        break;
                    }

                    int r;
                    int flag = msg.arg1;
                    // A message carrying a UsbDevice opens only that device. It makes a single
                    // try, with no retry and no device list refresh.
                    if(msg.obj instanceof UsbDevice){
                        doOpenUsb((UsbDevice)msg.obj);
                        break;
                    }
                    r = doOpenUsb();
                    Log.d(TAG, "MSG_DO_OPEN_USB ret = " + r + ", arg1 = " + msg.arg1);
                    if (r != -1) {
                        UsbDevice usbDevice;
                        // A Smit device, when present, takes precedence over protocol.mdevice as
                        // the current device.
                        if (smitDeviceUtils.mDevice != null) {
                            usbDevice = smitDeviceUtils.mDevice;
                        } else {
                            usbDevice = protocol.mdevice;
                        }
                        if(usbDevice != null) {
                            // The device list is rebuilt only when the opened device id changes,
                            // not on every retry.
                            if(currentUsbDevice == null || currentUsbDevice.getDeviceId() != usbDevice.getDeviceId()) {
                                //update current connected device list if changed
                                currentUsbDevice = usbDevice;
                                Log.d(TAG, "MSG_DO_OPEN_USB update device list");
                                getDeviceList();
                            }
                        }
                    }
                    // Only arg1 == 1 retries. Any other flag makes a single attempt.
                    if (flag == 1) {
                        if (!(r == 0 || isDongleOpened() || smitDeviceUtils.isConnected())) {
                            msg.arg2++;
                            // A result of -1 waits 5 s before the next try; every other failure
                            // waits 2 s.
                            long delay = (r == -1) ? 5 : 2;

                            // Any result other than -1 and -10 clears lastRequestTime. Those two
                            // codes keep the stored request time.
                            if(r != -1 && r != -10){
                                lastRequestTime = -1;
                            }

                            // The cap bounds the chain: 200 tries at the 5 s delay is about 1000
                            // s, roughly 17 minutes.
                            if (msg.arg2 > 200) {
                                Log.d(TAG, "MSG_DO_OPEN_USB count = " + msg.arg2 + ", stop trying");
                                ret = true;
                            } else {
                                if (protocol.mdevice == null && !protocol.isCCIDConnected()) {
                                    maybeConnectCCID(true);
                                }

                                // The handled message is recycled after handleMessage returns, so
                                // the attempt count in arg2 is copied into a new message instead
                                // of resending msg.
                                Message msg1 = workHandler.obtainMessage(msg.what, msg.arg1, msg.arg2);
                                Log.d(TAG, "MSG_DO_OPEN_USB, retry in " + delay + "s, count=" + msg1.arg2+", ret="+r);
                                // Removing pending opens first keeps at most one retry queued. Any
                                // open that was scheduled elsewhere is replaced by this one.
                                workHandler.removeMessages(MSG_DO_OPEN_USB);
                                // autoOpen is checked again so the chain ends if it was cleared
                                // while the open was running.
                                if(autoOpen) {
                                    workHandler.sendMessageDelayed(msg1, 1000 * delay);
                                }
                            }
                        } else {
                            Log.d(TAG, "MSG_DO_OPEN_USB exit");
                        }
                    }

                    break;

                case MSG_DO_OPEN_VGATE:
                    if(protocol.isVGateEConnected()){
                        ret = true;
                        break;
                    }
                    r = maybeConnectVGateE(false);
                    // Retries continue only while a VGate-E device is known. With no device the
                    // chain ends without logging.
                    if (r !=0 && protocol.mVGateEDevice != null) {
                        if(r != -1 && r != -10){
                            lastRequestTime = -1;
                        }
                        msg.arg2++;
                        long delay = (r == -1) ? 5 : 2;

                        // The cap here is 300, so the worst case is 300 × 5 s = 1500 s, or 25
                        // minutes.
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

                case MSG_DO_OPEN_CCID:
                    if(protocol.isCCIDConnected()){
                        ret = true;
                        break;
                    }
                    r = maybeConnectCCID(false);
                    // Retries continue only while a CCID device is known. With no device the chain
                    // ends without logging.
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
                // Detection repeats every VGATE_ROUTER_DETECT_TIME (10 s) while the option is 1,
                // which is also its default. Any other value stops it at the next tick.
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

    private long lastRequestTime = -1;
    public int lastValidDongleOpenRet = -1;

    private final Map<Integer, Integer> runningTodoTypes = new ConcurrentHashMap<Integer, Integer>();

    protected DongleUpgradeApi.TodoState lastTodoState;
    public OttoDongleState dongleState = new OttoDongleState();
    public boolean hasPlayCubeModule = false;
    public boolean autoOpen = false;
    public final Object tvidMutex = new Object();
    public int mInitState = 0;

    private HandlerThread todoThread;
    private Handler todoHandler;

    /**
     * This handler runs on the main looper. Its implicit reference to the outer instance matches
     * the lifetime of the sMe singleton.
     */
    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){
                case MSG_OPEN_USB:
                    mayBeOpenUsb(1);
                    break;
                case MSG_GET_TVID:
                    getTvId(msg.arg1);
                    break;
                case MSG_CHECK_RC_TODO:
                    checkRcTodoList(msg.arg1);
                    break;
                case MSG_CHECK_TV_TODO:
                    checkTvTodoList();
                    break;
                case MSG_CHECK_RC_NUM:
                    if(isDongleOpened()){
                        Log.d(TAG, "MSG_CHECK_RC_NUM");
                        protocol.getDonglePairInfo(new DongleProtocol.AsyncCallback<DongleProtocol.IStickInfo>() {
                            @Override
                            public void onResult(final DongleProtocol.IStickInfo data) {
                                // A null result or an empty cfglist both count as no paired
                                // remote. A hint is shown only if the string is configured, for
                                // 5000 ms by default.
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
                        // This polls every 3 s with no limit until the dongle opens.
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
                case MSG_CHECK_LOGIN_STATE:
                    Log.i(TAG, "on MSG_CHECK_LOGIN_STATE");

                    if (!TextUtils.isEmpty(HomedDataManager.getHost())) {
                        if(!StbApp.isLogin()){
                            VGateAppImpl app = (VGateAppImpl) StbApp.sApp.mOpApp;
                            app.showDongleMissingOrAuthInfo();
                        }
                    }
                    break;
                case MSG_RESET_TIMEOUT:
                    if(!autoOpen) {
                        break;
                    }

                    logd("MSG_RESET_TIMEOUT try to re open dongle");
                    mayBeOpenUsb(1);
                    break;
                case MSG_HID_TEST:
                    if (isDongleOpened() && StbApp.isOnTop()) {
                        Intent intent2 = EntryRouter.getHostedEntry("dongle_test");
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        StbApp.sApp.startActivity(intent2);
                    } else {
                        // This polls every 10 s with no limit until the dongle is open and the app
                        // is on top.
                        uiHandler.sendEmptyMessageDelayed(MSG_HID_TEST, 10000);
                    }
                    break;
                case MSG_USB_PERMISSION_TIMEOUT:
                    if (!isDongleOpened()) {
                        int r = doOpenUsb();
                        // Here -10 is treated as permission still missing, and the request is
                        // repeated with mode 1.
                        if (r == -10) {
                            logd("Usb permission timeout, try request permission without mic hack");
                            requestUsbPermission(1);
                        }
                    }
                    break;
                case MSG_LOGOUT:
                    boolean idReady = StbApp.sApp.mOpApp.isDeviceIdReady();
                    Log.d(TAG, "MSG_LOGOUT idReady = " + idReady + ", sLoginDeviceId = " + BusinessConfig.sLoginDeviceId);
                    // Auth info is cleared only while the protocol is not open.
                    if(!protocol.isOpened()) {
                        Log.d(TAG, "clear auth info");
                        DongleUpgradeApi.sMe.clearAuthInfo();
                    }

                    // The login is kept if the device id is ready and USB auth is not required or
                    // the dongle is open. It is also kept if no user is logged in. Otherwise the
                    // stored login is removed and the user is logged out.
                    if ((idReady && (!UserUtils.isUsbAuth() || protocol.isOpened())) || !StbApp.isLogin()) {
                        // Only login device ids 2 and 4 post the logout event.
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
                    StbApp.sApp.setupHosts();


                    // Device id 4 skips the dongle_missing action.
                    if (BusinessConfig.sLoginDeviceId != 4) {
                        BeanFactory.sMe.evalAction("dongle_missing", DongleManager.this);
                    }
                    break;
            }

        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            logd("onReceive " + intent.toUri(0));
            String action = intent.getAction();
            if (USB_PERMISSION.equals(action)) {
                // The timeout is cancelled even when auto open is off, so it cannot fire after the
                // answer arrives.
                uiHandler.removeMessages(MSG_USB_PERMISSION_TIMEOUT);
                if (!autoOpen) {
                    return;
                }

                boolean success = true;
                // A broadcast without the granted extra is treated as granted.
                if (intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                    success = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
                }

                if (success) {
                    if (protocol.isOpened()) {
                        maybeConnectVGateE(false);
                        maybeConnectCCID(false);
                    } else {
                        if (protocol.mdevice != null) {
                            workHandler.removeMessages(MSG_DO_OPEN_USB);
                            // On failure this schedules a plain MSG_DO_OPEN_USB with arg1 0, so
                            // that follow-up makes one attempt and does not enter the retry chain.
                            // The hasMessages check keeps it from stacking on an open that is
                            // already pending.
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
                    logd("try request permission directly without mic hack");
                    // A reason of 1 stops a denied request from being re-issued, which avoids a
                    // request loop.
                    if(intent.getIntExtra("reason", 0) != 1) {
                        requestUsbPermission(1);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Detaching clears lastRequestTime.
                lastRequestTime = -1;
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.d(TAG, "On USB device detached " + device);
                // The device extra may be null, so each close is gated on a non-null match.
                if (protocol.isVGateEConnected() && device!= null && device.equals(protocol.mVGateEDevice)) {
                    protocol.closeVGateEDevice();
                }

                if (smitDeviceUtils.isConnected() && device!= null && device.equals(smitDeviceUtils.mDevice)) {
                    // For a Smit device the protocol link is closed before the Smit device itself.
                    protocol.closeUsbDevice();
                    smitDeviceUtils.closeDevice();
                } else if(protocol.isOpened() && device!= null && device.equals(protocol.mdevice)){
                    protocol.closeUsbDevice();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Attach events are dropped until init state is set.
                if (mInitState == 0) {
                    logd("ignore usb attached before app init complete");
                    return;
                }
                if (!autoOpen || !StbApp.sApp.isUserPrivacyAgreed() ||
                        !CloudApi.isAppInitComplete()) {
                    logd("ignore usb attached "+" autoOpen = "+autoOpen+", isUserPrivacyAgreed = "+StbApp.sApp.isUserPrivacyAgreed() +", isAppInitComplete = "+CloudApi.isAppInitComplete());
                    return;
                }
                // Pending opens are cleared and one open is rescheduled 1 s later, so a burst of
                // attach events yields a single open.
                uiHandler.removeMessages(MSG_OPEN_USB);

                workHandler.removeMessages(MSG_DO_OPEN_USB);
                uiHandler.sendEmptyMessageDelayed(MSG_OPEN_USB, 1000);
            }
        }
    };

    private long rcUpdateSleepTimeout = 0;

    private String pendingApkMd5 = null;
    private String pendingCmpntMd5 = null;
    private DongleUpgradeApi.TodoEntry whoreUpdateStart = null;

    public int reloadFlag = 0;

    private HandlerThread workThread;
    private Handler workHandler;

    public DongleProtocol protocol;
    public SmitDeviceUtils smitDeviceUtils;
    private BleDongle bleDongle;
    private boolean isInitDevice;
}
