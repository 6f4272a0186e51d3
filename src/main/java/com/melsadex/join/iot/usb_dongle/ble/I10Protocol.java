package com.melsadex.join.iot.usb_dongle.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.melsadex.android.Log;

import com.melsadex.join.iot.usb_dongle.BleGattService;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relays I10 server devices (the e-pen hub) to a data sink, the cloud channel that sFactory
 * creates. The device sends on F101 (control), FFF1 (live data) and F202 (stored data). Frames in
 * both directions are: device mac (6 bytes), characteristic uuid (u16, big-endian), data; frames
 * from the sink are written to that characteristic of that device.
 */
public class I10Protocol {
    static final String TAG = "I10Protocol";

    public interface DataListener {
        void onData(byte[] data);

        void onReconnect();
    }

    public interface DataSink {
        DongleProtocol getProtocol();

        void sendData(byte[] data);

        void setDataListener(DataListener l);
    }

    public interface DataSinkFactory {
        DataSink create();
    }

    public static DataSinkFactory sFactory;

    static final String[] NOTIFY_UUIDS = {"F101", "FFF1", "F202"};

    private static final Map<String, DongleProtocol.BTDeviceState> devices = new ConcurrentHashMap<>();
    private static DataSink sink;

    private static final DataListener listener = new DataListener() {
        @Override
        public void onData(byte[] data) {
            if (data == null || data.length < 8) {
                Log.d(TAG, "short frame from sink");
                return;
            }
            String mac = DongleProtocol.byte2mac(data, 0, false);
            String uuid = String.format(Locale.ROOT, "%02X%02X", data[6], data[7]);
            DongleProtocol.BTDeviceState ds = devices.get(mac);
            if (ds == null) {
                Log.d(TAG, "no device " + mac + " for frame to " + uuid);
                return;
            }
            byte[] payload = new byte[data.length - 8];
            System.arraycopy(data, 8, payload, 0, payload.length);
            sink.getProtocol().writeBleCharacteristic(ds, uuid, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, payload, payload.length);
        }

        @Override
        public void onReconnect() {
            Log.i(TAG, "sink reconnected, devices = " + devices.keySet());
        }
    };

    /**
     * Subscribes to the device's data characteristics (through its protocol's setNotify command)
     * and opens the sink.
     */
    public static void onGattReady(DongleProtocol.BTDeviceState ds) {
        devices.put(ds.mac, ds);
        if (ds.protocol != null) {
            for (String uuid : NOTIFY_UUIDS) {
                ds.protocol.onCmd("{\"cmd\":\"setNotify\",\"uuid\":\"" + uuid + "\"}");
            }
        }
        getSink();
    }

    public static void onGattCharacteristicData(DongleProtocol.BTDeviceState ds, BleGattService.BleGattCharacteristic att, byte[] data) {
        DataSink s = getSink();
        if (s == null || data == null) {
            return;
        }
        ByteBuffer frame = ByteBuffer.allocate(8 + data.length);
        frame.put(DongleProtocol.getMac2Bytes(ds.mac, false));
        frame.putShort((short) Integer.parseInt(att.uuid, 16));
        frame.put(data);
        s.sendData(frame.array());
    }

    public static void onStatusChange(DongleProtocol.BTDeviceState ds, int status) {
        if (status == 0) {
            devices.remove(ds.mac);
        }
    }

    private static synchronized DataSink getSink() {
        if (sink == null && sFactory != null) {
            sink = sFactory.create();
            sink.setDataListener(listener);
        }
        return sink;
    }
}
