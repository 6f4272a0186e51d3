/*
 * Stands between a BLE connection and I10Protocol, forwarding readiness, GATT data and status
 * changes to it while keeping its own bookkeeping. GATT tables are cached under device type plus
 * the first two MAC characters. The cache starts with two static tables and is refreshed from
 * discovered services, so a connection without a bleProvider can be made ready from a cached table
 * when one exists. Broadcasts and a 3 s timer decide the posted "available" flag, and received
 * bytes feed a throughput log and frame-counter checks on FFF1 and F202. All timers run through
 * one main-looper Handler, and onStatusChange cancels them and resets the per-connection counters.
 */
package com.melsadex.join.iot.usb_dongle.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.StringUtils;

import com.melsadex.join.iot.usb_dongle.BleGattService;
import com.melsadex.join.iot.usb_dongle.BleProtocolFactory;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerDevice extends BleProtocolFactory.BaseBleProtocol {

    public long disconnectCmdSendTime;
    public volatile int disconnectState;

    /**
     * Looked up by type plus MAC prefix, then by type alone. onGattReady overwrites entries at
     * runtime, so the tables below are only the starting contents.
     */
    private static final Map<String, List<BleGattService>> cachedServices = new ConcurrentHashMap<>();

    static {
        {
            // cached GATT table for key "3100"
            BleGattService s = new BleGattService();
            // This table passes the UUID before the handle; the next table uses the overload that
            // takes the handle first.
            s.addCharacteristic("2800", 1);
            s.addCharacteristic("2803", 2);

            s.addCharacteristic("2A00", 3);
            s.addCharacteristic("2803", 4);
            s.addCharacteristic("2A01", 5);
            s.addCharacteristic("2800", 6);
            s.addCharacteristic("2803", 7);
            s.addCharacteristic("2A05", 8);
            s.addCharacteristic("2902", 9);
            s.addCharacteristic("2800", 10);
            s.addCharacteristic("2803", 11);
            s.addCharacteristic("F101", 12);
            s.addCharacteristic("2902", 13);
            s.addCharacteristic("2803", 14);
            s.addCharacteristic("F102",15);
            s.addCharacteristic("2800",16);
            s.addCharacteristic("2803",17);
            s.addCharacteristic("FFF1",18);
            s.addCharacteristic("2902",19);
            s.addCharacteristic("2800",20);
            s.addCharacteristic("2803",21);
            s.addCharacteristic("F202",22);
            s.addCharacteristic("2902",23);
            s.addCharacteristic("2800",24);
            s.addCharacteristic("2803",25);
            s.addCharacteristic("666B",26);
            cachedServices.put("3100", Collections.singletonList(s));
        }

        {
            // cached GATT table for key "31"
            BleGattService s = new BleGattService();
            s.addCharacteristic(1, "2800");
            s.addCharacteristic(2, "2803");
            s.addCharacteristic(3, "2A01");
            s.addCharacteristic(4, "2803");
            s.addCharacteristic(5, "2A04");
            s.addCharacteristic(6, "2800");
            s.addCharacteristic(7, "2803");
            s.addCharacteristic(8, "2A05");
            s.addCharacteristic(9, "2902");
            s.addCharacteristic(10, "2800");
            s.addCharacteristic(11, "2803");
            s.addCharacteristic(12, "2A23");
            s.addCharacteristic(13, "2803");
            s.addCharacteristic(14, "2A26");
            s.addCharacteristic(15, "2803");
            s.addCharacteristic(16, "2A27");
            s.addCharacteristic(17, "2803");
            s.addCharacteristic(18, "2A29");
            s.addCharacteristic(19, "2803");
            s.addCharacteristic(20, "2A00");
            s.addCharacteristic(21, "2800");
            s.addCharacteristic(22, "2803");
            s.addCharacteristic(23, "F101");
            s.addCharacteristic(24, "2902");
            s.addCharacteristic(25, "2901");
            s.addCharacteristic(26, "2803");
            s.addCharacteristic(27, "F102");
            s.addCharacteristic(28, "2901");
            s.addCharacteristic(29, "2800");
            s.addCharacteristic(30, "2803");
            s.addCharacteristic(31, "FFF1");
            s.addCharacteristic(32, "2902");
            s.addCharacteristic(33, "2901");
            s.addCharacteristic(34, "2803");
            s.addCharacteristic(35, "FFF2");
            s.addCharacteristic(36, "2901");
            s.addCharacteristic(37, "2800");
            s.addCharacteristic(38, "2803");
            s.addCharacteristic(39, "F201");
            s.addCharacteristic(40, "2901");
            s.addCharacteristic(41, "2803");
            s.addCharacteristic(42, "F202");
            s.addCharacteristic(43, "2902");
            s.addCharacteristic(44, "2901");
            s.addCharacteristic(45, "2800");
            s.addCharacteristic(46, "2803");
            s.addCharacteristic(48, "2901");
            cachedServices.put("31", Collections.singletonList(s));
        }

    }

    final int MSG_GATT_TIMEOUT = 1;
    final int MSG_UPDATE_SPEED = 2;
    final int MSG_AVAILABLE_TIMEOUT = 3;
    final int MSG_OFFLINE_END = 11;

    private final Handler uiHandler;

    /**
     * Starts true and is cleared when the cache lookup falls back to the type alone. While it is
     * false, setNotify for anything but F101 is swallowed, abnormal disconnects are counted, and
     * F101 end frames are held back.
     */
    boolean needSetNotify = true;

    public ServerDevice() {
        super();

        this.uiHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Despite the name, onStatusChange sends this with no delay as soon as a
                    // connection without a bleProvider comes up.
                    case MSG_GATT_TIMEOUT:
                        Log.d(TAG, "MSG_GATT_TIMEOUT " + deviceState.mac);
                        // Using the type-only fallback clears needSetNotify even when that lookup
                        // also finds nothing.
                        List<BleGattService> s = cachedServices.get(deviceState.type + deviceState.mac.substring(0, 2));
                        if (s == null) {
                            s = cachedServices.get("" + deviceState.type);
                            needSetNotify = false;
                        } else {
                            needSetNotify = deviceState.bleProvider == null;
                        }
                        if (s != null) {
                            // Locks deviceState so that replacing offlineServices and notifying
                            // I10Protocol form one step for other code that holds the same lock.
                            synchronized (deviceState) {
                                deviceState.offlineServices = BleGattService.cloneList(deviceState, s);
                                Log.d(TAG, "MSG_GATT_TIMEOUT used cached sdp");
                                I10Protocol.onGattReady(deviceState);
                            }
                        }
                        break;
                    case MSG_UPDATE_SPEED:
                        // Keeps sampling every 500 ms only while bytes arrived since the last log.
                        // After a quiet interval the loop stops, and the next packet restarts it.
                        if(deviceDataCount > lastDataCount){
                            sendEmptyMessageDelayed(MSG_UPDATE_SPEED, 500);
                        }
                        logDataStatic("");
                        break;
                        
                    case MSG_AVAILABLE_TIMEOUT:
                        // Fires 3 s after the last broadcast, or 300 ms after a disconnect, and
                        // marks the device unavailable only while its status is 0.
                        if(deviceState.status == 0) {
                            deviceAvailable = 0;
                            notifyAvailableChange();
                        }
                        break;
                    case MSG_OFFLINE_END:
                        Log.d(TAG, deviceState.mac + " F101 send offline_end msg");
                        I10Protocol.onGattCharacteristicData(deviceState, pendingAtt, pendingData);
                        break;
                }
            }
        };
    }


    @Override
    public boolean onCmd(String action, JSONObject jobj) throws JSONException {
        // Returns true without reaching the superclass. A setNotify without "uuid" throws
        // JSONException to the caller.
        if(!needSetNotify){
            if("setNotify".equals(action) && !"F101".equals(jobj.getString("uuid"))) {
                Log.d(TAG, deviceState.mac + " setNotify ignored");
                return true;
            }
        }
        return super.onCmd(action, jobj);
    }

    @Override
    public void onGattReady() {
        Log.d(TAG, "onGattReady " + deviceState.mac);
        // With a bleProvider, I10Protocol is told at once. Otherwise it is told through
        // MSG_GATT_TIMEOUT, and the discovered services are only saved for later connections with
        // the same key.
        if(deviceState.bleProvider != null) {
            I10Protocol.onGattReady(deviceState);
        }else{
            if (deviceState.services != null){
                List<BleGattService> gattServices = new ArrayList<>(deviceState.services);
                cachedServices.put(deviceState.type+deviceState.mac.substring(0, 2), gattServices);
            }
        }

    }

    @Override
    public void onBleBroadcast(BleProtocolFactory.BleBroadcast broadcast) {
        super.onBleBroadcast(broadcast);
        // Every broadcast pushes the availability timeout another 3 s out.
        uiHandler.removeMessages(MSG_AVAILABLE_TIMEOUT);
        uiHandler.sendEmptyMessageDelayed(MSG_AVAILABLE_TIMEOUT, 3000);
        if(deviceAvailable == 0){
            long time = SystemClock.elapsedRealtime();

            // A broadcast within 1 s of the last disconnect does not flip the device back to
            // available.
            if(lastOfflineTime != 0 && time - lastOfflineTime < 1000) {
                Log.d(TAG, deviceState.mac + " onBleBroadcast in offline cool down, ignore");
                return;
            }
            deviceAvailable = 1;
            notifyAvailableChange();
        }else{
            // If the device is available and connected, the sixth such broadcast (count above 5)
            // forces status 0, and the onStatusChange call resets the count.
            if(deviceState.status > 0){
                deviceWrongStateBroadcastCount ++;
                Log.i(TAG, deviceState.mac + " onBleBroadcast in wrong status " + deviceState.status);
                if(deviceWrongStateBroadcastCount > 5){
                    Log.i(TAG, deviceState.mac + " onBleBroadcast in wrong status " + deviceState.status + " for 5 times, reset status to 0");
                    deviceState.setStatus(0);
                    onStatusChange(0);
                }
            }
        }

    }

    void notifyAvailableChange(){
        Log.d(TAG, deviceState.mac + " notifyAvailableChange " + deviceAvailable);
        Map<String, String> map = saveDeviceAvailable();
        OttoUtils.postOnUiThread(new DongleProtocol.OttoBtDeviceStateChange().type(4).device(deviceState).data(map));
    }

    /**
     * Replaces data.data as well as returning the map, so the shared data holds the flag even
     * where no event is posted.
     */
    private Map<String, String> saveDeviceAvailable() {
        Map<String, String> map = new HashMap<>();
        map.put("available", String.valueOf(deviceAvailable));
        data.data = map;
        return map;
    }

    int deviceDataCount;
    int deviceOnlineDataCount;
    int deviceOfflineDataCount;
    long firstDataTime;
    long lastOnlineTime;
    long lastOfflineTime;
    int deviceWrongStateBroadcastCount;
    int deviceAvailable;
    int packetCount;
    int abnormalDisconnectCount;
    int disconnectCount;

    /**
     * Reads the frame counter from a 10-byte record at pos. A record starting 0xFC holds it at pos
     * + 9, and one starting 0xFE 0x02 holds it at pos + 5. A shorter tail or any other record
     * gives -1.
     */
    private int parseCounter(byte[] data, int pos){
        if (data.length >= pos + 10) {
            if (data[pos] == (byte)0xFC) {
                return data[pos + 9] & 0xFF;
            } else if (data[pos] == (byte)0xFE && data[pos + 1] == 2) {
                return data[pos + 5] & 0xFF;
            }
        }

        return -1;
    }

    /**
     * Accepts the next value modulo 255 or modulo 247. After 246, both 247 and 0 pass; after 254,
     * both 0 and 8 pass.
     */
    private boolean isContinuous(int last, int now) {
        return now == (last + 1) % 255 || now == (last + 1) % 247;
    }

    long lastDataCount;
    long lastDataTime;
    int lastOnlineCounter = -1;
    int lastOfflineCounter = -1;

    @Override
    public void onGattCharacteristicData(BleGattService.BleGattCharacteristic att, byte[] data) {
        // Data that arrives while the status is 0 is neither counted nor forwarded.
        if(deviceState.status == 0) {
            Log.w(TAG, deviceState.mac + " onGattCharacteristicData callback"
                    + " before device connected, ignored "
                    + att.uuid + ":" + StringUtils.toHex(data));
            return;
        }
        if(firstDataTime == 0) {
            lastDataTime = firstDataTime = SystemClock.elapsedRealtime();
        }
        deviceDataCount += data.length;
        if("FFF1".equals(att.uuid) ){
            deviceOnlineDataCount += data.length;
            // Walks the notification in 10-byte steps. A gap is only logged, and the new counter
            // becomes the reference either way.
            for (int i = 0; i < data.length; i += 10) {
                int c = parseCounter(data, i);
                if (c >= 0) {
                    // -1 means there is no reference since the last disconnect, so the first
                    // counter is taken without a check.
                    if (lastOnlineCounter != -1 && !isContinuous(lastOnlineCounter, c)) {
                        Log.e(TAG, deviceState.mac + " OnlineCounterError " + lastOnlineCounter + " -> " + c);
                    }
                    lastOnlineCounter = c;
                }

            }

        }else if("F202".equals(att.uuid)){
            deviceOfflineDataCount += data.length;
            for (int i = 0; i < data.length; i += 10) {
                int c = parseCounter(data, i);
                if (c >= 0) {
                    if (lastOfflineCounter != -1 && !isContinuous(lastOfflineCounter, c)) {
                        Log.e(TAG, deviceState.mac + " OfflineCounterError " + lastOfflineCounter + " -> " + c);
                    }
                    lastOfflineCounter = c;
                }

            }

        }
        packetCount ++;
        if(!uiHandler.hasMessages(MSG_UPDATE_SPEED))
            uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_SPEED, 500);

        if(!needSetNotify){
            // An F101 frame starting 0xC5 0x01 is held for 250 ms instead of being forwarded, and
            // a newer one replaces it. F202 data arriving in the meantime moves delivery to 300 ms
            // after that data, so the held frame follows the F202 burst.
            if("F101".equals(att.uuid) && data.length > 2 && data[0] == (byte)0xC5 && data[1] == 1){
                Log.d(TAG, deviceState.mac + " F101 delay offline_end msg");
                pendingAtt = att;
                pendingData = data;
                uiHandler.removeMessages(MSG_OFFLINE_END);
                uiHandler.sendEmptyMessageDelayed(MSG_OFFLINE_END, 250);
                return;
            }else
            if("F202".equals(att.uuid) && uiHandler.hasMessages(MSG_OFFLINE_END)){
                uiHandler.removeMessages(MSG_OFFLINE_END);
                uiHandler.sendEmptyMessageDelayed(MSG_OFFLINE_END, 300);
            }
        }


        I10Protocol.onGattCharacteristicData(deviceState, att, data);
    }

    @Override
    public void onStatusChange(int status) {
        super.onStatusChange(status);
        if(status == 0) {
        	// Counts every drop to status 0; this count is the denominator in the
        	// abnormal-disconnect log.
        	disconnectCount ++;
        }
    	Log.d(TAG, "onStatusChange " + deviceState.mac + " " + status + ", disconnectState="+disconnectState + " disconnect count = "+disconnectCount);
        // A value of 1 only adds a log of the time since disconnectCmdSendTime, and the value is
        // reset to 0 below on every status change.
        if(disconnectState == 1) {
        	 Log.d(TAG, "onStatusChange " + deviceState.mac + " " + status + " disconnectCmd used time = "+(SystemClock.elapsedRealtime() - disconnectCmdSendTime));
        }
        if(!needSetNotify){
            if(status == 0 && disconnectState == 0){
                abnormalDisconnectCount ++;
            	Log.w(TAG, "onStatusChange " + deviceState.mac + " disconnected abnormally without disconnectCmd " + abnormalDisconnectCount +"/"+disconnectCount+", delta = " + (SystemClock.elapsedRealtime()-lastOnlineTime));
            }
        }

        disconnectState = 0;
        I10Protocol.onStatusChange(deviceState, status);
        // Every status change cancels all pending timers, so a held F101 frame is then never
        // delivered.
        uiHandler.removeMessages(MSG_UPDATE_SPEED);
        uiHandler.removeMessages(MSG_GATT_TIMEOUT);
        uiHandler.removeMessages(MSG_AVAILABLE_TIMEOUT);
        uiHandler.removeMessages(MSG_OFFLINE_END);
        deviceWrongStateBroadcastCount = 0;
        
        if(status > 0){
        	lastOnlineTime = SystemClock.elapsedRealtime();
            // Stores the available state without posting an event.
            deviceAvailable = 1;
            saveDeviceAvailable();
            if(deviceState.bleProvider == null)
                uiHandler.sendEmptyMessage(MSG_GATT_TIMEOUT);
        }else{
            deviceAvailable = 0;
            saveDeviceAvailable();
            // Checks again after 300 ms and, if the device is still disconnected, posts the
            // unavailable state just stored.
            uiHandler.sendEmptyMessageDelayed(MSG_AVAILABLE_TIMEOUT, 300);
            if (deviceDataCount > 0) {
                logDataStatic("onStatusChange_0 ");
                if(deviceOnlineDataCount > 0 || deviceOfflineDataCount > 0) {
                    Log.d(TAG, "onStatusChange_count " + deviceState.mac + " offline:" + deviceOfflineDataCount + " online:" +deviceOnlineDataCount);
                }
            }

            // Resetting these starts the next connection's throughput and counter checks from
            // scratch, and lastOfflineTime starts the 1 s broadcast cool-down.
            firstDataTime = 0;
            deviceDataCount = 0;
            deviceOfflineDataCount = 0;
            deviceOnlineDataCount = 0;
            lastOnlineCounter = -1;
            lastOfflineCounter = -1;
            packetCount = 0;
            lastDataCount = 0;
            lastDataTime=0;
            lastOfflineTime = SystemClock.elapsedRealtime();
        }
        
    }

    /**
     * Frame held back by the F101 delay and delivered by MSG_OFFLINE_END; only the newest one is
     * kept.
     */
    BleGattService.BleGattCharacteristic pendingAtt;
    byte[] pendingData;

    /**
     * Logs the bytes and packets counted since the first data. When a previous sample exists, it
     * also posts speed and total: speed is the bytes since the last sample times 8000 over the
     * elapsed ms, so 1000 bytes in 500 ms gives 16000 bps.
     */
    private void logDataStatic(String prefix){
        long total = SystemClock.elapsedRealtime() - firstDataTime;
      	String bpsLog = deviceState.mac +  " totalDataCount = " + deviceDataCount + " in " + total +  " ms, packetCount = " + packetCount;


        if(lastDataTime > 0) {
            long t = SystemClock.elapsedRealtime() - lastDataTime;
            // Avoids dividing by zero, leaving both baselines unchanged.
            if(t==0) return;
            long bps = (deviceDataCount - lastDataCount) * 8000 / t;
            Map<String, String> map = new HashMap<>();
            map.put("speed", String.valueOf(bps));
            map.put("total", String.valueOf(deviceDataCount));
            OttoUtils.postOnUiThread(new DongleProtocol.OttoBtDeviceStateChange().type(4).device(deviceState).data(map));
            bpsLog += ", speed = " + bps + " bps";
        }
        Log.d(TAG, prefix+bpsLog);
        // Sets the baselines that the next sample and the MSG_UPDATE_SPEED check compare against.
        lastDataTime = SystemClock.elapsedRealtime();
        lastDataCount = deviceDataCount;
    }


}
