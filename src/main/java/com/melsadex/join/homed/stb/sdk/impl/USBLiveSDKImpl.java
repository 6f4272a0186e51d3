/*
 * Connects a host app to the live TV stack through SdkInf. init copies the "init" properties into
 * the key-value store, checks the app credentials and waits for an external USB or network device
 * before it reports success to the listener. A Handler on the main looper runs the timed work:
 * token refresh, periodic token checks, the device-wait timeout and batched dongle writes. Otto
 * bus events move initState from 1 to 10, trigger token refreshes and are passed on to the
 * listener. setProp with type "init" has to come before the first init, because verifySdk and
 * updateToken read clientId, appId and appToken from initProps.
 */
package com.melsadex.join.homed.stb.sdk.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.operator.ArtMessageChannel;
import com.melsadex.join.homed.operator.UserUtils;
import com.melsadex.join.homed.operator.channel.CloudChannelDSM;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseThirdPartyBackend;
import com.melsadex.join.homed.stb.otto.OttoCloudInitEvent;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.otto.OttoMsgFromArt;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.otto.OttoVGateDeviceChange;
import com.melsadex.join.homed.stb.sdk.IChannel;
import com.melsadex.join.homed.stb.sdk.IChannelGroup;
import com.melsadex.join.homed.stb.sdk.IPNPlayer;
import com.melsadex.join.homed.stb.sdk.OnAuthorizeResultListener;
import com.melsadex.join.homed.stb.sdk.OnSdkStateListener;
import com.melsadex.join.homed.stb.sdk.SdkInf;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.iot.usb_dongle.DongleUtils;
import com.melsadex.join.mediaplayer.MediaPlayerFactory;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class USBLiveSDKImpl implements SdkInf {
	final static String TAG = USBLiveSDKImpl.class.getSimpleName();
	private OnSdkStateListener stateListener;
	public final static String TYPE_APP = "app";
	public final static String TYPE_DONGLE = "dongle";
	public final static String TYPE_UPGRADE = "upgrade";
	private Object context;
	/**
	 * Set to 1 during the first init, before verification, and to 10 once a device is ready;
	 * authorize refuses every request until it reaches 10.
	 */
	private int initState = 0; // 0: init, 1: waitDevice, 10: ready
	private ServiceHelper sHelper;
	/**
	 * Moves from 0 to 1 only when a request is sent. A server-side error sets -1 only if no token
	 * has ever been obtained, and onNetState retries only from -1.
	 */
	private int tokenState = 0; // 0: init, 1: want update, -1: failed, 2: updated
	/**
	 * Reset on each successful token response and raised on both server and transport failures;
	 * the transport-failure branch uses it to pick the retry delay.
	 */
	private int tokenErrorCount = 0;
	private Token token;
	private long tokeUpdateTime;
	/**
	 * Static and passed to StbApp.init, so setClassLoader has to run before the first init.
	 */
	static ClassLoader sClassLoader;
	static final String PROP_TOKEN = "online_sdk_token";
	/**
	 * Result of verifySdk. Once it is non-zero after the first init, every later init call reports
	 * failure and returns at once.
	 */
	private int sdkRet = 0;
	/**
	 * Filled by setProp with type "init"; init copies each entry into the key-value store under
	 * the "sdk.param." prefix, and the credential lookups read from it.
	 */
	private final Map<String, String> initProps = new HashMap<>();
	/**
	 * Version stamp for batched dongle writes: only the MSG_DONGLE_SAVE message whose arg1 matches
	 * the current value performs a save.
	 */
	private final AtomicInteger dongleSaveVer = new AtomicInteger();
	/**
	 * Writes not yet saved to the dongle, guarded by its own monitor. getProp checks it before the
	 * dongle data so a read sees a value that is still pending.
	 */
	private final HashMap<String, String> pendingSave = new HashMap<>();

	static final int MSG_UPDATE_TOKEN = 1;
	static final int MSG_CHECK_TOKEN = 2;
	static final int MSG_TIMEOUT = 3;
	static final int MSG_DONGLE_SAVE = 4;

	public USBLiveSDKImpl() {
		OttoUtils.registerOnUiThread(this);
		sHelper = ServiceHelper.createOneHelper();
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
	}

	@Override
	public void setClassLoader(ClassLoader cl) {
		sClassLoader = cl;
		Log.d(TAG, "setClassLoader " + cl);
	}

	@Override
	public void init(Object context, OnSdkStateListener listener) {
		stateListener = listener;
		this.context = context;
		sHelper.clearCallbackHandler();
		if (initState == 0 || sdkRet == 0) {
			if (initState != 0) updateToken();
		} else {
			if (stateListener != null) {
				stateListener.onSdkInitResult(-1, "sdk verify failed code = " + sdkRet);
			}
			return;
		}
		if (initState == 0) { // first init
			Context ctx = (Context) context;
			Log.d(TAG, "ctx = " + ctx + ", classLoader = " + ctx.getClassLoader());
			Log.d(TAG, "sClassLoader = " + sClassLoader);
			Log.i(TAG, "init Build flavor=smarttv2ProxyAp_demo, versionCode=20000, versionName=2.0.0-20250829150409");
			StbApp.appMode = 1;
			BusinessConfig.sInitImageLoadPauseDelay = 0;
			// Compared without regard to case; when CLOUD_TYPE was never set, enableCloudApi keeps
			// its earlier value.
			String cloudType = initProps.get("CLOUD_TYPE");
			if (cloudType != null) {
				StbApp.enableCloudApi = "ipanel".equalsIgnoreCase(cloudType);
			}
			Log.i(TAG, "enableCloudApi = " + StbApp.enableCloudApi);
			StbApp.init(ctx, sClassLoader);
			BusinessConfig.sHostOnEmptyStack = 1;
			BusinessConfig.sVgateUseDvbLive = true;
			// initLogin starts a cloud channel fetch only when a region and a device id exist, an
			// external device is present and the data source manager is a CloudChannelDSM. It
			// returns true when no host is known.
			StbApp.sApp.mThirdPartyBackend = new BaseThirdPartyBackend() {
				@Override
				public boolean initLogin() {
					if (!TextUtils.isEmpty(getRegion()) && SysUtils.hasDeviceId()) {
						if (isExtDevice()) {
							if (LiveApp.getInstance().dataSourceManager instanceof CloudChannelDSM) {
								Log.d(TAG, "CloudChannelDSM getAllChannels");
								((CloudChannelDSM) LiveApp.getInstance().dataSourceManager).getAllChannelsClouds(null);
							}
						}
					}
					return TextUtils.isEmpty(HomedDataManager.getHost());
				}
			};
			// Set before verification, so a failed verification leaves initState at 1 together
			// with a non-zero sdkRet.
			initState = 1;

			String path = StbApp.getLibPath("sdklv");
			Log.d(TAG, "sdklv path = " + path);
			KVStore kvStore = KVStore.defaultStore();
			// Keeps only the directory part of the library path, e.g. "/x/lib/libsdklv.so" becomes
			// "/x/lib"; a path without '/' is stored unchanged.
			if (path != null && path.length() > 0) {
				int index = path.lastIndexOf('/');
				if (index != -1) {
					path = path.substring(0, index);
				}
				Log.d(TAG, "set nativeLibpaths to " + path);
				kvStore.setAppKV("nativeLibpaths", path);
			}
			for (Map.Entry<String, String> v : initProps.entrySet()) {
				if (TextUtils.isEmpty(v.getKey())) continue;
				String val = v.getValue();
				String key = "sdk.param." + v.getKey();
				// A null value removes the key, so an init property can clear a value stored by an
				// earlier run; empty keys are skipped.
				if (val == null) {
					kvStore.remove(key);
				} else {
					kvStore.setAppKV(key, val);
				}
			}
			Security.enablePlayToken(1);
			sdkRet = verifySdk();
			if (sdkRet != 0) {
				if (stateListener != null) {
					stateListener.onSdkInitResult(-1, "sdk verify failed code = " + sdkRet);
				}
				return;
			}
			String val = SysUtils.getSysSpProp("usb.proxy.disabled");
			// Writes the default only when the property is absent, so any value set earlier is
			// kept.
			if (val == null) {
				SysUtils.setSysSpProp("usb.proxy.disabled", "true");
			}
			DongleManager.sMe.skipPermissionTopCheck = true;
			DongleManager.sMe.reloadFlag = -1;
			// An external device that is already open means success right away. Otherwise USB is
			// opened and a 15 s timeout is armed; its arg1 is 0, which marks the first stage of
			// the timeout.
			if (isExtDevice()) {
				initState = 10;
				if (stateListener != null) stateListener.onSdkInitResult(0, "init success");
			} else {
				DongleManager.sMe.mayBeOpenUsb(1);
				uiHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 15000);
			}
			// Runs on both paths; updateToken does nothing until a device id and all three
			// credentials exist.
			updateToken();
		} else {
			if (!isExtDevice()) {
				DongleManager.sMe.mayBeOpenUsb();
			} else {
				if (!StbApp.enableCloudApi || SysUtils.hasDeviceId()) {
					if (stateListener != null) {
						stateListener.onSdkInitResult(0, "init success");
						// State 4 reports whether the dongle's user data map has been loaded: 1 if
						// it has, 0 if not.
						boolean success = DongleManager.sMe.protocol.usr2Map != null;
						stateListener.onSDKState(4, success ? 1 : 0,
							success ? "success" : "failed");
					}
				}
			}
		}
	}

	/**
	 * True when the USB dongle is open or the current device type is the network gateway type
	 * "vgate-r".
	 */
	private boolean isExtDevice() {
		return DongleManager.sMe.isDongleOpened() || "vgate-r".equals(DongleManager.sMe.currentDeviceType);
	}

	/**
	 * Returns 0 when the build config disables verification. Otherwise it needs all three
	 * credentials and returns Security.init's code, or -1 when any credential is empty.
	 */
	private int verifySdk() {
		if ("none".equals(BusinessConfig.getBuildConfig("SDK_VERIFY_TOKEN"))) {
			Log.d(TAG, "verifySdk skipped");
			return 0;
		}
		String clientId = initProps.get("clientId");
		String appId = initProps.get("appId");
		String appToken = initProps.get("appToken");
		Log.d(TAG, "verifySdk clientId  = " + clientId + ", appId = " + appId + ", appToken set = " + !TextUtils.isEmpty(appToken) + ", tokenState = " + tokenState);
		if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(
			appToken)) {
			return Security.init(clientId, appId, appToken);
		}
		return -1;
	}

	/**
	 * Asynchronous. The callback stores the token, schedules the next refresh and starts the 30 s
	 * check loop; on failure it records the error. Any pending MSG_UPDATE_TOKEN is cancelled first
	 * so only one refresh is queued.
	 */
	private void updateToken() {
		if (!SysUtils.hasDeviceId()) return;
		String clientId = initProps.get("clientId");
		String appId = initProps.get("appId");
		String appToken = initProps.get("appToken");
		Log.d(TAG, "updateToken clientId  = " + clientId + ", appId = " + appId + ", appToken set = " + !TextUtils.isEmpty(appToken) + ", tokenState = " + tokenState);
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(
			appToken)) {
			return;
		}
		uiHandler.removeMessages(MSG_UPDATE_TOKEN);
		sHelper.setRootUrl(CloudApi.HOST_CLOUD_SECURE + "/s/sdkauth/sdktoken");
		RequestParams params = new RequestParams();
		params.put("client_id", clientId);
		params.put("app_id", appId);
		params.put("app_token", appToken);
		params.put("emb_appid", SysUtils.getSysSpProp("ipanel.app.id"));
		params.put("operator_uuid", CloudApi.getOperatorUUID(1));
		params.put("scope", "public");
		if (tokenState == 0) tokenState = 1;
		sHelper.callServiceAsync(StbApp.sApp, params, TokenResp.class, (success, r) -> {
			if (success) {
				if (r.error_code == 0 && r.result != null) {
					tokenErrorCount = 0;
					String json = HomedDataManager.gson.toJson(r.result);
					Log.d(TAG, "token json received");
					token = HomedDataManager.gson.fromJson(json, Token.class);
					tokeUpdateTime = SystemClock.elapsedRealtime();
					KVStore.defaultStore().setAppKV(PROP_TOKEN, token.sdk_token);
					// Only the first successful response reports init success, and only with an
					// external device; later refreshes find tokenState already at 2.
					if (tokenState != 2 && isExtDevice()) {
						if (stateListener != null) stateListener.onSdkInitResult(0, "init success");
					}
					tokenState = 2;
					uiHandler.removeMessages(MSG_UPDATE_TOKEN);
					// Refreshes 30 s before expiry, with a floor of 30 s. For example, expires_in
					// 7200 gives 7170000 ms, while expires_in 40 gives 10000 ms, which is raised
					// to 30000.
					int delay = (token.expires_in - 30) * 1000;
					delay = Math.max(30000, delay);
					Log.d(TAG, "schedule token update in " + delay + "ms");
					uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_TOKEN, delay);
					uiHandler.removeMessages(MSG_CHECK_TOKEN);
					uiHandler.sendEmptyMessageDelayed(MSG_CHECK_TOKEN, 30000);
				} else {
					Log.d(TAG, "updateToken error " + r.error_code + " " + r.result +
						", tokenState = " + tokenState);
					if (tokenState != 2) {
						tokenState = -1;
					}
					tokenErrorCount++;
				}
			} else {
				Log.d(TAG, "failed to updateToken");
				tokenErrorCount++;
				uiHandler.removeMessages(MSG_UPDATE_TOKEN);
				int tryIn = 30000;
				if (tokenErrorCount < 4) {
					tryIn = 5 * 1000;
				} else if (tokenErrorCount >= 10) {
					tryIn = 600000;
				} else {
					tryIn = 30000;
				}
				Log.d(TAG, "tokenErrorCount = " + tokenErrorCount + ", retry in " + tryIn + "ms");
				uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_TOKEN, tryIn);
			}
		});
	}

	@Subscribe
	public void onCloudInitEvent(OttoCloudInitEvent event) {
		Log.d(TAG, "onCloudInitEvent " + event);
		updateToken();
		// Only the cloud init event of type 1 can complete a pending init, and only with an
		// external device and a device id.
		if (initState == 1 && event.type == 1 && isExtDevice() && SysUtils.hasDeviceId()) {
			notifyInitSuccess();
		}
	}

	@Subscribe
	public void onUsbNetState(ArtMessageChannel.OttoUsbNetState state) {
		if (stateListener != null) {
			stateListener.onUsbNetState(state.state, null);
		}
	}

	/**
	 * Bound to the main looper, so the token, timeout and dongle-save work all runs in order on
	 * one thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE_TOKEN:
					updateToken();
					break;
				case MSG_CHECK_TOKEN:
					String token = KVStore.defaultStore().getAppKV(PROP_TOKEN);
					Log.d(TAG, "check token token = " + (TextUtils.isEmpty(token) ? "empty" : "present"));
					// An empty stored token triggers a refresh and ends this loop; a successful
					// refresh starts it again. A present token just re-arms the check in 30 s.
					if (TextUtils.isEmpty(token)) {
						updateToken();
					} else {
						sendEmptyMessageDelayed(MSG_CHECK_TOKEN, 30000);
					}
					break;
				case MSG_TIMEOUT:
					Log.i(TAG, "on MSG_TIMEOUT currentDeviceType = " + DongleManager.sMe.currentDeviceType);
					if (isExtDevice()) {
						Log.i(TAG, "MSG_TIMEOUT ignored for external deivice");
						return;
					}
					// Two-stage wait: the first timeout (arg1 0) re-posts itself with arg1 1 for
					// another 30 s, so USB permission has 45 s in total before the -4 result.
					if (DongleManager.sMe.isWaitingUsbPermission() || DongleUtils.hasSupportedDongle(StbApp.sApp)) {
						Log.i(TAG, "MSG_TIMEOUT waiting for usb permission arg1 = " + msg.arg1);
						if (msg.arg1 == 0) {
							msg = obtainMessage(MSG_TIMEOUT, 1, 0);
							sendMessageDelayed(msg, 30000);
						} else {
							if (stateListener != null) {
								stateListener.onSdkInitResult(-4, "Request USB permission timeout");
							}
						}
					} else if (stateListener != null) {
						// With no permission wait and no supported dongle, -3 is reported when a
						// device type is known but did not open, and -2 when no device type is
						// known.
						if (!TextUtils.isEmpty(DongleManager.sMe.currentDeviceType)) {
							stateListener.onSdkInitResult(-3,
								DongleManager.sMe.currentDeviceType + " open failed");
						} else {
							stateListener.onSdkInitResult(-2, "No working device detected");
						}
					}
					break;
				case MSG_DONGLE_SAVE:
					// An earlier version means a newer write replaced this message, so it is
					// dropped.
					if (msg.arg1 != dongleSaveVer.get()) {
						Log.i(TAG, "dongleSave skipped wrong version " + msg.arg1);
						return;
					}
					synchronized (pendingSave) {
						Log.d(TAG, "dongleSave " + pendingSave);
						// Saves a copy of the map and clears it only when the save returns true,
						// so entries from a failed save stay for the next batch.
						boolean ret = DongleManager.sMe.protocol.saveUsrData(DongleProtocol.DEVICETYPE_DONGLE, false,
							new HashMap<>(pendingSave),
							(val) -> Log.i(TAG, "dongleSave callback result = " + val));
						Log.d(TAG, "dongleSave ret = " + ret);
						if (ret) {
							pendingSave.clear();
						}
					}
					break;
			}
		}
	};

	/**
	 * Cancels the device timeout so a late -2, -3 or -4 cannot follow the success, runs the
	 * backend login and then marks the SDK ready.
	 */
	private void notifyInitSuccess() {
		Log.d(TAG, "notify init success");
		uiHandler.removeMessages(MSG_TIMEOUT);
		StbApp.sApp.mThirdPartyBackend.initLogin();
		initState = 10;
		if (stateListener != null) {
			stateListener.onSdkInitResult(0, "init success");
		}
	}

	@Subscribe
	public void onNetState(OttoNetworkSate e) {
		// Retries only after a server-side token error; transport failures already retry on their
		// own timer.
		if (e.connected && tokenState == -1) {
			updateToken();
		}
	}

	@Subscribe
	public void onOttoChannelSourceEvent(ChannelDataSource.OttoChannelSourceEvent e) {
		if (stateListener != null) {
			stateListener.onSDKState(1, 0, null);
		}
	}

	@Subscribe
	public void onArtMsg(OttoMsgFromArt e) {
		// Messages with this name only trigger a token refresh when they mention the SDK token;
		// every other message goes to the listener.
		if ("pulse@ipanelcloud".equals(e.name)) {
			if (e.message != null && e.message.contains("tvst.sdk_token")) {
				updateToken();
			}
		} else if (stateListener != null) {
			stateListener.onPlaycubeMsg(e.name, e.message);
		}
	}

	@Subscribe
	public void onVGateDeviceChange(OttoVGateDeviceChange e) {
		// Completes a pending init when the gateway device reports a change with no network state
		// and a device id exists.
		if (e.netState == null && initState == 1 && "vgate-r".equals(e.currentDevice) && SysUtils.hasDeviceId()) {
			Log.d(TAG, "notify " + e.currentDevice + " ready");
			notifyInitSuccess();
		}
	}

	@Subscribe
	public void onDongleInfoLoaded(DongleProtocol.OttoDongleInfoLoaded e) {
		// Acts only on source 0. State 5 "connected" is sent only once the SDK is ready, while
		// state 4 reports whether the user data loaded.
		if (stateListener != null && e.source == 0) {
			if (initState == 10) {
				stateListener.onSDKState(5, 1, "dongle connected");
			}
			boolean success = DongleManager.sMe.protocol.usr2Map != null;
			stateListener.onSDKState(4, success ? 1 : 0,
				success ? "success" : "failed");
		}
	}

	@Subscribe
	public void onDongleConnectState(DongleProtocol.OttoDongleConnectState e) {
		if (stateListener != null) {
			// A disconnect is reported only after init completed and only when the dongle is no
			// longer open.
			if (initState == 10 && !DongleManager.sMe.isDongleOpened()) {
				stateListener.onSDKState(5, -1, "dongle disconnected");
			}
		}
	}

	@Subscribe
	public void onDongleState(OttoDongleState e) {
		// Ignored unless init is waiting for a device. State 1 completes it when the cloud API is
		// off or a device id exists.
		if (initState == 1) {
			Log.d(TAG, "onDongleState state =" + e.state + ", has tv id =" + SysUtils.hasDeviceId() + " tokenState = " + tokenState);
			if (e.state == 1 && (!StbApp.enableCloudApi || SysUtils.hasDeviceId())) {
				notifyInitSuccess();
			}
		}
	}

	@Override
	public String getRegion() {
		return SysUtils.getSysSpProp("user.operator");
	}

	@Override
	public void startRegionSelection(Object context) {
		UserUtils.selectOperator((Context) context);
	}

	@Override
	public void authorize(String channelId, String channelName, long frequency, int serviceId, OnAuthorizeResultListener listener) {
		if (initState < 10) {
			if (listener != null) {
				listener.onAuthorized(-1, -1, null);
			}
			return;
		}
		if (TextUtils.isEmpty(getRegion())) {
			if (listener != null) {
				listener.onAuthorized(-4, -1, null);
			}
			return;
		}
		if (BusinessConfig.sVgateUseDvbLive && !isExtDevice()) {
			if (listener != null) {
				listener.onAuthorized(-2, -1, null);
			}
			return;
		}
		ChannelDataSource cds = LiveApp.getInstance().dataSourceManager.getChannelSource();
		AbsChannel ch = null;
		// The lookup narrows in steps: frequency with service id, then service id with frequency
		// 0, then service id alone, then channel id, then channel name.
		if (serviceId > 0) {
			if (frequency > 0) {
				ch = cds.getChannelByFrequencyServiceId(frequency, serviceId);
				if (ch == null) {
					ch = cds.getChannelByFrequencyServiceId(0, serviceId);
				}
				if (ch == null) {
					ch = cds.getChannelByServiceID(serviceId);
				}
			} else {
				ch = cds.getChannelByServiceID(serviceId);
			}
		}
		if (ch == null && !TextUtils.isEmpty(channelId)) {
			ch = cds.getChannelByID(channelId);
		}
		if (ch == null && !TextUtils.isEmpty(channelName)) {
			ch = cds.getChannelByName(channelName);
		}

		if (ch == null) {
			List<AbsChannel> channelList = cds.getAllChannels();
			Log.i(TAG, "authorize channel not found, region = " + getRegion() + ", total channel = " + (channelList == null ? 0 : channelList.size()));
			if (listener != null) listener.onAuthorized(-3, -1, null);
			return;
		}
		String urlType = initProps.get("liveUrlType");
		Log.d(TAG, "urlType = " + urlType);
		String playUrl = ch.getIPPlayUrl();
		if (TextUtils.isEmpty(playUrl)) {
			Log.i(TAG, "authorize channel has no playUrl " + ch);
			if (listener != null) listener.onAuthorized(-3, -1, null);
			return;
		}
		// The tick is returned to the caller, added to the URL and accepted by getErrorMsg.
		ch.playTick = SystemClock.elapsedRealtime();
		String token = "";
		if (playUrl != null && playUrl.contains("dvb2IP://")) {
			if ("none".equals(BusinessConfig.getBuildConfig("SDK_VERIFY_TOKEN"))) {
				token = "";
			} else {
				token = "&token=" + Security.getPlayToken();
			}
			playUrl = playUrl + "&tick=" + ch.playTick + token + "";
			if (!"1".equals(urlType)) {
				String port = KVStore.defaultStore().getAppKV("liveplay.port", "29163");
				playUrl = "http://127.0.0.1:" + port + "/ts_play?handle=1&fv=" + ch.getOriginFrequency()
					+ "&pn=" + ch.getOriginServiceId() + "&tick=" + ch.playTick + token + "&startiframe=true";
			}
		}
		if (listener != null) {
			listener.onAuthorized(0, ch.playTick, playUrl);
		}
	}

	@Override
	public List<IChannel> getAllChannels() {
		List<AbsChannel> channelList = LiveApp.getInstance().dataSourceManager.getChannelSource()
			.getAllChannels();
		// Copied into a new list so callers cannot change the data source's list; a null list is
		// returned as null.
		return channelList == null ? null : new ArrayList<>(channelList);
	}

	@Override
	public List<IChannelGroup> getChannelGroups() {
		List<AbsChannelGroup> channelGroupList = LiveApp.getInstance().dataSourceManager.getChannelSource()
			.getChannelGroups();
		return channelGroupList == null ? null : new ArrayList<>(channelGroupList);
	}

	@Override
	public List<IChannel> getGroupChannels(String groupId) {
		List<AbsChannel> channelList = LiveApp.getInstance().dataSourceManager.getChannelSource()
			.getChannelByGroup(groupId);
		return channelList == null ? null : new ArrayList<>(channelList);
	}

	@Override
	public String getErrorMsg(long tick) {
		return CloudApi.getVGateErrorMsg(tick);
	}

	@Override
	public int setProp(String type, String key, String value) {
		Log.d(TAG, "setProp type = " + type + ", key=" + key + ", value=" + value);
		if (TYPE_APP.equals(type)) {
			KVStore.defaultStore().setAppKV(key, value);
		} else if ("init".equals(type)) {
			initProps.put(key, value);
		} else if (TYPE_UPGRADE.equals(type)) {
			if (value == null) {
				Upgrade.upgradeProps.remove(key);
			} else {
				Upgrade.upgradeProps.put(key, value);
			}
		} else if (TYPE_DONGLE.equals(type)) {
			if (!DongleManager.sMe.isDongleOpened()) {
				return -1;
			}
			// writes are batched: only the latest version is saved after a short delay
			synchronized (pendingSave) {
				// Three calls within 100 ms get versions 5, 6 and 7. Each call removes the queued
				// message, so only version 7 runs and saves all three keys in one batch.
				int ver = dongleSaveVer.incrementAndGet();
				uiHandler.removeMessages(MSG_DONGLE_SAVE);
				Log.d(TAG, "dongleSaveVer = " + ver);
				pendingSave.put(key, value);
				Message msg = uiHandler.obtainMessage(MSG_DONGLE_SAVE, ver, 0);
				uiHandler.sendMessageDelayed(msg, 100);
			}
		}
		return 0;
	}

	@Override
	public String getProp(String type, String key) {
		if (TYPE_APP.equals(type)) {
			return KVStore.defaultStore().getAppKV(key);
		} else if (TYPE_UPGRADE.equals(type)) {
			return Upgrade.upgradeProps.get(key);
		} else if (TYPE_DONGLE.equals(type) && DongleManager.sMe.isDongleOpened()) {
			// "version" reads rom_version from the first user map; every other key reads the
			// second map after pendingSave.
			if ("version".equals(key)) {
				Map<String, String> usr1 = DongleManager.sMe.protocol.usr1Map;
				if (usr1 == null) {
					Log.i(TAG, "getProp version before dongle info loaded for key " + key);
					return null;
				}
				return usr1.get("rom_version");
			}
			Map<String, String> usr2 = DongleManager.sMe.protocol.usr2Map;
			if (usr2 == null) {
				Log.i(TAG, "getProp before dongle info loaded for key " + key);
				return null;
			}
			String val = pendingSave.get(key);
			if (val == null) val = usr2.get(key);
			Log.d(TAG, "dongle get " + key + ", val = " + val);
			return val;
		}
		return null;
	}

	@Override
	public Object eval(Object ctx, String func) {
		// Falls back to the application context when the caller passes something other than a
		// Context.
		Context context = ctx instanceof Context ? (Context) ctx : StbApp.sApp;
		return LocalIntentUtils.evalFunc(context, Uri.parse(func), ctx);
	}

	@Override
	public IPNPlayer createPlayer() {
		return new IPNPlayerProxy(MediaPlayerFactory.createPlayer());
	}

	@Override
	public Object commonOp(int opCode, Object... params) {
		Log.i(TAG, "commonOp opCode = " + opCode);
		switch (opCode) {
			case 1:
				Upgrade.upgradePartitions((Integer) params[0], (JSONArray) params[1], (SdkInf.Callback) params[2]);
				break;
			case 2:
				DongleHelper.getDonglePairInfo((SdkInf.Callback) params[0]);
				break;
			case 3:
				DongleHelper.setDonglePairInfo((JSONObject) params[0], (SdkInf.Callback) params[1]);
				break;
		}
		return null;
	}

	/**
	 * error_code defaults to -1, so a reply without that field counts as an error.
	 */
	public static class TokenResp {
		public int error_code = -1;
		public Object result;
		public String reply;
	}

	public static class Token {
		public String sdk_token;
		/**
		 * Given in seconds, since updateToken multiplies it by 1000 to get a delay in
		 * milliseconds.
		 */
		public int expires_in;
	}
}
