package com.melsadex.join.iot.usb_dongle;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import dalvik.system.BaseDexClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class DongleProtocol implements BleDevice.BleDeviceCallback {
	static final String TAG = DongleProtocol.class.getSimpleName();
	public boolean debugMsg = false;
	public static int DEVICETYPE_DONGLE;
    public static int DEVICETYPE_RC;
	public static final int VGATE_VIDS[];

	public static final int VGATE_PIDS[];

	public static final int CCID_VIDS[];

	public static final int CCID_PIDS[];

    public static final int CCID_STATUS[];


	public static int RC_OP_PASSTHROUG;
	public JSONObject dongleUploadData;
	/**
	 * init only(openVGateE) not suit for multi device
	 * */
	private UsbDeviceConnection mVGateEConnection;
	public  UsbDevice mVGateEDevice;
    private UsbDeviceConnection mCCIDConnection;
    public  UsbDevice mCCIDDevice;
    private UsbDeviceConnection mConnection;
    private String deviceType;
    public UsbDevice mdevice;
    public boolean rcTodoFailed = false;
    public int rcStatus = 0;
    public long rcSetSleepTimeout = 0;

	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private Handler workHandler;
	public final UsbManager mUsbManager;

	public String dongleSn;
	public HashMap<String, String> usr1Map;
	public HashMap<String, String> usr2Map;


	/**
	 * Keyed by remote MAC; read and written from both the caller's thread and the work handler's
	 * thread.
	 */
	private final Map<String, BTDeviceState> deviceStateMap = new ConcurrentHashMap<>();

	public boolean setSleepMode(boolean bleconnected, final int second, final AsyncCallback<String> cb){
        // && binds before ||, so recording blocks the request only while BLE is not connected.
        if (!isOpened() || isBusy() || !bleconnected && isRecording()) return false;
        logd("setSleepMode " + "second=" + second);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean result = setSleepMode(3, second);
                logd("rc setSleepMode result = " + result);
                // The deadline is on the elapsedRealtime clock and is set whether or not the call
                // succeeded; 1000L makes the multiply a long, so large second values cannot
                // overflow an int.
                rcSetSleepTimeout = SystemClock.elapsedRealtime() + second * 1000L;
                if (cb != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onResult("" + result);
                        }
                    });
                }

            }
        });
        return true;
    }

	public boolean isIOTRemote(){
        // ConcurrentHashMap rejects null keys, so the lookup is skipped when no remote MAC is
        // known.
        if (lastRcMac != null) {
            BTDeviceState ds = deviceStateMap.get(lastRcMac);
            // a known remote type decides; otherwise fall back to the sspid prefix
            if (ds != null && ds.rcType != -1) {
                return ds.rcType == 1;
            }
        }
        return rcSspid != null && rcSspid.startsWith("ISI");
    }

    public String lastRcMac;
    public String rcSspid;

	public boolean getRCUsr1(final AsyncCallback<HashMap<String, String>> cb) {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				// No open or busy check is made and cb must be non-null; it is called on the work
				// handler's thread.
				String dongleuserdata  = getUserData(DongleProtocol.DEVICETYPE_RC,  "usr1");
				logd("getRCUsr1 dongleuserdata== " + dongleuserdata);
				if(dongleuserdata == null){
					loge("getRCUsr1 get dongle UserData fail");
					cb.onResult(null);
				}else{
					HashMap<String, String> userdatamap = strToMap(dongleuserdata);
					cb.onResult(userdatamap);
				}
			}
		});
		return true;
	}

	public boolean getRCUsr2(final AsyncCallback<HashMap<String, String>> cb) {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				String dongleuserdata  = getUserData(DongleProtocol.DEVICETYPE_RC,  "usr2");
				logd("getRCUsr2 dongleuserdata== " + dongleuserdata);
				if(dongleuserdata == null){
					loge("getRCUsr2 get dongle UserData fail");
					cb.onResult(null);
				}else{
					HashMap<String, String> userdatamap = strToMap(dongleuserdata);
					cb.onResult(userdatamap);
				}
			}
		});
		return true;
	}

	public boolean getRCRel0(final AsyncCallback<HashMap<String, String>> cb) {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				String rel0  = getHardWareInfo(DongleProtocol.DEVICETYPE_RC);
				logd("getRCRel0 rel0== " + rel0);
				if(rel0 == null){
					loge("getRCRel0 get dongle rel0 fail");
					cb.onResult(null);
				}else{
					HashMap<String, String> rel0datamap = strToMap(rel0);
					cb.onResult(rel0datamap);
				}
			}
		});
		return true;
	}

	public boolean getRCB(final AsyncCallback<byte[]> cb){
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				byte[] data = uploadPartition(DEVICETYPE_RC, "b");
				logd("getRCB data== " + byte2HexStr(data));
				cb.onResult(data);
			}
		});
		return true;
	}

    public boolean getRcUploadData(final AsyncCallback<String> cb) {
        if (!isOpened() || isBusy() || rcStatus != 1) return false;
        logd( "getRcUploadData");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                String result = getUploadData(DEVICETYPE_RC);
                logd("rc uploadData = " + result);
                if (!TextUtils.isEmpty(result)) {
                    String json = new String(Base64.decode(result, Base64.DEFAULT));
                    logd(json);
                    try {
                        JSONObject root = new JSONObject(json);
                        String sspid = root.optString("ssp_id");
                        // An empty ssp_id keeps the old rcSspid, and the clock is pushed only once
                        // per new ssp_id, not on every upload.
                        if (!TextUtils.isEmpty(sspid) && !TextUtils.equals(sspid, rcSspid)) {
                            logd("RC sspid: " + sspid);
                            rcSspid = sspid;
                            // rcSspid must already hold the new value here, because isIOTRemote
                            // falls back to its prefix when the remote type is still unknown.
                            if (isIOTRemote()) {
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                String str = df.format(new Date());
                                int timezone = TimeZone.getDefault().getRawOffset();
                                logd("setTime " + str + ", timezone offset = " + timezone);
                                // getRawOffset is in milliseconds and ignores daylight saving;
                                // integer division gives whole hours, e.g. 28,800,000 ms gives 8
                                // and 19,800,000 ms gives 5.
                                setTime(str, timezone / (1000 * 3600));
                            }
                        }
                        BTDeviceState s = getDeviceState(lastRcMac);
                        if (s != null) {
                            s.uploadInfo = root;
                            // rcType -1 means undetermined; the first successful upload fixes it,
                            // and later uploads never change it.
                            if (s.rcType == -1) {
                                s.rcType = isIOTRemote() ? 1 : 0;
                            }
                            if (s.rcType == 1) {
                                updateRcBattVal();
                            }
                        }
                    } catch (JSONException e) {
                        // rcTodoFailed is only ever set here, never cleared; the callback below
                        // still receives the raw result.
                        rcTodoFailed = true;
                    }
                } else {
                    rcTodoFailed = true;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(result);
                    }
                });
            }
        });
		return true;
	}

	public boolean getDongleUploadData(final AsyncCallback<String> cb) {
		Log.i(TAG, "getDongleUploadData is open " + isOpened() + " isBusy " +  isBusy());
		if (!isOpened() || isBusy()) return false;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
                int trial = 0;
                String result;
                // At most three reads (trial 0, 1, 2) with 100 ms between them, about 200 ms of
                // sleep at worst; retries stop as soon as the remote is not connected.
                do {
                    result = getUploadData(DEVICETYPE_DONGLE);
                    logd("dongle uploadData = " + result + ", trial=" + trial);
                    if (!TextUtils.isEmpty(result)) {
                        String json = new String(Base64.decode(result, Base64.DEFAULT));
                        logd(json);
                        try {
                            // On a parse failure dongleUploadData keeps its previous value, but
                            // the loop still stops because the read itself returned data.
                            dongleUploadData = new JSONObject(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    } else if (trial >= 2 || !isRcConnected()) {
                        break;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    trial++;
                } while(true);
                // A final copy is needed so the inner Runnable can capture the loop result.
                final String uploadData = result;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(uploadData);
                    }
                });
			}
		});
		return true;
	}


	public boolean getPartitionData(final int type, final String pname, final AsyncCallback<byte[]> cb) {
		if (!isOpened() || isBusy()) return false;
		logd("getPartitionData type=" + type + ", name=" + pname);
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				byte[] data  = uploadPartition(type, pname);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						cb.onResult(data);
					}
				});
			}
		});
		return true;
	}

	private void logd(String text) {
		Log.d(TAG, text);
		// When debugMsg is set, each log line is also posted to the UI bus as an
		// OttoDongleDebugMsg.
		if (debugMsg) {
			OttoUtils.postOnUiThread(new OttoDongleDebugMsg(text));
		}
	}

	private void loge(String text) {
		Log.d(TAG, text);
		if (debugMsg) {
			OttoUtils.postOnUiThread(new OttoDongleDebugMsg(text));
		}
	}

	public interface AsyncCallback<T> {
		void onResult(T result);
	}
	static public class OttoDongleInfoLoaded {
		public int source;
		public OttoDongleInfoLoaded(int s) { source = s; }
	}
	static public class OttoDongleDebugMsg {
		public String msg;
		public OttoDongleDebugMsg(String m) { msg = m; }
	}

	/**
	 * Parses "key: value" lines as written by saveUserData. Each line splits at its first colon,
	 * so "url: a:b" gives key "url" and value "a:b". Lines with no colon or a leading colon are
	 * dropped, only the value is trimmed, and a repeated key keeps its last value.
	 */
	private HashMap<String, String> strToMap(String str) {
		if (str == null) {
			return null;
		}
		HashMap<String, String> hashMap = new HashMap<String, String>();
		logd("strToMap:" + str);
		String[] strarray = str.split("\n");
		for(String s : strarray){
			int index = s.indexOf(":");
			if(index > 0){
				String key = s.substring(0, index);
				String value = s.substring(index + 1).trim();
				hashMap.put(key, value);
			}
		}
		return hashMap;
	}





	/************************************************************************************
	 *
	 *  protocol api (usr1/usr2)
	 */

	public boolean saveSn(final int deviceType, final String sn,
						  final AsyncCallback<Boolean> cb) {
		if (!isOpened() || isBusy()) return false;
		// The callback runs on the work handler's thread, not on the UI thread.
		workHandler.post(() -> {
			String data  = getUserData(deviceType,  "usr2");
			// An unreadable usr2 is treated as empty so strToMap returns a map and the sn is still
			// written.
			if (data == null) data = "";
			Log.d(TAG, "saveSn data = " + data);
			HashMap<String, String> map = strToMap(data);
			if (deviceType == DEVICETYPE_DONGLE) {
				map.put("sn", sn);
			} else if (deviceType == DEVICETYPE_RC) {
				map.put("sn", sn);
			}
			boolean ret = saveUserData(deviceType, "usr2", map);
			if (ret && deviceType == DEVICETYPE_DONGLE) {
				dongleSn = sn;
				usr2Map = map;
				OttoUtils.postOnUiThread(new OttoDongleInfoLoaded(1));
			}
			Log.d(TAG, "saveSn " + sn + ", deviceType=" + deviceType + ", result = " + ret);
			if (cb != null) {
				cb.onResult(ret);
			}
		});
		return true;
	}

	/**
	 * @param overwrite true if overwrite direct, false will read usr2 data first then merge data
	 **/
	public boolean saveUsrData(final int deviceType, boolean overwrite,
							   final HashMap<String, String> map,
							   final AsyncCallback<Boolean> cb) {
		if (!isOpened() || isBusy() || map == null) return false;
		workHandler.post(() -> {
			HashMap<String, String> usr2map = null;
			// Merge mode: a null value in map deletes that key, any other value adds or replaces
			// it. If usr2 cannot be read, map is written as it stands and replaces the whole
			// partition.
			if (!overwrite) {
				String data  = getUserData(deviceType,  "usr2");
				if (data != null) {
					Log.d(TAG, "saveUsrData data = " + data);
					usr2map = strToMap(data);
					for (String s : map.keySet()) {
						String v = map.get(s);
						if (v == null) {
							usr2map.remove(s);
						} else {
							usr2map.put(s, v);
						}
					}
				}
			}
			if (usr2map == null) usr2map = map;

			boolean ret = saveUserData(deviceType, "usr2", usr2map);
			if (ret && deviceType == DEVICETYPE_DONGLE) {
				usr2Map = usr2map;
				// dongleSn follows whatever the saved map holds and becomes null if it has no "sn"
				// key.
				dongleSn = usr2map.get("sn");
				OttoUtils.postOnUiThread(new OttoDongleInfoLoaded(2));
			}
			Log.d(TAG, "saveUsrData " + usr2map + ", deviceType=" + deviceType + ", result = " + ret);
			if (cb != null) cb.onResult(ret);
		});
		return true;
	}

	public void saveUser1Data(final int deviceType, final HashMap<String, String> usr1Map,
							  final AsyncCallback<Boolean> cb) {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean ret = saveUserData(deviceType, "usr1", usr1Map);
				if(cb != null) {
					cb.onResult(ret);
				}
			}
		});
	}

	/**
	 * HashMap iteration order is unspecified, so the line order in the partition can change
	 * between saves.
	 */
	public boolean saveUserData(int deviceType, String partname, HashMap<String, String> userdata) {
		StringBuilder sb = new StringBuilder();
		for (String key : userdata.keySet()) {
			sb.append(key);
			sb.append(": ");
			sb.append(userdata.get(key));
			sb.append("\n");
		}

		// The write is bracketed by upgrade status 1 and 0. If entering status 1 fails nothing is
		// written, and if leaving it fails false is returned even when the write itself succeeded.
		if(!setUpgradeStatus(deviceType, 1)) {
			return false;
		}

		String usrStr = sb.toString();
		Log.d(TAG, "saveUserData " + usrStr);
		boolean ret = setUserData(deviceType, partname, usrStr);

		if(!setUpgradeStatus(deviceType, 0)) {
			return false;
		}
		return ret;
	}

    public boolean enableKaraokeDevice(boolean pair) {
		return enableKaraoke(pair);
	}

	public UsbDevice findVGateE() {
        for (int i = 0; i < VGATE_PIDS.length; i++) {
            UsbDevice m = getUsbDevice(0, VGATE_VIDS[i], VGATE_PIDS[i]);
            if (m != null) {
                Log.d(TAG, "found VGateE device"
                        + " vid=" + VGATE_VIDS[i]
                        + ", pid=" + VGATE_PIDS[i]);
                return m;
            }
        }
        return null;
    }

    /**
     * Returns 0 when opened or already open on the same device, -10 without USB permission, -1
     * when openDevice fails, and -2 when attaching fails. The device is recorded before the
     * permission check, so it stays set after -10 or -1.
     */
    public synchronized int openVGateE(UsbDevice device) {
        if (mVGateEConnection != null
                && mVGateEDevice != null && mVGateEDevice.equals(device)) {
            Log.d(TAG, "VGateE already opened");
            return 0;
        }
        if (mVGateEConnection != null) closeVGateEDevice();
        mVGateEDevice = device;
        if (!mUsbManager.hasPermission(mVGateEDevice)) {
            return -10;
        }
        Log.d(TAG, "try to open VGateE ");
        mVGateEConnection = mUsbManager.openDevice(mVGateEDevice);
        if(mVGateEConnection == null) {
            Log.d(TAG, "failed to open VGateE " + mVGateEDevice);
            return -1;
        }

        if(!attachedUsbDevice(
                mVGateEDevice.getDeviceId(), mVGateEDevice.getVendorId(), mVGateEDevice.getProductId(),
                mVGateEConnection.getFileDescriptor())) {
            Log.d(TAG, "failed to attache VGateE");
            closeVGateEDevice();
            return -2;
        }
        Log.d(TAG, "openVGateE success");
        return 0;
    }

    public boolean isVGateEConnected() {
        // The conditional binds looser than &&, so this reads (mdevice != null && deviceType is
        // "vgate-e") ? mConnection != null : mVGateEConnection != null.
        return mdevice != null && "vgate-e".equals(deviceType) ? mConnection != null : (mVGateEConnection != null);
    }

    public synchronized void closeVGateEDevice() {
        if (mVGateEConnection != null) {
            Log.d(TAG, "closeVGateEDevice " + mVGateEDevice);
            if (mVGateEDevice != null) {
                // Detach runs before close because it uses the connection's file descriptor, which
                // is no longer valid once the connection is closed.
                detachedUsbDevice(
                        mVGateEDevice.getDeviceId(), mVGateEDevice.getVendorId(), mVGateEDevice.getProductId(),
                        mVGateEConnection.getFileDescriptor());
            }
            mVGateEConnection.close();
            mVGateEConnection = null;
        }
        mVGateEDevice = null;
    }



    /**
     * VIDS, PIDS and STATUS are parallel arrays. An entry whose status is not 0 is already open
     * and is skipped, so the first free match is returned.
     */
    public UsbDevice findCCID() {
        for (int i = 0; i < CCID_PIDS.length; i++) {
            UsbDevice m = getUsbDevice(0, CCID_VIDS[i], CCID_PIDS[i]);
            if (CCID_STATUS[i]  == 0) {
                if (m != null) {
                    Log.d(TAG, "found ccid device"
                            + " vid=" + CCID_VIDS[i]
                            + ", pid=" + CCID_PIDS[i]);
                    return m;
                }
            }
        }
        return null;
    }

    public synchronized int openCCID(UsbDevice device) {
        if (mCCIDConnection != null
                && mCCIDDevice != null && mCCIDDevice.equals(device)) {
            Log.d(TAG, "CCID already opened");
            return 0;
        }
        if (mCCIDConnection != null) closeCCIDDevice();
        mCCIDDevice = device;
        if (!mUsbManager.hasPermission(mCCIDDevice)) {
            return -10;
        }
        Log.d(TAG, "try to open CCID ");
        mCCIDConnection = mUsbManager.openDevice(mCCIDDevice);
        if(mCCIDConnection == null) {
            Log.d(TAG, "failed to open CCID " + mCCIDDevice);
            return -1;
        }

        if(!attachedUsbDevice(
                mCCIDDevice.getDeviceId(), mCCIDDevice.getVendorId(), mCCIDDevice.getProductId(),
                mCCIDConnection.getFileDescriptor())) {
            Log.d(TAG, "failed to attache VGateE");
            closeCCIDDevice();
            return -2;
        }

        for (int i = 0; i < CCID_PIDS.length; i++) {
            if ((CCID_VIDS[i] == mCCIDDevice.getVendorId()) && (CCID_PIDS[i] == mCCIDDevice.getProductId())) {
                Log.d(TAG, "update CCID device status open"
                        + " vid=" + CCID_VIDS[i]
                        + ", pid=" + CCID_PIDS[i]);
                // Only the first entry matching vid and pid is marked; closeCCIDDevice clears that
                // same entry. The static array is shared by every instance.
                CCID_STATUS[i] =1;
                break;
            }
        }

        Log.d(TAG, "openCCID success");
        return 0;
    }

    public boolean isCCIDConnected() {
        return mCCIDConnection != null;
    }

    public synchronized void closeCCIDDevice() {
        if (mCCIDConnection != null) {
            Log.d(TAG, "closeCCIDDevice " + mCCIDDevice);
            if (mCCIDDevice != null) {
                detachedUsbDevice(
                        mCCIDDevice.getDeviceId(), mCCIDDevice.getVendorId(), mCCIDDevice.getProductId(),
                        mCCIDConnection.getFileDescriptor());
                for (int i = 0; i < CCID_PIDS.length; i++) {
                    if ((CCID_VIDS[i] == mCCIDDevice.getVendorId()) && (CCID_PIDS[i] == mCCIDDevice.getProductId())) {
                        Log.d(TAG, "update CCID device status close"
                                + " vid=" + CCID_VIDS[i]
                                + ", pid=" + CCID_PIDS[i]);
                        CCID_STATUS[i] = 0;
                        break;
                    }
                }
            }
            mCCIDConnection.close();
            mCCIDConnection = null;
        }
        mCCIDDevice = null;
    }

	/**
	 * Queues the data for the remote asynchronously.
	 * @return always 0
	 */
	public int rcWriteAudioData(final byte[] data, final int len) {
		// The array is captured by the posted lambda, not copied, so the caller must not change it
		// before the queued write runs.
		workHandler.post(() -> writeSpecData(DEVICETYPE_RC, 0, data, len));
		return 0;
	}

	public boolean rcSetVolume(final int volume_value) {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				byte[] parambytes = new byte[3];
				try {
					parambytes[0] = (byte)0xe2;
					parambytes[1] = (byte)0x02;//set
					// Only the low 8 bits are sent, e.g. 300 goes out as 44.
					parambytes[2] = (byte)volume_value;
					int ret = dongleOperate(DEVICETYPE_RC, RC_OP_PASSTHROUG, parambytes, parambytes.length);
					Log.i(TAG, "RC_OP_PASSTHROUG 0XE2 02 ret= " + ret);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return true;
	}

	/**
	 * Unlike rcSetVolume this runs on the caller's thread. It returns -1 if dongleOperate throws.
	 */
	public int rcGetVolume() {
		int ret=-1;
		byte[] parambytes = new byte[2];
		try {
			parambytes[0] = (byte)0xe2;
			parambytes[1] = (byte)0x12;//get
			ret = dongleOperate(DEVICETYPE_RC, RC_OP_PASSTHROUG, parambytes, parambytes.length);
			Log.i(TAG, "RC_OP_PASSTHROUG 0XE2 12 ret= " + ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static String byte2HexStr(byte[] b) {
		if (b == null) {
			return "len:" + -1;
		}
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF stops sign extension, so (byte)0xFF prints as "ff" instead of
			// "ffffffff". For example {0x0A, 0xFF} gives "0AFF", and null gives "len:-1".
			stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1) {
				hs = hs + "0" + stmp;
			} else {
				hs = hs + stmp;
			}
		}
		return hs.toUpperCase();
	}

	public static String findLibrary(String name) {
		// Throws ClassCastException if this class was not loaded by a BaseDexClassLoader.
		BaseDexClassLoader loader = (BaseDexClassLoader) DongleProtocol.class.getClassLoader();
		return loader.findLibrary(name);
	}


}
