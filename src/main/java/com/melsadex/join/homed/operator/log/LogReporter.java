package com.melsadex.join.homed.operator.log;

import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.IOUtils;

import com.melsadex.join.homed.operator.XHookDelegate;
import com.melsadex.join.homed.operator.usb.DongleUpgradeApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.io.File;

/**
 * The device log settings: the cloud log service (DongleUpgradeApi.apiLogger()) gives, for a
 * release, a config {"log_level": "D", "tag_levels": "Net=W,Ui=D"} that the log hook
 * (XHookDelegate) applies. A level chosen in the maintenance panel ("operator.log.level", an
 * android priority; 0 leaves it to the service) wins over the service's.
 */
public class LogReporter {
    static final String TAG = "LogReporter";
    static final String LEVEL_LETTERS = "VDIWEA";

    /**
     * Letter of the log level in force (V D I W E A), null until a level was applied.
     */
    public static String sLogLevel;

    /**
     * Asks the log service for the config of a release, giving it the release info (the loading
     * info of an update, may be null). Blocks: call it off the UI thread. Returns the config as
     * JSON text, or null when the service has none or cannot be reached.
     */
    public static String syncGetLogConfig(String releaseId, String releaseInfo) {
        try {
            JSONObject req = new JSONObject();
            req.put("action", "get_log_config");
            req.put("tv_id", SysUtils.getDeviceId());
            req.put("app_id", SysUtils.getSysSpProp(DongleUpgradeApi.SP_KEY_APP_ID));
            req.put("release_id", releaseId);
            if (!TextUtils.isEmpty(releaseInfo)) {
                req.put("release_info", releaseInfo);
            }
            String resp = HttpUtils.syncPost(DongleUpgradeApi.apiLogger(), new StringEntity(req.toString(), "UTF-8"),
                    DongleUpgradeApi.CONTENT_TYPE);
            Log.d(TAG, "syncGetLogConfig " + releaseId + " = " + resp);
            if (TextUtils.isEmpty(resp)) {
                return null;
            }
            JSONObject json = new JSONObject(resp);
            JSONObject config = json.optJSONObject("result");
            if (!"ok".equalsIgnoreCase(json.optString("reply")) || config == null) {
                return null;
            }
            return config.toString();
        } catch (Exception e) {
            Log.w(TAG, "syncGetLogConfig failed", e);
            return null;
        }
    }

    /**
     * Fetches the config of the running release in the background, keeps it in logConfig.json
     * of the files folder and applies it.
     */
    public static void updateLogConfig() {
        new Thread("LogReporter") {
            @Override
            public void run() {
                String config = syncGetLogConfig(new DongleUpgradeApi.TVTodoRequest().public_release_id, null);
                if (config != null) {
                    IOUtils.saveText2File(config, new File(StbApp.sApp.getFilesDir(), "logConfig.json").getAbsolutePath(), true);
                }
                apply(config);
            }
        }.start();
    }

    static void apply(String config) {
        String level = null;
        String tagLevels = null;
        if (config != null) {
            try {
                JSONObject json = new JSONObject(config);
                level = json.optString("log_level", null);
                tagLevels = json.optString("tag_levels", null);
            } catch (Exception e) {
                Log.w(TAG, "bad log config " + config, e);
            }
        }
        int local = 0;
        try {
            local = Integer.parseInt(HomedDataManager.getsHomedSettingsSP().getString("operator.log.level", "0"));
        } catch (NumberFormatException e) {
            Log.w(TAG, e);
        }
        if (local >= 2 && local <= 7) {
            level = String.valueOf(LEVEL_LETTERS.charAt(local - 2));
        }
        Log.d(TAG, "apply level = " + level + ", tag levels = " + tagLevels);
        if (!TextUtils.isEmpty(level)) {
            Integer priority = XHookDelegate.getTagValue(level);
            if (priority != null) {
                XHookDelegate.setLogLevel(priority);
            }
            sLogLevel = level;
        }
        if (!TextUtils.isEmpty(tagLevels)) {
            XHookDelegate.setTagLevels(tagLevels);
        }
    }
}
