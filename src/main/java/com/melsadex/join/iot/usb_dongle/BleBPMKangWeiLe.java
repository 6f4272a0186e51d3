/*
 * Decodes a blood pressure reading from a dongle packet; after dropping the first byte, the byte
 * at offset 3 selects between an in-progress cuff pressure frame and a final result frame.
 */
package com.melsadex.join.iot.usb_dongle;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BleBPMKangWeiLe extends BleOtherPacket{

    public BleBPMKangWeiLe(byte[] head, int headLen, int bodyLen, ByteBuffer data) {
        super(head, headLen, bodyLen);
        ((Buffer) data).position(1);

        ByteBuffer buffer = data.slice();
        state = buffer.get(3) & 0xFF;
        if (state == 0xCB) {
            // Pressure is a big-endian 16-bit value, so bytes 0x01 0x2C give 300; the result
            // fields stay 0 in this branch, and press and hasHB stay 0 in the other.
            press = ((buffer.get(4) & 0xff) << 8) | (buffer.get(5) & 0xff);
            hasHB = buffer.get(6) & 0xff;
        } else {
            systolic = buffer.get(4) & 0xff;
            diastolic = buffer.get(5) & 0xff;
            pulse = buffer.get(6) & 0xff;
            heartAnomaly = buffer.get(7) & 0xff;
        }
    }

    public int state;
    public int press;
    public int hasHB;
    public int systolic;
    public int diastolic;
    public int pulse;
    public int heartAnomaly;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BleBPMKangWeiLe that = (BleBPMKangWeiLe) o;
        return state == that.state &&
                hasHB == that.hasHB &&
                press == that.press &&
                systolic == that.systolic &&
                diastolic == that.diastolic &&
                pulse == that.pulse &&
                heartAnomaly == that.heartAnomaly;
    }

    @Override
    public int hashCode() {
        return hash(state, hasHB, press, systolic, diastolic, pulse, heartAnomaly);
    }
}
