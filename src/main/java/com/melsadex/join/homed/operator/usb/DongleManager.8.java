package com.melsadex.join.homed.operator.usb;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.IOUtils;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.iot.smit.SmitDeviceUtils;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.topway.homed.live.Messager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class DongleManager {
    static final String TAG = DongleManager.class.getSimpleName();
    public static DongleManager sMe = new DongleManager();
    public SmitDeviceUtils smitDeviceUtils;
    public DongleProtocol protocol;
    private long lastRequestTime = -1;

    private void downloadRomFiles(List<DongleUpgradeApi.TodoEntry> entries, List<DongleProtocol.ImageInfo> imageInfo, int type, File filesDir, DongleUpgradeApi.TodoEntry entry) throws IOException, InterruptedException {

        String fileName = type == 1 ? "dongle_rom" : "rc_rom";
        File dest = null;
        File tmpZip = null;
        try {
            logd("download image from " + entry.rom_image + ", dataType = " + entry.datatype);
            if ("zip".equals(entry.datatype)) {
                dest = new File(filesDir, fileName + entry.version.hashCode());
                tmpZip = File.createTempFile(fileName, ".zip", filesDir);
                HttpUtils.syncGet(entry.rom_image, null, null, new FileOutputStream(tmpZip));
                if (!TextUtils.isEmpty(entry.getDigest()) && !HashUtils.checkHash(entry.getDigest(), entry.getDigestAlgo(), tmpZip)) {
                    Log.d(TAG, "digest error for " + entry.rom_image);
                    return;
                }
                logd("unzip file " + tmpZip.getPath() + ", size = " + tmpZip.length());
                dest.mkdirs();
                DexManager.unzip(tmpZip, dest);
                File[] files = dest.listFiles();
                if (files != null) {
                    logd("save image to " + dest.getPath() + ", fileCount =" + files.length);
                    if (files.length == 1) {
                        File move_dest = File.createTempFile(fileName, "", filesDir);
                        files[0].renameTo(move_dest);
                        IOUtils.deleteRecursive(dest);
                        dest = move_dest;
                        Log.d(TAG, "rename " + files[0].getPath() + " to " + dest.getPath());
                        entry.datatype = "raw";
                    }
                }
            } else {
                dest = File.createTempFile(fileName, "", filesDir);
                HttpUtils.syncGet(entry.rom_image, null, null, new FileOutputStream(dest));
                logd("save image to " + dest.getPath() + ", size=" + dest.length());
                if (!TextUtils.isEmpty(entry.getDigest()) && !HashUtils.checkHash(entry.getDigest(), entry.getDigestAlgo(), dest)) {
                    Log.d(TAG, "digest error for " + entry.rom_image);
                    return;
                }
            }
            DongleProtocol.ImageInfo img = new DongleProtocol.ImageInfo();
            img.isRom = true;
            img.partitionVersion = entry.version;
            img.deviceType = type;
            img.pack_id = entry.pack_id;
            img.release_id = entry.release_id;
            img.filePath = dest.getAbsolutePath();
            img.datatype = entry.datatype;
            imageInfo.add(img);
            entries.add(entry);
            // keep the image; it is deleted once the update has run
            dest = null;
        } finally {
            if (dest != null) {
                dest.delete();
            }
            if (tmpZip != null) {
                tmpZip.delete();
            }
        }
    }

    private void downloadPartitionFiles(List<DongleUpgradeApi.TodoEntry> entries, List<DongleProtocol.ImageInfo> imageInfo, int type, File filesDir, DongleUpgradeApi.TodoEntry entry) throws IOException, InterruptedException {
        File dest = null;
        File tmpZip = null;
        try {
            logd("download image from " + entry.partition_image + ", dataType = " + entry.datatype);
            if ("zip".equals(entry.datatype)) {
                final String version = !TextUtils.isEmpty(entry.partition_version) ? entry.partition_version : entry.version;
                dest = new File(filesDir, type + "_" + entry.partition_image + String.valueOf(version == null ? "".hashCode() : version.hashCode()));
                tmpZip = File.createTempFile(type + "_" + entry.partition_id, ".zip", filesDir);
                HttpUtils.syncGet(entry.partition_image, null, null, new FileOutputStream(tmpZip));
                if (!TextUtils.isEmpty(entry.getDigest()) && !HashUtils.checkHash(entry.getDigest(), entry.getDigestAlgo(), tmpZip)) {
                    Log.d(TAG, "digest error for " + entry.partition_image);
                    return;
                }
                logd("unzip file " + tmpZip.getPath() + ", size = " + tmpZip.length());
                dest.mkdirs();
                DexManager.unzip(tmpZip, dest);
                File[] files = dest.listFiles();
                if (files != null) {
                    logd("save image to " + dest.getPath() + ", fileCount =" + files.length);
                    if (files.length == 1) {
                        File move_dest = File.createTempFile(type + "_" + entry.partition_id, "", filesDir);
                        files[0].renameTo(move_dest);
                        IOUtils.deleteRecursive(dest);
                        dest = move_dest;
                        Log.d(TAG, "rename " + files[0].getPath() + " to " + dest.getPath());
                        entry.datatype = "raw";
                    }
                }
                logd("save image to " + dest.getPath() + ", size=" + dest.length());
            } else {
                dest = File.createTempFile(type + "_" + entry.partition_id, "", filesDir);
                HttpUtils.syncGet(entry.partition_image, null, null, new FileOutputStream(dest));
                logd("save image to " + dest.getPath() + ", size=" + dest.length());
                if (!TextUtils.isEmpty(entry.getDigest()) && !HashUtils.checkHash(entry.getDigest(), entry.getDigestAlgo(), dest)) {
                    Log.d(TAG, "digest error for " + entry.partition_image);
                    return;
                }
            }
            DongleProtocol.ImageInfo img = new DongleProtocol.ImageInfo();
            img.partitionName = entry.partition_id;
            img.partitionVersion = entry.partition_version;
            img.pack_id = entry.pack_id;
            img.release_id = entry.release_id;
            img.deviceType = type;
            img.filePath = dest.getAbsolutePath();
            img.datatype = entry.datatype;
            imageInfo.add(img);
            entries.add(entry);
            // keep the image; it is deleted once the update has run
            dest = null;
        } finally {
            if (dest != null) {
                dest.delete();
            }
            if (tmpZip != null) {
                tmpZip.delete();
            }
        }
    }

    public void updatePartitions(final List<DongleProtocol.ImageInfo> imageList, final int type, String rcMac) throws InterruptedException {
        updatePartitions(null, imageList, type, rcMac);
    }

    public void updatePartitions(final List<DongleUpgradeApi.TodoEntry> entries, final List<DongleProtocol.ImageInfo> imageList, final int type, String rcMac) throws InterruptedException {
        final Object mutex = new Object();
        if ("false".equals(BusinessConfig.getExtOption("dongle.update"))) {
            Log.d(TAG, "skip dongle/rc update");
            return;
        }
        if (type == 2) {
            if (!TextUtils.equals(rcMac, protocol.lastRcMac)) {
                Log.d(TAG, "updatePartitions skipped invalid mac " + protocol.lastRcMac + ", should be " + rcMac);
                return;
            }
            RCUpdateFragment.list = imageList;
            RCUpdateFragment.rcMac = rcMac;
            Intent intent = EntryRouter.getHostedEntry("rc_update");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StbApp.sApp.startActivity(intent);
            Log.d(TAG, "start rc update UI");
            synchronized (RCUpdateFragment.mutex) {
                Log.d(TAG, "wait for rc update to exit");
                RCUpdateFragment.mutex.wait();
                Log.d(TAG, "rc update exited");
            }
            return;
        }
        boolean result;
        DongleProtocol.UpgradeStateListener listener;
        for (; ; ) {
            listener = (status, progress, msg) -> {
                logd("onStateUpdate status=" + status + ", progress=" + progress + ",msg=" + msg);
                if (status == -1 || status == 1) {
                    logd("onStateUpdateEnd type = " + type + ", status = " + status + ", entries = " + HomedDataManager.gson.toJson(entries));
                    synchronized (mutex) {
                        mutex.notifyAll();
                        Messager.show((type == 1 ? "Dongle" : "RC") + "分区更新" + (status == 1 ? "成功" : "失败, " + msg), 3000);
                        if (status == 1 && imageList.get(0).isRom) {
                            Log.d(TAG, "dongle rom update success, check rc num in 5 seconds;");
                            uiHandler.removeMessages(12);
                            uiHandler.sendEmptyMessageDelayed(12, 5000);
                        }
                    }
                }
            };
            result = protocol.upgradePartitions(imageList, listener);
            if (result) {
                Messager.show("正在更新 " + (type == 1 ? "Dongle" : "RC") + " 分区", 3000);
                synchronized (mutex) {
                    mutex.wait();
                }
            } else {
                logd("upgradePartitions return failed");
                if (protocol.isOpened() && protocol.isBusy()) {
                    logd("wait for rc update to complete");
                    Thread.sleep(3 * 1000);
                    continue;
                }
            }
            if (result || type == 1 || !protocol.isOpened() || !protocol.isRcConnected()) {
                break;
            }
            logd("upgradePartitions retry rc update in 3 seconds");
            Thread.sleep(3 * 1000);
        }

        logd("upgradePartitions break loop");
        for (DongleProtocol.ImageInfo item : imageList) {
            IOUtils.deleteRecursive(new File(item.filePath));
            Log.d(TAG, "delete " + item.filePath);
        }
        if (type == 1 && protocol.isRcConnected() && protocol.rcTodoFailed) {
            Log.d(TAG, "upgradePartitions end retry rc todo");
            if (!uiHandler.hasMessages(3)) {
                uiHandler.sendEmptyMessageDelayed(3, 2000);
            }
        }
    }

    private void uploadInfo(String url) throws Exception {
        logd("collecting info");
        String info = InfoCollectManager.get(StbApp.sApp).getSysInfo();
        logd("post info to " + url);
        String ret = HttpUtils.syncPost(url, new StringEntity(info, "UTF-8"), "application/json; charset=utf-8");
        logd("post info result =" + ret);
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessageDelayed(2, 5000);
    }

    private static int logd(String msg) {
        return Log.i(TAG, msg);
    }

    public void onAppStatusChange(int status) {
        if (protocol.isOpened() && PermissionHandleFragment.state == -1) {
            protocol.setAppStatus(status);
        }
    }

    public static class OttoDongleMessage {
        public int type;
        public String msg;

        public OttoDongleMessage(int what, String msg) {
            this.type = what;
            this.msg = msg;
        }
    }

    public boolean isWaitingUsbPermission() {
        if (PermissionHandleFragment.state != -1) {
            return true;
        }
        UsbDevice device = smitDeviceUtils.mDevice != null ? smitDeviceUtils.mDevice : protocol.mdevice;
        return (protocol.isOpened() || device == null) ? false : uiHandler.hasMessages(8);
    }

    public void requestUsbPermission(int reason) {
        UsbDevice device = smitDeviceUtils.mDevice != null ? smitDeviceUtils.mDevice : protocol.mdevice;
        if (protocol.isOpened()) {
            device = protocol.mVGateEDevice != null ? protocol.mVGateEDevice : protocol.mCCIDDevice;
        } else if (device == null) {
            device = protocol.mCCIDDevice;
        }
        logd("requestUsbPermission device=" + device + ", reason=" + reason);
        if (device == null) {
            return;
        }
        try {
            Intent intent = new Intent("cn.melsadex.USB_DONGLE_PERMISSION");
            intent.putExtra("reason", reason);
            protocol.mUsbManager.requestPermission(device, PendingIntent.getBroadcast(StbApp.sApp, 1, intent, Intent.FLAG_ACTIVITY_NEW_TASK));
            lastRequestTime = SystemClock.elapsedRealtime();
            uiHandler.removeMessages(8);
            if (reason == 0)
                uiHandler.sendEmptyMessageDelayed(8, 20000L);
        } catch (Exception e) {
            Log.w(TAG, "requestUsbPermission failed", e);
        }
    }

    public static void upgrade(int type, String partition, String version, String path) {
        if (sMe.protocol.isOpened()) {
            logd("upgrade type=" + type + ", path=" + path);
            DongleProtocol.ImageInfo img = new DongleProtocol.ImageInfo();
            img.deviceType = type;
            img.isRom = TextUtils.isEmpty(partition);
            img.filePath = path;
            img.partitionName = partition;
            img.partitionVersion = version;
            sMe.protocol.upgradePartitions(Collections.singletonList(img), null);
        }

    }
}
