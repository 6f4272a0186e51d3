package com.melsadex.join.iot.usb_dongle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The GATT table of one BLE peripheral: either learned from the dongle's SDP report (ATT handle
 * and short uuid per entry, descriptors listed after their characteristic) or built from the
 * system GATT stack (then every entry holds its platform characteristic and the service its
 * BluetoothGatt and command queue).
 */
public class BleGattService {

    public String uuid;
    public DongleProtocol.BTDeviceState device;
    public BluetoothGatt bluetoothGatt;
    public BleCmdQueue bleCmdQueue;
    public final List<BleGattCharacteristic> characteristics = new ArrayList<>();

    public static class BleGattCharacteristic {
        public String uuid;
        public int attHandle;
        public BleGattService myService;
        public BluetoothGattCharacteristic characteristic;

        /**
         * Finds a descriptor of the platform characteristic by its short uuid, e.g. "2902".
         */
        public BluetoothGattDescriptor findDescriptor(String uuid) {
            if (characteristic == null) {
                return null;
            }
            for (BluetoothGattDescriptor d : characteristic.getDescriptors()) {
                if (uuid.equalsIgnoreCase(BleDevice.getShortUUID(d.getUuid().toString()))) {
                    return d;
                }
            }
            return null;
        }
    }

    public BleGattCharacteristic addCharacteristic(String uuid, int attHandle) {
        BleGattCharacteristic c = new BleGattCharacteristic();
        c.uuid = uuid;
        c.attHandle = attHandle;
        c.myService = this;
        characteristics.add(c);
        return c;
    }

    public BleGattCharacteristic addCharacteristic(int attHandle, String uuid) {
        return addCharacteristic(uuid, attHandle);
    }

    public BleGattCharacteristic addCharacteristic(BleDevice.CharacteristicInfo info) {
        BleGattCharacteristic c = addCharacteristic(info.strUUIDShort, info.instanceID);
        c.characteristic = info.characteristic;
        return c;
    }

    public BleGattCharacteristic getCharacteristic(String uuid) {
        for (BleGattCharacteristic c : characteristics) {
            if (c.uuid != null && c.uuid.equalsIgnoreCase(uuid)) {
                return c;
            }
        }
        return null;
    }

    public BleGattCharacteristic getCharacteristic(int attHandle) {
        for (BleGattCharacteristic c : characteristics) {
            if (c.attHandle == attHandle) {
                return c;
            }
        }
        return null;
    }

    /**
     * Copies stored tables for one device: new services and entries (uuid and handle only) bound
     * to that device, so the stored lists are never changed.
     */
    public static List<BleGattService> cloneList(DongleProtocol.BTDeviceState device, List<BleGattService> list) {
        List<BleGattService> ret = new ArrayList<>();
        for (BleGattService s : list) {
            BleGattService copy = new BleGattService();
            copy.uuid = s.uuid;
            copy.device = device;
            for (BleGattCharacteristic c : s.characteristics) {
                copy.addCharacteristic(c.uuid, c.attHandle);
            }
            ret.add(copy);
        }
        return ret;
    }
}
