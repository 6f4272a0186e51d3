package com.melsadex.join.iot.usb_dongle;

/**
 * Table-free CRC calculators for the peripheral protocols.
 */
public class CrcCalculator {

    /**
     * CRC-8/MAXIM (Dallas 1-Wire): polynomial 0x31 processed bit-reversed as 0x8C, initial value
     * 0, no final XOR. "123456789" gives 0xA1.
     */
    public static class Crc8Maxim {

        public static long Calc(byte[] data, int offset, int length) {
            int crc = 0;
            for (int i = offset; i < offset + length; i++) {
                crc ^= data[i] & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
                }
            }
            return crc;
        }
    }
}
