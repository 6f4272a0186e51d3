/*
 * Wraps a native dongle library behind a Java API. An open method connects to a USB dongle, a DVB
 * gateway, or a device given by URL and version, and derives a protocol version that selects the
 * frame layouts. Commands then travel as byte frames through the native dongleOperate calls. A
 * worker thread runs queued native commands in order, including a 3-second heartbeat and a
 * repeating info load. Many public methods check isOpened and isBusy, post work to that thread and
 * return at once. Native, system-Bluetooth and provider reports update one BTDeviceState per MAC
 * and are republished as Otto events on the UI thread; closeUsbDevice resets every session field.
 */
package com.melsadex.join.iot.usb_dongle;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;
import cn.melsadex.android.CallbackT;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.StringUtils;
import com.melsadex.join.iot.smit.SmitDeviceUtils;
import com.melsadex.join.iot.usb_dongle.BleGattService.BleGattCharacteristic;
import dalvik.system.BaseDexClassLoader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;


/**
 * Implements BleDevice.BleDeviceCallback, so GATT events from the phone's own Bluetooth stack land
 * in the same deviceStateMap as peripherals reported by the dongle. The constructor starts its own
 * worker and BLE callback threads.
 */
public class DongleProtocol implements BleDevice.BleDeviceCallback{

	/**
	 * Key accepted by addBleProvider. The switch there maps it to a provider class name; any other
	 * key is used as a class name directly.
	 */
	public static final String PROVIDER_NEARLINK = "nearlink";

	/**
	 * Interface subclass checked by isDvbGwDevice, together with the vendor-specific class, and by
	 * openDvbGwDevice on its own.
	 */
	public static final int USB_SUBCLASS_DVBGW =  192;

	/**
	 * Set only by openSmitDevice and openBleDongle and cleared by closeUsbDevice. A non-null
	 * extUrl lets workCallback handle messages even while mdevice is null, and reconnect uses both
	 * fields to reopen the external device.
	 */
	private String extUrl;
	private String extVer;
	/**
	 * Filled from the ssp_id field of the remote's upload data in getRcUploadData. isIOTRemote
	 * falls back to its prefix while the remote type is unknown.
	 */
	public String rcSspid;

	/**
	 * Pairing snapshot. limitNum and pairedNum come from bytes 0 and 1 of the pairing reply, and
	 * cfglist from the entries after them. setIStickPairConfig sends limitNum and cfglist back to
	 * the dongle.
	 */
	public static class IStickInfo {
	    public int limitNum;
		public int pairedNum;
		public List<BleConfigInfo> cfglist = null;
		/**
		 * Only the four-argument constructor sets this, to dongleProtoBaseVer at read time. The
		 * three-argument constructor leaves it at 0.
		 */
		public int version;

		public IStickInfo(int nmax, int npair, List<BleConfigInfo> mlist) {
			this.limitNum = nmax;
			this.pairedNum = npair;
			this.cfglist = mlist;
		}

		public IStickInfo(int nmax, int npair, int ver, List<BleConfigInfo> list) {
			this.limitNum = nmax;
			this.pairedNum = npair;
			this.version = ver;
			this.cfglist = list;
		}

		/**
		 * True only when a limit, a paired count and a non-empty list are all present.
		 * saveRcPairData and maybeRestoreRcPairData use it to decide whether the dongle's own
		 * pairing is worth keeping or restoring.
		 */
		boolean hasPariedRc() {
            return this.limitNum > 0 && this.pairedNum > 0 && this.cfglist != null && this.cfglist.size() > 0;
        }

		@Override
		public String toString() {
		    return "IStickInfo{" +
                    "limitNum=" + limitNum +
                    ", pairedNum=" + pairedNum +
                    '}';
		}
	}
	static final String TAG = DongleProtocol.class.getSimpleName();

	public String debugMicDataPath;
	/**
	 * One queued connect or disconnect request for a BLE peripheral reached through the dongle.
	 * blePeriphCtrl adds it to connectOpQueue and connectOpRemove takes it out. Equality uses only
	 * the MAC, so a connect and a disconnect for the same address are equal, and
	 * connectOpQueue.remove(op) can drop either.
	 */
	class ConnectOp {
		boolean connect;
		String mac;
		/**
		 * Set from SystemClock.elapsedRealtime when the op is actually sent to the dongle.
		 * connectOpRemove subtracts it to get the time the operation took.
		 */
		long opTime;

		public ConnectOp(boolean connect, String mac) {
			this.connect = connect;
			this.mac = mac;
		}

		/**
		 * Two ops match when their MACs match, through TextUtils.equals. Objects that are not
		 * ConnectOp fall back to identity.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof ConnectOp) {
				return TextUtils.equals(((ConnectOp) o).mac, this.mac);
			}
			return super.equals(o);
		}

		/**
		 * Consistent with equals, which compares only mac.
		 */
		@Override
		public int hashCode() {
			return mac.hashCode();
		}
	}

    /**
     * Connect statistics updated by connectOpRemove and zeroed by closeUsbDevice. Every finished
     * or timed-out op adds to the total, only non-timeouts add to the success count, and only
     * successful connects add to the timings.
     */
    int bleTotalConnectCount;
    int bleSuccessConnectCount;
    long bleTotalConnectTime;
    long bleMaxConnectTime;
    /**
     * 0 means no sample yet. connectOpRemove takes the first delta as the minimum instead of
     * comparing it against 0.
     */
    long bleMinConnectTime;

    public static final int BT_PERIPH_HEADERPHONE = 6;

    /**
     * Peripheral type codes written as the type byte of each entry in setBlePeriphConfig and read
     * back by loadBlePeriphConfig. Of these codes, this class gives special handling only to
     * BLE_ELECTRONIC_PEN.
     */
    public static final int BLE_PERIPH_JPROPE_THINKFIT = 4;
    public static final int BLE_PERIPH_BPM_LS818 = 5;
    public static final int BLE_PERIPH_BPM_KANGWEILE = 2;
    public static final int BLE_PERIPH_MERACH_FIT_MACHINE = 7;
    public static final int BLE_PERIPH_REMOTER_TELINK = 0;

    public static final int BLE_PERIPH_SCALE_XINHAI = 3;
    public static final int BLE_PERIPH_SCALE_LEFU = 1;
    public static final int BLE_PERIPH_WATCH_DYNASYN = 8;

    public static final int BLE_BIOLOAND_BPM = 14;
    public static final int BLE_AOJ_OXIMETER = 15;

    public static final int BLE_BIOLOAND_BGM = 18;
    public static final int BLE_BIOLOAND_IT = 19;
    public static final int BLE_BIOLOAND_UAM = 22;

    public static final int BLE_MERACH_BIKE = 11;

    public static final int BLE_MERACH_TREADMILL = 24;
    public static final int BLE_ELECTRONIC_PEN = 31;
    public static final int BLE_MERACH_CROSS_TRAINER = 25;
    public static final int BLE_PERIPH_MERACH_ROPE = 10;
	/**
	 * When true, logd and loge also post each message as an OttoDongleDebugMsg on the UI thread.
	 */
	public boolean debugMsg = false;

    /**
     * Remote type codes found in the first byte of each 7-byte pairing entry. getPairedIStickInfo
     * logs other values but keeps the entry. 255 is the type given to every entry of the 6-byte
     * format, which carries no type.
     */
    public static final int ISTICK_TYPE_IOT = 0;
	public static final int ISTICK_TYPE_BLE = 1;
	public static final int ISTICK_TYPE_UC = 2;
	public static final int ISTICK_TYPE_FF = 255;

    /**
     * Device targets passed as dev_type to the native operate calls. They are also compared with
     * byte 0 of native status reports. They are static but not final, so every use reads the
     * current value.
     */
    public static int DEVICETYPE_DONGLE = 1;
    public static int DEVICETYPE_RC = 2;
    public static int DEVICETYPE_BLEPERIPH = 3;
    /**
     * Dongle opcodes. native_status_callback matches the 16-bit sub-command of a type-3 report
     * against several of these values.
     */
    public static int DONGLE_OP_SET_TEST_SMIT_CI = 4;
    public static int DONGLE_OP_SET_ORDER = 5;
    public static int DONGLE_OP_STAT_BANDWIDTH = 6;
    public static int DONGLE_OP_START_MIC_RECORD = 7;
    public static int DONGLE_OP_WRITE_PERIPH = 8;
    public static int DONGLE_OP_ENABLE_BLE_PERIPH_EXT = 9;
    public static int DONGLE_OP_ENABLE_PROMISCUOUS_MODE = 10;
    public static int DONGLE_OP_SET_BLE_PAIRPARAMS_EXT = 11;
    public static int DONGLE_OP_AUTOTEST = 12;
    public static int DONGLE_OP_SET_ETHERMAC = 13;
    public static int DONGLE_OP_SETAPP_STATUS = 14;
    public static int DONGLE_OP_PASSTHROUG = 255;
    public static int DONGLE_OP_KEY_EMULATE = 512;

	/**
	 * Bit masks combined by parseHotkey, which finds each field by reflection under the name
	 * HOTKEY_<NAME>_MASK. Renaming a field therefore changes the hotkey name callers must pass.
	 */
	public static final int HOTKEY_DIGIT_MASK   = (1);	//数字
	public static final int HOTKEY_TVMID_MASK   = (2);	//TV放入
	public static final int HOTKEY_CHNNL_MASK   = (4);	//频道上下
	public static final int HOTKEY_HOMED_MASK   = (8);	//回到主页
	public static final int HOTKEY_VOICE_MASK   = (16);	//语音输入开关
	public static final int HOTKEY_SEARCH_MASK  = (32);	//可拼音搜索
	public static final int HOTKEY_LBACK_MASK   = (64);	//长返回


	/**
	 * Worker message sent by setAppStatus after a failed native call, 3 s later. The handler
	 * resends the remembered appStatus.
	 */
	public static final int MSG_SET_APP_STATUS = 6;

    /**
     * The values from 1024 up are read requests. Most of them go through dongleOperateEx, which
     * returns the reply bytes for parsing.
     */
    public static int DONGLE_OP_ENABLE_BLE_PERIPH = 0;
    public static int DONGLE_OP_UNPAIR_BLE_PERIPH = 3;
    public static int DONGLE_OP_SET_BLE_RSSI = 1;
    public static int DONGLE_OP_GET_BLE_PERIPH = 1024;
    public static int DONGLE_OP_SET_BLE_PAIRPARAMS = 2;
    public static int DONGLE_OP_READ_PERIPH = 1032;
    public static int DONGLE_OP_GET_BLE_RSSI = 1025;
    public static int DONGLE_OP_GET_PAIRED_DEVS = 1026;
    public static int DONGLE_OP_GET_RC_CONFIG_EXT = 1033;
    public static int DONGLE_OP_GET_BLE_PERIPH_EXT = 1027;

    /**
     * Remote-control opcodes sent with DEVICETYPE_RC. The 0x8xx group carries values to the
     * remote, 0xA00 passes raw frames whose first byte selects the command, and the 0xCxx group
     * reads values back.
     */
    public static int RC_OP_SET_OUTDOOR_TEMPERATURE = 2048;
    public static int RC_OP_SET_APPSENCE = 2049;
    public static int RC_OP_SET_SYSCENE = 2050;
    public static int RC_OP_SET_RUNPARAMS = 2051;
    public static int RC_OP_PASSTHROUG = 2560;
    public static int RC_OP_GET_REMAIN_BATT_VALUE = 3072;
    public static int RC_OP_GET_SENSOR_INFO = 3073;
    public static int RC_OP_GET_SYSCENE = 3074;
    public static int RC_OP_GET_RUNPARAMS = 3075;

	/**
	 * Set by the static initializer only when System.loadLibrary succeeds. While it is false,
	 * every open method returns -100 and checkProtoVerReconnect does nothing.
	 */
	static boolean nativeInit = false;
    /**
     * Worker message whose arg1 counts attempts. The handler calls tryToCloseUdev with retry
     * enabled while arg1 is below 3, passing arg1 + 1.
     */
    public static final int MSG_TRY_CLOSE_UDEV = 5;
	/**
	 * Read from the sspid key of the hardware info in checkDongleStates. maybeRestoreRcPairData
	 * compares it with updatingDongleSspid before restoring pairing after a ROM upgrade.
	 */
	public String dongleSspid;
	public String dongleSn;
	/**
	 * Last three characters of the USB serial, set by initDevice and openDvbGwDevice. The ep0
	 * helpers include it in their logs.
	 */
	public String dongleProtocolVersion;

	public UsbDevice mVGateEDevice;

	public UsbDevice mCCIDDevice;

    /**
     * Process-wide string settings. The open paths read keep_mic_inf here to decide whether to
     * claim the audio interface.
     */
    private static final Map<String, String> configs = new HashMap<>();

	/**
	 * Result of setCommunicationMode. checkDongleStates attempts that call only when the info
	 * reply carries rom_release_id.
	 */
	boolean authorized = false;

	/**
	 * JSON decoded from the dongle's upload data in getDongleUploadData. It keeps its previous
	 * value when parsing fails and is cleared by closeUsbDevice.
	 */
	public JSONObject dongleUploadData;

	public JSONObject dvbgwCaInfo;

	/**
	 * MAC of the remote last reported by onRCStatusChange, or taken from the rcmac info key while
	 * unset. saveLastRcMac persists it, and it is the key used to find the remote's BTDeviceState.
	 */
	public String lastRcMac;
	/**
	 * The requested remote mic state. setRcMicEnabled stores it even while the remote is offline,
	 * and onRCStatusChange replays it when the remote returns.
	 */
	public boolean lastRcMicState;

	/**
	 * Marks that new-remote handling could not finish, because the remote dropped or its upload
	 * data was missing or unreadable. onRCStatusChange then schedules MSG_NOTIFY_NEW_RC again,
	 * even for the same MAC.
	 */
	public boolean rcTodoFailed = false;

	/**
	 * Remote link state as stored by onRCStatusChange, which folds status 2 into 1. isRcConnected
	 * treats only 1 as connected. The remote upgrade loop writes the low byte of rcUpgradeStatus
	 * back here.
	 */
	public int rcStatus = 0;
	public int rcBatteryLevel = -1;		//电池电量百分比
	/**
	 * Deadline on the elapsedRealtime clock in ms; 0 means none. setWakeRC and setSleepMode set
	 * it, and onRCStatusChange re-sends the remaining time when the remote reconnects.
	 */
	public long rcSetSleepTimeout = 0;		//没有设置就填0
	/**
	 * During a remote upgrade this holds 0x100 plus the online state. While the high byte is set,
	 * onRCStatusChange updates only the low bits, and the upgrade loop clears the high byte when
	 * it ends.
	 */
	public int rcUpgradeStatus = 0;	//0，无升级，1，需要升级
	private String rcUpgradePartitionName = null;	//需要升级的分区名称

	/**
	 * Every known device, keyed by MAC string. System Bluetooth addresses have ':' replaced by '-'
	 * to match byte2mac output. A concurrent map because the worker, the BLE callback thread,
	 * providers and system Bluetooth callbacks all reach it.
	 */
	private final Map<String, BTDeviceState> deviceStateMap = new ConcurrentHashMap<>();
	/**
	 * Maps the dongle's per-peripheral slot, the high nibble of devInfo[9], to its state.
	 * onRDStatusChange fills it and onBleDataImpl uses it to route GATT frames.
	 */
	private final SparseArray<BTDeviceState> deviceIndexMap = new SparseArray<>();
	/**
	 * Providers keyed by the name passed to addBleProvider, not by their full class name.
	 */
	private final Map<String, BaseBleProvider> bleProviderMap = new ConcurrentHashMap<>();
	/**
	 * Compared with the second byte of mode in onBleDataImpl. The value 1 marks an advertisement
	 * payload; any other value is a GATT frame.
	 */
	public int BLE_DATA_ADV = 1;

    public int BLE_DATA_PRIV = 0;
	/**
	 * FIFO of connect ops. The head is the op currently sent to the dongle and waiting for a
	 * status report or a timeout; the rest wait their turn.
	 */
	Queue<ConnectOp> connectOpQueue = new ConcurrentLinkedQueue<>();
	public static final int MSG_CONNECT_OP_TIMEOUT = 10;
	/**
	 * Milliseconds before MSG_CONNECT_OP_TIMEOUT drops the head op and starts the next one.
	 */
	int connectOpTimeout = 2000;

    /**
     * Vendor and product IDs matched pair by pair, by index, in findVGateE and findCCID.
     */
    public static final int[] VGATE_VIDS = new int[]{3034};
    public static final int[] VGATE_PIDS = new int[]{33106};
    public static final int[] CCID_VIDS = new int[]{11491};
    public static final int[] CCID_PIDS = new int[]{38243};
    /**
     * Per-entry open flag. openCCID sets it to 1 and closeCCIDDevice sets it back to 0, and
     * findCCID skips entries set to 1. It is static, so every instance shares it.
     */
    public static final int[] CCID_STATUS = new int[]{0};

	/**
	 * Set for the whole of an upgrade started by upgradePartitions. It makes isBusy and
	 * isNoTestBusy true, which refuses most new commands.
	 */
	private boolean isUpgradingPartition = false;

	/**
	 * Set by dongleOperatePassNoResp after a successful type-1 test frame with oper 1 or 2, and
	 * cleared for oper 3. It counts in isBusy but not in isNoTestBusy, so test frames can still be
	 * sent.
	 */
	private boolean isAutoTestMode = false;


    public long dongleHandle = 0;
	/**
	 * Updated from type-1 dongle status reports. The remote upgrade loop treats 88 as a failure
	 * and resets the field to 0.
	 */
	public int dongleStatus = 0;
	/**
	 * Passed to checkDongleStates. When true and the info reports UDevState OPEN, the dongle's
	 * storage function is closed instead of the remaining info being read.
	 */
	public boolean autoCloseUdev = true;
	/**
	 * Connection for the main dongle, opened by initDevice or openDvbGwDevice. Most ep0 helpers
	 * copy it to a local before use.
	 */
	private UsbDeviceConnection mConnection;
	public UsbDevice mdevice;
    /**
     * Derived by getDongleProtoBaseVer: 1, 0x10 or 0x30 for known versions, -1 for unknown and 0
     * for none or after a close. It picks the frame layouts (0x30 uses the 12-byte and 7-byte
     * formats, 0x10 the shorter ones) and the control request form in the ep0 helpers.
     */
    public int dongleProtoBaseVer = 0;
	/**
	 * Parsed usr1 and usr2 user-data partitions. checkDongleStates refreshes them, and a
	 * successful saveSn or saveUsrData also updates usr2Map.
	 */
	public HashMap<String, String> usr1Map;
	public HashMap<String, String> usr2Map;

	/**
	 * True between a successful open and closeUsbDevice. isOpened returns it and many public
	 * requests check it. It is volatile because callers on several threads read it.
	 */
	private volatile boolean initSuccess = false;

    /**
     * Becomes 1 in openBleDongle; closeUsbDevice resets it to 0.
     */
    public int dongleType = 0;
	public String dongleMac;

	private onDongleCallBackListener onDongleCallBackListener;
	/**
	 * notifyStatus is the only caller in this class. It passes stage, status, errcode and the
	 * message text, in that order.
	 */
	public interface onDongleCallBackListener{
		void onRCUpdateState(int eventid, int dev_status, int battery, String rcSspid);
	}
	/**
	 * Worker message codes handled in workCallback. Each case decides there whether it reschedules
	 * itself.
	 */
	public static final int   MSG_GET_HWINFO         = 3;
	public static final int   MSG_GET_USERDATA       = 4;
	public static final int   MSG_ALIVE              = 1;
	public static final int MSG_GET_DONGLEINFO = 2;
	public static final int MSG_GET_DONGLE_AUX_VER = 8;
	public static final int MSG_GET_RC_UPGRADE_TAG = 7;
	public static final int MSG_NOTIFY_NEW_RC = 9;
	/**
	 * Main-thread handler. Some methods deliver AsyncCallback results through it; others call
	 * their callback directly on the worker thread.
	 */
	private Handler     uiHandler = new Handler(Looper.getMainLooper()); //UI

	/**
	 * The worker that runs queued native calls one at a time. Each open and each closeUsbDevice
	 * empties its message queue.
	 */
	private Handler workHandler;
	private HandlerThread workThread;

	//USB监测及权限
	private UsbDeviceMonitor usbDeviceMonitor;

	private final Context context;
	public final UsbManager mUsbManager;

	private UsbDeviceConnection mVGateEConnection;
	private UsbDeviceConnection mCCIDConnection;
	/**
	 * Pairing snapshot taken by saveRcPairData before a ROM upgrade. maybeRestoreRcPairData uses
	 * it once the dongle reports the same sspid again.
	 */
	private String updatingDongleSspid;
	private IStickInfo updatingIStickInfo;

	/**
	 * Type string from DongleUtils.getDeviceType. It decides whether the device needs native
	 * attach and detach, and isVGateEConnected compares it with "vgate-e".
	 */
	private String deviceType;
	/**
	 * Remembered by openUsbDevice so reconnect can call initDevice with the same class.
	 */
	private int interfaceclass;

	/**
	 * Carries no data and is posted whenever the connection may have changed. Listeners must query
	 * isOpened or getErrorState themselves.
	 */
	public static class OttoDongleConnectState {
        public OttoDongleConnectState() {
        }

	}

	public static class OttoDongleNewRcOnline {
		public String mac;
		public OttoDongleNewRcOnline(String rcmac){
			this.mac = rcmac;

		}
	}

	/**
	 * Type 1 follows a battery update, type 2 a temperature update, and type 3 a per-device status
	 * change with device set. The post in onRCStatusChange leaves type 0 and device null.
	 */
	public static class OttoBtDeviceStateChange {
		public int type;
		public BTDeviceState device;
		public Object data;

		public OttoBtDeviceStateChange type(int type) {
			this.type = type;
			return this;
		}

		public OttoBtDeviceStateChange device(BTDeviceState device) {
			this.device = device;
			return this;
		}

		public OttoBtDeviceStateChange data(Object data) {
			this.data = data;
			return this;
		}
	}

	/**
	 * Last status given to setAppStatus; -1 means never set, and setAppStatus ignores -1.
	 * MSG_SET_APP_STATUS and the end of an upgrade resend it.
	 */
	private int appStatus = -1;

	/**
	 * Handles every worker message. Messages are dropped, and a half-open state is finished off,
	 * when neither a USB device nor an external URL is set. Returning false passes the message on
	 * to the base Handler, whose handleMessage does nothing here.
	 */
	private Handler.Callback workCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Reached after a close or before any open. If isOpened is still true the close is
			// completed here. The connect-state event is posted only when mConnection was already
			// null, because closeUsbDevice posts it itself when it closes a connection.
			if (mdevice == null && extUrl == null) {
				logd("handle message skip as device null isOpened = " + isOpened());
				if (isOpened()) {
					boolean notify = mConnection == null;
					closeUsbDevice();
					if (notify) {
						OttoUtils.postOnUiThread(new OttoDongleConnectState());
					}
				}
				return true;
			}
			switch (msg.what) {
				// Queued after an upgrade of an external device. It polls getProtoVer once a
				// second until it answers, then reconnects if the version changed.
				case MSG_GET_DONGLE_AUX_VER:
					String ver = getProtoVer();
					Log.i(TAG, "getProtoVer " + ver);
					if (ver != null) {
						checkProtoVerReconnect(ver);
					} else {
						workHandler.sendEmptyMessageDelayed(MSG_GET_DONGLE_AUX_VER, 1000);
					}
					break;
				// Heartbeat every 3 s, skipped while isBusy. Consecutive failures accumulate in
				// seqAliveError. With reconnectOnProtocolError the threshold is five failures
				// (seqAliveError > 4); without it, two.
				case MSG_ALIVE:
					if (!isBusy() && !alive()) {
						seqAliveError++;
						logd("dongle alive failed seqAliveError = " + seqAliveError

								+ ", aliveErrorReconnectCount = " + aliveErrorReconnectCount);

						// 不重连时连续两次出错即关闭，重连时连续五次出错才尝试重连
						if (seqAliveError > (reconnectOnProtocolError ? 4 : 1) && isOpened()) {
							Log.w(TAG, "dongle protocol error, try to reconnect");
							if (mdevice == null && extUrl == null) {
								Log.w(TAG, "invalid device, notify dongle disconnect");
								closeUsbDevice();
								OttoUtils.postOnUiThread(new OttoDongleConnectState());
								return true;
							}
							// A disabled or failed reconnect closes the device, and the early
							// return also stops the heartbeat. A successful reconnect resets the
							// failure count but adds to aliveErrorReconnectCount. The fourth such
							// reconnect without a good heartbeat in between closes the device.
							if (!reconnectOnProtocolError || !reconnectAndCheckStates(autoCloseUdev)) {
								Log.w(TAG, "failed to reconnect reconnectOnProtocolError = " + reconnectOnProtocolError);
								closeUsbDevice();
								return true;
							} else {
								seqAliveError = 0;
								// 重连次数超过3次则关闭dongle
								aliveErrorReconnectCount++;
								Log.d(TAG, "aliveErrorReconnectCount = " + aliveErrorReconnectCount);
								if (aliveErrorReconnectCount > 3) {
									closeUsbDevice();
									return true;
								}
							}
							// Posted after a successful reconnect so listeners read the new error
							// state; getErrorState gives -2 while aliveErrorReconnectCount is
							// above 0.
							OttoUtils.postOnUiThread(new OttoDongleConnectState());
						}

					} else if (!isBusy()) {
						// Reached only when not busy and the heartbeat succeeded. getErrorState is
						// read before the counters are reset, so a non-zero value means the dongle
						// just recovered, and listeners get an event.
						int errorState = getErrorState();
						seqAliveError = 0;
						aliveErrorReconnectCount = 0;
						if (errorState != 0) {
							OttoUtils.postOnUiThread(new OttoDongleConnectState());
						}
					}
					// Reschedules only while the worker thread is alive and still owns
					// workHandler's looper.
					if (workThread != null && workThread.isAlive() &&
							workThread.getLooper() == workHandler.getLooper()) {
						workHandler.sendEmptyMessageDelayed(MSG_ALIVE, 3000);
					}
					break;

				// Diagnostic only. The hardware info text is split into key:value lines by
				// strToMap, and three keys are logged.
				case MSG_GET_HWINFO:
					String donglehwinfo = getHardWareInfo(DongleProtocol.DEVICETYPE_DONGLE);
					if (donglehwinfo == null) {
						loge("get dongle HardWareInfo fail");
						break;
					}
					HashMap<String, String> hwmap = strToMap(donglehwinfo);

					logd("MCU FLASH : " + hwmap.get("MCU Flash"));
					logd("MCU CHIP: " + hwmap.get("MCU Chip Model"));
					logd("PCB NUMBER : " + hwmap.get("PCB Number"));

					break;

				// Diagnostic only: reads the dongle's usr1 partition and logs three version keys.
				case MSG_GET_USERDATA:
					String dongleuserdata = getUserData(DongleProtocol.DEVICETYPE_DONGLE, "usr1");
					if (dongleuserdata == null) {
						loge("get dongle UserData fail");
						break;
					}

					HashMap<String, String> userdatamap = strToMap(dongleuserdata);

					logd("FAT VERSION : " + userdatamap.get("p.fat0"));
					logd("ONEKEYVERSION: " + userdatamap.get("p.okey"));
					logd("HIDMAPVERSION : " + userdatamap.get("p.hmap"));
					break;

				// Each retry increments arg1, so retry is enabled for calls with arg1 of 0, 1 and
				// 2 only.
				case MSG_TRY_CLOSE_UDEV:
					tryToCloseUdev(msg.arg1 < 3, msg.arg1 + 1);
					break;

				// Queued by every open path. Up to three alive probes run first, and their results
				// are ignored. A dongle with a mass-storage interface is then closed through
				// tryToCloseUdev. Otherwise checkDongleStates loads the info, and this message
				// repeats every second until rom_release_id appears.
				case MSG_GET_DONGLEINFO:
					for (int i = 0; i < 3; i++) {
						if (alive()) {
							break;
						}
					}
					if (checkAndCloseUsbDev()) {
						logd("closing usb dev");
						break;
					}
					HashMap<String, String> donglemap = checkDongleStates(autoCloseUdev);
					// No info at all means the dongle is not answering, so the device is closed.
					if (donglemap == null) {
						logd("failed to get dongle state info");
						closeUsbDevice();
						break;
					} else {
						if (donglemap.get("rom_release_id") == null) {
							if (workThread != null && workThread.isAlive() &&
									workThread.getLooper() == workHandler.getLooper()) {
								workHandler.sendEmptyMessageDelayed(MSG_GET_DONGLEINFO, 1000);
							}
						}
					}
					break;
				case MSG_SET_APP_STATUS:
					logd("MSG_SET_APP_STATUS");
					setAppStatus(appStatus);
					break;

				// Scheduled 1.5 s after a remote comes online. A negative upgrade tag retries in 3
				// s. A positive tag means the remote is mid-upgrade, so the pending new-remote
				// notice is replaced by an immediate one. A tag of 0 sends the local time and
				// refreshes the battery.
				case MSG_GET_RC_UPGRADE_TAG:

                    if (rcStatus > 0) {
                        int rctag = getUpgradeStatus(DongleProtocol.DEVICETYPE_RC);
                        logd("MSG_GET_RC_UPGRADE_TAG rctag " + rctag);
                        if (rctag < 0) {
                            workHandler.sendEmptyMessageDelayed(MSG_GET_RC_UPGRADE_TAG, 3000);
                            break;
                        } else if (rctag > 0) {
                            logd("获取成功，且处于升级状态,需要触发升级");
                            workHandler.removeMessages(MSG_NOTIFY_NEW_RC);
                            OttoUtils.postOnUiThread(new OttoDongleNewRcOnline(lastRcMac));
                        } else {
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            String nowtime = df.format(new Date());
                            // Offset in whole hours. getRawOffset is in ms, so UTC+8 gives
                            // 28800000 / 3600000 = 8, and a +5:30 zone gives 19800000 / 3600000 =
                            // 5 after integer division.
                            int raw = TimeZone.getDefault().getRawOffset();
                            logd("setTime " + nowtime + ", timezone offset = " + raw);
                            setTime(nowtime, raw / 3600000);
                            updateRcBattVal();
                        }
                    }
					break;

				// Runs 1.8 s after onRCStatusChange sees a new remote. If the remote dropped in
				// the meantime, rcTodoFailed makes the next online report schedule this message
				// again.
				case MSG_NOTIFY_NEW_RC:
					logd("MSG_NOTIFY_NEW_RC rcStatus = " + rcStatus);
					if (rcStatus > 0) {
						OttoUtils.postOnUiThread(new OttoDongleNewRcOnline(lastRcMac));
					} else {
						rcTodoFailed = true;
					}
					break;

				// msg.obj is the op armed by blePeriphCtrl or connectOpRemove. connectOpRemove
				// counts it as a timeout and sends the next queued op.
				case MSG_CONNECT_OP_TIMEOUT:
					ConnectOp pendingOp = (ConnectOp) msg.obj;
					Log.i(TAG, "blePeriphCtrlImpl timeout " + pendingOp.mac + ", connect = " + pendingOp.connect);
					connectOpRemove(pendingOp, true);
					break;
			}
			// false lets the Handler call its own handleMessage, which is the empty default here.
			return false;
		}
	};

	/**
	 * Bridges external BLE providers into deviceStateMap. Devices first seen through a provider
	 * get indices from 1000 upward, which keeps them apart from the dongle's slots, taken from a
	 * 4-bit field (0 to 15).
	 */
	BaseBleProvider.Callback bleProviderCallback = new BaseBleProvider.Callback() {
		final AtomicInteger deviceIndex = new AtomicInteger(1000);

		@Override
		public void onConnectStateChange(BaseBleProvider provider, int type, String mac, int status) {
			Log.d(TAG, "onConnectStateChange type = " + type + ", mac = " + mac + ", status = " + status);
			BTDeviceState ds = deviceStateMap.get(mac);
			if (ds == null) {
				ds = DongleProtocol.this.createDeviceState(mac, type);
				ds.index = deviceIndex.getAndIncrement();
			}
			// Stored on every callback, so later writes, reads and connect requests for this MAC
			// go to the provider rather than to the dongle.
			ds.bleProvider = provider;
			// Only a real change propagates. On disconnect (status 0) the GATT services and their
			// command queues are dropped, the protocol handler is told, and a type-3 event is
			// posted.
			if (status != ds.status) {
				ds.setStatus(status);
                if (status == 0) {
					ds.releaseServices();
				}
				if (ds.protocol != null) {
					ds.protocol.onStatusChange(status);
				}
				OttoUtils.postOnUiThread(new OttoBtDeviceStateChange().type(3).device(ds));
			}
		}

		// The provider has finished service discovery; the device is marked ready for GATT use.
		@Override
		public void onSdpReady(BTDeviceState ds) {
			Log.d(TAG, "onSdpReady " + ds.mac);
			DongleProtocol.this.onBleCharacteristicReady(ds);
		}

		// The raw bytes are parsed through BleBroadcast. A state and protocol handler are created
		// for unseen MACs, so the first broadcast already reaches a handler.
		@Override
		public void onBroadcast(BaseBleProvider provider, int type, String mac, byte[] data) {
			Log.d(TAG, "onBroadcast type = " + type + ", mac = " + mac + ", raw = " + byte2hex(data));

			BleProtocolFactory.BleBroadcast bleBroadcast = new BleProtocolFactory.BleBroadcast(type, mac, data);
			BTDeviceState ds = deviceStateMap.get(bleBroadcast.mac);
			if (ds == null) {
				ds = DongleProtocol.this.createDeviceState(bleBroadcast.mac, bleBroadcast.deviceType);
				ds.index = deviceIndex.getAndIncrement();
			}
			ds.bleProvider = provider;

			Log.d(TAG, "onBroadcast deviceType = " + bleBroadcast.deviceType +
					", mac = " + bleBroadcast.mac +
					", broadcastType = " + bleBroadcast.broadcastType + ", protocol=" + ds.protocol);
			if (ds.protocol != null) {
				ds.protocol.onBleBroadcast(bleBroadcast);
			}
		}

		// Provider notifications follow the same route to the protocol handler as dongle-relayed
		// data.
		@Override
		public void onGattData(BleGattService.BleGattCharacteristic c, byte[] data) {
			Log.d(TAG, "onCharacteristicChanged uuid = " + c.uuid);
			onBleCharacteristicData(c, data);
		}
	};

	/**
	 * Set for the duration of closeUsbDevice. A nested close started on the worker thread while it
	 * is set returns at once.
	 */
	private volatile boolean isClosingUsbDevice;

	/**
	 * -1 means no audio recording. Any other value makes isBusy and isNoTestBusy true, which
	 * blocks most commands.
	 */
	private int audioOutputFd = -1;

	private int aliveErrorReconnectCount = 0; // 失败后auto重连的次数

	private int seqAliveError = 0; // 连续alive失败的次数

	/**
	 * Chooses between reconnecting after five heartbeat failures (true) and closing after two
	 * (false). initDevice sets it back to true after each successful init.
	 */
	public boolean reconnectOnProtocolError = true;

	/**
	 * Pause between rounds of the remote upgrade loop while it waits for the remote, for charging
	 * or for the upgrade flag.
	 */
	private int RETRY_DELAY_MS = 3000;

    static {
        // Loads the native library once per class. A failure is logged and swallowed and
        // nativeInit stays false, so the open methods return -100 instead of reaching native code.
        try {
            Log.d(TAG, "load dongleprotocol.so");
            System.loadLibrary("dongleprotocol");
            nativeInit = true;
            Log.d(TAG, "load dongleprotocol.so end");
        }catch (Throwable t){
            Log.w(TAG, "load dongleprotocol.so failed ", t);
        }
    }
    /**
     * Separate thread for onBleData, so parsing GATT frames and advertisements does not wait
     * behind dongle commands on the worker.
     */
    private HandlerThread bleCBThread;
    private Handler bleCBHandler;

    /**
     * Static, so a value set here applies to every instance. initDevice and openDvbGwDevice read
     * keep_mic_inf from it when they open.
     */
    public static void setConfig(String key, String val) {
        configs.put(key, val);
    }

    public static String getConfig(String key) {
        return configs.get(key);
    }

    /**
     * Maps a character to a USB HID keyboard usage code: 'a' to 'z' give 4 to 29, '1' to '9' give
     * 30 to 38, and '0' gives 39, the slot after 9. For example '3' gives 30 + ('3' - '1') = 32.
     * Upper case and every other character give 0.
     */
    public static int charToHid(char c) {
        /* K1 Key a-z 4~29
         * K2 Key 1-0 30~39
         */
        int hascode = 0;
        if (c == '0') {
            hascode = 39;
        } else if (c > '0' && c <= '9') {
            hascode = (30 + (c - '1'));
        } else if (c >= 'a' && c <= 'z')
            hascode = (4 + (c - 'a'));
        return hascode;
    }

    /**
     * Posted by onNotifyBandWidth. A code of 0 carries a measured bandwidth; any other code is the
     * dongle's error byte, with bandwidth 0.
     */
    public static class OttoRcBandwidth {
        public int code;
        public int bandwidth;

        public OttoRcBandwidth(int code, int bandwidth) {
            this.code = code;
            this.bandwidth = bandwidth;
        }
    }

    /**
     * Fields from a 0x27 HID report. hidkey is the key byte, internal the 16-bit cost (0 when an
     * error is reported), and downtotal and uptotal the two 32-bit counters from bytes 15 to 18
     * and 19 to 22.
     */
    public static class OttoDongleHidMsg {
        public final int status;
        public final int hidkey;
        public final int internal;
        public final int downtotal;
        public final int uptotal;

        public OttoDongleHidMsg(int status, int msg, int internal, int downtotal, int uptotal) {
            this.status = status;
            this.hidkey = msg;
            this.internal = internal;
            this.downtotal = downtotal;
            this.uptotal = uptotal;
        }
    }

    /**
     * Progress or result of a remote upgrade stage, built by notifyStatus with the message text
     * made in onRcUpgradeStatus.
     */
    public static class OttoDongleStatusMsg {
        public final int stage;
        public final int status;
        public final String msg;
        public final int errcode;


        public OttoDongleStatusMsg(int stage, int status, int errcode, String msg) {
            this.stage = stage;
            this.status = status;
            this.errcode = errcode;
            this.msg = msg;
        }
    }


    /**
     * Starts USB monitoring and both handler threads immediately. No device is opened here, so an
     * open method must succeed before commands are accepted.
     */
    public DongleProtocol(Context context) {
        this.context = context.getApplicationContext();
        this.mUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        this.usbDeviceMonitor = new UsbDeviceMonitor(mUsbManager);
        this.usbDeviceMonitor.startMonitor(8000);
        workThread = new HandlerThread(TAG);
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), workCallback);
        bleCBThread = new HandlerThread(TAG + "_BLE");
        bleCBThread.start();
        bleCBHandler = new Handler(bleCBThread.getLooper());
    }

    public void setOnDongleCallBackListener(onDongleCallBackListener onDongleCallBackListener) {
        this.onDongleCallBackListener = onDongleCallBackListener;
    }


    /**
     * GATT connection events for devices the phone connects to itself. The address is converted to
     * the '-' form to match the other keys. STATE_CONNECTED maps to 1 and every other state to 0,
     * so status 2 (ready) is never produced here. bleProvider is cleared so commands use the GATT
     * queue or the dongle.
     */
    @Override
    public void onConnectStateChange(BluetoothDevice device, final int state, final byte devType) {
        String devmac = device.getAddress().replaceAll(":", "-");
        final int status = state == BluetoothGatt.STATE_CONNECTED ? 1 : 0;
        Log.d(TAG, "onConnectStateChange mac = " + devmac + ", state = " + state
                + ", status =" + status + ", devType = " + devType);
        BTDeviceState ds = deviceStateMap.get(devmac);
        if (ds == null) {
            ds = createDeviceState(devmac, devType);
        }
        ds.bleProvider = null;
        if (status != ds.status) {
            ds.setStatus(status);
            if (status == 0) {
                ds.releaseServices();
            }
            if (ds.protocol != null) {
                ds.protocol.onStatusChange(status);
            }
            OttoUtils.postOnUiThread(new OttoBtDeviceStateChange().type(3).device(ds));
        }
    }

    /**
     * Needs a state already created by onConnectStateChange. It builds one service wrapper around
     * the BluetoothGatt and its characteristics, then marks the device ready.
     */
    @Override
    public void onConnectedDeviceData(BluetoothDevice device, final BluetoothGatt bluetoothGatt, List<BleDevice.CharacteristicInfo> characteristicInfoList, final byte type) {
        String devmac = device.getAddress().replaceAll(":", "-");
        Log.d(TAG, "onConnectedDeviceData mac = " + devmac + ", type = " + type);
        BTDeviceState ds = deviceStateMap.get(devmac);
        if (ds == null) {
            Log.d(TAG, "onConnectedDeviceData invalid");
            return;
        }
        ds.createFromBle(bluetoothGatt, characteristicInfoList);
        onBleCharacteristicReady(ds);
    }

    /**
     * Advertisements from the phone's own scanner are parsed like dongle advertisements. A state
     * and protocol handler are created for a new MAC, so the first record is handled.
     */
    @Override
    public void onScanRecordData(BluetoothDevice device, byte type, byte[] scanRecord) {
        Log.d(TAG, "onScanRecordData type = " + type + ", mac = " + device.getAddress()
                + ", raw = " + byte2hex(scanRecord));
        BleProtocolFactory.BleBroadcast bleBroadcast = new BleProtocolFactory.BleBroadcast(type, device, scanRecord);
        BTDeviceState ds = deviceStateMap.get(bleBroadcast.mac);
        if (ds == null) {
            ds = createDeviceState(bleBroadcast.mac, bleBroadcast.deviceType);
        }
        ds.bleProvider = null;
        Log.d(TAG, "on bleBrodcast deviceType = " + bleBroadcast.deviceType
                + ", mac = " + bleBroadcast.mac + ", broadcastType = " + bleBroadcast.broadcastType + ", protocol=" + ds.protocol);
        if (ds.protocol != null) {
            ds.protocol.onBleBroadcast(bleBroadcast);
        }
    }

    /**
     * Values pushed by a system GATT peripheral reach the protocol handler through the same path
     * as data relayed by the dongle.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String devmac = gatt.getDevice().getAddress().replaceAll(":", "-");
        String uuid = characteristic.getUuid().toString();
        Log.d(TAG, "onCharacteristicChanged mac = " + devmac + ", uuid = " + uuid);
        BTDeviceState ds = deviceStateMap.get(devmac);
        if (ds == null) {
            Log.d(TAG, "onCharacteristicChanged invalid mac");
            return;
        }
        BleGattService.BleGattCharacteristic bgc = ds.getCharacteristic(uuid);
        if (bgc != null) {
            onBleCharacteristicData(bgc, characteristic.getValue());
        } else {
            Log.d(TAG, "onCharacteristicChanged invalid uuid");
        }
    }

    /**
     * A finished GATT write lets the service's command queue start its next operation. The status
     * code is only logged.
     */
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String devmac = gatt.getDevice().getAddress().replaceAll(":", "-");
        String uuid = characteristic.getUuid().toString();
        Log.d(TAG, "onCharacteristicWrite mac = " + devmac + ", uuid = " + uuid + ", status = " + status);
        BTDeviceState ds = deviceStateMap.get(devmac);
        if (ds == null) {
            Log.d(TAG, "onCharacteristicWrite invalid mac");
            return;
        }
        BleGattService.BleGattCharacteristic bgc = ds.getCharacteristic(uuid);
        if (bgc != null) {
            bgc.myService.bleCmdQueue.onWriteCompleted();
        } else {
            Log.d(TAG, "onCharacteristicWrite invalid uuid");
        }
    }

    /**
     * Descriptor writes share the characteristic's command queue, so the lookup uses the UUID of
     * the descriptor's characteristic.
     */
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        String devmac = gatt.getDevice().getAddress().replaceAll(":", "-");
        String uuid = descriptor.getCharacteristic().getUuid().toString();
        Log.d(TAG, "onDescriptorWrite mac = " + devmac + ", uuid = " + uuid + ", status = " + status);
        BTDeviceState ds = deviceStateMap.get(devmac);
        if (ds == null) {
            Log.d(TAG, "onDescriptorWrite invalid mac");
            return;
        }
        BleGattService.BleGattCharacteristic bgc = ds.getCharacteristic(uuid);
        if (bgc != null) {
            bgc.myService.bleCmdQueue.onWriteCompleted();
        } else {
            Log.d(TAG, "onDescriptorWrite invalid uuid");
        }
    }

    /**
     * The queue is released before the value is delivered, so the protocol handler can queue
     * another read in response.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String devmac = gatt.getDevice().getAddress().replaceAll(":", "-");
        String uuid = characteristic.getUuid().toString();
        Log.d(TAG, "onCharacteristicRead mac = " + devmac + ", uuid = " + uuid);
        BTDeviceState ds = deviceStateMap.get(devmac);
        if (ds == null) {
            Log.d(TAG, "onCharacteristicRead invalid mac");
            return;
        }
        BleGattService.BleGattCharacteristic bgc = ds.getCharacteristic(uuid);
        if (bgc != null) {
            bgc.myService.bleCmdQueue.onReadCompleted();
            onBleCharacteristicData(bgc, characteristic.getValue());
        } else {
            Log.d(TAG, "onCharacteristicRead invalid uuid");
        }
    }

    /**
     * Live view of the concurrent map. It changes as devices appear and is emptied by
     * closeUsbDevice.
     */
    public Collection<BTDeviceState> allDeviceStates() {
        return deviceStateMap.values();
    }

    /**
     * null when no remote MAC is known or no state exists for it.
     */
    public BTDeviceState getRcState() {
        return getDeviceState(lastRcMac);
    }

    public BTDeviceState getDeviceState(String mac) {
        if (mac == null) {
            return null;
        }
        return deviceStateMap.get(mac);
    }

    /**
     * Lower-case hex, two digits per byte, no separators: {0x0A, 0xFF} gives "0aff". null in gives
     * null out; byte2HexStr is the upper-case variant.
     */
    static public String byte2hex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String tmp;
        for (byte aByte : bytes) {
            tmp = Integer.toHexString(aByte & 0xFF);
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }
            sb.append(tmp);
        }
        return sb.toString();
    }

    /**
     * Reads two hex characters per output byte, high nibble first: "0aFF" gives {0x0A,
     * (byte)0xFF}. Strings shorter than two characters return null. Callers remove '-' and ':'
     * separators first.
     */
    public static byte[] hex2bytes(String s) {
        int len = s.length();
        if (len <= 1) {
            return null;
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // Status reports delivered by the native library.
    private void native_status_callback(byte[] cbbytes, int size) {
        int rcstatus;
        int rcstage;
        int rcerrno;
        // Reports shorter than 6 bytes are ignored. Byte 0 is the device type and byte 1 the
        // message type; the rest depends on both. Several branches check for a longer length
        // before reading further.
        if (cbbytes != null && cbbytes.length >= 6) {
            int devtype = cbbytes[0];
            int msgtype = cbbytes[1];
            if (devtype == DEVICETYPE_RC) {
                // Remote message 0 reports upgrade progress: byte 2 is the status, byte 3 the
                // stage and byte 5 the protocol.
                if (msgtype == 0) {
                    rcstatus = cbbytes[2] & 0xff;
                    rcstage = cbbytes[3] & 0xff;
                    int rcproto = cbbytes[5] & 0xff;
                    Log.i(TAG, "    " + byte2hex(cbbytes));
                    // Bit 0x80 set on any status other than exactly 0x80 means an error. The code
                    // packs the protocol byte, the status and bit 18: protocol 0x02 with status
                    // 0x85 gives (0x0200 | 0x85) | 0x40000 = 0x40285.
                    if ((rcstatus != 0x80) && ((rcstatus & 0x80) != 0)) {
                        rcerrno = (rcproto << 8 | rcstatus) | (1 << 18);
                        onRcUpgradeStatus(rcstage, rcstatus, rcerrno);
                    } else if (rcstage == 0x04) {
                        // In stage 4, byte 4 replaces the status. onRcUpgradeStatus shows it as a
                        // percentage; it is read as a signed byte.
                        rcstatus = cbbytes[4]; // rc status
                        onRcUpgradeStatus(rcstage, rcstatus, 0);
                    } else {
                        onRcUpgradeStatus(rcstage, rcstatus, 0);
                    }
                }
            } else if (devtype == DEVICETYPE_DONGLE) {
                // Type 1 is the dongle's own status: byte 2 the status and byte 3 an error number,
                // which is only logged.
                if (msgtype == 0x01) { // status info
                    dongleStatus = (cbbytes[2] & 0xff);
                    logd("report dongle status .." + dongleStatus + "errno " + (cbbytes[3] & 0xff));
                } else if (msgtype == 0x2) { // hid info
                    int rcbandwidth = 0;
                    Log.i(TAG, byte2hex(cbbytes));
                    // Bandwidth reply, marked by bytes 2-3 = C2 05. Byte 4 is a result code. On
                    // success, bytes 5-6 hold a big-endian bandwidth; 01 2C gives 300.
                    if ((cbbytes[2] == (byte) 0xC2) && (cbbytes[3] == 0x5)) {
                        if (cbbytes[4] == 0) { // success
                            if (cbbytes.length >= 7) {
                                rcbandwidth = ((cbbytes[5] & 0xff) << 8) | ((cbbytes[6]) & 0xff);
                                onNotifyBandWidth(0, rcbandwidth);
                            }
                        } else
                            onNotifyBandWidth(cbbytes[4], 0);
                    } else if (cbbytes[2] == 0x27 && cbbytes.length >= 23) {
                        // HID timing report of at least 23 bytes, marked by byte 2 = 0x27. The
                        // error is in byte 3 and the key in byte 4. A 16-bit cost in bytes 13-14
                        // is read only when the error is 0, and two 32-bit big-endian counters
                        // follow in bytes 15-18 and 19-22.
                        int hiderror = cbbytes[3] & 0xff;
                        int hidkey = cbbytes[4] & 0xff;
                        int keycost = 0;
                        if (hiderror == 0) {
                            keycost = (((cbbytes[13] & 0xff) << 8) | (cbbytes[14] & 0xff));
                        }
                        int usbtotal = ((cbbytes[15] & 0xff) << 24) | ((cbbytes[16] & 0xff) << 16) | ((cbbytes[17] & 0xff) << 8) |
                                (cbbytes[18] & 0xff);
                        int usbtime = ((cbbytes[19] & 0xff) << 24) | ((cbbytes[20] & 0xff) << 16) | ((cbbytes[21] & 0xff) << 8) |
                                (cbbytes[22] & 0xff);
                        onNotifyHidData(hiderror, hidkey, keycost, usbtotal, usbtime);
                    }
                } else if (msgtype == 0x03) {
                    // Type 3 is a command the dongle asks the host to run. A 16-bit big-endian
                    // sub-command sits in bytes 2-3 and arguments start at byte 4; each is
                    // dispatched to the same public method an app would call.
                    int subcmd = ((cbbytes[2] & 0xff) << 8) | (cbbytes[3] & 0xff);
                    if (DONGLE_OP_ENABLE_PROMISCUOUS_MODE == subcmd) {
                        enablePromiscuousMode((cbbytes[4] != 0) ? true : false);
                    } else if (DONGLE_OP_SETAPP_STATUS == subcmd) {
                        int status = cbbytes[4];
                        Log.i(TAG, "setAppStatus status info" + status);
                        setAppStatus(status);
                    } else if (DONGLE_OP_AUTOTEST == subcmd && cbbytes.length >= 7) {
                        // Autotest request of at least 7 bytes: type, param and payload. Type 1
                        // needs an 8th byte because its payload is 16-bit, so bytes 6-7 of 01 F4
                        // give 500. A shorter type-1 report is dropped.
                        logd("AUTOTEST:" + byte2hex(cbbytes));
                        int type = (cbbytes[4] & 0xff);
                        int param = (cbbytes[5] & 0xff);
                        int payload = (cbbytes[6] & 0xff);
                        if (type == 0x01) {
                            if (cbbytes.length < 8) {
                                return;
                            }
                            payload = ((cbbytes[6] & 0xff) << 8) | (cbbytes[7] & 0xff);
                        }
                        statOperate(DEVICETYPE_DONGLE, type, param, payload);
                    } else if (DONGLE_OP_PASSTHROUG == subcmd) {
                        // Every byte from byte 4 on is sent back to the dongle as a passthrough
                        // frame, on the worker.
                        byte[] param = Arrays.copyOfRange(cbbytes, 4, cbbytes.length);
                        dongleOperatePassNoResp(param);
                    } else if (DONGLE_OP_SET_ETHERMAC == subcmd) {
                        byte[] param = Arrays.copyOfRange(cbbytes, 4, cbbytes.length);
                        setVGateeEtherMac(param);
                    }
                }
            } else {
                Log.i(TAG, "unknow status info" + byte2hex(cbbytes));
            }
        }
    }

    /**
     * Publishes to the UI thread only; no field is updated.
     */
    public void onNotifyBandWidth(int code, int rcbandwidth) {
        Log.i(TAG, "onNotifyBandWidth code = " + code + ", bandwidth = " + rcbandwidth);
        OttoUtils.postOnUiThread(new OttoRcBandwidth(code, rcbandwidth));
    }

    public void onNotifyHidData(int status, int hidkey, int internal, int downtotal, int uptotal) {
        Log.i(TAG, "onNotifyHidData: status " + status + " hidkey " + hidkey + " cost " + internal + " downtotal " + downtotal + " uptotal " + uptotal);
        OttoUtils.postOnUiThread(new OttoDongleHidMsg(status, hidkey, internal, downtotal, uptotal));
    }

    /**
     * Nothing is published when msg is null. Otherwise the same text goes to the log, to an Otto
     * event and to the optional listener.
     */
    public void notifyStatus(int stage, int status, int errcode, String msg) {
        if (msg != null) {
            Log.i(TAG, msg);
            OttoUtils.postOnUiThread(new OttoDongleStatusMsg(stage, status, errcode, msg));
            if (onDongleCallBackListener != null) {
                onDongleCallBackListener.onRCUpdateState(stage, status, errcode, msg);
            }
        }
    }

    /**
     * Maps a version string by its prefix: "d0" or "v0" give 1, "d1" gives 0x10, "d3" gives 0x30,
     * null gives 0 and anything else -1. So "d31" selects the extended formats. An external
     * version "v01" maps to 1, which is why setBlePeriphConfig and loadBlePeriphConfig also test
     * extVer for "v01".
     */
    private int getDongleProtoBaseVer(String Version) {
        Log.d(TAG, "getDongleProtoBaseVer : " + Version);
        if (Version == null) {
            return 0;
        }
        if (Version.startsWith("d0") || Version.startsWith("v0")) {
            return 1;
        } else if (Version.startsWith("d1")) {
            return 16;
        } else if (Version.startsWith("d3")) {
            return 48;
        } else {
            return -1;
        }
    }

    /**
     * Turns a stage number into a status message. Stage 0 is reported directly; stages 1 to 7 get
     * a step label; any other stage is only logged. Without bit 0x80 the status is progress, and
     * stage 4 adds the partition name and the status as a percentage. With bit 0x80 the step is
     * reported with a suffix chosen by whether errcode is 0.
     */
    public void onRcUpgradeStatus(int stage, int status, int errcode) {
        Log.i(TAG, "onUpgradeStatus  stage " + stage + " status " + status + " errcode " + errcode);
        String step = null;
        switch (stage) {
            case 0:
                notifyStatus(stage, status, errcode, "Rc \u672a\u4e0a\u7ebf");
                break;
            case 1:
                step = "\u8bfb\u53d6\u6807\u5fd7\u4f4d";
                break;
            case 2:
                step = "\u8bbe\u7f6e\u6807\u5fd7\u4f4d";
                break;
            case 3:
                step = "\u53d1\u9001\u5206\u533a\u66f4\u65b0\u6307\u4ee4";
                break;
            case 4:
                step = "\u6b63\u5728\u66f4\u65b0\u5206\u533a";
                break;
            case 5:
                step = "\u8bfb\u53d6\u7248\u672c\u53f7";
                break;
            case 6:
                step = "\u66f4\u65b0\u7248\u672c\u53f7";
                break;
            case 7:
                step = "\u6e05\u9664\u6807\u5fd7\u4f4d";
                break;
            default:
                break;
        }
        if(step != null){
            if((status & 0x80) == 0){
                if(stage == 4){
                    notifyStatus(stage, status, errcode, step + rcUpgradePartitionName + " \u8fdb\u5ea6 " + status + "%");
                }else{
                    notifyStatus(stage, status, errcode, step);
                }
            }else{
                // 0x80 set: report the result of the stage
                notifyStatus(stage, status, errcode, step + (errcode != 0 ? "\u5931\u8d25" + errcode : "\u6210\u529f"));
            }
        }
        Log.i(TAG, "onUpgradeStatus");
    }

    /**
     * Builds the 4-byte header plus the value and queues it on the worker. Byte 1 puts the write
     * mode in bits 1-3 and sets bit 0. Index 2, handle 0x0025, mode 1 and value {0x01, 0x00} give
     * 02 03 00 25 01 00. Returns 0 once queued, and -1 when value is shorter than valen or the
     * worker refuses the frame.
     */
    private int writeBlePeriph(int index, int handle, int rwmode, byte[] value, int valen) {

        // blePeriphIndex | mode | ATT handle (2 bytes, big endian) | value
        byte parambytes[] = new byte[4+valen];
        try {
            if(value != null && value.length >= valen){
                parambytes[0] = (byte)index;
                parambytes[1] = (byte)((rwmode << 1) | 0x01);
                parambytes[2] = (byte) (((handle) >> 8) & 0x0ff);
                parambytes[3] = (byte) ((handle) & 0x0ff);
                System.arraycopy(value, 0, parambytes, 4, valen);

                Log.i(TAG, "writeBlePeriph " + byte2hex(parambytes));
                return asyncDongleOperate(DEVICETYPE_BLEPERIPH, DONGLE_OP_WRITE_PERIPH, parambytes, parambytes.length)?0:-1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    } /*read dongle-BLE peripheral*/

    /**
     * Callers differ in threading: some post onResult to the UI thread, others call it on the
     * worker.
     */
    public interface AsyncCallback<T> {
        void onResult(T result);
    }

    /**
     * Tries three routes in turn. A provider gets the write, but its result is only logged and the
     * method carries on. A characteristic backed by a system BluetoothGatt goes through its
     * command queue and returns 0. Anything else is written by the dongle using the ATT handle. -1
     * means the UUID is unknown or the device is offline.
     */
    public int writeBleCharacteristic(BTDeviceState ds, String uuid, int wrmode, byte value[], int valen) {

        BleGattService.BleGattCharacteristic chiral = ds.getCharacteristic(uuid);
        if(chiral == null || ds.status == 0){
            Log.d(TAG, "writeBleCharacteristic uuid not found or offline, uuid "+uuid+", for "+ds.mac+", status = "+ds.status);
            return -1;
        }

        Log.d(TAG, "writeBleCharacteristic uuid = "+uuid+", handle = "+chiral.attHandle + ", writeType = "+wrmode);
        if(ds.bleProvider != null){
            int ret;
            ret = ds.bleProvider.writeCharacteristic(ds, uuid, wrmode, value, valen);
            Log.d(TAG, "writeBleCharacteristic ret = "+ret);
        }

        if(chiral.characteristic != null) {
            Log.d(TAG, "sysBle write property="+String.format("%08x", chiral.characteristic.getProperties()));
            chiral.myService.bleCmdQueue.enqueueWriteCharacteristic(chiral.characteristic, value);
            return 0;
        }

        return writeBlePeriph(ds.index, chiral.attHandle, wrmode, value, valen);
    }
    /**
     * A provider's result is returned directly here. Otherwise getDescriptor finds the target. For
     * system GATT that is the characteristic, whose descriptor object is then looked up by
     * descriptoruuid and queued. For dongle devices it is the handle-list entry after the
     * characteristic whose uuid equals descriptoruuid, written by its own handle.
     */
    public int writeBleCharacteristicDescriptor(BTDeviceState ds, String uuid,  String descriptoruuid, int wrmode, byte value[], int valen) {

        if(ds.bleProvider != null){
            int ret;
            ret = ds.bleProvider.writeBleCharacteristicDescriptor(ds, uuid, descriptoruuid, wrmode, value, valen);
            Log.d(TAG, "writeBleCharacteristicDescriptor ret = "+ret);
            return ret;
        }

        BleGattService.BleGattCharacteristic chiral = ds.getDescriptor(uuid, descriptoruuid);
        if(chiral == null || ds.status == 0){
            Log.d(TAG, "writeBleCharacteristicDescriptor uuid not found or offline, uuid "+uuid+", descriptorUuid = "+descriptoruuid+", for "+ds.mac+", status = "+ds.status);
            return -1;
        }

        Log.d(TAG, "writeBleCharacteristicDescriptor uuid = "+uuid+", descriptorUuid = "+descriptoruuid+", handle = "+chiral.attHandle + ", writeType = "+wrmode);
        if(chiral.characteristic != null) {
            BluetoothGattDescriptor CCCD = chiral.findDescriptor(descriptoruuid);
            if(CCCD == null){
                Log.d(TAG, "writeBleCharacteristicDescriptor no descriptor for "+descriptoruuid);
                return -1;
            }else{
                CCCD.setValue(value);
                chiral.myService.bleCmdQueue.enqueueWriteDescriptor(CCCD, value);
                return 0;
            }
        }

        return writeBlePeriph(ds.index, chiral.attHandle, wrmode, value, valen);
    }
    /**
     * Writes a client configuration value through the dongle with write mode 2: {0x01, 0x00} for
     * opmode 0 (notify) and {0x02, 0x00} otherwise (indicate). The target is the "2902" entry that
     * follows the characteristic in the dongle's handle list. When there is none, the
     * characteristic entry's own handle is used.
     */
    public int setCharacteristicNotification(boolean enable, BTDeviceState ds, String uuid, int opmode) {


        BleGattService.BleGattCharacteristic chiral = ds.getDescriptor(uuid, "2902");
        byte value[] = new byte[2];
        if(chiral != null) {
            Log.i(TAG, "setCharacteristicNotification "+chiral.uuid+" "+chiral.attHandle);
        }

        if(opmode == 0){
            value[0] = (byte) 0x01;
            value[1] = 0;
        }else{
            value[0] = (byte) 0x02;
            value[1] = 0;
        }

        if(ds.status == 0){
            Log.d(TAG, "writeBleCharacteristic uuid not found or offline, uuid "+uuid+", for "+ds.mac+", status = "+ds.status);
            return -1;
        }
        int attHandle = 0;
        if(chiral != null) {
            attHandle = chiral.attHandle;
        }else{
            chiral = ds.getCharacteristic(uuid);
            if(chiral == null){
                Log.d(TAG, "writeBleCharacteristic uuid not found or offline, uuid "+uuid+", for "+ds.mac+", status = "+ds.status);
                return -1;
            }
            attHandle = chiral.attHandle+1;
        }

        return writeBlePeriph(ds.index, chiral.attHandle, 2, value, value.length);
    }
    /**
     * Read frame: the index, a fixed 3, then the big-endian handle, so index 1 with handle 0x0102
     * gives 01 03 01 02. Returns 0 once queued; the value arrives later through onBleData.
     */
    public int readBlePeriph(int index, int handle) {

        // blePeriphIndex | read mode | ATT handle (2 bytes, big endian)
        byte parambytes[] = new byte[4];
        try {
            parambytes[0] = (byte)index;
            parambytes[1] = 3;
            parambytes[2] = (byte) (((handle) >> 8) & 0x0ff);
            parambytes[3] = (byte) ((handle) & 0x0ff);
            return asyncDongleOperate(DEVICETYPE_BLEPERIPH, DONGLE_OP_READ_PERIPH, parambytes, parambytes.length)?0:-1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Same three routes as writeBleCharacteristic: the provider is told but does not end the call,
     * system GATT reads are queued, and dongle devices read by handle.
     */
    public int readBleCharacteristic(BTDeviceState ds, String uuid) {

        BleGattService.BleGattCharacteristic chiral = ds.getCharacteristic(uuid);
        if(chiral == null){
            return -1;
        }

        if(ds != null && ds.bleProvider != null){
            int ret;
            ret = ds.bleProvider.readCharacteristic(ds, uuid);
            Log.d(TAG, "readBleCharacteristic ret = "+ret);
        }

        if(chiral.characteristic != null) {
            chiral.myService.bleCmdQueue.enqueueReadCharacteristic(chiral.characteristic);
            return 0;
        }

        return readBlePeriph(ds.index, chiral.attHandle);
    }

    /**
     * Returns as soon as the work is queued. A null or empty list turns the peripheral feature
     * off, and the result is only logged.
     */
    public boolean setBlePeriph(List<Map<String, Object>> blephlist) {
        if(!isOpened() || isBusy())
            return false;

        workHandler.post(() -> {
            boolean ret;

            ret = setBlePeriphConfig(blephlist != null && blephlist.size() > 0, blephlist);
            Log.d(TAG, "setBlePeriph ret = "+ret);
        });
        return true;
    }
    /**
     * macstr is either "0", which clears the list, or "<type> <mac> [conn_require]" separated by
     * single spaces, such as "31 AA-BB-CC-DD-EE-FF 1". The new entry is appended to the list read
     * from the dongle and the whole list is written back. The callback gets the list as read back
     * afterwards, on the UI thread.
     */
    public boolean addBlePeriph(String macstr, AsyncCallback<List<Map<String, Object>>> callback) {
        if(!isOpened() || isBusy())
            return false;

        workHandler.post(() -> {
            boolean ret = false;
            List<Map<String, Object>> result = new ArrayList<>();
            Log.d(TAG, "addBlePeriph mac = "+macstr);
            try {
                if("0".equals(macstr)){
                    // clear all
                    ret = setBlePeriphConfig(false, null);
                }else {
                    List<Map<String, Object>> blephlist = loadBlePeriphConfig();
                    if (blephlist == null)
                        blephlist = new ArrayList<>();
                    // A string with a single token adds nothing and leaves ret false.
                    String macc[] = macstr.split(" ");
                    if (macc.length > 1) {
                        int type = Integer.parseInt(macc[0]);
                        String mac = macc[1].replaceAll("-", "").replaceAll(":", "");
                        Map<String, Object> device = new HashMap();
                        device.put("type", type);
                        device.put("mac", mac);
                        if (macc.length > 2) {
                            device.put("conn_require", Integer.parseInt(macc[2]));
                        } else {
                            device.put("conn_require", 0);
                        }
                        device.put("rssi_thold", 0);
                        blephlist.add(device);
                        ret = setBlePeriphConfig(true, blephlist);
                    }
                }
                Log.d(TAG, "addBlePeriph ret = " + ret);

                List<Map<String, Object>> blephlist = loadBlePeriphConfig();
                if(blephlist != null) {
                    result.addAll(blephlist);
                }
            } catch (Exception e) {
                Log.w(TAG, "addBlePeriph "+macstr+", error", e);
            }
            if(callback != null) {
                uiHandler.post(() -> callback.onResult(result));
            }
        });
        return true;
    }

    /**
     * Reverses in place and returns the same array: {1, 2, 3} becomes {3, 2, 1}.
     */
    public static byte[] bytesReverse(byte[] ba) {

        for(int i=0;i<ba.length/2;i++){

            byte tmp=ba[i];
            ba[i]=ba[ba.length-1-i];
            ba[ba.length-1-i]=tmp;

        }
        return ba;
    }
    /**
     * Formats six bytes from pos as upper-case hex separated by '-'. isReverse reads them last to
     * first, the order the peripheral frames in setBlePeriphConfig use. Returns null when fewer
     * than six bytes remain.
     */
    public static String byte2mac(byte[] data, int pos, boolean isReverse) {
        if(data != null && data.length - pos >= 6) {
            if(isReverse){
                return String.format("%02X-%02X-%02X-%02X-%02X-%02X"
                        , data[pos + 5], data[pos + 4], data[pos + 3], data[pos + 2], data[pos + 1], data[pos + 0]);
            }else{
                return String.format("%02X-%02X-%02X-%02X-%02X-%02X"
                        , data[pos + 0], data[pos + 1], data[pos + 2], data[pos + 3], data[pos + 4], data[pos + 5]);
            }
        }
        return null;
    }
    /**
     * Removes '-' and ':' and decodes the hex. Only a six-byte result is returned, so
     * "AA:BB:CC:DD:EE:FF" with doReverse gives {FF, EE, DD, CC, BB, AA}. Any other length gives
     * null, and callers that pass the result to System.arraycopy then reach their catch block and
     * return false.
     */
    public static byte[] getMac2Bytes(String mac, boolean doReverse) {
        byte data[];
        if(mac != null){
            data = hex2bytes(mac.replaceAll("-", "").replaceAll(":", ""));
            if(data.length == 6){
                return doReverse?bytesReverse(data):data;
            }
        }
        return null;
    }
    /**
     * Synchronous, so it is called on the worker. Entries missing mac or type are removed from the
     * caller's own list first. The extended layout (protocol 0x30, external version "v01", or a
     * DVB gateway) uses 12-byte entries and the other layout 8-byte entries. Both follow a 4-byte
     * header whose byte 0 is the enable flag.
     */
    public boolean setBlePeriphConfig(boolean enable, List<Map<String, Object>> blephlist) {
        int oper = DONGLE_OP_ENABLE_BLE_PERIPH;
        try {
            Log.i(TAG, "setBlePeriphConfig "+this.dongleProtoBaseVer);
            if(blephlist != null) {

                Iterator<Map<String, Object>> iterator = blephlist.iterator();
                while (iterator.hasNext()){
                    Map<String, Object> item = iterator.next();
                    Object val = item.get("mac");
                    if(val == null || item.get("type") == null || TextUtils.isEmpty(val.toString())){
                        Log.i(TAG, "remove invalid ble device "+ item.values());
                        iterator.remove();
                    }
                }

                byte parambytes[] = null;
                if (this.dongleProtoBaseVer == 0x30 || (this.extVer != null && this.extVer.equals("v01")) || isDvbGwDevice(mdevice)) {
                    oper = DONGLE_OP_ENABLE_BLE_PERIPH_EXT;
                    // Two devices give 4 + 2 * 12 = 28 bytes. Each entry holds: byte 0 reserved as
                    // 0, byte 1 the type, byte 2 conn_require as 1 or 0, bytes 3-8 the reversed
                    // MAC, byte 9 the force_foreground flag, and bytes 10-11 left at 0.
                    int plen = blephlist.size() * 12;
                    // enable flag at byte 0, device entries from byte 4
                    parambytes = new byte[4 + plen];
                    parambytes[0] = (byte) (enable ? 1 : 0);
                    for (int i = 0; i < blephlist.size(); i++) {
                        Map<String, Object> blephmap = blephlist.get(i);
                        if (blephmap != null) {
                            // type and conn_require must be present as Numbers. A missing or
                            // non-numeric value throws here, and the catch below returns false.
                            int bletype = ((Number) blephmap.get("type")).intValue();
                            int conn = ((Number) blephmap.get("conn_require")).intValue();
                            // A pen is always sent with conn_require 0, whatever the map holds.
                            if(bletype == BLE_ELECTRONIC_PEN){
                                conn = 0;
                            }
                            String addr = blephmap.get("mac").toString();
                            int foreground = 0;

                            Number value = (Number) blephmap.get("force_foreground");
                            if(value != null){
                                foreground = value.intValue();
                            }

                            Log.i(TAG, "type + "+bletype+" conn: "+conn+" mac "+addr+" okeyenable "+foreground);

                            parambytes[4 + 0 + i * 12] = 0;
                            parambytes[4 + 1 + i * 12] = (byte) bletype;

                            parambytes[4 + 2 + i * 12] = (byte) ((conn == 1) ? 1 : 0);
                            parambytes[4 + 9 + i * 12] = (byte) (foreground == 0 ? 0 : 1);

                            System.arraycopy(getMac2Bytes(addr, true), 0, parambytes, 4 + 12 * i + 3, 6);
                        }
                    }
                } else {
                    oper = DONGLE_OP_ENABLE_BLE_PERIPH;
                    // Legacy entries are 8 bytes: type, rssi_thold, then the reversed MAC in bytes
                    // 2-7. Two devices give 4 + 16 = 20 bytes.
                    int plen = blephlist.size() * 8;
                    // enable flag at byte 0, device entries from byte 4
                    parambytes = new byte[4 + plen];
                    parambytes[0] = (byte) (enable ? 1 : 0);
                    for (int i = 0; i < blephlist.size(); i++) {
                        Map<String, Object> blephmap = blephlist.get(i);
                        if (blephmap != null) {
                            int blephtype = ((Number) blephmap.get("type")).intValue();
                            int rssi_thold = 0;
                            Number value = (Number) blephmap.get("rssi_thold");
                            if(value != null){
                                rssi_thold = value.intValue();
                            }

                            String addr = blephmap.get("mac").toString();
                            parambytes[4 + 0 + i * 8] = (byte) blephtype;
                            parambytes[4 + 1 + i * 8] = (byte) rssi_thold;
                            parambytes[4 + 2 + i * 8] = (byte) (0);
                            parambytes[4 + 3 + i * 8] = (byte) (0);

                            System.arraycopy(getMac2Bytes(addr, true), 0, parambytes, 4 + 8 * i + 2, 6);
                        }
                    }
                }
                logd("setBlePeriphConfig parambytes " + byte2hex(parambytes));
                logd("setBlePeriphConfig "+ byte2hex(parambytes));
                if (dongleOperate(DEVICETYPE_DONGLE, oper, parambytes, parambytes.length) == 0) {
                    return true;
                }
            }else{
                oper = (this.dongleProtoBaseVer == 0x30 || isDvbGwDevice(mdevice))?DONGLE_OP_ENABLE_BLE_PERIPH_EXT:DONGLE_OP_ENABLE_BLE_PERIPH;
                byte parambytes[] = new byte[4];
                // enable flag only, no device entries
                parambytes[0] = (byte) (enable? 1:0);

                logd("setBlePeriphConfig "+ byte2hex(parambytes));
                if (dongleOperate(DEVICETYPE_DONGLE, oper, parambytes, parambytes.length) == 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "setBlePeriphConfig failed");
        return false;
    }
    /**
     * Reads the list back in the layout setBlePeriphConfig uses. Numbers are stored as Long, and
     * setBlePeriphConfig reads them through Number, so a loaded list can be written back as is;
     * addBlePeriph does exactly that. Type and flags are read as signed bytes. Returns null for
     * other protocol versions or for a reply whose length does not fit the entry size.
     */
    public List<Map<String, Object>> loadBlePeriphConfig(){
        try {
            if (this.dongleProtoBaseVer == 0x30 || (this.extVer != null && this.extVer.equals("v01")) || isDvbGwDevice(mdevice)) {
                byte data[] = dongleOperateEx(DEVICETYPE_DONGLE, DONGLE_OP_GET_BLE_PERIPH_EXT, null, 0);
                // 2-byte header, then 12-byte entries: reserved, type, conn_require, mac[6], force_foreground, 2 bytes
                if (data != null && data.length > 0 && (data.length - 2) % 12 == 0) {
                    // A 26-byte reply passes (26 - 2) % 12 == 0 and yields two entries. Each pass
                    // skips the reserved byte, reads type and conn_require, takes the MAC from the
                    // next six bytes and force_foreground from the byte after them; pos += 9 then
                    // lands on the next entry.
                    int pos = 2;
                    logd(byte2hex(data));
                    List<Map<String, Object>> blephclist = new ArrayList<>();
                    while (pos < data.length) {
                        Map<String, Object> blephmap = new HashMap<>();
                        pos += 1;
                        int type = data[pos++]; // type
                        int conn = data[pos++]; // conn_require
                        String mac = byte2mac(data, pos, true);
                        blephmap.put("mac", mac);
                        blephmap.put("type", (long)type);
                        blephmap.put("conn_require", (long)conn);
                        blephmap.put("force_foreground", (long)data[pos + 6]);

                        pos += 9;
                        blephclist.add(blephmap);
                    }
                    return blephclist;
                }
            }else if(this.dongleProtoBaseVer == 0x10){
                byte data[] = dongleOperateEx(DEVICETYPE_DONGLE, DONGLE_OP_GET_BLE_PERIPH, null, 0);
                // 2-byte header, then 8-byte entries: type, rssi_thold, mac[6]
                if(data != null && data.length > 0 && (data.length - 2 )%8 == 0){
                    // pos advances 1 + 1 + 6 = 8 bytes per entry, so an 18-byte reply gives two
                    // entries.
                    int pos = 2;
                    logd(byte2hex(data));
                    List<Map<String, Object>> blephclist = new ArrayList<>();
                    while (pos < data.length){
                        Map<String, Object> blephmap = new HashMap();
                        int type = data[pos++]; // type
                        int rssi = data[pos++]; // rssi_thold
                        String mac = byte2mac(data, pos, true);
                        pos += 6;
                        blephmap.put("mac", mac);
                        blephmap.put("type", (long)type);
                        blephmap.put("rssi_thold", (long)rssi);
                        blephclist.add(blephmap);
                    }
                    return blephclist;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Two thresholds, the first for the IoT link and the second for BLE, matching the order
     * getIStickRssiTH logs. Each is cast to a byte, so -70 is sent as 0xBA.
     */
    public boolean setIStickRssiTH(int irssi_th, int brssi_th) {
        int oper = DONGLE_OP_SET_BLE_RSSI;
        byte parambytes[] = new byte[2];
        parambytes[0] = (byte)irssi_th;
        parambytes[1] = (byte)brssi_th;

        try {
            if(dongleOperate(DEVICETYPE_DONGLE, oper, parambytes, parambytes.length) == 0){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * One pairing entry: rctype is the type byte and mac the '-' separated address.
     */
    public static class BleConfigInfo {
        public int rctype;
        public String mac;

        public BleConfigInfo(int rcType, String rcMac) {
            rctype = rcType;
            mac = rcMac;
        }
    }


    /**
     * Returns the two raw signed bytes only when exactly two come back; otherwise null.
     */
    public byte[] getIStickRssiTH() {
        byte[] data = null;
        try {
            data = dongleOperateEx(DEVICETYPE_DONGLE, DONGLE_OP_GET_BLE_RSSI, null, 0);

            logd("getIStickRssiTH out");
            if (data != null && data.length == 2) {
                logd(byte2hex(data) + " iot rssi " + data[0] + " ble rssi " + data[1]);
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Passthrough frame to the remote: fixed bytes 0xda and 0x01, the LED index, big-endian on and
     * off times in ms, and a repeat count. 500 ms on and 250 ms off put 01 F4 00 FA in bytes 3-6.
     * Only the low 16 bits of each time are sent.
     */
    private boolean setIstickLedStatus(int ledindex, int on_msec, int off_msec, int repeat) {
        int byteslen = 8;
        byte[] parambytes = new byte[byteslen];
        try {
            parambytes[0] = (byte) 0xda;
            parambytes[1] = 1;
            parambytes[2] = (byte) ledindex;
            parambytes[3] = (byte)((on_msec & 0xff00) >> 8);
            parambytes[4] = (byte)(on_msec & 0xff);
            parambytes[5] = (byte)((off_msec & 0xff00) >> 8);
            parambytes[6] = (byte)(off_msec & 0xff);
            parambytes[7] = (byte)(repeat);
            if (dongleOperate(DEVICETYPE_RC, RC_OP_PASSTHROUG, parambytes, byteslen) == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Requires a connected remote. The callback runs on the worker and gets null on failure.
     */
    public boolean getIStickPairedMacs(final AsyncCallback<List<String>> cb) {
        if (!isOpened() || isBusy() || !isRcConnected()) {
            return false;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                List<String> ret = getIStickConnectableSpecDevice();
                Log.d(TAG, "getIStickPairedMacs ret = " + ret);
                if (cb != null) {
                    cb.onResult(ret);
                }
            }
        });

        return true;
    }


    /**
     * Byte 0 of the reply is a count and the rest are 6-byte MACs in forward order. The check
     * (length - 1) / 6 == count uses integer division, so a 14-byte reply with count 2 passes.
     */
    private List<String> getIStickConnectableSpecDevice() {
        int byteslen = 2;
        byte[] parambytes = new byte[byteslen];
        try {
            parambytes[0] = (byte) 0xee;
            parambytes[1] = 0;
            byte[] data = dongleOperateEx(DEVICETYPE_RC, RC_OP_PASSTHROUG, parambytes, byteslen);
            if (data != null && data.length > 0 && ((data.length - 1) / 6) == data[0]) {
                ArrayList<String> maclist = new ArrayList<>();
                for (int i = 0; i < data[0]; i++) {
                    maclist.add(byte2mac(data, (i * 6 + 1), false));
                }
                return maclist;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "getIStickConnectableSpecDevice fail");
        return null;
    }


    /**
     * Frame: 0xee, sub-command 1, then each MAC in forward order, so three MACs give 2 + 18 = 20
     * bytes. Returns true once queued.
     */
    public boolean addIStickConnectableSpecDevice(List<String> macList) {
        try {
            if (macList != null && macList.size() > 0) {
                byte[] parambytes = null;
                int byteslen = macList.size() * 6 + 2;
                parambytes = new byte[byteslen];
                parambytes[0] = (byte) 0xee;
                parambytes[1] = 1;
                for (int i = 0; i < macList.size(); i++) {
                    System.arraycopy(getMac2Bytes(macList.get(i), false), 0, parambytes, (i * 6 + 2), 6);
                }
                if (asyncDongleOperate(DEVICETYPE_RC, RC_OP_PASSTHROUG, parambytes, byteslen)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same layout as addIStickConnectableSpecDevice, with sub-command 2.
     */
    public boolean removeIStickConnectableSpecDevice(List<String> macList) {
        try {
            if (macList != null && macList.size() > 0) {
                byte[] parambytes = null;
                int byteslen = macList.size() * 6 + 2;
                parambytes = new byte[byteslen];
                parambytes[0] = (byte) 0xee;
                parambytes[1] = 2;
                for (int i = 0; i < macList.size(); i++) {
                    System.arraycopy(getMac2Bytes(macList.get(i), false), 0, parambytes, (i * 6 + 2), 6);
                }
                if (asyncDongleOperate(DEVICETYPE_RC, RC_OP_PASSTHROUG, parambytes, byteslen)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置配对limit列表
     *
     * @param max           白名单最大配对数量
     * @param macList       白名单内容，如果传null，会沿用上次的白名单,超出max范围的，只取最近的max个
     * @param cb
     * @return
     */
    public boolean setDonglePairLimit(final int max, final List<BleConfigInfo> macList, final AsyncCallback<Boolean> cb) {
        if (!isOpened() || isBusy()) {
            return false;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean ret;
                // With no list, the current pairing is reused. max <= 0 keeps the dongle's limit,
                // or 1 if the read fails. A list longer than the limit keeps its last entries:
                // five paired with limit 3 keeps entries 2 to 4. The callback runs on the worker.
                if (macList == null) {//修改白名单limit，但不更新list，沿用上一次白名单list的内容
                    IStickInfo info = getPairedIStickInfo(true);
                    int limit = max > 0 ? max : (info == null ? 1 : info.limitNum);
                    List<BleConfigInfo> paired = info == null ? null : info.cfglist;
                    paired = paired != null && paired.size() > limit ? (paired.subList(paired.size() - limit, paired.size())) : paired;
                    ret = setIStickPairConfig(new IStickInfo(limit, 0, paired));
                } else {//设置所有limit和list
                    ret = setIStickPairConfig(new IStickInfo(max, 0, macList));
                }
                Log.d(TAG, "setIStickPairParams ret = " + ret);
                if (cb != null) {
                    cb.onResult(ret);
                }
            }
        });

        return true;
    }


    /**
     * The callback runs on the worker and gets null when the read fails or the protocol has no
     * pairing format.
     */
    public boolean getDonglePairInfo(final AsyncCallback<IStickInfo> cb) {
        if (!isOpened() || isBusy()) {
            return false;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                IStickInfo ret = getPairedIStickInfo(true);
                Log.d(TAG, "getDonglePairInfo ret = " + ret);
                if (cb != null) {
                    cb.onResult(ret);
                }
            }
        });

        return true;
    }

    public boolean setWakeRC(final boolean wake) {
        return setWakeRC(wake, -1);
    }

    /**
     * A positive wakeSeconds records the deadline before queuing: 60 s at elapsedRealtime 100000
     * ms gives 160000. onRCStatusChange compares against it later. Unlike most commands, this one
     * does not check isBusy.
     */
    public boolean setWakeRC(final boolean wake, int wakeSeconds) {
        if (!isOpened()) {
            return false;
        }

        if (wakeSeconds > 0) {
            rcSetSleepTimeout = SystemClock.elapsedRealtime() + wakeSeconds * 1000L;
            Log.d(TAG, "setWakeRC wakeSeconds = " + wakeSeconds + ", timeout = " + rcSetSleepTimeout);
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean ret = setOrder(wake);
                Log.d(TAG, "setWakeRC ret = " + ret);
            }
        });

        return true;
    }

    /**
     * One byte, 1 or 0. Synchronous, so callers run it on the worker; the remote upgrade loop
     * calls it every 15 s while waiting for the remote.
     */
    private boolean setOrder(boolean enable) {
        byte[] parambytes = null;
        int paramslen = 0;
        parambytes = new byte[1];
        parambytes[0] = (byte) (enable ? 1 : 0);
        paramslen = parambytes.length;
        if (dongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_SET_ORDER, parambytes, paramslen) == 0) {
            Log.i(TAG, "dongleOperate succ");
            return true;
        }
        return false;
    }

    /**
     * 设置IStickPairInfo信息
     *
     * @param iStickInfo
     * @return
     */
    private boolean setIStickPairConfig(IStickInfo iStickInfo) {
        // Sends with the current dongleProtoBaseVer, not the version stored in the snapshot.
        if (iStickInfo != null) {
            return setIStickPairConfig(iStickInfo.limitNum, dongleProtoBaseVer, iStickInfo.cfglist);
        }
        return false;
    }

    @Deprecated
    private boolean setIStickPairParams(int maxnum, List<byte[]> mlist) {
        Log.i(TAG, "setIotPairParams");
        try {
            byte[] parambytes = null;
            int paramslen = 0;
            if (mlist != null && !mlist.isEmpty()) {
                if (maxnum < mlist.size()) {
                    Log.i(TAG, "invalid params macList`s size is");
                    return false;
                }
                paramslen = maxnum * 6 + 4;
                parambytes = new byte[paramslen];
                // 0 - enable flag
                parambytes[0] = 1;
                // 1 - pair thd
                parambytes[1] = (byte) maxnum;
                // 4 - mac list
                byte[] defaultMac = {-1, -1, -1, -1, -1, -1};
                for (int idx = 0; idx < maxnum; idx++) {
                    if (idx < mlist.size()) {
                        System.arraycopy(mlist.get(idx), 0, parambytes, idx * 6 + 4, 6);
                    } else {
                        System.arraycopy(defaultMac, 0, parambytes, idx * 6 + 4, 6);
                    }
                }
            } else {
                parambytes = new byte[4];
                parambytes[0] = (byte) 0;
                parambytes[1] = (byte) maxnum;
                paramslen = parambytes.length;
            }
            if (dongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_SET_BLE_PAIRPARAMS, parambytes, paramslen) == 0) {
                Log.i(TAG, "dongleOperate succ");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "setIotPairParams out");
        return false;
    }

    /**
     * 0x30 sends 7-byte slots (type, MAC) and 0x10 sends 6-byte slots (MAC only); other versions
     * send nothing and return false. Byte 0 is 1 when a list is given and 0 otherwise, byte 1 is
     * the limit, and slots start at byte 4. Exactly maxnum slots are written, unused ones filled
     * with 0xFF, so limit 3 with one remote at 0x30 gives 4 + 21 = 25 bytes. A list longer than
     * the limit is refused.
     */
    private boolean setIStickPairConfig(int maxnum, int basever, List<BleConfigInfo> list) {
        try {
            byte[] parambytes = null;
            int paramslen = 0;
            Log.d(TAG, "setIStickPairConfig basever = " + basever);
            if (basever == 0x30) {

                if (list != null && !list.isEmpty()) {
                    if (maxnum < list.size()) {
                        Log.i(TAG, "invalid params mlist`s size is");
                        return false;
                    }
                    paramslen = maxnum * 7 + 4;
                    parambytes = new byte[paramslen];
                    // 0 - enable flag
                    parambytes[0] = 1;
                    // 1 - pair thd
                    parambytes[1] = (byte) maxnum;
                    // 4 - type + mac list
                    byte[] defaultMac = {-1, -1, -1, -1, -1, -1};
                    for (int idx = 0; idx < maxnum; idx++) {
                        if (idx < list.size()) {
                            parambytes[idx * 7 + 4] = (byte) (list.get(idx).rctype);
                            System.arraycopy(getMac2Bytes(list.get(idx).mac, false), 0, parambytes, idx * 7 + 5, 6);
                        } else {
                            parambytes[idx * 7 + 4] = (byte) 0xff;
                            System.arraycopy(defaultMac, 0, parambytes, idx * 7 + 5, 6);
                        }
                    }
                } else {
                    parambytes = new byte[4];
                    parambytes[0] = (byte) 0;
                    parambytes[1] = (byte) maxnum;
                    paramslen = parambytes.length;
                }
                if (dongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_SET_BLE_PAIRPARAMS_EXT, parambytes, paramslen) == 0) {
                    Log.i(TAG, "dongleOperate succ");
                    return true;
                }
            } else if (basever == 0x10) {

                if (list != null && !list.isEmpty()) {
                    if (maxnum < list.size()) {
                        Log.i(TAG, "invalid params");
                        return false;
                    }
                    paramslen = maxnum * 6 + 4;
                    parambytes = new byte[paramslen];
                    // 0 - enable flag
                    parambytes[0] = 1;
                    // 1 - pair thd
                    parambytes[1] = (byte) maxnum;

                    // 4 - mac list
                    byte[] defaultMac = {-1, -1, -1, -1, -1, -1};
                    for (int idx = 0; idx < maxnum; idx++) {
                        if (idx < list.size()) {
                            System.arraycopy(getMac2Bytes(list.get(idx).mac, false), 0, parambytes, idx * 6 + 4, 6);
                        } else {
                            System.arraycopy(defaultMac, 0, parambytes, idx * 6 + 4, 6);
                        }
                    }
                } else {
                    parambytes = new byte[4];
                    parambytes[0] = (byte) 0;
                    parambytes[1] = (byte) maxnum;
                    paramslen = parambytes.length;
                }
                if (dongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_SET_BLE_PAIRPARAMS, parambytes, paramslen) == 0) {
                    Log.i(TAG, "dongleOperate succ");
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "setIStickPairConfig out");
        return false;
    }

    @Deprecated
    private IStickInfo getPairedIStickPairConfig(boolean addMac) {
        byte[] parambytes = null;
        int paramslen = 0;
        parambytes = new byte[1];
        parambytes[0] = (byte) (addMac ? 1 : 0);
        paramslen = parambytes.length;
        byte[] data = null;
        Log.i(TAG, "getPairedIStickPairConfig start ");

        try {
            data = dongleOperateEx(DEVICETYPE_DONGLE, DONGLE_OP_GET_RC_CONFIG_EXT, parambytes, paramslen);
            if (data != null && data.length > 0 && (data.length - 2) % 7 == 0) {//0,1为限制配对数和己配对数,后面是配对列表
                Log.i(TAG, "getPairedIStickInfo  " + byte2hex(data));
                String cmac;
                ArrayList<BleConfigInfo> cfglist = new ArrayList<>();
                for (int idx = 2; idx < data.length; idx += 7) {
                    if (data[idx] != 0 && data[idx] != 1) {
                        return null;
                    }
                    cmac = byte2mac(data, idx + 1, false);
                    cfglist.add(new BleConfigInfo(data[idx], cmac));
                }
                return new IStickInfo(data[0], data[1], dongleProtoBaseVer, cfglist);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getPairedIStickInfo null ");
        return null;
    }

    /**
     * Reads the pairing table. Bytes 0 and 1 are the limit and the paired count, read as signed
     * bytes. The entries are 7 bytes (type and MAC) for protocol 0x30 or a DVB gateway, and 6
     * bytes (MAC only, reported as type 0xFF) for 0x10. A 16-byte 0x30 reply is 2 + 2 * 7 and
     * holds two entries. Other versions and lengths that do not fit give null.
     */
    private IStickInfo getPairedIStickInfo(boolean addMac) {
        byte[] parambytes = null;
        int paramslen = 0;
        parambytes = new byte[1];
        parambytes[0] = (byte) (addMac ? 1 : 0);
        paramslen = parambytes.length;
        byte[] data = null;
        Log.i(TAG, "getPairedIStickInfo in "+dongleProtoBaseVer);
        try {

            if (dongleProtoBaseVer == 0x30||isDvbGwDevice(mdevice)) {
                data = dongleOperateEx(DEVICETYPE_DONGLE, DONGLE_OP_GET_RC_CONFIG_EXT, parambytes, paramslen);
                if (data != null && data.length > 0 && (data.length - 2) % 7 == 0) {//0,1为限制配对数和己配对数,后面是配对列表
                    Log.i(TAG, "getPairedIStickInfo  " + byte2hex(data));
                    String cmac;
                    ArrayList<BleConfigInfo> cfglist = new ArrayList<>();
                    for (int idx = 2; idx < data.length; idx += 7) {
                        // An unknown type is only logged. The entry is kept with its type masked
                        // to the range 0 to 255.
                        if (data[idx] != ISTICK_TYPE_IOT && data[idx] != ISTICK_TYPE_BLE&&data[idx] != ISTICK_TYPE_UC &&(data[idx ]&0xff)!=ISTICK_TYPE_FF) {
                            Log.w(TAG,"getPairedIStickInfo unknow Type "+data[idx]);
                        }
                        cmac = byte2mac(data, idx + 1, false);
                        cfglist.add(new BleConfigInfo((data[idx]&0xff), cmac));
                    }
                    return new IStickInfo(data[0], data[1], dongleProtoBaseVer, cfglist);
                }
            } else if (dongleProtoBaseVer == 0x10) {
                data = dongleOperateEx(DEVICETYPE_DONGLE, DONGLE_OP_GET_PAIRED_DEVS, parambytes, paramslen);
                if (data != null && data.length > 0 && (data.length - 2) % 6 == 0) {//0,1为限制配对数和己配对数,后面是配对列表
                    Log.i(TAG, "getPairedIStickInfo  " + byte2hex(data));
                    String cmac;
                    ArrayList<BleConfigInfo> cfglist = new ArrayList<>();
                    for (int idx = 2; idx < data.length; idx += 6) {
                        cmac = byte2mac(data, idx, false);
                        cfglist.add(new BleConfigInfo(ISTICK_TYPE_FF, cmac));
                    }
                    for (int i = 0;i < cfglist.size();i++){
                        logd("i= "+i+"mac "+cfglist.get(i).mac);
                    }

                    return new IStickInfo(data[0], data[1], dongleProtoBaseVer, cfglist);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getPairedIStickInfo null ");
        return null;
    }

    private boolean setIStickUnPair(ArrayList<byte[]> macList) {
        byte[] parambytes = null;
        int paramslen = 0;

        try {
            if (macList != null && !macList.isEmpty()) {
                paramslen = macList.size() * 6;
                parambytes = new byte[paramslen];
                for (int i = 0; i < macList.size(); i++) {
                    System.arraycopy(macList.get(i), 0, parambytes, i * 6, 6);
                }
            }
            if (dongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_UNPAIR_BLE_PERIPH, parambytes, paramslen) == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs a 16-byte digest and a 128-byte signature, otherwise returns -1. The 149-byte frame
     * holds two fixed bytes, three zero bytes, the digest in bytes 5-20 and the signature in bytes
     * 21-148. It is sent synchronously and the native result is returned.
     */
    public int checkRsaMd5Signature(byte[] md5bytes, byte[] signaturebytes) {
        int ret = -1;
        int byteslen = 0;
        byte[] parambytes = null;

        if (md5bytes == null || md5bytes.length != 16 || signaturebytes == null || signaturebytes.length != 128) {
            Log.w(TAG, "checkRsaMd5Signature invalid params");
            return ret;
        }
        byteslen = 5 + 16 + 128;
        try {
            parambytes = new byte[byteslen];
            parambytes[0] = (byte) 0x78;
            parambytes[1] = 1;
            System.arraycopy(md5bytes, 0, parambytes, 1 + 4, md5bytes.length);
            System.arraycopy(signaturebytes, 0, parambytes, 1 + 4 + md5bytes.length, signaturebytes.length);
            ret = dongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_PASSTHROUG, parambytes, byteslen);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * The scene goes out as four big-endian bytes, so 0x00010203 gives 00 01 02 03. The result is
     * only logged.
     */
    public boolean setAppScene(final int appscene) {
        if (!isOpened() || isBusy()) {
            return false;
        }
        final int scene = appscene;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] params = new byte[4];
                params[0] = (byte) ((scene >> 24) & 0xff);
                params[1] = (byte) ((scene >> 16) & 0xff);
                params[2] = (byte) ((scene >> 8) & 0xff);
                params[3] = (byte) (scene & 0xff);
                int ret = dongleOperate(DEVICETYPE_RC, RC_OP_SET_APPSENCE, params, params.length);
                Log.d(TAG, "setAppScene " + scene + ", ret = " + ret);
            }
        });
        return true;
    }

    /**
     * Only while a remote is reported. Scene and status go out as two 16-bit big-endian values,
     * and the method returns once the frame is queued.
     */
    public boolean setIStickPlatformScene(int scene, int status) {
        boolean ret = false;
        if (rcStatus == 0) {
            return false;
        }
        byte[] params = {(byte) ((scene >> 8) & 0xff), (byte) (scene & 0xff), (byte) ((status >> 8) & 0xff), (byte) (status & 0xff)};
        ret = asyncDongleOperate(DEVICETYPE_RC, RC_OP_SET_SYSCENE, params, params.length);
        Log.d(TAG, "setSysScene " + scene + "status " + status + ", ret = " + ret);
        return ret;
    }

    // returns {scene, status}, each sent as two big-endian bytes
    private int[] getIStickPlatformSceneStatus(int scene) {
        if (rcStatus == 0) {
            return null;
        }
        byte[] params = {(byte) ((scene >> 8) & 0xff), (byte) (scene & 0xff)};
        byte[] data = dongleOperateEx(DEVICETYPE_RC, RC_OP_GET_SYSCENE, params, 4);
        // Only a 4-byte reply is accepted: 00 05 00 01 gives {5, 1}.
        if (data != null) {
            if (data.length != 4) {
                return null;
            }
            int[] scenedata = {((data[0] & 0xff) << 8) | (data[1] & 0xff), ((data[2] & 0xff) << 8) | (data[3] & 0xff)};
            Log.d(TAG, "getSysScene " + scenedata[0] + "status " + scenedata[1]);
            return scenedata;
        }
        return null;
    }

    // 声控器电量信息
    public static class RcBattInfo {
        /**
         * battVal is the remote's own percentage, voltage a 16-bit reading and chargeStatus the
         * raw byte. updateRcBattVal may overwrite battVal with a level computed from the voltage.
         */
        public int battVal;
        public int voltage;
        public int chargeStatus;
        public RcBattInfo(int battval, int voltage, int chargeStatus) {
            this.battVal = battval;
            this.voltage = voltage;
            this.chargeStatus = chargeStatus;
        }
        @Override
        public String toString() {
            return "RcBattInfo{" +
                    "battVal=" + battVal +
                    ", voltage=" + voltage +
                    ", chargeStatus=" + chargeStatus +
                    '}';
        }
    }

    /**
     * <p>更新声控器电量，并发送电量通知，此为一个<b>异步方法</b>，电量将在稍后通知</p>
     * 尝试3次
     * @return 如果正在忙, 则返回 false
     */
    public boolean updateRcBattVal() {
        // The work starts 200 ms later and needs the remote's state. Up to three battery reads run
        // 500 ms apart, and the first success posts a type-1 event. Remotes of rcType 1 then get
        // up to three temperature reads and a deep-sleep check.
        if (isBusy()) return false;
        logd("updateRcBattVal");

        workHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BTDeviceState ds = getDeviceState(lastRcMac);
                if (ds == null) return;

                // 电量
                for (int i = 0; i < 3; i++) {
                    RcBattInfo rcBattInfo = getRcBattInfo();
                    if (rcBattInfo == null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // 根据电压计算电量
                    if (rcBattInfo.voltage > 0) {
                        // A voltage reading overrides the remote's percentage. Adding 0.5 before
                        // the cast rounds to the nearest level, so 73.6 becomes 74.
                        rcBattInfo.battVal = (int) (Utils.volt2level(rcBattInfo.voltage, ds.rcType) + 0.5f);
                    }
                    rcBatteryLevel = rcBattInfo.battVal;
                    Log.d(TAG, "updateRcBattVal rcBatteryLevel = " + rcBatteryLevel + " voltage = " + rcBattInfo.voltage + " charge = " + rcBattInfo.chargeStatus);
                    ds.battery = rcBatteryLevel;
                    ds.batteryVoltage = rcBattInfo.voltage;
                    ds.chargeStatus = rcBattInfo.chargeStatus;
                    OttoUtils.postOnUiThread(new OttoBtDeviceStateChange().type(1)); // 电量变化
                    break;
                }

                // The temperature and deep-sleep steps apply only to remotes of rcType 1.
                if (ds.rcType != 1) return;

                // 温度
                for (int i = 0; i < 3; i++) {
                    Integer temp = getRcSensorInfo();
                    if (temp != null) {
                        Log.d(TAG, "getRcSensorInfo temp = " + temp);
                        if (temp < 45) { // 45及以上的读数视为无效
                            ds.temperature = temp;
                            OttoUtils.postOnUiThread(new OttoBtDeviceStateChange().type(2)); // 温度变化
                            break;
                        }
                    }
                }

                // istick深度睡眠时间
               int val = getIstickRunParam(0x07);
               Log.d(TAG, "IOT deepSleep time = " + val + ", appStatus = " + appStatus);
               // Run parameter 7 is forced to 3 whenever the remote reports another positive
               // value; 0 and errors leave it alone.
               if (val > 0 && val != 3) {
                   Log.d(TAG, "set IOT deepSleep time to 3");
                   setIstickRunParam(0x07, 3);
               }
            }
        }, 200);
        return true;
    }

    /**
     * 获取声控器电量信息
     * @return 电量信息, 失败返回 null
     */
    public RcBattInfo getRcBattInfo() {
        // Expects exactly four bytes: the percentage, a 16-bit big-endian voltage and a charge
        // byte. 5A 0B B8 01 gives 90 %, 3000 and charge 1.
        byte[] parambytes = {(byte) 0xD6,0};
        byte[] data = dongleOperateEx(DEVICETYPE_RC, RC_OP_GET_REMAIN_BATT_VALUE, parambytes, 2);
        if (data != null && data.length == 4) {
            int battVal = (data[0] & 0xff);
            int voltage = ((data[1] & 0xff) << 8 | (data[2] & 0xff)) & 0xffff;
            byte chargeStatus = data[3];
            return new RcBattInfo(battVal, voltage, chargeStatus);
        } else {
            logd("getRcBattInfo failed data =" + byte2hex(data));
        }
        return null;
    }

    /**
     * 设置rc运行参数
     * @param type 参数类型
     * @param value 参数值
     * @return 成功则返回 true
     */
    public boolean setIstickRunParam(int type, int value) {
        // Type and value are one byte each. Synchronous; true only when the native call returns 0.
        byte[] parambytes = {(byte)type,(byte)value};
        return dongleOperate(DEVICETYPE_RC, RC_OP_SET_RUNPARAMS, parambytes, 2) == 0;
    }

    /**
     * 获取rc运行参数
     * @param type 参数类型
     * @return 参数值
     */
    public int getIstickRunParam(int type){
        // The parameter value comes back as dongleOperate's int result. updateRcBattVal acts only
        // on positive values.
        byte[] parambytes = {(byte)type};
        int ret  = dongleOperate(DEVICETYPE_RC, RC_OP_GET_RUNPARAMS, parambytes, 1);
        logd("Get ret "+ ret);
        return ret;
    }

    // <editor-fold desc="声控器温度">
    /**
     * 获取声控器传感器信息
     * @return 温度信息
     */
    private Integer getRcSensorInfo() {
        // Three-byte reply: a valid flag of 1, then a 16-bit big-endian value, so 01 00 1A gives
        // 26.
        byte[] data = dongleOperateEx(DEVICETYPE_RC, RC_OP_GET_SENSOR_INFO, null, 0);
        if (data != null && data.length == 3) {
            if (data[0] == 1) { // status = 1 时数据有效
                return ((data[1] & 0xff) << 8) | (data[2] & 0xff);
            } else {
                Log.w(TAG, "getRcSensorInfo failed: " + byte2hex(data));
            }
        }
        return null;
    }

    /**
     * 设置声控器室外温度
     * @param Temp 范围-45.0 - 65.0
     * @param Hum 范围0-100%
     * @return 0 成功， -1失败
     */
    public int setTemperature(float Temp, float Hum)
    {
        // Both values are multiplied by 10 and truncated, so 23.5 and 45 give 235 and 450.
        // Humidity goes in bytes 0-1, big-endian. Temperature goes in bytes 2-3 as a magnitude,
        // with bit 7 of byte 2 as the sign, so -12.5 gives 125 | 0x8000, sent as 80 7D. Returns 0
        // once queued.
        int op;
        logd("set_Temperature " + Temp + " " + Hum);
        if ((Temp > 65.0f) || (Temp < -45.0f) || (Hum > 100.0f) || (Hum < 0.0f)) {
            logd("bad temp :" + Temp + " humidity : " + Hum);
            return -1;
        }
        Temp *= 10.0f;
        Hum *= 10;
        int itemp = (int) Temp;
        int ihum = (int) Hum;
        logd("dongleOperate " + itemp + " " + ihum);
        byte[] params = new byte[4];
        params[0] = (byte) ((ihum >> 8) & 0xff);
        params[1] = (byte) (ihum & 0xff);
        op = 0;
        if (itemp < 0) {
            itemp = -itemp;
            op = 0x80;
        }
        params[2] = (byte) (op | ((itemp >> 8) & 0xff));
        params[3] = (byte) (itemp & 0xff);
        if (asyncDongleOperate(DEVICETYPE_RC, RC_OP_SET_OUTDOOR_TEMPERATURE, params, 4))
            return 0;
        else
            return -1;
    }
    // </editor-fold>

    // <editor-fold desc="HID">
    /**
     * 声控器键盘模拟
     * @param start true: start, false: stop
     * @param keycode 键盘事件  只对start命令有效
     * @param interval 期望发送间隔 只对start命令有效
     * @return true 表示执行命令成功
     */
    public boolean hidKeyEmulate(boolean start, int keycode, int interval) {
            // Passthrough frame 1e 02, then byte 2 set to 1 to start and left 0 to stop, then the
            // key code and the interval as single bytes. Key code and interval are written in both
            // cases. The frame is queued on the worker.
            byte[] params = new byte[5];

            try
            {
                params[0]=0x1e;
                params[1]=0x2;

                if (start) {
                    params[2]=0x1;
                }
                params[3]=(byte)keycode;
                params[4]=(byte)interval;
                return dongleOperatePassNoResp(params);
            }catch (Exception e) {
                e.printStackTrace();
            }

            return false;

    }
    private boolean startHidKeyEmulate(int keyevent, int interval, int emuTimes) {
        byte[] parambytes = new byte[4];
        int ret = -1;
        try {
            parambytes[0] = 1;
            parambytes[1] = (byte)keyevent;

            if((interval / 10) <= 0)
            {
                interval = 10;
            }
            else if((interval / 10) > 255)
            {
                interval = 2550;
            }
            parambytes[2] = (byte) (interval/10);
            parambytes[3] = (byte) emuTimes;
            ret = dongleOperate(DEVICETYPE_DONGLE,DONGLE_OP_KEY_EMULATE,parambytes,4);
            if(ret == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * RC停止HID键盘模拟
     * @return 0表示停止成功, 否则失败
     */
    private int stopHidKeyEmulate(){
        int ret = -1;
        try
        {
            ret = dongleOperate(DEVICETYPE_DONGLE,DONGLE_OP_KEY_EMULATE,null, 0);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
    // </editor-fold>

    // <editor-fold desc="以太网mac">
    /**
     * 设置以太网mac
     * @param bytes mac的byte数组
     * @return true表示成功
     */
    public boolean setVGateeEtherMac(byte[] bytes) {
        // Also reached from a dongle report with sub-command DONGLE_OP_SET_ETHERMAC, which passes
        // every byte after byte 3. A null array throws inside the try and the method returns
        // false.
        try {
            Log.i(TAG,"setVGateeEtherMac " + byte2hex(bytes));
            return asyncDongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_SET_ETHERMAC, bytes, bytes.length);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置以太网mac
     * @param etherMac mac16进制字符串, 例如: 001122334455, 可带 "-" 或 ":" 分隔符
     * @return true表示成功
     */
    public boolean setVGateeEtherMac(String etherMac) {
        // "00-11-22-33-44-55" becomes six bytes. The byte count sent is whatever hex2bytes
        // returns.
        try {
            Log.i(TAG,"setVGateeEtherMac " + etherMac);
            byte[] bytes = hex2bytes(etherMac.replaceAll("-", "").replaceAll(":", ""));
            return asyncDongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_SET_ETHERMAC, bytes, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    return false;
    }

    /**
     * 在handler同步的任务去找op
     * @param mac 要查找的mac
     * @return op
     */
    ConnectOp connectOpFind(String mac) {
        // Linear scan by MAC. It returns the first match, which may be the op in flight at the
        // head.
        for (ConnectOp op : connectOpQueue) {
            if (TextUtils.equals(op.mac, mac)) {
                return op;
            }
        }
        return null;
    }

    /**
     * 在handler同步的任务中去操作queue
     * @param op 要移除的op，如果发现找不到,则不移除
     * @param timeout 是否超时
     */
    void connectOpRemove(ConnectOp op, boolean timeout) {
        // Only removing the head counts as completion: that updates the statistics and sends the
        // next op. Removing any other op just drops it. For successful connects the time since
        // sending feeds min, max and average; deltas of 300 and 500 ms give min 300, max 500 and
        // avg 400.
        if (op == null) return;

        if (connectOpQueue.peek() == op) { // 如果在第一个
            connectOpQueue.remove();
        } else {
            connectOpQueue.remove(op);
            return;
        }

        long delta = SystemClock.elapsedRealtime() - op.opTime;
        Log.i(TAG, "blePeriphCtrlImpl " + (timeout ? "onResultTimeout " : "onResultSuccess ") + op.mac
                + ", connect = " + op.connect + ", usedTime = " + delta + ", queue size = " + connectOpQueue.size());
        bleTotalConnectCount++;
        if (!timeout) {
            if (op.connect) {
                // 连接成功才统计连接时间
                bleMinConnectTime = bleMinConnectTime == 0 ? delta : Math.min(delta, bleMinConnectTime);
                bleMaxConnectTime = Math.max(delta, bleMaxConnectTime);
                bleTotalConnectTime += delta;
            }
            bleSuccessConnectCount++;
        }
        Log.d(TAG, "blePeriphCtrlImpl successRate = " + bleSuccessConnectCount + "/" + bleTotalConnectCount
                + ", min = " + bleMinConnectTime + ", max = " + bleMaxConnectTime + ", avg = " + (bleTotalConnectTime / bleTotalConnectCount));

        // The next op is timestamped when it is sent. It is armed with its own timeout only if the
        // worker accepted the frame.
        ConnectOp next = connectOpQueue.peek();
        if (next != null) { // 继续执行下一个
            next.opTime = SystemClock.elapsedRealtime();
            boolean ret = blePeriphCtrlImpl(next.connect, next.mac);
            if (ret) {
                Message msg = workHandler.obtainMessage(MSG_CONNECT_OP_TIMEOUT, next);
                workHandler.sendMessageDelayed(msg, connectOpTimeout);
            }
        }
    }

    /**
     * 连接/断开指定mac的dongle外连蓝牙, 内部使用了输出队列处理输出对象, 同一个对象同一时间只能被调用一次
     * @param connect true 表示连接; false 表示断开
     * @param blemac mac地址
     * @return true 表示消息成功放入了发送队列
     */
    public boolean blePeriphCtrl(boolean connect, String blemac) {
        // Devices owned by a provider bypass the queue. If an op for this MAC is already queued, a
        // request in the opposite direction drops that op (unless it is the one in flight), and
        // the call returns true without queuing anything. A new op waits when others are queued;
        // otherwise it is sent at once and armed with a timeout.
        final BTDeviceState ds = getDeviceState(blemac);
        if (ds != null && ds.bleProvider != null) {  // 通过网络发现的设备功能
            int ret = ds.bleProvider.connectCtrl(connect, blemac);
            Log.d(TAG, "blePeriphCtrl " + blemac + ", connect = " + connect + ", ret = " + ret);
            return ret == 0;
        } else {
            ConnectOp op = connectOpFind(blemac);
            if (op != null) {
                if (op.connect != connect) { // 连接状态不一样
                    if (connectOpQueue.peek() != op) { // 非执行中的命令
                        connectOpQueue.remove(op);
                    }
                }
            } else {
                op = new ConnectOp(connect, blemac);
                if (!connectOpQueue.isEmpty()) {
                    connectOpQueue.add(op);
                    return true;
                }

                op.opTime = SystemClock.elapsedRealtime();
                boolean ret = blePeriphCtrlImpl(connect, blemac);
                if (ret) { // 执行成功了，才加入队列给后面插播
                    connectOpQueue.add(op);
                    // 超时处理
                    Message msg = workHandler.obtainMessage(MSG_CONNECT_OP_TIMEOUT, op);
                    workHandler.sendMessageDelayed(msg, connectOpTimeout);
                }
                return ret;
            }
        }

        return true;
    }

    /**
     * Eight-byte passthrough frame: a fixed 112, then 1 to connect or 0 to disconnect, then the
     * MAC reversed. Connecting to "AA-BB-CC-DD-EE-FF" gives 70 01 FF EE DD CC BB AA. true means
     * queued, not connected; completion arrives through onRDStatusChange.
     */
    private boolean blePeriphCtrlImpl(boolean connect, String blemac) {
        // Clears the timeout of the previous op before a new one is armed, so at most one
        // MSG_CONNECT_OP_TIMEOUT is pending at a time.
        workHandler.removeMessages(MSG_CONNECT_OP_TIMEOUT); // 移除上一个操作的超时消息

        Log.i(TAG,"blePeriphCtrlImpl connect = " + connect + " mac = " + blemac);
        boolean ret = false;
        byte[] parambytes = new byte[8];
        byte[] data = null;
        try
        {
            parambytes[0] = 112;
            parambytes[1] = (byte)(connect?1:0);
            data = getMac2Bytes(blemac, true);
            if (data == null || data.length != 6) {
                Log.e(TAG, "Bad data length");
                return false;
            }
            System.arraycopy(data, 0, parambytes, 2, 6);
            ret = asyncDongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_PASSTHROUG, parambytes, parambytes.length);
            Log.i(TAG,"blePeriphCtrlImpl ret= " + ret);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }
    // </editor-fold>

    // <editor-fold desc="流量统计">
    private int bandwidthOperate(int devtype, int bandwidthtype, int value) {
        // Two bytes, type and value, sent with DONGLE_OP_STAT_BANDWIDTH to the given device
        // target. Synchronous; testBandwidth calls it on the worker.
        byte[] parambytes = new byte[2];
        int ret = -1;
        byte type = (byte)bandwidthtype;
        try {
            parambytes[0] = type;
            parambytes[1] = (byte)value;
            ret = dongleOperate(devtype,DONGLE_OP_STAT_BANDWIDTH, parambytes, parambytes.length);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 能耗测试
     * @param devtype 设备类型
     * @param testtype 测试类型, 只支持0和1
     * @return true表示操作成功
     */
    public boolean statOperate(int devtype, int testtype, int oper, int value)
    {
        byte[] params = new byte[5];
        boolean r = false;
        logd("dev " + devtype + " testtype " + testtype + " oper " + oper + " payload " + value);

        try
        {
            // Byte 0 is 30, the value dongleOperatePassNoResp checks to switch autotest mode. Type
            // 0 sends an 8-bit payload in byte 3. Type 1 sends a 16-bit big-endian payload in
            // bytes 3-4, so 500 gives 01 F4. Other types return false without sending.
            params[0]=30;
            params[1]=(byte)testtype;
            params[2]=(byte)oper;
            if(testtype==0)
            {
                params[3]=(byte)value;
            }
            else if(testtype==1)
            {
                params[3]=(byte)((value>>8)&0xff);
                params[4]=(byte)(value&0xff);
            }
            else
            {
                return false;
            }

            r = dongleOperatePassNoResp(params);
            logd("dongleOperatePassNoResp  statOperate " + r + " " + r);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }
    // 透传命令
    public boolean dongleOperatePassNoResp(byte[] params) {
        Log.i (TAG,"dongleOperatePassNoResp " +  "");

        if (params != null)
        {
            // Uses isNoTestBusy, so test frames still pass while autotest mode is active. Among
            // the frames sent on the worker, only type-1 test frames starting with 30 change
            // isAutoTestMode: oper 3 clears it before sending, and oper 1 or 2 set it after a
            // non-negative result. Returns true once queued.
            if(!isOpened() || isNoTestBusy()) return false;

            workHandler.post(() -> {
                int ret = -1;
                if(params[0]==30)
                {
                    int type = params[1];
                    int oper = params[2];

                    if(type==1 && oper==3){
                        isAutoTestMode = false;
                    }

                    ret = dongleOperate(DEVICETYPE_DONGLE,DONGLE_OP_PASSTHROUG, params, params.length);

                    if(ret>-1)
                    {
                        if(type==1 && (oper==1 || oper==2))
                        {
                            isAutoTestMode = true;
                        }
                    }
                }
                else {
                    ret = dongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_PASSTHROUG, params, params.length);
                }
                logd("dongleOperatePassNoResp " + byte2hex(params) + "ret " + ret) ;
            });
            return true;
        }
        return false;
    }

    // 是否启用混杂模式抓包
    public boolean enablePromiscuousMode(boolean enable) {
        // Also triggered by a type-3 dongle report, where a non-zero byte 4 enables the mode.
        byte[] parambytes = new byte[1];
        Log.i (TAG,"ENABLE_PROMISCUOUS_MOD " + enable);

        if(enable)
        {
            parambytes[0] = 1 ;
        }else {
            parambytes[0] = 0;
        }

        asyncDongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_ENABLE_PROMISCUOUS_MODE, parambytes, parambytes.length);
        return true;
    }
    // </editor-fold>

    // 按名称通过反射查找 HOTKEY_<NAME>_MASK 字段, 多个名称用 "|" 分隔
    public static int parseHotkey(String hotkey) {
        // "digit|voice" resolves HOTKEY_DIGIT_MASK and HOTKEY_VOICE_MASK to 1 | 16 = 17. Unknown
        // names are logged and add nothing. Upper-casing with Locale.ROOT keeps the lookup
        // independent of the default locale.
        String[] keys = hotkey.split("\\|");
        int k = 0;
        for (String key : keys) {
            try {
                k |= DongleProtocol.class.getDeclaredField("HOTKEY_" + key.toUpperCase(Locale.ROOT) + "_MASK").getInt(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return k;
    }

    /**
     * 设置所有快捷键, 只在参数变化时设置
     * @param hotkey 快捷键名称, 多个用 "|" 分隔
     * @return true 表示操作命令成功执行
     */
    public boolean setHotkeys(String hotkey) {
        // Opcode 0x3 is the one whose parameter setParameter sends as 16 bits.
        Log.i(TAG, "setHotkeys mask = " + hotkey);
        return setParameterOnChange(0x3, parseHotkey(hotkey));
    }

    /**
     * Reads the current value through getParameter and writes only when the reading differs; both
     * steps run on the worker.
     */
    public boolean setParameterOnChange(int op, int parameter) {
        return getParameter(op, (type, data) -> {
            if (data != null && data != parameter) {
                setParameter(op, parameter);
            }
            return 0;
        });
    }

    /**
     * @param opercode 操作码, 查看dongle_protocol.h
     * @param parameter 参数
     * @return true 表示操作命令发送(成功),dongle不一定一定成功
     */
    public boolean setParameter(final int opercode, final int parameter) {
        // Frame 3e, then the opcode, then the value. Opcode 3 sends the value as 16 bits
        // big-endian (0x0011 gives 00 11); other opcodes send one byte in byte 2. The remaining
        // bytes are 0.
        byte[] mbytes = new byte[5];
        Log.i (TAG,"setParameter " + opercode);
        mbytes[0]=0x3e;
        mbytes[1]=(byte)(opercode & 0xff);
        if(opercode == 0x3)
        {
            mbytes[2]=(byte)((parameter>>8)&0xff);
            mbytes[3]=(byte)(parameter&0xff);
            mbytes[4]=0;
        }
        else
        {
            mbytes[2]=(byte)(parameter&0xff);
            mbytes[3]=0;
            mbytes[4]=0;
        }
        return dongleOperatePassNoResp(mbytes);
    }

    /**
     * @param opercode 操作码, 查看dongle_protocol.h
     * @return true 表示操作命令发送(成功), dongle不一定一定成功
     */
    public boolean setParameter(final int opercode, final int paramMSB, final int paramLSB) {
        byte[] mbytes = new byte[5];
        Log.i (TAG,"setParameter " + opercode);
        mbytes[0]=0x3e;
        return dongleOperatePassNoResp(mbytes);
    }

    /**
     * @param opercode 操作码, 查看dongle_protocol.h
     * @return true 表示操作命令发送(成功), dongle不一定一定成功
     */
    public boolean setParameter(final int opercode, final int paramMSB, final int paramBLSB, final int paramLSB) {
        // Three independent bytes follow the opcode, each masked to 8 bits.
        byte[] mbytes = new byte[5];
        Log.i (TAG,"setParameter " + opercode);
        mbytes[0]=0x3e;
        mbytes[1]= (byte) (opercode & 0xff);
        mbytes[2]=(byte)(paramMSB & 0xff);
        mbytes[3]=(byte)(paramBLSB & 0xff);
        mbytes[4]=(byte)(paramLSB & 0xff);
        return dongleOperatePassNoResp(mbytes);
    }

    /**
     * @param cb 回调, 第二个参数为读取到的参数值
     * @return true 表示操作命令发送(成功), dongle不一定一定成功
     */
    public boolean getParameter(final int opercode, final CallbackT<Integer> cb) {

        // The read request sets bit 7 of the opcode, so opcode 0x03 goes out as 0x83. The value is
        // dongleOperate's return, and the callback runs on the worker with 0 as its first
        // argument.
        if(!isOpened() || isBusy()) return false;

        workHandler.post(() -> {
            byte[] parambytes = new byte[5];
            Log.i (TAG,"getParameter op = " + opercode);

            parambytes[0]=0x3e;
            parambytes[1]=(byte)((opercode | 0x80) & 0xff);
            int ret = dongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_PASSTHROUG, parambytes, parambytes.length);
            if (cb != null) cb.onCallback(0, ret);
        });
        return true;
    }

    /**
     * Common fire-and-forget path: false when closed or busy, otherwise true once posted, with the
     * native result only logged. The worker reads params later, so the caller must not change the
     * array after the call.
     */
    private boolean asyncDongleOperate(int opType, int op, byte[] params, int paramlength) {
        if(!isOpened() || isBusy()) return false;

        workHandler.post(() -> {
            int ret = dongleOperate(opType, op, params, paramlength);
            Log.d(TAG, "asyncDongleOperate deviceType = " + opType + ", op = " + op + ", ret = " + ret);
        });
        return true;
    }

    /**
     *
     * @param opType  设备类型, DEVICETYPE_DONGLE 或 DEVICETYPE_RC
     * @param op    op值, 参见相应的宏定义
     * @param payload 传递值
     * @return 未打开或正在忙时，返回false
     */
    public boolean testBandwidth(final int opType, final int op, final int payload, final AsyncCallback<Integer> workback) {
        // The callback runs on the worker with bandwidthOperate's result.
        if(!isOpened() || isBusy()) return false;

        workHandler.post(() -> {
            int ret = bandwidthOperate(opType, op, payload);
            Log.d(TAG, "testBandwidth deviceType = " + opType + ", op=" + op  + ", ret = " + ret);
            if (workback != null) workback.onResult(ret);
        });
        return true;
    }

    /**
     * Accepts 1 to 32 bytes. The frame is c4 00 <len> followed by the payload, so 5 bytes make an
     * 8-byte frame.
     */
    public boolean sendData(byte[] payload, int len) {
        logd("sendData  ");
        if (payload == null || len == 0 || len > 32)
        {
            return false;
        }
        try
        {
            if(payload.length>=len)
            {
                byte[] parambytes = new byte[len+3];
                parambytes[0] = (byte)0xc4;
                parambytes[1] = 0;
                parambytes[2] = (byte)len;
                System.arraycopy(payload, 0,parambytes,3,len);
                if (asyncDongleOperate(DEVICETYPE_RC, RC_OP_PASSTHROUG, parambytes, parambytes.length)){
                    return true;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * devinfo values starting with 'b' (except "bp0") are remote reports. Other values are a hex
     * device class. null and "bp0" are ignored. Remote reports maintain lastRcMac, rcStatus, the
     * upgrade bits and the follow-up messages. Every handled report then sets the device's status
     * and posts an untyped state event.
     */
    public void onRCStatusChange(String mac, int status, String devinfo) {
        int devclass = 0;
        try {
            if (devinfo != null && !devinfo.equals("bp0")) {
                if (devinfo.startsWith("b")) {
                    logd("rc mac:" + mac + (status > 0 ? " online" : " offline") + " version:" + devinfo + ", status = " + status);
                    // While an upgrade is running, only the online bit is tracked. Reports for the
                    // remote being upgraded stop here, leaving rcStatus to the upgrade loop. A
                    // report for a different remote clears the upgrade byte and continues.
                    if ((rcUpgradeStatus & 0xFF00) != 0) {
                        if (status > 0) rcUpgradeStatus |= 0x01;
                        else {
                            rcUpgradeStatus &= 0xFF00;
                        }
                        logd("rcUpgradeStatus " + rcUpgradeStatus);
                        if (TextUtils.equals(lastRcMac, mac)) {
                            return;
                        }
                        rcUpgradeStatus &= 0xFF;
                    } else {
                        // Outside an upgrade, coming online schedules the upgrade-tag check in 1.5
                        // s. Going offline cancels it and any pending new-remote notice.
                        if (status > 0) workHandler.sendEmptyMessageDelayed(MSG_GET_RC_UPGRADE_TAG, 1500);
                        else {
                            workHandler.removeMessages(MSG_GET_RC_UPGRADE_TAG);
                            workHandler.removeMessages(MSG_NOTIFY_NEW_RC);
                        }
                    }
                    // Status 2 means a newly paired RC. Clearing lastRcMac here makes the check
                    // below treat it as a new RC and schedule MSG_NOTIFY_NEW_RC, so this must stay before
                    // that check.
                    if (status == 2) {
                        status = 1;
                        lastRcMac = null;
                        OttoUtils.postOnUiThread(new OttoDongleNewRcPaired(mac));
                    }
                    logd("rcTodoFailed = " + rcTodoFailed + ", lastMac = " + lastRcMac);
                    // A different MAC, or an earlier failure, counts as a new remote: the battery
                    // level resets to unknown and MSG_NOTIFY_NEW_RC fires in 1.8 s.
                    if (status == 1 && (rcTodoFailed || !TextUtils.equals(lastRcMac, mac))) {
                        rcBatteryLevel = -1;
                        workHandler.sendEmptyMessageDelayed(MSG_NOTIFY_NEW_RC, 1800);
                        rcTodoFailed = false;
                    }
                    lastRcMac = mac;
                    saveLastRcMac();
                    rcStatus = status;
                    // Replays a mic request made while the remote was away. Coming online
                    // re-enables the mic after 300 ms; an IoT remote going offline gets a wake
                    // request.
                    if (lastRcMicState) {
                        if (status == 1) {
                            logd("resume rc mic");
                            setRcMicEnabled(true, 300);
                        } else if (isIOTRemote()) {
                            logd("rc offline during mic is on, try to wake it");
                            setWakeRC(true);
                        }
                    }

                    // A sleep deadline more than 10 s away is re-sent as the remaining seconds, so
                    // 45000 ms left gives 45.
                    if (rcSetSleepTimeout > 0 && rcSetSleepTimeout - SystemClock.elapsedRealtime() > 10000) {
                        int delta = (int) ((rcSetSleepTimeout - SystemClock.elapsedRealtime()) / 1000);
                        logd("RC status changed before setSleepTimeout delta = " + delta + " seconds, status = " + status);
                        if (status == 1) {
                            setSleepMode(delta, null);
                        } else if (isIOTRemote()) {
                            logd("rc offline before setSleepTimeout, try to wake it");
                            setWakeRC(true);
                        }
                    }
                } else {
                    if (status == 1) {
                        // The class is parsed as hex, so "1f" gives 31. Offline reports leave the
                        // class at 0.
                        devclass = Integer.valueOf(devinfo, 16);
                        logd("online mac " + mac + " devclass " + devclass);
                    } else {
                        logd("offline mac " + mac);
                    }
                }
            } else {
                logd("undealed mac  " + mac + " status " + status + "info " + devinfo);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A state created here gets rcType -1 so getRcUploadData can decide the type later. Unlike
        // createDeviceState, it gets no protocol handler.
        BTDeviceState ds = getDeviceState(mac);
        if (ds == null && mac != null) {
            ds = new BTDeviceState(devclass, mac);
            ds.rcType = -1; //the type of remote need to check
            deviceStateMap.put(mac, ds);
        }
        ds.setStatus(status);

        OttoUtils.postOnUiThread(new OttoBtDeviceStateChange());
    }

    /**
     * Persists the MAC through a system property, so saveRcPairData can still find it after a
     * close cleared lastRcMac.
     */
    private void saveLastRcMac() {
        if (!TextUtils.isEmpty(lastRcMac)) {
            Log.d(TAG, "saveLastRcMac");
            SysUtils.setSysSpProp("dongle.last_rc_mac", lastRcMac);
        }
    }

    /**
     * Per-peripheral status from dongles reporting "d30" or "d31". "d10", "d13" and "d14" are
     * accepted and ignored; anything else is logged as an error. devInfo starts with the reversed
     * MAC. Byte 6 is 0 for a BLE peripheral, with a class in bytes 7-8, or 98 for a remote, whose
     * three version characters are bytes 6-8.
     */
    public void onRDStatusChange(String version, int status, byte[] devInfo, int len) {
        Log.i(TAG + "-STC", "ver:" + version + "status:" + status + "bytes: " + byte2hex(devInfo));

        if (version == null || devInfo == null) {
            Log.i(TAG + "-STC", "bad online status!");
            return;
        }

        if (version.equals("d30") || version.equals("d31")) {
            String devmac = byte2mac(devInfo, 0, true);
            int index;
            int conntype;
            BTDeviceState ds = deviceStateMap.get(devmac);

            if (0 != status) {
                if (0 == devInfo[6]) //rd class
                {
                    int devclass = devInfo[7] << 8 | devInfo[8] & 0xFF & 0xFFFF;
                    // The high nibble of byte 9 is the dongle slot, so 0x35 gives index 3.
                    index = (devInfo[9] >> 4) & 0xF;
                    Log.i(TAG + "-STC", "STC online devmac-" + devmac + " devindex:" + index + " devType:" + devclass);
                    if (ds == null) {
                        ds = createDeviceState(devmac, devclass);
                    }
                    // The services are cleared so the handle list for this slot is rebuilt from
                    // the next SDP data.
                    ds.bleProvider = null;
                    ds.services = null;

                    ds.index = index;
                    deviceIndexMap.put(index, ds);
                } else if (98 == devInfo[6]) {
                    String rdver = String.format("%c%c%c", devInfo[6], devInfo[7], devInfo[8]);
                    index = (devInfo[9] >> 4) & 0xF;
                    // For a remote, byte 9 holds the connection type in bit 0, the IoT type in
                    // bits 1-3 and the slot in bits 4-7, so 0x34 gives slot 3, iotType 2 and
                    // connection type 0. iotType 1 maps to rcType 0, 0 maps to rcType 1, and
                    // larger values are kept as they are.
                    conntype = devInfo[9] & 0x01;
                    int iotType = (devInfo[9] >> 1) & 0x7;//bits 1-3
                    if (ds == null) {
                        ds = createDeviceState(devmac, 0);
                    }
                    if (iotType > 1) {
                        ds.rcType = iotType;
                    } else if (iotType == 1) {
                        ds.rcType = 0;
                    } else {
                        ds.rcType = 1;
                    }
                    ds.rcVer = rdver;
                    ds.index = index;
                    ds.rcConnType = conntype;
                    Log.i(TAG + "-STC", "STC online devmac-" + devmac + " rdver:" + rdver + " devindex:" + index + " connType:" + conntype + " iotType:" + iotType);
                    deviceIndexMap.put(index, ds);
                    // For iotType below 7, the same remote may also be stored under its
                    // forward-order, ':' separated MAC; that entry gets the same rcType.
                    if (iotType < 7) {
                        String legacyRcMac = byte2mac(devInfo, 0, false).replaceAll("-", ":");
                        BTDeviceState legacyDS = deviceStateMap.get(legacyRcMac);
                        Log.d(TAG, "legacyRcMac = " + legacyRcMac + ", ds = " + legacyDS);
                        if (legacyDS != null) {
                            legacyDS.rcType = ds.rcType;
                        }
                    }
                }
            } else {
                Log.i(TAG + "-STC", "STC offline  devmac" + devmac);
                // Going offline removes the slot mapping, so later GATT frames for that slot are
                // dropped.
                if (ds != null) {
                    ds.services = null;
                    deviceIndexMap.remove(ds.index);
                }
            }
            // Only the head of the queue is checked. A status report for its MAC completes that
            // operation and cancels its MSG_CONNECT_OP_TIMEOUT.
            ConnectOp op = connectOpQueue.peek();
            if (op != null && TextUtils.equals(op.mac, devmac)) {
                workHandler.removeMessages(MSG_CONNECT_OP_TIMEOUT);
                connectOpRemove(op, false);
            }

            if (ds != null) {
                ds.setStatus(status);
                if (ds.protocol != null) {
                    ds.protocol.onStatusChange(status);
                }
                OttoUtils.postOnUiThread(new OttoBtDeviceStateChange().type(3)
                        .device(ds));
            }
        } else if (version.equals("d10") || version.equals("d13") || version.equals("d14")) {
            // nothing to do for these versions
        } else {
            Log.e(TAG + "-STC", "err msg");
        }
    }

    /**
     * Replaces any existing entry for the MAC. The protocol handler chosen by BleProtocolFactory
     * may be null, in which case the device gets no handler callbacks.
     */
    public BTDeviceState createDeviceState(String devmac, int devclass) {
        BTDeviceState ds = new BTDeviceState(devclass, devmac);
        ds.protocol = BleProtocolFactory.create(ds);
        if (ds.protocol != null) {
            ds.protocol.init(this, ds);
        }
        deviceStateMap.put(devmac, ds);
        return ds;
    }

    /**
     * Carries the mic state reported by onRecordStatusChange.
     */
    public static class OttoDongleMicEvent {
        public int state;

        public OttoDongleMicEvent(int state) {
            this.state = state;
        }
    }

    public static class OttoDongleNewRcPaired {
        public OttoDongleNewRcPaired(String ptr) {
            mac = ptr;
        }

        public String mac;//new mac addr
    }

    public static class OttoDongleInfoLoaded {
        public int source;

        public OttoDongleInfoLoaded(int src) {
            source = src;
        }
    }

    /**
     * Only republished on the UI thread; no field changes.
     */
    public void onRecordStatusChange(int state) {
        logd("record status:" + state);
        OttoUtils.postOnUiThread(new OttoDongleMicEvent(state));
    }

    /**
     * @param mode  low byte: packet version, second byte: data type
     * @param data  packet data
     * @param count len of data
     */
    public void onBleData(int mode, byte[] data, int count) {
        // Hands the buffer to the BLE callback thread and returns at once. The array is parsed
        // later, so the caller must not reuse it.
        bleCBHandler.post(() -> this.onBleDataImpl(mode, data, count));
    }

    /**
     * mode packs the type in its low byte and a sub-status in the second byte, so 0x0130 is type
     * 48 with status 1. Type 48 with status BLE_DATA_ADV is an advertisement, type 48 with any
     * other status a GATT frame addressed by dongle slot, and other types become a BleOtherPacket
     * event. Exceptions are logged, and runs over 5 ms are logged as errors.
     */
    private void onBleDataImpl(int mode, byte[] data, int count) {
        int type = mode & 0xFF;
        int status = mode >> 8 & 0xFF;

        long timeBegin = SystemClock.elapsedRealtime();
        try {
            if (48 == type) {
                if (status == BLE_DATA_ADV) {
                    Log.i(TAG, "onADVDat：" + byte2hex(data));

                    BleProtocolFactory.BleBroadcast bleBroadcast = new BleProtocolFactory.BleBroadcast(data);
                    BTDeviceState ds = deviceStateMap.get(bleBroadcast.mac);
                    if (ds == null) {
                        ds = createDeviceState(bleBroadcast.mac, bleBroadcast.deviceType);
                    }
                    ds.bleProvider = null;
                    Log.d(TAG, "on bleBrodcast deviceType = " + bleBroadcast.deviceType + ", mac = " + bleBroadcast.mac + ", broadcastType = " + bleBroadcast.broadcastType + ", protocol=" + ds.protocol);
                    if (ds.protocol != null) {
                        ds.protocol.onBleBroadcast(bleBroadcast);
                    }
                } else {
                    // GATT frame header: byte 0 is the slot and byte 1 the flags (bit 0 clear on
                    // the last SDP chunk, bits 1-3 the read/write mode, bits 5-6 the data type);
                    // bytes 2-3 hold the handle. The payload starts at byte 4.
                    int index = data[0];
                    boolean is_att_handle = ((data[1] & 0x01) == 0x01);
                    int rw_mode = ((data[1] & 0x0E) >> 1);
                    if (1 == ((data[1] & 0x10) >> 4)) {
                        //ignore
                    }
                    int data_type = ((data[1] & 0x60) >> 5);
                    int handle = data[2] << 8 | (data[3] & 0xFF);

                    Log.i(TAG + "-onBleData", "index:" + index + " is_att_handle:" + is_att_handle + " rw_mode:" + rw_mode + "data_type: " + data_type + "\nRaw:" + byte2hex(data));
                    BTDeviceState ds = deviceIndexMap.get(index);
                    if (ds == null) return;
                    data = Arrays.copyOfRange(data, 4, data.length);
                    // Data type 1 is an SDP listing that adds characteristics to the single
                    // unnamed service. It may arrive in several chunks.
                    if (1 == data_type) {
                        int offset = 0;
                        BleGattService bpInfo = ds.getOrCreateService(null, true);
                        Log.i(TAG + "-onBleData-SDP", byte2hex(data));
                        for (; offset < data.length; ) {
                            // Each record starts with two bytes: the top two bits give the UUID
                            // size (0 for 16-bit, 1 for 32-bit, 2 for 128-bit) and the other 14
                            // bits the handle. The record 40 25 12 34 56 78 is the UUID "12345678"
                            // at handle 0x0025, 6 bytes in all.
                            int propertyType = (data[offset] >> 6) & 0x3;
                            int atthandle = ((data[offset] & 0x3F) << 8 | (data[offset + 1] & 0xFF)) & 0xFFFF;
                            String attuuid = null;
                            if (0 == propertyType) {
                                if ((offset + 2) <= data.length)
                                    attuuid = String.format("%02X%02X", data[offset + 2], data[offset + 3]);
                                offset += 4;
                            } else if (1 == propertyType) {
                                if ((offset + 6) <= data.length)
                                    attuuid = byte2hex(Arrays.copyOfRange(data, offset + 2, offset + 6));
                                offset += 6;
                            } else if (2 == propertyType) {
                                if ((offset + 18) <= data.length)
                                    attuuid = Utils.convert2UUID(bytesReverse(Arrays.copyOfRange(data, offset + 2, offset + 18)), 0)
                                            .toString().toUpperCase(Locale.ROOT);
                                offset += 18;
                            } else {
                                Log.e(TAG, "SDP err data");
                                break;
                            }
                            Log.e(TAG, "SDP index " + offset + " type: " + propertyType + " atthandle " + atthandle + " attuuid " + attuuid);
                            if (attuuid != null) {
                                bpInfo.addCharacteristic(attuuid, atthandle);
                            }
                        }
                        // On the last chunk, the characteristics are sorted by handle, which
                        // getDescriptor needs to find a descriptor after its characteristic. The
                        // device is then marked ready.
                        if (!is_att_handle) {
                            Log.i(TAG + "-onBleData", "SDP over!!!");
                            Collections.sort(bpInfo.characteristics, (lhs, rhs) -> lhs.attHandle < rhs.attHandle ? -1 : (lhs.attHandle == rhs.attHandle ? 0 : 1));
                            for (BleGattService.BleGattCharacteristic c : bpInfo.characteristics) {
                                if (c != null) Log.i(TAG, "atthandle = " + c.attHandle + " uuid = " + c.uuid);
                            }
                            onBleCharacteristicReady(ds);
                        }
                    } else {
                        Log.v(TAG + "-onBleData", byte2hex(data));

                        // Other data types carry a value for the characteristic with this handle,
                        // passed on to the protocol handler.
                        BleGattService.BleGattCharacteristic c = ds.getCharacteristic(handle);
                        if (c != null) {
                            Log.v(TAG, "onGattData for mac " + ds.mac + ", uuid = " + c.uuid);
                            onBleCharacteristicData(c, data);
                        } else {
                            Log.d(TAG, "no matching gatt characteristic for handle " + handle + " in device " + ds.mac);
                        }
                    }
                }
            } else {
                // Any type other than 48 is handed whole to BleOtherPacket, and only a non-null
                // packet is posted.
                BleOtherPacket packet = BleOtherPacket.create(data, count);
                if (packet != null) OttoUtils.postOnUiThread(packet);
            }
        } catch (Exception e) {
            Log.w(TAG, "failed to parse bleData " + StringUtils.toHex(data, 0, count), e);
        } finally {
            long delta = SystemClock.elapsedRealtime() - timeBegin;
            Log.v(TAG, "onBleDataEnd delta = " + delta);
            if (delta > 5) {
                Log.e(TAG, "onBleDataERROR takes too much time! " + delta + "ms");
            }
        }
    }

    /**
     * Sets status 2, distinct from the 1 of a plain connection, then lets the protocol handler
     * start using the characteristics. No state event is posted here.
     */
    public void onBleCharacteristicReady(BTDeviceState ds) {
        ds.status = 2;
        if (ds.protocol != null) {
            ds.protocol.onGattReady();
        }
    }

    /**
     * Data goes to the protocol handler of the device that owns the characteristic's service;
     * without a handler it is dropped.
     */
    private void onBleCharacteristicData(BleGattService.BleGattCharacteristic c, byte[] data) {
        if (c.myService.device.protocol != null)
            c.myService.device.protocol.onGattCharacteristicData(c, data);
    }

    public boolean isRcConnected() {
        return rcStatus == 1;
    }

    /**
     * True only when the device has a mass-storage interface and tryToCloseUdev succeeded;
     * MSG_GET_DONGLEINFO then skips loading the info.
     */
    private synchronized boolean checkAndCloseUsbDev() {
        if (mdevice == null) return false;

        int interfaces = mdevice.getInterfaceCount();
        for (int i = 0; i < interfaces; i++) {
            UsbInterface inf = mdevice.getInterface(i);
            if (inf != null && inf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                logd("usb storage interface detected " + inf);
                boolean ret = tryToCloseUdev(false, 0);
                if (!ret) logd("close usb storage failed, ignored");
                return ret;
            }
        }
        return false;
    }

    /**
     * Parses the info text into a map and records dongleMac. lastRcMac is taken from rcmac only
     * while unset, and all-FF or all-zero MACs are treated as no remote.
     */
    public HashMap<String, String> getDeviceInfo(boolean autoCloseUdev) {
        String dongleinfo = getDeviceInfo(DEVICETYPE_DONGLE);
        if (dongleinfo == null) {
            loge("getDongleInfo fail");
            return null;
        }
        HashMap<String, String> donglemap = strToMap(dongleinfo);
        logd("BLE STATE: " + donglemap.get("BleState"));
        logd("UDEV STATE: " + donglemap.get("UDevState"));
        logd("UDEV OPEN COUNT: " + donglemap.get("UDevOpenCount"));
        dongleMac = donglemap.get("mac");

        if (lastRcMac == null) {
            lastRcMac = donglemap.get("rcmac");
            Log.i(TAG, "lastRcMac " + lastRcMac);
            if (lastRcMac != null && (lastRcMac.equalsIgnoreCase("FF:FF:FF:FF:FF:FF") || lastRcMac.equalsIgnoreCase("00:00:00:00:00:00"))) {
                lastRcMac = null;
            }
            Log.i(TAG, "lastRcMac " + lastRcMac);
            saveLastRcMac();
        }
        return donglemap;
    }

    /**
     * With autoCloseUdev and UDevState OPEN, the storage function is closed and nothing else is
     * read. Otherwise the sspid, serial number and user data are loaded, pairing saved before a
     * ROM upgrade is restored, and OttoDongleInfoLoaded(0) is posted. The info map is returned
     * either way; null means the dongle did not answer.
     */
    public HashMap<String, String> checkDongleStates(boolean autoCloseUdev) {
        HashMap<String, String> donglemap = getDeviceInfo(autoCloseUdev);
        if (donglemap != null) {
            String uuid = donglemap.get("rom_release_id");
            if (uuid != null) {
                authorized = setCommunicationMode(DEVICETYPE_DONGLE, "0123456789abcdef", 1);
                Log.d(TAG, "set Dongle CommunicationMode result = " + authorized);
            }
        }

        if (autoCloseUdev && donglemap != null && "OPEN".equals(donglemap.get("UDevState"))) {
            Log.i(TAG, "udev state open try close");
            tryToCloseUdev(true, 0);
        } else {
            //init sspid
            HashMap<String, String> map = strToMap(getHardWareInfo(DEVICETYPE_DONGLE));
            if (map != null) {
                dongleSspid = map.get("sspid");
            }
            map = strToMap(getUserData(DEVICETYPE_DONGLE, "usr2"));
            usr2Map = map;
            if (map != null) {
                dongleSn = map.get("sn");
            } else {
                dongleSn = null;
            }

            map = strToMap(getUserData(DEVICETYPE_DONGLE, "usr1"));
            usr1Map = map;
            Log.d(TAG, "dongle sspid = " + dongleSspid + ", sn=" + dongleSn);

            maybeRestoreRcPairData();

            OttoUtils.postOnUiThread(new OttoDongleInfoLoaded(0));
        }
        return donglemap;
    }

    /**
     * Asks the dongle to close its storage function, then probes alive up to three times, 5 ms
     * apart. A dongle that stops answering is treated as closed: the connection is closed and true
     * returned. If it keeps answering and retry is set, it reconnects once and tries again without
     * retry. Returns true at once if the device is already closed.
     */
    public boolean tryToCloseUdev(boolean retry, int count) {
        boolean ret = closeUdev();
        logd("close udev = " + ret);
        /* wait 3*5ms for alive() */
        boolean alive = true;
        for (int i = 0; i < 3; ++i) {
            if (initSuccess == false) {
                return true;
            }
            alive = alive();
            if (!alive) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logd("close udev alive = " + alive + ", retry=" + retry);
        if (alive == false) {
            closeUsbDevice();
            return true;
        }
        if (retry) {
            if (reconnectAndCheckStates(false /*autoCloseUdev*/)) {
                return tryToCloseUdev(false, count);
            }
            logd("close udev failed after retry");
        }
        return false;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns 1 when the name is already registered, 0 after creating and initialising a provider,
     * and -1 when BaseBleProvider.create returns null. Any name other than "nearlink" must be a
     * fully qualified class name.
     */
    public int addBleProvider(String s) {
        if (bleProviderMap.containsKey(s)) return 1;

        String fullName = null;

        switch (s) {
            case "nearlink":
                fullName = "com.melsadex.join.iot.usb_dongle.provider.NearlinkProvider";
                break;
            default:
                fullName = s;
        }

        Log.d(TAG, "addBleProvider clsName = " + s + ", fullName = " + fullName);

        BaseBleProvider p = BaseBleProvider.create(fullName);
        if (p != null) {
            p.init(this, bleProviderCallback);
            bleProviderMap.put(s, p);
            return 0;
        }
        Log.i(TAG, "addBleProvider failed " + fullName);

        return -1;
    }

    /**
     * Registers the provider on first use, then replaces its device list from JSON. Invalid JSON
     * returns -1.
     */
    public int setBleDeviceList(String s, String jsonDevList) {
        addBleProvider(s);
        BaseBleProvider bleProvider = bleProviderMap.get(s);
        if (bleProvider != null) {
            try {
                bleProvider.setRawList(new JSONArray(jsonDevList));
                return 0;
            } catch (JSONException e) {
                Log.w(TAG, e);
            }
        }
        return -1;
    }

    /**
     * Same as the JSON variant, but the list is handed to the provider as is.
     */
    public int setBleDeviceList(String s, List<Map<String, Object>> l) {
        addBleProvider(s);
        BaseBleProvider bleProvider = bleProviderMap.get(s);
        if (bleProvider != null) {
            bleProvider.setRawList(l);
            return 0;
        }
        return -1;
    }

    /**
     * Collects devices of one type from every provider. The first device seen for each MAC wins,
     * in the provider map's iteration order.
     */
    public List<BaseBleProvider.Device> getExtBleDevicesBy(int type) {
        List<BaseBleProvider.Device> l = new ArrayList<>();
        Set<String> macs = new HashSet<>();
        for (BaseBleProvider p : bleProviderMap.values()) {
            if (p.deviceList == null) continue;
            for (BaseBleProvider.Device device : p.deviceList) {
                if (device.type != type) continue;
                if (macs.contains(device.mac)) continue;

                l.add(device);
                macs.add(device.mac);
            }
        }
        return l;
    }

    /**
     * Commands for unknown MACs are dropped, except a JSON {"cmd":"connect"}, which starts a
     * connect through blePeriphCtrl. Known devices pass the raw string to their protocol handler.
     */
    public void onBleCmd(String mac, String cmd) {
        Log.d(TAG, "onBleCmd " + mac + ", " + cmd);

        BTDeviceState d = deviceStateMap.get(mac);
        if (d == null) {
            try {
                String gotCmd = new JSONObject(cmd).getString("cmd");
                if ("connect".equalsIgnoreCase(gotCmd)) {
                    // 需重新连接
                    blePeriphCtrl(true, mac);
                    return;
                }
            } catch (Exception e) {
                Log.d(TAG, "invalid cmd " + cmd, e);
            }

            Log.d(TAG, "onBleCmd invalid device mac " + mac);
            return;
        }

        if (d.protocol != null) d.protocol.onCmd(cmd);
    }

    /**
     * Called after each successful open; does nothing unless debugMicDataPath is set.
     */
    public void maybeSetMicDebugPath() {
        if (!TextUtils.isEmpty(debugMicDataPath)) {
            boolean r = startRecordMicData(
                    debugMicDataPath,
                    0x3200000);
            Log.d(TAG, "maybeSetMicDebugPath " + debugMicDataPath + ", ret = " + r);
        }
    }

    public boolean isOpened() {
        return initSuccess;
    }

    /**
     * -1 after more than four consecutive heartbeat failures. -2 while reconnects made after
     * failures have not yet been followed by a good heartbeat. 0 otherwise. -1 wins when both
     * apply.
     */
    public int getErrorState() {
        if (seqAliveError > 4) return -1;
        if (aliveErrorReconnectCount > 0) return -2;
        return 0;
    }

    /**
     * Type string of the open device; null after a close.
     */
    public String getUsbDeviceType() {
        return deviceType;
    }

    /**
     * Standard USB GET_DESCRIPTOR request for string descriptor 3 in US English (0x0409). A
     * failure with the 500 ms timeout is retried with 3 s.
     */
    public String getSN(UsbDeviceConnection con) {
        String serialNum = null;
        byte[] desc = new byte[255];
        // GET_DESCRIPTOR, string descriptor index 3, language id 0x0409
        int retlen = con.controlTransfer(0x80,
                6,
                0x0300 | 3,
                0x0409,
                desc, 255, 500);
        if (retlen < 0) {
            retlen = con.controlTransfer(0x80,
                    6,
                    0x0300 | 3,
                    0x0409,
                    desc, 255, 3000);
        }
        logd("getSN retlen=" + retlen + "  datalen=" + (desc[0] - 2));
        // Byte 0 of a string descriptor is its total length including the 2-byte header, so
        // desc[0] = 26 gives 24 bytes, 12 UTF-16LE characters.
        if (retlen > 0 && desc[0] > 2) {
            try {
                byte[] mdesc = new byte[desc[0] - 2];
                System.arraycopy(desc, 2, mdesc, 0, desc[0] - 2);
                serialNum = new String(mdesc, "UTF-16LE");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return serialNum;
    }

    /**
     * Reconnects only when an external version is set and the version just read differs; the new
     * value becomes extVer first. Always returns true.
     */
    public synchronized boolean checkProtoVerReconnect(String newProtoVer) {
        if (nativeInit) {
            String extVer = this.extVer;
            if (extVer != null && !extVer.equals(newProtoVer)) {
                Log.i(TAG, "checkProtoVer mismatch reconnect extVer "
                        + this.extVer + " ver " + newProtoVer);
                this.extVer = newProtoVer;
                reconnect();
            }
        }
        return true;
    }

    /**
     * External-device open. It closes any open device, initialises from url and version, derives
     * the protocol base from version, and starts the heartbeat and info load. Returns -100 without
     * the native library and -4 when init fails.
     */
    public synchronized int openSmitDevice(String url, String version) {
        if (!nativeInit) return -100;
        if (initSuccess) {
            closeUsbDevice();
        }
        logd("openSmitDevice url=" + url + ", version=" + version);
        rcStatus = 0;
        boolean ret = initDongleExt(url, version);
        logd("initDongleExt ret = " + ret);
        if (!ret) {
            return -4;
        }
        // extUrl is set before the messages are queued, so the guard in workCallback lets them
        // through even though mdevice is null.
        extUrl = url;
        extVer = version;
        dongleProtoBaseVer = getDongleProtoBaseVer(version);

        workHandler.removeCallbacksAndMessages(null);
        workHandler.sendEmptyMessage(MSG_ALIVE);
        workHandler.sendEmptyMessage(MSG_GET_DONGLEINFO);
        initSuccess = true;
        maybeSetMicDebugPath();
        logd("open device success.....");
        return 0;
    }

    /**
     * Unlike openSmitDevice, this does not derive dongleProtoBaseVer from version.
     */
    public synchronized int openBleDongle(String url, String version) {
        if (!nativeInit) return -100;
        if (initSuccess) {
            closeUsbDevice();
        }

        logd("openBleDongle url=" + url + ", version=" + version);
        rcStatus = 0;

        boolean ret = initDongleExt(url, version);
        logd("initDongleExt ret = " + ret);
        if (!ret) {
            return -4;
        }

        extUrl = url;
        extVer = version;
        // Only this path sets dongleType. The other open paths leave it as it is, and this path
        // queues only MSG_GET_DONGLEINFO.
        dongleType = 1;

        workHandler.removeCallbacksAndMessages(null);
        workHandler.sendEmptyMessage(MSG_GET_DONGLEINFO);
        initSuccess = true;
        maybeSetMicDebugPath();
        logd("open device success.....");
        return 0;
    }

    /**
     * Finds the device by ID (0 matches any), vendor and product (-1 matches any), then requires
     * USB permission. Returns -1 when not found, -10 without permission, -100 without the native
     * library, and otherwise initDevice's code.
     */
    public synchronized int openUsbDevice(int deviceid, int vid, int pid, int interfaceclass) {
        if (!nativeInit) return -100;
        if (initSuccess) {
            closeUsbDevice();
        }
        logd("openUsbDevice in did=" + deviceid + " vid=" + vid + " pid=" + pid + "interfaceclass=" + interfaceclass);
        mdevice = getUsbDevice(deviceid, vid, pid);
        if (mdevice == null) {
            return -1;
        } else if (!mUsbManager.hasPermission(mdevice)) {
            logd("openUsbDevice did=" + mdevice.getDeviceId() + ", has no permission");
            return -10;
        }

        // The heartbeat and info load start only when initDevice returns 0 with mdevice still set.
        // initDevice returns 0 after switching a storage-mode dongle too, and by then its close
        // has cleared mdevice.
        rcStatus = 0;

        int r = initDevice(interfaceclass);
        if (r == 0 && mdevice != null) {
            this.interfaceclass = interfaceclass;

            workHandler.removeCallbacksAndMessages(null);
            workHandler.sendEmptyMessage(MSG_ALIVE);
            workHandler.sendEmptyMessage(MSG_GET_DONGLEINFO);
            initSuccess = true;
            maybeSetMicDebugPath();
            logd("open device success.  initSuccess " + initSuccess);
        }
        return r;
    }

    /**
     * True only for an interface with both the vendor-specific class and subclass
     * USB_SUBCLASS_DVBGW.
     */
    public boolean isDvbGwDevice(UsbDevice dev) {
        if (dev != null) {
            for (int ii = 0; ii < dev.getInterfaceCount(); ii++) {
                UsbInterface uinterface = dev.getInterface(ii);
                Log.i(TAG, "InterfaceClass: " + uinterface.getInterfaceClass() + "." + uinterface.getInterfaceSubclass());
                if (uinterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC && uinterface.getInterfaceSubclass() == USB_SUBCLASS_DVBGW) {
                    logd("class : " + uinterface.getInterfaceClass() + " subclass: " + uinterface.getInterfaceSubclass() + "  protocol: " + uinterface.getInterfaceProtocol());
                    logd("found dvbgw interface:");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens a DVB gateway through its subclass-192 interface, taking its IN and OUT endpoint
     * addresses and the last three characters of the serial as the version. Init uses the fixed
     * version "u01" and no pipe endpoints, then attaches. Returns -1 for no interface or device,
     * -20 when already open, -2 when opening fails, -3 for a claim or serial failure, -4 for an
     * init failure, -5 for an attach failure.
     */
    public int openDvbGwDevice(UsbDevice usbdevice) {
        if (usbdevice != null) {
            int epin = -1;
            int epout = -1;
            UsbInterface dvbgwinterface = null;
            logd("interfaceCounts : " + usbdevice.getInterfaceCount());
            for (int ii = 0; ii < usbdevice.getInterfaceCount(); ii++) {
                UsbInterface uinterface = usbdevice.getInterface(ii);
                Log.i(TAG, "InterfaceClass: " + uinterface.getInterfaceClass() + "." + uinterface.getInterfaceSubclass());
                // Matches on the DVB gateway subclass alone, whereas isDvbGwDevice also requires the vendor-specific class.
                if (uinterface.getInterfaceSubclass() == USB_SUBCLASS_DVBGW) {
                    logd("class : " + uinterface.getInterfaceClass() + " subclass: " + uinterface.getInterfaceSubclass() + "  protocol: " + uinterface.getInterfaceProtocol());
                    logd("found usb interface:" + interfaceclass);
                    dvbgwinterface = uinterface;
                    break;
                }
            }
            if (dvbgwinterface == null) {
                logd("check not dvbgw device");
                return -1;
            }
            if (mConnection != null) {
                Log.e(TAG, "open dvbgw-device but connection already open");
                return -20;
            }

            mdevice = usbdevice;
            mConnection = mUsbManager.openDevice(usbdevice);
            if (mConnection == null) {
                logd("openDevice error");
                mdevice = null;
                return -2;
            }
            for (int k = 0; k < dvbgwinterface.getEndpointCount(); k++) {
                if (dvbgwinterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_IN) {
                    epin = dvbgwinterface.getEndpoint(k).getAddress();
                } else if (dvbgwinterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_OUT) {
                    epout = dvbgwinterface.getEndpoint(k).getAddress();
                }
            }

            String sn = null;
            if (Build.VERSION.SDK_INT >= 21) {
                sn = mdevice.getSerialNumber();
                if (sn == null) {
                    sn = getSN(mConnection);
                }
            } else {
                sn = getSN(mConnection);
            }
            if (sn != null) {
                logd("usb sn=" + sn);
                // A serial ending in "d31" yields the version "d31" and the base 0x30.
                String version = sn.substring(sn.length() - 3);
                dongleProtocolVersion = version;

                dongleProtoBaseVer = getDongleProtoBaseVer(version);

                boolean ret = mConnection.claimInterface(dvbgwinterface, true);
                if (!ret) {
                    logd("claimInterface error");
                    ep0HardReset();
                    closeUsbDevice();
                    return -3;
                }

                // 除非配置keep_mic_inf为true，否则占用mic接口
                if (!"true".equalsIgnoreCase(getConfig("keep_mic_inf"))) {
                    for (int i = 0; i < mdevice.getInterfaceCount(); i++) {
                        UsbInterface uinterface = mdevice.getInterface(i);
                        if (uinterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                            boolean claim = mConnection.claimInterface(uinterface, true);
                            logd("claimInterface mic ret=" + claim);
                            break;
                        }
                    }
                }

                // A descriptor above 0 is needed; otherwise the device is closed with -4.
                int fd = mConnection.getFileDescriptor();
                if (fd > 0) {
                    boolean initdongre = initDongle(fd, epin, epout, -1, -1, "u01");
                    if (initdongre) {
                        // dvbgw...  ignore 255
                        if (!attachedUsbDevice(mdevice.getDeviceId(), mdevice.getVendorId(), mdevice.getProductId(), fd)) {
                            closeUsbDevice();
                            Log.d(TAG, "failed to attache VGateE");
                            return -5;
                        }
                        Log.d(TAG, "openDvbGwDevice Ok.");
                        return 0;
                    }
                }
                logd("failed to initDongle");
                closeUsbDevice();
                return -4;
            }
            Log.e(TAG, "getSN failed!!!");
            closeUsbDevice();
            return -3;
        }
        return -1;
    }

    /**
     * DVB gateways go to openDvbGwDevice. Other devices are opened, the interface of the requested
     * class is found, and the serial's last three characters are checked with checkSupport. On
     * success the endpoints are collected, interfaces claimed, the device attached if needed and
     * native init run. Most failures close the device and return a negative code.
     */
    public synchronized int initDevice(int interfaceclass) {
        int epin = -1;
        int epout = -1;
        int eppipein = -1;
        int eppipeout = -1;
        UsbInterface usbinterface = null;
        if ((mdevice != null) && DongleUtils.isDvbGW(mdevice)) {
            deviceType = DongleUtils.getDeviceType(mdevice);
            logd("initDevice DvbGW");
            return openDvbGwDevice(mdevice);
        } else {
            mConnection = mUsbManager.openDevice(mdevice);
            if (mConnection == null) {
                logd("openDevice error");
                mdevice = null;
                return -2;
            }

            deviceType = DongleUtils.getDeviceType(mdevice);
            logd("usbDeviceType = " + deviceType);
            int tid = android.os.Process.myTid();
            Log.d(TAG, "Deviceinit-thread = " + Thread.currentThread() + ", tid = " + tid + ", priority = "
                    + android.os.Process.getThreadPriority(tid));

            if (interfaceclass >= 0) {
                logd("interfaceCounts : " + mdevice.getInterfaceCount());
                for (int ii = 0; ii < mdevice.getInterfaceCount(); ii++) {
                    UsbInterface uinterface = mdevice.getInterface(ii);
                    if (uinterface.getInterfaceClass() == interfaceclass) {
                        logd("class : " + uinterface.getInterfaceClass() + " subclass: " + uinterface.getInterfaceSubclass() + "  protocol: " + uinterface.getInterfaceProtocol());
                        usbinterface = uinterface;
                        logd("found usb interface:" + interfaceclass);
                        break;
                    }
                }
                String sn = null;
                if (Build.VERSION.SDK_INT >= 21) {
                    sn = mdevice.getSerialNumber();
                    if (sn == null) {
                        sn = getSN(mConnection);
                    }
                } else {
                    sn = getSN(mConnection);
                }
                if (sn != null) {
                    logd("usb sn=" + sn);
                    // An unsupported version closes the device and returns -5.
                    String version = sn.substring(sn.length() - 3);

                    boolean compatible = checkSupport(DEVICETYPE_DONGLE, version);
                    if (compatible) {
                        dongleProtocolVersion = version;
                        dongleProtoBaseVer = getDongleProtoBaseVer(version);

                        // Any version except "d01" that still exposes a mass-storage interface
                        // (class 8) is in storage mode. The interface is claimed, the dongle is
                        // told to leave that mode, and the connection is closed, returning 0 on
                        // success. openUsbDevice then starts nothing, because mdevice is null.
                        if (!"d01".equals(version)) {// 非d01
                            for (int i = 0; i < mdevice.getInterfaceCount(); i++) {
                                UsbInterface uinterface = mdevice.getInterface(i);
                                if (uinterface.getInterfaceClass() == 8) {
                                    boolean claim = mConnection.claimInterface(uinterface, true);
                                    logd("claimInterface massstorage ret=" + claim);
                                    claim = ep0SetUdevState(false);
                                    closeUsbDevice();
                                    return claim ? 0 : -3;
                                }
                            }
                        }

                        int fd = mConnection.getFileDescriptor();
                        if (usbinterface != null) {
                            // Devices that need attaching skip the soft reset here and get one
                            // after native init instead.
                            if ((mdevice != null) && DongleUtils.isDeviceNeedAttache(deviceType)) {
                                Log.i(TAG, "need Attach");
                            } else {
                                ep0SoftReset();
                            }

                            for (int k = 0; k < usbinterface.getEndpointCount(); k++) {
                                Log.d(TAG, "endpoint: " + usbinterface.getEndpoint(k).toString());
                                if (usbinterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_IN) {
                                    epin = usbinterface.getEndpoint(k).getAddress();
                                } else if (usbinterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_OUT) {
                                    epout = usbinterface.getEndpoint(k).getAddress();
                                }
                            }
                            // The first class-255 interface supplies the pipe endpoints; they stay
                            // -1 when there is none.
                            for (int i = 0; i < mdevice.getInterfaceCount(); i++) {
                                UsbInterface uinterface = mdevice.getInterface(i);
                                if (uinterface.getInterfaceClass() == 255) {
                                    logd("class : " + uinterface.getInterfaceClass() + " subclass: " + uinterface.getInterfaceSubclass() + "  protocol: " + uinterface.getInterfaceProtocol());
                                    logd("found usb pipe interface:255");
                                    for (int k = 0; k < uinterface.getEndpointCount(); k++) {
                                        if (uinterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_IN) {
                                            eppipein = uinterface.getEndpoint(k).getAddress();
                                        } else if (uinterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_OUT) {
                                            eppipeout = uinterface.getEndpoint(k).getAddress();
                                        }
                                    }
                                    break;
                                }
                            }

                            // 除非配置keep_mic_inf为true，否则占用mic接口
                            if (!"true".equalsIgnoreCase(getConfig("keep_mic_inf"))) {
                                for (int i = 0; i < mdevice.getInterfaceCount(); i++) {
                                    UsbInterface uinterface = mdevice.getInterface(i);
                                    if (uinterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                                        boolean claim = mConnection.claimInterface(uinterface, true);
                                        logd("claimInterface mic ret=" + claim);
                                        break;
                                    }
                                }
                            }

                            // Devices that need attaching attach before native init and get a soft
                            // reset after it. Others turn the mic off first and then initialise.
                            // Either way the mic is off once init succeeds, and
                            // reconnectOnProtocolError is enabled again.
                            boolean ret = mConnection.claimInterface(usbinterface, true);
                            if (!ret) {
                                logd("claimInterface error");
                                closeUsbDevice();
                                return -4;
                            }
                            if ((mdevice != null) && DongleUtils.isDeviceNeedAttache(deviceType)) {
                                boolean attached = attachedUsbDevice(mdevice.getDeviceId(), mdevice.getVendorId(), mdevice.getProductId(), mConnection.getFileDescriptor());
                                if (!attached) {
                                    closeUsbDevice();
                                    Log.d(TAG, "failed to attache VGateE");
                                    return -2;
                                }
                                boolean initdongre = initDongle(fd, epin, epout, eppipein, eppipeout, version);
                                if (!initdongre) {
                                    logd("failed to initDongle");
                                    closeUsbDevice();
                                    return -4;
                                }
                                ep0SoftReset();
                                setMicEnabled(false);

                            } else {
                                setMicEnabled(false);
                                boolean initdongre = initDongle(fd, epin, epout, eppipein, eppipeout, version);
                                if (!initdongre) {
                                    logd("failed to initDongle");
                                    closeUsbDevice();
                                    return -4;
                                }
                            }
                            reconnectOnProtocolError = true;

                            return 0;
                        } else {
                            // No interface of the requested class: a hard reset is sent and the
                            // method returns -3.
                            ep0HardReset();
                            closeUsbDevice();
                            return -3;
                        }
                    }
                    Log.w(TAG, "dongle rom version not supported " + version);
                    closeUsbDevice();
                    return -5;
                }
                Log.e(TAG, "getSN failed!!!");
                closeUsbDevice();
                return -3;
            }
            return -5;
        }
    }

    /**
     * Vendor request 0x11 with value 0xff08, sent only for protocol 0x30 and later. Returns the
     * transfer result, or -1 when nothing was sent.
     */
    public int ep0ResetBlePairLimit() {
        int ret = -1;
        UsbDeviceConnection mConnection = this.mConnection;
        if (mConnection != null && dongleProtoBaseVer >= 48) {
            ret = mConnection.controlTransfer(
                    0x43,
                    0x11, 0xff08, 0, null, 0, 500);
            logd("ep0ResetBlePairLimit ret=" + ret);
        }
        return ret;
    }

    /**
     * Version 1 dongles take request 0x11 with request type 0x21; later versions use 0x43. This
     * method sends value 0 and ep0HardReset sends value 1. Protocol 0 or -1 sends nothing.
     */
    public void ep0SoftReset() {
        UsbDeviceConnection mConnection = this.mConnection;
        if (mConnection != null) {
            if (dongleProtoBaseVer == 1) {
                int ret = mConnection.controlTransfer(
                        0x21,
                        0x11, 0, 0, null, 0, 500);
                logd("EP0 SoftReset d01 d02 ret=" + ret);
            } else if (dongleProtoBaseVer > 1) {
                int ret = mConnection.controlTransfer(
                        0x43,
                        0x11, 0, 0, null, 0, 500);
                logd("EP0 SoftReset " + dongleProtocolVersion + " ret=" + ret);
            } else {
                logd("EP0 SoftReset do nothing");
            }
        }
    }

    public void ep0HardReset() {
        UsbDeviceConnection mConnection = this.mConnection;
        if (mConnection != null) {
            if (dongleProtoBaseVer == 1) {
                int ret = mConnection.controlTransfer(
                        0x21,
                        0x11, 1, 0, null, 0, 500);
                logd("EP0 HardReset d01 d02 ret=" + ret);
            } else if (dongleProtoBaseVer > 1) {
                int ret = mConnection.controlTransfer(
                        0x43,
                        0x11, 1, 0, null, 0, 500);
                logd("EP0 HardReset " + dongleProtocolVersion + " ret=" + ret);
            } else {
                logd("EP0 HardReset do nothing");
            }
        }
    }

    public void ep0UsbAuthorization() {
        UsbDeviceConnection mConnection = this.mConnection;
        if (mConnection != null) {
            int ret = mConnection.controlTransfer(
                    0x43,
                    0x11, 6, 0, null, 0, 500);
            logd("EP0 UsbAuthorization ret = " + ret);
        }
    }

    /**
     * Request 0x11 with value 2. For version 1 the on flag goes in wIndex; for later versions it
     * is bit 0x100 of the value, so 0x102 means on and 0x002 off. Protocol 0 or -1 sends nothing.
     */
    public void setMicEnabled(boolean enable) {
        UsbDeviceConnection mConnection = this.mConnection;
        if (mConnection != null) {
            if (dongleProtoBaseVer == 1) {
                int ret = mConnection.controlTransfer(
                        0x21,
                        0x11, 2, enable ? 1 : 0, null, 0, 500);
                logd("EP0 setMicEnabled d01 d02 on=" + enable + ", ret=" + ret);
            } else if (dongleProtoBaseVer > 1) {
                int ret = mConnection.controlTransfer(
                        0x43,
                        0x11, 2 | (enable ? 0x100 : 0), 0, null, 0, 500);
                logd("EP0 setMicEnabled " + dongleProtocolVersion + " ret=" + ret);
            } else {
                logd("EP0 setMicEnabled do nothing");
            }
        }
    }

    /**
     * Same scheme as setMicEnabled, with value 3.
     */
    public void setDongleLogReport(boolean on){
        if(mConnection != null) {
            int ret = 0;
            if (dongleProtoBaseVer == 1) {
                ret = mConnection.controlTransfer(0x21, 0x11, 3, on ? 1 : 0, null, 0, 500);
                logd("EP0 setDongleLogReport d01 d02 on=" + on + "" + ret);
            } else if(dongleProtoBaseVer > 1){
                ret = mConnection.controlTransfer(0x43, 0x11, 3 | (on ? 256 : 0), 0, null, 0, 500);
                logd("EP0 setDongleLogReport "+dongleProtocolVersion + "" + ret);
            }else{
                logd("EP0 setDongleLogReport do nothing");
            }
        }
    }

    /**
     * Value 4, with bit 0x100 for on, so off sends 0x004; protocol 1 sends nothing. initDevice
     * calls it with false to take a dongle out of storage mode. True only when the transfer
     * returns 0, the length of a successful request with no data stage.
     */
    public boolean ep0SetUdevState(boolean on){
        int ret = -1;
        if(mConnection != null) {
            if( "".equals(dongleProtocolVersion)  ) {
                ret = mConnection.controlTransfer(0x21, 0x11, 4 | ((on) ? 256 : 0), 0, null, 0, 500);
                logd("EP0 SetUdevState d02 on=" + on + "" + ret);
            } else {
                if(dongleProtoBaseVer > 1) {
                    ret = mConnection.controlTransfer(0x43, 0x11, 4 | (on ? 256 : 0), 0, null, 0, 500);
                    logd("EP0 SetUdevState " + dongleProtocolVersion + "" + on + "" + ret);
                }else{
                    logd("EP0 SetUdevState do nothing");
                }
            }
        }
        return ret == 0;
    }

    /**
     * Protocol 0x30 and later only: value 7, with bit 0x400 to enable.
     */
    public boolean ep0EnableHidReport(boolean en){

        int ret = -1;
        if(dongleProtoBaseVer >= 0x30) {
            ret = mConnection.controlTransfer(0x43, 0x11, 7 | (en ? 0x00000400 : 0), 0, null, 0, 500);
            logd("EP0 EnableHidReport " + dongleProtocolVersion + "" + en + "" + ret);
        }
        return ret == 0;
    }

    /**
     * Always uses request type 0x21 with the flag in wIndex, whatever the protocol.
     */
    public void setDongleLogUpload(boolean on){
    	if(mConnection != null) {
    		int ret = mConnection.controlTransfer(0x21, 0x11, 3, on ? 1 : 0, null, 0, 500);
    		logd("setDongleLogUpload on="+on+""+ret);
    	}
    }

    /**
     * Mode 1 sends 0x107; any other mode sends 0x007.
     */
    public void ep0setDeviceMod(int mod) {
    	if(mConnection != null) {
    		int ret = mConnection.controlTransfer(0x43, 0x11, mod == 1 ? 7 | 256 : 7, 0, null, 0, 500);
    		Log.d(TAG, ""+mod+ "" + ret);
    	}
    }

    /**
     * Any descriptor other than -1 makes isBusy true, blocking most commands until it is reset to
     * -1 or the device closes.
     */
    public void setAudioRecordFD(ParcelFileDescriptor pfd){
        if(pfd == null){
            audioOutputFd = -1;
        }else {
            audioOutputFd = pfd.getFd();
        }
    }

    public void setAudioRecordFD(int fd){
        audioOutputFd = fd;
    }

	/**
	 * External devices: the original USB device must still be attached, the native side is
	 * deinitialised, and openSmitDevice repeats the open. USB devices: detach if needed,
	 * deinitialise, close the connection, and run initDevice again with the saved interface class.
	 * Returns 0 on success.
	 */
	private synchronized int reconnect(){
		if(extVer != null && extUrl != null){
			SmitDeviceUtils sdu = SmitDeviceUtils.getInstance(context);
			if(sdu.mDevice == null)
				return -1;
			UsbDevice device = getUsbDevice(sdu.mDevice.getDeviceId(),
					sdu.mDevice.getVendorId(),
					sdu.mDevice.getProductId());
			if(device == null) {
				Log.d(TAG, "reconnect, usb device gone, close smit device");
				sdu.closeDevice();
				return -1;
			}
			deinitDongle();
			return openSmitDevice(extUrl, extVer);
		}
		// The USB path does not queue heartbeat or info messages itself.
		logd("reconnect device = " + mdevice + ", interface class = " + interfaceclass);
		if(mdevice == null)
			return -1;
        if(mConnection != null && DongleUtils.isDeviceNeedAttache(deviceType)) {
            detachedUsbDevice(mdevice.getDeviceId(),
                    mdevice.getVendorId(),
                    mdevice.getProductId(),
                    mConnection.getFileDescriptor());
        }
		deinitDongle();
		if(mConnection != null){
			mConnection.close();
			mConnection = null;
		}
		try {
			return initDevice(interfaceclass);
		}catch (Exception e){
			Log.w(TAG, "reconnect init exception ", e);
			return -1;
		}
	}



	/**
	 * Public entry for closing. The flag stops a second close started on the worker thread, for
	 * example from a queued task, while a close is running. Calls from other threads wait on the
	 * synchronized implementation instead.
	 */
	public void closeUsbDevice() {
		if(isClosingUsbDevice && Thread.currentThread() == workThread){
			Log.d(TAG, "closeUsbDevice is running ignore workThread close op");
            return;
		}
		isClosingUsbDevice = true;
		closeUsbDeviceImpl();
		isClosingUsbDevice = false;
	}

	/**
	 * Two parts. If the device is open, pending worker and BLE-callback work and queued connect
	 * ops are dropped, the device is detached when needed, and the native side is deinitialised on
	 * the worker; a caller on another thread waits up to 3 s for that. Then every session field is
	 * reset, including device states and statistics, and OttoDongleConnectState is posted if a
	 * connection or external URL was closed.
	 */
	private synchronized void closeUsbDeviceImpl() {
		logd("closeUsbDevice mConnection = " + mConnection +
				", initSuccess=" + initSuccess +
				", deviceType = " + deviceType);
		boolean postStateUpdate = false;
		final Object mutex = new Object();
		if(initSuccess) {
			bleCBHandler.removeCallbacksAndMessages(null);
			workHandler.removeCallbacksAndMessages(null);
			connectOpQueue.clear();
			if (mConnection != null && mdevice != null && DongleUtils.isDeviceNeedAttache(deviceType)) {
				Log.d(TAG, "detachedUsbDevice start");
				detachedUsbDevice(mdevice.getDeviceId(),
						mdevice.getVendorId(),
						mdevice.getProductId(),
						mConnection.getFileDescriptor());
				Log.d(TAG, "detachedUsbDevice over");
			}
			Log.d(TAG, "currentThread = "+Thread.currentThread());
			// Native deinit always runs on the worker thread. From the worker it runs inline,
			// because a posted task could not start until this one returned and the wait would
			// last the full 3 s.
			if(Thread.currentThread() == workThread) {
				boolean result = deinitDongle();
				Log.d(TAG, "deinitDongle sync result = " + result);
			}else{
				workHandler.post(new Runnable() {
					@Override
					public void run() {
						boolean result = deinitDongle();
						Log.d(TAG, "deinitDongle result = " + result);
						synchronized (mutex){
							mutex.notifyAll();
						}
					}
				});
				synchronized (mutex){
					try {
						Log.d(TAG, "wait for deinitDongle");
						mutex.wait(3000);
						Log.d(TAG, "deinitDongle done");
					}catch (Exception e){};
				}
			}
		}

		if(mConnection != null){
			postStateUpdate = true;
			mConnection.close();
			mConnection = null;
		}
		if(extUrl != null)
			postStateUpdate = true;
		extUrl = null;
		extVer = null;
		dongleProtoBaseVer = 0;
		initSuccess = false;
		mdevice = null;
		deviceType = null;
		lastRcMac = null;
		rcTodoFailed = false;
		rcStatus = 0;
		rcSspid = null;
		deviceStateMap.clear();
		rcSetSleepTimeout = 0;
        seqAliveError = 0;
        aliveErrorReconnectCount = 0;
        audioOutputFd = -1;
        
        isAutoTestMode = false;
        usr2Map = null;
        dongleUploadData = null;
        dvbgwCaInfo = null;
        dongleType = 0;
        bleTotalConnectCount = 0;
        bleSuccessConnectCount = 0;
        bleMaxConnectTime = 0;
        bleMinConnectTime = 0;
        bleTotalConnectTime = 0;
        isUpgradingPartition = false;
        
        workHandler.removeCallbacksAndMessages(null);
        
        if(postStateUpdate)
			OttoUtils.postOnUiThread(new OttoDongleConnectState());
		Log.d(TAG, "closeUsbDevice end");
	}


	/**
	 * quitSafely, on API 18 and later, lets messages already due finish first; older versions quit
	 * at once.
	 */
	public  static boolean tryQuitSafely(HandlerThread thread) {
		if (Build.VERSION.SDK_INT >= 18)
			return thread.quitSafely();
		else
			return thread.quit();
	}
	
	/**
	 * Returns the first attached device whose DongleUtils type is in the list, in UsbManager's map
	 * order.
	 */
	public UsbDevice findUsbDevice(String... type){
		logd("findUsbDevice type="+Arrays.toString(type));
		if(type == null)
			return null;
		HashMap<String, UsbDevice> map = mUsbManager.getDeviceList();
		if(map == null) 
			return null;
		
		Iterator<UsbDevice> devs = map.values().iterator();
		List<String> tl = Arrays.asList(type);
		while (devs.hasNext()){
			UsbDevice dev = devs.next();
			String t = DongleUtils.getDeviceType(dev);
			if(t != null && tl.contains(t)){
				return dev;
			}
		}
		return null;
	}

	/**
	 * deviceid 0 matches any ID and pid -1 any product; the vendor ID must always match. Returns
	 * the first match in UsbManager's map order.
	 */
	public UsbDevice getUsbDevice(int deviceid, int vid, int pid){
		logd("getUsbDevice in did="+deviceid + ""+vid+" pid="+pid);
		HashMap<String, UsbDevice> map = mUsbManager.getDeviceList();
		if(map == null)
			return null;
		Iterator<UsbDevice> devs = map.values().iterator();
		while (devs.hasNext()){
			UsbDevice dev = devs.next();
			if((deviceid == 0 || dev.getDeviceId() == deviceid) && dev.getVendorId() == vid &&
					(pid == -1 || dev.getProductId() == pid)){
				logd("getUsbDevice find device " + dev);
				return dev;
			}
		}
		logd("can not find device for did="+deviceid + ""+vid+" pid="+pid);
		return null;
	}

	/**
	 * Protocol 0x30 gets a 4-byte report: report ID, modifier, then the 16-bit code low byte
	 * first. Report 1 with SHIFT_L and code 0x0004 gives 01 02 04 00. Other protocols get an empty
	 * report.
	 */
	public void sendHid(final int reportid, final int modifyCode, final int hidCode){
		if(isOpened() && !isBusy()){
			workHandler.post(new Runnable() {
				@Override
				public void run() {
                    if(dongleProtoBaseVer == 0x30) {
                        sendHid(new byte[]{
                                (byte) (reportid & 0xff),
                                (byte) (modifyCode & 0xff),
                                (byte) (hidCode & 0xff),
                                (byte) ((hidCode >> 8) & 0xff)});
                    }else{
                        sendHid(new byte[]{});
                    }
				}
			});
		}
	}
        

	/**
	 * true means queued; the native result is only logged.
	 */
	public boolean setMicRecordState(final boolean on){
		if(isOpened() && !isBusy()){
			workHandler.post(new Runnable() {
				@Override
				public void run() {
					boolean result = enableAudioRecord(on);
					logd("setMicRecordState enableAudioRecord on="+ on + ", result="+result );
				}
			});
			return true;
		}else{
			logd("setMicRecordState invalid state, on = " + on);
			return false;
		}
	}


    public boolean setRcMicEnabled(final boolean on) {
        return setRcMicEnabled(on, 0);
    }
    /**
     * 设置遥控器Mic是否开
     */
    public boolean setRcMicEnabled(final boolean on, int delay){
        // With a remote online, the mic is set after delay ms (2 to turn on, 0 to turn off), and
        // lastRcMicState follows only on success. With the dongle open but no remote, the request
        // is stored for onRCStatusChange to replay, and turning on also wakes the remote. Those
        // paths return false.
        if(isOpened() && !isBusy() && rcStatus != 0){
            workHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int sample = on ? 2 : 0;
                    boolean result = enableMic(sample);
                    if(result)
                        lastRcMicState = on;
                    logd("setRcMicEnabled enableAudioRecord on="+ on + ", result="+result );
                }
            }, delay);
            return true;
        }else{
            if(isOpened() && rcStatus == 0){
                lastRcMicState = on;
                if(on){
                    logd("");
                    setWakeRC(true);
                }
            }

            logd("setRcMicEnabled failed isOpended = "+isOpened()+", rcStatus = "+rcStatus);
            return false;
        }
    }

    /**
     * 发红外码
     */
    public void sendIR(final String code){
        // Queued only when open and not busy; otherwise the code is dropped without notice.
        if(isOpened() && !isBusy()){
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendIrCode(code);
                }
            });
        }
    }


    /**
     * -1 is ignored. Any other value is remembered first, so MSG_SET_APP_STATUS and the end of an
     * upgrade can resend it. A failed native call retries in 3 s. For status 0 the caller blocks
     * up to 100 ms waiting for the worker to finish the call.
     */
    public void setAppStatus(final int status) {
        if(status == -1) return;
        logd("setAppStatus from " + appStatus +""+status);
        appStatus = status;
        if(isOpened() && !isBusy()){
            workHandler.removeMessages(MSG_SET_APP_STATUS);
            final Object mutex = new Object();
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean result = setAPPStatus(new byte[]{});
                    synchronized (mutex) {
                        mutex.notifyAll();
                    }
                    logd("setAppStatus "+ status +", result=" + result);
                    if(!result){
                    	 Log.d(TAG, "try to reset appStatus");
                    	 workHandler.sendEmptyMessageDelayed(MSG_SET_APP_STATUS, 3000);
                    }
                }
            });
            if(status == 0) { // reset app status to 0 must be sync
    			logd("sync set appStatus 0 start");
            	synchronized (mutex){
					try {
						mutex.wait(100);
					}catch (Exception e){}
				}
			logd("sync set appStatus 0 end");
            }
        }else{
            logd("setAppStatus skipped isOpen = " + isOpened() + ", busy = " + isBusy());
        }
    }


	/**
	 * One upgrade image. deviceType 1 targets the dongle and 2 the remote; other values are
	 * rejected. filePath may name a directory, resolved in doPartitionUpgrade. partfmt receives
	 * bytes 8-15 of a partition image.
	 */
	public static class ImageInfo {
		public String partitionName;
		public String partitionVersion;
		public String datatype;
		public String filePath;
		public String signFilePath; //only for rom sign file
        public boolean isRom = false;
		public String release_id;
		public String baseline_version;
		public String pack_id;
		public int deviceType;
		public byte[] partfmt;
	}

	/**
	 * Besides -1 and 1, the upgrade code reports 0 with a percentage after each image and -2 while
	 * waiting or retrying. Calls come from the worker thread.
	 */
	public interface UpgradeStateListener{

		/**
		 * 更新通知
		 * @param state -1失败 1成功
		 * @param percent 进度
		 */
		void onStateUpdate(int state, int percent, String tag);
	}


	/**
	 * Sets isUpgradingPartition before queuing, so isBusy blocks other commands at once. The flag
	 * clears, and the app status is resent, when the worker finishes, whatever the outcome.
	 */
	public boolean upgradePartitions(final List<ImageInfo> partitions, final UpgradeStateListener listener){
		if(isOpened() && !isBusy() && partitions != null && !partitions.isEmpty()) {
			isUpgradingPartition = true;
			logd("upgrade partition post start");
			workHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						doPartitionUpgrade(partitions, listener);
					} catch (Exception e) {
						Log.w(TAG, e);
                        if(listener != null)
						    listener.onStateUpdate(-1, 0, e.getLocalizedMessage());
					}finally {
						isUpgradingPartition = false;
						setAppStatus(appStatus);
					}
				}
			});
			return true;
		}
		return false;
	}

    /**
     * True only while the remote is connected and its mic was last turned on.
     */
    public boolean isRecording(){
        return rcStatus == 1 && lastRcMicState;
    }


	/**
	 * The three conditions that block most commands: an upgrade, autotest mode and audio
	 * recording.
	 */
	public boolean isBusy(){
		return isUpgradingPartition || isAutoTestMode || audioOutputFd != -1;
	}

    /**
     * Like isBusy but ignores autotest mode, so dongleOperatePassNoResp can still send test
     * frames.
     */
    public boolean isNoTestBusy(){
        return isUpgradingPartition || audioOutputFd != -1;
    }

    /**
     * 升级dvbgw
     */
    private void doDvbgwPartitionsUpgrade(List<ImageInfo> partitions, UpgradeStateListener listener){
        // Writes each non-ROM image in list order, stopping at the first failure, then records the
        // versions, then writes at most one ROM image with its signature Base64-encoded. A second
        // ROM entry fails the upgrade. Success is reported only when the last step returned 0.
        int ret = -1;
        logd("doDvbgwPartitionsUpgrade in");
        if(partitions == null || partitions.isEmpty()){
            if(listener != null)
                listener.onStateUpdate(-1, 0, "Rom not found!");
            return;
        }
        ImageInfo romInfo = null;
        int partnum =0;
        try {
            {   logd("partitions.size  "+partitions.size());   
                for (int i = 0; i < partitions.size(); i++) {
                    ImageInfo info = partitions.get(i);
                    logd("image  "+info.partitionName +" isrom "+info.isRom );
                    if (!info.isRom) {
                        partnum++;
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        IOUtils.streamCopy(new FileInputStream(info.filePath), bao);
                        byte[] data = bao.toByteArray();
                        logd("upgrade partition deviceType=" + info.deviceType + ", name=" + info.partitionName + ""
                                + info.partitionVersion + ", file=" + info.filePath + ", len=" + data.length);
                        info.partfmt = new byte[8];
                        // Bytes 8-15 of the image are kept as its format field.
                        System.arraycopy(data, 8, info.partfmt, 0, 8);
                        ret = upgradePartition(info.deviceType, info.partitionName, data, data.length, null);
                        if(ret != 0) {
                            if(listener != null)
                                listener.onStateUpdate(-1, 0, "");
                            return;
                        }
                        else 
                            Log.i(TAG, "upgrade partition result = " + ret);
                    } else {
                        if(romInfo != null){
                            if(listener != null)
                                listener.onStateUpdate(-1, 0, "");
                            return;
                        }
                        romInfo = partitions.get(i);
                    }
                }
            }
           
            //set upgrade versions
            if(partnum > 0 && !setUpgradeVerison(partitions.get(0).deviceType, partitions)) {
                // Versions are recorded only when at least one partition image was written; the
                // call uses the first entry's deviceType.
                if(listener != null)
                    listener.onStateUpdate(-1, 0, "更新版本号失败");
                return;
            }

            //upgrade rom
            if(romInfo != null) {

                String signatrue = null;
                if (romInfo.signFilePath != null) {
                    ByteArrayOutputStream baosig = new ByteArrayOutputStream();
                    IOUtils.streamCopy(new FileInputStream(romInfo.signFilePath), baosig);
                    signatrue = Base64.encodeToString(baosig.toByteArray(), Base64.NO_WRAP);
                }
                ret = upgradeRomImage(DEVICETYPE_DONGLE, romInfo.filePath, romInfo.partitionVersion, signatrue);
                if(ret != 0) {
                    if(listener != null)
                        listener.onStateUpdate(-1, 0, "");
                    return;
                }
            }
            
            if (listener != null && ret == 0){
            	listener.onStateUpdate(1, 0, null);
            }
            
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void doPartitionUpgrade(List<ImageInfo> partList, UpgradeStateListener listener) throws Exception {
        // Runs on the worker. The first image's deviceType chooses between the remote path and the
        // dongle path, and DVB gateways go to doDvbgwPartitionsUpgrade. Results arrive through
        // listener: 0 with a percentage after each image, -1 on failure, -2 while waiting, and 1
        // at the end.
        boolean needReset = false;
        int count = partList.size(), result = -1, pos = 0;
        long oldSet = System.currentTimeMillis();
        if (isIOTRemote() && partList.get(0).deviceType == DEVICETYPE_RC) {
            logd("upgrade partition for IOT, sleep 3 seconds");
            Thread.sleep(3000);
        }
        if (partList.get(0).deviceType == DEVICETYPE_RC && rcStatus == 0) {
            logd("upgrade partiton rc not connect, skip");
            if (listener != null) {
                listener.onStateUpdate(-1, 0, "RC 未连接");
            }
            return;
        }

        if (partList.get(0).deviceType != DEVICETYPE_RC) {
            if (mdevice != null && DongleUtils.isDvbGW(mdevice)) {
                doDvbgwPartitionsUpgrade(partList, listener);
                return;
            }

            // The upgrade flag is set with up to three tries, reconnecting between them. If a
            // reconnect fails, the loop stops and the upgrade continues.
            for (int i = 0; i < 3; i++) {
                if (!setUpgradeStatus(partList.get(0).deviceType, 1)) {
                    if (i >= 2) {
                        if (listener != null) {
                            listener.onStateUpdate(-1, 0, "Failed to upgrade setUpgradeStatus start return false");
                        }
                        return;
                    }
                    logd("failed to setUpgradeStatus start on trial "+(i+1));
                    if (!reconnectAndCheckStates(autoCloseUdev)) {
                        break;
                    }
                } else {
                    break;
                }
                Thread.sleep(100);
            }

            for (int i = 0; i < count; i++) {
                ImageInfo info = partList.get(i);
                // Only device types 1 and 2 are accepted; any other value ends the upgrade with
                // "invalid params".
                if (info.deviceType < 1 || info.deviceType > 2) {
                    logd("invalid partition "+info.partitionName+", deviceType="+info.deviceType+", "+info.filePath);
                    if (listener != null) {
                        listener.onStateUpdate(-1, 0, "invalid params");
                    }
                    return;
                }
                logd("upgrade partition deviceType="+info.deviceType + ", name="+info.partitionName+", ver="+info.partitionVersion+", file="+info.filePath);
                // Before a ROM image the remote pairing is saved, so maybeRestoreRcPairData can
                // write it back when the dongle returns with the same sspid.
                if (info.isRom) {
                    saveRcPairData();
                }
                File f = new File(info.filePath);
                // A directory must hold exactly one file, or, for a ROM, the file rom.bin and
                // optionally rom_sign.bin.
                if (f.isDirectory()) {
                    // pick the image file from this dir
                    boolean fileValid = false;
                    File[] children = f.listFiles(File::isFile);
                    int fileCnt = children != null?children.length:0;
                    logd("is dir fileCnt "+fileCnt);
                    if (fileCnt == 1) {
                        info.filePath = children[0].getAbsolutePath();
                        fileValid = true;
                    } else if (fileCnt > 1 && info.isRom) {
                        File imgFile = new File(f, "rom.bin");
                        File signFile = new File(f, "rom_sign.bin");
                        if (signFile.exists()) { info.signFilePath = signFile.getAbsolutePath(); }
                        if (imgFile.exists()) {
                            fileValid = true;
                            info.filePath = imgFile.getAbsolutePath();
                        }
                        logd("file exists romFile "+imgFile.exists()+" signFile "+signFile.exists());
                    }
                    if (!fileValid) {
                        if (listener != null) {
                            listener.onStateUpdate(-1, 0, "invalid upgrade files");
                        }
                        return;
                    }
                }
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                IOUtils.streamCopy(new FileInputStream(info.filePath), bao);
                byte[] data = bao.toByteArray();

                // Up to three tries, with result 32 counted as success like 0. A failed dongle
                // image reconnects before the next try, and the tries stop if that reconnect
                // fails. Other device types retry after 100 ms.
                for (int j = 0; j < 3; j++) {
                    if (info.isRom) {
                        if (info.signFilePath != null) {
                            ByteArrayOutputStream baoSign = new ByteArrayOutputStream();
                            IOUtils.streamCopy(new FileInputStream(info.signFilePath), baoSign);
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            byte[] digest = md.digest(data);
                            checkRsaMd5Signature(digest, baoSign.toByteArray());
                        }
                        result = upgradeRom(info.deviceType, data, data.length, info.partitionVersion);
                    } else {
                        result = upgradePartition(info.deviceType, info.partitionName, data, data.length, info.partitionVersion);
                    }
                    if (result == 0 || result == 32)
                        break;
                    logd("failed to upgrade on trial "+(j+1));
                    // only reconnect for the dongle
                    if (info.deviceType != DEVICETYPE_DONGLE || reconnectAndCheckStates(autoCloseUdev)) {
                        Thread.sleep(100);
                    } else {
                        break;
                    }
                }

                Log.i(TAG,"extVer "+extVer);
                if (result == 0 || result == 32) {
                    // A successful dongle image requires a reset at the end, unless the external
                    // version is "d14".
                    if (info.deviceType == DEVICETYPE_DONGLE) {
                        Log.i(TAG,"devType "+info.deviceType+"result "+result);
                        if (extVer != null && extVer.equals("d14")) {
                            Log.i(TAG,"d14 need not reboot");
                        } else {
                            needReset = true;
                        }
                    }
                }

                logd("upgrade partition result = "+result+", needReset="+needReset);
                if (result != 0 && result != 32) {
                    Log.w(TAG, "failed to upgrade partition deviceType="+info.deviceType+", name="+(info.isRom?"ROM":info.partitionName)+", file="+info.filePath);
                    if (listener != null) {
                        listener.onStateUpdate(-1, 0, "Failed to upgrade "+info.filePath);
                    }
                    return;
                } else {
                    pos += 1;
                    if (listener != null) {
                        // Progress is pos * 100 / count in integer arithmetic, so two of three
                        // images gives 66.
                        listener.onStateUpdate(0, (pos * 100/count), null);
                    }
                }
            }

            // The flag is cleared with up to three tries. An external device then re-reads its
            // version, so a changed protocol triggers a reconnect.
            for (int i = 0; i < 3; i++) {
                if (!setUpgradeStatus(partList.get(0).deviceType, 0)) {
                    if (i >= 2) {
                        if (listener != null) {
                            listener.onStateUpdate(-1, 0, "Failed to upgrade setUpgradeStatus stop return false");
                        }
                        return;
                    }
                    logd("failed to setUpgradeStatus stop on trial "+(i+1));
                } else {
                    break;
                }
                Thread.sleep(100);
            }
            if (this.extVer != null) {
                workHandler.sendEmptyMessageDelayed(MSG_GET_DONGLE_AUX_VER, 0);
            }
        } else {
            // Remote path: rcUpgradeStatus gets 0x100 plus the online state. Whole passes repeat
            // until one returns 0 or 32. Dongle status 88, or a high byte cleared by a report for
            // another remote, aborts.
            rcUpgradeStatus = (rcStatus | 0x100);
            int reconn = 0;
            while (result != 0 && 32 != result) {
                Log.i(TAG, "upgrade looping rcstatus "+ rcStatus + " "+ rcUpgradeStatus);
                pos = 0;
                if (listener != null) {
                    listener.onStateUpdate(0, pos, null);
                }
                if (88 == dongleStatus || ((rcUpgradeStatus & 0xFF00) == 0)) {
                    Log.i(TAG, "upgrade partition failed dongleStatus "+ dongleStatus + " rcUpgradeStatus "+ rcUpgradeStatus);
                    dongleStatus = 0;
                    rcStatus = (rcUpgradeStatus &= 0x0F);
                    if (listener != null) {
                        listener.onStateUpdate(-1, -1, "升级异常");
                    }
                    Log.i(TAG, "rcUpgradeStatus..."+ rcUpgradeStatus + " rcStatus" + rcStatus);
                    return;
                }
                // While the remote is offline, the loop wakes it every 15 s and waits
                // RETRY_DELAY_MS. The ninth wait without the remote coming back ends the upgrade.
                if ((rcUpgradeStatus & 0x0F) == 0) {
                    Log.i(TAG, "Rc upgrade but rc not online! "+ rcUpgradeStatus);
                    if (listener != null) {
                        listener.onStateUpdate(-2, 0, "RC 未连接,等待上线");
                    }
                    long newSet = System.currentTimeMillis();
                    if ((newSet - oldSet) > 15000) {
                        if (setOrder(true)) {
                            oldSet = newSet;
                        }
                    }
                    alive();
                    Thread.sleep(RETRY_DELAY_MS);
                    if (reconn > 7) {
                        rcStatus = (rcUpgradeStatus &= 0xFF);
                        if (listener != null) {
                            listener.onStateUpdate(-1, -1, "RC 未连接异常");
                        }
                        Log.i(TAG, "rcUpgradeStatus..."+ rcUpgradeStatus + " rcStatus" + rcStatus);
                        return;
                    }
                    reconn++;
                    continue;
                }
                reconn = 0;
                // A remote that is not charging and whose voltage maps below level 50 stops the
                // upgrade when its rcType is above 1. Types 0 and 1 instead keep waiting with a
                // request to plug in power.
                RcBattInfo rcBatt = getRcBattInfo();
                if (rcBatt != null) {
                    logd("rcBatt = "+rcBatt);
                    BTDeviceState ds = deviceStateMap.get(lastRcMac);
                    if (ds != null && rcBatt.chargeStatus == 0 && Utils.volt2level(rcBatt.voltage, ds.rcType) < 50.0F) {
                        if (ds.rcType > 1) {
                            logd("Block update fro rc battery low, rcType = "+ds.rcType);
                            if (listener != null) {
                                listener.onStateUpdate(-1, -1, "遥控器电池电量低，请更换电池");
                            }
                            return;
                        }
                        notifyStatus(0, 0, 0, "当前剩余电量"+rcBatt.battVal+"%,请插上电源线后继续");
                        Thread.sleep(RETRY_DELAY_MS);
                        continue;
                    }
                }
                // Setting the upgrade flag is retried on every pass until it succeeds.
                if (!setUpgradeStatus(partList.get(0).deviceType, 1)) {
                    if (listener != null) {
                        listener.onStateUpdate(-2, 0, "重试设置升级标志位");
                    }
                    Thread.sleep(RETRY_DELAY_MS);
                    continue;
                }
                // The images are written in order; the first failure ends the pass.
                for (int i = 0; i < count; i++) {
                    ImageInfo info = partList.get(i);
                    if (info.deviceType < 1 || info.deviceType > 2) {
                        logd("invalid partition "+info.partitionName+", deviceType="+info.deviceType+", "+info.filePath);
                        if (listener != null) {
                            listener.onStateUpdate(-1, 0, "无效的升级参数");
                        }
                        rcStatus = (rcUpgradeStatus &= 0xFF);
                        return;
                    }
                    logd("upgrade partition deviceType="+info.deviceType + ", name="+info.partitionName+", ver="+info.partitionVersion+", file="+info.filePath);
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    IOUtils.streamCopy(new FileInputStream(info.filePath), bao);
                    byte[] data = bao.toByteArray();
                    rcUpgradePartitionName = info.partitionName;
                    if (rcUpgradePartitionName == null)  // ROM
                        rcUpgradePartitionName = "ROM";
                    Log.i(TAG, "upgrade name "+info.partitionName+ " ver:"+info.partitionVersion + " isrom"+ info.isRom);
                    if (info.isRom) {
                        result = upgradeRom(info.deviceType, data, data.length, null);
                    } else {
                        result = upgradePartition(info.deviceType, info.partitionName, data, data.length, null);
                        info.partfmt = new byte[8];
                        System.arraycopy(data, 8, info.partfmt, 0, 8);
                    }
                    pos += 1;
                    if (listener != null) {
                        listener.onStateUpdate(0, (pos * 100/count), null);
                    }
                    if (result != 0) {
                        Log.i(TAG, "upgradeRC result = "+result);
                        Thread.sleep(100);
                        break;
                    }
                }

                // Result 498 aborts at once; any other failure starts a new pass.
                if (result != 0 && 32 != result) {
                    if (498 == result) {
                        Log.i(TAG, "upgrade partition failed result "+result+ " rcUpgradeStatus "+rcUpgradeStatus);
                        dongleStatus = 0;
                        rcUpgradeStatus &= 0xFF;
                        if (listener != null) {
                            listener.onStateUpdate(-1, -1, "升级异常-F2");
                        }
                        rcStatus = rcUpgradeStatus;
                        Log.i(TAG, "rcUpgradeStatus..." + rcUpgradeStatus + " rcStatus"+rcStatus);
                        return;
                    }
                } else {
                    // After all images succeed, the versions are recorded and the flag cleared. If
                    // clearing fails, the remote's own tag is polled up to 10 times, 500 ms apart.
                    // A tag of 0 counts as success and schedules the usual post-upgrade check in
                    // 100 ms.
                    if (result ==0 && !setUpgradeVerison(partList.get(0).deviceType, partList)) {
                        Log.i(TAG,"setUpgradeVerison failed");
                        if (listener != null) {
                            listener.onStateUpdate(-2, 0,  "Failed to upgrade setUpgradeStatus");
                        }
                        result = -1;
                    }
                    if (result ==0 && !setUpgradeStatus(partList.get(0).deviceType, 0)) {
                        pos = -1;
                        result = -2;
                        for (int i = 0; pos < 0 && i < 10; i++) {
                            Thread.sleep(500);
                            if ((rcUpgradeStatus & 0xFF00) == 0) {
                                break;
                            }
                            pos = getUpgradeStatus(DEVICETYPE_RC);
                            Log.i(TAG,"recheck rctag "+pos);
                            if (pos >=0) {
                                if (pos != 0) {
                                    break;
                                }
                                result = 0;
                                workHandler.sendEmptyMessageDelayed(MSG_GET_RC_UPGRADE_TAG, 100);
                            }
                        }
                    }
                    Log.i(TAG, "upgrade partition result = "+result);
                }
            }
            // Leaving the loop clears the upgrade byte and copies the low byte back into rcStatus.
            rcStatus = (rcUpgradeStatus &= 0xFF);
            Log.i(TAG, "upgrade partition out");
        }
        logd("upgrade end needReset="+needReset + ", initSuccess = "+initSuccess);
        // After a dongle image the dongle is reset, and the connection is closed once it stops
        // answering within three 5 ms probes. If another thread closed the device meanwhile, the
        // listener gets 1 with percent -1.
        if (needReset && initSuccess) {
            reset(0);
            boolean alive = false;
            for (int i = 0; i < 3; i++) {
                if (!initSuccess) {
                    logd("reset device already closed");
                    if (listener != null) {
                        listener.onStateUpdate(1, -1, null);
                    }
                    return;
                }
                alive = alive();
                if (!alive) {
                    break;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            logd("reset alive = " + alive);
            if (!alive) {
                closeUsbDevice();
            }
        }
        if (listener != null) {
            listener.onStateUpdate(1, 0, null);
        }
    }

    /**
     * Snapshot used across a ROM upgrade. It is the dongle's pairing if a remote is paired.
     * Otherwise it is a single entry for the last remote MAC, from the field or the saved
     * property, with limit 6 and type 0xFF. The current sspid is stored with it, so only the same
     * dongle gets it back.
     */
    private void saveRcPairData() {
        updatingIStickInfo = getPairedIStickInfo(true);
        if (updatingIStickInfo == null || !updatingIStickInfo.hasPariedRc()) {
            String lastRcMac = this.lastRcMac;
            if (TextUtils.isEmpty(lastRcMac)) {
                lastRcMac = SysUtils.getSysSpProp("dongle.last_rc_mac");
            }
            if (!TextUtils.isEmpty(lastRcMac)) {
                updatingIStickInfo = new IStickInfo(6, 0
                        , new ArrayList<>(Collections.singletonList(new BleConfigInfo(0xff, lastRcMac))));
                Log.d(TAG, "saveRcPairData use lastRcMac "+lastRcMac);
            }
        }
        if (updatingIStickInfo != null) {
            updatingDongleSspid = dongleSspid;
        }
        Log.d(TAG, "saveRcPairData sspId = "+updatingDongleSspid+", pairInfo "+updatingIStickInfo);
    }

    /**
     * Runs from checkDongleStates. If the dongle has the same sspid and has no paired remote, or
     * now reports a larger limit than the snapshot, the snapshot is written back. A snapshot limit
     * of 6 against a dongle limit of 1 with a remote paired needs no restore. Either way the
     * snapshot is then discarded.
     */
    private void maybeRestoreRcPairData() {
        if (updatingIStickInfo != null && updatingDongleSspid != null) {
            if (TextUtils.equals(dongleSspid, updatingDongleSspid)) {
                Log.d(TAG, "maybeRestoreRcPairData for sspid: "+dongleSspid);
                IStickInfo cfg = getPairedIStickInfo(true);
                if (cfg != null && cfg.hasPariedRc() && (updatingIStickInfo == null || updatingIStickInfo.limitNum >= cfg.limitNum)) {
                    Log.d(TAG, "maybeRestoreRcPairData no need to restore");
                    updatingDongleSspid = null;
                    updatingIStickInfo = null;
                    return;
                }
                Log.d(TAG, "maybeRestoreRcPairData restore "+updatingIStickInfo);
                if (updatingIStickInfo != null) {
                    setIStickPairConfig(updatingIStickInfo);
                }
            }
            updatingDongleSspid = null;
            updatingIStickInfo = null;
        }
    }

    /**
     * true only when reconnect returns 0 and the dongle then answers with its info. A reconnect
     * failure closes the device unless the code is -4, and a missing info reply always closes it.
     */
    private boolean reconnectAndCheckStates(boolean autoCloseUdev) {
        logd("try to reconnect dongle autoCloseUdev="+autoCloseUdev);
        int ret = reconnect();
        logd("reconnect ret = "+ret);
        if (ret != 0) {
            if (ret != -4)
                closeUsbDevice();
            return false;
        }
        logd("reconnect alive ="+alive());
        HashMap<String, String> donglemap = checkDongleStates(autoCloseUdev);
        if (donglemap == null) {
            logd("failed get dongle state info");
            closeUsbDevice();
            return false;
        }
        logd("reconnect alive2 ="+alive());
        return true;
    }

    public boolean isRcSleepValid(int second) {
        return rcSetSleepTimeout > 0 && SystemClock.elapsedRealtime()+second < rcSetSleepTimeout;
    }

    /**
     * The native pairing call runs on the worker; true means queued.
     */
    public boolean pairBtHeadphone(boolean pair, int deviceid) {
        if (!isOpened() || isBusy()) {
            return false;
        }
        workHandler.post(() -> pairBtDevice(pair, deviceid));
        return true;
    }

    public boolean setSleepMode(int second, AsyncCallback<String> callback) {
        return setSleepMode(false, second, callback);
    }

	/**
	 * Refuses while recording unless bleconnected is set. The native call gets 3 and the seconds
	 * value. The deadline is recorded whatever the native result, and the callback gets "true" or
	 * "false" on the UI thread.
	 */
	public boolean setSleepMode(boolean bleconnected, final int second, final AsyncCallback<String> cb){
        if (!isOpened() || isBusy() || !bleconnected && isRecording()) return false;
        logd("setSleepMode " + "second=" + second);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean result = setSleepMode(3, second);
                logd("rc setSleepMode result = " + result);
                rcSetSleepTimeout = SystemClock.elapsedRealtime() + second * 1000L;
                if (cb != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onResult("" + result);
                        }
                    });
                }

            }
        });
        return true;
    }

	/**
	 * getRcUploadData and onRDStatusChange fill in rcType. Until one of them has, the sspid prefix
	 * decides.
	 */
	public boolean isIOTRemote(){
        if (lastRcMac != null) {
            BTDeviceState ds = deviceStateMap.get(lastRcMac);
            // a known remote type decides; otherwise fall back to the sspid prefix
            if (ds != null && ds.rcType != -1) {
                return ds.rcType == 1;
            }
        }
        return rcSspid != null && rcSspid.startsWith("ISI");
    }

	/**
	 * No open or busy check. The callback runs on the worker and gets null when the read fails.
	 */
	public boolean getRCUsr1(final AsyncCallback<HashMap<String, String>> cb) {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				String dongleuserdata  = getUserData(DongleProtocol.DEVICETYPE_RC,  "usr1");
				logd("getRCUsr1 dongleuserdata== " + dongleuserdata);
				if(dongleuserdata == null){
					loge("getRCUsr1 get dongle UserData fail");
					cb.onResult(null);
				}else{
					HashMap<String, String> userdatamap = strToMap(dongleuserdata);
					cb.onResult(userdatamap);
				}
			}
		});
		return true;
	}

	/**
	 * Same as getRCUsr1, for the usr2 partition.
	 */
	public boolean getRCUsr2(final AsyncCallback<HashMap<String, String>> cb) {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				String dongleuserdata  = getUserData(DongleProtocol.DEVICETYPE_RC,  "usr2");
				logd("getRCUsr2 dongleuserdata== " + dongleuserdata);
				if(dongleuserdata == null){
					loge("getRCUsr2 get dongle UserData fail");
					cb.onResult(null);
				}else{
					HashMap<String, String> userdatamap = strToMap(dongleuserdata);
					cb.onResult(userdatamap);
				}
			}
		});
		return true;
	}

	/**
	 * Reads the remote's hardware info. The callback runs on the worker and gets null on failure.
	 */
	public boolean getRCRel0(final AsyncCallback<HashMap<String, String>> cb) {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				String rel0  = getHardWareInfo(DongleProtocol.DEVICETYPE_RC);
				logd("getRCRel0 rel0== " + rel0);
				if(rel0 == null){
					loge("getRCRel0 get dongle rel0 fail");
					cb.onResult(null);
				}else{
					HashMap<String, String> rel0datamap = strToMap(rel0);
					cb.onResult(rel0datamap);
				}
			}
		});
		return true;
	}

	/**
	 * Uploads partition "b" from the remote and passes the raw bytes, possibly null, to the
	 * callback on the worker.
	 */
	public boolean getRCB(final AsyncCallback<byte[]> cb){
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				byte[] data = uploadPartition(DEVICETYPE_RC, "b");
				logd("getRCB data== " + byte2HexStr(data));
				cb.onResult(data);
			}
		});
		return true;
	}

    /**
     * The upload data is Base64 text holding JSON. A new ssp_id is remembered, and IoT remotes are
     * sent the local time. The JSON is stored on the remote's state, an unknown rcType is decided
     * by isIOTRemote, and IoT remotes refresh their battery. Missing or invalid data sets
     * rcTodoFailed. The raw string goes to the callback on the UI thread.
     */
    public boolean getRcUploadData(final AsyncCallback<String> cb) {
        if (!isOpened() || isBusy() || rcStatus != 1) return false;
        logd( "getRcUploadData");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                String result = getUploadData(DEVICETYPE_RC);
                logd("rc uploadData = " + result);
                if (!TextUtils.isEmpty(result)) {
                    String json = new String(Base64.decode(result, Base64.DEFAULT));
                    logd(json);
                    try {
                        JSONObject root = new JSONObject(json);
                        String sspid = root.optString("ssp_id");
                        if (!TextUtils.isEmpty(sspid) && !TextUtils.equals(sspid, rcSspid)) {
                            logd("RC sspid: " + sspid);
                            rcSspid = sspid;
                            if (isIOTRemote()) {
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                String str = df.format(new Date());
                                int timezone = TimeZone.getDefault().getRawOffset();
                                logd("setTime " + str + ", timezone offset = " + timezone);
                                setTime(str, timezone / (1000 * 3600));
                            }
                        }
                        BTDeviceState s = getDeviceState(lastRcMac);
                        if (s != null) {
                            s.uploadInfo = root;
                            if (s.rcType == -1) {
                                s.rcType = isIOTRemote() ? 1 : 0;
                            }
                            if (s.rcType == 1) {
                                updateRcBattVal();
                            }
                        }
                    } catch (JSONException e) {
                        rcTodoFailed = true;
                    }
                } else {
                    rcTodoFailed = true;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(result);
                    }
                });
            }
        });
		return true;
	}

	/**
	 * Up to three reads, 100 ms apart, while the remote is connected; without a remote, one empty
	 * read ends the loop. Parsed JSON is kept in dongleUploadData, and the raw string goes to the
	 * callback on the UI thread.
	 */
	public boolean getDongleUploadData(final AsyncCallback<String> cb) {
		Log.i(TAG, "getDongleUploadData is open " + isOpened() + " isBusy " +  isBusy());
		if (!isOpened() || isBusy()) return false;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
                int trial = 0;
                String result;
                do {
                    result = getUploadData(DEVICETYPE_DONGLE);
                    logd("dongle uploadData = " + result + ", trial=" + trial);
                    if (!TextUtils.isEmpty(result)) {
                        String json = new String(Base64.decode(result, Base64.DEFAULT));
                        logd(json);
                        try {
                            dongleUploadData = new JSONObject(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    } else if (trial >= 2 || !isRcConnected()) {
                        break;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    trial++;
                } while(true);
                final String uploadData = result;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(uploadData);
                    }
                });
			}
		});
		return true;
	}


	/**
	 * The partition bytes, possibly null, go to the callback on the UI thread.
	 */
	public boolean getPartitionData(final int type, final String pname, final AsyncCallback<byte[]> cb) {
		if (!isOpened() || isBusy()) return false;
		logd("getPartitionData type=" + type + ", name=" + pname);
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				byte[] data  = uploadPartition(type, pname);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						cb.onResult(data);
					}
				});
			}
		});
		return true;
	}

	/**
	 * The debug post adds an Otto event per message, so it is for diagnosis only.
	 */
	private void logd(String text) {
		Log.d(TAG, text);
		if (debugMsg) {
			OttoUtils.postOnUiThread(new OttoDongleDebugMsg(text));
		}
	}

	/**
	 * Logs at debug level, like logd, and mirrors the text to the debug event when debugMsg is
	 * set.
	 */
	private void loge(String text) {
		Log.d(TAG, text);
		if (debugMsg) {
			OttoUtils.postOnUiThread(new OttoDongleDebugMsg(text));
		}
	}
	/**
	 * Event carrying one log line, posted by logd and loge while debugMsg is true.
	 */
	static public class OttoDongleDebugMsg {
		public String msg;
		public OttoDongleDebugMsg(String m) { msg = m; }
	}

	/**
	 * Each line is split at its first ':'; the key keeps any spaces and the value is trimmed. "MCU
	 * Flash: 512K" gives the key "MCU Flash" and the value "512K". Lines without ':' or starting
	 * with it are skipped.
	 */
	private HashMap<String, String> strToMap(String str) {
		if (str == null) {
			return null;
		}
		HashMap<String, String> hashMap = new HashMap<String, String>();
		logd("strToMap:" + str);
		String[] strarray = str.split("\n");
		for(String s : strarray){
			int index = s.indexOf(":");
			if(index > 0){
				String key = s.substring(0, index);
				String value = s.substring(index + 1).trim();
				hashMap.put(key, value);
			}
		}
		return hashMap;
	}





	/************************************************************************************
	 *
	 *  protocol api (usr1/usr2)
	 */

	public boolean saveSn(final int deviceType, final String sn,
						  final AsyncCallback<Boolean> cb) {
		// Read-modify-write of usr2 on the worker: existing keys are kept and only sn is replaced.
		// For the dongle, success also updates dongleSn and usr2Map and posts
		// OttoDongleInfoLoaded(1). The callback runs on the worker.
		if (!isOpened() || isBusy()) return false;
		workHandler.post(() -> {
			String data  = getUserData(deviceType,  "usr2");
			if (data == null) data = "";
			Log.d(TAG, "saveSn data = " + data);
			HashMap<String, String> map = strToMap(data);
			if (deviceType == DEVICETYPE_DONGLE) {
				map.put("sn", sn);
			} else if (deviceType == DEVICETYPE_RC) {
				map.put("sn", sn);
			}
			boolean ret = saveUserData(deviceType, "usr2", map);
			if (ret && deviceType == DEVICETYPE_DONGLE) {
				dongleSn = sn;
				usr2Map = map;
				OttoUtils.postOnUiThread(new OttoDongleInfoLoaded(1));
			}
			Log.d(TAG, "saveSn " + sn + ", deviceType=" + deviceType + ", result = " + ret);
			if (cb != null) {
				cb.onResult(ret);
			}
		});
		return true;
	}

	/**
	 * @param overwrite true if overwrite direct, false will read usr2 data first then merge data
	 **/
	public boolean saveUsrData(final int deviceType, boolean overwrite,
							   final HashMap<String, String> map,
							   final AsyncCallback<Boolean> cb) {
		// With overwrite false, the given map is merged into the current usr2 contents, and a null
		// value removes that key. If the read fails, the given map is written alone, as with
		// overwrite true. For the dongle, success refreshes usr2Map and dongleSn.
		if (!isOpened() || isBusy() || map == null) return false;
		workHandler.post(() -> {
			HashMap<String, String> usr2map = null;
			if (!overwrite) {
				String data  = getUserData(deviceType,  "usr2");
				if (data != null) {
					Log.d(TAG, "saveUsrData data = " + data);
					usr2map = strToMap(data);
					for (String s : map.keySet()) {
						String v = map.get(s);
						if (v == null) {
							usr2map.remove(s);
						} else {
							usr2map.put(s, v);
						}
					}
				}
			}
			if (usr2map == null) usr2map = map;

			boolean ret = saveUserData(deviceType, "usr2", usr2map);
			if (ret && deviceType == DEVICETYPE_DONGLE) {
				usr2Map = usr2map;
				dongleSn = usr2map.get("sn");
				OttoUtils.postOnUiThread(new OttoDongleInfoLoaded(2));
			}
			Log.d(TAG, "saveUsrData " + usr2map + ", deviceType=" + deviceType + ", result = " + ret);
			if (cb != null) cb.onResult(ret);
		});
		return true;
	}

	/**
	 * No open or busy check; usr1 is written on the worker.
	 */
	public void saveUser1Data(final int deviceType, final HashMap<String, String> usr1Map,
							  final AsyncCallback<Boolean> cb) {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean ret = saveUserData(deviceType, "usr1", usr1Map);
				if(cb != null) {
					cb.onResult(ret);
				}
			}
		});
	}

	/**
	 * Serialises the map as "key: value" lines, the form strToMap reads back, and brackets the
	 * write with setUpgradeStatus 1 and 0. If setting the flag fails, nothing is written. If
	 * clearing it fails, false is returned whatever the write result.
	 */
	public boolean saveUserData(int deviceType, String partname, HashMap<String, String> userdata) {
		StringBuilder sb = new StringBuilder();
		for (String key : userdata.keySet()) {
			sb.append(key);
			sb.append(": ");
			sb.append(userdata.get(key));
			sb.append("\n");
		}

		if(!setUpgradeStatus(deviceType, 1)) {
			return false;
		}

		String usrStr = sb.toString();
		Log.d(TAG, "saveUserData " + usrStr);
		boolean ret = setUserData(deviceType, partname, usrStr);

		if(!setUpgradeStatus(deviceType, 0)) {
			return false;
		}
		return ret;
	}

    /**
     * Synchronous native call on the caller's thread.
     */
    public boolean enableKaraokeDevice(boolean pair) {
		return enableKaraoke(pair);
	}

	/**
	 * First attached device matching a VGATE_VIDS and VGATE_PIDS pair, with any device ID.
	 */
	public UsbDevice findVGateE() {
        for (int i = 0; i < VGATE_PIDS.length; i++) {
            UsbDevice m = getUsbDevice(0, VGATE_VIDS[i], VGATE_PIDS[i]);
            if (m != null) {
                Log.d(TAG, "found VGateE device"
                        + " vid=" + VGATE_VIDS[i]
                        + ", pid=" + VGATE_PIDS[i]);
                return m;
            }
        }
        return null;
    }

    /**
     * A separate connection kept alongside the main dongle. Reopening the same device returns 0
     * and a different device is closed first. Returns -10 without permission, -1 when opening
     * fails and -2 when attaching fails.
     */
    public synchronized int openVGateE(UsbDevice device) {
        if (mVGateEConnection != null
                && mVGateEDevice != null && mVGateEDevice.equals(device)) {
            Log.d(TAG, "VGateE already opened");
            return 0;
        }
        if (mVGateEConnection != null) closeVGateEDevice();
        mVGateEDevice = device;
        if (!mUsbManager.hasPermission(mVGateEDevice)) {
            return -10;
        }
        Log.d(TAG, "try to open VGateE ");
        mVGateEConnection = mUsbManager.openDevice(mVGateEDevice);
        if(mVGateEConnection == null) {
            Log.d(TAG, "failed to open VGateE " + mVGateEDevice);
            return -1;
        }

        if(!attachedUsbDevice(
                mVGateEDevice.getDeviceId(), mVGateEDevice.getVendorId(), mVGateEDevice.getProductId(),
                mVGateEConnection.getFileDescriptor())) {
            Log.d(TAG, "failed to attache VGateE");
            closeVGateEDevice();
            return -2;
        }
        Log.d(TAG, "openVGateE success");
        return 0;
    }

    /**
     * When the main dongle itself has type "vgate-e", its connection decides; otherwise the
     * separate VGateE connection does.
     */
    public boolean isVGateEConnected() {
        return mdevice != null && "vgate-e".equals(deviceType) ? mConnection != null : (mVGateEConnection != null);
    }

    /**
     * Detaches before closing the connection, because detaching needs its file descriptor.
     */
    public synchronized void closeVGateEDevice() {
        if (mVGateEConnection != null) {
            Log.d(TAG, "closeVGateEDevice " + mVGateEDevice);
            if (mVGateEDevice != null) {
                detachedUsbDevice(
                        mVGateEDevice.getDeviceId(), mVGateEDevice.getVendorId(), mVGateEDevice.getProductId(),
                        mVGateEConnection.getFileDescriptor());
            }
            mVGateEConnection.close();
            mVGateEConnection = null;
        }
        mVGateEDevice = null;
    }



    /**
     * Entries whose CCID_STATUS is set are skipped, so a reader that is already open is not found
     * again.
     */
    public UsbDevice findCCID() {
        for (int i = 0; i < CCID_PIDS.length; i++) {
            UsbDevice m = getUsbDevice(0, CCID_VIDS[i], CCID_PIDS[i]);
            if (CCID_STATUS[i]  == 0) {
                if (m != null) {
                    Log.d(TAG, "found ccid device"
                            + " vid=" + CCID_VIDS[i]
                            + ", pid=" + CCID_PIDS[i]);
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Same flow as openVGateE. On success the matching CCID_STATUS entry is set to 1.
     */
    public synchronized int openCCID(UsbDevice device) {
        if (mCCIDConnection != null
                && mCCIDDevice != null && mCCIDDevice.equals(device)) {
            Log.d(TAG, "CCID already opened");
            return 0;
        }
        if (mCCIDConnection != null) closeCCIDDevice();
        mCCIDDevice = device;
        if (!mUsbManager.hasPermission(mCCIDDevice)) {
            return -10;
        }
        Log.d(TAG, "try to open CCID ");
        mCCIDConnection = mUsbManager.openDevice(mCCIDDevice);
        if(mCCIDConnection == null) {
            Log.d(TAG, "failed to open CCID " + mCCIDDevice);
            return -1;
        }

        if(!attachedUsbDevice(
                mCCIDDevice.getDeviceId(), mCCIDDevice.getVendorId(), mCCIDDevice.getProductId(),
                mCCIDConnection.getFileDescriptor())) {
            Log.d(TAG, "failed to attache VGateE");
            closeCCIDDevice();
            return -2;
        }

        // Marks the matching vendor and product pair as open, so findCCID stops returning it.
        for (int i = 0; i < CCID_PIDS.length; i++) {
            if ((CCID_VIDS[i] == mCCIDDevice.getVendorId()) && (CCID_PIDS[i] == mCCIDDevice.getProductId())) {
                Log.d(TAG, "update CCID device status open"
                        + " vid=" + CCID_VIDS[i]
                        + ", pid=" + CCID_PIDS[i]);
                CCID_STATUS[i] =1;
                break;
            }
        }

        Log.d(TAG, "openCCID success");
        return 0;
    }

    /**
     * True while a CCID connection is held; it does not check that the device is still attached.
     */
    public boolean isCCIDConnected() {
        return mCCIDConnection != null;
    }

    /**
     * Detaches, resets the matching CCID_STATUS entry to 0 and closes the connection.
     */
    public synchronized void closeCCIDDevice() {
        if (mCCIDConnection != null) {
            Log.d(TAG, "closeCCIDDevice " + mCCIDDevice);
            if (mCCIDDevice != null) {
                detachedUsbDevice(
                        mCCIDDevice.getDeviceId(), mCCIDDevice.getVendorId(), mCCIDDevice.getProductId(),
                        mCCIDConnection.getFileDescriptor());
                for (int i = 0; i < CCID_PIDS.length; i++) {
                    if ((CCID_VIDS[i] == mCCIDDevice.getVendorId()) && (CCID_PIDS[i] == mCCIDDevice.getProductId())) {
                        Log.d(TAG, "update CCID device status close"
                                + " vid=" + CCID_VIDS[i]
                                + ", pid=" + CCID_PIDS[i]);
                        CCID_STATUS[i] = 0;
                        break;
                    }
                }
            }
            mCCIDConnection.close();
            mCCIDConnection = null;
        }
        mCCIDDevice = null;
    }

	/**
	 * Queues the data for the remote asynchronously.
	 * @return always 0
	 */
	public int rcWriteAudioData(final byte[] data, final int len) {
		// The data is read later on the worker, so the caller must not reuse the array.
		workHandler.post(() -> writeSpecData(DEVICETYPE_RC, 0, data, len));
		return 0;
	}

	/**
	 * Passthrough e2 02 followed by the volume cast to one byte. It is queued without open or busy
	 * checks.
	 */
	public boolean rcSetVolume(final int volume_value) {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				byte[] parambytes = new byte[3];
				try {
					parambytes[0] = (byte)0xe2;
					parambytes[1] = (byte)0x02;//set
					parambytes[2] = (byte)volume_value;
					int ret = dongleOperate(DEVICETYPE_RC, RC_OP_PASSTHROUG, parambytes, parambytes.length);
					Log.i(TAG, "RC_OP_PASSTHROUG 0XE2 02 ret= " + ret);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return true;
	}

	/**
	 * Synchronous on the caller's thread; the native int result is returned as the volume.
	 */
	public int rcGetVolume() {
		int ret=-1;
		byte[] parambytes = new byte[2];
		try {
			parambytes[0] = (byte)0xe2;
			parambytes[1] = (byte)0x12;//get
			ret = dongleOperate(DEVICETYPE_RC, RC_OP_PASSTHROUG, parambytes, parambytes.length);
			Log.i(TAG, "RC_OP_PASSTHROUG 0XE2 12 ret= " + ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Upper-case counterpart of byte2hex, so {0x0A} gives "0A". null gives the text "len:-1"
	 * rather than null.
	 */
	public static String byte2HexStr(byte[] b) {
		if (b == null) {
			return "len:" + -1;
		}
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1) {
				hs = hs + "0" + stmp;
			} else {
				hs = hs + stmp;
			}
		}
		return hs.toUpperCase();
	}

	/**
	 * Path of a bundled native library, asked from this class's loader, which is cast to
	 * BaseDexClassLoader.
	 */
	public static String findLibrary(String name) {
		BaseDexClassLoader loader = (BaseDexClassLoader) DongleProtocol.class.getClassLoader();
		return loader.findLibrary(name);
	}
    /**
     * Three native steps on the worker: the CA name must appear in enumCAInfo's text, loadGwCA
     * must then return 0, and the query result is passed on. A failure in either earlier step
     * gives -10. The callback runs on the worker.
     */
    public boolean noCardCaQuery(String caname, final AsyncCallback<Integer> ccb) {
        if (!isOpened() || isBusy())
            return false;

        workHandler.post(()->{
            int ret = 0;
            String cainfo = DongleProtocol.enumCAInfo();
            Log.d(TAG, "cainfo = " + cainfo);
            if (TextUtils.isEmpty(cainfo) || !cainfo.contains(caname)) {
                Log.d(TAG, caname + " not in cainfo");
                ret = -10;
            }
            if (ret == 0) {
                ret = DongleProtocol.loadGwCA(caname);
                Log.d(TAG, "loadGwCA ret = " + ret);
            }

            if (0 == ret) {
                ret = DongleProtocol.queryBindNoCardCAResult(caname);
                logd("noCardCaQuery ret = " + ret + ", caName = " + caname);
            } else {
                ret = -10;
            }

            if (ccb != null)
                ccb.onResult(ret);
        });
        return true;
    }

    /**
     * The bind runs on the worker and its result goes to the callback there.
     */
    public boolean noCardCaBind(String caname, String capk, final AsyncCallback<Boolean> ccb) {
        if (!isOpened() || isBusy())
            return false;

        workHandler.post(()->{
            Boolean ret = DongleProtocol.bindNoCardCA(caname, capk);
            logd("noCardCaBind ret = " + ret + ", caName = " + caname);

            if (ccb != null)
                ccb.onResult(ret);
        });
        return true;
    }

    /**
     * The ID lookup runs on the worker and its result goes to the callback there.
     */
    public boolean noCardCaID(String caname, final AsyncCallback<String> ccb) {
        if (!isOpened() || isBusy())
            return false;

        workHandler.post(()-> {
            String ret = DongleProtocol.getNoCardID(caname);
            logd("noCardCaID ret = " + ret + ", caName = " + caname);

            if (ccb != null)
                ccb.onResult(ret);
        });
        return true;
    }

    /**
     * Native entry points of the library loaded in the static block. The Java code above calls
     * most of them from the worker thread, which keeps dongle commands in order.
     */
    private native boolean attachedUsbDevice(int vid, int pid, int busNum, int devNum);
    private native boolean detachedUsbDevice(int vid, int pid, int busNum, int devNum);
    private native boolean closeUdev();
    private native boolean initDongle(int vid, int pid, int busNum, int devNum, int flags, String tty_with_speed);
    private native boolean deinitDongle();

    /**
     * Heartbeat probe: false means the dongle did not answer.
     */
    private native boolean alive();

    //// Hardware Communication
    private native byte [] dongleOperateEx(int dev_type, int cmdType, byte [] input, int input_len);
    /**
     * Set commands return 0 on success. getIstickRunParam, getParameter and rcGetVolume use the
     * same int as the value read.
     */
    private native int dongleOperate(int dev_type, int cmdType, byte [] input, int input_len);
    //cleanup rf config table
    private native boolean clearRfParam(int dev_type);
    private native boolean reset(int dev_type);

    //set RF parameter by key
    private native boolean setRfParamInt(int dev_type, String k, int v);
    private native boolean setRfParamIntArray(int dev_type, String k, int [] v);

    //start RF sending and receiving(capture)
    private native boolean startRF(int dev_type, int rf_type, String seq, int loop_num, int fd);
    private native boolean stopRF(int dev_type);

    //get hardware information
    private native String getHardWareInfo(int dev_type);
    private native String getDeviceInfo(int dev_type);
    private native String getProtoVer();
    private native String getTime();
    private native String getUserData(int dev_type, String key);
    private native String getUploadData(int dev_type);
    private native int getUpgradeStatus(int dev_type);

    private native boolean setTime(String time, int dev_type);
    private native boolean setUserData(int dev_type, String k, String v);
    private native boolean setUpgradeStatus(int dev_type, int sts);
    private native boolean setUpgradeVerison(int dev_type, List<ImageInfo> lst);
    private native boolean setSleepMode(int dev_type, int mode);
    private native boolean enableMic(int dev_type);

    /**
     * Used instead of initDongle for devices opened by URL and version.
     */
    private native boolean initDongleExt(String data_path, String authcode);

    private native boolean sendIrCode(String data);
    private native boolean pairBtDevice(boolean JOIN_Pair, int PairOverTime);
    private native boolean setAPPStatus(byte [] sessionID);
    private native boolean sendHid(byte [] input);
    private native boolean checkSupport(int deviceId, String fn);
    private native boolean enableAudioRecord(boolean enable);
    private native boolean enableKaraoke(boolean enable);

    //record timer function
    private native boolean startRecordMicData(String filepath, int lengthSeconds);
    private native boolean setCommunicationMode(int ret, String mac, int value);

    private native int upgradeRomImage(int deviceType, String versionInfo, String imagepathlist, String crclist);
    private native int upgradePartition(int deviceType, String partitionName, byte [] partfmt, int partfmt_len, String imagelist);
    private native byte [] uploadPartition(int deviceType, String partition_name);
    private native int upgradeRom(int deviceType, byte [] charbuff, int length, String buffer);
    private native boolean checkLoader(int deviceType);

    private native int writeSpecData(int dev_type, int flag, byte [] data, int dsize);
    private static native String enumCAInfo();
    private static native int loadGwCA(String caname);
    private static native int queryBindNoCardCAResult(String caValue);
    private static native boolean bindNoCardCA(String caValue, String capk);
    private static native String getNoCardID(String caValue);
    private static native int fuseGwCARegion(String caName);

    public static native boolean closeVpn();
    public static native boolean openVpn(int DeviceId);
    public static native String getAuthenticationInfo(String data, String AuthDatInfo, String DevCert);

    public static native int txBurnMac(int DevId, int index, int mac_len, byte [] mac);
    public static native int txDownloadDriver(int DevId, int index, int inputsize, byte [] input, int file_len);
    public native int txGotoUboot();
    public static native int startAuthentication(int DevId, String input);


    /**
     * State for one device, whether it was reported by the dongle, the system Bluetooth stack or a
     * provider. type is the class or peripheral type at creation, and index is the dongle's slot
     * or a provider index from 1000. The transient fields are runtime links that serialisation
     * skips.
     */
    public static class BTDeviceState {
        public final int type;
        public final String mac;    //mac addr
        public int index;
        public int status;
        /**
         * Wall-clock time in ms, set by setStatus.
         */
        public long updateTime;     //last status update time by ms

        /**
         * -1 means unknown and 1 an IoT remote; onRDStatusChange sets other values from the
         * dongle's report. rcConnType is bit 0 of the dongle's byte 9.
         */
        public int rcType, rcConnType;
        public String rcVer;
        public int battery;         // remote control battery value
        public int batteryVoltage;  // remote control battery voltage
        public int chargeStatus;    // remote control charge status

        /**
         * -1 until updateRcBattVal reads a value below 45.
         */
        public float temperature=-1;   // remote control temperature
        public transient JSONObject uploadInfo;

        /**
         * Live services. They are built from system GATT, from the dongle's SDP data, or by a
         * provider, and releaseServices sets them to null on disconnect.
         */
        public transient List<BleGattService> services;
        /**
         * Fallback list read by getServices while services is null.
         */
        public transient List<BleGattService> offlineServices;
        /**
         * Non-null when a provider owns the device. Commands then go through it first.
         */
        public transient BaseBleProvider bleProvider;
        /**
         * Handler chosen by BleProtocolFactory when the state is created; it may be null.
         */
        public transient BleProtocolFactory.IBleProtocol protocol;

        public BTDeviceState(int type, String mac) {
            this.type = type;
            this.mac = mac;
        }

        /**
         * Prefers the live services and falls back to offlineServices.
         */
        public List<BleGattService> getServices() {
            return services == null ? offlineServices : services;
        }

        /**
         * Clears pending GATT commands before dropping the list, so queued writes do not run after
         * a disconnect.
         */
        public void releaseServices() {
            if (services == null)
                return;

            for (BleGattService service : services) {
                if (service.bleCmdQueue != null) {
                    service.bleCmdQueue.clearQueue();
                }
            }
            services = null;
        }

        /**
         * Informs the provider if there is one. Then, for a system GATT characteristic that
         * supports notify or indicate, it enables local delivery through
         * setCharacteristicNotification. The descriptor write is a separate step.
         */
        public void enableNotify(String uuid, boolean enable) {
            BleGattCharacteristic bc = getCharacteristic(uuid);
            if (bleProvider != null) {
                int ret = bleProvider.setNotify(this, uuid, enable);
                Log.d(TAG, "enableNotify " + uuid + " " + enable + " ret=" + ret);
            }
            if (bc == null || bc.characteristic == null)
                return;

            int prop = bc.characteristic.getProperties();
            boolean supportNotify = ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) || ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0);
            Log.d(TAG, "enableNotify for " + uuid + ", supportNotify=" + supportNotify + ", prop=" + prop);
            if(supportNotify) {
                boolean ret = bc.myService.bluetoothGatt.setCharacteristicNotification(bc.characteristic, enable);
                Log.d(TAG, "enableNotify for " + uuid + ", ret=" + ret);
            }
        }

        /**
         * First match across the services, in list order.
         */
        public BleGattCharacteristic getCharacteristic(String uuid) {
            List<BleGattService> list = getServices();
            if (list == null)
                return null;

            for (BleGattService s : list) {
                BleGattCharacteristic c = s.getCharacteristic(uuid);
                if (c != null)
                    return c;
            }
            return null;
        }

        /**
         * For system GATT the search ends at the first service, and its characteristic is returned
         * so the caller can look up the descriptor. For dongle devices the sorted handle list is
         * walked: after the entry with uuid, the first later entry whose uuid equals descuuid is
         * returned, such as "2902" just after the characteristic.
         */
        public BleGattCharacteristic getDescriptor(String uuid, String descuuid) {
            List<BleGattService> list = getServices();
            if (list == null) {
                return null;
            }

            for (BleGattService s : list) {
                if (s.bluetoothGatt != null) {
                    return s.getCharacteristic(uuid);
                } else {
                    boolean find = false;
                    for (BleGattCharacteristic c : s.characteristics) {
                        if (!find) {
                            if (TextUtils.equals(uuid, c.uuid))
                                find = true;
                            continue;
                        }

                        if (TextUtils.equals(descuuid, c.uuid)) {
                            return c;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Looks up by the dongle's ATT handle, which onBleDataImpl uses to route values.
         */
        public BleGattCharacteristic getCharacteristic(int handle) {
            List<BleGattService> list = getServices();
            if (list == null)
                return null;

            for (BleGattService s : list) {
                BleGattCharacteristic c = s.getCharacteristic(handle);
                if (c != null)
                    return c;
            }
            return null;
        }

        /**
         * Finds a service by uuid, where null matches null. With autocreate, the list and the
         * service are created when missing. onBleDataImpl uses a single service with a null uuid.
         */
        public BleGattService getOrCreateService(String uuid, boolean autocreate) {
            if (services == null && !autocreate)
                return null;

            if (services == null)
                services = new ArrayList<>();

            for (BleGattService s : services) {
                if (TextUtils.equals(s.uuid, uuid)) {
                    return s;
                }
            }
            BleGattService service = new BleGattService();
            service.uuid = uuid;
            service.device = this;
            services.add(service);
            return service;
        }

        /**
         * Replaces all services with one wrapper holding every characteristic, with its own
         * command queue bound to the BluetoothGatt.
         */
        public BleGattService createFromBle(BluetoothGatt bluetoothGatt, List<BleDevice.CharacteristicInfo> vals) {
            services = new ArrayList<>();
            BleGattService service = new BleGattService();
            service.device = this;
            service.bluetoothGatt = bluetoothGatt;
            service.bleCmdQueue = new BleCmdQueue(bluetoothGatt);
            for (BleDevice.CharacteristicInfo ch : vals) {
                service.addCharacteristic(ch);
            }
            services.add(service);
            return service;
        }

        /**
         * Every status change also stamps updateTime.
         */
        public void setStatus(int status) {
            this.status = status;
            updateTime = System.currentTimeMillis();
        }
    }

    //all constants
    public interface HidCommonKey {
        int ESC = 41;
        int BACK = 0xf1;
        int POWER1 = 102;
        int POWER2 = 0xf8;
        int NUM_1 = 0x1E;
        int NUM_0 = 0x27;
        int A = 0x04;
    }

    /**
     * Keys in the "key: value" text that strToMap parses from user data.
     */
    public static class DongleUserDataKeyConstants {
        public static final String KEY_USR1_HIDMAPVERSION = "p.hmap";
        public static final String KEY_USR1_ONEKEYVERSION = "p.okey";
        public static final String KEY_USR1_FATVERSION = "p.fat0";
        public static final String KEY_USR2_SN = "sn";
    }

    /**
     * Keys in the hardware info text; checkDongleStates reads sspid from it.
     */
    public static class DongleHardwareInfoKeyConstants {
        public static final String KEY_VENDER_NAME = "Vender Name";
        public static final String KEY_HARDWARE_MODEL = "Hardware Model";
        public static final String KEY_HARDWARE_VERSION = "Hardware Version";
        public static final String KEY_MCU_FLASH = "MCU Flash";
        public static final String KEY_MCU_RAM = "MCU RAM";
        public static final String KEY_MCU_CHIP_MODEL = "MCU Chip Model";
        public static final String KEY_EXTERNAL_FLASH = "External Flash";
        public static final String KEY_PCB_NUMBER = "PCB Number";
        public static final String KEY_SSPID = "sspid";
    }

    /**
     * Keys in the info text returned by getDeviceInfo.
     */
    public static class DongleInfoKeyConstants {
        public static final String KEY_MAC = "mac";
        public static final String KEY_RELEASEUUID = "rom_release_id";
        public static final String KEY_FLASHID = "flash_id";
        public static final String KEY_BLESTATE = "BleState";
        public static final String KEY_RCMAC = "rcmac";

        public static final String KEY_SWTAG = "swtag";
        public static final String KEY_UDEVOPENCOUNT = "UDevOpenCount";
        public static final String KEY_UDEVLOCKTYPE = "UDevLockType";
        public static final String KEY_UDEVSTATE = "UDevState";
        public static final String KEY_UDEVTYPE = "UDevType";
    }

    public static class RCInfoKeyConstants {
        public static final String KEY_MAC = "mac";
        public static final String KEY_RELEASEUUID = "rom_release_id";
        public static final String KEY_FLASHID = "flash_id";
    }

    public static class RCHardwareInfoKeyConstants {
        public static final String KEY_VENDER_NAME = "Vender Name";
        public static final String KEY_HARDWARE_MODEL = "Hardware Model";
        public static final String KEY_HARDWARE_VERSION = "Hardware Version";
        public static final String KEY_MCU_FLASH = "MCU Flash";
        public static final String KEY_MCU_RAM = "MCU RAM";
        public static final String KEY_MCU_CHIP_MODEL = "MCU Chip Model";
        public static final String KEY_EXTERNAL_FLASH = "External Flash";
        public static final String KEY_PCB_NUMBER = "PCB Number";
        public static final String KEY_SSPID = "sspid";
    }

    public static class RCUserDataKeyConstants {
        public static final String KEY_USR1_KEYMAP = "p.kmap";
        public static final String KEY_USR2_SN = "sn";
    }

    /**
     * Key read by initDevice and openDvbGwDevice through getConfig; the value "true" leaves the
     * audio interface unclaimed.
     */
    public interface Config {
        String KEEP_MIC_INF = "keep_mic_inf";
    }

    //define misc key value when set HID command
    public interface HidModifyCode {
        int CTRL_L = 0x01;
        int SHIFT_L = 0x02;
        int ALT_L = 0x04;
        int META_L = 0x08;
        int CTRL_R = 0x10;
        int SHIFT_R = 0x20;
        int ALT_R = 0x40;
        int META_R = 0x80;
    }

    //define type, value
    public static class BlePeriph {
        public byte type,rssi_thold;
        public boolean enable, autoconnect;
        public byte [] mac;
        public BlePeriph(int ntype, boolean enable, byte threshold,byte[]mac) {
            this.type = (byte) ntype;
            this.enable = enable;
            rssi_thold = threshold;
            autoconnect = false;
            this.mac = mac;
        }
        /**
         * Copies the MAC into a new 6-byte array, which stays all zeros unless exactly six bytes
         * are given.
         */
        public BlePeriph(int ntype, boolean enable, boolean autoconnect,byte[]mac) {
            this.type = (byte) ntype;
            this.enable = enable;
            this.autoconnect = autoconnect;
            rssi_thold = 0;
            this.mac = new byte[6];
            if(mac!=null&&mac.length==6)
                System.arraycopy(mac,0,this.mac,0,6);
        }
    }

    /**
     * Each call posts its native step to the worker in call order, so a sequence runs as
     * construction (clear parameters), setParams, send or receive, then stop. Methods return
     * before the dongle acts.
     */
    public class RFOpBuilder {
        /**
         * rfType
         */
        public final static int TYPE_RF = 1;
        public final static int TYPE_SUB1G = 2;
        final int deviceType = DEVICETYPE_DONGLE;

        /**
         * Constructing a builder posts a clear of the RF parameters ahead of any later step.
         */
        public RFOpBuilder() {
            workHandler.post(()->DongleProtocol.this.clearRfParam(deviceType));
        }

        /**
         * Numbers become int parameters and JSON arrays become int arrays; other values are
         * skipped. Keys are applied in the JSONObject's iteration order.
         */
        public RFOpBuilder setParams(String params) throws JSONException {
            JSONObject jobj = new JSONObject(params);
            Iterator<String> it = jobj.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object val = jobj.get(key);
                if (val instanceof Number) {
                    workHandler.post(() -> DongleProtocol.this.setRfParamInt(deviceType, key, ((Number) val).intValue()));
                } else if (val instanceof JSONArray) {
                    JSONArray jsa = (JSONArray)val;
                    int []array = new int[jsa.length()];
                    for (int i = 0; i < jsa.length(); i++) {
                        array[i] = jsa.getInt(i);
                    }
                    workHandler.post(() -> DongleProtocol.this.setRfParamIntArray(deviceType, key, array));
                }
            }

            return this;
        }

        /**
         * Builds a pulse list: the head adds one [1:…] and one [0:…] entry, then each data bit,
         * least significant first within each hex byte, adds a pair from p (p[0] and p[1] for 0
         * bits, p[2] and p[3] for 1 bits) until len bits are used. Head "9000,4500", data "0x05",
         * len 3 and p "560,560,560,1690" give 9000/4500, then 560/1690, 560/560, 560/1690. TYPE_RF
         * appends [1:500],[0:44000].
         */
        public RFOpBuilder send(int rfType, String sendData, int loopCount) throws JSONException {
            JSONObject jobj = new JSONObject(sendData);
            String head = jobj.getString("head");
            String data = jobj.getString("data");
            String p = jobj.getString("p");
            int len = jobj.getInt("len");
            if (head == null || data == null || p == null || len <= 0) {
                throw new JSONException("param err");
            }

            String []headarr = head.split(",");
            String []dataarr = data.split(",");
            String []parr = p.split(",");
            if (headarr.length != 2 || dataarr.length < (len/8) || parr.length != 4) {
                throw new JSONException("length err");
            }

            StringBuilder sb = new StringBuilder();
            sb.append("[1:" + headarr[0] + "],[0:" + headarr[1] + "],");
            for (int i = 0; i < dataarr.length && len > 0; i++) {
                int b = Integer.parseInt(dataarr[i].substring(2, dataarr[i].length()), 16);
                for (int j = 0; j < 8 && len > 0; j++, len--) {
                    if ((b & (1<<j)) == 0) {
                        sb.append("[1:" + parr[0] + "],[0:" + parr[1] + "],");
                    } else {
                        sb.append("[1:" + parr[2] + "],[0:" + parr[3] + "],");
                    }
                }
            }

            if (rfType == TYPE_RF) {
                sb.append("[1:500],[0:44000],");
            }

            String s = sb.toString();
            Log.i(TAG, "send: " + s);
            workHandler.post(()-> DongleProtocol.this.startRF(deviceType, rfType, s, loopCount, -1));
            return this;
        }

        /**
         * Capture mode: no sequence is sent, and received data goes to fd.
         */
        public RFOpBuilder receive(int rfType, int fd) {
            workHandler.post(()-> DongleProtocol.this.startRF(deviceType, rfType, null, 0, fd));
            return this;
        }

        /**
         * Stops whatever send or receive was started on the RF type of this builder's device.
         */
        public RFOpBuilder stop() {
            workHandler.post(()-> DongleProtocol.this.stopRF(deviceType));
            return this;
        }
    }

}
