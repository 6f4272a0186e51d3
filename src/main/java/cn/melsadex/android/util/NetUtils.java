package cn.melsadex.android.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import cn.melsadex.android.Log;

/**
 * Network interface helpers.
 */
public class NetUtils {
    static final String TAG = NetUtils.class.getSimpleName();

    public static int compare(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /**
     * @return the interfaces of this machine, empty when they cannot be listed
     */
    public static Enumeration<NetworkInterface> getNetworkInterfaces() {
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            if (e != null) {
                return e;
            }
        } catch (SocketException e) {
            Log.w(TAG, "getNetworkInterfaces " + e);
        }
        return Collections.emptyEnumeration();
    }

    public static byte[] getMac(NetworkInterface ni) {
        try {
            return ni.getHardwareAddress();
        } catch (SocketException e) {
            return null;
        }
    }

    /**
     * @param names interface names or name prefixes, most wanted first
     * @return the interfaces that match one of names, in the order of names
     */
    public static List<NetworkInterface> getNetworkPriorityList(String... names) {
        List<NetworkInterface> all = Collections.list(getNetworkInterfaces());
        List<NetworkInterface> list = new ArrayList<>();
        for (String name : names) {
            for (NetworkInterface ni : all) {
                if (ni.getName().startsWith(name) && !list.contains(ni)) {
                    list.add(ni);
                }
            }
        }
        return list;
    }

    /**
     * @return the interfaces of list that are up, not loopback and have an IPv4 address
     */
    public static List<NetworkInterface> filterMainNetworks(List<NetworkInterface> list) throws SocketException {
        List<NetworkInterface> result = new ArrayList<>();
        for (NetworkInterface ni : list) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                if (addr instanceof Inet4Address) {
                    result.add(ni);
                    break;
                }
            }
        }
        return result;
    }
}
