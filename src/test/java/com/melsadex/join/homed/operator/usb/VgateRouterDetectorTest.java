package com.melsadex.join.homed.operator.usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melsadex.join.homed.stb.KVStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The LAN devices the ART plug-in reports: a vGate router becomes the device in use, a USB device
 * that is not attached is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class VgateRouterDetectorTest {

    @Test
    public void lanRouterIsUsedAndDetachedUsbDeviceIsDropped() {
        shadowOf(Looper.getMainLooper()).idle();
        DongleManager.sMe.currentDeviceType = null;
        KVStore.defaultStore().setAppKV("vgate.lan.alive", "["
                + "{\"ip\":\"10.0.0.3\",\"DeviceType\":\"usb\",\"Server\":\"10.0.0.3:12347\",\"DeviceId\":\"99\"},"
                + "{\"ip\":\"10.0.0.2\",\"DeviceType\":\"vgate-r\",\"Server\":\"10.0.0.2:12347\",\"DeviceInfo\":\"vGate-R\",\"DeviceID\":\"SN1\"}]");

        VgateRouterDetector.sMe.updateDeviceList();

        assertEquals("10.0.0.2:12347", VgateRouterDetector.sMe.currentVgateIp);
        assertEquals(Collections.singletonList("vGate-R"), VgateRouterDetector.sMe.deviceList);
        assertEquals("vgate-r", DongleManager.sMe.currentDeviceType);
        assertEquals("10.0.0.2:12347", KVStore.defaultStore().getAppKV("vgate.lan"));
        DongleManager.sMe.currentDeviceType = null;
    }
}
