package com.melsadex.join.iot.usb_dongle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DongleProtocol implements BleDevice.BleDeviceCallback {
    static final String TAG = DongleProtocol.class.getSimpleName();
    static boolean nativeInit = false;

    static {
        // Throwable is caught so the class still loads without the native library. In that case
        // nativeInit stays false.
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
     * Shared by every instance. getConfig returns null for a key never set.
     */
    private static final Map<String, String> configs = new HashMap<>();

    public static int DEVICETYPE_DONGLE = 1;
    public static int DEVICETYPE_RC = 2;
    public static int DEVICETYPE_BLEPERIPH = 3;

    public static int DONGLE_OP_ENABLE_BLE_PERIPH = 0;
    public static int DONGLE_OP_SET_BLE_RSSI = 1;
    public static int DONGLE_OP_SET_BLE_PAIRPARAMS = 2;
    public static int DONGLE_OP_UNPAIR_BLE_PERIPH = 3;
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
     * Values from 1024 up are the GET operations. RC operations start at 2048, with their GETs
     * from 3072.
     */
    public static int DONGLE_OP_GET_BLE_PERIPH = 1024;
    public static int DONGLE_OP_GET_BLE_RSSI = 1025;
    public static int DONGLE_OP_GET_PAIRED_DEVS = 1026;
    public static int DONGLE_OP_GET_BLE_PERIPH_EXT = 1027;
    public static int DONGLE_OP_READ_PERIPH = 1032;
    public static int DONGLE_OP_GET_RC_CONFIG_EXT = 1033;

    public static int RC_OP_SET_OUTDOOR_TEMPERATURE = 2048;
    public static int RC_OP_SET_APPSENCE = 2049;
    public static int RC_OP_SET_SYSCENE = 2050;
    public static int RC_OP_SET_RUNPARAMS = 2051;
    public static int RC_OP_PASSTHROUG = 2560;
    public static int RC_OP_GET_REMAIN_BATT_VALUE = 3072;
    public static int RC_OP_GET_SENSOR_INFO = 3073;
    public static int RC_OP_GET_SYSCENE = 3074;
    public static int RC_OP_GET_RUNPARAMS = 3075;

    public static final int[] VGATE_VIDS = new int[]{3034};
    public static final int[] VGATE_PIDS = new int[]{33106};
    public static final int[] CCID_VIDS = new int[]{11491};
    public static final int[] CCID_PIDS = new int[]{38243};
    public static final int[] CCID_STATUS = new int[]{0};

    public String lastRcMac;
    public int dongleStatus = 0;

    private final Context context;
    private final Map<String, BTDeviceState> deviceStateMap = new ConcurrentHashMap<>();
    public final UsbManager mUsbManager;
    private UsbDeviceMonitor usbDeviceMonitor;
    private HandlerThread workThread;
    private Handler workHandler;
    private HandlerThread bleCBThread;
    private Handler bleCBHandler;
    private onDongleCallBackListener onDongleCallBackListener;

    public interface onDongleCallBackListener {
        void onRCUpdateState(int stage, int status, int errcode, String msg);
    }

    public static void setConfig(String key, String val) {
        configs.put(key, val);
    }

    public static String getConfig(String key) {
        return configs.get(key);
    }

    public static int charToHid(char c) {
        /* K1 Key a-z 4~29
         * K2 Key 1-0 30~39
         */
        int hascode = 0;
        // HID usage codes run 1..9 then 0, so '0' is 39 and follows '9' at 38. '1' is 30 and
        // 'a'..'z' are 4..29. Uppercase, symbols and everything else give 0.
        if (c == '0') {
            hascode = 39;
        } else if (c > '0' && c <= '9') {
            hascode = (30 + (c - '1'));
        } else if (c >= 'a' && c <= 'z')
            hascode = (4 + (c - 'a'));
        return hascode;
    }

    public static class OttoBtDeviceStateChange {
        public int type;
        public Object data;
        public BTDeviceState device;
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

    public static class OttoRcBandwidth {
        public int code;
        public int bandwidth;

        public OttoRcBandwidth(int code, int bandwidth) {
            this.code = code;
            this.bandwidth = bandwidth;
        }
    }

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


    public DongleProtocol(Context context) {
        // Only the application context is kept, so this object does not hold on to a shorter-lived
        // caller's context.
        this.context = context.getApplicationContext();
        this.mUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        this.usbDeviceMonitor = new UsbDeviceMonitor(mUsbManager);
        this.usbDeviceMonitor.startMonitor(8000);
        workThread = new HandlerThread(TAG);
        // Each thread must be started before getLooper, which waits for the looper to exist.
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), workCallback);
        bleCBThread = new HandlerThread(TAG + "_BLE");
        bleCBThread.start();
        bleCBHandler = new Handler(bleCBThread.getLooper());
    }

    public void setOnDongleCallBackListener(onDongleCallBackListener onDongleCallBackListener) {
        this.onDongleCallBackListener = onDongleCallBackListener;
    }


    @Override
    public void onConnectStateChange(BluetoothDevice device, final int state, final byte devType) {
        // Device states are keyed by the MAC with ':' replaced by '-'. Every lookup below
        // normalizes the same way.
        String devmac = device.getAddress().replaceAll(":", "-");
        // Only STATE_CONNECTED counts as 1. Connecting, disconnecting and disconnected all count
        // as 0.
        final int status = state == BluetoothGatt.STATE_CONNECTED ? 1 : 0;
        Log.d(TAG, "onConnectStateChange mac = " + devmac + ", state = " + state
                + ", status =" + status + ", devType = " + devType);
        BTDeviceState ds = deviceStateMap.get(devmac);
        if (ds == null) {
            ds = createDeviceState(devmac, devType);
        }
        // The provider is cleared on every callback, even when the status does not change.
        ds.bleProvider = null;
        if (status != ds.status) {
            ds.setStatus(status);
            // Services are released before the protocol hears of the disconnect. Protocol and UI
            // are told only when the status actually changes.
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
    public void onConnectedDeviceData(BluetoothDevice device, final BluetoothGatt bluetoothGatt, List<BleDevice.CharacteristicInfo> characteristicInfoList, final byte type) {
        String devmac = device.getAddress().replaceAll(":", "-");
        Log.d(TAG, "onConnectedDeviceData mac = " + devmac + ", type = " + type);
        BTDeviceState ds = deviceStateMap.get(devmac);
        // Data arrives only for devices already known from a connect or scan callback. Others are
        // ignored.
        if (ds == null) {
            Log.d(TAG, "onConnectedDeviceData invalid");
            return;
        }
        ds.createFromBle(bluetoothGatt, characteristicInfoList);
        onBleCharacteristicReady(ds);
    }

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
            // A write failure is reported to the queue as completed, the same as a success.
            bgc.myService.bleCmdQueue.onWriteCompleted();
        } else {
            Log.d(TAG, "onCharacteristicWrite invalid uuid");
        }
    }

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
            // A descriptor write shares the owning service's command queue, so its completion is
            // signalled the same way as a characteristic write.
            bgc.myService.bleCmdQueue.onWriteCompleted();
        } else {
            Log.d(TAG, "onDescriptorWrite invalid uuid");
        }
    }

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
            // The queue is told the read finished before the value is handled.
            bgc.myService.bleCmdQueue.onReadCompleted();
            onBleCharacteristicData(bgc, characteristic.getValue());
        } else {
            Log.d(TAG, "onCharacteristicRead invalid uuid");
        }
    }

    public Collection<BTDeviceState> allDeviceStates() {
        // This is a live view of the concurrent map and reflects later additions and removals.
        return deviceStateMap.values();
    }

    public BTDeviceState getRcState() {
        // Returns null while no RC MAC has been recorded.
        return getDeviceState(lastRcMac);
    }

    public BTDeviceState getDeviceState(String mac) {
        if (mac == null) {
            return null;
        }
        return deviceStateMap.get(mac);
    }

    static public String byte2hex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String tmp;
        for (byte aByte : bytes) {
            // Masking with 0xFF keeps negative bytes from sign-extending to "ffffffxx". Single
            // digits are zero-padded, so {0x0A, (byte) 0xFF} gives "0aff": lowercase, no
            // separators.
            tmp = Integer.toHexString(aByte & 0xFF);
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }
            sb.append(tmp);
        }
        return sb.toString();
    }

    public static byte[] hex2bytes(String s) {
        int len = s.length();
        // Empty and one-character strings return null, not an empty array.
        if (len <= 1) {
            return null;
        }
        // The input must have an even length. An odd length from 3 up reads past the end and
        // throws StringIndexOutOfBoundsException. A non-hex character counts as -1 and silently
        // corrupts its byte. Example: "0aff" gives {0x0A, (byte) 0xFF}.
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
        // Reports shorter than 6 bytes are dropped without a log. Only the array length is
        // checked, not size. Byte 0 is the device type and byte 1 the message type.
        if (cbbytes != null && cbbytes.length >= 6) {
            int devtype = cbbytes[0];
            int msgtype = cbbytes[1];
            if (devtype == DEVICETYPE_RC) {
                if (msgtype == 0) {
                    rcstatus = cbbytes[2] & 0xff;
                    rcstage = cbbytes[3] & 0xff;
                    int rcproto = cbbytes[5] & 0xff;
                    Log.i(TAG, "    " + byte2hex(cbbytes));
                    // A status byte with its top bit set is an error, except 0x80 itself. The
                    // error code packs the protocol byte above the status and sets bit 18, e.g.
                    // proto 0x02 with status 0x81 gives 0x40000 | 0x0281 = 0x40281.
                    if ((rcstatus != 0x80) && ((rcstatus & 0x80) != 0)) {
                        rcerrno = (rcproto << 8 | rcstatus) | (1 << 18);
                        onRcUpgradeStatus(rcstage, rcstatus, rcerrno);
                    } else if (rcstage == 0x04) {
                        // At stage 4 the status comes from byte 4 instead, read signed, so it is
                        // in -128..127.
                        rcstatus = cbbytes[4]; // rc status
                        onRcUpgradeStatus(rcstage, rcstatus, 0);
                    } else {
                        onRcUpgradeStatus(rcstage, rcstatus, 0);
                    }
                }
            } else if (devtype == DEVICETYPE_DONGLE) {
                if (msgtype == 0x01) { // status info
                    dongleStatus = (cbbytes[2] & 0xff);
                    logd("report dongle status .." + dongleStatus + "errno " + (cbbytes[3] & 0xff));
                } else if (msgtype == 0x2) { // hid info
                    int rcbandwidth = 0;
                    Log.i(TAG, byte2hex(cbbytes));
                    // Bandwidth report: bytes 2..3 are C2 05 and byte 4 is the result code. On
                    // success bytes 5..6 hold a big-endian bandwidth, e.g. 01 F4 gives 500. A
                    // success report of only 6 bytes posts nothing.
                    if ((cbbytes[2] == (byte) 0xC2) && (cbbytes[3] == 0x5)) {
                        if (cbbytes[4] == 0) { // success
                            if (cbbytes.length >= 7) {
                                rcbandwidth = ((cbbytes[5] & 0xff) << 8) | ((cbbytes[6]) & 0xff);
                                onNotifyBandWidth(0, rcbandwidth);
                            }
                        } else
                            onNotifyBandWidth(cbbytes[4], 0);
                    } else if (cbbytes[2] == 0x27 && cbbytes.length >= 23) {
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
                        // The two counters fill the downtotal and uptotal slots of the message, in
                        // that order.
                        onNotifyHidData(hiderror, hidkey, keycost, usbtotal, usbtime);
                    }
                } else if (msgtype == 0x03) {
                    // The sub-command is bytes 2..3 big-endian and is matched against the
                    // DONGLE_OP values, e.g. 00 0A is 10, promiscuous mode. Sub-commands with no
                    // match are ignored.
                    int subcmd = ((cbbytes[2] & 0xff) << 8) | (cbbytes[3] & 0xff);
                    if (DONGLE_OP_ENABLE_PROMISCUOUS_MODE == subcmd) {
                        enablePromiscuousMode((cbbytes[4] != 0) ? true : false);
                    } else if (DONGLE_OP_SETAPP_STATUS == subcmd) {
                        int status = cbbytes[4];
                        Log.i(TAG, "setAppStatus status info" + status);
                        setAppStatus(status);
                    } else if (DONGLE_OP_AUTOTEST == subcmd && cbbytes.length >= 7) {
                        logd("AUTOTEST:" + byte2hex(cbbytes));
                        int type = (cbbytes[4] & 0xff);
                        int param = (cbbytes[5] & 0xff);
                        int payload = (cbbytes[6] & 0xff);
                        // Type 1 carries a 16-bit payload in bytes 6..7. A 7-byte type-1 report is
                        // dropped without action.
                        if (type == 0x01) {
                            if (cbbytes.length < 8) {
                                return;
                            }
                            payload = ((cbbytes[6] & 0xff) << 8) | (cbbytes[7] & 0xff);
                        }
                        statOperate(DEVICETYPE_DONGLE, type, param, payload);
                    } else if (DONGLE_OP_PASSTHROUG == subcmd) {
                        // Everything after the sub-command, from byte 4 to the end, is forwarded.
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

    public void onNotifyBandWidth(int code, int rcbandwidth) {
        Log.i(TAG, "onNotifyBandWidth code = " + code + ", bandwidth = " + rcbandwidth);
        OttoUtils.postOnUiThread(new OttoRcBandwidth(code, rcbandwidth));
    }

    public void onNotifyHidData(int status, int hidkey, int internal, int downtotal, int uptotal) {
        Log.i(TAG, "onNotifyHidData: status " + status + " hidkey " + hidkey + " cost " + internal + " downtotal " + downtotal + " uptotal " + uptotal);
        OttoUtils.postOnUiThread(new OttoDongleHidMsg(status, hidkey, internal, downtotal, uptotal));
    }

    public void notifyStatus(int stage, int status, int errcode, String msg) {
        // A null message suppresses both the UI post and the listener call.
        if (msg != null) {
            Log.i(TAG, msg);
            OttoUtils.postOnUiThread(new OttoDongleStatusMsg(stage, status, errcode, msg));
            if (onDongleCallBackListener != null) {
                onDongleCallBackListener.onRCUpdateState(stage, status, errcode, msg);
            }
        }
    }

    private int getDongleProtoBaseVer(String Version) {
        Log.d(TAG, "getDongleProtoBaseVer : " + Version);
        if (Version == null) {
            return 0;
        }
        // The prefix check is case-sensitive. "d0"/"v0" map to 1, "d1" to 16 (0x10) and "d3" to 48
        // (0x30). Any other prefix, "d2" included, gives -1, while null gives 0.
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
}
