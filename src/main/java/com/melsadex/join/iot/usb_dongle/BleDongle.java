/*
 * Bridges a Bluetooth LE input device to a dongle protocol object and turns the device's HID
 * reports into injected key events. Construction starts a worker HandlerThread, builds the GATT
 * callback, registers a broadcast receiver, then reconnects a bonded device or starts a legacy LE
 * scan that feeds onLeScan. A matched device goes through bonding and the input-device profile, or
 * straight to connectGatt; service discovery then finds the HID report and SPP characteristics.
 * Other notifications go to the dongle via writeToDongle, dongle data arriving in onData is
 * written to SPP one blocking write at a time, and link changes are reported as BleStausInfo
 * records.
 */
package com.melsadex.join.iot.usb_dongle;

import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives legacy LE scan results through onLeScan, and is called back through onData and
 * onBlePeriphConfigureChange by the BleDongleProtocol that both constructors create with this
 * instance. Much of the state is static, so the target device, the peripheral list, the
 * remote-control flag and the last key values are shared by every instance in the process.
 */
public class BleDongle implements BluetoothAdapter.LeScanCallback, BleDongleProtocol.BleProtocolInterface {
    private static final String TAG = BleDongle.class.getSimpleName();
    private static final String TAG_CLASS = BleDongle.class.getSimpleName();
    /**
     * Assigned only at the end of the second constructor, after initBle and initBluetooth have
     * run, so those steps see the value left by any earlier instance, or false at first. When true
     * it enables toasts, the remote-control callbacks, the BluetoothHidHost reflection path and
     * automatic pairing confirmation, and it ends onLeScan before the name match and the
     * peripheral list lookup.
     */
    private static boolean IS_REMOTE_CONTROL = false;
    public static final String FOUND_NAME = "IPLUCLD";//第一次配对的广播名
    public static final String RECON_NAME = "IPL-RECON";//重连的广播名
    public static final int BLE_OTA_START = 0xFF01;
    public static final int BLE_OTA_END = 0xFF02;

    /**
     * Chooses the status code sent on the next GATT connect: true gives code 1 through
     * getMac2Bytes, false gives code 2; the connect branch resets it to false after using it.
     */
    private volatile boolean isFirstPair = false;//是否是第一次配对
    /**
     * Set to true only in startConnectGatt and back to false only in initBluetooth, so once a GATT
     * attempt has started, connectBlueTooth returns at once unless initBluetooth runs again; the
     * input-profile broadcast handler combines it with isConnected to pick an immediate or a
     * delayed GATT attempt.
     */
    private volatile boolean isConnectedClassical = false;//经典蓝牙是否已连接

    /**
     * Static, so every instance shares one target device; written by onLeScan, getBondedDevice and
     * setBluetoothDevice, cleared by release, and read by the GATT callback and the broadcast
     * receiver to tell whether an event concerns the target.
     */
    private static BluetoothDevice bluetoothDevice;
    /**
     * Set by the receiver when the adapter reports STATE_OFF and cleared on a GATT connect; while
     * true, the input-profile connected broadcast starts a GATT connection at once even if the
     * other connection flags are still set from before the switch-off.
     */
    private volatile boolean isBluetoothAdapterTurnOff;//设备蓝牙是否关闭，蓝牙开关切换后会为true

    //操作
    private static final int ACTION_START_UPGRADE = 0;
    private static final int ACTION_DOING_UPGRADE = 1;
    private static final int ACTION_DOING_UPGRADE_LAST = 2;
    private static final int ACTION_END_UPGRADE = 3;
    /**
     * Read when runnableExecuteAction runs, not when it is posted, and handed to executeAction;
     * holds one of the ACTION_* values.
     */
    private volatile int currentAction;

    private DongleProtocol dongleProtocol;
    /**
     * Guards the two advertisement-pattern branches of onLeScan so that only the first matching
     * result starts a GATT connection; set there and cleared only in the STATE_CONNECTED branch of
     * the GATT callback.
     */
    private boolean isLeScan = false;
    /**
     * The first four UUIDs are 16-bit assigned numbers written in the Bluetooth base UUID form
     * (0x180A, 0x2A28, 0x1812, 0x2A4D); the UUID objects below are vendor 128-bit values compared
     * by equals against discovered services and characteristics.
     */
    private static final String DEVICE_INFO_UUID_SERVICE = "0000180A-0000-1000-8000-00805f9b34fb";
    private static final String DEVICE_INFO_UUID_CHARACTERISTIC = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String SERVICE_UUID_HUMAN_INTERFACE_DEVICE = "00001812-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_UUID_HID_REPORT = "00002a4d-0000-1000-8000-00805f9b34fb";
    private static final UUID SERVICE_UUID_OTA = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    private static final UUID CHARACTERISTIC_UUID_OTA = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    private static final UUID SERVICE_UUID_MIC = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1911");
    private static final UUID CHARACTERISTIC_UUID_MIC = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b18");
    private static final UUID SERVICE_UUID_SPP = UUID.fromString("10111213-1415-1617-1819-1a1b1c1d1931");
    private static final UUID CHARACTERISTIC_UUID_SPP = UUID.fromString("10111213-1415-1617-1819-1a1b1c1d2b31");

    /**
     * ATT handles passed to writeToDongle; writeDongle picks the MIC handle for the MIC
     * characteristic and the SPP handle for every other characteristic, including the SPP one
     * itself.
     */
    private static final int IPL_GATT_OTA_HANDLE = 0x0030;
    private static final int IPL_GATT_HID_HANDLE = 0x001d;
    private static final int IPL_GATT_MIC_HANDLE = 0x0034;
    private static final int IPL_GATT_SPP_HANDLE = 0x003c;

    private static final String BLE_DEVICE_INFO = "ble_device_info";
    private static final String BLE_DEVICE_NAME = "TJTaiDa";
    private static final String BLE_DEVICE_NAME2 = "IOTDETECT";
    private static final String BLE_DEVICE_PAIR_DATA = "0809544A546169446102010503198001050212180F180E0954656C696E6B2052656D6F7465";
    private static final String BLE_DEVICE_TIMING_DATA = "0AFF";
    /**
     * Peripheral list matched against each scan result in connectBleDevices; the setter swaps in
     * the caller's list object, so the list is replaced as a whole by the constructors,
     * onBlePeriphConfigureChange and onBleDeviceData rather than edited in place.
     */
    private static List<BlePeriphDeviceInfo> blePeriphDeviceInfos = new ArrayList<>();
    /**
     * Scan results need an rssi strictly above the bound: the name match in onLeScan uses -100,
     * while the two advertisement-pattern branches use the -200 bound below, so a result at -150
     * passes those branches but fails the name match.
     */
    private static final int CONNECT_RSSI = -100;//信号强度限制
    private static final int CONNECT_RSSI_REMOTE_CONTROL = -200;//信号强度限制


    private Context context;
    private SharedPreferences sharedPreferences;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic[] btGattC;
    private boolean mScanning;
    private Handler mainHandler, workHandler;
    private HandlerThread handlerThread;
    private Runnable runnableStartUpgrade, runnableDoingUpgrade, runnableEndUpgrade, runnableExecuteAction, runnableSendKeyEvent, runnableSendKeyEventVoice;
    private BluetoothManager mBluetoothManager;
    private Instrumentation instrumentation;
    /**
     * isConnected follows GATT STATE_CONNECTED and STATE_DISCONNECTED; isConnecting is set by
     * startConnectGatt and STATE_CONNECTING and cleared on either final state; isManualGattConnect
     * marks a connection started by startConnectGatt so the connect branch delays its status
     * report by 200 ms and then clears the flag.
     */
    private volatile boolean isConnected, isConnecting, isManualGattConnect;
    private BluetoothGattService bluetoothGattServiceHID,bluetoothGattServiceSpp;
    private BluetoothGattCharacteristic bluetoothGattCharacteristicUpgrade,bluetoothGattCharacteristicHID,bluetoothGattCharacteristicSpp;
    /**
     * Static key state written by keyDownEvent and keyUpEvent and read by the key runnables when
     * they run on the worker thread, so if two reports arrive before a runnable executes, it
     * injects the newer values.
     */
    private static int lastKeyAction, lastKeyDownCode, lastKeyDownRCKey;

    /**
     * onwriteSN counts successful SPP write callbacks and writeSN counts writeData calls that
     * returned true; both only feed log lines.
     */
    private long writeSN = 0, onwriteSN = 0;
    /**
     * Starts with no permits; writeData blocks in acquire after each write and is woken by a
     * release from onCharacteristicWrite or from a connection-state change. Each release is
     * skipped when availablePermits() is not 0, so repeated callbacks do not pile up permits that
     * would let later writes return without waiting.
     */
    private final Semaphore mWriteSemaphore = new Semaphore(0);
    private ReentrantLock reentrantLock = new ReentrantLock();
    private Condition condition = reentrantLock.newCondition();
    /**
     * Only the value 2 makes writeData return true; a connection change while a write is pending
     * forces 3, so the waiting writer returns false.
     */
    private volatile int writeDataState;//1是正在发送 2是发送为返回成功 3是失败
    private BleDongleProtocol mBleDongleProtocol;
    private BleDongleProtocol.BleStausInfo bleStatusInfo;
    private BlueToothRemoteControlCallBack blueToothRemoteControlCallBack;

    private BroadcastReceiver receiverBluetooth;
    private volatile boolean isBlueToothEnable;
    private BluetoothGattCallback bluetoothGattCallback;
    private final String BLUETOOTH_VERSION_PATH = "/etc/";
    /**
     * Filled by getFileVersionNameAndSoftVersion from a 16-character hex string: the first 12
     * characters go here and the last 4 into BLUETOOTH_VERSION.
     */
    private String BLUETOOTH_VERSION_FILE_NAME;
    private String BLUETOOTH_VERSION;
    private final String UPGRADE_UUID_SERVICE = "";
    private final String UPGRADE_UUID_CHARACTERISTIC = "";


    /**
     * initBle must run before initBluetooth because it creates workHandler, which getBondedDevice
     * posts to, and the GATT callback later passed to connectGatt. The protocol object is created
     * first so status reports from the receiver have a target; initBleDongle hands it unix_url,
     * and the peripheral list it returns then replaces the static list shared by all instances.
     */
    public BleDongle(Context context, String unix_url, DongleProtocol dongleProtocol) {
        this.context = context;
        this.dongleProtocol = dongleProtocol;
        this.mBleDongleProtocol = new BleDongleProtocol(BleDongle.this);
        this.bleStatusInfo = new BleDongleProtocol.BleStausInfo();
        boolean isinitSuccess = initBle();
        initBluetooth();
        Log.i(TAG, "BleDongle isinitSuccess==" + isinitSuccess);
        btGattC = new BluetoothGattCharacteristic[20];
        initBleDongle(unix_url);

        List<BlePeriphDeviceInfo> blePeriphDeviceInfos = mBleDongleProtocol.getBlePeriphConfig();
        setBlePeriphDeviceInfos(blePeriphDeviceInfos);

    }

    /**
     * Same start-up as the first constructor, then switches the process-wide mode to remote
     * control and keeps the callback that the GATT callback, the bond broadcast and the first-pair
     * scan branch report to.
     */
    public BleDongle(Context context, String unix_url, DongleProtocol dongleProtocol, boolean isRemoteControl, BlueToothRemoteControlCallBack blueToothRemoteControlCallBack) {
        this.context = context;
        this.dongleProtocol = dongleProtocol;
        this.mBleDongleProtocol = new BleDongleProtocol(BleDongle.this);
        this.bleStatusInfo = new BleDongleProtocol.BleStausInfo();
        boolean isinitSuccess = initBle();
        initBluetooth();
        Log.i(TAG, "BleDongle isinitSuccess==" + isinitSuccess);
        btGattC = new BluetoothGattCharacteristic[20];
        initBleDongle(unix_url);

        List<BlePeriphDeviceInfo> blePeriphDeviceInfos = mBleDongleProtocol.getBlePeriphConfig();
        setBlePeriphDeviceInfos(blePeriphDeviceInfos);

        IS_REMOTE_CONTROL = isRemoteControl;
        this.blueToothRemoteControlCallBack = blueToothRemoteControlCallBack;
    }

    public static List<BlePeriphDeviceInfo> getBlePeriphDeviceInfos() {
        return blePeriphDeviceInfos;
    }

    /**
     * Stores the caller's list reference without copying into a static field, so the list is
     * shared by all instances and read back by connectBleDevices through getBlePeriphDeviceInfos.
     */
    public static void setBlePeriphDeviceInfos(List<BlePeriphDeviceInfo> blePeriphDeviceInfos) {
        BleDongle.blePeriphDeviceInfos = blePeriphDeviceInfos;
    }


    /**
     * Thin wrappers: the dongle link itself lives in BleDongleProtocol, and each returns whatever
     * that object returns.
     */
    private boolean initBleDongle(String unix_url) {
        return (mBleDongleProtocol.initBleDongle(unix_url));
    }

    private void deinitBleDongle() {
        mBleDongleProtocol.deinitBleDongle();
    }

    private void onBleStatus(BleDongleProtocol.BleStausInfo status) {
        mBleDongleProtocol.onBleStatus(status);
    }

    private int writeToDongle(int att_handle, byte[] data, int len, int att_type) {
        return mBleDongleProtocol.writeToDongle(att_handle, data, len, att_type);
    }

    /**
     * Chooses the ATT handle by comparing UUID strings: the MIC characteristic maps to 0x0034 and
     * any other characteristic, SPP or not, to 0x003c; for example a notification from the OTA
     * characteristic still goes out with the SPP handle. The whole array length is passed as len.
     */
    private int writeDongle(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] data, int attType) {
        int handle = IPL_GATT_SPP_HANDLE;
        UUID uuid = bluetoothGattCharacteristic.getUuid();
        if (uuid.toString().equals(CHARACTERISTIC_UUID_SPP.toString())) {
            handle = IPL_GATT_SPP_HANDLE;
        } else if (uuid.toString().equals(CHARACTERISTIC_UUID_MIC.toString())) {
            handle = IPL_GATT_MIC_HANDLE;
        }
        return writeToDongle(handle, data, data.length, attType);
    }

    /**
     * Entry point for bytes from the dongle: they are written to the SPP characteristic through
     * writeData, which blocks this caller until the write callback or a connection change arrives.
     * Returns false at once when service discovery has not found the SPP characteristic, and false
     * when the write is refused or reported as failed.
     */
    @Override
    public boolean onData(int att_handle, byte[] data, int len, int att_type) {
        Log.i(TAG, "onDongleData called attHandle:" + IPL_GATT_SPP_HANDLE + "len:" + len + " attType:" + att_type + "bytes:[" + byte2HexStr(data) + "]");
        return writeData(bluetoothGattCharacteristicSpp, data);
    }

    /**
     * Replaces the shared peripheral list with the one pushed by the protocol object; later scan
     * results are matched against it.
     */
    @Override
    public void onBlePeriphConfigureChange(ArrayList<BlePeriphDeviceInfo> bleperiphList) {
        setBlePeriphDeviceInfos(bleperiphList);
    }

    /**
     * Parses a type-0 block of 12-byte records: bytes 0-1 form the type, bit 0 of byte 2 is the
     * connect-required flag, and DongleProtocol.byte2mac reads the MAC from byte 3, with '-'
     * turned into ':' to match the colon form of BluetoothDevice.getAddress(). A block whose
     * length is not a positive multiple of 12 is dropped; 24 bytes give records at offsets 0 and
     * 12, 30 bytes give none.
     */
    private void onConfigureChange(int type, byte[] data, int vallen) {
        if (data == null) {
            Log.d(TAG, "onConfigureChange data==null");
            return;
        }
        Log.d(TAG, "onConfigureChange data.length==" + data.length + " configType==" + type);
        if (type == 0) {
            if (data != null && data.length > 0 && (data.length % 12) == 0) {
                ArrayList<BlePeriphDeviceInfo> bleperiphList = new ArrayList<>();
                for (int i = 0; i < data.length; i += 12) {
                    // BlePeriphDeviceInfo keeps only the low 8 bits, so the stored type equals
                    // byte i+1; record bytes 00 05 01 give type 5 with the connect flag set.
                    int devtype = (data[i] << 8) | (data[i + 1] & 0x00ff);
                    boolean conn_require = ((data[i + 2] & 0x01) == 1);
                    BlePeriphDeviceInfo bleph = new BlePeriphDeviceInfo(devtype, conn_require, DongleProtocol.byte2mac(data, i + 3, true).replace('-', ':'));
                    bleperiphList.add(bleph);
                }
                onBleDeviceData(bleperiphList);
            }
        }
    }

    /**
     * Implemented in native code; returns the raw configuration block that loadConfigure parses,
     * or null.
     */
    private native byte[] loadRawConfig(int configType);

    /**
     * Parses the native block with the same 12-byte record layout as onConfigureChange and passes
     * the result to onBleDeviceData; null or badly sized data leaves the current list untouched.
     */
    private void loadConfigure(int configType) {
        Log.d(TAG, "loadConfigure enter");
        byte[] data = loadRawConfig(0);
        if (data == null) {
            Log.d(TAG, "loadConfigure data==null");
            return;
        }
        Log.d(TAG, "loadConfigure data.length==" + data.length);
        if (data != null && data.length > 0 && (data.length % 12) == 0) {
            ArrayList<BlePeriphDeviceInfo> bleperiphList = new ArrayList<>();
            for (int i = 0; i < data.length; i += 12) {
                int type = (data[i] << 8) | (data[i + 1] & 0x00ff);
                boolean conn_require = ((data[i + 2] & 0x01) == 1);
                BlePeriphDeviceInfo bleph = new BlePeriphDeviceInfo(type, conn_require, DongleProtocol.byte2mac(data, i + 3, true).replace('-', ':'));
                bleperiphList.add(bleph);
            }
            onBleDeviceData(bleperiphList);
        }
    }

    /**
     * Logs each record, then replaces the shared list with this one.
     */
    private void onBleDeviceData(List<BlePeriphDeviceInfo> blePeriphList) {
        Log.i(TAG, " onBleDeviceData blePeriphList.szie() " + blePeriphList.size());
        for (int i = 0; i < blePeriphList.size(); i++) {
            BlePeriphDeviceInfo blePeriphDeviceInfo = blePeriphList.get(i);
            Log.i(TAG, "onBleDeviceData blePeriphFilter==" + blePeriphDeviceInfo.toString());
        }
        setBlePeriphDeviceInfos(blePeriphList);
    }

    /**
     * Same path as onData: the bytes go to the SPP characteristic through the blocking writeData.
     */
    private boolean onDongleData(int attHandle, byte[] data, int len, int attType) {
        Log.i(TAG, "onDongleData called attHandle:" + IPL_GATT_SPP_HANDLE + "len:" + len + " attType:" + attType + "bytes:[" + byte2HexStr(data) + "]");
        return writeData(bluetoothGattCharacteristicSpp, data);
    }

    /**
     * Called for each advertisement; results without a name are dropped. Two fixed hex patterns
     * searched in the text built by byte2HexStr select first pairing or reconnection, and either
     * one stops scanning, records the device and posts startConnectGatt to the worker thread. In
     * remote-control mode handling ends after those checks; otherwise the name match and the
     * peripheral list lookup also run for the same result.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.i(TAG, "onLeScan  rssi=" + rssi + "name:" + device.getName() + " address:" + device.getAddress() + "data:" + byte2HexStr(scanRecord));
        if (device.getName() == null)
            return;
        // First-pairing pattern: isFirstPair makes the later connect report status code 1, and in
        // remote-control mode the device is also handed to currentBleDeviceCallBack before the
        // connect is posted.
        if (byte2HexStr(scanRecord).contains("080949504C55434C44020105") && rssi > CONNECT_RSSI_REMOTE_CONTROL) {
            printLogI(TAG_CLASS, "onLeScan", " get IPLUCLD start connect");
            if (isLeScan) {
                printLogI(TAG_CLASS, "onLeScan", " get IPLUCLD is isLeScan return!");
                return;
            }
            isLeScan = true;
            isFirstPair = true;
            stopGetBleDevices();
            bluetoothDevice = device;
            if (IS_REMOTE_CONTROL) {
                blueToothRemoteControlCallBack.currentBleDeviceCallBack(device);
            }
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    startConnectGatt();
                }
            });
        } else if (byte2HexStr(scanRecord).contains("0A0949504C2D5245434F4E") && rssi > CONNECT_RSSI_REMOTE_CONTROL) {
            printLogI(TAG_CLASS, "onLeScan", " get IPL-RECON start connect");
            if (isLeScan) {
                printLogI(TAG_CLASS, "onLeScan", " get IPL-RECON is isLeScan return!");
                return;
            }
            // The reconnection pattern is honoured only for an address already in the adapter's
            // bonded set, which isBondedDevice searches.
            if (!isBondedDevice(device.getAddress())) {
                printLogI(TAG_CLASS, "onLeScan", " get IPL-RECON not bonded return!");
                return;
            }
            isLeScan = true;
            isFirstPair = false;
            stopGetBleDevices();
            bluetoothDevice = device;
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    startConnectGatt();
                }
            });
        }
        if (IS_REMOTE_CONTROL) {
            return;
        }
        // Name match: exact name, rssi above -100, and the hex text must not contain
        // BLE_DEVICE_TIMING_DATA. While isConnecting is set, further matches are ignored until a
        // final GATT state clears it.
        if (device.getName().equals(BLE_DEVICE_NAME) && rssi > CONNECT_RSSI && !byte2HexStr(scanRecord).contains(BLE_DEVICE_TIMING_DATA)) {
            Log.i(TAG, "onLeScan get " + BLE_DEVICE_NAME + " start connect");
            if (isConnecting) {
                Log.i(TAG, "onLeScan get " + BLE_DEVICE_NAME + " is Connecting return!");
                return;
            }
            isFirstPair = true;
            stopGetBleDevices();
            // Any current GATT client is dropped before switching to the new device: disconnect
            // and close when connected, close alone otherwise. The chain then goes through
            // connectBlueTooth, which, while isConnectedClassical is unset, bonds or connects the
            // input profile before any new GATT connection.
            if (isConnected && bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            } else if (bluetoothGatt != null) {
                bluetoothGatt.close();
            }
            bluetoothDevice = device;
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectBlueTooth();
                }
            });
        }
        // Runs for every named result that reaches this point, including ones handled above, so a
        // device can be both the GATT target and a peripheral-list entry.
        connectBleDevices(device, scanRecord);
    }


    /**
     * Looks the advertiser up in the shared peripheral list by exact address string, skipping
     * addresses already in BleDevice's connected list, checked while holding that list's monitor.
     * For a connect-required entry the address is added to that list before the BleDevice is
     * built, so later advertisements from the same device return early; entries without the flag
     * build a BleDevice with connect=false on every advertisement, and each entry with the same
     * MAC builds its own.
     */
    private void connectBleDevices(BluetoothDevice device, byte[] scanRecord) {
        Log.d(TAG, "connectBleDevices device address==" + device.getAddress());
        String deviceMac = device.getAddress();
        List<BlePeriphDeviceInfo> blePeriphDeviceInfoList = BleDongle.getBlePeriphDeviceInfos();
        if (blePeriphDeviceInfoList == null || blePeriphDeviceInfoList.isEmpty()) {
            Log.d(TAG, "connectBleDevices blePeriphDeviceInfoList is empty");
            return;
        }
        Log.d(TAG, "connectBleDevices blePeriphDeviceInfoList size==" + blePeriphDeviceInfoList.size());
        List<String> connectedMacs = BleDevice.getConnectedDevicesMacList();
        Log.d(TAG, "connectBleDevices connectedMacs size==" + connectedMacs.size());
        synchronized (connectedMacs) {
            if (!connectedMacs.isEmpty()) {//已经连接直接return
                for (String mac : connectedMacs) {
                    if (mac.equals(deviceMac)) {
                        return;
                    }
                }
            }
        }
        for (BlePeriphDeviceInfo blePeriphDeviceInfo : blePeriphDeviceInfoList) {
            if (blePeriphDeviceInfo.mac.equals(deviceMac)) {
                if (blePeriphDeviceInfo.conn_require) {
                    BleDevice.addConnectedDeviceMac(deviceMac);
                    new BleDevice(device, context, dongleProtocol, true, blePeriphDeviceInfo.type, scanRecord);//连接
                } else {
                    new BleDevice(device, context, dongleProtocol, false, blePeriphDeviceInfo.type, scanRecord);//不连接
                }
            }
        }
    }

    /**
     * Drops any previous GATT client through close(), then marks the attempt: isConnectedClassical
     * makes later connectBlueTooth calls return early, and isManualGattConnect makes the connect
     * branch delay its status report. The HID service and characteristic are cleared so the next
     * STATE_CONNECTED runs full service discovery instead of only re-enabling notification. The
     * MAC is saved before connectGatt is called with autoConnect false, a direct attempt.
     */
    private void startConnectGatt() {
        close();
        Log.i(TAG, "startConnectGatt enter");
        if (bluetoothDevice == null) {
            Log.e(TAG, "startConnectGatt bluetoothDevice==null");
            return;
        }
        isConnecting = true;
        isConnectedClassical = true;
        isManualGattConnect = true;
        showToast("发起IOT gatt连接中");
        saveBleDeviceMac(bluetoothDevice.getAddress());
        bluetoothGattServiceHID = null;
        bluetoothGattCharacteristicHID = null;
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback);
    }


    /**
     * The receiver is removed first so no broadcast can start another connection, then scanning
     * stops and the GATT client is closed before the shared static device and the callback are
     * cleared.
     */
    public void release() {
        Log.i(TAG, "release enter");
        unregisterBluetoothReceiver();
        stopGetBleDevices();
        close();
        bluetoothDevice = null;
        blueToothRemoteControlCallBack = null;
    }

    /**
     * Sets the static target device for all instances; it does not start a connection.
     */
    public static void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        BleDongle.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Returns false before creating the handlers or the GATT callback when the system lacks the LE
     * feature, so workHandler, mainHandler and bluetoothGattCallback stay null in that case.
     * Otherwise the blueToothWork HandlerThread's looper runs every posted startConnectGatt,
     * connectBlueTooth and key injection through workHandler, while mainHandler shows toasts and
     * sends post-connect status reports.
     */
    private boolean initBle() {
        Log.i(TAG, "init enter");
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "do not support ble", Toast.LENGTH_LONG).show();
            Log.i(TAG, "init do not support ble return");
            return false;
        }
        mainHandler = new Handler(Looper.getMainLooper());
        handlerThread = new HandlerThread("blueToothWork");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        runnableExecuteAction = new Runnable() {
            @Override
            public void run() {
                executeAction(currentAction);
            }
        };


        // Reads the static key values when it runs; the plain path injects lastKeyDownCode with
        // the last action.
        runnableSendKeyEvent = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "runnableSendKeyEvent lastKeyAction==" + lastKeyAction + " lastKeyDownCode==" + lastKeyDownCode);
                sendKeyCodeEvent(lastKeyAction, lastKeyDownCode);
            }
        };
        // Taken when the last pressed report key was 0xe7: injects fixed keycode 45, with meta
        // state 2 on the down event only, in place of the report value.
        runnableSendKeyEventVoice = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "runnableSendKeyEventVoice lastKeyAction==" + lastKeyAction + " lastKeyDownCode==" + 57 + " and " + 45);
                sendKeyCodeEvent(lastKeyAction, 45, 2);
            }
        };


        // One callback object serves every connectGatt call; steps that touch the discovered
        // characteristics are posted to workHandler, and post-connect status reports go through
        // mainHandler.
        bluetoothGattCallback = new BluetoothGattCallback() {
            /**
             * 连接状态改变时的回调
             * @param gatt
             * 当前与底层蓝牙设备的连接
             * @param status
             * 如果蓝牙操作执行成功，该参数带有BluetoothGatt#GATT_SUCCESS
             * @param newState
             * 当前的连接状态
             */
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // In remote-control mode every state change is reported to the callback first.
                // STATE_CONNECTED clears the scan and connecting guards, stops scanning and starts
                // or resumes notification setup; STATE_DISCONNECTED reports status 0;
                // STATE_CONNECTING only sets isConnecting. Other states, such as DISCONNECTING,
                // change nothing.
                super.onConnectionStateChange(gatt, status, newState);
                Log.i(TAG, "onConnectionStateChange  newState==" + newState);
                if (IS_REMOTE_CONTROL) {
                    blueToothRemoteControlCallBack.bleGattConnectCallBack(status, newState);
                }

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    isLeScan = false;
                    isConnecting = false;
                    stopGetBleDevices();
                    showToast("IOT gatt连接成功");
                    Log.i(TAG, "onConnectionStateChange  newState==BluetoothProfile.STATE_CONNECTED mac.bytelen " + bluetoothDevice.getAddress().getBytes().length);
                    isConnected = true;
                    isBluetoothAdapterTurnOff = false;
                    if (bluetoothGatt != null) {
                        workHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // When the HID service and characteristic are still known from an
                                // earlier discovery, only the notification is re-enabled;
                                // startConnectGatt clears both, so a connect it started always
                                // runs discoverServices.
                                if (bluetoothGattCharacteristicHID == null || bluetoothGattServiceHID == null) {
                                    bluetoothGatt.discoverServices();
                                } else {
                                    setHIDCharacterNotify();
                                }
                            }
                        });
                    } else {
                        //bluetoothGatt 为 null 时延时再处理
                        workHandler.postDelayed(new Runnable() {
                            // bluetoothGatt is assigned from connectGatt's return value in
                            // startConnectGatt, so when this callback arrives before that, the
                            // check is repeated once after 50 ms; if the field is still null,
                            // nothing more is tried.
                            @Override
                            public void run() {
                                if (bluetoothGattCharacteristicHID == null || bluetoothGattServiceHID == null) {
                                    if (bluetoothGatt != null) {
                                        bluetoothGatt.discoverServices();
                                    } else {
                                        Log.i(TAG, "bluetoothGatt==null");
                                    }
                                } else {
                                    setHIDCharacterNotify();
                                }
                            }
                        }, 50);

                    }

                    // Status record for the connect: code 1 after a first-pair match, 2 otherwise;
                    // the disconnect branch and the adapter-off broadcast use 0.
                    if (isFirstPair) {
                        bleStatusInfo.setName(bluetoothDevice.getName(), "b00");
                        bleStatusInfo.getMac2Bytes(1, bluetoothDevice.getAddress());//配对
                        isFirstPair = false;
                    } else {
                        bleStatusInfo.setName(bluetoothDevice.getName(), "b00");
                        bleStatusInfo.getMac2Bytes(2, bluetoothDevice.getAddress());//激活
                    }
                    // Both branches release a writer still blocked in writeData (state 1, no
                    // permit waiting) with state 3 so it returns false, then send the status; a
                    // connect started by startConnectGatt waits 200 ms first and clears
                    // isManualGattConnect.
                    if (isManualGattConnect) {
                        //手动发起的连接，延时通知连接情况并关闭isManualGattConnect
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int availablePermits = mWriteSemaphore.availablePermits();
                                if (availablePermits == 0 && writeDataState == 1) {//等待数据返回
                                    Log.i(TAG, "mWriteSemaphore.release()");
                                    writeDataState = 3;
                                    mWriteSemaphore.release();
                                }
                                isManualGattConnect = false;
                                sendBleStatus(bleStatusInfo);
                            }
                        }, 200);
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                int availablePermits = mWriteSemaphore.availablePermits();
                                if (availablePermits == 0 && writeDataState == 1) {//等待数据返回
                                    Log.i(TAG, "mWriteSemaphore.release()");
                                    writeDataState = 3;
                                    mWriteSemaphore.release();
                                }
                                sendBleStatus(bleStatusInfo);
                            }
                        });
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    showToast("IOT gatt连接断开");
                    isConnecting = false;
                    isConnected = false;
                    bleStatusInfo.getMac2Bytes(0, bluetoothDevice.getAddress());//关闭
                    // Releases a pending writer the same way as the connect branch, but the status
                    // is sent directly on the callback's thread rather than through mainHandler.
                    int availablePermits = mWriteSemaphore.availablePermits();
                    if (availablePermits == 0 && writeDataState == 1) {//等待数据返回
                        Log.i(TAG, "mWriteSemaphore.release()");
                        writeDataState = 3;
                        mWriteSemaphore.release();
                    }
                    sendBleStatus(bleStatusInfo);
                } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    isConnecting = true;
                }
            }

            /**
             * GATT客户端发现了远程设备提供的服务和属性
             * @param gatt
             * 当前与底层蓝牙设备的连接
             * @param status
             * 如果远程设备服务提供执行成功，该参数带有BluetoothGatt#GATT_SUCCESS
             */
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.w(TAG, "onServicesDiscovered received: " + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "onServicesDiscovered received: BluetoothGatt.GATT_SUCCESS");
                    try {
                        // Walks every characteristic of every service, storing each in btGattC in
                        // discovery order and turning on local notification delivery for those
                        // with PROPERTY_NOTIFY. btGattC starts with 20 slots and grows by exactly
                        // one per extra characteristic; 23 characteristics cause three copies
                        // ending at length 23. An exception in the walk is printed and the HID and
                        // SPP lookup still runs.
                        List<BluetoothGattService> btGattServiceList = gatt.getServices();
                        Log.w(TAG, "onServicesDiscovered BluetoothGattService List size : " + btGattServiceList.size());

                        int item = 0;
                        int i;
                        for (i = 0; i < btGattServiceList.size(); i++) {
                            BluetoothGattService bts = btGattServiceList.get(i);
                            Log.i(TAG, "onServicesDiscovered =>BluetoothGattService[" + i + "] uuid" + bts.getUuid().toString() +
                                    " getInstanceId " + bts.getInstanceId() + " getType " + bts.getType() + "value ");
                            List<BluetoothGattCharacteristic> btGattCharacteristic = btGattServiceList.get(i).getCharacteristics();
                            for (int j = 0; j < btGattCharacteristic.size(); j++) {
                                if (item >= btGattC.length) {
                                    btGattC = Arrays.copyOf(btGattC, item + 1);
                                }
                                btGattC[item] = btGattCharacteristic.get(j);
                                Log.i(TAG, "onServicesDiscovered ===>GattCharacteristic[" + j + "] uuid" + btGattC[item].getUuid().toString() +
                                        " getInstanceId " + btGattC[item].getInstanceId() + " getProperties " + btGattC[item].getProperties());
                                if ((btGattC[item].getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) //noti
                                {
                                    boolean enablenoti = !false;
                                    // setCharacteristicNotification changes only the local
                                    // client's routing of notifications to
                                    // onCharacteristicChanged; its result is logged and not acted
                                    // on.
                                    if (bluetoothGatt.setCharacteristicNotification(btGattC[item], enablenoti) == true) {
                                        Log.i(TAG, "onServicesDiscovered ===>GattCharacteristic[" + j + "] uuid" + btGattC[item].getUuid().toString() +
                                                " success");
                                    } else
                                        Log.i(TAG, "onServicesDiscovered ===>GattCharacteristic[" + j + "] uuid" + btGattC[item].getUuid().toString() +
                                                " fail");
                                }
                                item++;

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the walk whether or not it threw, and fills the HID and SPP
                    // fields that writeData and setHIDCharacterNotify depend on.
                    getServiceAndCharacteristicHumanInputDevice();
                    showToast("IOT获取服务成功");
                } else {
                    Log.w(TAG, "onServicesDiscovered received: BluetoothGatt.Fail");
                }

            }

            /**
             * 调用readCharacteristic(BluetoothGattCharacteristic)的结果回调
             * @param gatt
             * 调用此回调的远程设备的GATT的连接
             * @param characteristic
             * 被读取特性,这是状态码,显示了这个操作成功与否
             * @param status
             * GATT操作成功，该参数带有BluetoothGatt#GATT_SUCCESS
             */
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // On success the value is hex-encoded and passed to
                // getFileVersionNameAndSoftVersion, which accepts only 8-byte values (16 hex
                // characters). The read is requested by getServiceAndCharacteristicDeviceInfo.
                Log.w(TAG, "onCharacteristicRead received: " + status + "threadID=" + Thread.currentThread().getId());
                super.onCharacteristicRead(gatt, characteristic, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "onCharacteristicRead " + characteristic.getUuid().toString() + " received: BluetoothGatt.GATT_SUCCESS");
                    byte[] data = characteristic.getValue();
                    Log.w(TAG, "onCharacteristicRead data.length==" + data.length);
                    String dataString = Arrays.toString(data);
                    showToast(dataString);
                    Log.w(TAG, "onCharacteristicRead dataString==" + dataString);
                    String dataHex = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).toString();
                    Log.w(TAG, "onCharacteristicRead dataHex==" + dataHex);
                    String dataStr = byte2HexStr(data);
                    Log.w(TAG, "onCharacteristicRead data==" + dataStr);

                    showToast(dataStr);
                    //获取蓝牙文件名称和版本号
                    getFileVersionNameAndSoftVersion(dataStr);
                }
            }

            /**
             * 发送一个写请求响应的回调, 在调用设备写特性或者特性 描述符失败，将会调用失败
             * @param gatt
             * 当前与底层蓝牙设备的连接
             * @param characteristic
             * 被写入的特性
             * @param status
             * 如果蓝牙操作执行成功，该参数带有BluetoothGatt#GATT_SUCCESS
             */
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Only writes to the SPP characteristic take part in the writeData handshake:
                // status 0 (GATT_SUCCESS) sets state 2 and anything else 3, and the waiting writer
                // is released unless a permit is already pending. Writes to other characteristics
                // are only logged.
                Log.w(TAG, "onCharacteristicWrite received: " + status + "threadID=" + Thread.currentThread().getId());
                super.onCharacteristicWrite(gatt, characteristic, status);
                if (characteristic.getUuid().equals(CHARACTERISTIC_UUID_SPP)) {
                    if (status == 0) {
                        writeDataState = 2;
                        Log.w(TAG, "onwriteSN " + onwriteSN + " onCharacteristicWrite " + characteristic.getUuid().toString() + " received: BluetoothGatt.GATT_SUCCESS" + " threadID=" + Thread.currentThread().getId());
                        onwriteSN++;
                    } else {
                        writeDataState = 3;
                        Log.e(TAG, "onCharacteristicWrite Fail");
                    }
                    int availablePermits = mWriteSemaphore.availablePermits();
                    if (availablePermits == 0) {//等待数据返回
                        Log.i(TAG, "mWriteSemaphore.release()");
                        mWriteSemaphore.release();
                    }

                }
            }

            /**
             * HID报告数据按键处理，其他特性数据转发给dongle
             */
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // HID report notifications become key events; every other characteristic that
                // discovery enabled for notification is forwarded to the dongle with att_type 4
                // and the handle chosen by writeDongle.
                super.onCharacteristicChanged(gatt, characteristic);
                Log.i(TAG, "onCharacteristicChanged");
                UUID characteristicUUID = characteristic.getUuid();
                Log.i(TAG, "onCharacteristicChanged uuid==" + characteristicUUID.toString());
                byte[] receiveData = characteristic.getValue();
                Log.i(TAG, "onCharacteristicChanged receiveData==" + byte2HexStr(receiveData));
                if (characteristicUUID.equals(UUID.fromString(CHARACTERISTIC_UUID_HID_REPORT))) {
                    handleInputAction(receiveData);
                } else {
                    writeDongle(characteristic, receiveData, 4);
                }
            }

            /**
             * 读取已知附件的结果回调
             * @param gatt
             * @param descriptor
             * @param status
             */
            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                Log.i(TAG, "onDescriptorRead");
            }

            /**
             *  发送一个写入描述符的结果回调 可用writeDescriptor(BluetoothGattDescriptor)
             * @param gatt
             * @param descriptor
             * @param status
             */
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Log.i(TAG, "onDescriptorWrite");
            }

            /**
             * 可靠写入事务的结果回调。
             * @param gatt
             * @param status
             */
            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
                Log.i(TAG, "onReliableWriteCompleted");
            }

            /**
             * 当前远程设备的RSSI(读信号强度)结果回调
             * @param gatt
             * @param rssi
             * @param status
             */
            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
            }
        };

        Log.i(TAG, "initBle end");
        return true;
    }

    private void sendBleStatus(BleDongleProtocol.BleStausInfo bleStatus) {
        Log.i(TAG, "sendBleStatus status==" + bleStatus.status);
        onBleStatus(bleStatus);
    }

    /**
     * Registers the receiver before enabling the adapter so the STATE_CHANGED broadcast for the
     * switch-on reaches getBondedDevice; with the adapter already on, the bonded lookup runs now
     * instead. Without an adapter nothing else happens.
     */
    private void initBluetooth() {
        isFirstPair = false;
        isConnectedClassical = false;
        registerBluetoothReceiver();
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                getBondedDevice();
            } else {
                mBluetoothAdapter.enable();
            }
        }
    }

    /**
     * 在已配对设备中查找目标设备并连接，找不到则开始扫描
     */
    private void getBondedDevice() {
        // The first bonded device whose name equals BLE_DEVICE_NAME becomes the target and
        // connectBlueTooth runs 200 ms later on the worker thread; scanning starts only when none
        // matches or there is no adapter.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        Set<BluetoothDevice> bluetoothDeviceSet = (mBluetoothAdapter == null) ? null : mBluetoothAdapter.getBondedDevices();
        if (bluetoothDeviceSet != null) {
            for (BluetoothDevice device : bluetoothDeviceSet) {
                String bondedName = device.getName();
                String bondedAddress = device.getAddress();
                Log.i(TAG, "getBondedDevice bondedName==" + bondedName + " bondedAddress==" + bondedAddress);
                if (BLE_DEVICE_NAME.equals(bondedName)) {
                    bluetoothDevice = device;
                    workHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectBlueTooth();
                        }
                    }, 200);
                    return;
                }
            }
        }

        startGetBleDevices();
    }

    /**
     * Removes the bond of each bonded device named BLE_DEVICE_NAME through removeBond looked up by
     * reflection, logging false when the call throws, then starts scanning.
     */
    private void reBondedDevice() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        Set<BluetoothDevice> bluetoothDeviceSet = (mBluetoothAdapter == null) ? null : mBluetoothAdapter.getBondedDevices();
        if (bluetoothDeviceSet != null) {
            for (BluetoothDevice device : bluetoothDeviceSet) {
                String bondedName = device.getName();
                Log.i(TAG, "getBondedDevice bondedName==" + bondedName);
                if (BLE_DEVICE_NAME.equals(bondedName)) {
                    boolean successful = false;
                    try {
                        Class<?> btDeviceInstance = Class.forName("android.bluetooth.BluetoothDevice");
                        Method removeBondMethod = btDeviceInstance.getMethod("removeBond");
                        successful = (Boolean) removeBondMethod.invoke(device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "successful==" + successful);
                }
            }
        }
        startGetBleDevices();
    }

    /**
     * Uses the legacy startLeScan with this object as callback, so results reach onLeScan; returns
     * the adapter's answer, or false when there is no adapter.
     */
    public boolean startGetBleDevices() {
        Log.i(TAG, "startGetBleDevices enter");
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.startLeScan(this);
        }
        return false;
    }

    /**
     * Cancels classic discovery through stopScanning and then the LE scan; stopLeScan is given the
     * same callback object that startGetBleDevices registered.
     */
    private void stopGetBleDevices() {
        Log.i(TAG, "stopGetBleDevices enter");
        stopScanning();
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(this);
        }
    }

    private void stopScanning() {
        Log.i(TAG, "stopScanning enter");
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * One receiver handles adapter on/off, bond changes, input-profile connection changes and
     * pairing requests; the input-profile action is given as a literal string.
     */
    private void registerBluetoothReceiver() {
        Log.i(TAG, "registerBluetoothReceiver enter");
        receiverBluetooth = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.i(TAG, "onReceive action==" + action);
                if (action == null) {
                    return;
                }
                //蓝牙开关切换的广播
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // On STATE_OFF the target is reported as status 0 and the flags are reset.
                    // Then, for any state change seen while the adapter reports enabled, the
                    // bonded lookup runs once, and isBlueToothEnable blocks repeats until the next
                    // STATE_OFF clears it. For example OFF clears the flag, TURNING_ON finds the
                    // adapter not yet enabled, and ON runs getBondedDevice.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (blueState == BluetoothAdapter.STATE_OFF) {
                        //蓝牙关闭，通知断开状态
                        if (bleStatusInfo != null && bluetoothDevice != null) {
                            if (bluetoothDevice.getName() != null) {
                                bleStatusInfo.setName(bluetoothDevice.getName(), "b00");
                            }
                            if (bluetoothDevice.getAddress() != null) {
                                bleStatusInfo.getMac2Bytes(0, bluetoothDevice.getAddress());//关闭
                            }
                            bleStatusInfo.setStatus(0);
                            sendBleStatus(bleStatusInfo);
                        }
                        isBluetoothAdapterTurnOff = true;
                        isBlueToothEnable = false;
                    }
                    if (mBluetoothAdapter == null) {
                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    }
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {//蓝牙开
                        if (isBlueToothEnable) {
                            Log.d(TAG, "mBluetoothAdapter is already open");
                            return;
                        }
                        isBlueToothEnable = true;
                        Log.d(TAG, "mBluetoothAdapter is open");
                        getBondedDevice();
                    }
                } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    // In remote-control mode every bond change goes to the callback and nothing
                    // more. Otherwise, when the target reaches state 12, connectBlueTooth runs 100
                    // ms later; this continues the path where connectBlueTooth called createBond
                    // and returned.
                    BluetoothDevice bonddevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d(TAG, "bond---name====" + bonddevice.getName() + "--bond address====" + bonddevice.getAddress() + "--bond state====" + bonddevice.getBondState());
                    if (BleDongle.IS_REMOTE_CONTROL) {
                        blueToothRemoteControlCallBack.bleBondStateCallBack(bonddevice.getBondState(), bonddevice.getAddress());
                        return;
                    }
                    if (bluetoothDevice != null && bonddevice.getAddress().equals(bluetoothDevice.getAddress())) {
                        if (bonddevice.getBondState() == 12/*BOND_BONDED*/) {
                            workHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connectBlueTooth();
                                }
                            }, 100);
                        }
                    }
                    //输入设备连接状态变化的广播
                } else if (action.equals("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")) {
                    // Only a connected state for the target matters. With neither connection flag
                    // set (first connection) or after an adapter switch-off, GATT starts now; if a
                    // GATT attempt was made before but the link is not up, one attempt runs after
                    // 1 s if still not connected. When isConnected is already true nothing is
                    // done.
                    BluetoothDevice connectdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int beforestate = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
                    Log.d(TAG, "Bluetoothconnected----name==" + connectdevice.getName());
                    Log.d(TAG, "Bluetoothconnected----address==" + connectdevice.getAddress());
                    Log.d(TAG, "Bluetoothconnected---state=" + state);
                    Log.d(TAG, "Bluetoothconnected---oldState=" + beforestate);
                    if (state == BluetoothProfile.STATE_CONNECTED) {//已连接
                        if (bluetoothDevice != null && connectdevice.getAddress().equals(bluetoothDevice.getAddress())) {
                            if (!(isConnectedClassical || isConnected) || isBluetoothAdapterTurnOff) {//第一次连接或者切换蓝牙开关
                                workHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startConnectGatt();
                                    }
                                });
                            } else if (!isConnected) {//gatt未连接，稍后再尝试
                                workHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isConnected) {
                                            startConnectGatt();
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    }
                } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                    // In remote-control mode a pairing request from the target is confirmed
                    // automatically; requests from other devices, and all requests in the normal
                    // mode, are left alone.
                    BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String macAddress = bondDevice.getAddress();
                    printLogI(TAG_CLASS, "onReceive", "ACTION_PAIRING_REQUEST---address===" + macAddress + "----name==" + bondDevice.getName());
                    if (BleDongle.IS_REMOTE_CONTROL && bluetoothDevice != null && macAddress.equals(bluetoothDevice.getAddress())) {
                        printLogI(TAG_CLASS, "onReceive", "ACTION_PAIRING_REQUEST---setPairingConfirm");
                        bondDevice.setPairingConfirmation(true);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        context.registerReceiver(receiverBluetooth, intentFilter);
    }

    private void unregisterBluetoothReceiver() {
        if (receiverBluetooth != null) {
            context.unregisterReceiver(receiverBluetooth);
        }
    }

    /**
     * Three outcomes for the target: nothing when isConnectedClassical is set; createBond when it
     * has no bond, with the rest left to the bond broadcast; otherwise an input-device profile
     * proxy (profile 4) whose connection state is read by reflection. If that profile is not
     * connected, connect is invoked and the input-profile broadcast later starts GATT; if it is,
     * GATT is started directly. A device still bonding also takes the proxy path.
     */
    private void connectBlueTooth() {
        if (bluetoothDevice != null) {
            Log.d(TAG, "connectBlueTooth mac==" + bluetoothDevice.getAddress() + " name==" + bluetoothDevice.getName() + " bondState==" + bluetoothDevice.getBondState() + " isConnectedClassical==" + isConnectedClassical);
            if (isConnectedClassical) {
                return;
            }
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            Log.d(TAG, "connectBlueTooth mBluetoothAdapter isDiscovering==" + mBluetoothAdapter.isDiscovering());
            if (mBluetoothAdapter != null) {
                stopGetBleDevices();
                if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    boolean flag = bluetoothDevice.createBond();
                    Log.d(TAG, "connectBlueTooth createBond----flag==" + flag);
                } else {
                    Log.d(TAG, "connectBlueTooth getProfileProxy");
                    boolean isInputDevice = mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceDisconnected(int profile) {

                        }

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            // The reflected class depends on the mode, BluetoothHidHost in
                            // remote-control mode and BluetoothInputDevice otherwise; a missing
                            // class or method only prints the exception.
                            if (profile == 4/*INPUT_DEVICE*/) {
                                try {
                                    Class<?> profileClass = null;
                                    if (IS_REMOTE_CONTROL) {
                                        profileClass = Class.forName("android.bluetooth.BluetoothHidHost");
                                    } else {
                                        profileClass = Class.forName("android.bluetooth.BluetoothInputDevice");
                                    }
                                    Method getConnectionState = profileClass.getMethod("getConnectionState", BluetoothDevice.class);
                                    Method connect = profileClass.getMethod("connect", BluetoothDevice.class);
                                    int state = (Integer) getConnectionState.invoke(proxy, bluetoothDevice);
                                    Log.d(TAG, "connectBlueTooth getConnectionState state==" + state);
                                    if (state != BluetoothProfile.STATE_CONNECTED) {
                                        boolean isConnect = (Boolean) connect.invoke(proxy, bluetoothDevice);
                                        Log.d(TAG, "connectBlueTooth connect isConnect==" + isConnect);
                                    } else {
                                        workHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                startConnectGatt();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 4/*INPUT_DEVICE*/);
                    Log.d(TAG, "connectBlueTooth isInputDevice==" + isInputDevice);
                }
            }
        }
    }


    /**
     * Turns on local notification for the HID report characteristic only; used when a connect
     * finds that characteristic still known, and returns with a log line when it is not.
     */
    private void setHIDCharacterNotify() {
        if (bluetoothGattCharacteristicHID == null) {
            Log.w(TAG, "setHIDCharacterNotify bluetoothGattCharacteristicHID==null");
            return;
        }
        try {
            boolean isNotifySuccess = bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristicHID, true);
            Log.w(TAG, "setHIDCharacterNotify isNotifySuccess==" + isNotifySuccess);
            if (isNotifySuccess) {
                showToast("监听 HID特征 notify 成功 等待数据传输");
            } else {
                showToast("监听 HID特征 notify 失败");
            }
        } catch (Exception e) {
            Log.w(TAG, "setHIDCharacterNotify catch");
            e.printStackTrace();
        }
    }

    /**
     * The HID service and report characteristic are required first; if either is missing the SPP
     * lookup is skipped, leaving bluetoothGattCharacteristicSpp with whatever value it held. The
     * SPP characteristic is found with the same notify-then-indicate preference.
     */
    private void getServiceAndCharacteristicHumanInputDevice() {
        Log.i(TAG, "getServiceAndCharacteristicHumanInputDevice enter");
        bluetoothGattServiceHID = bluetoothGatt.getService(UUID.fromString(SERVICE_UUID_HUMAN_INTERFACE_DEVICE));
        if (bluetoothGattServiceHID == null) {
            Log.e(TAG, "getServiceAndCharacteristicHumanInputDevice bluetoothGattServiceHID==null");
            showToast("获取HID服务失败");
            return;
        }
        bluetoothGattCharacteristicHID = findNotifyCharacteristic(bluetoothGattServiceHID, UUID.fromString(CHARACTERISTIC_UUID_HID_REPORT));
        if (bluetoothGattCharacteristicHID == null) {
            Log.e(TAG, "getServiceAndCharacteristicHumanInputDevice bluetoothGattCharacteristicDeviceInfo==null");
            showToast("获取HID特征失败");
            return;
        }

        bluetoothGattServiceSpp = bluetoothGatt.getService(SERVICE_UUID_SPP);
        if (bluetoothGattServiceSpp == null) {
            return;
        }
        bluetoothGattCharacteristicSpp = findNotifyCharacteristic(bluetoothGattServiceSpp, CHARACTERISTIC_UUID_SPP);
        if (bluetoothGattCharacteristicSpp == null) {
            return;
        }
        Log.i(TAG, "getServiceAndCharacteristicSPP success");
        showToast("成功 获取SPP特征");
    }

    /**
     * Two passes over the service's characteristics: first one with PROPERTY_NOTIFY and the wanted
     * UUID, where for the HID report UUID an instanceId of 0 is passed over; then, only if that
     * found nothing, one with PROPERTY_INDICATE and the wanted UUID, without the instanceId rule.
     * Two notifying report characteristics with instance ids 0 and 27 yield the one with 27; null
     * when neither pass matches.
     */
    private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGattService bluetoothGattService, UUID uuid) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = null;
        List<BluetoothGattCharacteristic> bluetoothGattCharacteristicList = bluetoothGattService.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : bluetoothGattCharacteristicList) {
            int properties = characteristic.getProperties();
            int instanceId = characteristic.getInstanceId();
            int writeType = characteristic.getWriteType();

            UUID myUuid = characteristic.getUuid();
            Log.i(TAG, "findNotifyCharacteristic uuid==" + myUuid.toString() + " properties==" + properties + " instanceId==" + instanceId + " writeType==" + writeType);
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) //noti
            {
                if (uuid.equals(characteristic.getUuid())) {
                    if (UUID.fromString(CHARACTERISTIC_UUID_HID_REPORT).equals(uuid) && characteristic.getInstanceId() == 0) {
                        //HID报告特征跳过instanceId为0的
                    } else {
                        bluetoothGattCharacteristic = characteristic;
                        break;
                    }
                }
            }
        }
        if (bluetoothGattCharacteristic != null) {
            return bluetoothGattCharacteristic;
        }
        for (BluetoothGattCharacteristic characteristic : bluetoothGattCharacteristicList) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) //indicate
            {
                if (uuid.equals(characteristic.getUuid())) {
                    bluetoothGattCharacteristic = characteristic;
                    break;
                }
            }
        }
        return bluetoothGattCharacteristic;
    }

    /**
     * Requests a read of characteristic 0x2A28 in the Device Information service (0x180A); the
     * answer arrives in onCharacteristicRead. A missing service or characteristic ends the method
     * with a log line.
     */
    private void getServiceAndCharacteristicDeviceInfo() {
        Log.i(TAG, "getServiceAndCharacteristicDeviceInfo enter");
        BluetoothGattService bluetoothGattServiceDeviceInfo = bluetoothGatt.getService(UUID.fromString(DEVICE_INFO_UUID_SERVICE));
        if (bluetoothGattServiceDeviceInfo == null) {
            Log.e(TAG, "getServiceAndCharacteristicDeviceInfo bluetoothGattServiceDeviceInfo==null");
            return;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristicDeviceInfo = bluetoothGattServiceDeviceInfo.getCharacteristic(UUID.fromString(DEVICE_INFO_UUID_CHARACTERISTIC));
        if (bluetoothGattCharacteristicDeviceInfo == null) {
            Log.e(TAG, "getServiceAndCharacteristicDeviceInfo bluetoothGattCharacteristicDeviceInfo==null");
            return;
        }
        boolean isReadSuccess = bluetoothGatt.readCharacteristic(bluetoothGattCharacteristicDeviceInfo);
        Log.w(TAG, "getServiceAndCharacteristicDeviceInfo isReadSuccess==" + isReadSuccess);
    }

    /**
     * Stores the OTA characteristic in bluetoothGattCharacteristicUpgrade; on a missing service
     * the field keeps its previous value, on a missing characteristic it becomes null.
     */
    private void getServiceAndCharacteristicUpgrade() {
        Log.i(TAG, "getServiceAndCharacteristicUpgrade enter");
        BluetoothGattService bluetoothGattServiceUpgrade = bluetoothGatt.getService(SERVICE_UUID_OTA);
        if (bluetoothGattServiceUpgrade == null) {
            Log.e(TAG, "getServiceAndCharacteristicUpgrade bluetoothGattServiceUpgrade==null");
            return;
        }
        bluetoothGattCharacteristicUpgrade = bluetoothGattServiceUpgrade.getCharacteristic(CHARACTERISTIC_UUID_OTA);
        if (bluetoothGattCharacteristicUpgrade == null) {
            Log.e(TAG, "getServiceAndCharacteristicUpgrade bluetoothGattCharacteristicUpgrade==null");
            return;
        }
    }

    /**
     * A report value of 0 means release; any other value, including the -1 that getKey returns for
     * a report not 8 bytes long, is treated as a press of that value.
     */
    private void handleInputAction(byte[] data) {
        int rcKey = getKey(data);
        Log.i(TAG, "handleInputAction rcKey==" + rcKey);
        if (rcKey == 0) {
            keyUpEvent();
        } else {
            keyDownEvent(rcKey);
        }
    }

    /**
     * Takes the key from bytes 2 and 3, high byte first, each masked to stay unsigned; 00 00 00 E7
     * 00 00 00 00 gives 0xE7 = 231, and 00 00 01 02 00 00 00 00 gives 258.
     */
    private static int getKey(byte[] dataBytes) {
        if (dataBytes == null || dataBytes.length != 8) {
            Log.d(TAG, "getKey fail data == null || data.length != 8");
            return -1;
        }
        int value = ((dataBytes[2] & 0xff) << 8 | (dataBytes[3] & 0xff));
        Log.d(TAG, "getKey value=" + value);
        return value;
    }

    /**
     * The up event reuses the code and path of the last press, so a press of 0xe7 is also released
     * through the fixed-keycode path.
     */
    private void keyUpEvent() {
        lastKeyAction = MotionEvent.ACTION_UP;
        showToast("按键 ACTION_UP keycode==" + lastKeyDownCode);
        if (lastKeyDownRCKey == 0xe7) {
            workHandler.post(runnableSendKeyEventVoice);
        } else {
            workHandler.post(runnableSendKeyEvent);
        }
    }

    /**
     * The report value is used directly as the Android keycode, except that 0xe7 switches to the
     * fixed keycode of runnableSendKeyEventVoice.
     */
    private void keyDownEvent(int rcKey) {
        lastKeyAction = MotionEvent.ACTION_DOWN;
        lastKeyDownRCKey = rcKey;
        lastKeyDownCode = rcKey;
        showToast("按键 ACTION_DOWN keycode==" + lastKeyDownCode);
        if (lastKeyDownRCKey == 0xe7) {
            workHandler.post(runnableSendKeyEventVoice);
        } else {
            workHandler.post(runnableSendKeyEvent);
        }
    }

    /**
     * Instrumentation is created on first use; only MotionEvent.ACTION_DOWN and ACTION_UP, which
     * share KeyEvent's values 0 and 1, are injected and other actions are ignored. sendKeySync
     * waits for the event to be handled, and it is reached only from runnables posted to
     * workHandler.
     */
    private void sendKeyCodeEvent(int action, int keyCode) {
        Log.i(TAG, "sendKeyCodeEvent action==" + action + " keycode==" + keyCode);
        if (instrumentation == null) {
            instrumentation = new Instrumentation();
        }
        if (action == MotionEvent.ACTION_DOWN) {
            instrumentation.sendKeySync(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        } else if (action == MotionEvent.ACTION_UP) {
            instrumentation.sendKeySync(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    /**
     * Same as the two-argument form but builds the event with zero times and repeat count, putting
     * metaState on the down event only.
     */
    private void sendKeyCodeEvent(int action, int keyCode, int metaState) {
        Log.i(TAG, "sendKeyCodeEvent action==" + action + " keycode==" + keyCode + " metaState==" + metaState);
        if (instrumentation == null) {
            instrumentation = new Instrumentation();
        }
        if (action == MotionEvent.ACTION_DOWN) {
            instrumentation.sendKeySync(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        } else if (action == MotionEvent.ACTION_UP) {
            instrumentation.sendKeySync(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0));
        }
    }

    /**
     * Write with response done synchronously: sets the value, marks state 1, starts the write and
     * blocks until onCharacteristicWrite or a connection change releases the semaphore, then
     * returns true only for state 2. A null characteristic or a refused writeCharacteristic
     * returns false without waiting, and an interrupted wait falls through to false. Accepted
     * write, callback status 0, state 2, so true and writeSN goes up by one.
     */
    private boolean writeData(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] data) {
        if (bluetoothGattCharacteristic != null) {
            bluetoothGattCharacteristic.setValue(data);
            bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            writeDataState = 1;//发送中
            boolean isWriteSuccess = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
            Log.w(TAG, "writeData isWriteSuccess==" + isWriteSuccess);

            if (isWriteSuccess) {
                try {
                    mWriteSemaphore.acquire();
                    Log.w(TAG, "writeData writeDataState==" + writeDataState);
                    if (writeDataState == 2) {
                        Log.w(TAG, "writeData writeSN " + writeSN + " isWriteSuccess==" + isWriteSuccess);
                        writeSN++;
                        return true;
                    } else {
                        return false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
        return false;
    }

    //【文件名称:字节转十六进制数组字符串:版本】（长度16）
    private void getFileVersionNameAndSoftVersion(String data) {
        // The trimmed input must be exactly 16 characters: 0123456789ABCDEF gives file name
        // 0123456789AB and version CDEF. Any other length leaves both fields unchanged.
        data = data.trim();
        Log.i(TAG, "getFileVersionNameAndSoftVersion data==" + data + " length==" + data.length());
        if (data.length() != 16) {
            Log.i(TAG, "getFileVersionNameAndSoftVersion data.trim().length()!=16");
            return;
        }
        BLUETOOTH_VERSION_FILE_NAME = data.substring(0, 12);
        BLUETOOTH_VERSION = data.substring(12);
        showToast(BLUETOOTH_VERSION);
    }

    private void executeAction(final int action) {

        Log.i(TAG, "executeAction action==" + action + "thread_id==" + Thread.currentThread());
        switch (action) {
            case ACTION_START_UPGRADE:
                break;
            case ACTION_DOING_UPGRADE:
                break;
            case ACTION_DOING_UPGRADE_LAST:
                break;
            case ACTION_END_UPGRADE:
                break;
            default:
                break;
        }
    }

    /**
     * Disconnects, closes and forgets the GATT client; once the field is null a further call
     * returns at once.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Toasts appear only in remote-control mode; they are posted to the main looper so calls from
     * the worker or callback threads can show them.
     */
    private void showToast(final String tips) {
        if (!IS_REMOTE_CONTROL) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores the address under key mac in the private preferences file named by BLE_DEVICE_INFO;
     * apply writes to disk asynchronously, and getBleDeviceMac reads the same key.
     */
    private void saveBleDeviceMac(String mac) {
        Log.i(TAG, "saveBleDeviceMac mac==" + mac);
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(BLE_DEVICE_INFO, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mac", mac);
        editor.apply();
    }

    private String getBleDeviceMac() {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(BLE_DEVICE_INFO, Context.MODE_PRIVATE);
        }
        String saveMac = sharedPreferences.getString("mac", "");
        Log.i(TAG, "getBleDeviceMac saveMac==" + saveMac);
        return saveMac;
    }


    /**
     * Two uppercase hex digits per byte with no separator; {0x05, 0xA3} gives 05A3. onLeScan
     * searches this text for its advertisement patterns, and a null array gives the text len:-1.
     */
    public static String byte2HexStr(byte[] b) {
        if (b == null)
            return "len:-1";

        String stmp = "";
        String hs = "";
        for (int n = 0; n < b.length; n++) {
            stmp = (Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1)
                hs = hs + "0" + stmp;
            else
                hs = hs + stmp;

        }
        return hs.toUpperCase();

    }

    /**
     * Puts the separator and a space before every byte, the first included, then uppercases the
     * whole string, a letter separator too; {0x05, 0xA3} with ',' gives , 05, A3.
     */
    public static String byte2HexStr(byte[] b,
                                     char spiltchar
    ) {
        if (b == null)
            return "len:-1";

        String stmp = "";
        String hs = "";
        for (int n = 0; n < b.length; n++) {
            stmp = (Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1)
                hs = hs + spiltchar + " 0" + stmp;
            else
                hs = hs + spiltchar + " " + stmp;

        }
        return hs.toUpperCase();


    }

    /**
     * Bytes 33 to 127 become the matching character and every other byte a dot, so a space (32)
     * also shows as a dot; {0x41, 0x20} gives A followed by a dot.
     */
    public static String byte2char(byte[] b) {
        if (b == null)
            return "null";

        char[] str = new char[b.length];

        for (int n = 0; n < b.length; n++) {
            int ch = b[n] & 0XFF;
            str[n] = (ch >= 33 && ch <= 127) ? (char) ch : '.';

        }
        return new String(str);

    }


    /**
     * Little-endian read of 8 bytes starting at index; each byte is shifted into place and masked
     * to one byte so sign extension cannot spill into higher bytes, e.g. 01 02 00 00 00 00 00 00
     * gives 513. Invalid arguments return -1, the same value eight 0xFF bytes produce.
     */
    static public long bytes2Long(byte[] bytes, int index) {
        if (bytes == null || index < 0 || bytes.length < index + 8) {
            return -1L;
        }
        long sunjia = 0L;

        for (int i = 0; i < 8; i ++) {
            sunjia = sunjia | ((0X000000FFL << (i << 3)) & ((long) bytes[i + index] << (i << 3)));
        }

        return sunjia;
    }


    /**
     * 判断mac是已配对
     *
     * @param mac
     * @return true 已配对 false 未配对
     */
    private boolean isBondedDevice(String mac) {
        // Linear search of the adapter's bonded set for an exact, case-sensitive address match.
        printLogI(TAG_CLASS, "isBondedDevice", "mac==" + mac);
        Set<BluetoothDevice> bluetoothDeviceSet = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bluetoothDeviceSet) {
            String bonedMac = device.getAddress();
            printLogI(TAG_CLASS, "isBondedDevice", "bonedMac==" + bonedMac);
            if (mac.equals(bonedMac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One entry of the peripheral list: a device type, whether a connection is required, and the
     * colon-separated MAC compared with scan results.
     */
    public static class BlePeriphDeviceInfo {
        public byte type;
        public boolean conn_require;
        public String mac;

        /**
         * The type is narrowed to a byte, so only the low 8 bits survive; 0x0105 becomes 5 and 200
         * becomes -56.
         */
        public BlePeriphDeviceInfo(int t, boolean c, String m) {
            this.type = (byte) t;
            this.conn_require = c;
            this.mac = m;
        }

        @Override
        public String toString() {
            return "BlePeriphDeviceInfo{" +
                    "type=" + type +
                    ", conn_require=" + conn_require +
                    ", mac='" + mac + '\'' +
                    '}';
        }
    }


    /**
     * Prefixes the tag with TV_REMOTE_CONTROL so these lines can be filtered apart from the
     * TAG-based ones.
     */
    public void printLogI(String TAG_CLASS, String method, String content) {
        Log.i("TV_REMOTE_CONTROL" + TAG_CLASS, method + " " + content);
    }

    /**
     * Reports made to the remote-control caller: every GATT state change, every bond change seen
     * by the receiver, and the device matched by the first-pair scan pattern.
     */
    public interface BlueToothRemoteControlCallBack {
        void bleScanCallBack(String mac);

        void bleGattConnectCallBack(int status, int newState);

        void bleBondStateCallBack(int state, String mac);

        void currentBleDeviceCallBack(BluetoothDevice bluetoothDevice);
    }

}
