package com.melsadex.join.homed.operator.usb;

import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.Base64;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CoreDataManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.Holder;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.otto.OttoVGateDeviceChange;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.iot.smit.SmitDeviceUtils;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through sMe and driven by Otto events. Handler message numbers are used as job ids.
 */
public class DongleManager {
	static final String TAG = DongleManager.class.getSimpleName();

	public static DongleManager sMe = new DongleManager();

    /**
     * Every failure message posted in this class uses type 0.
     */
    public static class OttoDongleMessage {
        public int type;
        public String msg;

        public OttoDongleMessage(int type, String msg) {
            this.type = type;
            this.msg = msg;
        }
    }

	// todo type keys: 1 - dongle, 2 - rc
	private final Map<Integer, Integer> runningTodoTypes = new ConcurrentHashMap<>();
    private boolean isInitDevice;
	private long rcUpdateSleepTimeout = 0;
	public OttoDongleState dongleState = new OttoDongleState();
	public DongleProtocol protocol;
	public String currentDeviceType;
	private long lastRequestTime = -1;
	public boolean autoOpen = false;
    public SmitDeviceUtils smitDeviceUtils;

	@Subscribe
	public void onThemeChanged(ThemeManager.OttoMainThemeChanged event) {
		Log.d(TAG, "onThemeChanged source = " + event.source);
		// Retries auth by replaying the info-loaded handler. This only happens for theme source 1
		// while logged out, with the dongle open and a login mode above 0.
		if (event.source == 1 && !StbApp.isLogin() && protocol.isOpened() && BusinessConfig.sLoginDeviceId > 0) {
			Log.d(TAG, "onThemeChanged try to re auth");
			onDongleInfoLoaded(new DongleProtocol.OttoDongleInfoLoaded(3));
		}
	}

	@Subscribe
	public void onNetStateChange(OttoNetworkSate state) {
		if (state.connected && isDongleOpened()) {
            maybeCheckNoCardCaState();
		}

		// 1000: usb network
		if (state.connected && state.type == 1000) {
			// Only one message 4 is kept pending. Each new USB network connect moves it to 15
			// seconds after that connect.
			uiHandler.removeMessages(4);
			Log.d(TAG, "usb net connected, schedule tv todo in 15 seconds");
			uiHandler.sendEmptyMessageDelayed(4, 15000);
		}
	}

	@Subscribe
	public void onDongleInfoLoaded(DongleProtocol.OttoDongleInfoLoaded event) {
		Log.d(TAG, "onDongleInfoLoaded, dongleSn = " + protocol.dongleSn + ", sLoginDeviceId = " + BusinessConfig.sLoginDeviceId + ", " + protocol.getUsbDeviceType());

		// The system property mirrors the SN and is removed when the SN is null.
		if (protocol.dongleSn == null) {
			System.clearProperty("dongle.sn");
		} else {
			System.setProperty("dongle.sn", protocol.dongleSn);
		}

        if (TextUtils.isEmpty(protocol.dongleSn)) {
            Log.w(TAG, "error_no_dongle_sn");
        }

        // A dvbgw-usb dongle without CA info stops here. It skips auth, params, the HID report and
        // the dongle_init action.
        if ("dvbgw-usb".equals(protocol.getUsbDeviceType())) {
            if (protocol.dvbgwCaInfo == null) {
                Log.d(TAG, "onDongleInfoLoaded dvbgwCaInfo is null");
                maybeCheckNoCardCaState();
                return;
            }

            Log.d(TAG, "onDongleInfoLoaded dvbgwCaInfo = " + protocol.dvbgwCaInfo);
            OttoUtils.postOnUiThread(new OttoVGateDeviceChange(currentDeviceType).caState(1));
        }

		// Only login mode 2 tries to restore auth info from the dongle. This happens when none is
		// stored or the stored info no longer matches.
		if (!DongleUpgradeApi.hasAuthInfo() || !verifyDongleAuthSn(protocol.dongleSn)) {
			if (BusinessConfig.sLoginDeviceId == 2) {
				try {
					if (DongleUpgradeApi.sMe.loadDongleAuthData(null, genDongleAuthInfo())) {
						Log.d(TAG, "auth info restored from dongle");
						OttoUtils.postOnUiThread(dongleState);
					}
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}
		}

		if (!TextUtils.isEmpty(protocol.dongleSn)) {
			if (BusinessConfig.sLoginDeviceId == 1) {
				// In mode 1 the dongle SN is the device number. A logged-in session re-logs only
				// when the SN changed and the network is up.
				String oldDeviceNo = HomedDataManager.sDeviceNo;
				HomedDataManager.sDeviceNo = protocol.dongleSn;

				if (!StbApp.isLogin()) {
					Log.d(TAG, "start login connected = " + StbApp.netState.connected);
					if (StbApp.netState.connected) {
						StbApp.sApp.loginSliently();
					} else {
						CoreDataManager.sMe.loadCachedData();
					}
				} else if (!TextUtils.equals(protocol.dongleSn, oldDeviceNo) && StbApp.netState.connected) {
					Log.d(TAG, "relogin on dongle sn changed old = " + oldDeviceNo + ", new = " + protocol.dongleSn);
					StbApp.sApp.reLogin();
				}

            } else if (BusinessConfig.sLoginDeviceId == 2 || BusinessConfig.sLoginDeviceId == 4) {

                if (!StbApp.isLogin()) {
					if (!DongleUpgradeApi.hasAuthInfo()) {
						deviceAuthBySn();
					} else if (verifyDongleAuthSn(protocol.dongleSn)) {
						HomedDataManager.sDeviceNo = DongleUpgradeApi.getLoginID();
						StbApp.sApp.loginSliently();
					} else {
						Log.d(TAG, "dongle changed, clear last oid");
						HomedDataManager.sDeviceNo = null;
						deviceAuthBySn();
					}
                } else if (!verifyDongleAuthSn(protocol.dongleSn)) {
                    Log.d(TAG, "dongle changed, force relogin");
                    HomedDataManager.sDeviceNo = null;
                    StbApp.sApp.logoutSliently();
                    deviceAuthBySn();
                }

			} else if (BusinessConfig.sLoginDeviceId == 0 && ("1".equals(BusinessConfig.getBuildConfig("DEVICE_AUTO_AUTH")))) {
				if (TextUtils.isEmpty(DongleUpgradeApi.getLoginID())) {
					deviceAuthBySn();
				}
			}
		}

		setDongleParams();
		// HID reports are only ever turned on here, when the theme has a "dongle_hid_overlay"
		// button. They are never turned off here.
		boolean enable = (ThemeManager.getButton("dongle_hid_overlay") != null);
		Log.d(TAG, "enable hid report enable = " + enable);
		if (enable) {
			protocol.ep0EnableHidReport(enable);
		}

        maybeCheckNoCardCaState();

		BeanFactory.sMe.evalAction("dongle_init", this);
	}

	/**
	 * Android's JSONObject.put drops the key when the value is null, so missing dongle fields are
	 * absent rather than null. smit_sn is sent only when a SMIT device is connected.
	 */
	public JSONObject genDongleAuthInfo() throws JSONException {
		JSONObject ja = new JSONObject();
		ja.put("idu_bid", protocol.dongleSspid);
		ja.put("idu_mac", protocol.dongleMac);
		ja.put("idu_sn", protocol.dongleSn);

		if (smitDeviceUtils.isConnected()) {
            ja.put("smit_sn", smitDeviceUtils.getStbID());
            ja.put("smit_caid", getSmitCardID());
        } else if (protocol.dvbgwCaInfo != null) {
            ja.put("smit_caid", getSmitCardID());
        }

		return ja;
	}

	public void deviceAuthBySn() {
		if (!SysUtils.hasDeviceId() || TextUtils.isEmpty(protocol.dongleSn)) {
			Log.d(TAG, "deviceAuthBySn skipped tvid or sn not ready");
			OttoUtils.postOnUiThread(new OttoDongleMessage(0, "tvid or sn not ready"));
			return;
		}

        // Fetches upload data and re-enters once. Recursion happens only when the data arrived, so
        // a failed fetch cannot loop.
        if (protocol.dongleUploadData == null) {
            Log.d(TAG, "deviceAuthBySn try to get dongle uploadData");
            protocol.getDongleUploadData(data -> {
                if (protocol.dongleUploadData != null) {
                    deviceAuthBySn();
                } else {
                    OttoUtils.postOnUiThread(new OttoDongleMessage(0, "get dongle uploadData failed"));
                }
            });
            return;
        }

		String rom_release_id = protocol.dongleUploadData.optString("rom_release_id");

		// skip dongles with a known bad rom release
		if ("b95a2a8b119d4c4f8d0b31f32efe3872".equals(rom_release_id)) {
			Log.d(TAG, "deviceAuthBySn skip for bad dongle version: " + rom_release_id);
			OttoUtils.postOnUiThread(new OttoDongleMessage(0, "bad dongle version"));
			return;
		}

		try {
			deviceAuth(genDongleAuthInfo());
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

	private boolean isDongleAuthInfo() {
		SharedPreferences sp = SysUtils.getSysSp(StbApp.sApp);
		String val = sp.getString("ipanel.auth.info", null);
		if (!TextUtils.isEmpty(val)) {
			try {
				JSONObject json = new JSONObject(val);
				if (!TextUtils.isEmpty(json.getString("idu_sn"))) {
					return true;
				}
			} catch (Throwable e) {
			}
		}
		return false;
	}

	/**
	 * Reading the stored auth info has a side effect: when the SN or card ID no longer matches,
	 * the stored auth info is cleared, so a later hasAuthInfo() check sees none. A missing
	 * "idu_sn" makes getString throw, which returns false without clearing.
	 */
	private boolean verifyDongleAuthSn(String dongleSn) {
		SharedPreferences sp = SysUtils.getSysSp(StbApp.sApp);
		String val = sp.getString("ipanel.auth.info", null);
		logd("verifyDongleAuthSn, auth info=" + val);
		if (!TextUtils.isEmpty(val)) {
			try {
				JSONObject json = new JSONObject(val);
				boolean snChange = !TextUtils.equals(json.getString("idu_sn"), dongleSn);
				boolean caChange = false;
				if (smitDeviceUtils.isConnected() || protocol.dvbgwCaInfo != null) {
                    String caId = getSmitCardID();
                    String smitCaid = json.optString("smit_caid");

					logd("current caId = " + caId + ", smitCaid = " + smitCaid);
					// With no stored card ID, any non-empty current card ID counts as a change.
					// Stored "" and current "" means no change; otherwise both must be equal.
					if (TextUtils.isEmpty(smitCaid)) {
						caChange = !TextUtils.isEmpty(caId);
					} else {
						caChange = !TextUtils.equals(smitCaid, caId);
					}
				}

				if (!snChange && !caChange) {
					return true;
				}

				Log.d(TAG, "dongle sn or caid changed, clear auth info, caChange = " + caChange);
				DongleUpgradeApi.sMe.clearAuthInfo();
			} catch (JSONException e) {
				Log.w(TAG, e);
			}
		}
		return false;
	}

    public String getSmitCardID() {
        // A dvbgw-usb device reads the card ID from the app key-value store. Every other device
        // asks the SMIT device.
        if ("dvbgw-usb".equals(protocol.getUsbDeviceType())) {
            return KVStore.defaultStore().getAppKV("vgate.ca.smartcardid");
        } else {
            return smitDeviceUtils.getCardID();
        }
    }

	public void deviceAuth(JSONObject deviceInfo) {
		if (!StbApp.enableCloudApi) {
			Log.i(TAG, "deviceAuth skip for not enableCloudApi");
			OttoUtils.postOnUiThread(new OttoDongleMessage(0, "not enableCloudApi"));
			return;
		}

		// Store builds wait for a user operator. onUserOperatorSet triggers the retry.
		if (DongleUpgradeApi.isStoreVersion() && !DongleUpgradeApi.hasUserOperator()) {
			Log.i(TAG, "storeVersion deviceAuth skip for not hasUserOperator");
			return;
		}

		DongleUpgradeApi.sMe.deviceAuth(new Runnable() {
			@Override
			public void run() {
				HomedDataManager.sDeviceNo = DongleUpgradeApi.getLoginID();
				Log.i(TAG, "deviceAuth complete deviceNo = " + HomedDataManager.sDeviceNo
						+ ", isLogin=" + StbApp.isLogin() + ", sLoginDeviceId = " + BusinessConfig.sLoginDeviceId);

				// Mode 0 with no login ID ends here without a logout or reload.
				if (BusinessConfig.sLoginDeviceId == 0 && TextUtils.isEmpty(HomedDataManager.sDeviceNo)) {
					Log.i(TAG, "deviceAuth complete, no valid deviceId");
					return;
				}

				boolean hasAuthTheme = !TextUtils.isEmpty(SysUtils.getSysSpProp("ipanel.auth.theme_url"));

				Log.i(TAG, "deviceAuth hasAuthTheme = " + hasAuthTheme);

				// Logout comes before reloadSettings. Theme data is cleared only when an auth
				// theme URL is set, and the same flag selects 1 for the reload.
				if (StbApp.isLogin()) {
					Log.i(TAG, "deviceAuth logout");
					StbApp.sApp.logoutImmediately();
					if (hasAuthTheme) {
						Log.i(TAG, "deviceAuth clear themeData");
						ThemeManager.clearThemeData();
					}
				}
				StbApp.sApp.reloadSettings(hasAuthTheme ? 1 : 0);
				OttoUtils.postOnUiThread(dongleState);
                // Message 13 runs 5 seconds after a successful auth. The pending one is dropped
                // first.
                if (!TextUtils.isEmpty(HomedDataManager.sDeviceNo)) {
			        uiHandler.removeMessages(13);
                    uiHandler.sendEmptyMessageDelayed(13, 5000);
                }
			}
		}, deviceInfo);

	}

    @Subscribe
    public void onUserOperatorSet(DongleUpgradeApi.OttoOperatorSetComplete event) {
		Log.i(TAG, "onUserOperatorSet");
		maybeRetryDeviceAuth();
    }

	@Subscribe
	public void onDongleConnectState(DongleProtocol.OttoDongleConnectState state) {
		logd("onDongleConnectState isOpened = " + protocol.isOpened());

		if (!protocol.isOpened()) {
			// On disconnect, every pending dongle job is cancelled so none runs against a closed
			// device. The request time is also reset.
			lastRequestTime = -1;
			uiHandler.removeMessages(3);
			uiHandler.removeMessages(2);
			uiHandler.removeMessages(1);
			uiHandler.removeMessages(10);
            uiHandler.removeMessages(6);
			uiHandler.removeMessages(13);

			// Message 6 is queued for 5 seconds later, and only when autoOpen is set.
			if (autoOpen) {
				uiHandler.sendEmptyMessageDelayed(6, 5000);
			}

			updateDongleState(false);

			if (BusinessConfig.sLoginDeviceId == 1 || BusinessConfig.sLoginDeviceId == 2 || BusinessConfig.sLoginDeviceId == 3 || BusinessConfig.sLoginDeviceId == 4) {
				Log.d(TAG, "dongle disconnect, schedule logout in 120 seconds");
				// Removing first means repeated disconnects restart the 120 second countdown
				// instead of stacking logouts.
				uiHandler.removeMessages(9);
				uiHandler.sendEmptyMessageDelayed(9, 120000L);
			}
		} else {
			updateDongleState(false);
		}
	}

	@Subscribe
	public void onNewRcOnline(DongleProtocol.OttoDongleNewRcOnline event) {
		Log.d(TAG, "onNewRcOnline: " + event.mac);
		checkRcTodoList(0);
	}

	@Subscribe
	public void onNewRcPaired(DongleProtocol.OttoDongleNewRcPaired event) {
		Messager.show(StringConfig.getExtString("dongle.rc_paired_hint", "蓝牙遥控器配对成功"), 5000);
	}

	public void checkRcTodoList(final int retryCount) {
		if (!StbApp.enableCloudApi) {
			return;
		}

		if (isInitDevice) {
			Log.d(TAG, "checkRcTodoList skip before storage permission");
			return;
		}

		// No RC check runs while RCUpdateFragment.list is set.
		if (RCUpdateFragment.list != null) {
			Log.d(TAG, "checkRcTodoList skip before update finish");
			return;
		}

		Integer todoState = runningTodoTypes.get(2);
		if (todoState != null) {
			Log.d(TAG, "checkRcTodoList skip for todoState = " + todoState);
			return;
		}

		uiHandler.removeMessages(3);

		// When the RC sleep setting is not valid for 30, it first asks for 60. On success it
		// re-enters with the same retry count.
		if (!protocol.isRcSleepValid(30)) {
			boolean result = protocol.setSleepMode(60, new DongleProtocol.AsyncCallback<String>() {
				@Override
				public void onResult(String result) {
					// The timeout set here is compared later with protocol.rcSetSleepTimeout.
					// Sleep is reset to 5 only if no one has changed the setting since.
					rcUpdateSleepTimeout = protocol.rcSetSleepTimeout;
					logd("setSleepMode result = " + result + ", timeout = " + rcUpdateSleepTimeout);

					if ("true".equals(result)) {
						checkRcTodoList(retryCount);
					} else {
						if (retryCount < 3 && protocol.rcStatus == 1) {
							// Queues message 3 with retryCount + 1 in arg1, one second apart. With
							// the limit of 3 this gives at most four attempts.
							Message m = uiHandler.obtainMessage(3, retryCount + 1, 0);
							uiHandler.sendMessageDelayed(m, 1000);
						} else {
							Log.d(TAG, "checkRcTodoList failed");
							if (protocol.isRcConnected()) {
								protocol.rcTodoFailed = true;
							} else {
								protocol.lastRcMac = null;
							}
						}
					}
				}
			});
			logd("checkRcTodoList setSleepMode result = " + result + ", retryCount = " + retryCount);

			if (!result) {
				if (retryCount < 3 && protocol.rcStatus == 1) {
					Message m = uiHandler.obtainMessage(3, retryCount + 1, 0);
					uiHandler.sendMessageDelayed(m, 1000);
				} else {
					Log.d(TAG, "checkRcTodoList failed");
					if (protocol.isRcConnected()) {
						protocol.rcTodoFailed = true;
					} else {
						protocol.lastRcMac = null;
					}
				}
			}
		} else {
			if (protocol.rcStatus == 1) {
				synchronized (runningTodoTypes) {
					runningTodoTypes.put(2, 1);
				}
				boolean result = protocol.getRcUploadData(new DongleProtocol.AsyncCallback<String>() {
					@Override
					public void onResult(String result) {
						logd("check rc upgrade for " + result);
						if (!protocol.isRcConnected()) {
							logd("ignore disconnected rc upload data");
							protocol.lastRcMac = null;
							synchronized (runningTodoTypes) {
								runningTodoTypes.remove(2);
							}
							return;
						}
						if (!TextUtils.isEmpty(result)) {
							updateDongleState(false);
							DongleUpgradeApi.sMe.checkRcUpgrade(result, getTodoWorker(2));
							protocol.rcTodoFailed = false;
						} else {
							Log.d(TAG, "invalid upload data, reset RC sleep to 5 seconds");
							// 重置休眠事件
							protocol.setSleepMode(5, null);
							synchronized (runningTodoTypes) {
								runningTodoTypes.remove(2);
							}
							// 遥控器连接时，需要重试
							if (retryCount < 120 /* 两分钟 */ && protocol.rcStatus == 1) {
								Message m = uiHandler.obtainMessage(3, retryCount + 1, 0);
								uiHandler.sendMessageDelayed(m, 1000);
							}
						}
					}
				});
				logd("checkRcTodoList result = " + result + ", retryCount=" + retryCount + ", rc status=" + protocol.rcStatus);
				if (!result) {
					synchronized (runningTodoTypes) {
						runningTodoTypes.remove(2);
					}
					if (retryCount < 3 && protocol.rcStatus == 1) {
						Message m = uiHandler.obtainMessage(3, retryCount + 1, 0);
						uiHandler.sendMessageDelayed(m, 1000);
					} else {
						if (protocol.rcStatus == 0) {
							protocol.lastRcMac = null;
						} else {
							protocol.rcTodoFailed = true;

							Log.d(TAG, "check if reset required rcUpdateSleepTimeout " + rcUpdateSleepTimeout + ", protocolTimeout = " + protocol.rcSetSleepTimeout);
							// 若非录像中，且 reset required 事务， 重置休眠事件
							if (!protocol.isRecording() && protocol.rcSetSleepTimeout == rcUpdateSleepTimeout) {
								Log.d(TAG, "reset RC sleep to 5 seconds");
								protocol.setSleepMode(5, null);
							}
						}
					}
				}
			} else {
				Log.d(TAG, "rc not connected, retryCount = " + retryCount);
			}
		}
	}

	public void checkDongleTodoList() {
		if (!StbApp.enableCloudApi) {
			return;
		}

		if (isInitDevice) {
			Log.d(TAG, "checkDongleTodoList skip before storage permission");
			return;
		}

		Integer todoState = runningTodoTypes.get(1);
		if (todoState != null) {
			Log.d(TAG, "checkDongleTodoList skip before last todo finished + todoState = " + todoState);
			return;
		}
		synchronized (runningTodoTypes) {
			runningTodoTypes.put(1, 1);
		}
		uiHandler.removeMessages(2);

		boolean result = protocol.getDongleUploadData(new DongleProtocol.AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				logd("check upgrade for " + result);
				DongleUpgradeApi.sMe.checkUpgrade(result, getTodoWorker(1));
			}
		});

		if (!result) {
			synchronized (runningTodoTypes) {
				runningTodoTypes.remove(1);
			}
		}
		logd("checkDongleTodoList result = " + result);

		// Keeps retrying every 3 seconds only while the dongle stays open.
		if (!result && protocol.isOpened()) {
			uiHandler.sendEmptyMessageDelayed(2, 3000);
		}
	}

	public JSONObject syncGetDongleUploadData() throws Exception {
		final Holder<JSONObject> result = new Holder<>();
		boolean hasResult = sMe.protocol.getDongleUploadData(data -> {
			if (data != null) {
				String uploadDataStr = new String(Base64.decodeBase64(data));
				try {
					JSONObject json = new JSONObject(uploadDataStr);
					result.data = json;
				} catch (Exception e) {
				}
			}

			synchronized (result) {
				result.notifyAll();
			}
		});
		if (hasResult) {
			synchronized (result) {
				// The wait is capped at 3 seconds. Null is returned on timeout, on unparsable
				// data, or when the request was not accepted, in which case there is no wait.
				result.wait(3000);
			}
		}
		return result.data;
	}

}
