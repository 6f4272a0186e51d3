package com.melsadex.join.iot.usb_dongle;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import cn.melsadex.android.Log;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one USB dongle connection through Android's UsbManager, sends vendor control requests on
 * endpoint 0, and keeps the registered BLE providers. The open methods and initDevice are
 * synchronized, but the ep0 helpers are not, so each helper copies mConnection into a local first.
 */
public class DongleProtocol implements BleDevice.BleDeviceCallback {
    static final String TAG = DongleProtocol.class.getSimpleName();
    public static int DEVICETYPE_DONGLE;

    /**
     * Static, so it is shared by every instance. Every open method returns -100 while it is false.
     */
    static boolean nativeInit = false;

    /**
     * Concurrent maps, because provider callbacks and callers may touch them from different
     * threads.
     */
    private final Map<String, BTDeviceState> deviceStateMap = new ConcurrentHashMap<>();
    private final Map<String, BaseBleProvider> bleProviderMap = new ConcurrentHashMap<>();

    private final Context context;

    public final UsbManager mUsbManager;
    public UsbDevice mdevice;
    private String extUrl;
    private String extVer;

    private UsbDeviceConnection mConnection;

    private int interfaceclass;
    private Handler workHandler;

    public int rcStatus = 0;

    public String dongleProtocolVersion;

    public int dongleProtoBaseVer = 0;

    /**
     * Volatile because isOpened and tryToCloseUdev read it without taking the object lock.
     */
    private volatile boolean initSuccess = false;

    private int seqAliveError = 0;
    private int aliveErrorReconnectCount = 0;

    public boolean reconnectOnProtocolError = true;

    public String debugMicDataPath;

    /**
     * Closes udev, then polls alive() up to three times, 5 ms apart. Returns true once the link is
     * gone or the dongle is no longer open. Returns false only if the link is still alive after
     * the optional reconnect.
     */
    public boolean tryToCloseUdev(boolean retry, int count) {
        boolean ret = closeUdev();
        logd("close udev = " + ret);
        /* wait 3*5ms for alive() */
        boolean alive = true;
        for (int i = 0; i < 3; ++i) {
            // If the dongle has been marked closed in the meantime, there is nothing left to wait
            // for.
            if (initSuccess == false) {
                return true;
            }
            alive = alive();
            if (!alive) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logd("close udev alive = " + alive + ", retry=" + retry);
        if (alive == false) {
            closeUsbDevice();
            return true;
        }
        if (retry) {
            // After a successful reconnect, the close is tried again with retry false, so the
            // recursion goes at most one level deep. count is passed through unchanged.
            if (reconnectAndCheckStates(false /*autoCloseUdev*/)) {
                return tryToCloseUdev(false, count);
            }
            logd("close udev failed after retry");
        }
        return false;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns 1 if the provider is already registered, 0 once it is added, and -1 if it cannot be
     * created. "nearlink" is an alias; any other string is used as a class name.
     */
    public int addBleProvider(String s) {
        if (bleProviderMap.containsKey(s)) return 1;

        String fullName = null;

        switch (s) {
            case "nearlink":
                fullName = "com.melsadex.join.iot.usb_dongle.provider.NearlinkProvider";
                break;
            default:
                fullName = s;
        }

        Log.d(TAG, "addBleProvider clsName = " + s + ", fullName = " + fullName);

        BaseBleProvider p = BaseBleProvider.create(fullName);
        if (p != null) {
            p.init(this, bleProviderCallback);
            // Providers are keyed by the short name passed in, not by the resolved class name.
            bleProviderMap.put(s, p);
            return 0;
        }
        Log.i(TAG, "addBleProvider failed " + fullName);

        return -1;
    }

    public int setBleDeviceList(String s, String jsonDevList) {
        // The result is ignored; whether the list is set depends only on the lookup below. Invalid
        // JSON gives -1.
        addBleProvider(s);
        BaseBleProvider bleProvider = bleProviderMap.get(s);
        if (bleProvider != null) {
            try {
                bleProvider.setRawList(new JSONArray(jsonDevList));
                return 0;
            } catch (JSONException e) {
                Log.w(TAG, e);
            }
        }
        return -1;
    }

    public int setBleDeviceList(String s, List<Map<String, Object>> l) {
        addBleProvider(s);
        BaseBleProvider bleProvider = bleProviderMap.get(s);
        if (bleProvider != null) {
            bleProvider.setRawList(l);
            return 0;
        }
        return -1;
    }

    public List<BaseBleProvider.Device> getExtBleDevicesBy(int type) {
        List<BaseBleProvider.Device> l = new ArrayList<>();
        Set<String> macs = new HashSet<>();
        // Devices are deduplicated by MAC across providers, and the first one seen wins.
        // ConcurrentHashMap iteration order is unspecified, so which provider supplies a shared
        // MAC is not fixed.
        for (BaseBleProvider p : bleProviderMap.values()) {
            if (p.deviceList == null) continue;
            for (BaseBleProvider.Device device : p.deviceList) {
                if (device.type != type) continue;
                if (macs.contains(device.mac)) continue;

                l.add(device);
                macs.add(device.mac);
            }
        }
        return l;
    }

    public void onBleCmd(String mac, String cmd) {
        Log.d(TAG, "onBleCmd " + mac + ", " + cmd);

        BTDeviceState d = deviceStateMap.get(mac);
        // For an unknown MAC, only a "connect" command is acted on, by reconnecting the
        // peripheral. Anything else is logged and dropped.
        if (d == null) {
            try {
                String gotCmd = new JSONObject(cmd).getString("cmd");
                if ("connect".equalsIgnoreCase(gotCmd)) {
                    // 需重新连接
                    blePeriphCtrl(true, mac);
                    return;
                }
            } catch (Exception e) {
                Log.d(TAG, "invalid cmd " + cmd, e);
            }

            Log.d(TAG, "onBleCmd invalid device mac " + mac);
            return;
        }

        if (d.protocol != null) d.protocol.onCmd(cmd);
    }

    public void maybeSetMicDebugPath() {
        if (!TextUtils.isEmpty(debugMicDataPath)) {
            boolean r = startRecordMicData(
                    debugMicDataPath,
                    0x3200000);
            Log.d(TAG, "maybeSetMicDebugPath " + debugMicDataPath + ", ret = " + r);
        }
    }

    public boolean isOpened() {
        return initSuccess;
    }

    public int getErrorState() {
        // More than 4 consecutive alive errors takes precedence over having reconnected after
        // alive errors.
        if (seqAliveError > 4) return -1;
        if (aliveErrorReconnectCount > 0) return -2;
        return 0;
    }

    private String deviceType;

    public String getUsbDeviceType() {
        return deviceType;
    }

    public String getSN(UsbDeviceConnection con) {
        String serialNum = null;
        byte[] desc = new byte[255];
        // GET_DESCRIPTOR, string descriptor index 3, language id 0x0409
        int retlen = con.controlTransfer(0x80,
                6,
                0x0300 | 3,
                0x0409,
                desc, 255, 500);
        if (retlen < 0) {
            retlen = con.controlTransfer(0x80,
                    6,
                    0x0300 | 3,
                    0x0409,
                    desc, 255, 3000);
        }
        logd("getSN retlen=" + retlen + "  datalen=" + (desc[0] - 2));
        // desc[0] is bLength, which includes the 2-byte header. As a signed byte, any length over
        // 127 reads as negative and is skipped. Example: a bLength of 26 gives 24 payload bytes,
        // which is 12 UTF-16LE characters.
        if (retlen > 0 && desc[0] > 2) {
            try {
                byte[] mdesc = new byte[desc[0] - 2];
                System.arraycopy(desc, 2, mdesc, 0, desc[0] - 2);
                serialNum = new String(mdesc, "UTF-16LE");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return serialNum;
    }

    public synchronized boolean checkProtoVerReconnect(String newProtoVer) {
        if (nativeInit) {
            String extVer = this.extVer;
            // Reconnects only when a version was previously stored and the new one differs.
            if (extVer != null && !extVer.equals(newProtoVer)) {
                Log.i(TAG, "checkProtoVer mismatch reconnect extVer "
                        + this.extVer + " ver " + newProtoVer);
                // The new version is stored before reconnect() runs.
                this.extVer = newProtoVer;
                reconnect();
            }
        }
        // Always returns true.
        return true;
    }

    // 默认非ble模式
    public int dongleType = 0;

    public synchronized int openSmitDevice(String url, String version) {
        // -100 means the native side is not initialised. Any open session is closed before a new
        // one starts.
        if (!nativeInit) return -100;
        if (initSuccess) {
            closeUsbDevice();
        }
        logd("openSmitDevice url=" + url + ", version=" + version);
        rcStatus = 0;
        boolean ret = initDongleExt(url, version);
        logd("initDongleExt ret = " + ret);
        if (!ret) {
            return -4;
        }
        // extUrl and extVer are stored only after initDongleExt succeeds.
        extUrl = url;
        extVer = version;
        dongleProtoBaseVer = getDongleProtoBaseVer(version);

        // Pending messages from the previous session are dropped before the new ones are queued.
        // initSuccess is set last, so isOpened stays false until the work is queued.
        workHandler.removeCallbacksAndMessages(null);
        workHandler.sendEmptyMessage(1);
        workHandler.sendEmptyMessage(2);
        initSuccess = true;
        maybeSetMicDebugPath();
        logd("open device success.....");
        return 0;
    }

    public synchronized int openBleDongle(String url, String version) {
        if (!nativeInit) return -100;
        if (initSuccess) {
            closeUsbDevice();
        }

        logd("openBleDongle url=" + url + ", version=" + version);
        rcStatus = 0;

        boolean ret = initDongleExt(url, version);
        logd("initDongleExt ret = " + ret);
        if (!ret) {
            return -4;
        }

        extUrl = url;
        extVer = version;
        // Only this path sets dongleType. The other open paths leave it as it is, and this path
        // queues only message 2.
        dongleType = 1;

        workHandler.removeCallbacksAndMessages(null);
        workHandler.sendEmptyMessage(2);
        initSuccess = true;
        maybeSetMicDebugPath();
        logd("open device success.....");
        return 0;
    }

    public synchronized int openUsbDevice(int deviceid, int vid, int pid, int interfaceclass) {
        if (!nativeInit) return -100;
        if (initSuccess) {
            closeUsbDevice();
        }
        logd("openUsbDevice in did=" + deviceid + " vid=" + vid + " pid=" + pid + "interfaceclass=" + interfaceclass);
        mdevice = getUsbDevice(deviceid, vid, pid);
        if (mdevice == null) {
            return -1;
        } else if (!mUsbManager.hasPermission(mdevice)) {
            logd("openUsbDevice did=" + mdevice.getDeviceId() + ", has no permission");
            return -10;
        }

        rcStatus = 0;

        int r = initDevice(interfaceclass);
        // initDevice can clear mdevice on failure, so the session counts as open only when both
        // conditions hold.
        if (r == 0 && mdevice != null) {
            this.interfaceclass = interfaceclass;

            workHandler.removeCallbacksAndMessages(null);
            workHandler.sendEmptyMessage(1);
            workHandler.sendEmptyMessage(2);
            initSuccess = true;
            maybeSetMicDebugPath();
            logd("open device success.  initSuccess " + initSuccess);
        }
        return r;
    }

    public boolean isDvbGwDevice(UsbDevice dev) {
        if (dev != null) {
            for (int ii = 0; ii < dev.getInterfaceCount(); ii++) {
                UsbInterface uinterface = dev.getInterface(ii);
                Log.i(TAG, "InterfaceClass: " + uinterface.getInterfaceClass() + "." + uinterface.getInterfaceSubclass());
                if (uinterface.getInterfaceClass() == 255 && uinterface.getInterfaceSubclass() == 192) {
                    logd("class : " + uinterface.getInterfaceClass() + " subclass: " + uinterface.getInterfaceSubclass() + "  protocol: " + uinterface.getInterfaceProtocol());
                    logd("found dvbgw interface:");
                    return true;
                }
            }
        }
        return false;
    }

    public int openDvbGwDevice(UsbDevice usbdevice) {
        if (usbdevice != null) {
            int epin = -1;
            int epout = -1;
            UsbInterface dvbgwinterface = null;
            logd("interfaceCounts : " + usbdevice.getInterfaceCount());
            for (int ii = 0; ii < usbdevice.getInterfaceCount(); ii++) {
                UsbInterface uinterface = usbdevice.getInterface(ii);
                Log.i(TAG, "InterfaceClass: " + uinterface.getInterfaceClass() + "." + uinterface.getInterfaceSubclass());
                // Matches on subclass 192 alone, whereas isDvbGwDevice also requires class 255.
                if (uinterface.getInterfaceSubclass() == 192) {
                    logd("class : " + uinterface.getInterfaceClass() + " subclass: " + uinterface.getInterfaceSubclass() + "  protocol: " + uinterface.getInterfaceProtocol());
                    logd("found usb interface:" + interfaceclass);
                    dvbgwinterface = uinterface;
                    break;
                }
            }
            if (dvbgwinterface == null) {
                logd("check not dvbgw device");
                return -1;
            }
            // Refuses to open a second connection over an existing one and returns -20.
            if (mConnection != null) {
                Log.e(TAG, "open dvbgw-device but connection already open");
                return -20;
            }

            // mdevice is set before openDevice and cleared again if opening fails.
            mdevice = usbdevice;
            mConnection = mUsbManager.openDevice(usbdevice);
            if (mConnection == null) {
                logd("openDevice error");
                mdevice = null;
                return -2;
            }
            for (int k = 0; k < dvbgwinterface.getEndpointCount(); k++) {
                // If several endpoints share a direction, the last one found wins.
                if (dvbgwinterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_IN) {
                    epin = dvbgwinterface.getEndpoint(k).getAddress();
                } else if (dvbgwinterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_OUT) {
                    epout = dvbgwinterface.getEndpoint(k).getAddress();
                }
            }

            String sn = null;
            // getSerialNumber exists from API 21. When it returns null, the string descriptor is
            // read directly.
            if (Build.VERSION.SDK_INT >= 21) {
                sn = mdevice.getSerialNumber();
                if (sn == null) {
                    sn = getSN(mConnection);
                }
            } else {
                sn = getSN(mConnection);
            }
            if (sn != null) {
                logd("usb sn=" + sn);
                // Relies on the serial ending in a three-character protocol version such as "d01".
                String version = sn.substring(sn.length() - 3);
                dongleProtocolVersion = version;

                dongleProtoBaseVer = getDongleProtoBaseVer(version);

                boolean ret = mConnection.claimInterface(dvbgwinterface, true);
                if (!ret) {
                    logd("claimInterface error");
                    ep0HardReset();
                    closeUsbDevice();
                    return -3;
                }

                // 除非配置keep_mic_inf为true，否则占用mic接口
                if (!"true".equalsIgnoreCase(getConfig("keep_mic_inf"))) {
                    for (int i = 0; i < mdevice.getInterfaceCount(); i++) {
                        UsbInterface uinterface = mdevice.getInterface(i);
                        if (uinterface.getInterfaceClass() == 1) {
                            boolean claim = mConnection.claimInterface(uinterface, true);
                            logd("claimInterface mic ret=" + claim);
                            break;
                        }
                    }
                }

                int fd = mConnection.getFileDescriptor();
                if (fd > 0) {
                    // This interface has no pipe endpoints, so both pipe arguments are -1. The
                    // version is fixed at "u01" rather than taken from the serial's suffix.
                    boolean initdongre = initDongle(fd, epin, epout, -1, -1, "u01");
                    if (initdongre) {
                        // dvbgw...  ignore 255
                        if (!attachedUsbDevice(mdevice.getDeviceId(), mdevice.getVendorId(), mdevice.getProductId(), fd)) {
                            closeUsbDevice();
                            Log.d(TAG, "failed to attache VGateE");
                            return -5;
                        }
                        Log.d(TAG, "openDvbGwDevice Ok.");
                        return 0;
                    }
                }
                logd("failed to initDongle");
                closeUsbDevice();
                return -4;
            }
            Log.e(TAG, "getSN failed!!!");
            closeUsbDevice();
            return -3;
        }
        return -1;
    }

    public synchronized int initDevice(int interfaceclass) {
        int epin = -1;
        int epout = -1;
        int eppipein = -1;
        int eppipeout = -1;
        UsbInterface usbinterface = null;
        if ((mdevice != null) && DongleUtils.isDvbGW(mdevice)) {
            deviceType = DongleUtils.getDeviceType(mdevice);
            logd("initDevice DvbGW");
            return openDvbGwDevice(mdevice);
        } else {
            mConnection = mUsbManager.openDevice(mdevice);
            if (mConnection == null) {
                logd("openDevice error");
                mdevice = null;
                return -2;
            }

            deviceType = DongleUtils.getDeviceType(mdevice);
            logd("usbDeviceType = " + deviceType);
            int tid = android.os.Process.myTid();
            Log.d(TAG, "Deviceinit-thread = " + Thread.currentThread() + ", tid = " + tid + ", priority = "
                    + android.os.Process.getThreadPriority(tid));

            // A negative interfaceclass skips all interface and serial handling and ends in -5.
            if (interfaceclass >= 0) {
                logd("interfaceCounts : " + mdevice.getInterfaceCount());
                for (int ii = 0; ii < mdevice.getInterfaceCount(); ii++) {
                    UsbInterface uinterface = mdevice.getInterface(ii);
                    if (uinterface.getInterfaceClass() == interfaceclass) {
                        logd("class : " + uinterface.getInterfaceClass() + " subclass: " + uinterface.getInterfaceSubclass() + "  protocol: " + uinterface.getInterfaceProtocol());
                        usbinterface = uinterface;
                        logd("found usb interface:" + interfaceclass);
                        break;
                    }
                }
                String sn = null;
                if (Build.VERSION.SDK_INT >= 21) {
                    sn = mdevice.getSerialNumber();
                    if (sn == null) {
                        sn = getSN(mConnection);
                    }
                } else {
                    sn = getSN(mConnection);
                }
                if (sn != null) {
                    logd("usb sn=" + sn);
                    String version = sn.substring(sn.length() - 3);

                    boolean compatible = checkSupport(DEVICETYPE_DONGLE, version);
                    if (compatible) {
                        dongleProtocolVersion = version;
                        dongleProtoBaseVer = getDongleProtoBaseVer(version);

                        // For any version other than d01, a mass-storage interface (class 8) ends
                        // the open early. The interface is claimed, the udev state is set off, and
                        // the connection is closed. Success returns 0 without calling initDongle.
                        if (!"d01".equals(version)) {// 非d01
                            for (int i = 0; i < mdevice.getInterfaceCount(); i++) {
                                UsbInterface uinterface = mdevice.getInterface(i);
                                if (uinterface.getInterfaceClass() == 8) {
                                    boolean claim = mConnection.claimInterface(uinterface, true);
                                    logd("claimInterface massstorage ret=" + claim);
                                    claim = ep0SetUdevState(false);
                                    closeUsbDevice();
                                    return claim ? 0 : -3;
                                }
                            }
                        }

                        int fd = mConnection.getFileDescriptor();
                        if (usbinterface != null) {
                            // Devices that need attaching skip the soft reset here and get it
                            // after initDongle. All other devices are soft-reset before their
                            // endpoints are read.
                            if ((mdevice != null) && DongleUtils.isDeviceNeedAttache(deviceType)) {
                                Log.i(TAG, "need Attach");
                            } else {
                                ep0SoftReset();
                            }

                            for (int k = 0; k < usbinterface.getEndpointCount(); k++) {
                                Log.d(TAG, "endpoint: " + usbinterface.getEndpoint(k).toString());
                                if (usbinterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_IN) {
                                    epin = usbinterface.getEndpoint(k).getAddress();
                                } else if (usbinterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_OUT) {
                                    epout = usbinterface.getEndpoint(k).getAddress();
                                }
                            }
                            // Pipe endpoints come from the first vendor-specific interface (class
                            // 255). If there is none, they stay -1.
                            for (int i = 0; i < mdevice.getInterfaceCount(); i++) {
                                UsbInterface uinterface = mdevice.getInterface(i);
                                if (uinterface.getInterfaceClass() == 255) {
                                    logd("class : " + uinterface.getInterfaceClass() + " subclass: " + uinterface.getInterfaceSubclass() + "  protocol: " + uinterface.getInterfaceProtocol());
                                    logd("found usb pipe interface:255");
                                    for (int k = 0; k < uinterface.getEndpointCount(); k++) {
                                        if (uinterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_IN) {
                                            eppipein = uinterface.getEndpoint(k).getAddress();
                                        } else if (uinterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_OUT) {
                                            eppipeout = uinterface.getEndpoint(k).getAddress();
                                        }
                                    }
                                    break;
                                }
                            }

                            // 除非配置keep_mic_inf为true，否则占用mic接口
                            if (!"true".equalsIgnoreCase(getConfig("keep_mic_inf"))) {
                                for (int i = 0; i < mdevice.getInterfaceCount(); i++) {
                                    UsbInterface uinterface = mdevice.getInterface(i);
                                    if (uinterface.getInterfaceClass() == 1) {
                                        boolean claim = mConnection.claimInterface(uinterface, true);
                                        logd("claimInterface mic ret=" + claim);
                                        break;
                                    }
                                }
                            }

                            // The main interface is claimed after the mic interface. If this claim
                            // fails, the connection is closed and -4 is returned.
                            boolean ret = mConnection.claimInterface(usbinterface, true);
                            if (!ret) {
                                logd("claimInterface error");
                                closeUsbDevice();
                                return -4;
                            }
                            // In the attach path, attaching comes before initDongle, and the soft
                            // reset and mic-off follow it. In the other path, the mic is switched
                            // off before initDongle.
                            if ((mdevice != null) && DongleUtils.isDeviceNeedAttache(deviceType)) {
                                boolean attached = attachedUsbDevice(mdevice.getDeviceId(), mdevice.getVendorId(), mdevice.getProductId(), mConnection.getFileDescriptor());
                                if (!attached) {
                                    closeUsbDevice();
                                    Log.d(TAG, "failed to attache VGateE");
                                    return -2;
                                }
                                boolean initdongre = initDongle(fd, epin, epout, eppipein, eppipeout, version);
                                if (!initdongre) {
                                    logd("failed to initDongle");
                                    closeUsbDevice();
                                    return -4;
                                }
                                ep0SoftReset();
                                setMicEnabled(false);

                            } else {
                                setMicEnabled(false);
                                boolean initdongre = initDongle(fd, epin, epout, eppipein, eppipeout, version);
                                if (!initdongre) {
                                    logd("failed to initDongle");
                                    closeUsbDevice();
                                    return -4;
                                }
                            }
                            reconnectOnProtocolError = true;

                            return 0;
                        } else {
                            // Reached when no interface matched interfaceclass.
                            ep0HardReset();
                            closeUsbDevice();
                            return -3;
                        }
                    }
                    Log.w(TAG, "dongle rom version not supported " + version);
                    closeUsbDevice();
                    return -5;
                }
                Log.e(TAG, "getSN failed!!!");
                closeUsbDevice();
                return -3;
            }
            return -5;
        }
    }

    public int ep0ResetBlePairLimit() {
        int ret = -1;
        UsbDeviceConnection mConnection = this.mConnection;
        // Only sent for base version 48 and above. Otherwise no transfer happens and -1 is
        // returned.
        if (mConnection != null && dongleProtoBaseVer >= 48) {
            ret = mConnection.controlTransfer(
                    0x43,
                    0x11, 0xff08, 0, null, 0, 500);
            logd("ep0ResetBlePairLimit ret=" + ret);
        }
        return ret;
    }

    public void ep0SoftReset() {
        UsbDeviceConnection mConnection = this.mConnection;
        if (mConnection != null) {
            // Version 1 uses class request 0x21 and later versions use vendor request 0x43, both
            // with request 0x11. A base version of 0 sends nothing. In wValue, 0 means soft reset
            // and 1 means hard reset.
            if (dongleProtoBaseVer == 1) {
                int ret = mConnection.controlTransfer(
                        0x21,
                        0x11, 0, 0, null, 0, 500);
                logd("EP0 SoftReset d01 d02 ret=" + ret);
            } else if (dongleProtoBaseVer > 1) {
                int ret = mConnection.controlTransfer(
                        0x43,
                        0x11, 0, 0, null, 0, 500);
                logd("EP0 SoftReset " + dongleProtocolVersion + " ret=" + ret);
            } else {
                logd("EP0 SoftReset do nothing");
            }
        }
    }

    public void ep0HardReset() {
        UsbDeviceConnection mConnection = this.mConnection;
        if (mConnection != null) {
            if (dongleProtoBaseVer == 1) {
                int ret = mConnection.controlTransfer(
                        0x21,
                        0x11, 1, 0, null, 0, 500);
                logd("EP0 HardReset d01 d02 ret=" + ret);
            } else if (dongleProtoBaseVer > 1) {
                int ret = mConnection.controlTransfer(
                        0x43,
                        0x11, 1, 0, null, 0, 500);
                logd("EP0 HardReset " + dongleProtocolVersion + " ret=" + ret);
            } else {
                logd("EP0 HardReset do nothing");
            }
        }
    }

    public void ep0UsbAuthorization() {
        UsbDeviceConnection mConnection = this.mConnection;
        if (mConnection != null) {
            // Unlike the other ep0 helpers, this request is sent regardless of dongleProtoBaseVer.
            int ret = mConnection.controlTransfer(
                    0x43,
                    0x11, 6, 0, null, 0, 500);
            logd("EP0 UsbAuthorization ret = " + ret);
        }
    }

    public void setMicEnabled(boolean enable) {
        UsbDeviceConnection mConnection = this.mConnection;
        if (mConnection != null) {
            if (dongleProtoBaseVer == 1) {
                int ret = mConnection.controlTransfer(
                        0x21,
                        0x11, 2, enable ? 1 : 0, null, 0, 500);
                logd("EP0 setMicEnabled d01 d02 on=" + enable + ", ret=" + ret);
            } else if (dongleProtoBaseVer > 1) {
                // For base versions above 1, the mic flag sits in bit 8 of wValue, so enabling
                // sends 0x102 and disabling sends 0x002. Version 1 uses class request 0x21 instead
                // and carries the flag in wIndex.
                int ret = mConnection.controlTransfer(
                        0x43,
                        0x11, 2 | (enable ? 0x100 : 0), 0, null, 0, 500);
                logd("EP0 setMicEnabled " + dongleProtocolVersion + " ret=" + ret);
            } else {
                logd("EP0 setMicEnabled do nothing");
            }
        }
    }
}
