/*
 * Static helpers for decoding device data. They cover battery voltage to percent through
 * piecewise-linear tables, rounding, and XOR, additive and CRC checksums over index ranges. They
 * also cover unsigned reads from ByteBuffers, bit extraction, and formatting bytes as a MAC string
 * or UUID. Range methods treat start as inclusive and end as exclusive.
 */
package com.melsadex.join.iot.usb_dongle;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.zip.CRC32;

public class Utils {

    static final float[] VOLTS  = new float[]{4144.0f, 4032.4f, 3983.7f, 3948.4f, 3912.1f, 3871.8f, 3834.0f, 3801.1f, 3771.3f, 3739.7f, 3703.8f, 3663.1f, 3621.3f, 3583.5f, 3550.9f, 3521.5f, 3492.0f, 3457.3f, 3413.0f, 3347.5f, 2999.1f};
    static final float[] LEVELS = new float[]{100.0f, 95.0f   , 90.0f   , 85.0f   , 80.0f   , 75.0f   , 70.0f   , 65.0f   , 60.0f   , 55.0f   , 50.0f   , 45.0f   , 40.0f   , 35.0f   , 30.0f   , 25.0f   , 20.0f   , 15.0f   , 10.0f   , 5.0f    , 0.0f};

    static public float volt2level(float volt, int rcType) {
        // rcType 1 uses the 21-point table above; any other value uses a four-point table.
        if (rcType == 1)
            return volt2level(volt, VOLTS, LEVELS);
        return volt2level(volt, new float[]{3100f, 2700f, 2500f, 2100f}, new float[]{100f, 80f, 50f, 0f});
    }

    /**
     * volts must be descending, with levels aligned index by index. Example with the four-point
     * table and volt 2600: the scan stops at i=2 (2500), so the result is 50 +
     * (2600-2500)*(80-50)/(2700-2500) = 65.
     */
    static public float volt2level(float volt, final float[] volts, final float[] levels) {
        int i;
        for (i = 0; i < volts.length; i++) {
            if (volt >= volts[i])
                break;
        }

        // At or above the first voltage gives 100 and below every voltage gives 0. Stopping at the
        // last point returns its level without interpolating.
        if (i == 0)
            return 100.0f;

        if (i >= volts.length)
            return 0.0f;

        if (i == volts.length - 1)
            return levels[i];

        return levels[i] + ((volt - volts[i]) * (levels[i - 1] - levels[i]) / (volts[i - 1] - volts[i]));
    }

    /**
     * 四舍五入
     * @param num 原始数据
     * @param location  几位小数点
     */
    public static float roundOff(float num, int location) {
        // Example: num 3.14159 with location 2 gives 314.159, which rounds to 314 and then divides
        // to 3.14.
        double tenIndex = Math.pow(10, location);//10的location次方
        return Math.round((float) (num * tenIndex)) / (float) tenIndex;
    }

    /**
     * start must be a valid index, and if end is at most start+1 the result is just datas[start].
     * Example: bytes 0x01, 0x02, 0x04 give 0x07.
     */
    static public byte getXor(byte[] datas, int start, int end) {
        byte temp = datas[start];
        for (int i = start+1; i < end; i++) {
            temp = (byte)(datas[i] ^ temp);
        }
        return temp;
    }

    static public byte getXor(ByteBuffer datas, int start, int end) {
        byte temp = datas.get(start);
        for (int i = start+1; i < end; i++) {
            temp = (byte)(datas.get(i) ^ temp);
        }
        return temp;
    }

    /**
     * The sum starts at 2, not 0, and keeps only the low byte: bytes 0xFF and 0x01 give
     * 2+255+1=258, returned as 0x02.
     */
    static public byte addSum(ByteBuffer datas, int start, int end) {
        int temp = 2;
        for (int i = start; i < end; i++)
            temp += unsigned(datas.get(i));
        return (byte)(temp & 0xff);
    }

    static public byte addSum(byte[] datas, int start, int end) {
        int temp = 2;
        for (int i = start; i < end; i++)
            temp += unsigned(datas[i]);
        return (byte)(temp & 0xff);
    }

    static public int AOJ_CRC8(byte[] data, int start, int end) {
        return CRC8(0x0,0x8c,data,start, end);
    }
    static public int CRC8(byte[] data, int start, int end) {
        return CRC8(0x0,0x07,data, start, end);
    }

    static public int Crc8Maxim(String hex) {
        byte[] bytes = DongleProtocol.hex2bytes(hex);
        return CRC8Maxim(bytes, 0, bytes.length);
    }

    static public int CRC8Maxim(byte[] data, int start, int end) {
        return (int)CrcCalculator.Crc8Maxim.Calc(data, start, end - start);
    }

    static public long crc32(byte[] data, int start, int end) {
        CRC32 c = new CRC32();
        c.update(data, start, end - start);
        return c.getValue();
    }


    /**
     * MSB-first bitwise CRC-8 with no final XOR. XOR with a signed byte can sign-extend, and
     * shifts push bits past bit 7, but those high bits never reach the low eight, so one mask at
     * the end is enough.
     */
    static public int CRC8(int uiCrcValue, int uiPoly, byte[] uacDstBuf, int start, int end) {

        for (int i = start; i < end; i++) {
            uiCrcValue = uiCrcValue ^ uacDstBuf[i];
            for (int j = 0; j < 8; j++) {
                if ((uiCrcValue & 0x80) != 0) {
                    uiCrcValue = ((uiCrcValue << 1) ^ uiPoly);
                } else {
                    uiCrcValue = (uiCrcValue << 1);
                }
            }
        }
        return uiCrcValue & 0xff;
    }

    /**
     * 取 val 第 position 位的bit
     * @return 1 or 0
     */
    static public int getBit(int val, int position) {
        return (val>>(position)) & 1;
    }

    static public int uByte(ByteBuffer bb) {
        return unsigned(bb.get());
    }
    static public int uInt24LE(ByteBuffer bb) {
        // Java evaluates operands left to right, so the first byte read becomes the low byte:
        // bytes 01 02 03 give 0x030201.
        return uByte(bb) + (uByte(bb) << 8) + (uByte(bb) << 16);
    }
    static public int uShort(ByteBuffer bb) {
        // Byte order follows the buffer's current order setting.
        return unsigned(bb.getShort());
    }
    static public long uInt(ByteBuffer bb) {
        return bb.getInt() & 0xffffffffL;
    }
    static public int[] uInt2BitList(long val, int length) {
        int[] res = new int[length];
        for (int i = 0; i < length; i++) {
            // Shift binds tighter than &, so this tests bit i with index 0 as the lowest bit; for
            // example, 5 with length 4 gives [1,0,1,0].
            res[i] = (1L << i & val) != 0 ? 1 : 0;
        }
        return res;
    }
    static public boolean bitOf(long val, int idx) {
        return (1L << idx & val) != 0;
    }
    public static int unsigned(byte b) {
        return b & 0xFF;
    }
    static public int unsigned(short s) {
        return 0xffff & s;
    }

    static public String byte2mac(byte[] data) {
        // Prints the six bytes in reverse order, so 0x11 through 0x66 become 66-55-44-33-22-11. %X
        // on a negative Byte prints its unsigned two-digit value.
        return String.format("%02X-%02X-%02X-%02X-%02X-%02X", data[5], data[4], data[3], data[2], data[1], data[0]);
    }

    static public UUID convert2UUID(final byte[] data, final int offset) {
        long mostSignificantBits = 0, leastSignificantBits = 0;
        int pos = offset;
        // Reads big-endian. A half whose bytes are not all available stays 0, so fewer than 8
        // remaining bytes leave both halves 0.
        if (data.length - offset >= 8) {
            for (int i = 0; i < 8; i++)
                mostSignificantBits = (mostSignificantBits << 8) | (data[pos++] & 0xFF);
        }
        if (data.length - offset >= 16) {
            for (int i = 0; i < 8; i++)
                leastSignificantBits = (leastSignificantBits << 8) | (data[pos++] & 0xFF);
        }
        return new UUID(mostSignificantBits, leastSignificantBits);
    }
}
