/*
 * Polls a server endpoint for terminal parameters while the network is up, rebroadcasts changed
 * parameters to the rest of the device, and can move the system clock forward from the server's
 * time. A network-connected event or a call to checkUpdate queues MSG_UPDATE on a main-looper
 * handler. The handler runs getParameters, whose asynchronous response schedules the next
 * MSG_UPDATE, so one request leads to the next. The last response and its period are kept in
 * fields so that an unchanged version is not broadcast again.
 */
package com.melsadex.join.homed.stb.misc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

public class TerminalParamsUpdater {
    static final String TAG = TerminalParamsUpdater.class.getSimpleName();
    /**
     * Created eagerly when the class loads; the private constructor subscribes it to Otto events,
     * so there is exactly one subscriber.
     */
    public static TerminalParamsUpdater sMe = new TerminalParamsUpdater();

    static final int MSG_UPDATE = 1;
    static final String ACTION = "com.melsadex.action.TERMINAL_PARAMS";

    private TerminalParamsUpdater() {
        OttoUtils.registerOnUiThread(this);
    }

    /**
     * Debounces requests: repeated calls within 3 seconds collapse into one message, and nothing
     * is queued while offline.
     */
    public void checkUpdate() {
        if (StbApp.netState.connected) {
            uiHandler.removeMessages(MSG_UPDATE);
            uiHandler.sendEmptyMessageDelayed(MSG_UPDATE, 3000);
        }
    }

    @Subscribe
    public void onOttoNetworkState(OttoNetworkSate e) {
        if (e.connected) {
            checkUpdate();
        }
    }

    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE:
                    getParameters();
                    break;
            }
        }
    };
    private ServiceHelper sHelper = ServiceHelper.createOneHelper();

    private void getParameters() {
        // When the extension option is not "1" the method returns before the request is made, so
        // no follow-up is scheduled and polling stops until the next checkUpdate.
        if (!"1".equals(BusinessConfig.getExtOption("terminal.params"))) {
            Log.d(TAG, "getParameters skip for disabled");
            return;
        }
        Log.d(TAG, "getParameters start");
        sHelper.setSerializerType(ServiceHelper.SerializerType.TEXT);
        sHelper.setRootUrl(HomedConf.HOST_SLAVE + "/homed/terminal/get_parameters");
        sHelper.callServiceAsync(StbApp.sApp, null, String.class, new ServiceHelper.ResponseHandlerT<String>() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        Log.d(TAG, "getParameters result = " + result);
                        JSONObject jobj = new JSONObject(result);
                        int ret = jobj.getInt("ret");
                        if (ret == 0) {
                            // The first response, or a response whose version differs from the
                            // last stored one, replaces root and data; a repeated version skips
                            // the broadcast.
                            if (root == null || !TextUtils.equals(jobj.getString("version"), root.getString("version"))) {
                                root = jobj;
                                data = root.optJSONObject("data");
                                if (data != null) {
                                    // periodofupdate is in seconds and sets the next polling
                                    // interval used below.
                                    update_delay = data.getInt("periodofupdate");
                                    Intent intent = new Intent(ACTION);
                                    intent.putExtra("data", data.toString());
                                    Log.d(TAG, "notify " + intent.toUri(0));
                                    StbApp.sApp.sendBroadcast(intent);
                                }
                            }

                            if (HomedDataManager.isSystemUser()) {
                                long time = jobj.getLong("updatetime") * 1000L;
                                // The server time is in seconds. The clock is set only when the
                                // server is more than 6 hours (21,600,000 ms) ahead of local time;
                                // a local clock that runs ahead is never corrected.
                                if (time - System.currentTimeMillis() > 6 * 60 * 60 * 1000L) {
                                    boolean b = SystemClock.setCurrentTimeMillis(time);
                                    Log.d(TAG, "set system time to " + time + " ret = " + b);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                } else {
                    Log.d(TAG, "getParameters failed " + result);
                }

                // Runs after success, failure or an exception alike, so polling continues. It is
                // skipped when checkUpdate already queued a message. With the default 600 this
                // waits 600,000 ms, and a period of 0 sends the next request at once.
                if (!uiHandler.hasMessages(MSG_UPDATE)) {
                    Log.d(TAG, "schedule update in " + update_delay + " seconds");
                    uiHandler.sendEmptyMessageDelayed(MSG_UPDATE, update_delay * 1000L);
                }
            }
        });
    }

    /**
     * Last accepted response, compared by its "version" field against each new one.
     */
    private JSONObject root;
    private JSONObject data;
    /**
     * Polling period in seconds; 600 until a response supplies periodofupdate.
     */
    private int update_delay = 600;
}
