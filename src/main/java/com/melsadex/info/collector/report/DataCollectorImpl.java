package com.melsadex.info.collector.report;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Turns collected messages into report lines through the operator's config (class "config." +
 * configName, named by the property persist.sys.collector.config) and uploads them. Lines are
 * queued and sent together in one HTTP POST, to the master address of the config's DataResource
 * and else its slave address, once the strategy's period (seconds) has passed; a heartbeat line
 * goes out each period. The service's alarm drives this through checkReport().
 */
public class DataCollectorImpl implements IDataCollector {
    static final String TAG = "[InfoCollector] DataCollectorImpl";

    public static String configName;
    public static IConfig config;
    public static DataCollectorImpl dataCollectorImpl;
    /**
     * Set when power-on was reported before the area code was known: it is reported again when
     * the area code arrives.
     */
    public static volatile boolean sendPowerAgain;
    /**
     * Set by the config once power-on is reported; heartbeats follow it.
     */
    public static volatile boolean sendPowerOnFlag;

    /**
     * Services that set the scene of the heartbeat (live, time-shift, start-over, VOD, app,
     * column).
     */
    static final List<String> HEART_SCENES = Arrays.asList("0101", "0102", "0103", "0104", "0130", "0131");

    DataStrategy strategy;
    DataResource resource;
    private final List<String> queue = new ArrayList<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private String lastServiceType;
    private long lastSendTime;
    private long lastHeartTime;
    private volatile boolean started;

    @Override
    public void init(Context context) {
        dataCollectorImpl = this;
        if (config == null) {
            configName = SystemProperties.get("persist.sys.collector.config", "Config_Common");
            try {
                config = (IConfig) Class.forName("config." + configName).newInstance();
            } catch (Exception e) {
                Log.w(TAG, "no config " + configName, e);
                return;
            }
        }
        config.init(context);
        strategy = config.getDefaultDataStrategy();
        resource = config.getDefaultDataResource();
        lastSendTime = lastHeartTime = System.currentTimeMillis();
    }

    @Override
    public void start() {
        if (config == null) {
            return;
        }
        started = true;
        sendPowerAgain = TextUtils.isEmpty(config.getRegion());
        config.sendPowerOn();
    }

    @Override
    public void stop() {
        started = false;
        flush();
    }

    /**
     * Queues the report of one message; messages of services the strategy does not collect are
     * dropped.
     */
    @Override
    public void processNewMessage(String serviceId, String time, String msg) {
        if (config == null || strategy == null || strategy.enable == 0
                || (strategy.sendArray != null && !strategy.sendArray.contains(serviceId))) {
            Log.d(TAG, "drop " + serviceId);
            return;
        }
        config.setMessageInfo(serviceId, msg);
        if (HEART_SCENES.contains(serviceId)) {
            lastServiceType = serviceId;
        }
        synchronized (queue) {
            queue.add(config.buildFullMessage(serviceId, time, msg));
        }
    }

    /**
     * Adds the heartbeat and sends the queue when a period has passed.
     */
    public void checkReport() {
        if (!started || strategy == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long period = strategy.period * 1000;
        if (sendPowerOnFlag && now - lastHeartTime >= period) {
            lastHeartTime = now;
            String heart = config.createHeartMsg(lastServiceType);
            synchronized (queue) {
                queue.add(config.buildFullMessage("0701", String.valueOf(now), heart));
            }
        }
        if (now - lastSendTime >= period) {
            flush();
        }
    }

    void flush() {
        lastSendTime = System.currentTimeMillis();
        final StringBuilder sb = new StringBuilder();
        synchronized (queue) {
            for (String line : queue) {
                sb.append(line);
            }
            queue.clear();
        }
        if (sb.length() > 0) {
            sendImmediately(sb.toString());
        }
    }

    /**
     * Uploads report text now (on the sender thread), trying each address up to the strategy's
     * resend count.
     */
    public void sendImmediately(final String report) {
        sender.execute(() -> {
            int tries = strategy != null ? Math.max(1, strategy.resendNum) : 1;
            for (int i = 0; i < tries; i++) {
                if (post(resource.HMasterAddress, report) || post(resource.HSlaveAddress, report)) {
                    return;
                }
            }
            Log.w(TAG, "report dropped after " + tries + " tries");
        });
    }

    private boolean post(String address, String report) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(report.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            Log.d(TAG, "post " + address + " = " + code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.w(TAG, "post " + address + " failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
