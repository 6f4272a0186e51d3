package com.melsadex.join.iot.usb_dongle;

import cn.melsadex.android.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A peripheral packet the dongle parses itself and hands over whole (not as GATT data). Byte 0
 * of the packet is the peripheral type (DongleProtocol.BLE_PERIPH_* / BT_PERIPH_*), the body
 * follows; subclasses read the body from position 1 of the buffer they get.
 */
public abstract class BleOtherPacket {
    static final String TAG = "BleOtherPacket";

    /**
     * The raw packet, the length of its header (the type byte) and of the body after it.
     */
    public transient byte[] head;
    public int headLen;
    public int bodyLen;

    protected BleOtherPacket(byte[] head, int headLen, int bodyLen) {
        this.head = head;
        this.headLen = headLen;
        this.bodyLen = bodyLen;
    }

    /**
     * Returns null for an empty packet, an unknown type or a body too short for its type.
     */
    public static BleOtherPacket create(byte[] data, int count) {
        if (data == null || count < 1 || count > data.length) {
            return null;
        }
        int type = data[0] & 0xFF;
        ByteBuffer bb = ByteBuffer.wrap(data, 0, count).order(ByteOrder.BIG_ENDIAN);
        try {
            switch (type) {
                case DongleProtocol.BLE_PERIPH_SCALE_LEFU:
                    return new BleLefuScalePacket(data, 1, count - 1, bb);
                case DongleProtocol.BLE_PERIPH_BPM_KANGWEILE:
                    return new BleBPMKangWeiLe(data, 1, count - 1, bb);
                case DongleProtocol.BLE_PERIPH_SCALE_XINHAI:
                    return new BleXinHaiScalePacket(data, count, type, bb);
                case DongleProtocol.BT_PERIPH_HEADERPHONE:
                    return new BTHeaderPhone(data, 1, count - 1, bb);
                default:
                    Log.d(TAG, "unknown packet type " + type);
                    return null;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "bad packet of type " + type + ", length " + count, e);
            return null;
        }
    }

    protected static int hash(int... values) {
        return Arrays.hashCode(values);
    }
}
