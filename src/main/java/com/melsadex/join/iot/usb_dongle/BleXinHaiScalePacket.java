package com.melsadex.join.iot.usb_dongle;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A body-scale reading from the scale's manufacturer advertising data. Byte 0 of the packet is
 * skipped (type byte, or a zero the broadcast parser puts there); the rest is big-endian:
 * company id u16, flags u8 (bit 0 set: final reading), weight u16 in 0.01 kg, impedance u16.
 */
public class BleXinHaiScalePacket extends BleOtherPacket {

    public int deviceType;
    public int flags;
    /**
     * The raw weight in 0.01 kg; 0 means no reading.
     */
    public int weight;
    public float weightKg;
    public int resist;

    public BleXinHaiScalePacket(byte[] raw, int length, int deviceType, ByteBuffer data) {
        super(raw, 1, length - 1);
        this.deviceType = deviceType;
        ((Buffer) data).position(3);
        flags = data.get() & 0xFF;
        weight = data.getShort() & 0xFFFF;
        resist = data.getShort() & 0xFFFF;
    }

    public float getWeightKg() {
        return weight / 100f;
    }

    /**
     * 1 for a final (settled) reading, 0 for a realtime one.
     */
    public int dataType() {
        return flags & 0x01;
    }
}
