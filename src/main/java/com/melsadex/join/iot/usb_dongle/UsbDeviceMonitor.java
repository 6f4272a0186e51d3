/*
 * Polls UsbManager on a private HandlerThread and reports devices that appeared or disappeared
 * between polls. startMonitor creates the thread once and queues message 0. The callback then runs
 * checkUsbDevices and re-queues itself after interval milliseconds, keeping one polling chain
 * until stopMonitor clears the queue and quits the thread. Each poll compares the new device map
 * with the previous one by device-name key and posts a change event through
 * OttoUtils.postOnUiThread.
 */
package com.melsadex.join.iot.usb_dongle;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsbDeviceMonitor {

    /**
     * Either list is null rather than empty when nothing was added or removed, so subscribers must
     * null-check both.
     */
    public static class OttoUsbDeviceListChanged {
        public List<UsbDevice> added, removed;
    }

    static final String TAG = UsbDeviceMonitor.class.getSimpleName();

    private int interval;
    private HandlerThread workThread;
    private Handler workHandler;
    private UsbManager usbManager;

    /**
     * Last snapshot keyed by device name. It is null until the first poll, which only records it,
     * so devices present at start are never reported as added.
     */
    private Map<String, UsbDevice> map;

    public UsbDeviceMonitor(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    private Handler.Callback workCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                checkUsbDevices();

                // Copies the fields to locals so the alive check, the null check and the re-post
                // all use the same references even if stopMonitor clears the fields meanwhile.
                HandlerThread thread = workThread;
                Handler handler = workHandler;
                if (thread != null && thread.isAlive() && handler != null)
                    handler.sendEmptyMessageDelayed(0, interval);
            }
            return true;
        }
    };

    private void checkUsbDevices() {
        final Map<String, UsbDevice> list = usbManager.getDeviceList();

        if (list == null) {
            Log.w(TAG, "usb device list is null");
            return;
        }

        if (map != null) {
            List<UsbDevice> added = null, removed = null;
            for (String key : list.keySet()) {
                if (map.containsKey(key))
                    continue;

                if (added == null)
                    added = new ArrayList<>();
                added.add(list.get(key));
                Log.d(TAG, "new usb device " + key + ", " + list.get(key));
            }

            for (String key : map.keySet()) {
                if (list.containsKey(key))
                    continue;
                if (removed == null)
                    removed = new ArrayList<>();
                removed.add(map.get(key));
                Log.d(TAG, "usb device removed " + key);
            }

            if (added != null || removed != null) {
                Log.d(TAG, "notify usb device list changed");
                OttoUsbDeviceListChanged e = new OttoUsbDeviceListChanged();
                e.added = added;
                e.removed = removed;
                OttoUtils.postOnUiThread(e);
            }
        }

        map = list;
    }

    public void startMonitor(int interval) {
        this.interval = interval;
        if (workThread == null) {
            workThread = new HandlerThread("usb_device_monitor");
            workThread.start();
            workHandler = new Handler(workThread.getLooper(), workCallback);
        }

        if (workHandler != null) {
            // Removing pending message 0 before sending keeps a repeated startMonitor from
            // starting a second polling chain; the new interval applies from the next delay.
            workHandler.removeMessages(0);
            workHandler.sendEmptyMessage(0);
        }
    }

    public void stopMonitor() {
        if (workHandler != null) {
            // Clearing the queue first drops the pending delayed poll before the looper quits.
            workHandler.removeCallbacksAndMessages(null);
            workThread.quit();
            workThread = null;
            workHandler = null;
        }
    }
}
