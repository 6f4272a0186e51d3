package com.melsadex.join.iot.usb_dongle;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.SystemClock;
import cn.melsadex.android.Log;
import java.util.ArrayList;
import java.util.List;

public class DongleProtocol implements BleDevice.BleDeviceCallback {
    static final String TAG = DongleProtocol.class.getSimpleName();

    // 0 - rc disconnected
    public int rcStatus = 0;

    /**
     * Absolute SystemClock.elapsedRealtime() deadline in milliseconds, written only by setWakeRC
     * when wakeSeconds > 0.
     */
    public long rcSetSleepTimeout = 0;

    /**
     * Selects the pair-config format: 0x30 uses 7-byte type+MAC entries and 0x10 uses 6-byte MAC
     * entries.
     */
    public int dongleProtoBaseVer = 0;

    public static class IStickInfo {
        public int limitNum;
        public int pairedNum;
        public int version;
        public List<BleConfigInfo> cfglist;

        /**
         * With this constructor, version stays 0.
         */
        public IStickInfo(int nmax, int npair, List<BleConfigInfo> mlist) {
            limitNum = nmax;
            pairedNum = npair;
            cfglist = mlist;
        }

        public IStickInfo(int nmax, int npair, int ver, List<BleConfigInfo> list) {
            limitNum = nmax;
            pairedNum = npair;
            version = ver;
            cfglist = list;
        }


        /**
         * True only when limit, paired count and a non-empty config list are all present.
         */
        boolean hasPariedRc() {
            if (limitNum > 0 && pairedNum > 0 && cfglist != null && cfglist.size() > 0) {
                return true;
            }
            return false;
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
            rctype = rcType;
            mac = rcMac;
        }
    }

    public interface AsyncCallback<T> {
        void onResult(T result);
    }

    //<<<<<dongle ops>>>>>
    public static int DONGLE_OP_SET_BLE_PAIRPARAMS;
    public static int DONGLE_OP_UNPAIR_BLE_PERIPH;
    public static int DONGLE_OP_SET_ORDER;
    public static int DONGLE_OP_SET_BLE_PAIRPARAMS_EXT;

    public static int DONGLE_OP_PASSTHROUG;
    public static int DONGLE_OP_GET_BLE_RSSI;
    public static int DONGLE_OP_GET_PAIRED_DEVS;
    public static int DONGLE_OP_GET_RC_CONFIG_EXT;

    //<<<<<rc ops>>>>>
    public static int RC_OP_SET_APPSENCE;
    public static int RC_OP_SET_SYSCENE;
    public static int RC_OP_PASSTHROUG;
    public static int RC_OP_GET_SYSCENE;


    public static int DEVICETYPE_DONGLE;//操作dongle
    public static int DEVICETYPE_RC;//操作遥控


    public UsbDevice mdevice;

    private Handler workHandler;


    /**
     * Returns the two threshold bytes, index 0 for IoT and index 1 for BLE. Any other length, a
     * null reply or an exception gives null.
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
     * On and off times go out as big-endian 16-bit values, so 1000 ms becomes 0x03, 0xE8 and
     * higher bits are dropped. repeat is cut to one byte. Returns true only when dongleOperate
     * returns 0.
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
     * Returns false without queuing when closed, busy or the remote is not connected. Otherwise cb
     * gets the MAC list, or null on failure, on the workHandler thread.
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


    private List<String> getIStickConnectableSpecDevice() {
        int byteslen = 2;
        byte[] parambytes = new byte[byteslen];
        try {
            parambytes[0] = (byte) 0xee;
            parambytes[1] = 0;
            byte[] data = dongleOperateEx(DEVICETYPE_RC, RC_OP_PASSTHROUG, parambytes, byteslen);
            // Reply is a count byte followed by 6-byte MACs, and the count must equal (length - 1)
            // / 6. For example, 13 bytes with data[0] == 2 give MACs at offsets 1 and 7.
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
     * Request is sub-command 1 followed by 6 bytes per MAC from offset 2, so three MACs give 20
     * bytes. A null or empty list returns false without sending. True means only that the async
     * send was accepted.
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
     * Same layout as addIStickConnectableSpecDevice, but with sub-command 2.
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
        // A false return means nothing was queued. Otherwise cb receives the setIStickPairConfig
        // result on the workHandler thread.
        if (!isOpened() || isBusy()) {
            return false;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean ret;
                if (macList == null) {//修改白名单limit，但不更新list，沿用上一次白名单list的内容
                    IStickInfo info = getPairedIStickInfo(true);
                    // With a null list, a non-positive max falls back to the limit read from the
                    // dongle, or to 1 when that read fails.
                    int limit = max > 0 ? max : (info == null ? 1 : info.limitNum);
                    List<BleConfigInfo> paired = info == null ? null : info.cfglist;
                    // Keeps only the last limit entries, which the Javadoc calls the most recent.
                    // For example, 5 paired with limit 3 keeps indexes 2..4. subList is a view
                    // backed by info.cfglist.
                    paired = paired != null && paired.size() > limit ? (paired.subList(paired.size() - limit, paired.size())) : paired;
                    // pairedNum is 0 here because setIStickPairConfig reads only limitNum and
                    // cfglist.
                    ret = setIStickPairConfig(new IStickInfo(limit, 0, paired));
                } else {//设置所有limit和list
                    // max is used as given. If it is smaller than macList's size, the config is
                    // refused and cb gets false.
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
     * cb may receive null when the read fails or the base version is unsupported.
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
     * A wakeSeconds of 0 or less leaves rcSetSleepTimeout unchanged. Unlike the other async calls,
     * busy state is not checked and there is no callback, so the device result is only logged.
     * Multiplying by 1000L keeps the product in long.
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
     * Sends one byte, 1 to enable and 0 to disable. Returns true only when dongleOperate returns
     * 0.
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
        if (iStickInfo != null) {
            // The wire format follows the current dongleProtoBaseVer, not iStickInfo.version.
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
                // 6-byte MAC slots start at offset 4, so a limit of 2 gives 16 bytes. Each array
                // in mlist must hold at least 6 bytes.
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
     * Builds the pair-limit request. Byte 0 is the enable flag, byte 1 the limit, bytes 2 and 3
     * stay 0, and entries start at offset 4. Format 0x30 uses 7-byte slots (type, then MAC), so a
     * limit of 3 gives 3*7+4 = 25 bytes. Format 0x10 uses 6-byte MAC slots, so a limit of 3 gives
     * 22 bytes. Any other base version sends nothing and returns false.
     */
    private boolean setIStickPairConfig(int maxnum, int basever, List<BleConfigInfo> list) {
        try {
            byte[] parambytes = null;
            int paramslen = 0;
            Log.d(TAG, "setIStickPairConfig basever = " + basever);
            if (basever == 0x30) {

                if (list != null && !list.isEmpty()) {
                    // A list longer than the limit is refused before anything is sent.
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
                            // Slots past the end of the list, up to maxnum, get type 0xFF and an
                            // all-0xFF MAC.
                            parambytes[idx * 7 + 4] = (byte) 0xff;
                            System.arraycopy(defaultMac, 0, parambytes, idx * 7 + 5, 6);
                        }
                    }
                } else {
                    // A null or empty list sends only the 4 header bytes, with the enable flag 0
                    // and the limit still set.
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
            // Unlike getPairedIStickInfo, a single type byte other than 0 or 1 rejects the whole
            // reply.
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

    private IStickInfo getPairedIStickInfo(boolean addMac) {
        byte[] parambytes = null;
        int paramslen = 0;
        parambytes = new byte[1];
        parambytes[0] = (byte) (addMac ? 1 : 0);
        paramslen = parambytes.length;
        byte[] data = null;
        Log.i(TAG, "getPairedIStickInfo in "+dongleProtoBaseVer);
        try {

            // Devices matched by isDvbGwDevice always use the 7-byte entry format, whatever
            // dongleProtoBaseVer says.
            if (dongleProtoBaseVer == 0x30||isDvbGwDevice(mdevice)) {
                data = dongleOperateEx(DEVICETYPE_DONGLE, DONGLE_OP_GET_RC_CONFIG_EXT, parambytes, paramslen);
                // Reply layout is byte 0 limit, byte 1 paired count, then 7-byte entries (type,
                // MAC). For example, 16 bytes hold two entries at offsets 2 and 9. A 2-byte reply
                // gives an empty list. A 1-byte reply fails the check because -1 % 7 is -1 in
                // Java.
                if (data != null && data.length > 0 && (data.length - 2) % 7 == 0) {//0,1为限制配对数和己配对数,后面是配对列表
                    Log.i(TAG, "getPairedIStickInfo  " + byte2hex(data));
                    String cmac;
                    ArrayList<BleConfigInfo> cfglist = new ArrayList<>();
                    for (int idx = 2; idx < data.length; idx += 7) {
                        // Unknown type bytes are only logged, and the entry is still kept.
                        if (data[idx] != 0 && data[idx] != 1&&data[idx] != 2 &&(data[idx ]&0xff)!=0xff) {
                            Log.w(TAG,"getPairedIStickInfo unknow Type "+data[idx]);
                        }
                        cmac = byte2mac(data, idx + 1, false);
                        // Masking keeps the type in 0..255, so 0xFF is stored as 255 rather than
                        // -1.
                        cfglist.add(new BleConfigInfo((data[idx]&0xff), cmac));
                    }
                    return new IStickInfo(data[0], data[1], dongleProtoBaseVer, cfglist);
                }
            } else if (dongleProtoBaseVer == 0x10) {
                data = dongleOperateEx(DEVICETYPE_DONGLE, DONGLE_OP_GET_PAIRED_DEVS, parambytes, paramslen);
                // The 0x10 format has 6-byte MACs after the two count bytes and no type, so each
                // entry is given type 255.
                if (data != null && data.length > 0 && (data.length - 2) % 6 == 0) {//0,1为限制配对数和己配对数,后面是配对列表
                    Log.i(TAG, "getPairedIStickInfo  " + byte2hex(data));
                    String cmac;
                    ArrayList<BleConfigInfo> cfglist = new ArrayList<>();
                    for (int idx = 2; idx < data.length; idx += 6) {
                        cmac = byte2mac(data, idx, false);
                        cfglist.add(new BleConfigInfo(255, cmac));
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

    /**
     * A null or empty list still sends the unpair request, with null params and length 0.
     */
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
     * Returns the dongleOperate result, or -1 for bad input. The request is 149 bytes: header
     * bytes 0 and 1, bytes 2-4 left 0, the 16-byte MD5 at offset 5 and the 128-byte signature at
     * offset 21.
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
     * The scene is sent as 4 big-endian bytes, so 0x01020304 goes out as 01 02 03 04. The device
     * result is only logged.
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
     * Runs on the caller's thread and skips the isOpened and isBusy checks. It refuses only when
     * rcStatus is 0. Scene and status each keep their low 16 bits, sent big-endian.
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
        if (data != null) {
            // Only a 4-byte reply is decoded. Bytes 0-1 give the scene and bytes 2-3 the status,
            // read as unsigned values.
            if (data.length != 4) {
                return null;
            }
            int[] scenedata = {((data[0] & 0xff) << 8) | (data[1] & 0xff), ((data[2] & 0xff) << 8) | (data[3] & 0xff)};
            Log.d(TAG, "getSysScene " + scenedata[0] + "status " + scenedata[1]);
            return scenedata;
        }
        return null;
    }

}
