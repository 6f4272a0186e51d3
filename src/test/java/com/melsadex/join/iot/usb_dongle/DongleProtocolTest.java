/*
 * Feeds DongleProtocol.onRDStatusChange an online report for one device and checks the single
 * OttoBtDeviceStateChange it posts: the mac, the device type, the slot index, the status and the
 * protocol object picked for type 3.
 */
package com.melsadex.join.iot.usb_dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.iot.usb_dongle.ble.XinhaiScale;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DongleProtocolTest {
    final List<DongleProtocol.OttoBtDeviceStateChange> events = new ArrayList<>();

    @Subscribe
    public void onState(DongleProtocol.OttoBtDeviceStateChange e) {
        events.add(e);
    }

    @Test
    public void onlineReportBecomesDeviceStateEvent() {
        DongleProtocol protocol = new DongleProtocol(RuntimeEnvironment.getApplication());
        OttoUtils.getBus().register(this);
        // mac 01..06 (least significant first), peripheral class, device type 3, slot 2
        byte[] info = {0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0, 0, 3, 0x20};
        // The status argument 1 is expected back unchanged as ds.status.
        protocol.onRDStatusChange("d30", 1, info, info.length);
        // Runs whatever the call queued on the main looper before the assertions read the
        // collected events.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, events.size());
        DongleProtocol.BTDeviceState ds = events.get(0).device;
        assertEquals(3, events.get(0).type);
        assertEquals("01-02-03-04-05-06", ds.mac);
        assertEquals(3, ds.type);
        assertEquals(2, ds.index);
        assertEquals(1, ds.status);
        // Device type 3 maps to the Xinhai scale, as device class 3 does in BleBroadcastTest.
        assertTrue(ds.protocol instanceof XinhaiScale);
    }
}
