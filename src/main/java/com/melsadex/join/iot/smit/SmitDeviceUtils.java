/*
 * Wraps one USB dongle and the smitjni native library in a single shared instance. openDevice
 * opens the connection and reads the serial string. It may switch a mass-storage device's state,
 * claims the audio interface and sends vendor control requests. It then hands the file descriptor,
 * vendor, product and device IDs to native init. closeDevice runs native deinit before closing the
 * connection and clears all per-device state. Device info arrives from native code as JSON and
 * stays cached until closeDevice, and upgrade reports are reposted as OttoSmitUpdateState events.
 */
package com.melsadex.join.iot.smit;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.iot.usb_dongle.DongleProtocol;

import dalvik.system.BaseDexClassLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class SmitDeviceUtils {
    private static final String LOG_TAG = "SmitDeviceUtils";
    private static final int SMIT_IOCTL_OP_CA_GET_SMARTCARD_PAIRING_MODE = 0x72;
    private static final int SMIT_IOCTL_OP_CA_SET_SMARTCARD_PAIRING_MODE = 0x73;
    /**
     * Starts true and is cleared only if creating the instance or loading smitjni throws; a failed
     * dgaig load leaves it true.
     */
    private static boolean	initFlag = true;
    /**
     * Set to the app files directory on each getInstance call with a non-null context, then passed
     * to nativeInitSmit. getInstance is the only way to reach the instance, so this is set before
     * any init.
     */
    private static String workdir = null;
    private static SmitDeviceUtils instance = null;
	private String dongleProtocolVersion;
	public long smitHandle = 0;
	public UsbDevice mDevice;
	/**
	 * Volatile so that isConnected, which is not synchronized, sees the latest value written by
	 * openDevice or closeDevice.
	 */
	private volatile UsbDeviceConnection mConnection;
    static {
		try {
            System.loadLibrary("dgaig");
        }catch (Throwable ex) {
            ex.printStackTrace();
        }
        try{
			// The instance is created before smitjni loads, so getInstance returns an object even
			// if that load fails; hasSmitLib tells whether native calls can work.
			instance = new SmitDeviceUtils();
            System.loadLibrary("smitjni");
        }catch (Throwable ex) {
            initFlag = false;
            ex.printStackTrace();
        }
    }
	public static boolean hasSmitLib() {
		return initFlag;
	}
    private native boolean nativeInitSmit(int fd, int vid, int pid, int did, String workdir);
    private native boolean nativeDeinitSmit(int fd, int vid, int pid, int did);
    private native String nativeGetSmitDeviceInfo();
    private native boolean nativeStartSmitUpgrade(String filename);
	private native int nativeSmitIoctl(int cmd, byte[] buf, int len);
    private SmitDeviceUtils() {

    }

    /**
     * Returns null only when context is null.
     */
    public static SmitDeviceUtils getInstance(Context context) {
        if (context == null) {
            return null;
        }
		workdir = context.getFilesDir().toString();
		Log.i(LOG_TAG, "workdir:" + workdir);
        return instance;
    }

    public boolean initSmitDeivce(int fd, int vid, int pid, int did) {
		Log.i(LOG_TAG, "initSmitDeivce fd:" + fd + "vid:" + vid + "pid:" + pid + "did:" + did);
        if (!initFlag) {
			Log.i(LOG_TAG, "loadLibrary fail");
            return false;
		}
        boolean ret = nativeInitSmit(fd, vid, pid, did, workdir);
        return ret;
    }

	public boolean deinitSmitDevice(int fd, int vid, int pid, int did) {
		Log.i(LOG_TAG, "deinitSmitDevice fd:" + fd + "vid:" + vid + "pid:" + pid + "did:" + did);
		if (!initFlag) {
			Log.i(LOG_TAG, "loadLibrary fail");
			return false;
		}
		boolean ret = nativeDeinitSmit(fd, vid, pid, did);
		return ret;
	}
	/**
	 * Filled lazily by getInfo and cleared by closeDevice, so the next device's info is fetched
	 * again.
	 */
	private JSONObject infoJson;
	public String extUrl;
	public String extVer;
	public String getSwVer(){
		return getInfo("software_version");
	}
	public String getStbID(){
		return getInfo("stbid");
	}
	public String getCardID(){ // 这台设备的卡号
		// Prefers chipid and falls back to cardid.
		return getInfo("chipid", "cardid");
	}
	public String getCardID2(){
        return getInfo("cardid");
	}
	/**
	 * Returns the value of the first key whose value is non-empty; optString gives "" for a
	 * missing key, so that key is skipped. For example, keys chipid and cardid with
	 * {"cardid":"123"} give "123". If there is no connection or the parse fails, the cache stays
	 * null and the next call tries again; null is returned when no key matches.
	 */
	public String getInfo(String... keys){
		if (infoJson == null) {
			if (isConnected()) {
				String json = getSmitDeviceInfo();
				if (!TextUtils.isEmpty(json)) {
					try {
						infoJson = new JSONObject(json);
					} catch (JSONException e) {
						Log.w(LOG_TAG, "failed to parse device info "+json);
					}
				}
			}
		}
		if (infoJson != null) {
			for (String key : keys) {
				String val = infoJson.optString(key);
				if (!TextUtils.isEmpty(val))
					return val;
			}
		}
		return null;
	}
	public String getSmitDeviceInfo() {
		Log.i(LOG_TAG, "getIotSmitDeviceInfo");
		if (!initFlag) {
			Log.i(LOG_TAG, "loadLibrary fail");
			return null;
		}
		String buf = nativeGetSmitDeviceInfo();
		Log.i(LOG_TAG, "getIotSmitDeviceInfo:" + buf);
		return buf;
	}

	public boolean startSmitDeviceUpgrade(String filename) {
		Log.i(LOG_TAG, "startSmitDeviceUpgrade");
		if (!initFlag) {
			Log.i(LOG_TAG, "loadLibrary fail");
			return false;
		}
		boolean ret = nativeStartSmitUpgrade(filename);
		return ret;
	}

	public void onSmitUpgradeStatus(int state, int status, long errcode) {
		Log.d(LOG_TAG, "onSmitUpgradeStatus");
		// Reposts the native-supplied phase, status and error code on the UI thread.
		OttoUtils.postOnUiThread(new OttoSmitUpdateState(state, status, errcode));
	}

	public boolean smitSetCaSmartcardPairMode(int pairmode) {
        byte [] buf = {(byte)pairmode};
		// A native result of 0 counts as success; pairmode keeps only its low 8 bits, so 0x101
		// sends 1.
		return nativeSmitIoctl(SMIT_IOCTL_OP_CA_SET_SMARTCARD_PAIRING_MODE, buf, 1) == 0;
	}

	public int smitGetCaSmartcardPairMode() {
		// Returns the raw native result, sending no buffer.
		return nativeSmitIoctl(SMIT_IOCTL_OP_CA_GET_SMARTCARD_PAIRING_MODE, null, 0);
	}

	/**
	 * True if any interface has the HID class; openDevice reads the serial only in that case.
	 */
	private boolean checkHid(UsbDevice device) {
		int icount = device.getInterfaceCount();
		for (int i = 0; i < icount; i++) {
			UsbInterface intf = device.getInterface(i);
			if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
				Log.d(LOG_TAG, "checkHid find hid");
				return true;
			}
		}
		Log.d(LOG_TAG, "checkHid not find hid");
		return false;
	}
	/**
	 * Returns 0 when opened or when the same device is already open; -1 when the library is
	 * missing or the open fails; -10 without permission; -2 when native init fails. Opening a
	 * different device closes the current one first. mDevice is assigned before the permission
	 * check, so after -10 it stays set with no connection.
	 */
	public synchronized int openDevice(UsbManager usbManager, UsbDevice device) {
		if(!initFlag) {
			return -1;
		}
		if (mConnection != null && mDevice != null) {
			if (mDevice.equals(device)) {
				Log.d(LOG_TAG, "device already opened");
				return 0;
			}
		}
		if (mConnection != null) {
			closeDevice();
		}
		mDevice = device;
		if (!usbManager.hasPermission(mDevice)) {
			return -10;
		}
		Log.d(LOG_TAG, "try to open device ");
		mConnection = usbManager.openDevice(device);
		if (mConnection == null) {
			Log.d(LOG_TAG, "failed to open Device " + mDevice);
			return -1;
		}
		String sn = null;
		// Reset on every open so a value from an earlier device does not carry over.
		dongleProtocolVersion = null;

		if (checkHid(device)) {
			sn = getSN(mConnection);
		}
		if (sn != null) {
			Log.d(LOG_TAG, "usb sn=" + sn);
			// Takes the last three characters only if sn is longer than 13 and the part from the
			// first '-' (dash included) is exactly 13 long. For example, "AB-123456789d35" gives
			// "d35"; any other shape defaults to "d33".
			if (sn.length() > 13 && sn.contains("-") && (sn.substring(sn.indexOf('-')).length()==13))
				dongleProtocolVersion = sn.substring(sn.length() - 3);
			else
				dongleProtocolVersion = "d33";
			// Only the first mass-storage interface is handled: it is claimed by force and sent
			// ep0SetUdevState(false). If the device returns 0, the connection is closed and 0 is
			// returned, so isConnected is false after that success code.
			for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
				UsbInterface intf = mDevice.getInterface(i);
				if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
					boolean b = mConnection.claimInterface(intf, true);
					Log.d(LOG_TAG, "claimInterface massstorage ret=" + b);
					b = ep0SetUdevState(false);
					if (b) {
						closeDevice();
						return 0;
					}
					break;
				}
			}
		}

		// 除非配置保留 mic 接口, 否则占用音频接口
		if(!"true".equalsIgnoreCase(DongleProtocol.getConfig("keep_mic_inf"))) {
			Log.d(LOG_TAG, "try to close mic ");
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface intf = device.getInterface(i);
				if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
					boolean b = mConnection.claimInterface(intf, true);
					Log.d(LOG_TAG, "claimInterface mic ret=" + b);
					break;
				}
			}
		}
		// Soft reset and mic disable go out while the connection is open and before native init.
		ep0SoftReset();
		// 默认不开麦克风
		setMicEnabled(false);
		// Native init gets the connection's file descriptor; on failure the device is closed, so
		// no half-open connection remains.
		boolean ret = initSmitDeivce(mConnection.getFileDescriptor(), mDevice.getVendorId(), mDevice.getProductId(), mDevice.getDeviceId());
		if (!ret) {
			Log.d(LOG_TAG, "failed to init smit");
			closeDevice();
			return -2;
		}
		Log.d(LOG_TAG, "openDevice success");
		return 0;
	}
	public synchronized void closeDevice() {
		if (mConnection != null) {
			Log.d(LOG_TAG, "closeDevice " + mDevice);
			if (null != mDevice) {
				// Deinit runs before close, so it gets the file descriptor while the connection is
				// still open.
				deinitSmitDevice(mConnection.getFileDescriptor(), mDevice.getVendorId(), mDevice.getProductId(), mDevice.getDeviceId());
			}
			mConnection.close();
		}
		// These fields are reset even with no connection, so calling closeDevice twice is
		// harmless.
		mConnection = null;
		mDevice = null;
		extUrl = null;
		extVer = null;
		infoJson = null;
		Log.d(LOG_TAG, "closeDevice end");
	}

	public boolean isConnected() {
		return mConnection != null;
	}
	public String getSN(UsbDeviceConnection con) {
		String sn = null;
		byte[] buf = new byte[255];
		// Standard USB GET_DESCRIPTOR request (0x80, 0x06) for string descriptor index 3 in
		// language 0x0409, with a 500 ms timeout.
		int ret = con.controlTransfer(0x80, 0x06, 0x0303, 0x0409, buf, 255, 500);
		
		Log.d(LOG_TAG, "getSN retlen=" + ret + "  datalen=" + (buf[0] - 2));
		// buf[0] is the descriptor's total length, and its first two bytes precede UTF-16LE text;
		// buf[0]=10 gives 8 bytes, which is 4 characters. buf[0] is a signed byte, so a length
		// above 127 reads as negative and yields null.
		if (ret > 0 && buf[0] > 2) {
			try {
				byte[] snbuf = new byte[buf[0] - 2];
				System.arraycopy(buf, 2, snbuf, 0, buf[0] - 2);
				sn = new String(snbuf, "UTF-16LE");
				Log.d(LOG_TAG, "getSN sn=" + sn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sn;
	}
	public void ep0SoftReset() {
		if (mConnection != null) {
			// 0x43 is a host-to-device vendor-type request with request 17 in the reset and mode
			// methods below. wValue picks the operation (0, 1, 2, 4 or 7), and bit 0x100 marks
			// "on", so setMicEnabled(true) sends 0x102. Results here are only logged.
			int ret = mConnection.controlTransfer(0x43, 17, 0, 0, null, 0, 500);
			Log.d(LOG_TAG, "ep0SoftReset d13 ret=" + ret);
		} else
			Log.d(LOG_TAG, "ep0SoftReset do nothing");
	}

	public void ep0HardReset() {
		if (mConnection != null) {
			int ret = mConnection.controlTransfer(0x43, 17, 1, 0, null, 0, 500);
			Log.d(LOG_TAG, "ep0HardReset d13 ret=" + ret);
		} else
			Log.d(LOG_TAG, "ep0HardReset do nothing");
	}

	public void setMicEnabled(boolean b) {
		if (mConnection != null) {
			int ret = mConnection.controlTransfer(0x43, 17, 2 | (b ? 0x100 : 0), 0, null, 0, 500);
			Log.d(LOG_TAG, "setMicEnabled d13 on=" + b + ", ret=" + ret);
		} else
			Log.d(LOG_TAG, "setMicEnabled do nothing");
	}

	public boolean ep0SetUdevState(boolean b) {
		int ret = -1;
		if (mConnection != null) {
			ret = mConnection.controlTransfer(0x43, 17, 4 | (b ? 0x100 : 0), 0, null, 0, 500);
			Log.d(LOG_TAG, "ep0SetUdevState d13 on=" + b + ", ret=" + ret);
		} else
			Log.d(LOG_TAG, "ep0SetUdevState do nothing");
		// True only when the transfer returned 0; with no connection it stays -1 and gives false.
		return ret == 0;
	}

	public void ep0setDeviceMod(int ver) {
		if (mConnection != null) {
			// ver 1 sends 0x107; any other value sends 0x7.
			int ret = mConnection.controlTransfer(0x43, 0x11, (ver == 1 ? (0x1 << 8) : 0) | 0x7, 0, null, 0, 500);
			Log.d(LOG_TAG, "ep0setDeviceMod " + ver + " ret = " + ret);
		}
	}
	public static String findLibrary(String libName){
		// Asks the class loader for the absolute path of the named native library, and gets null
		// if it is not found; the cast assumes the loader is a BaseDexClassLoader.
		return ((BaseDexClassLoader)SmitDeviceUtils.class.getClassLoader()).findLibrary(libName);
	}
}
