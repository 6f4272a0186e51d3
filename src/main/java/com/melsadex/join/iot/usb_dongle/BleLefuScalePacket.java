package com.melsadex.join.iot.usb_dongle;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A body-scale reading. The dongle's packet body (after the type byte) is big-endian:
 * state u8 (0xC0 final, 0x80 realtime), weight u16 in 0.01 kg, impedance u16, heart rate u8.
 * BleDataMonitor also fills one by hand from other scales.
 */
public class BleLefuScalePacket extends BleOtherPacket {

    public String brand = "Lefu";
    public int deviceType = DongleProtocol.BLE_PERIPH_SCALE_LEFU;
    public int state;
    public float weight;
    public int resistent;
    public int heartRate;

    public BleLefuScalePacket() {
        super(null, 0, 0);
    }

    public BleLefuScalePacket(byte[] head, int headLen, int bodyLen, ByteBuffer data) {
        super(head, headLen, bodyLen);
        ((Buffer) data).position(headLen);
        state = data.get() & 0xFF;
        weight = (data.getShort() & 0xFFFF) / 100f;
        resistent = data.getShort() & 0xFFFF;
        heartRate = data.get() & 0xFF;
    }
}
