/*
 * Speaks a framed request and reply protocol to a fitness machine over two GATT characteristics.
 * onCmd turns JSON commands into frames written to FFF2. Notifications on FFF1 are validated,
 * decoded into Status, Params, Model or Statics objects and stored in the shared MerachData, and
 * the inherited data event is then posted. Every frame is 0x02, payload, XOR of the payload, 0x03.
 * resetData and the stop command both put in a fresh MerachData and rebind it to data.data, so
 * later events never carry values from an earlier session.
 */
package com.melsadex.join.iot.usb_dongle.ble;

import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.iot.usb_dongle.BleGattService;
import com.melsadex.join.iot.usb_dongle.BleProtocolFactory;
import com.melsadex.join.iot.usb_dongle.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

public class MerachFitMachine extends BleProtocolFactory.BaseBleProtocol {
    /**
     * Commands go out on FFF2 and replies come back as notifications on FFF1, which onGattReady
     * enables after the inherited setup has run.
     */
    final String WRITE_UUID = "FFF2";
    final String NOTIFY_UUID = "FFF1";


    public interface Cmd {
        String PARAMS = "params";
        String MODEL = "model";
        String STATUS = "status";
        String STATICS = "statics";
        String PREPARE = "prepare";
        String START = "start";
        String STOP = "stop";
        String PAUSE = "pause";
        String SET_PARAMS = "setParams";
        String SET_USER = "setUser";

    }

    /**
     * Holds the latest decoded frame of each kind. A field stays null until its first reply
     * arrives, and the object is replaced rather than cleared.
     */
    protected MerachData mData = new MerachData();

    @Override
    public void resetData() {
        mData = new MerachData();
        data.data = mData;
    }

    @Override
    public void onGattReady() {
        super.onGattReady();
        deviceState.enableNotify(NOTIFY_UUID, true);
    }

    @Override
    public void onGattCharacteristicData(BleGattService.BleGattCharacteristic characteristic, byte[] data) {
        // Frames from any other characteristic, or frames that fail the framing check, are only
        // logged, and nothing is posted.
        if (TextUtils.equals(characteristic.uuid, NOTIFY_UUID) && validate(data)) {
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // Skips the 0x02 start byte; the multi-byte fields that follow are little-endian.
            bb.get();
            int c = bb.get() & 0xFF;
            Log.d(TAG, "onGattData c0 = 0x" + String.format("%02X", c));
            // A first payload byte of 0x42 is a one-byte code; every other reply carries a second
            // code byte, read below.
            if (c == 0x42) { //status

                Status s = new Status();
                s.state = bb.get();
                // Which fields follow depends on the state byte. For states other than 1, 2, 3 and
                // 21, only state is set and the rest stay 0.
                switch (s.state) {
                    case 2:
                    case 3:
                        s.speed = Utils.unsigned(bb.getShort());
                        s.resist = Utils.unsigned(bb.get());
                        s.rpm = Utils.unsigned(bb.getShort());
                        s.hr = Utils.unsigned(bb.get());
                        s.power = Utils.unsigned(bb.getShort());
                        s.slope = Utils.unsigned(bb.get());
                        break;
                    case 21: //error
                        s.error = Utils.unsigned(bb.get());
                        break;
                    case 1: //prepare count down
                        s.countDown = bb.get();
                        break;
                }
                mData.status = s;
            } else {
                int c1 = bb.get() & 0xFF;
                // Joins the two code bytes, so 0x41 followed by 0x02 gives 0x4102. These codes
                // match the two bytes onCmd sends for params, model and statics.
                c = (c << 8) | c1;
                Log.d(TAG, "onGattData c = 0x" + String.format("%04X", c));
                switch (c) {
                    case 0x4102: { //params
                        Params p = new Params();
                        p.resist = bb.get() & 0xFF;
                        p.slope = bb.get() & 0xFF;
                        int unit_pause = bb.get() & 0xFF;
                        p.unit = Utils.getBit(unit_pause, 0);
                        p.pause = Utils.getBit(unit_pause, 1);
                        mData.params = p;
                    }
                    break;
                    case 0x5000: { //machine model
                        Model m = new Model();
                        m.brand = Utils.unsigned(bb.get());
                        m.type = Utils.unsigned(bb.get());
                        m.model = Utils.unsigned(bb.getShort());
                        mData.model = m;
                    }
                    break;
                    case 0x4301: { //static info
                        Statics info = new Statics();
                        info.time = Utils.unsigned(bb.getShort());
                        info.distance = Utils.unsigned(bb.getShort());
                        info.calorie = Utils.unsigned(bb.getShort());
                        info.count = Utils.unsigned(bb.getShort());
                        mData.statics = info;
                    }
                    break;
                }
            }
            // Posted after every valid frame, including a frame with an unrecognised code that
            // changed nothing.
            OttoUtils.postOnUiThread(this.data);
        } else {
            Log.d(TAG, "invalid data for " + characteristic.uuid);
        }
    }

    /**
     * Needs at least three bytes, with 0x02 first and 0x03 last, and the byte before 0x03 must
     * equal the XOR of the payload between them.
     */
    boolean validate(byte[] data) {
        return data.length >= 3
                && data[0] == 2 && data[data.length - 1] == 3
                && Utils.getXor(data, 1, data.length - 2) == data[data.length - 2];
    }

    /**
     * Each argument is cast to a byte, so only its low 8 bits are sent. For sendCmd(0x41, 2) the
     * frame is 02 41 02 43 03, because 0x41 XOR 0x02 is 0x43. If the write characteristic is not
     * known yet, the command is dropped after a log line.
     */
    private void sendCmd(int... data) {
        BleGattService.BleGattCharacteristic att = deviceState.getCharacteristic(WRITE_UUID);
        if (att == null) {
            Log.d(TAG, "no characteristic for " + WRITE_UUID);
            return;
        }
        ByteBuffer bb = ByteBuffer.allocate(data.length + 3).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 0x02);
        for (int i : data)
            bb.put((byte) i);
        byte xor = Utils.getXor(bb, 1, data.length + 1);
        bb.put(xor);
        bb.put((byte) 0x03);
        protocol.writeBleCharacteristic(deviceState, WRITE_UUID, 2, bb.array(), bb.capacity());

    }

    @Override
    public void onCmd(String json) {
        try {
            Log.d(TAG, "onCmd " + json);
            // A missing "cmd", or a missing resist or slope for setParams, throws into the catch
            // below, so nothing is sent. Unknown commands are ignored.
            JSONObject jobj = new JSONObject(json);
            String cmd = jobj.getString("cmd");
            switch (cmd) {
                case Cmd.PARAMS:
                    sendCmd(0x41, 2);
                    break;
                case Cmd.MODEL:
                    sendCmd(0x50, 0);
                    break;
                case Cmd.STATUS:
                    sendCmd(0x42);
                    break;
                case Cmd.STATICS:
                    sendCmd(0x43, 1);
                    break;
                case Cmd.PREPARE:
                    sendCmd(0x44, 1);
                    break;
                case Cmd.START:
                    sendCmd(0x44, 2);
                    break;
                case Cmd.PAUSE:
                    sendCmd(0x44, 3);
                    break;
                case Cmd.STOP:
                    sendCmd(0x44, 4);
                    // Stop also starts a fresh MerachData, as resetData does.
                    mData = new MerachData();
                    data.data = mData;
                    break;
                case Cmd.SET_PARAMS:
                    sendCmd(0x44, 5, jobj.getInt("resist"), jobj.getInt("slope"));
                    break;
                case Cmd.SET_USER:
                    // A weight of 300 goes out as 44 because only the low byte is kept; missing
                    // user fields are sent as 0 through optInt.
                    sendCmd(0x44, 10, 0x00, 0x00, 0x00, 0x00, jobj.optInt("weight"), jobj.optInt("height"), jobj.optInt("age"), jobj.optInt("sex"));
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, "failed to parse " + json, e);
        }
    }

    public static class MerachData {
        public Model model;
        public Status status;
        public Params params;
        public Statics statics;

    }

    public static class Model {
        public int brand;
        public int type;
        public int model;
    }

    public static class Params {
        public int resist;
        public int slope;
        public int unit;
        public int pause;
    }

    public static class Status {
        public int state;
        public int countDown;
        public int speed;
        public int resist;
        public int rpm;
        public int hr;
        public int power;
        public int slope;
        public int error;
    }

    public static class Statics {
        public int time;
        public int distance;
        public int calorie;
        public int count;
    }
}
