/*
 * Decodes a phone record from a dongle packet body into public fields, reading a fixed byte layout
 * after skipping the first byte.
 */
package com.melsadex.join.iot.usb_dongle;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BTHeaderPhone extends BleOtherPacket{

    public BTHeaderPhone(byte[] head, int headLen, int bodyLen, ByteBuffer data) {
        super(head, headLen, bodyLen);
        ((Buffer) data).position(1);

        ByteBuffer buffer = data.slice();
        rssi = buffer.get();
        int nameLen = buffer.get() & 0xff;
        localID = buffer.get() & 0xff;

        byte[] nameBuf = new byte[32];
        buffer.get(nameBuf);

        // Only the first nameLen bytes form the name, decoded with the default charset; a length
        // above 32 throws.
        name = new String(nameBuf, 0, nameLen);
        buffer.get(baddr);

        dev_class = buffer.getInt() & 0xFFFFFFFFL;
    }

    public byte[] baddr = new byte[8];
    public int rssi;
    public String name;
    public int localID;
    public long dev_class;
}
