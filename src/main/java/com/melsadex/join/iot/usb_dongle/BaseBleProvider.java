/*
 * Base for Bluetooth LE providers: an instance of a class named at runtime is built by reflection,
 * wired to the protocol and callback through init, and loaded with a device list from JSON or map
 * records that getDevice searches by MAC. The GATT operation methods here do nothing and return 0,
 * and Callback declares the connection, SDP, broadcast and GATT data events a provider reports.
 */
package com.melsadex.join.iot.usb_dongle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseBleProvider {

    static public class Device{
        public int type;
        public String mac;
        public int autoconnect;

        @Override
        public String toString() {
            return "Device{" +
                    "type=" + type +
                    ", mac='" + mac + '\'' +
                    ", autoconnect=" + autoconnect +
                    '}';
        }
    }

    public interface Callback {
        void onConnectStateChange(BaseBleProvider provider, int state, String mac, int errorCode);
        void onSdpReady(DongleProtocol.BTDeviceState device);
        void onBroadcast(BaseBleProvider provider, int type, String mac, byte[] packet);
        void onGattData(BleGattService.BleGattCharacteristic chara, byte[] data);
    };

    /**
     * Needs a public no-argument constructor; any failure, including a class that is not a
     * BaseBleProvider, is printed and turns into a null result.
     */
    static public BaseBleProvider create(String cls) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(cls);
            return (BaseBleProvider) clazz.newInstance();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    protected DongleProtocol protocol;
    protected Callback callback;
    protected List<Device> deviceList;

    public void init(DongleProtocol protocol, Callback callback) {
        this.protocol = protocol;
        this.callback = callback;
    }

    /**
     * Numbers are truncated and text is parsed as a double first, so "12.7" gives 12; null or
     * other types give 0, while unparsable text throws NumberFormatException.
     */
    public static int intValue(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        } else if (obj instanceof CharSequence) {
            return Double.valueOf(obj.toString()).intValue();
        }
        return 0;
    }

    /**
     * Replaces the whole device list; entries that are not objects are skipped, and missing keys
     * give type 0, mac "" and autoconnect 0. The autoconnect flag comes from the "conn_require"
     * key.
     */
    public void setRawList(JSONArray arr) {
        if (arr == null) return;
        List<Device> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item != null) {
                Device dev = new Device();
                dev.type = item.optInt("type");
                dev.mac = item.optString("mac");
                dev.autoconnect = item.optInt("conn_require");
                list.add(dev);
            }
        }
        setDeviceList(list);
    }

    /**
     * Unlike the JSON form, every map becomes a device and a missing mac stays null.
     */
    public void setRawList(List<Map<String, Object>> arr) {
        if (arr == null) return;
        List<Device> list = new ArrayList<>();
        for (Map<String, Object> item : arr) {
            Device dev = new Device();
            dev.type = intValue(item.get("type"));
            dev.mac = (String) item.get("mac");
            dev.autoconnect = intValue(item.get("conn_require"));
            list.add(dev);
        }
        setDeviceList(list);
    }

    public void setDeviceList(List<Device> list) {
        this.deviceList = list;
    }

    /**
     * The query is normalized first, so "aa:bb:cc" becomes "AA-BB-CC" and matches a stored mac
     * only if the stored form uses dashes; the first match wins.
     */
    public Device getDevice(String mac) {
        if (mac == null || deviceList == null) return null;
        mac = convertMac(mac);
        for (Device dev : deviceList) {
            if (dev.mac.equalsIgnoreCase(mac)) {
                return dev;
            }
        }
        return null;
    }

    protected  String convertMac(String mac) {
        return mac != null ? mac.replaceAll(":", "-").toUpperCase(Locale.ROOT) : mac;
    }

    public int connectCtrl(boolean on, String mac) {
        return 0;
    }

    public int setNotify(DongleProtocol.BTDeviceState btDev, String serviceuuid, boolean enable) {
        return 0;
    }

    public int readCharacteristic(DongleProtocol.BTDeviceState btDev, String uuid) {
        return 0;
    }

    public int writeCharacteristic(DongleProtocol.BTDeviceState btDev, String uuid, int writeType, byte[] buffer, int bufferLen) {
        return 0;
    }

    public int writeBleCharacteristicDescriptor(DongleProtocol.BTDeviceState btDev, String serviceuuid, String charauuid, int index, byte[] buffer, int bufferLen) {
        return 0;
    }
}
