/*
 * Wraps one scanned Bluetooth device. When no GATT connection is wanted, the constructor hands the
 * advertising record to the protocol object and releases itself at once; otherwise it connects on
 * a private handler thread, discovers services once connected, flattens every service's
 * characteristics into CharacteristicInfo entries with short UUIDs and hands them to the protocol
 * object. Later reads, writes, notifications and state changes are forwarded to the same object
 * until a disconnect releases the thread and the connection. Two static MAC lists are shared by
 * all instances: one kept by addMac and removeMac, and one kept through addConnectedDeviceMac.
 */
package com.melsadex.join.iot.usb_dongle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BleDevice {
    private BluetoothGatt bluetoothGatt;
    private List<BluetoothGattService> bluetoothGattServiceList;
    private List<BluetoothGattCharacteristic> bluetoothGattCharacteristicList;
    private List<CharacteristicInfo> characteristicInfoList;
    private BluetoothGattCallback bluetoothGattCallback;
    /**
     * Handler on this instance's own thread; connection and discovery calls run there, and it
     * stops when release quits its looper.
     */
    private  android.os.Handler mWorkHandler;
    private final BluetoothDevice bluetoothDevice;
    private boolean isNeedConnectGatt;
    private final Context mContext;
    private DongleProtocol dongleProtocol;
    /**
     * Passed unchanged to every protocol call that takes a type.
     */
    private byte type;
    private static final String TAG = BleDevice.class.getSimpleName();
    /**
     * Static and shared by every instance; this list is changed and read without a lock, while the
     * connected list below is guarded by synchronizing on itself.
     */
    private static final List<String> devicesCanConnectListMac = new ArrayList<>();
    private static final List<String> devicesConnectedListMac = new ArrayList<>();

    /**
     * Returns the live shared list itself, so callers see and can change the same entries.
     */
    public static List<String> getDevicesCanConnectListMac( ) {
        return devicesCanConnectListMac;
    }

    public static List<String> getConnectedDevicesMacList( ) {
        return devicesConnectedListMac;
    }

    /**
     * Duplicates are allowed; removeMac drops only the first equal entry.
     */
    public static void addMac(String mac) {
        Log.d(TAG, "addMac mac==" + mac);
        devicesCanConnectListMac.add(mac);
    }

    public static void removeMac(String mac) {
        Log.d(TAG, "removeMac mac==" + mac);
        devicesCanConnectListMac.remove(mac);
    }

    private void initHandler() {
        // Each instance starts its own thread, so every BleDevice holds a thread until release
        // runs.
        HandlerThread bleDeviceThread = new HandlerThread("bleDeviceThread");
        bleDeviceThread.start();
        mWorkHandler = new Handler(bleDeviceThread.getLooper());
    }

    /**
     * 处理蓝牙事件
     * @param device 设备信息
     * @param context 上下文
     * @param dongleProtocol 代理对象
     */
    public BleDevice(final BluetoothDevice device, Context context, DongleProtocol dongleProtocol, boolean isNeedConnectGatt, byte type, byte[] record) {
        Log.i(TAG, "BleDevice  device==" + device.toString() + " isNeedConnectGatt==" + isNeedConnectGatt + " type==" + type);
        printBleDeviceInfo(device);
        this.dongleProtocol = dongleProtocol;
        bluetoothDevice = device;
        mContext = context;
        this.isNeedConnectGatt = isNeedConnectGatt;
        this.type = type;

        initHandler();

        // The callback must exist before connectGatt is posted below, since it is passed into that
        // call.
        initCallBack();

        if(!isNeedConnectGatt) {
            //非连接gatt流程，直接返回广播包后释放
            dongleProtocol.onScanRecordData(device, type, record);

            // Quits the thread started above and clears dongleProtocol; bluetoothGatt is still
            // null here, so close returns without touching a connection.
            release();
            return;
        }else {
            // connectGatt runs on the worker thread with autoConnect false, so it makes a direct
            // connection attempt rather than waiting in the background for the device.
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "BleDevice connectGatt bluetoothDevice==" + bluetoothDevice);
                    // bluetoothGatt is assigned only when connectGatt returns, so the connected
                    // callback uses its own gatt argument for service discovery.
                    bluetoothGatt = bluetoothDevice.connectGatt(mContext, false, bluetoothGattCallback);//连接gatt
                }
            });
        }
    }

    private void initCallBack() {
        //回调函数的实现
        bluetoothGattCallback = new BluetoothGattCallback() {
            /**
             * 回调是-当设备连接或断开连接时调用。
             * @param gatt bluetoothGatt对象
             * @param status 返回的状态 值为GATT_SUCCESS=0时表示连接事件执行成功
             * @param newState 如果连接到了蓝牙为STATE_CONNECTED=2 断开蓝牙为STATE_DISCONNECTED=0
             */
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Log.i(TAG, "onConnectionStateChange  newState==" + newState);
                // Every state is reported, including intermediate ones; only connected and
                // disconnected trigger further work here.
                dongleProtocol.onConnectStateChange(bluetoothDevice, newState, type);

                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    if (gatt != null) {
                        // Discovery is posted to the worker thread rather than run on the callback
                        // thread.
                        mWorkHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                gatt.discoverServices();//发现服务，结果在onServicesDiscovered中返回
                            }
                        });
                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // Removes this device's MAC from the shared connected list, whose entries are
                    // added through addConnectedDeviceMac, then stops the thread and closes the
                    // connection.
                    removeConnectedDeviceMac(gatt.getDevice().getAddress());//移除保存下来的已经连接上gatt流程的设备mac地址值
                    release();
                }
            }

            /**
             * 回调是-发现了新的服务时调用。(蓝牙gatt services)
             * @param gatt bluetoothGatt对象
             * @param status 返回的状态 值为GATT_SUCCESS=0时表示连接事件执行成功
             */
            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // Each discovery rebuilds the characteristic list from scratch; if no service has
                // characteristics, characteristicInfoList is not rebuilt, so the protocol receives
                // null on the first discovery or the previous list afterwards.
                mWorkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothGattServiceList = gatt.getServices();
                        bluetoothGattCharacteristicList = new ArrayList<>();
                        for (BluetoothGattService bluetoothGattService : bluetoothGattServiceList) {
                            getServiceCharacteristics(bluetoothGattService);
                        }
                        getCharacteristicsUUIDInfo();
                        dongleProtocol.onConnectedDeviceData(bluetoothDevice, bluetoothGatt, characteristicInfoList, type);
                    }
                });
            }

            /**
             * 回调定义-“onCharacteristicRead”接收结果()读Characteristic完成时使用)
             * @param gatt bluetoothGatt对象
             * @param characteristic 数据所在的Characteristic
             * @param status 返回的状态 值为GATT_SUCCESS=0时表示连接事件执行成功
             */
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                Log.w(TAG, "onCharacteristicRead received: " + status + "threadID=" + Thread.currentThread().getId());
                // Read, write, descriptor and notification callbacks are forwarded straight from
                // the calling thread, not through mWorkHandler.
                dongleProtocol.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                dongleProtocol.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                dongleProtocol.onCharacteristicWrite(gatt, characteristic, status);
            }

            /**
             * 回调是为Characteristic设置通知之后，有数据返回时使用
             * @param gatt bluetoothGatt对象
             * @param characteristic 数据所在的Characteristic
             */
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Log.i(TAG, "onCharacteristicChangedthreadID=" + Thread.currentThread().getId());
                dongleProtocol.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // The negotiated MTU is not stored or forwarded.
                super.onMtuChanged(gatt, mtu, status);
            }

        };
    }

    /**
     * Appends into bluetoothGattCharacteristicList, which must already be created; a null or empty
     * characteristic list adds nothing and is returned as is.
     */
    private List<BluetoothGattCharacteristic> getServiceCharacteristics(BluetoothGattService bluetoothGattService){
        List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
        if(characteristicList == null || characteristicList.isEmpty()) {
            return characteristicList;
        }
        bluetoothGattCharacteristicList.addAll(characteristicList);
        return characteristicList;
    }

    /**
     * For example "0000fff1-0000-1000-8000-00805f9b34fb" is kept in full as the original UUID and
     * gets the short form "FFF1".
     */
    private void getCharacteristicsUUIDInfo() {
        Log.d(TAG, "getCharacteristicsUUIDInfo bluetoothGattCharacteristicList size==" + bluetoothGattCharacteristicList.size());
        if (bluetoothGattCharacteristicList.isEmpty()) {
            return;
        }
        String strIDShort;
        // Uppercasing applies only to the short form; strUUIDOriginal keeps the text returned by
        // getUuid.
        characteristicInfoList = new ArrayList<>();
        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattCharacteristicList) {
            int instanceID = bluetoothGattCharacteristic.getInstanceId();
            String  strUUIDOriginal = bluetoothGattCharacteristic.getUuid().toString();
            strIDShort = getShortUUID(strUUIDOriginal);
            CharacteristicInfo characteristicInfo = new CharacteristicInfo(bluetoothGattCharacteristic, instanceID, strUUIDOriginal, strIDShort.toUpperCase());
            characteristicInfoList.add(characteristicInfo);
            Log.d(TAG, "getCharacteristicsUUIDInfo characteristicInfo==" + characteristicInfo.toString() );
        }
    }

    /**
     * Pairs a characteristic with its instance ID and both UUID forms; toString leaves out the
     * characteristic object itself.
     */
    public static class CharacteristicInfo{

        BluetoothGattCharacteristic characteristic;
        int instanceID;
        String strUUIDOriginal;
        String strUUIDShort;

        public CharacteristicInfo(BluetoothGattCharacteristic characteristic, int instanceID, String strUUIDOriginal, String strUUIDShort) {
            this.characteristic = characteristic;
            this.instanceID = instanceID;
            this.strUUIDOriginal = strUUIDOriginal;
            this.strUUIDShort = strUUIDShort;
        }

        @Override
        public String toString() {
            return "CharacteristicInfo{" +
                    ", instanceID=" + instanceID +
                    ", strUUIDOriginal='" + strUUIDOriginal + '\'' +
                    ", strUUIDShort='" + strUUIDShort + '\'' +
                    '}';
        }
    }

    /**
     * Keeps only the first dash-separated segment with its leading zeros removed. An input with no
     * segments, such as "-", is returned unchanged; a null input makes split throw, which is
     * caught, and null comes back; a first segment of only zeros such as "00000000" yields an
     * empty string.
     */
    public static String getShortUUID(String strUUIDOriginal){
        String[] strings = null;
        try {
            strings = strUUIDOriginal.split("-");
        }catch (Exception e){
            e.printStackTrace();
        }
        String strIDShort;

        if(strings == null || strings.length <= 0) {
            strIDShort = strUUIDOriginal;
            return strIDShort;
        }
        String firstStr = strings[0];
        // 去掉第一段开头的0
        int index = firstStr.length();
        for (int i = 0; i < firstStr.length() ; i++) {
            if(firstStr.charAt(i) != '0'){
                index = i;
                break;
            }
        }
        strIDShort = firstStr.substring(index);
        return strIDShort;
    }

    /**
     * Quitting the looper first stops further posted work; dongleProtocol is nulled before the
     * connection is closed.
     */
    private void release() {
        mWorkHandler.getLooper().quit();
        dongleProtocol = null;
        close();
    }

    /**
     * disconnect is followed by close to free the client, and nulling the field makes a second
     * call return at the null check.
     */
    private void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * 保存已经进入connected状态的device信息
     * @param mac 蓝牙设备的mac属性
     */
    public static void addConnectedDeviceMac(String mac) {
        Log.d(TAG, "addConnectedDeviceMac mac==" + mac);
        // Synchronizes on the list itself, the same monitor used by the other connected-list
        // methods; the nested print re-enters it. Duplicates are kept.
        synchronized (devicesConnectedListMac) {
            devicesConnectedListMac.add(mac);
            printConnectedDeviceMac();
        }
    }

    /**
     * connected状态的device断开连接，从列表中移除相关mac信息
     * @param mac 蓝牙设备的mac属性
     */
    private void removeConnectedDeviceMac(String mac) {
        // Removes only the first equal entry; any duplicates from repeated adds remain.
        Log.d(TAG, "removeConnectedDeviceMac mac==" + mac);
        synchronized (devicesConnectedListMac) {
            devicesConnectedListMac.remove(mac);
            printConnectedDeviceMac();
        }
    }

    /**
     * Matching is exact and case-sensitive against the device's address string.
     */
    private boolean isConnectedGatt() {
        printConnectedDeviceMac();
        String bleMac = bluetoothDevice.getAddress();
        List<String> macList = devicesConnectedListMac;
        // macList is the same object as the locked list, so the loop runs under its monitor.
        synchronized (devicesConnectedListMac) {
            if(macList.isEmpty()) {
                return false;
            }
            for(String mac: macList){
                if(mac.equals(bleMac)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void printConnectedDeviceMac() {
        synchronized (devicesConnectedListMac) {
            Log.d(TAG, "printConnectDeviceMac devicesConnectedList size==" + devicesConnectedListMac.size());
            for(String mac: devicesConnectedListMac){
                Log.d(TAG, "printConnectDeviceMac mac==" + mac);
            }
        }
    }

    /**
     * Reads the shared list filled by addMac without any lock.
     */
    private void printDeviceMac() {
        Log.d(TAG, "printDeviceMac devicesMacList size==" + devicesCanConnectListMac.size());
        for(String mac: devicesCanConnectListMac){
            Log.d(TAG, "printDeviceMac mac==" + mac);
        }
    }
    private void printBleDeviceInfo(BluetoothDevice bluetoothDevice) {
        Log.d(TAG, "printBleDeviceInfo bluetoothDevice " +
                "name==" + bluetoothDevice.getName() +
                " mac==" + bluetoothDevice.getAddress() +
                " type==" + bluetoothDevice.getType());
    }

    /**
     * Declares five of the calls this class makes on dongleProtocol, with matching parameter
     * lists; the write and descriptor-write completions are not part of it.
     */
    public interface BleDeviceCallback {
        void onConnectedDeviceData(BluetoothDevice bluetoothDevice, BluetoothGatt bluetoothGatt, List<CharacteristicInfo> characteristicInfoList, byte type);//返回已连接设备特征值信息的接口

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);//读取事件返回的接口

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);//通知数据返回的接口

        void onConnectStateChange(BluetoothDevice bluetoothDevice, int connectState, byte type);//返回连接状态的接口

        void  onScanRecordData(BluetoothDevice bluetoothDevice, byte type, byte[] recordData);//返回广播包数据的接口
    }

}
