/*
 * Feeds DongleProtocol.onBleData raw advertisement reports and collects the OttoBleDeviceData
 * events it posts on the shared Otto bus, checking the device class chosen and the payload
 * decoded. Events arrive asynchronously, so each test polls for up to about five seconds, running
 * the main looper on each turn, and unregisters before asserting.
 */
package com.melsadex.join.iot.usb_dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.iot.usb_dongle.ble.RemoteControl;
import com.melsadex.join.iot.usb_dongle.ble.XinhaiScale;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * An advertisement the dongle relays from a BLE scale becomes the scale's data event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleBroadcastTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty list.
     */
    final List<BleProtocolFactory.OttoBleDeviceData> events = new ArrayList<>();

    @Subscribe
    public void onData(BleProtocolFactory.OttoBleDeviceData e) {
        events.add(e);
    }

    @Test
    public void scaleAdvertisementBecomesWeightData() throws Exception {
        DongleProtocol protocol = new DongleProtocol(RuntimeEnvironment.getApplication());
        OttoUtils.getBus().register(this);
        // device class 3 (Xinhai scale), event and address type, mac 06..01, then one manufacturer
        // data structure: company 0x0102, final flag, 65.50 kg, resistance 500; rssi last
        byte[] report = {3, 0, 0, 6, 5, 4, 3, 2, 1, 9, 8, (byte) 0xFF, 1, 2, 1, 0x19, (byte) 0x96, 1, (byte) 0xF4, (byte) 0xC0};
        // Shift binds before |, so the code word carries BLE_DATA_ADV in its second byte and 48 in
        // its low byte.
        protocol.onBleData(48 | protocol.BLE_DATA_ADV << 8, report, report.length);
        // At most 500 turns of 10 ms each.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unregistering before the assertions keeps a failed test from leaving this object on the
        // bus that other tests use.
        OttoUtils.getBus().unregister(this);

        BleProtocolFactory.OttoBleDeviceData data = events.get(0);
        assertEquals("01-02-03-04-05-06", data.mac);
        assertEquals(XinhaiScale.class.getName(), data.clsName);
        BleXinHaiScalePacket packet = (BleXinHaiScalePacket) data.data;
        assertEquals(65.5f, packet.weightKg, 0.001);
        assertEquals(500, packet.resist);
        assertEquals(1, packet.dataType());
        // The advertisement alone is expected to create a device state that uses the Xinhai scale
        // protocol.
        assertTrue(protocol.allDeviceStates().iterator().next().protocol instanceof XinhaiScale);
    }

    @Test
    public void remoteAdvertisementBecomesRemoteData() throws Exception {
        DongleProtocol protocol = new DongleProtocol(RuntimeEnvironment.getApplication());
        OttoUtils.getBus().register(this);
        // device class 0 (remote), non-connectable event, mac 06..01, manufacturer data 0xA1 0xB2; rssi last
        byte[] report = {0, 3, 0, 6, 5, 4, 3, 2, 1, 4, 3, (byte) 0xFF, (byte) 0xA1, (byte) 0xB2, (byte) 0xC0};
        protocol.onBleData(48 | protocol.BLE_DATA_ADV << 8, report, report.length);
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        OttoUtils.getBus().unregister(this);

        assertEquals(RemoteControl.class.getName(), events.get(0).clsName);
        assertTrue(events.get(0).data instanceof RemoteControl.RCData);
    }
}
