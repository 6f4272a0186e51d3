/*
 * Starts a UsbDeviceMonitor on the shadow UsbManager, plugs in a simulated USB device, and checks
 * several results. Exactly one OttoUsbDeviceListChanged event should report the device as added,
 * DongleUtils should classify it as VGATE_E, and DongleManager should record it both in
 * currentDeviceType and in the in-memory KV entry "usb.idongle.alive". The monitor's work runs on
 * a looper thread named usb_device_monitor, so the test idles that looper and the main looper by
 * hand.
 */
package com.melsadex.join.iot.usb_dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The USB monitor reports a vGate-E plugged in after it started; the dongle manager then lists it
 * and uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbDeviceMonitorTest {
    final List<UsbDeviceMonitor.OttoUsbDeviceListChanged> changes = new ArrayList<>();

    @Subscribe
    public void onChange(UsbDeviceMonitor.OttoUsbDeviceListChanged e) {
        changes.add(e);
    }

    @Test
    public void pluggedDongleIsReportedAndListed() {
        // Drains work already queued on the main looper, so it cannot run after currentDeviceType
        // is cleared below.
        shadowOf(Looper.getMainLooper()).idle();
        // sMe is a static instance shared by tests, so its device type is cleared both here and at
        // the end.
        DongleManager.sMe.currentDeviceType = null;
        UsbManager usb = (UsbManager) StbApp.sApp.getSystemService(StbApp.USB_SERVICE);
        UsbDeviceMonitor monitor = new UsbDeviceMonitor(usb);
        OttoUtils.getBus().register(this);
        monitor.startMonitor(1000);
        idleMonitor();

        // The second and third arguments are the vendor id and product id.
        UsbDevice vgateE = new UsbDevice.Builder("/dev/bus/usb/001/002", 25196, 1558, 0, 0, 0, "maker", "vGate-E", "1",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The true argument grants permission for the device.
        shadowOf(usb).addOrUpdateUsbDevice(vgateE, true);
        // Advances the main looper clock by one second, so delayed posts due within that time run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idleMonitor();
        shadowOf(Looper.getMainLooper()).idle();
        monitor.stopMonitor();
        OttoUtils.getBus().unregister(this);

        assertEquals(1, changes.size());
        assertEquals(vgateE, changes.get(0).added.get(0));
        assertEquals(DongleUtils.VGATE_E, DongleUtils.getDeviceType(vgateE));
        // The KV entry is a text value expected to contain the device type as a JSON field.
        assertTrue(KVStore.defaultStore().getMemKV("usb.idongle.alive").contains("\"DeviceType\":\"vgate-e\""));
        assertEquals(DongleUtils.VGATE_E, DongleManager.sMe.currentDeviceType);
        DongleManager.sMe.currentDeviceType = null;
    }

    /**
     * Idles every looper whose thread is named usb_device_monitor; it does nothing if the monitor
     * thread is not running.
     */
    static void idleMonitor() {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if ("usb_device_monitor".equals(l.getThread().getName())) {
                shadowOf(l).idle();
            }
        }
    }
}
