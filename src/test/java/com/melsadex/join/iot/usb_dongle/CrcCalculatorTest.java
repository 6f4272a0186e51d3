/*
 * Checks both CRC-8/MAXIM entry points against the check value 0xA1 for "123456789", read after a
 * two-byte prefix.
 */
package com.melsadex.join.iot.usb_dongle;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CrcCalculatorTest {

    @Test
    public void crc8MaximCheckValueOverASlice() {
        byte[] data = "xx123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xA1, CrcCalculator.Crc8Maxim.Calc(data, 2, 9));
        // Calc takes a length of 9 and CRC8Maxim takes an end index of 11; both cover the same
        // nine bytes.
        assertEquals(0xA1, Utils.CRC8Maxim(data, 2, data.length));
    }
}
