/*
 * Drives GlutracWatch with hand-built frames on characteristic 2AE1 and checks what lands in
 * mData. It also captures the frame that onCmd writes for a nack command, through an overridden
 * writeBleCharacteristic. Every frame from frame() ends in four CRC32 bytes, so the decoded data
 * must stop before them.
 */
package com.melsadex.join.iot.usb_dongle.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.melsadex.join.iot.usb_dongle.BleGattService;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.iot.usb_dongle.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

/**
 * Frames the watch notifies on 2AE1 end in a CRC32 that is no part of their data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlutracWatchTest {

    @Test
    public void realtimeEcgFrameGivesOnlyItsSamples() {
        GlutracWatch watch = watch();
        // The payload holds two little-endian 16-bit samples, 0x0010 = 16 and 0x0020 = 32; the
        // trailing CRC32 must not become a third sample.
        watch.onGattCharacteristicData(notifyChar(), frame(65, 0x10, 0, 0x20, 0));
        assertEquals(Arrays.asList(16, 32), watch.mData.ecgData);
    }

    @Test
    public void typeCountFrameGivesOnlyItsCounts() {
        GlutracWatch watch = watch();
        // Payload bytes 1, 0, 5, 0 are expected to decode to a single entry: type 1 with count 5.
        watch.onGattCharacteristicData(notifyChar(), frame(53, 1, 0, 5, 0));
        assertEquals(Collections.singletonMap(1, 5), watch.mData.syncData.typeNums);
    }

    @Test
    public void nackCommandSendsNackFrame() {
        // A one-slot array lets the anonymous subclass store the written value, since a captured
        // local cannot be reassigned.
        byte[][] sent = new byte[1][];
        GlutracWatch watch = new GlutracWatch();
        watch.init(new DongleProtocol(RuntimeEnvironment.getApplication()) {
            @Override
            public int writeBleCharacteristic(BTDeviceState ds, String uuid, int wrmode, byte[] value, int valen) {
                sent[0] = value;
                return 0;
            }
        }, new DongleProtocol.BTDeviceState(DongleProtocol.BLE_PERIPH_WATCH_DYNASYN, "01-02-03-04-05-06"));
        watch.onCmd("{\"cmd\":\"nack\",\"payload\":134}");
        assertNotNull(sent[0]);
        // In the frame layout, byte 2 is the command and bytes 0 to 6 are the header, so byte 7 is
        // the first payload byte. Here the expected command is 0xfd and that payload byte is 134.
        assertEquals(0xfd, sent[0][2] & 0xff);
        assertEquals(134, sent[0][7] & 0xff);
    }

    private static GlutracWatch watch() {
        GlutracWatch watch = new GlutracWatch();
        watch.init(new DongleProtocol(RuntimeEnvironment.getApplication()),
                new DongleProtocol.BTDeviceState(DongleProtocol.BLE_PERIPH_WATCH_DYNASYN, "01-02-03-04-05-06"));
        return watch;
    }

    private static BleGattService.BleGattCharacteristic notifyChar() {
        BleGattService.BleGattCharacteristic c = new BleGattService.BleGattCharacteristic();
        c.uuid = "2AE1";
        return c;
    }

    /** 0xb1 0x02, cmd, length, no ack, CRC8 of those, the payload, then the CRC32 of all before it. */
    private static byte[] frame(int cmd, int... payload) {
        // Seven header bytes plus four CRC32 bytes. For example, a two-sample payload of 4 bytes
        // gives a 15-byte frame.
        byte[] f = new byte[payload.length + 11];
        ByteBuffer bb = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
        // The length field holds the whole frame's length, as a little-endian short.
        bb.put((byte) 0xb1).put((byte) 2).put((byte) cmd).putShort((short) f.length).put((byte) 0);
        // The CRC8 covers header bytes 0 to 5; the third argument is an end index.
        bb.put((byte) Utils.CRC8Maxim(f, 0, 6));
        for (int v : payload) bb.put((byte) v);
        // The CRC32 of everything before the last four bytes fills those four bytes,
        // little-endian.
        bb.putInt((int) Utils.crc32(f, 0, f.length - 4));
        return f;
    }
}
