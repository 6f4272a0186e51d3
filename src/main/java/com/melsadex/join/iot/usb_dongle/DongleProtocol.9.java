package com.melsadex.join.iot.usb_dongle;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DongleProtocol implements BleDevice.BleDeviceCallback {
    static final String TAG = DongleProtocol.class.getSimpleName();

    public static int DEVICETYPE_RC;

    public UsbDevice mdevice;
    public int rcStatus = 0;

    // elapsedRealtime deadline of the last sleep setting
    public long rcSetSleepTimeout = 0;

    // upper byte: upgrade in progress, lower nibble: rc online state
    public int rcUpgradeStatus = 0;
    private String rcUpgradePartitionName = null;

    public String lastRcMac;
    public String dongleSspid;
    private String updatingDongleSspid;
    private IStickInfo updatingIStickInfo;
    private final Map<String, BTDeviceState> deviceStateMap = new ConcurrentHashMap<>();
    public int dongleStatus = 0;
    private String extVer;
    public boolean autoCloseUdev = true;
    private Handler workHandler;
    private volatile boolean initSuccess = false;
    private int RETRY_DELAY_MS = 3000;

    public interface UpgradeStateListener {
        /**
         * update the status of upgrade
         * @param state 0: ongoing, 1: finished, -1: failed, -2: waiting to retry
         * @param pos progress in percentage: 40 means 40%
         * @param err error message when state is -1 or -2
         */
        public void onStateUpdate(int state, int pos, String err);
    }

    public static class ImageInfo {
        public int deviceType;
        public String partitionName;
        public String partitionVersion;
        public String filePath;
        public String signFilePath; //only for rom sign file
        public boolean isRom = false;
        public byte[] partfmt; // bytes 8..15 of the partition image

        public String release_id;
        public String pack_id;
        public String baseline_version;
        public String datatype;
    }

    public interface AsyncCallback<T> {
        void onResult(T result);
    }

    public static class RcBattInfo {
        public int battVal;
        public int voltage;
        public int chargeStatus;  // 0: not charging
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

    public static class BleConfigInfo {
        public int rctype;
        public String mac;
        public BleConfigInfo(int rcType, String rcMac) {
            this.rctype = rcType;
            this.mac = rcMac;
        }
    }

    public static class IStickInfo {
        public int version;
        public int limitNum;
        public int pairedNum;
        public List<BleConfigInfo> cfglist;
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

        boolean hasPariedRc() {
            return limitNum > 0 && pairedNum > 0 && cfglist != null && cfglist.size() > 0;
        }

        @Override
        public String toString() {
            return "IStickInfo{" +
                    "limitNum=" + limitNum +
                    ", pairedNum=" + pairedNum +
                    '}';
        }
    }

    private void doPartitionUpgrade(List<ImageInfo> partList, UpgradeStateListener listener) throws Exception {
        boolean needReset = false;
        int count = partList.size(), result = -1, pos = 0;
        long oldSet = System.currentTimeMillis();
        if (isIOTRemote() && partList.get(0).deviceType == 2) {
            logd("upgrade partition for IOT, sleep 3 seconds");
            Thread.sleep(3000);
        }
        if (partList.get(0).deviceType == 2 && rcStatus == 0) {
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
                if (info.deviceType < 1 || info.deviceType > 2) {
                    logd("invalid partition "+info.partitionName+", deviceType="+info.deviceType+", "+info.filePath);
                    if (listener != null) {
                        listener.onStateUpdate(-1, 0, "invalid params");
                    }
                    return;
                }
                logd("upgrade partition deviceType="+info.deviceType + ", name="+info.partitionName+", ver="+info.partitionVersion+", file="+info.filePath);
                if (info.isRom) {
                    saveRcPairData();
                }
                File f = new File(info.filePath);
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
                    // only reconnect for device type 1
                    if (info.deviceType != 1 || reconnectAndCheckStates(autoCloseUdev)) {
                        Thread.sleep(100);
                    } else {
                        break;
                    }
                }

                Log.i(TAG,"extVer "+extVer);
                if (result == 0 || result == 32) {
                    if (info.deviceType == 1) {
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
                        listener.onStateUpdate(0, (pos * 100/count), null);
                    }
                }
            }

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
                workHandler.sendEmptyMessageDelayed(8, 0);
            }
        } else {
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
                if (!setUpgradeStatus(partList.get(0).deviceType, 1)) {
                    if (listener != null) {
                        listener.onStateUpdate(-2, 0, "重试设置升级标志位");
                    }
                    Thread.sleep(RETRY_DELAY_MS);
                    continue;
                }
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
                                workHandler.sendEmptyMessageDelayed(7, 100);
                            }
                        }
                    }
                    Log.i(TAG, "upgrade partition result = "+result);
                }
            }
            rcStatus = (rcUpgradeStatus &= 0xFF);
            Log.i(TAG, "upgrade partition out");
        }
        logd("upgrade end needReset="+needReset + ", initSuccess = "+initSuccess);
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
}
