package com.melsadex.join.iot.usb_dongle;

import android.bluetooth.BluetoothDevice;

import cn.melsadex.android.Log;

import com.melsadex.join.iot.usb_dongle.ble.GlutracWatch;
import com.melsadex.join.iot.usb_dongle.ble.MerachFitMachine;
import com.melsadex.join.iot.usb_dongle.ble.RemoteControl;
import com.melsadex.join.iot.usb_dongle.ble.ServerDevice;
import com.melsadex.join.iot.usb_dongle.ble.ThinkFITRope;
import com.melsadex.join.iot.usb_dongle.ble.XinhaiScale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the protocol handler of a BLE peripheral by its device type, and holds the types the
 * handlers share: advertisements, the data event they post and their base class.
 */
public class BleProtocolFactory {
    static final String TAG = "BleProtocolFactory";

    /**
     * Returns null for types without a handler; such devices are only tracked by state.
     */
    public static IBleProtocol create(DongleProtocol.BTDeviceState ds) {
        switch (ds.type) {
            case DongleProtocol.BLE_PERIPH_REMOTER_TELINK:
                return new RemoteControl();
            case DongleProtocol.BLE_PERIPH_SCALE_XINHAI:
                return new XinhaiScale();
            case DongleProtocol.BLE_PERIPH_JPROPE_THINKFIT:
                return new ThinkFITRope();
            case DongleProtocol.BLE_PERIPH_MERACH_FIT_MACHINE:
            case DongleProtocol.BLE_PERIPH_MERACH_ROPE:
            case DongleProtocol.BLE_MERACH_BIKE:
            case DongleProtocol.BLE_MERACH_TREADMILL:
            case DongleProtocol.BLE_MERACH_CROSS_TRAINER:
                return new MerachFitMachine();
            case DongleProtocol.BLE_PERIPH_WATCH_DYNASYN:
                return new GlutracWatch();
            case DongleProtocol.BLE_ELECTRONIC_PEN:
                return new ServerDevice();
            default:
                return null;
        }
    }

    public interface IBleProtocol {
        void init(DongleProtocol protocol, DongleProtocol.BTDeviceState deviceState);

        void onGattReady();

        void resetData();

        void onGattCharacteristicData(BleGattService.BleGattCharacteristic characteristic, byte[] value);

        void onBleBroadcast(BleBroadcast broadcast);

        /**
         * A JSON command such as {"cmd":"setNotify","uuid":"F101"}.
         */
        void onCmd(String json);

        void onStatusChange(int status);

        OttoBleDeviceData getDeviceData();
    }

    /**
     * Posted through Otto whenever a handler has new data for its device.
     */
    public static class OttoBleDeviceData {
        public String mac;
        public int type;
        public int status;
        public String clsName;
        public Object data;
    }

    /**
     * One advertising data structure: its AD type and the bytes after the type.
     */
    public static class AdvData {
        public final int type;
        public final byte[] data;

        public AdvData(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * An advertisement. Macs are upper-case hex joined by '-'. broadcastType is the HCI
     * advertising event type (0 connectable, 3 non-connectable, 4 scan response) where known.
     */
    public static class BleBroadcast {
        public int broadcastType;
        public int deviceType;
        public String mac;
        public int rssi;
        public byte[] payload;

        public BleBroadcast(int type, BluetoothDevice device, byte[] scanRecord) {
            this.deviceType = type;
            this.mac = device.getAddress().replace(':', '-').toUpperCase(Locale.ROOT);
            this.payload = scanRecord;
        }

        public BleBroadcast(int type, String mac, byte[] data) {
            this.deviceType = type;
            this.mac = mac.replace(':', '-').toUpperCase(Locale.ROOT);
            this.payload = data;
        }

        /**
         * Parses the dongle's report: device type u8, then an HCI LE advertising report: event
         * type u8, address type u8, address (6 bytes, least significant first), data length u8,
         * data, rssi (signed byte).
         */
        public BleBroadcast(byte[] data) {
            deviceType = data[0] & 0xFF;
            broadcastType = data[1] & 0xFF;
            mac = DongleProtocol.byte2mac(data, 3, true);
            int len = Math.min(data[9] & 0xFF, data.length - 10);
            payload = new byte[len];
            System.arraycopy(data, 10, payload, 0, len);
            if (data.length > 10 + len) {
                rssi = data[10 + len];
            }
        }

        /**
         * The first structure of the given AD type (e.g. 0xFF, manufacturer data) in the payload.
         */
        public AdvData getAdvData(int adType) {
            for (AdvData ad : getAdvDataList()) {
                if (ad.type == adType) {
                    return ad;
                }
            }
            return null;
        }

        public List<AdvData> getAdvDataList() {
            List<AdvData> list = new ArrayList<>();
            int pos = 0;
            while (payload != null && pos < payload.length) {
                int len = payload[pos] & 0xFF;
                if (len == 0 || pos + 1 + len > payload.length) {
                    break;
                }
                byte[] d = new byte[len - 1];
                System.arraycopy(payload, pos + 2, d, 0, len - 1);
                list.add(new AdvData(payload[pos + 1] & 0xFF, d));
                pos += len + 1;
            }
            return list;
        }
    }

    /**
     * Base of the handlers: keeps the dongle protocol, the device state and the data event, and
     * handles the commands common to all devices.
     */
    public static abstract class BaseBleProtocol implements IBleProtocol {
        protected final String TAG = getClass().getSimpleName();
        protected DongleProtocol protocol;
        protected DongleProtocol.BTDeviceState deviceState;
        protected OttoBleDeviceData data;

        @Override
        public void init(DongleProtocol protocol, DongleProtocol.BTDeviceState deviceState) {
            this.protocol = protocol;
            this.deviceState = deviceState;
            data = new OttoBleDeviceData();
            data.mac = deviceState.mac;
            data.type = deviceState.type;
            data.status = deviceState.status;
            data.clsName = getClass().getName();
        }

        @Override
        public void onGattReady() {
            Log.d(TAG, "onGattReady " + deviceState.mac);
        }

        @Override
        public void resetData() {
            data.data = null;
        }

        @Override
        public void onGattCharacteristicData(BleGattService.BleGattCharacteristic characteristic, byte[] value) {
            Log.v(TAG, "onGattCharacteristicData " + characteristic.uuid + ", length " + value.length);
        }

        @Override
        public void onBleBroadcast(BleBroadcast broadcast) {
        }

        @Override
        public void onCmd(String json) {
            try {
                JSONObject jobj = new JSONObject(json);
                if (!onCmd(jobj.getString("cmd"), jobj)) {
                    Log.d(TAG, "unhandled cmd " + json);
                }
            } catch (JSONException e) {
                Log.w(TAG, "failed to parse " + json, e);
            }
        }

        /**
         * Handles connect, disconnect and setNotify ({"uuid", "enable" default true}); returns
         * false for any other command.
         */
        public boolean onCmd(String action, JSONObject jobj) throws JSONException {
            switch (action) {
                case "connect":
                case "disconnect":
                    protocol.blePeriphCtrl("connect".equals(action), deviceState.mac);
                    return true;
                case "setNotify": {
                    String uuid = jobj.getString("uuid");
                    boolean enable = jobj.optBoolean("enable", true);
                    deviceState.enableNotify(uuid, enable);
                    if (deviceState.bleProvider == null) {
                        protocol.setCharacteristicNotification(enable, deviceState, uuid, 0);
                    }
                    return true;
                }
                default:
                    return false;
            }
        }

        /**
         * A new connection starts with fresh data; the last data stays readable after a
         * disconnect.
         */
        @Override
        public void onStatusChange(int status) {
            if (status > 0 && data.status == 0) {
                resetData();
            }
            data.status = status;
        }

        @Override
        public OttoBleDeviceData getDeviceData() {
            return data;
        }
    }
}
