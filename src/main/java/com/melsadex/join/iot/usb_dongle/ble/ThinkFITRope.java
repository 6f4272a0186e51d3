/*
 * Bridges a BLE jump rope to JSON commands and posted readings. onCmd turns a JSON "cmd" name into
 * a one-byte opcode, which sendCmd frames and writes to FFF1. Once onGattReady enables
 * notifications on FFF2, device frames reach onGattCharacteristicData, which checks them with
 * validate and decodes battery or rope replies into mData. mData is shared through data.data, so
 * data must be repointed whenever mData is replaced, and data is then posted on the UI thread.
 */
package com.melsadex.join.iot.usb_dongle.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.iot.usb_dongle.BleGattService;
import com.melsadex.join.iot.usb_dongle.BleProtocolFactory;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.iot.usb_dongle.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

public class ThinkFITRope extends BleProtocolFactory.BaseBleProtocol {

    final String WRITE_UUID = "FFF1";
    final String NOTIFY_UUID = "FFF2";

    public interface Cmd {
        // to device
        String BATTERY = "battery";
        String DATA = "data";
        String TICK = "tick";
        String START = "start";
        String STOP = "stop";
        String CLEAN = "clean";
        String POWER_OFF = "power_off";
        String PAUSE = "pause";
        String RESUME = "resume";
    }

    /**
     * Stays null in each field until the matching reply frame arrives; battery is boxed for that
     * reason.
     */
    public static class Data {
        public RopeData ropeData;
        public Integer battery;
    }

    public static class RopeData {
        public int count;
        public int time;
        public int mode;
        public int rCount;
        public int rTime;
        public int status;
    }

    protected Data mData = new Data();

    @Override
    public void init(final DongleProtocol protocol, DongleProtocol.BTDeviceState deviceState) {
        super.init(protocol, deviceState);
        // Links the posted data object to mData so each post carries the latest readings.
        this.data.data = mData;
    }

    @Override
    public void onGattReady() {
        super.onGattReady();
        // Without this, no frames from the device reach onGattCharacteristicData.
        deviceState.enableNotify(NOTIFY_UUID, true);
    }

    @Override
    public void resetData() {
        mData = new Data();
        // data.data still points to the old object until reassigned, so both lines are needed.
        data.data = mData;
    }

    @Override
    public void onGattCharacteristicData(BleGattService.BleGattCharacteristic ch, byte[] value) {
        super.onGattCharacteristicData(ch, value);
        if (!TextUtils.equals(ch.uuid, NOTIFY_UUID) || !validate(value)) {
            Log.d(TAG, "invalid data for " + ch.uuid);
            return;
        }

        ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);

        // The length byte is read only to advance the buffer; the next byte is the 0x02 marker
        // already checked by validate.
        int length = Utils.unsigned(bb.get());
        bb.get();
        int cmd = Utils.unsigned(bb.get());

        switch (cmd) {
            case 0x02:
                mData.battery = Utils.unsigned(bb.get());
                OttoUtils.postOnUiThread(data);
                break;
            case 0x03:
                // Payload after the opcode is ten little-endian bytes: count u16, time u16, mode
                // u8, rCount u16, rTime u16, status u8, so a full frame is 14 bytes; for example
                // bytes 0x10 0x00 give count 16.
                RopeData ropeData = new RopeData();
                ropeData.count = Utils.unsigned(bb.getShort());
                ropeData.time = Utils.unsigned(bb.getShort());
                ropeData.mode = Utils.unsigned(bb.get());
                ropeData.rCount = Utils.unsigned(bb.getShort());
                ropeData.rTime = Utils.unsigned(bb.getShort());
                ropeData.status = Utils.unsigned(bb.get());
                mData.ropeData = ropeData;
                OttoUtils.postOnUiThread(data);
                break;
        }
    }

    boolean validate(byte[] value) {
        // Three bytes are the least that lets value[1] and the trailing check byte be read.
        if (value.length < 3) {
            return false;
        }

        // len, 0x02, check code
        if (value[1] != 0x02 || Utils.getXor(value, 0, value.length - 1) != value[value.length - 1]) {
            return false;
        }
        return true;
    }

    @Override
    public void onCmd(String input) {
        try {
            Log.d(TAG, "onCmd " + input);
            // Expects input such as {"cmd":"start"}; an unknown name sends nothing, and a missing
            // key or bad JSON is caught and logged.
            JSONObject jo = new JSONObject(input);
            String cmd = jo.getString("cmd");
            switch (cmd) {
                case Cmd.BATTERY:
                    sendCmd(0x02);
                    break;
                case Cmd.DATA:
                    sendCmd(0x03);
                    break;
                case Cmd.TICK:
                    sendCmd(0x80);
                    break;
                case Cmd.START:
                    sendCmd(0x81);
                    break;
                case Cmd.STOP:
                    sendCmd(0x82);
                    break;
                case Cmd.PAUSE:
                    sendCmd(0x86);
                    break;
                case Cmd.RESUME:
                    sendCmd(0x87);
                    break;
                case Cmd.CLEAN:
                    sendCmd(0x84);
                    // Besides sending 0x84, clears the cached readings and repoints data to the
                    // fresh object.
                    mData = new Data();
                    data.data = mData;
                    break;
                case Cmd.POWER_OFF:
                    sendCmd(0x85);
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, "failed to parse " + input, e);
        }
    }

    private void sendCmd(int ... values) {
        BleGattService.BleGattCharacteristic ch = deviceState.getCharacteristic(WRITE_UUID);
        if (ch == null) {
            Log.d(TAG, "no characteristic for " + WRITE_UUID);
            return;
        }

        // The frame is length, 0x02, opcodes, then the check byte, so a single opcode gives length
        // 4.
        byte length = (byte) (3 + values.length);
        ByteBuffer bb = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(length);
        bb.put((byte) 0x2);
        for (int value : values) {
            bb.put((byte) value);
        }

        // The check byte is computed with Utils.getXor over the bytes before it, matching what
        // validate checks on replies.
        byte xor = Utils.getXor(bb, 0, length - 1);
        bb.put(xor);
        protocol.writeBleCharacteristic(deviceState, WRITE_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, bb.array(), bb.capacity());
    }

}
