package com.melsadex.join.iot.usb_dongle;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.StringUtils;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DongleProtocol implements BleDevice.BleDeviceCallback {
    static final String TAG = DongleProtocol.class.getSimpleName();
    public static int DEVICETYPE_DONGLE;

    public UsbDevice mdevice;
    boolean authorized = false;

    public String lastRcMac;
    public boolean rcTodoFailed = false;
    public int rcStatus = 0;
    public String dongleMac;
    public String dongleSspid;
    public String dongleSn;
    public HashMap<String, String> usr1Map;
    public HashMap<String, String> usr2Map;

    /**
     * -1 means the battery level is unknown and is reset whenever a different RC connects.
     */
    public int rcBatteryLevel = -1;

    private Handler workHandler;
    private Handler bleCBHandler;
    /**
     * Absolute elapsedRealtime deadline for the RC sleep setting; 0 means none pending.
     */
    public long rcSetSleepTimeout = 0;

    class ConnectOp {
        String mac;
        boolean connect;
        long opTime;

        public ConnectOp(boolean conn, String pmac) {
            connect = conn;
            mac = pmac;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ConnectOp) {
                return TextUtils.equals(((ConnectOp) o).mac, mac);
            }
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return mac.hashCode();
        }
    }

    public int rcUpgradeStatus = 0;
    public boolean lastRcMicState;

    public void onRCStatusChange(String mac, int status, String devinfo) {
        int devclass = 0;
        try {
            // Null or "bp0" info is logged and dropped before any state changes.
            if (devinfo != null && !devinfo.equals("bp0")) {
                if (devinfo.startsWith("b")) {
                    logd("rc mac:" + mac + (status > 0 ? " online" : " offline") + " version:" + devinfo + ", status = " + status);
                    // A non-zero high byte marks an RC upgrade in progress; bit 0 records whether
                    // the RC is online. With 0x0100 and status 1 this becomes 0x0101, and a
                    // different MAC then leaves 0x0001.
                    if ((rcUpgradeStatus & 0xFF00) != 0) {
                        if (status > 0) rcUpgradeStatus |= 0x01;
                        else {
                            rcUpgradeStatus &= 0xFF00;
                        }
                        logd("rcUpgradeStatus " + rcUpgradeStatus);
                        if (TextUtils.equals(lastRcMac, mac)) {
                            // For the same RC during an upgrade, nothing after this point runs,
                            // including the device state map update and event.
                            return;
                        }
                        rcUpgradeStatus &= 0xFF;
                    } else {
                        if (status > 0) workHandler.sendEmptyMessageDelayed(7, 1500);
                        else {
                            workHandler.removeMessages(7);
                            workHandler.removeMessages(9);
                        }
                    }
                    // Status 2 means a newly paired RC. Clearing lastRcMac here makes the check
                    // below treat it as a new RC and schedule message 9, so this must stay before
                    // that check.
                    if (status == 2) {
                        status = 1;
                        lastRcMac = null;
                        OttoUtils.postOnUiThread(new OttoDongleNewRcPaired(mac));
                    }
                    logd("rcTodoFailed = " + rcTodoFailed + ", lastMac = " + lastRcMac);
                    if (status == 1 && (rcTodoFailed || !TextUtils.equals(lastRcMac, mac))) {
                        rcBatteryLevel = -1;
                        workHandler.sendEmptyMessageDelayed(9, 1800);
                        rcTodoFailed = false;
                    }
                    lastRcMac = mac;
                    saveLastRcMac();
                    rcStatus = status;
                    if (lastRcMicState) {
                        if (status == 1) {
                            logd("resume rc mic");
                            setRcMicEnabled(true, 300);
                        } else if (isIOTRemote()) {
                            logd("rc offline during mic is on, try to wake it");
                            setWakeRC(true);
                        }
                    }

                    // Only deadlines more than 10 s away are re-applied, in whole seconds: 25,400
                    // ms remaining gives 25.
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
                        // Non-"b" info is a hexadecimal device class, "1f" giving 31. A parse
                        // failure is caught and devclass stays 0, but the status is still recorded
                        // below.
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
        BTDeviceState ds = getDeviceState(mac);
        if (ds == null && mac != null) {
            ds = new BTDeviceState(devclass, mac);
            ds.rcType = -1; //the type of remote need to check
            deviceStateMap.put(mac, ds);
        }
        ds.setStatus(status);

        OttoUtils.postOnUiThread(new OttoBtDeviceStateChange());
    }

    private void saveLastRcMac() {
        // A null or empty MAC is not persisted, so the earlier stored value remains.
        if (!TextUtils.isEmpty(lastRcMac)) {
            Log.d(TAG, "saveLastRcMac");
            SysUtils.setSysSpProp("dongle.last_rc_mac", lastRcMac);
        }
    }

    public void onRDStatusChange(String version, int status, byte[] devInfo, int len) {
        Log.i(TAG + "-STC", "ver:" + version + "status:" + status + "bytes: " + byte2hex(devInfo));

        if (version == null || devInfo == null) {
            Log.i(TAG + "-STC", "bad online status!");
            return;
        }

        // Only d30 and d31 carry device info; d10, d13 and d14 are accepted and ignored.
        if (version.equals("d30") || version.equals("d31")) {
            String devmac = byte2mac(devInfo, 0, true);
            int index;
            int conntype;
            BTDeviceState ds = deviceStateMap.get(devmac);

            if (0 != status) {
                if (0 == devInfo[6]) //rd class
                {
                    // & binds tighter than |, so only byte 8 is masked and byte 7 becomes the high
                    // byte: bytes 0x01, 0x02 give 0x0102 = 258.
                    int devclass = devInfo[7] << 8 | devInfo[8] & 0xFF & 0xFFFF;
                    index = (devInfo[9] >> 4) & 0xF;
                    Log.i(TAG + "-STC", "STC online devmac-" + devmac + " devindex:" + index + " devType:" + devclass);
                    if (ds == null) {
                        ds = createDeviceState(devmac, devclass);
                    }
                    ds.bleProvider = null;
                    ds.services = null;

                    ds.index = index;
                    deviceIndexMap.put(index, ds);
                } else if (98 == devInfo[6]) {
                    // 98 is the character 'b', so bytes 6-8 read as a three-character RC version
                    // such as "b12".
                    String rdver = String.format("%c%c%c", devInfo[6], devInfo[7], devInfo[8]);
                    index = (devInfo[9] >> 4) & 0xF;
                    conntype = devInfo[9] & 0x01;
                    // Byte 9 packs index (bits 4-7), iotType (bits 1-3) and connection type (bit
                    // 0). 0x35 gives index 3, iotType 2, conntype 1.
                    int iotType = (devInfo[9] >> 1) & 0x7;//bits 1-3
                    if (ds == null) {
                        ds = createDeviceState(devmac, 0);
                    }
                    // iotType 0 and 1 map to rcType 1 and 0 respectively. Larger values are stored
                    // unchanged.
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
                    if (iotType < 7) {
                        // The legacy entry is keyed by the colon form that onRCStatusChange
                        // receives, so its rcType is kept in step with this one.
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
                if (ds != null) {
                    ds.services = null;
                    // Removing the index makes later GATT data for this slot be dropped in
                    // onBleDataImpl.
                    deviceIndexMap.remove(ds.index);
                }
            }
            // Only the head of the queue is checked. A status report for its MAC completes that
            // operation and cancels its timeout message 10.
            ConnectOp op = connectOpQueue.peek();
            if (op != null && TextUtils.equals(op.mac, devmac)) {
                workHandler.removeMessages(10);
                connectOpRemove(op, false);
            }

            // A MAC never seen before and reported offline produces no event.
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
     * Replaces any existing entry for the MAC. The protocol may be null when the factory knows no
     * handler for the device.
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

    public static class OttoDongleMicEvent {
        public int state;

        public OttoDongleMicEvent(int state) {
            this.state = state;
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

        public OttoBtDeviceStateChange data(Object data) {
            this.data = data;
            return this;
        }

        public OttoBtDeviceStateChange device(BTDeviceState ds) {
            this.device = ds;
            return this;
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
        // Parsing is serialized on bleCBHandler. The array is captured by reference, so its
        // contents are read after this call returns.
        bleCBHandler.post(() -> this.onBleDataImpl(mode, data, count));
    }

    private void onBleDataImpl(int mode, byte[] data, int count) {
        // Code treats the low byte as the packet type, where 48 means BLE data, and the second
        // byte as the sub-status compared with BLE_DATA_ADV.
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
                    int index = data[0];
                    // Flags byte: bit 0 more SDP to follow, bits 1-3 rw mode, bit 4 ignored, bits
                    // 5-6 data type. Bytes 2-3 are the big-endian handle, then the 4-byte header
                    // is stripped.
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
                    if (1 == data_type) {
                        int offset = 0;
                        BleGattService bpInfo = ds.getOrCreateService(null, true);
                        Log.i(TAG + "-onBleData-SDP", byte2hex(data));
                        for (; offset < data.length; ) {
                            int propertyType = (data[offset] >> 6) & 0x3;
                            // The top two bits of an SDP entry give the UUID width and the low 14
                            // bits the attribute handle: bytes 0x40 0x21 mean type 1, handle 33. A
                            // truncated entry throws and is caught by the outer handler.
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
                        // Characteristics accumulate across packets while bit 0 of the flags is
                        // set. The packet with it clear ends discovery, and the list is sorted by
                        // handle before the protocol is told GATT is ready.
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

    public void onBleCharacteristicReady(BTDeviceState ds) {
        // Status 2 is set before onGattReady so the protocol sees the device as ready when the
        // callback runs.
        ds.status = 2;
        if (ds.protocol != null) {
            ds.protocol.onGattReady();
        }
    }

    private void onBleCharacteristicData(BleGattService.BleGattCharacteristic c, byte[] data) {
        if (c.myService.device.protocol != null)
            c.myService.device.protocol.onGattCharacteristicData(c, data);
    }

    public boolean isRcConnected() {
        return rcStatus == 1;
    }

    private final Map<String, BTDeviceState> deviceStateMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the 4-bit device index, so 0-15.
     */
    private final SparseArray<BTDeviceState> deviceIndexMap = new SparseArray<>();

    Queue<ConnectOp> connectOpQueue = new ConcurrentLinkedQueue<>();
    public int BLE_DATA_ADV = 1;

    /**
     * The first mass storage interface decides the result. False means no device, no such
     * interface or a failed close.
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
            // An all-FF or all-zero RC address means none is paired. A value already held in
            // memory is never replaced from the dongle.
            if (lastRcMac != null && (lastRcMac.equalsIgnoreCase("FF:FF:FF:FF:FF:FF") || lastRcMac.equalsIgnoreCase("00:00:00:00:00:00"))) {
                lastRcMac = null;
            }
            Log.i(TAG, "lastRcMac " + lastRcMac);
            saveLastRcMac();
        }
        return donglemap;
    }

    public HashMap<String, String> checkDongleStates(boolean autoCloseUdev) {
        HashMap<String, String> donglemap = getDeviceInfo(autoCloseUdev);
        if (donglemap != null) {
            String uuid = donglemap.get("rom_release_id");
            if (uuid != null) {
                // Communication mode is set only when the dongle reports a rom_release_id;
                // otherwise authorized keeps its previous value.
                authorized = setCommunicationMode(DEVICETYPE_DONGLE, "0123456789abcdef", 1);
                Log.d(TAG, "set Dongle CommunicationMode result = " + authorized);
            }
        }

        // While the USB storage side is open and auto-close is requested, only a close is
        // attempted. SSPID, serial and user data are not reloaded and no OttoDongleInfoLoaded is
        // posted.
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

            // Pairing data is restored before listeners are told the dongle info is loaded.
            maybeRestoreRcPairData();

            OttoUtils.postOnUiThread(new OttoDongleInfoLoaded(0));
        }
        return donglemap;
    }

}
