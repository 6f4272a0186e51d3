/*
 * Feeds UnkownGlutracWatch one health-history reply on characteristic 6102 holding two records,
 * and checks that each record becomes a HealthData entry with its time string and readings.
 */
package com.melsadex.join.iot.usb_dongle.ble;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.melsadex.join.iot.usb_dongle.BleGattService;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Replies the watch notifies on 6102.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnkownGlutracWatchTest {

    @Test
    public void healthHistoryPageGivesOneEntryPerRecord() {
        UnkownGlutracWatch watch = new UnkownGlutracWatch();
        watch.init(new DongleProtocol(RuntimeEnvironment.getApplication()),
                new DongleProtocol.BTDeviceState(DongleProtocol.BLE_PERIPH_WATCH_DYNASYN, "01-02-03-04-05-06"));
        BleGattService.BleGattCharacteristic c = new BleGattService.BleGattCharacteristic();
        c.uuid = "6102";
        // 0x87 0xFA01, length 24, then two records: minute stamp, systolic, diastolic, SpO2, heart rate
        watch.onGattCharacteristicData(c, new byte[]{(byte) 0x87, (byte) 0xFA, 0x01, 0, 24,
                0x07, (byte) 0xE9, 3, 14, 8, 30, 0, 120, 0, 80, 98, 72,
                0x07, (byte) 0xE9, 3, 14, 9, 0, 0, (byte) 135, 0, 85, 97, 66});

        // The length 24 after the header covers two 12-byte records. Each record holds a
        // big-endian two-byte year, then one byte each for month, day, hour and minute, then
        // big-endian two-byte systolic and diastolic values, then one byte each for SpO2 and heart
        // rate. The time string joins the date and time fields zero-padded with dashes, so hour 8
        // and minute 30 end in "08-30".
        assertEquals(2, watch.mData.healthHistory.size());
        UnkownGlutracWatch.HealthData first = watch.mData.healthHistory.get(0);
        assertEquals("2025-03-14-08-30", first.time);
        assertEquals(120, first.systolic);
        assertEquals(80, first.diastolic);
        assertEquals(72, first.heartRate);
        assertEquals(98, first.spo2);
        UnkownGlutracWatch.HealthData second = watch.mData.healthHistory.get(1);
        // The second record's hour 9 and minute 0 give "09-00", and its systolic bytes 0, 135 give
        // 135.
        assertEquals("2025-03-14-09-00", second.time);
        assertEquals(135, second.systolic);
        assertEquals(85, second.diastolic);
        assertEquals(66, second.heartRate);
        assertEquals(97, second.spo2);
    }
}
