/*
 * Classifies attached USB devices into dongle type strings and finds supported ones through the
 * system UsbManager. getDeviceType matches vendor and product id lists first and falls back to the
 * interface-class test in isDvbGW. getSupportedDongles and hasSupportedDongle build on
 * getDeviceType, while findDvbGW scans with the interface test alone. The public useSmitVidPid
 * flag is read on every getDeviceType call, so changing it changes later classifications.
 */
package com.melsadex.join.iot.usb_dongle;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DongleUtils {
    public final static String VGATE_U = "vgate-u";
    public final static String VGATE_C = "vgate-c";
    public final static String VGATE_E = "vgate-e";
    public final static String IDU = "idu";
    public final static String DVBGW_USB = "dvbgw-usb";
    /**
     * Id tables are matched with List.contains, which boxes the int argument and compares by
     * value.
     */
    final static List<Integer> VGATEE2_VIDS    = Arrays.asList(25196, 13899);
    final static List<Integer> VGATEE2_PIDS    = Arrays.asList(1558, 2070);
    final static List<Integer> IDU_PIDS        = Collections.singletonList(34924);
    final static List<Integer> SMIT_VIDS       = Collections.singletonList(10719);
    final static List<Integer> SMIT_PIDS       = Arrays.asList(256, 512);
    final static List<Integer> VGATEU_PIDS     = Collections.singletonList(1686);
    final static List<String> DEVICES_NEEDS_ATTACHE = Arrays.asList(VGATE_E, DVBGW_USB);

    /**
     * Mutable global switch. When false, devices with the SMIT vendor id get no id-based type and
     * can only match through the isDvbGW fallback.
     */
    public static boolean useSmitVidPid = true;

    /**
     * True only for VGATE_E and DVBGW_USB; null or unknown types give false.
     */
    public static boolean isDeviceNeedAttache(String type) {
        return DEVICES_NEEDS_ATTACHE.contains(type);
    }

    public static UsbDevice findDvbGW(Context context) {
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null)
            return null;

        final Map<String, UsbDevice> map = usbManager.getDeviceList();
        if (map == null)
            return null;

        // Returns the first match in the map's iteration order, so with several matching devices
        // this code does not fix which one comes back.
        for (UsbDevice device : map.values()) {
            if (isDvbGW(device)) {
                return device;
            }
        }

        return null;
    }

    public static boolean isDvbGW(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            // One interface with class 255 or 192 and subclass 192 is enough, and the remaining
            // interfaces are not checked.
            if ((intf.getInterfaceClass() == 255 || intf.getInterfaceClass() == 192) && intf.getInterfaceSubclass() == 192) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasMic(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            // True as soon as any interface reports class 1.
            if (intf.getInterfaceClass() == 1) {
                return true;
            }
        }
        return false;
    }

    public static String getDeviceType(UsbDevice device) {
        if (device == null)
            return null;

        final int vid = device.getVendorId();
        final int pid = device.getProductId();
        // If the vendor id matches but the product id matches none of the three lists, control
        // falls past the else-if to the isDvbGW check below instead of returning.
        if (VGATEE2_VIDS.contains(vid)) {
            if (VGATEU_PIDS.contains(pid))
                return VGATE_U;
            else if (VGATEE2_PIDS.contains(pid))
                return VGATE_E;
            else if (IDU_PIDS.contains(pid))
                return IDU;
        } else if (useSmitVidPid && SMIT_VIDS.contains(vid) && SMIT_PIDS.contains(pid)) {
            // Unboxes the first entry for an int comparison, so product id 256 maps to VGATE_U and
            // 512 to VGATE_C.
            return pid == SMIT_PIDS.get(0) ? VGATE_U : VGATE_C;
        }
        if (isDvbGW(device))
            return DVBGW_USB;
        return null;
    }

    public static List<UsbDevice> getSupportedDongles(Context context) {
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // A missing UsbManager yields null, while a missing device map yields an empty list;
        // callers must handle both, as hasSupportedDongle does.
        if (usbManager == null)
            return null;

        final Map<String, UsbDevice> map = usbManager.getDeviceList();
        final List<UsbDevice> list = new ArrayList<>();
        if (map == null)
            return list;

        for (UsbDevice device : map.values()) {
            String type = getDeviceType(device);
            if (type != null) {
                list.add(device);
            }
        }
        return list;
    }

    public static boolean hasSupportedDongle(Context context) {
        List<UsbDevice> types = getSupportedDongles(context);
        return types != null && !types.isEmpty();
    }
}
