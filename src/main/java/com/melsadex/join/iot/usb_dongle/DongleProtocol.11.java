package com.melsadex.join.iot.usb_dongle;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.text.TextUtils;
import cn.melsadex.android.Log;
import com.melsadex.join.iot.usb_dongle.BleGattService.BleGattCharacteristic;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DongleProtocol implements BleDevice.BleDeviceCallback {
    public static int DEVICETYPE_DONGLE;
    static final String TAG = DongleProtocol.class.getSimpleName();
    private Handler workHandler;
    private onDongleCallBackListener onDongleCallBackListener;

    public interface AsyncCallback<T> {
        void onResult(T object);
    }
    /**
     * Queues the enumerate, load and query sequence on workHandler. It returns false without
     * queuing when not opened or busy. True means only that the task was queued, and ccb then runs
     * on the handler's thread.
     */
    public boolean noCardCaQuery(String caname, final AsyncCallback<Integer> ccb) {
        if (!isOpened() || isBusy())
            return false;

        workHandler.post(()->{
            int ret = 0;
            String cainfo = DongleProtocol.enumCAInfo();
            Log.d(TAG, "cainfo = " + cainfo);
            // Containment is a substring test: a caname that appears inside a longer name in
            // cainfo also counts as present.
            if (TextUtils.isEmpty(cainfo) || !cainfo.contains(caname)) {
                Log.d(TAG, caname + " not in cainfo");
                ret = -10;
            }
            if (ret == 0) {
                ret = DongleProtocol.loadGwCA(caname);
                Log.d(TAG, "loadGwCA ret = " + ret);
            }

            // Every failure before the query, whether enumeration or loadGwCA, reaches ccb as -10,
            // so loadGwCA's own nonzero code is only logged. Only queryBindNoCardCAResult's value
            // is passed through unchanged.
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
     * Same queuing rule as noCardCaQuery. ccb receives bindNoCardCA's result boxed, on the
     * handler's thread.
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
     * Same queuing rule as noCardCaQuery. ccb receives getNoCardID's string as returned.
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

    private native boolean attachedUsbDevice(int vid, int pid, int busNum, int devNum);
    private native boolean detachedUsbDevice(int vid, int pid, int busNum, int devNum);
    private native boolean closeUdev();
    private native boolean initDongle(int vid, int pid, int busNum, int devNum, int flags, String tty_with_speed);
    private native boolean deinitDongle();

    private native boolean alive();

    //// Hardware Communication
    private native byte [] dongleOperateEx(int dev_type, int cmdType, byte [] input, int input_len);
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
     * Equality and hashing use mac only. connect and opTime are ignored, so two operations on one
     * device are equal.
     */
    class ConnectOp {
        boolean connect;
        String mac;
        long opTime;
        public ConnectOp(boolean connect, String mac) {
            this.connect = connect;
            this.mac = mac;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ConnectOp) {
                return TextUtils.equals(((ConnectOp)o).mac, mac);
            }
            // A non-ConnectOp argument falls back to identity comparison.
            return super.equals(o);
        }

        /**
         * Dereferences mac, so a ConnectOp used in a hash collection needs a non-null mac.
         */
        @Override
        public int hashCode() {
            return mac.hashCode();
        }
    }

    public static class ImageInfo {
        public boolean isRom;
        public byte []  partfmt;
        public String partitionVersion;
        public String filePath;
        public String signFilePath;

        public String baseline_version;
        public String datatype;
        public String partitionName;
        public String pack_id;
        public String release_id;

        public int deviceType;
    }


    public static class BTDeviceState {
        public final int type;
        public final String mac;    //mac addr
        public int index;
        public int status;
        public long updateTime;     //last status update time by ms

        public int rcType, rcConnType;
        public String rcVer;
        public int battery;         // remote control battery value
        public int batteryVoltage;  // remote control battery voltage
        public int chargeStatus;    // remote control charge status

        /**
         * Stays -1 until a value is assigned.
         */
        public float temperature=-1;   // remote control temperature
        /**
         * Transient fields are skipped when the state is serialized, so they are null in a
         * deserialized copy and must be set again.
         */
        public transient JSONObject uploadInfo;

        public transient List<BleGattService> services;
        public transient List<BleGattService> offlineServices;
        public transient BaseBleProvider bleProvider;
        public transient BleProtocolFactory.IBleProtocol protocol;

        public BTDeviceState(int type, String mac) {
            this.type = type;
            this.mac = mac;
        }

        /**
         * Live services win. offlineServices are seen only while services is null, for example
         * after releaseServices.
         */
        public List<BleGattService> getServices() {
            return services == null ? offlineServices : services;
        }

        /**
         * Empties the command queues of live services only, then drops the list so lookups fall
         * back to offlineServices.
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
         * The provider is told even when the characteristic is unknown. The local GATT
         * subscription is changed only for a found characteristic with a platform object that
         * advertises NOTIFY or INDICATE.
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
                // This Android call only switches local delivery of updates. It does not write the
                // remote client configuration descriptor.
                boolean ret = bc.myService.bluetoothGatt.setCharacteristicNotification(bc.characteristic, enable);
                Log.d(TAG, "enableNotify for " + uuid + ", ret=" + ret);
            }
        }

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
         * Two lookup modes. The first service that has a live GATT decides the result: its
         * characteristic for uuid is returned, even if null, and later services are not searched.
         * Offline services keep descriptors in the flat characteristics list after their
         * characteristic.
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
                    // The entry matching uuid is skipped, and the first entry after it with
                    // descuuid is returned, even if other characteristics lie between them.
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
         * With autocreate false, null is returned only when no list exists. If a list exists, a
         * missing uuid is still created and added.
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
         * Replaces any previous list with one service holding every given characteristic, sharing
         * one BleCmdQueue. Queues from the old list are not cleared here.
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
         * updateTime is wall-clock milliseconds taken when the status is set.
         */
        public void setStatus(int status) {
            this.status = status;
            updateTime = System.currentTimeMillis();
        }
    }

    public interface UpgradeStateListener {
        void onStateUpdate(int Sliceval, int percent, String msh);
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

    public static class DongleUserDataKeyConstants {
        public static final String KEY_USR1_HIDMAPVERSION = "p.hmap";
        public static final String KEY_USR1_ONEKEYVERSION = "p.okey";
        public static final String KEY_USR1_FATVERSION = "p.fat0";
        public static final String KEY_USR2_SN = "sn";
    }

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

    /**
     * These strings match DongleHardwareInfoKeyConstants but are separate constants. Editing one
     * class does not change the other.
     */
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

    public interface Config {
        String KEEP_MIC_INF = "keep_mic_inf";
    }

    //define misc key value when set HID command
    public interface HidModifyCode {
        /**
         * Single-bit flags that combine with OR. For example, CTRL_L | SHIFT_L is 0x03.
         */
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
        /**
         * Keeps the caller's array itself, with no length check.
         */
        public BlePeriph(int ntype, boolean enable, byte threshold,byte[]mac) {
            this.type = (byte) ntype;
            this.enable = enable;
            rssi_thold = threshold;
            autoconnect = false;
            this.mac = mac;
        }
        /**
         * Copies mac into a new 6-byte array. A null mac or one of another length leaves six zero
         * bytes.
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

    public static class RcBattInfo {
        public int battVal, voltage;
        public int chargeStatus;    // remote control charge status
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

    public static class IStickInfo {
        public int limitNum;
        public int pairedNum;
        public int version;
        public List<BleConfigInfo>  cfglist;
        /**
         * version stays 0 with this constructor.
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
            this.cfglist =list;
        }

        /**
         * True only when all four hold. The count fields alone are not enough without a non-empty
         * cfglist.
         */
        boolean hasPariedRc() {
            return limitNum>0 && pairedNum>0 && cfglist!=null && cfglist.size()>0;
        }
        @Override
        public String toString() {
            return "IStickInfo{" +
                    "limitNum=" + limitNum +
                    ", pairedNum=" + pairedNum +
                    '}';
        }
    }

    public static class BleConfigInfo {
        public int rctype;
        public String mac;
        public BleConfigInfo(int rcType, String rcMac) {
            this.rctype = rcType;
            mac = rcMac;
        }
    }

    /**
     * Every step is posted to the same workHandler, so the steps run in posting order: the table
     * clear from the constructor, then the parameters, then start or stop. The calling thread
     * never blocks on the native calls.
     */
    public class RFOpBuilder {
        /**
         * rfType
         */
        public final static int TYPE_RF = 1;
        public final static int TYPE_SUB1G = 2;
        /**
         * DEVICETYPE_DONGLE is read once, when the builder is constructed. Changing the static
         * afterwards does not affect a builder that already exists.
         */
        final int deviceType = DEVICETYPE_DONGLE;

        public RFOpBuilder() {
            // A new builder always wipes the RF parameter table first, so parameters from an
            // earlier builder do not carry over.
            workHandler.post(()->DongleProtocol.this.clearRfParam(deviceType));
        }

        /**
         * Only Number and JSONArray values are sent. Strings, booleans and nested objects are
         * skipped without error.
         */
        public RFOpBuilder setParams(String params) throws JSONException {
            JSONObject jobj = new JSONObject(params);
            Iterator<String> it = jobj.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object val = jobj.get(key);
                if (val instanceof Number) {
                    // intValue truncates, so 1.7 is sent as 1.
                    workHandler.post(() -> DongleProtocol.this.setRfParamInt(deviceType, key, ((Number) val).intValue()));
                } else if (val instanceof JSONArray) {
                    JSONArray jsa = (JSONArray)val;
                    int []array = new int[jsa.length()];
                    for (int i = 0; i < jsa.length(); i++) {
                        // getInt throws on a non-numeric element. Keys handled before it have
                        // already been posted, so the table is left partly set.
                        array[i] = jsa.getInt(i);
                    }
                    workHandler.post(() -> DongleProtocol.this.setRfParamIntArray(deviceType, key, array));
                }
            }

            return this;
        }

        /**
         * Builds the sequence string: the head pair, then two [level:value] entries per bit,
         * taking p[0],p[1] for a 0 bit and p[2],p[3] for a 1 bit. Example: head "9000,4500", data
         * "0x05", p "560,560,560,1690", len 3 gives
         * [1:9000],[0:4500],[1:560],[0:1690],[1:560],[0:560],[1:560],[0:1690],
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
            // len/8 rounds down, so len 12 passes with a single data entry. Emission then stops
            // either at len bits or when the entries run out, whichever comes first.
            if (headarr.length != 2 || dataarr.length < (len/8) || parr.length != 4) {
                throw new JSONException("length err");
            }

            StringBuilder sb = new StringBuilder();
            sb.append("[1:" + headarr[0] + "],[0:" + headarr[1] + "],");
            for (int i = 0; i < dataarr.length && len > 0; i++) {
                // Each entry must have two leading characters, such as "0x", before its hex
                // digits. Bad digits throw NumberFormatException, not JSONException. Only the low
                // 8 bits of the value are read.
                int b = Integer.parseInt(dataarr[i].substring(2, dataarr[i].length()), 16);
                // Bits are taken least significant first, so 0x05 emits 1, 0, 1.
                for (int j = 0; j < 8 && len > 0; j++, len--) {
                    if ((b & (1<<j)) == 0) {
                        sb.append("[1:" + parr[0] + "],[0:" + parr[1] + "],");
                    } else {
                        sb.append("[1:" + parr[2] + "],[0:" + parr[3] + "],");
                    }
                }
            }

            // The fixed trailer is appended only for TYPE_RF. TYPE_SUB1G sequences end right after
            // the last bit.
            if (rfType == TYPE_RF) {
                sb.append("[1:500],[0:44000],");
            }

            String s = sb.toString();
            Log.i(TAG, "send: " + s);
            // A send passes fd -1. loopCount is handed to startRF unchanged.
            workHandler.post(()-> DongleProtocol.this.startRF(deviceType, rfType, s, loopCount, -1));
            return this;
        }

        /**
         * A receive passes a null sequence and a loop count of 0. Only fd is used.
         */
        public RFOpBuilder receive(int rfType, int fd) {
            workHandler.post(()-> DongleProtocol.this.startRF(deviceType, rfType, null, 0, fd));
            return this;
        }

        public RFOpBuilder stop() {
            workHandler.post(()-> DongleProtocol.this.stopRF(deviceType));
            return this;
        }
    }

    public static class OttoDongleDebugMsg {
        public String msg;
        public OttoDongleDebugMsg(String msg) {
            this.msg = msg;
        }
    }

    public static class OttoDongleStatusMsg {
        public final int stage;
        public final int status;
        public final int errcode;
        public final String msg;
        public OttoDongleStatusMsg(int stage, int status,int errcode,String msg) {
            this.stage=stage;
            this.status = status;
            this.errcode =errcode;
            this.msg = msg;
        }
    }

    public static class OttoDongleHidMsg {
        public final int status;
        public final int hidkey;
        public final int internal;
        public final int downtotal;
        public final int uptotal;

        /**
         * The msg argument is stored as hidkey and cost as internal.
         */
        public OttoDongleHidMsg(int status, int msg,int cost,int downtotal, int uptotal) {
            this.status = status;
            this.hidkey = msg;
            this.internal = cost;
            this.downtotal = downtotal;
            this.uptotal = uptotal;
        }
    }

    public static class OttoDongleConnectState {
        public OttoDongleConnectState() {
        }
    }

    public static class OttoDongleInfoLoaded {
        public int source;
        public OttoDongleInfoLoaded(int source) {
            this.source = source;
        }
    }

    public static class OttoDongleNewRcOnline {
        public String mac;
        public OttoDongleNewRcOnline(String mac) {
            this.mac=mac;
        }
    }

    public static class OttoDongleNewRcPaired {
        public String mac;
        public OttoDongleNewRcPaired(String mac) {
            this.mac=mac;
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

    public static class OttoBtDeviceStateChange {
        public BTDeviceState device;
        public int type;
        public Object data;

        /**
         * Each setter returns this, so calls can be chained onto the constructor.
         */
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

    public static class OttoDongleMicEvent {
        public int state;

        public OttoDongleMicEvent(int state) {
            this.state = state;
        }
    }

    public interface onDongleCallBackListener{
        void onRCUpdateState(int status, int connect_state, int pair_state, String rc_mac);
    }

}
