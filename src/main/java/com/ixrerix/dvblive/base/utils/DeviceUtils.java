/*
 * Collects device facts for the SDK: a device identifier chosen by channel id, build and package
 * details, screen size and a product model string. getMacAddress picks the strategy, and the eth0
 * sysfs readers, network interface scans and wlan readers supply the fallbacks it chains. The
 * static macAddress field is shared by getMacAddressOld, getMacVersion1 and getMacEth0, so
 * whichever of them runs first fills a cache that the others then return. productDevice is cached
 * the same way. The file, interface and reflection lookups catch their exceptions and return an
 * empty string, null or a default instead of throwing.
 */
package com.ixrerix.dvblive.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import com.ixrerix.dvblive.base.SdkInitManager;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

public class DeviceUtils {

    /**
     * Once this cache holds any non-null value, an empty string included, getMacAddressOld,
     * getMacVersion1 and getMacEth0 return it without reading again, so an empty result is never
     * retried.
     */
    private static String macAddress;
    private static String productDevice;

    /**
     * Content provider queried by getDeviceModelFromProvider for its devicemodel column.
     */
    private static final Uri deviceTokenUri = Uri.parse("content://com.tcl.xian.StartandroidService.MyContentProvider/devicetoken");

    public static String getMacAddress() {
        // Channel id 28 prefers the SDK's unique device id, falls back to getMacVersion1 and
        // lowercases the result, and an empty result becomes null; channel 40 returns the
        // ro.serialno property, which may be null; every other channel uses getMacAddressOld.
        if ("28".equals(SdkInitManager.getInstance().getChannelId())) {//优先使用唯一设备标识
            String mac = SdkInitManager.getInstance().getUniqueDeviceId();
            if (TextUtils.isEmpty(mac)) {
                mac = getMacVersion1();
            }

            if (TextUtils.isEmpty(mac)) {
                return null;
            } else {
                return mac.toLowerCase();
            }
        } else if ("40".equals(SdkInitManager.getInstance().getChannelId())) {//通过属性获取的Sn
            return getSerialNumberFromProperties();
        } else {
            return getMacAddressOld();
        }
    }

    public static String getWifiMacAddress() {
        String mac;
        // From API 23 only the interface scan is used; older levels first read the wlan0 sysfs
        // file and scan the interfaces only if that gave nothing. The result is never null, only
        // possibly empty.
        if (Build.VERSION.SDK_INT >= 23) {
            mac = getWlanInterfaceMac();
        } else {
            mac = getWlanMac();
            if (TextUtils.isEmpty(mac)) {
                mac = getWlanInterfaceMacLogged();
            }
        }
        return mac;
    }


    /**
     * 仅供6.0以上的手机使用
     */
    private static String getWlanInterfaceMac() {
        // Looks only at the interface named wlan0, ignoring case; a missing interface, a null
        // hardware address or any exception all give an empty string.
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) {
                        return "";
                    }
                    StringBuilder buf = new StringBuilder();
                    for (byte b : mac) {
                        buf.append(String.format("", b));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString();
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Same wlan0 scan as getWlanInterfaceMac, except that an exception's stack trace is printed
     * before the empty string is returned.
     */
    private static String getWlanInterfaceMacLogged() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) {
                        return "";
                    }

                    StringBuilder buf = new StringBuilder();
                    for (byte b : mac) {
                        buf.append(String.format("", b));
                    }

                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }

                    return buf.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getMacAddressEth0() {
        String mac = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Unlike the wlan scans, this loop does not stop at a match, so the last matching
            // interface wins, yet a matching interface with no hardware address ends the search
            // with an empty string.
            for (NetworkInterface intf : interfaces) {
                if (intf.getName().equalsIgnoreCase("")) {
                    byte[] macdata = intf.getHardwareAddress();
                    if (macdata == null) {
                        return "";
                    }
                    StringBuilder buf = new StringBuilder();
                    for (int i = 0; i < macdata.length; i++) {
                        buf.append(String.format("", macdata[i]));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    mac = buf.toString();
                }
            }
        } catch (Exception e) {
        }
        return mac;
    }

    /**
     * Reads eth0's sysfs address once and caches it; if that is empty it falls back to the wlan0
     * sysfs file and then the logged wlan0 scan, and caches whatever comes back, an empty string
     * included.
     */
    public static String getMacAddressOld() {
        if (macAddress != null) {
            return macAddress;
        }
        StringBuilder buf = new StringBuilder();
        Reader is = null;
        try {
            char[] buffer = new char[20];
            is = new InputStreamReader(new FileInputStream("/sys/class/net/eth0/address"));
            int count = -1;
            // Reads up to 20 chars at a time: a full 20-char chunk that does not end in a carriage
            // return is skipped whole, and otherwise every char except carriage returns is kept. A
            // typical 17-character address plus a newline arrives as one 18-char read, is kept
            // whole, and the later trim removes the newline.
            while ((count = is.read(buffer)) != -1) {
                if (count == 20) {
                    if (buffer[19] != '\r')
                        continue;
                }
                for (int i = 0; i < count; i++) {
                    if (buffer[i] != '\r') {
                        buf.append(buffer[i]);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        macAddress = buf.toString().trim();
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = getWlanMac();
        }
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = getWlanInterfaceMacLogged();
        }
        return macAddress;
    }

    /**
     * Tries the eth0 sysfs file, then the interface scan, then the wifi lookup, storing each
     * attempt in the shared cache. If getMacAddressOld ran first, its cached value is returned
     * here instead, and the reverse also holds.
     */
    public static String getMacVersion1() {
        if (macAddress != null) {
            return macAddress;
        }
        // getMacEth0 runs here with an empty cache, so it reads the file; on failure it leaves the
        // cache as an empty string, which the next steps overwrite.
        macAddress = getMacEth0();
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }
        macAddress = getMacAddressEth0();
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }
        macAddress = getWifiMacAddress();
        return macAddress;
    }

    /**
     * 读取系统属性ro.serialno作为序列号，出错时返回null
     */
    private static String getSerialNumberFromProperties() {
        // Calls the hidden SystemProperties.get through reflection; any failure prints the trace
        // and yields null, and the log line then shows null as text.
        String serialNumber = null;
        Class<?> c;
        try {
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialNumber = (String) get.invoke(c, "ro.serialno");
            PLog.d("DeviceUtils", serialNumber + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serialNumber;
    }

    /**
     * Same chunked eth0 read as getMacAddressOld but without fallbacks; the trimmed text is cached
     * even when it is empty.
     */
    public static String getMacEth0() {
        if (macAddress != null) {
            return macAddress;
        }
        StringBuilder buf = new StringBuilder();
        Reader is = null;
        try {
            char[] buffer = new char[20];
            is = new InputStreamReader(new FileInputStream("/sys/class/net/eth0/address"));
            int count = -1;
            while ((count = is.read(buffer)) != -1) {
                if (count == 20) {
                    if (buffer[19] != '\r')
                        continue;
                }
                for (int i = 0; i < count; i++) {
                    if (buffer[i] != '\r') {
                        buf.append(buffer[i]);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        macAddress = buf.toString().trim();
        return macAddress;
    }

    /**
     * Reads the wlan0 sysfs address with the same chunk rule but without caching, so each call
     * reads the file again; failures give an empty string.
     */
    public static String getWlanMac() {
        StringBuilder buf = new StringBuilder();
        Reader is = null;
        try {
            char[] buffer = new char[20];
            is = new InputStreamReader(new FileInputStream("/sys/class/net/wlan0/address"));
            int count = -1;
            while ((count = is.read(buffer)) != -1) {
                if (count == 20) {
                    if (buffer[19] != '\r')
                        continue;
                }
                for (int i = 0; i < count; i++) {
                    if (buffer[i] != '\r') {
                        buf.append(buffer[i]);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return buf.toString().trim();
    }

    /**
     * The only instance method here; it logs the first row's longitude and latitude and neither
     * returns nor stores them.
     */
    public void getLocation(Context context) {
        if (context == null) {
            return;
        }
        Uri uri = Uri.parse("content://com.kinstalk.her.ownerprovider/location");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String longitude = cursor.getString(cursor.getColumnIndex("locationLongitude"));
                String latitude = cursor.getString(cursor.getColumnIndex("locationlatitude"));
                cursor.close();
                PLog.d("location", "longitude = " + longitude + ";" + "latitude = " + latitude);
            }
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceID() {
        return Build.ID;
    }

    public static int getDeviceAndroidApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 设备的产品型号
     */
    public static String getProductDevice(Context context) {
        // The first result, including the unknown fallback, is cached for the life of the process,
        // so a failed lookup is not retried.
        if (productDevice != null) {
            return productDevice;
        }

        String clientType = "";
        // A channel name equal to the literal here takes the model from the content provider; any
        // other name reads the ro.product.device property.
        if ("".equals(SdkInitManager.getInstance().getChannelName())) {
            clientType = getDeviceModelFromProvider(context);
        } else {
            clientType = getProperty("ro.product.device", "");
        }

        if (!TextUtils.isEmpty(clientType)) {
            // The one-argument URLEncoder.encode uses the platform default charset; for example, a
            // model named Box Pro 2 becomes Box+Pro+2.
            productDevice = URLEncoder.encode(clientType);
            PLog.d("DeviceUtils", "getProductDevice :" + productDevice);
            if (TextUtils.isEmpty(productDevice)) {
                productDevice = "unknown";
            }
        } else {
            productDevice = "unknown";
        }
        return productDevice;
    }

    /**
     * defValue is returned only when reflection fails; the property lookup itself is passed
     * unknown as its default, so an unset key yields unknown instead.
     */
    public static String getProperty(String key, String defValue) {
        String value = defValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, key, "unknown"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    //获取系统版本号
    public static String getOSVersionInfo() {
        return Build.VERSION.RELEASE;
    }

    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Any Throwable, including a missing package entry, yields 0; getVersionName likewise yields
     * an empty string.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Returns the default display's reported width in pixels; getScreenHeight does the same for
     * the height.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    /**
     * Walks every returned row, so the last row's devicemodel wins; no rows, a null cursor or any
     * exception give null, and the finally block closes any cursor that was opened.
     */
    private static String getDeviceModelFromProvider(final Context context) {
        String deviceModel = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(deviceTokenUri, new String[]{"devicemodel"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    deviceModel = cursor.getString(cursor.getColumnIndex("devicemodel"));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        PLog.d("DeviceUtils", "getClientType = " + deviceModel);
        return deviceModel;
    }
}
