package com.melsadex.join.iot.usb_dongle;

import android.bluetooth.BluetoothGattDescriptor;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import cn.melsadex.android.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DongleProtocol implements BleDevice.BleDeviceCallback {
    static final String TAG = DongleProtocol.class.getSimpleName();

    public UsbDevice mdevice;
    private String rcUpgradePartitionName = null;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private Handler workHandler;
    public int dongleProtoBaseVer = 0;
    private String extVer;

    /**
     * Stage 0 is reported at once and sets no step, so nothing further is sent for it. Stages
     * outside 0..7 produce only log output. While bit 0x80 is clear, status is taken as progress,
     * and stage 4 shows it as a percentage along with rcUpgradePartitionName.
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
     * Packs a write to the peripheral at the given index as [index, (rwmode << 1) | 1, handle high
     * byte, handle low byte, value...]. For example, rwmode 2 and handle 0x012A give 05 01 2A
     * followed by the value. Returns 0 once the async request is accepted and -1 otherwise,
     * including when value is null or shorter than valen.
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
    }

    public static int DEVICETYPE_DONGLE; /*Dongle dev*/
    public static int DEVICETYPE_BLEPERIPH; /*BLE peripheral dev*/
    public static int DONGLE_OP_ENABLE_BLE_PERIPH;
    public static int DONGLE_OP_SET_BLE_RSSI;
    public static int DONGLE_OP_WRITE_PERIPH; /*write dongle-BLE peripheral*/
    public static int DONGLE_OP_ENABLE_BLE_PERIPH_EXT;
    public static int DONGLE_OP_GET_BLE_PERIPH;
    public static int DONGLE_OP_GET_BLE_PERIPH_EXT;
    public static int DONGLE_OP_READ_PERIPH; /*read dongle-BLE peripheral*/

    public interface AsyncCallback<T> {
        void onResult(T result);
    }

    /**
     * Route order: the device must be online and know the uuid, and the provider, when present, is
     * always called first. After that, a characteristic backed by the system GATT stack is queued;
     * otherwise the write goes through the dongle by ATT handle. Returns 0 or -1, never the
     * provider's result.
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
     * When a provider is set, only its result counts and no other path runs. Otherwise the
     * descriptor value is set on the GATT object before it is queued, or the write goes through
     * the dongle by handle.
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
     * Uses the CCCD (0x2902) value 01 00 to enable notifications when opmode is 0, and 02 00 to
     * enable indications for any other opmode. Both are little-endian per the Bluetooth spec. The
     * dongle write is sent with rwmode 2.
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
     * Read request in the same layout as writeBlePeriph; mode byte 3 is (1 << 1) | 1. Returns 0
     * once the async request is accepted and -1 otherwise.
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
     * Returns -1 when the uuid is unknown. Otherwise it follows the same routing as
     * writeBleCharacteristic.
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
     * Returns true as soon as the job is posted, not when the dongle accepts it. A null or empty
     * list disables all peripherals.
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
     * macstr is "type mac [conn_require]"; '-' and ':' are stripped from the mac. "0" clears all
     * entries. A single token changes nothing. The new device is appended with no duplicate check.
     * The callback always runs on the main thread and gets the list read back from the dongle,
     * which is empty if that read fails.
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
     * Reverses in place and returns the same array.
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
     * Needs 6 bytes from pos, or returns null. Formatter adds 256 to a negative byte under %X, so
     * 0xAB prints as "AB" and not as a sign-extended value.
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
     * Returns null unless the hex gives exactly 6 bytes.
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
     * Sends the whole peripheral list to the dongle in one operation. Entries with no type, no mac
     * or an empty mac are removed from the caller's list in place before encoding. A mac that does
     * not parse to 6 bytes, or a missing conn_require in the extended format, throws inside the
     * try, so the whole call returns false.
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
                // Extended format: 12-byte entries after a 4-byte header. Within an entry, offset
                // 0 is 0, 1 is type, 2 is conn_require, 3..8 is the mac with its bytes reversed, 9
                // is force_foreground, and 10..11 stay 0. Entry 1 starts at byte 16, so its mac is
                // at bytes 19..24.
                if (this.dongleProtoBaseVer == 0x30 || (this.extVer != null && this.extVer.equals("v01")) || isDvbGwDevice(mdevice)) {
                    oper = DONGLE_OP_ENABLE_BLE_PERIPH_EXT;
                    int plen = blephlist.size() * 12;
                    // enable flag at byte 0, device entries from byte 4
                    parambytes = new byte[4 + plen];
                    parambytes[0] = (byte) (enable ? 1 : 0);
                    for (int i = 0; i < blephlist.size(); i++) {
                        Map<String, Object> blephmap = blephlist.get(i);
                        if (blephmap != null) {
                            int bletype = ((Number) blephmap.get("type")).intValue();
                            int conn = ((Number) blephmap.get("conn_require")).intValue();
                            // Type 31 is always sent with conn_require 0, whatever the map holds.
                            if(bletype == 31){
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
     * Reads the list back from the dongle. Replies have a 2-byte header rather than the 4-byte
     * header used when setting. Returns null for any other protocol version, for a failed read, or
     * for a length that does not fit the entry size; a 2-byte reply gives an empty list. Numbers
     * are stored as Long, and bytes are read signed, so a type of 0x80 or above comes back
     * negative.
     */
    public List<Map<String, Object>> loadBlePeriphConfig(){
        try {
            if (this.dongleProtoBaseVer == 0x30 || (this.extVer != null && this.extVer.equals("v01")) || isDvbGwDevice(mdevice)) {
                byte data[] = dongleOperateEx(DEVICETYPE_DONGLE, DONGLE_OP_GET_BLE_PERIPH_EXT, null, 0);
                // 2-byte header, then 12-byte entries: reserved, type, conn_require, mac[6], force_foreground, 2 bytes
                if (data != null && data.length > 0 && (data.length - 2) % 12 == 0) {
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
                        // pos is at the mac here. Offset +6 is force_foreground, and the pos += 9
                        // below skips the mac, that byte and the 2 trailing bytes.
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
     * Each threshold is cut to one byte, so -70 is sent as 0xBA.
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

}
