/*
 * Speaks a framed binary protocol with a watch over two BLE characteristics. Commands arrive as
 * JSON in onCmd, are encoded by sendPkt and written to 2AE0; replies arrive as notifications on
 * 2AE1 and are decoded in onGattCharacteristicData. Every frame in both directions has the same
 * layout: a 7-byte little-endian header (0xb1, 0x02, command, total length, ack flag, CRC-8 of the
 * first six bytes), then a payload, then a CRC-32 over everything before it. Decoded replies land
 * in one shared WatchData, mData, which is the same object as data.data after resetData. Some
 * replies post that object to the UI thread at once, while synced history records only accumulate
 * in its SyncData lists.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GlutracWatch extends BleProtocolFactory.BaseBleProtocol {

    /**
     * Short-form characteristic UUIDs. Outgoing frames are written to WRITE_UUID, and only
     * notifications whose uuid string equals NOTIFY_UUID are parsed.
     */
    final String WRITE_UUID = "2AE0";
    final String NOTIFY_UUID = "2AE1";

    /**
     * String values of the JSON "cmd" field that onCmd switches on; super.onCmd sees each command
     * first and may consume it.
     */
    public interface Cmd {
        String INFO = "info";
        String SYNC = "sync";
        String SYNC_TIME = "sync_time";
        String BIND = "bind";
        String UNBIND = "unbind";
        String ECG_FAST = "ecg_fast";
        String ECG_DEEP = "ecg_deep";
        String STOP_ECG = "stop_ecg";
        String ECG_24 = "ecg_24";
        String NACK = "nack";
        String ACK = "ack";
    }

    /**
     * Eight-byte date-time record used in inbound history records and in outbound time and bind
     * payloads. The layout is hour, minute, second, a 16-bit year, then month, day and weekday.
     */
    public static class Time { // 生成的时间
        public int hour;
        public int min;
        public int sec;
        public int year;
        public int month;
        public int date;
        public int week;

        /**
         * Reads the eight bytes in wire order and advances the buffer. The year's byte order comes
         * from the caller's buffer, and every caller here passes a little-endian one.
         */
        public Time(ByteBuffer bb) {
            hour = Utils.uByte(bb);
            min = Utils.uByte(bb);
            sec = Utils.uByte(bb);
            year = Utils.uShort(bb);
            month = Utils.uByte(bb);
            date = Utils.uByte(bb);
            week = Utils.uByte(bb);
        }

        /**
         * Calendar months are zero-based, so one is added to send 1 to 12. The weekday is
         * Calendar's DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday.
         */
        public Time(Calendar c) {
            hour = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
            date = c.get(Calendar.DATE);
            week = c.get(Calendar.DAY_OF_WEEK);
        }

        /**
         * Writes the same eight-byte layout the ByteBuffer constructor reads, truncating each
         * field to its width.
         */
        public void write(ByteBuffer bb) {
            bb.put((byte) hour);
            bb.put((byte) min);
            bb.put((byte) sec);
            bb.putShort((short) year);
            bb.put((byte) month);
            bb.put((byte) date);
            bb.put((byte) week);
        }

        @Override
        public String toString() {
            // Gives a 14-digit zero-padded timestamp: year first, then month, day, hour, minute
            // and second. This string is what the record classes store as their time.
            return String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d", year, month, date, hour, min, sec);
        }
    }

    public static class BreathData { // 生成的呼吸数据
        public String time;
        public int slow;
        public int normal;
        public int fast;
        public int avg_hr;
        public int max_low_time;
    }

    public static class EcgData { // 生成的心电数据
        public String time;
        public List<Integer> buf;
    }

    public static class HealthData { // 血压数据
        public String time;
        public int bp_h;
        public int bp_l;
        public int spo2;
        public int hr;
    }

    public static class TempData { // 体温数据
        public String time;
        public int select_flag;
        public int temp;
    }

    public static class PassiveData { // 被动数据
        public String time;
        public int hr;
        public long steps;
        public long calories;
        public int sport_sta;
        public long sleep_sta;
        public int body_temp;
        public int ware_sta;
        public byte[] reserve;
    }

    public static class PassiveBreathRateData { // 被动呼吸率数据
        public String time;
        public int autoRR;
    }

    public static class SleepData { // 睡眠数据
        public String wakeupTime;
        public String sleepTime;
        public int sleepTotalTime;
        public int deepTime;
        public int lightTime;
        public int wakeTime;
        public int fastEyesTime;
        public int wakeupTimes;
        public int sleepScore;
        public int restHr;
        public int sleepHr;
    }

    /**
     * Collects one sync session: the result code, per-type record counts, and one list per record
     * type. Each list stays null until a record of its type arrives.
     */
    public static class SyncData {
        /**
         * Stays -1 until a command 15 frame supplies the device's result byte.
         */
        public int result = -1;
        /**
         * Maps record type code to record count, filled from command 53 frames; a repeated type
         * overwrites its earlier count.
         */
        public Map<Integer, Integer> typeNums = new HashMap<>();
        public List<EcgData> ecgDataList;
        public List<HealthData> healthDataList;
        public List<TempData> tempDataList;
        public List<PassiveData> passiveDataList;
        public List<PassiveBreathRateData> passiveBreathRateDataList;
        public List<SleepData> sleepDataList;
        public List<BreathData> breathDataList;
    }

    /**
     * Device info from a command 3 reply. mac, sn and ver hold the raw fixed-width byte fields
     * (12, 14 and 28 bytes) with no decoding.
     */
    public static class Info {
        public int bind;
        public byte[] mac;
        public byte[] sn;
        public byte[] ver;
        public int hr_low;
        public int hr_high;
    }

    /**
     * Mutable result object shared by all replies. Each reply overwrites only the fields it
     * carries, so every other field keeps its value from earlier frames.
     */
    public static class WatchData {
        /**
         * Command byte of the last frame that passed every header and CRC check.
         */
        public int cmd;
        public Info info;
        public List<Integer> ecgData;
        public SyncData syncData;

        public int avg_ecg;
        /**
         * ackCmd and ackState are set only by a command 126 frame carrying at least two payload
         * bytes.
         */
        public int ackCmd;
        public int ackState;
    }

    /**
     * Once resetData runs, this is the same object as data.data, and both onCmd and the notify
     * handler change it.
     */
    WatchData mData = new WatchData();

    @Override
    public void onGattReady() {
        super.onGattReady();
        // Turns on notifications for 2AE1, the only characteristic whose data the handler parses.
        deviceState.enableNotify(NOTIFY_UUID, true);
    }

    @Override
    public void resetData() {
        // Keeps data.data and mData pointing at the same new instance, so later posts of data
        // carry what the handler writes into mData.
        data.data = mData = new WatchData();
    }

    @Override
    public void onGattCharacteristicData(BleGattService.BleGattCharacteristic characteristic, byte[] raw) {
        super.onGattCharacteristicData(characteristic, raw);
        if (!TextUtils.equals(characteristic.uuid, NOTIFY_UUID)) {
            Log.d(TAG, "unknown uuid " + characteristic.uuid);
            return;
        }

        // Eleven bytes is the smallest valid frame: a seven-byte header plus the four-byte CRC-32,
        // with an empty payload.
        if (raw == null || raw.length < 11) {
            Log.d(TAG, "packet too short");
            return;
        }

        ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // The first two bytes must be 0xb1 then 2. If the first check fails, short-circuit
        // evaluation means the second byte is never read.
        if (Utils.uByte(bb) != 0xb1 || Utils.uByte(bb) != 2) {
            Log.d(TAG,"invalid protocol header");
            return;
        }

        // Computes a CRC-8 over bytes 0 to 5 (the two marker bytes, command, both length bytes and
        // the ack flag) and compares it with byte 6.
        int crc8 = Utils.CRC8Maxim(raw, 0, 6);
        int cmd = Utils.uByte(bb);
        int len = Utils.uShort(bb);
        int ack = Utils.uByte(bb);
        int crc = Utils.uByte(bb);
        // The declared length must cover at least a header plus CRC-32 and must not exceed the
        // bytes received. Any bytes past len are ignored.
        if (crc8 != crc || len < 11 || len > raw.length) {
            Log.d(TAG,"invalid header crc provided = " + crc + ", calc = " + crc8 + ", len = " + len + ", raw.length = " + raw.length);
            return;
        }

        // Computes a CRC-32 over the first len-4 bytes and compares it with the little-endian
        // value in the frame's last four bytes. For example, len 13 checks bytes 0 to 8 against
        // bytes 9 to 12.
        long crc32 = Utils.crc32(raw, 0, len - 4);
        long val = Utils.uInt(ByteBuffer.wrap(raw, len - 4, 4).order(ByteOrder.LITTLE_ENDIAN));
        if (val != crc32) {
            Log.d(TAG,"crc32 failed provided = " + val + ", calc = " + crc32);
            return;
        }

        mData.cmd = cmd;
        // syncData is created lazily, so record cases can append even if no SYNC command reset it
        // first.
        if (mData.syncData == null) mData.syncData = new SyncData();

        // bb now sits at position 7, the first payload byte.
        Log.d(TAG, "cmd = 0x" + String.format("%02x", cmd) + ", remaining = " + bb.remaining());

        switch (cmd) {
            case 3: { // 获取信息 (蓝牙下命令 0x83)
                // The info payload is 57 bytes: a bind flag, 12-byte mac, 14-byte sn, 28-byte ver
                // and two heart-rate bytes. A shorter payload leaves mData.info unchanged and
                // posts nothing.
                if (bb.remaining() < 1 + 12 + 14 + 28 + 2) {
                    Log.d(TAG, "info payload too short, remaining = " + bb.remaining());
                    break;
                }
                Info info = new Info();
                info.bind = Utils.uByte(bb);
                info.mac = new byte[12];
                info.sn = new byte[14];
                info.ver = new byte[28];

                bb.get(info.mac);
                bb.get(info.sn);
                bb.get(info.ver);

                // The high limit precedes the low limit on the wire.
                info.hr_high = Utils.uByte(bb);
                info.hr_low = Utils.uByte(bb);
                mData.info = info;
                OttoUtils.postOnUiThread(data);
                break;
            }

            case 15: // 同步结果
                // One result byte ends a sync. Posting here lets subscribers read every record
                // accumulated since syncData was last reset.
                mData.syncData.result = Utils.uByte(bb);
                OttoUtils.postOnUiThread(data);
                break;

            case 32: // 实时心率平均值 (蓝牙上传固定应答 0x20)
                mData.avg_ecg = Utils.uShort(bb);
                OttoUtils.postOnUiThread(data);
                break;

            case 125: // 解绑 (蓝牙上传固定应答 0x7D)
                // No payload is read for this command; the post only signals the unbind, with
                // whatever mData already holds.
                OttoUtils.postOnUiThread(data);
                break;

            case 126: // app 应答 (蓝牙上传固定应答 0x7E)
                // A len above 12 means at least two payload bytes, holding the acknowledged
                // command and its state. They are stored but not posted.
                if (len > 12) {
                    mData.ackCmd = Utils.uByte(bb);
                    mData.ackState = Utils.uByte(bb);
                    Log.d(TAG, "ackCmd = " + mData.ackCmd + ", ackState = " + mData.ackState);
                }
                break;

            case 53: // 各类型数据条数
                // Reads pairs of 16-bit type and count values until fewer than four bytes remain
                // before the CRC-32. For example, len 19 leaves 19-4-7 = 8 bytes, so two pairs.
                while (len - 4 - bb.position() >= 4) {
                    int type = Utils.uShort(bb);
                    int num = Utils.uShort(bb);
                    Log.d(TAG, "type = " + type + ", num = " + num);
                    mData.syncData.typeNums.put(type, num);
                }
                OttoUtils.postOnUiThread(data);
                break;

            case 65: // 实时ecg数据
                // Each frame replaces the live sample list. 16-bit samples are read while at least
                // two bytes remain before the CRC-32, so len 17 yields (17-4-7)/2 = 3 samples.
                mData.ecgData = new ArrayList<>();
                while (len - 4 - bb.position() > 1) mData.ecgData.add(Utils.uShort(bb));
                OttoUtils.postOnUiThread(data);
                break;

            case 54: // 血压数据
                // The history record cases append each whole record in the payload and do not
                // post. Their lists only reach subscribers with a later post, such as the one for
                // command 15.
                while (bb.remaining() >= 13) {
                    HealthData healthData = new HealthData();
                    healthData.time = new Time(bb).toString();
                    healthData.bp_h = Utils.uShort(bb);
                    healthData.bp_l = Utils.uShort(bb);
                    healthData.spo2 = Utils.uByte(bb);
                    healthData.hr = Utils.uByte(bb);
                    if (mData.syncData.healthDataList == null) mData.syncData.healthDataList = new ArrayList<>();
                    mData.syncData.healthDataList.add(healthData);
                }
                break;

            case 55: // 体温数据
                while (bb.remaining() >= 10) {
                    TempData tempData = new TempData();
                    tempData.time = new Time(bb).toString();
                    tempData.select_flag = Utils.uByte(bb);
                    tempData.temp = Utils.uShort(bb);
                    if (mData.syncData.tempDataList == null) mData.syncData.tempDataList = new ArrayList<>();
                    mData.syncData.tempDataList.add(tempData);
                }
                break;

            case 58: // 被动数据
                // Each passive record is 48 bytes: an 8-byte time, hr, two 32-bit counters, sport
                // state, a 32-bit sleep state, a 16-bit temperature, wear state and 23 reserved
                // bytes kept raw.
                while (bb.remaining() >= 48) {
                    PassiveData passiveData = new PassiveData();
                    passiveData.time = new Time(bb).toString();
                    passiveData.hr = Utils.uByte(bb);
                    passiveData.steps = Utils.uInt(bb);
                    passiveData.calories = Utils.uInt(bb);
                    passiveData.sport_sta = Utils.uByte(bb);
                    passiveData.sleep_sta = Utils.uInt(bb);
                    passiveData.body_temp = Utils.uShort(bb);
                    passiveData.ware_sta = Utils.uByte(bb);
                    passiveData.reserve = new byte[23];
                    bb.get(passiveData.reserve);
                    if (mData.syncData.passiveDataList == null) mData.syncData.passiveDataList = new ArrayList<>();
                    mData.syncData.passiveDataList.add(passiveData);
                }
                break;

            case 61: // 被动呼吸率数据
                // Each record is nine bytes: an eight-byte time plus one rate byte.
                while (bb.remaining() >= 9) {
                    PassiveBreathRateData passiveBreathRateData = new PassiveBreathRateData();
                    passiveBreathRateData.time = new Time(bb).toString();
                    passiveBreathRateData.autoRR = Utils.uByte(bb);
                    if (mData.syncData.passiveBreathRateDataList == null) mData.syncData.passiveBreathRateDataList = new ArrayList<>();
                    mData.syncData.passiveBreathRateDataList.add(passiveBreathRateData);
                }
                break;

            case 59: // 睡眠数据
                // Each record is 32 bytes: two eight-byte times, seven 16-bit values, then resting
                // and sleeping heart rate.
                while (bb.remaining() >= 32) {
                    SleepData sleepData = new SleepData();
                    // Sleep time precedes wake-up time on the wire.
                    sleepData.sleepTime = new Time(bb).toString();
                    sleepData.wakeupTime = new Time(bb).toString();
                    sleepData.sleepTotalTime = Utils.uShort(bb);
                    sleepData.deepTime = Utils.uShort(bb);
                    sleepData.lightTime = Utils.uShort(bb);
                    sleepData.wakeTime = Utils.uShort(bb);
                    sleepData.fastEyesTime = Utils.uShort(bb);
                    sleepData.wakeupTimes = Utils.uShort(bb);
                    sleepData.sleepScore = Utils.uShort(bb);
                    sleepData.restHr = Utils.uByte(bb);
                    sleepData.sleepHr = Utils.uByte(bb);
                    if (mData.syncData.sleepDataList == null) mData.syncData.sleepDataList = new ArrayList<>();
                    mData.syncData.sleepDataList.add(sleepData);
                }
                break;

            case 56: // 呼吸数据
                while (bb.remaining() >= 18) {
                    BreathData breathData = new BreathData();
                    breathData.time = new Time(bb).toString();
                    breathData.slow = Utils.uShort(bb);
                    breathData.normal = Utils.uShort(bb);
                    breathData.fast = Utils.uShort(bb);
                    breathData.avg_hr = Utils.uByte(bb);
                    breathData.max_low_time = Utils.uShort(bb);
                    if (mData.syncData.breathDataList == null) mData.syncData.breathDataList = new ArrayList<>();
                    mData.syncData.breathDataList.add(breathData);
                }
                break;

            case 57: { // ecg数据
                // Eight bytes is one Time; a frame with fewer is skipped without adding a record.
                if (bb.remaining() < 8) {
                    Log.d(TAG, "ecg payload too short, remaining = " + bb.remaining());
                    break;
                }
                EcgData ecgData = new EcgData();
                ecgData.time = new Time(bb).toString();
                // Each frame becomes one record: a timestamp followed by 16-bit samples. As with
                // command 65, samples are read until fewer than two bytes remain before the
                // CRC-32.
                ecgData.buf = new ArrayList<>();
                while (len - 4 - bb.position() > 1) ecgData.buf.add(Utils.uShort(bb));
                if (mData.syncData.ecgDataList == null) mData.syncData.ecgDataList = new ArrayList<>();
                mData.syncData.ecgDataList.add(ecgData);
                break;
            }
        }

        // the device asked for an ack, send it
        if (ack == 1) {
            // The reply carries the received command and a zero byte as its payload, with its own
            // ack flag clear, making a 13-byte frame.
            sendPkt(0xfe, 0, cmd, 0);
        }
    }

    /**
     * Builds a whole frame in place with a total length of payload plus 11. The CRC-8 covers the
     * six header bytes already written, and the CRC-32 is taken after the payload so it covers
     * everything before it. Each int is truncated to one byte; with no payload values the frame is
     * 11 bytes.
     */
    private void sendPkt(int cmd, int ack, int ...payload) {
        byte[] data = new byte[(payload != null ? payload.length : 0) + 11];
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The short cast limits the length field to 16 bits, written little-endian.
        bb.put((byte) 0xb1).put((byte) 0x02).put((byte) cmd).putShort((short) data.length).put((byte) ack)
                .put((byte) Utils.CRC8Maxim(data, 0, 6));
        if (payload != null) for (int v : payload) bb.put((byte) v);
        // Writes the CRC-32 as a little-endian 32-bit value, the layout the receive path checks.
        bb.putInt((int) Utils.crc32(data, 0, data.length - 4));
        protocol.writeBleCharacteristic(deviceState, WRITE_UUID, 2, data, data.length);
    }

    /**
     * Uses the same framing as the varargs overload, but copies a prepared byte array as the
     * payload.
     */
    private void sendPkt(int cmd, int ack, byte[] payload) {
        byte[] data = new byte[(payload != null ? payload.length : 0) + 11];
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 0xb1).put((byte) 0x02).put((byte) cmd).putShort((short) data.length).put((byte) ack)
                .put((byte) Utils.CRC8Maxim(data, 0, 6));
        bb.put(payload);
        bb.putInt((int) Utils.crc32(data, 0, data.length - 4));
        protocol.writeBleCharacteristic(deviceState, WRITE_UUID, 2, data, data.length);
    }

    @Override
    public void onCmd(String json) {
        try {
            Log.d(TAG, "onCmd " + json);
            // A missing field, an encoding error or a buffer overflow lands in the catch below and
            // is only logged, so no frame is sent.
            JSONObject jobj = new JSONObject(json);
            String cmd = jobj.getString("cmd");
            // A true return means the base class handled the command, so it is not matched here.
            if (super.onCmd(cmd, jobj)) return;

            switch (cmd) {
                case Cmd.INFO: // 获取手环信息
                    // Request frames carry no payload and set the ack flag to 1.
                    sendPkt(0x83, 1);
                    break;

                case Cmd.SYNC: // 手机同步健康数据
                    sendPkt(0x86, 1);
                    // Starts a fresh sync session so records from earlier syncs are not mixed into
                    // the new lists.
                    mData.syncData = new SyncData();
                    break;

                case Cmd.SYNC_TIME: { // 手机同步时间
                    // The current local time becomes the eight-byte Time payload.
                    Time time = new Time(Calendar.getInstance());
                    byte[] data = new byte[8];
                    ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    time.write(bb);
                    sendPkt(0x87, 1, data);
                    break;
                }

                case Cmd.BIND: { // 绑定
                    Time time = new Time(Calendar.getInstance());
                    // The 35-byte payload holds an 8-byte time, a name-length byte, the UTF-8
                    // name, then the UTF-8 uid with no length byte; unused trailing bytes stay
                    // zero. Name and uid must fit in 26 bytes together, or put throws and nothing
                    // is sent.
                    byte[] data = new byte[35];
                    ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

                    time.write(bb);

                    String name = jobj.getString("name");
                    String uid = jobj.getString("uid");
                    byte[] nameBytes = name.getBytes("UTF-8");
                    // The length is one byte counting UTF-8 bytes, not characters.
                    bb.put((byte)nameBytes.length);
                    bb.put(nameBytes);
                    bb.put(uid.getBytes("UTF-8"));

                    sendPkt(0x96, 1, data);
                    break;
                }

                case Cmd.UNBIND: // 解绑
                    sendPkt(0x97, 1);
                    break;

                case Cmd.ECG_FAST: // 获取快速心电
                    sendPkt(0xc1, 1);
                    // Drops the previous live samples; the next command 65 frame creates a fresh
                    // list.
                    mData.ecgData = null;
                    break;

                case Cmd.ECG_DEEP: // 获取深度心电
                    sendPkt(0xc2, 1);
                    // Resets syncData so records appended after this request are kept apart from
                    // earlier ones.
                    mData.syncData = new SyncData();
                    break;

                case Cmd.STOP_ECG:
                    sendPkt(0xc6, 1);
                    mData.ecgData = null;
                    break;

                case Cmd.ECG_24: // 获取24小时心电
                    sendPkt(0xc7, 1);
                    mData.syncData = new SyncData();
                    break;

                case Cmd.NACK:
                    // Sends frame 0xfd with the ack flag clear and one payload byte, the integer
                    // "payload" field truncated to a byte.
                    sendPkt(0xfd, 0, jobj.getInt("payload"));
                    break;
            }

        } catch (Exception e) {
            Log.w(TAG, "failed to parse " + json, e);
        }
    }

}
