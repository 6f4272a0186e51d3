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

/**
 * Drives a USB dongle from a worker handler: periodic alive checks, reconnects after repeated
 * failures, and BLE peripheral events relayed through the provider callback.
 */
public class DongleProtocol implements BleDevice.BleDeviceCallback{

	public static final String PROVIDER_NEARLINK = "nearlink";

	public static final int USB_SUBCLASS_DVBGW =  192;

	private String extUrl;
	private String extVer;
	public String rcSspid;

	public static class IStickInfo {
	    public int limitNum;
		public int pairedNum;
		public List<BleConfigInfo> cfglist = null;
		public int version;

		/**
		 * This constructor leaves version at 0.
		 */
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
		 * True only when the limit and pair count are both positive and the config list is
		 * non-empty.
		 */
		boolean hasPariedRc() {
            return this.limitNum > 0 && this.pairedNum > 0 && this.cfglist != null && this.cfglist.size() > 0;
        }

		@Override
		public String toString() {
		    // Prints only the two counts and leaves out version and cfglist.
		    return "IStickInfo{" +
                    "limitNum=" + limitNum +
                    ", pairedNum=" + pairedNum +
                    '}';
		}
	}
	static final String TAG = DongleProtocol.class.getSimpleName();

	public String debugMicDataPath;
	class ConnectOp {
		boolean connect;
		String mac;
		long opTime;

		public ConnectOp(boolean connect, String mac) {
			this.connect = connect;
			this.mac = mac;
		}

		/**
		 * Equality uses mac alone, so a connect and a disconnect for the same mac are equal. Queue
		 * lookups therefore match either kind.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof ConnectOp) {
				return TextUtils.equals(((ConnectOp) o).mac, this.mac);
			}
			return super.equals(o);
		}

		@Override
		public int hashCode() {
			return mac.hashCode();
		}
	}

    int bleTotalConnectCount;
    int bleSuccessConnectCount;
    long bleTotalConnectTime;
    long bleMaxConnectTime;
    long bleMinConnectTime;

    public static final int BT_PERIPH_HEADERPHONE = 6;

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
    public boolean debugMsg;

    public static final int ISTICK_TYPE_IOT = 0;
	public static final int ISTICK_TYPE_BLE = 1;
	public static final int ISTICK_TYPE_UC = 2;
	public static final int ISTICK_TYPE_FF = 255;

	public static int DEVICETYPE_DONGLE;

	public static int DEVICETYPE_RC;

	public static int DEVICETYPE_BLEPERIPH;


	public static int DONGLE_OP_SET_TEST_SMIT_CI;
	public static int DONGLE_OP_SET_ORDER;
	public static int DONGLE_OP_STAT_BANDWIDTH;
	public static int DONGLE_OP_START_MIC_RECORD;
	public static int DONGLE_OP_WRITE_PERIPH;
	public static int DONGLE_OP_ENABLE_BLE_PERIPH_EXT;
	public static int DONGLE_OP_ENABLE_PROMISCUOUS_MODE;
	public static int DONGLE_OP_SET_BLE_PAIRPARAMS_EXT;
	public static int DONGLE_OP_AUTOTEST;
	public static int DONGLE_OP_SET_ETHERMAC;
	public static int DONGLE_OP_SETAPP_STATUS;
	public static int DONGLE_OP_PASSTHROUG;
	public static int DONGLE_OP_KEY_EMULATE;

	/**
	 * Bit flags meant to be OR-ed together. For example, digit plus voice gives 1 | 16 = 17.
	 */
	public static final int HOTKEY_DIGIT_MASK   = (1);	//数字
	public static final int HOTKEY_TVMID_MASK   = (2);	//TV放入
	public static final int HOTKEY_CHNNL_MASK   = (4);	//频道上下
	public static final int HOTKEY_HOMED_MASK   = (8);	//回到主页
	public static final int HOTKEY_VOICE_MASK   = (16);	//语音输入开关
	public static final int HOTKEY_SEARCH_MASK  = (32);	//可拼音搜索
	public static final int HOTKEY_LBACK_MASK   = (64);	//长返回


	public static final int MSG_SET_APP_STATUS = 6;
	public static int DONGLE_OP_ENABLE_BLE_PERIPH;
	public static int DONGLE_OP_UNPAIR_BLE_PERIPH;
	public static int DONGLE_OP_SET_BLE_RSSI;
	public static int DONGLE_OP_GET_BLE_PERIPH;
	public static int DONGLE_OP_SET_BLE_PAIRPARAMS;
	public static int DONGLE_OP_READ_PERIPH;
	public static int DONGLE_OP_GET_BLE_RSSI;
	public static int DONGLE_OP_GET_PAIRED_DEVS;
	public static int DONGLE_OP_GET_RC_CONFIG_EXT;
	public static int DONGLE_OP_GET_BLE_PERIPH_EXT;

	public static int RC_OP_SET_OUTDOOR_TEMPERATURE;
	public static int RC_OP_SET_APPSENCE;
	public static int RC_OP_SET_SYSCENE;
	public static int RC_OP_SET_RUNPARAMS;
	public static int RC_OP_PASSTHROUG;
	public static int RC_OP_GET_REMAIN_BATT_VALUE;
	public static int RC_OP_GET_SENSOR_INFO;
	public static int RC_OP_GET_SYSCENE;
	public static int RC_OP_GET_RUNPARAMS;

	static boolean nativeInit = false;
    public static final int MSG_TRY_CLOSE_UDEV = 5;
	public String dongleSspid;
	public String dongleSn;
	public String dongleProtocolVersion;

	public UsbDevice mVGateEDevice;

	public UsbDevice mCCIDDevice;
	private static final Map<String, String> configs;

	boolean authorized = false;

	public JSONObject dongleUploadData;

	public JSONObject dvbgwCaInfo;

	public String lastRcMac;
	public boolean lastRcMicState;

	public boolean rcTodoFailed = false;

	public int rcStatus = 0;
	/**
	 * Starts at -1, which is outside the percentage range.
	 */
	public int rcBatteryLevel = -1;		//电池电量百分比
	public long rcSetSleepTimeout = 0;		//没有设置就填0
	public int rcUpgradeStatus = 0;	//0，无升级，1，需要升级
	private String rcUpgradePartitionName = null;	//需要升级的分区名称

	private final Map<String, BTDeviceState> deviceStateMap = new ConcurrentHashMap<>();
	private final SparseArray<BTDeviceState> deviceIndexMap = new SparseArray<>();
	private final Map<String, BaseBleProvider> bleProviderMap = new ConcurrentHashMap<>();
	public int BLE_DATA_ADV = 1;

    public int BLE_DATA_PRIV = 0;
	Queue<ConnectOp> connectOpQueue = new ConcurrentLinkedQueue<>();
	public static final int MSG_CONNECT_OP_TIMEOUT = 10;
	int connectOpTimeout = 2000;
	public static final int[] VGATE_VIDS;

	public static final int[] VGATE_PIDS;

	public static final int[] CCID_VIDS;
	public static final int[] CCID_PIDS;
	public static final int[] CCID_STATUS;

	private boolean isUpgradingPartition = false;

	private boolean isAutoTestMode = false;


    public long dongleHandle = 0;
	public int dongleStatus = 0;
	public boolean autoCloseUdev = true;
	private UsbDeviceConnection mConnection;
	public UsbDevice mdevice;
    public int dongleProtoBaseVer = 0;
	public HashMap<String, String> usr1Map;
	public HashMap<String, String> usr2Map;

	private volatile boolean initSuccess = false;

    public int dongleType = 0;
	public String dongleMac;

	private onDongleCallBackListener onDongleCallBackListener;
	public interface onDongleCallBackListener{
		void onRCUpdateState(int eventid, int dev_status, int battery, String rcSspid);
	}
	public static final int   MSG_GET_HWINFO         = 3;
	public static final int   MSG_GET_USERDATA       = 4;
	public static final int   MSG_ALIVE              = 1;
	public static final int MSG_GET_DONGLEINFO = 2;
	public static final int MSG_GET_DONGLE_AUX_VER = 8;
	public static final int MSG_GET_RC_UPGRADE_TAG = 7;
	public static final int MSG_NOTIFY_NEW_RC = 9;
	/**
	 * Bound to the main looper.
	 */
	private Handler     uiHandler = new Handler(Looper.getMainLooper()); //UI

	private Handler workHandler;
	private HandlerThread workThread;

	//USB监测及权限
	private UsbDeviceMonitor usbDeviceMonitor;

	private final Context context;
	public final UsbManager mUsbManager;

	private UsbDeviceConnection mVGateEConnection;
	private UsbDeviceConnection mCCIDConnection;
	private String updatingDongleSspid;
	private IStickInfo updatingIStickInfo;

	private String deviceType;
	private int interfaceclass;

	public static class OttoDongleConnectState {

	}

	public static class OttoDongleNewRcOnline {
		public String mac;
		public OttoDongleNewRcOnline(String rcmac){
			this.mac = rcmac;

		}
	}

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
	 * Starts at -1. MSG_SET_APP_STATUS sends whatever value is held here.
	 */
	private int appStatus = -1;

	private Handler.Callback workCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// With neither a USB device nor an external URL, every message is dropped. An open
			// handle is closed, and the connect-state event is posted only when mConnection was
			// already null. Returning true keeps the Handler from dispatching the message further.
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
				case MSG_GET_DONGLE_AUX_VER:
					String ver = getProtoVer();
					Log.i(TAG, "getProtoVer " + ver);
					if (ver != null) {
						checkProtoVerReconnect(ver);
					} else {
						// Polls once a second until the version can be read.
						workHandler.sendEmptyMessageDelayed(MSG_GET_DONGLE_AUX_VER, 1000);
					}
					break;
				case MSG_ALIVE:
					// A busy dongle neither counts as a failure nor resets the counters.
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
							// If reconnecting is disabled or fails, the device is closed and
							// MSG_ALIVE is not queued again, so polling stops.
							if (!reconnectOnProtocolError || !reconnectAndCheckStates(autoCloseUdev)) {
								Log.w(TAG, "failed to reconnect reconnectOnProtocolError = " + reconnectOnProtocolError);
								closeUsbDevice();
								return true;
							} else {
								seqAliveError = 0;
								// 重连次数超过3次则关闭dongle
								aliveErrorReconnectCount++;
								Log.d(TAG, "aliveErrorReconnectCount = " + aliveErrorReconnectCount);
								// Counts reconnects since the last good alive, which resets it to
								// 0. The fourth reconnect closes the device.
								if (aliveErrorReconnectCount > 3) {
									closeUsbDevice();
									return true;
								}
							}
							OttoUtils.postOnUiThread(new OttoDongleConnectState());
						}

					} else if (!isBusy()) {
						int errorState = getErrorState();
						seqAliveError = 0;
						aliveErrorReconnectCount = 0;
						if (errorState != 0) {
							OttoUtils.postOnUiThread(new OttoDongleConnectState());
						}
					}
					// Queued again only while this handler still runs on the live work thread, so
					// a handler left from a finished or replaced thread ends its loop.
					if (workThread != null && workThread.isAlive() &&
							workThread.getLooper() == workHandler.getLooper()) {
						workHandler.sendEmptyMessageDelayed(MSG_ALIVE, 3000);
					}
					break;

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

				case MSG_TRY_CLOSE_UDEV:
					// arg1 counts attempts. arg1 0 calls tryToCloseUdev(true, 1) and arg1 3 calls
					// (false, 4), so the first argument is true for the first three attempts only.
					tryToCloseUdev(msg.arg1 < 3, msg.arg1 + 1);
					break;

				case MSG_GET_DONGLEINFO:
					// Up to three alive probes. A success only ends the loop early and is not
					// checked afterwards.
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
					if (donglemap == null) {
						logd("failed to get dongle state info");
						closeUsbDevice();
						break;
					} else {
						// Info without rom_release_id is fetched again after one second.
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

				case MSG_GET_RC_UPGRADE_TAG:

                    // Asked only while rcStatus is positive.
                    if (rcStatus > 0) {
                        int rctag = getUpgradeStatus(DongleProtocol.DEVICETYPE_RC);
                        logd("MSG_GET_RC_UPGRADE_TAG rctag " + rctag);
                        // A negative tag is retried every three seconds.
                        if (rctag < 0) {
                            workHandler.sendEmptyMessageDelayed(MSG_GET_RC_UPGRADE_TAG, 3000);
                            break;
                        } else if (rctag > 0) {
                            logd("获取成功，且处于升级状态,需要触发升级");
                            // Drops a queued MSG_NOTIFY_NEW_RC so the new-RC event is posted once,
                            // from here.
                            workHandler.removeMessages(MSG_NOTIFY_NEW_RC);
                            OttoUtils.postOnUiThread(new OttoDongleNewRcOnline(lastRcMac));
                        } else {
                            // Local wall-clock time with no zone suffix. The offset is passed
                            // separately.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            String nowtime = df.format(new Date());
                            // getRawOffset is in milliseconds and ignores daylight saving. Integer
                            // division keeps whole hours: UTC+8 gives 28800000 / 3600000 = 8,
                            // while UTC+5:30 gives 19800000 / 3600000, which truncates to 5.
                            int raw = TimeZone.getDefault().getRawOffset();
                            logd("setTime " + nowtime + ", timezone offset = " + raw);
                            setTime(nowtime, raw / 3600000);
                            updateRcBattVal();
                        }
                    }
					break;

				case MSG_NOTIFY_NEW_RC:
					logd("MSG_NOTIFY_NEW_RC rcStatus = " + rcStatus);
					if (rcStatus > 0) {
						OttoUtils.postOnUiThread(new OttoDongleNewRcOnline(lastRcMac));
					} else {
						// Records that the notice was not posted because rcStatus was not
						// positive.
						rcTodoFailed = true;
					}
					break;

				case MSG_CONNECT_OP_TIMEOUT:
					ConnectOp pendingOp = (ConnectOp) msg.obj;
					Log.i(TAG, "blePeriphCtrlImpl timeout " + pendingOp.mac + ", connect = " + pendingOp.connect);
					connectOpRemove(pendingOp, true);
					break;
			}
			// Returning false lets the Handler also run its own handleMessage.
			return false;
		}
	};

	BaseBleProvider.Callback bleProviderCallback = new BaseBleProvider.Callback() {
		// Device states created here get indices from 1000 upward, one per new state.
		final AtomicInteger deviceIndex = new AtomicInteger(1000);

		@Override
		public void onConnectStateChange(BaseBleProvider provider, int type, String mac, int status) {
			Log.d(TAG, "onConnectStateChange type = " + type + ", mac = " + mac + ", status = " + status);
			BTDeviceState ds = deviceStateMap.get(mac);
			if (ds == null) {
				ds = DongleProtocol.this.createDeviceState(mac, type);
				ds.index = deviceIndex.getAndIncrement();
			}
			ds.bleProvider = provider;
			// Repeated reports of the same status are ignored, so subscribers get one event per
			// change. Status 0 also releases the device's services.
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

		@Override
		public void onSdpReady(BTDeviceState ds) {
			Log.d(TAG, "onSdpReady " + ds.mac);
			DongleProtocol.this.onBleCharacteristicReady(ds);
		}

		@Override
		public void onBroadcast(BaseBleProvider provider, int type, String mac, byte[] data) {
			Log.d(TAG, "onBroadcast type = " + type + ", mac = " + mac + ", raw = " + byte2hex(data));

			BleProtocolFactory.BleBroadcast bleBroadcast = new BleProtocolFactory.BleBroadcast(type, mac, data);
			// Looks up the mac parsed into the broadcast, not the raw mac argument.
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

		@Override
		public void onGattData(BleGattService.BleGattCharacteristic c, byte[] data) {
			Log.d(TAG, "onCharacteristicChanged uuid = " + c.uuid);
			onBleCharacteristicData(c, data);
		}
	};

	private volatile boolean isClosingUsbDevice;

	private int audioOutputFd = -1;

	private int aliveErrorReconnectCount = 0; // 失败后auto重连的次数

	/**
	 * Reset by any successful alive check made while the dongle is not busy.
	 */
	private int seqAliveError = 0; // 连续alive失败的次数

	public boolean reconnectOnProtocolError = true;

	private int RETRY_DELAY_MS = 3000;

}
