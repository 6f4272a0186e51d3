/*
 * Hands a raw scale packet to the dongle protocol's onBleData and checks what ends up in the
 * "userweightscale" preferences. These are the weight as "75.0", the heart rate and, under the
 * "human_into" key, the resistance.
 */
package com.melsadex.join.homed.operator.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.StbApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A scale reading the dongle hands over is kept for the user's weight page.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDataMonitorTest {

    @Test
    public void scaleReadingIsSavedAndShown() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = StbApp.sApp.getSharedPreferences("userweightscale", Context.MODE_PRIVATE);
        // Cleared with commit so that no reading left from an earlier run can pass the check.
        prefs.edit().clear().commit();
        // Lefu scale packet: final reading, 75.00 kg, resistance 500, heart rate 72
        byte[] packet = {1, (byte) 0xC0, 0x1D, 0x4C, 0x01, (byte) 0xF4, 72};
        DongleManager.sMe.protocol.onBleData(0, packet, packet.length);
        // The reading is saved off the test thread. The loop waits up to 500 rounds of 10 ms,
        // about 5 s, idling the main looper each round, and stops as soon as a weight is stored.
        for (int i = 0; i < 500 && prefs.getString("weight", null) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("75.0", prefs.getString("weight", null));
        assertEquals("72", prefs.getString("heart_rate", null));
        assertEquals("500", prefs.getString("human_into", null));
    }
}
