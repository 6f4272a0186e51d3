/*
 * Implements a developer settings screen that shows diagnostic reports and stores a few debug
 * switches. Preferences from four XML resources share the "homed_settings" SharedPreferences.
 * onPreferenceTreeClick routes each click by key to a handler; most handlers build text on a
 * background thread and pass it to showResult, which posts an AlertDialog on the UI thread unless
 * the activity has stopped. While the screen is resumed, preference changes set the changed flag,
 * and onPause reloads the app settings once. Three boolean keys are also mirrored into KVStore and
 * the settings.prop file, and keys starting with "platform" or "operator" are handed to the
 * platform and operator handlers on StbApp.sApp.
 */
package com.melsadex.join.homed.stb.settings;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.melsadex.android.net.http.AsyncHttpClient;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.CrashMonitor;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.IOUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.PermissionManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.devices.DeviceStateUtils;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Homed 开发人员设置页面
 * 比如说开启或关闭调试跟踪，实时查看开发、测试中需要的参数
 */
public class HomedSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Log tag shared by every log call in the activity, including the ones made from worker
     * threads.
     */
    static final String TAG = HomedSettingsActivity.class.getSimpleName();
    /**
     * Name of a properties file under getFilesDir(); it is read once in onCreate and fully
     * rewritten whenever one of the mirrored boolean keys changes.
     */
    final String PROP_FILE = "settings.prop";
    /**
     * Both fields are set in onCreate, which always runs before onResume registers the change
     * listener that writes to them.
     */
    File propFile;
    Properties settings;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start the screen from a non-Activity context such as the
     * application context.
     */
    public static void start(Context ctx) {
        Intent it = new Intent(ctx, HomedSettingsActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(it);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        // Kept ahead of super.onCreate and of the preference inflation below, so it applies before
        // the base class builds anything.
        StbApp.fakeScreenSWDP(this, 1280);
        super.onCreate(savedInstanceState);

        // 此处应该设定一下 SharedPreferences file name，使用homed作为 SharedPreferences，便于获取
        getPreferenceManager().setSharedPreferencesName("homed_settings");
        //调用getSharedPreferences获取xml对应的SharedPreferences，
        //可以通过setMode来设置存取的mode
        getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
        //添加了xml选项布局
        StbApp.sApp.mOpApp.commonOp(42, this);
        // The four resources are appended to one screen in this order, which sets their on-screen
        // order; their keys all go to homed_settings because the file name was set before
        // inflation.
        addPreferencesFromResource(R.xml.platform_options);
        addPreferencesFromResource(R.xml.op_options);
        addPreferencesFromResource(R.xml.op_options2);
        addPreferencesFromResource(R.xml.preferences);

        // If the file is missing, settings starts empty and the first store creates it; a read
        // error is only logged, so the screen still opens.
        propFile = new File(getFilesDir(), PROP_FILE);
        settings = new Properties();
        if (propFile.exists()) {
            Reader reader = null;
            try {
                reader = new BufferedReader(new FileReader(propFile));
                settings.load(reader);
            } catch (Exception ex) {
                Log.w(TAG, ex);
            } finally {
                // Runs in finally so the reader is released whether load succeeded or threw.
                IOUtils.closeSilently(reader);
            }
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Logs every generic motion event (such as joystick or mouse input) and then dispatches it
        // normally, so the return value is the base class's.
        Log.d(TAG, "dispatchGenericMotionEvent " + event);
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Logs whether destruction comes from a configuration change or a real exit.
        Log.d(TAG, "onDestroy isChangingConfigurations=" + isChangingConfigurations());
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        return super.onPreferenceStartFragment(caller, pref);
    }

    /**
     * A return of true marks the click as handled and skips default handling; the intent-run key,
     * the host and theme-URL keys when a clipboard exists, and platform or operator keys their
     * handler declines all reach super instead.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {
        Log.d(TAG, "onPreferenceTreeClick " + preference);
        String key = preference.getKey();
        if ("homed.info".equals(key)) {
            // createInfo runs synchronously here on the UI thread, unlike the network-bound
            // reports.
            new AlertDialog.Builder(this).setMessage(createInfo()).show();
            return true;
        } else if ("homed.live_info".equals(key)) {
            genLiveChannels();
            return true;
        } else if ("homed.theme".equals(key)) {
            // The theme file is read off the UI thread, and the text is split on newlines so each
            // line becomes one row in the list variant of showResult.
            new Thread() {
                public void run() {
                    showResult(loadTheme().split("\n"));
                }
            }.start();
            return true;
        } else if ("homed.storage_permission".equals(key)) {
            checkStoragePermission();
            return true;
        } else if ("homed.net_check".equals(key)) {
            checkNetworkStates();
            return true;
        } else if ("homed.portal".equals(key)) {
            checkPortalInfo();
            return true;
        } else if ("homed.key_test".equals(key)) {
            showKeyTest();
            return true;
        } else if ("homed.report".equals(key)) {
            StbApp.bugReport();
            return true;
        } else if ("homed.restart".equals(key)) {
            restartApp();
            return true;
        } else if ("homed.clear_data".equals(key)) {
            // clearAppData runs only when the user picks the first button, which makes the
            // callback receive true.
            DialogUtils.ask(this, "确定要清除所有数据, 将会回到应用初始安装状态？", "是", "否", ok -> {
                if (ok) {
                    clearAppData();
                }
            });
            return true;
        } else if ("homed.vgate".equals(key)) {
            showVgateInfo();
            return true;
        } else if ("homed.cacheinfo".equals(key)) {
            showCacheInfo();
            return true;
        } else if ("homed.intent.run".equals(key)) {
            // Reads a URI string stored under homed.intent.value; a missing or empty value does
            // nothing, and a parse or launch failure is shown as a dialog, after which control
            // still reaches super.
            String theValue = preferenceScreen.getSharedPreferences().getString("homed.intent.value", null);
            if (!TextUtils.isEmpty(theValue)) {
                try {
                    LocalIntentUtils.runIntentUri(this, Uri.parse(theValue), this);
                } catch (Exception ex) {
                    showResult(ex.getLocalizedMessage());
                }
            }
        } else if ("homed.host".equals(key) || "homed.themeurl".equals(key)) {
            // For these two keys only the clipboard service's presence is checked: if it is absent
            // the click is consumed, otherwise handling falls through to super.
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                Log.d(TAG, "System error, no clipboard manager");
                return true; // No way to continue.
            }
        } else if (key.startsWith("platform")) {
            if (StbApp.sApp.mPlatformApp.onPreferenceTreeClick(preferenceScreen, preference)) {
                return true;
            }
        } else if (key.startsWith("operator")) {
            if (StbApp.sApp.mOpApp.onPreferenceTreeClick(preferenceScreen, preference)) {
                return true;
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * If the permission is missing it is requested with request code 0 and no message is shown;
     * only an already-granted state produces a confirmation dialog.
     */
    private void checkStoragePermission() {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (PermissionManager.sMe.checkPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            PermissionManager.sMe.requestPermission(0, permission);
            Log.i(TAG, "checkStoragePermission request storage permission");
        } else {
            showResult("应用已获得外置存储访问权限");
        }
    }

    /**
     * Builds one block per channel: its toString, then an indented line with frequency, service id
     * and the delivery and UDP live URLs, with a blank line between channels.
     */
    private void genLiveChannels() {
        new Thread() {
            public void run() {
                StringBuilder sb = new StringBuilder();
                try {
                    List<AbsChannel> chanList = LiveApp.getInstance().dataSourceManager.getChannelSource().getAllChannels();
                    for (AbsChannel ch : chanList) {
                        sb.append(ch.toString());
                        sb.append("\n  ");
                        sb.append("freq=").append(ch.getOriginFrequency());
                        sb.append(", serviceId=").append(ch.getOriginServiceId());
                        sb.append(", delivery=").append(ch.getLiveUrlBy("delivery"));
                        sb.append(", udp=").append(ch.getLiveUrlBy("udp"));
                        sb.append("\n\n");
                    }
                } catch (Exception ex) {
                    // A failure partway keeps the text built so far, so the dialog can show a
                    // partial list.
                    Log.w(TAG, ex);
                }
                // Covers both an empty channel list and a failure before the first channel was
                // appended.
                if (sb.length() == 0) {
                    sb.append("频道列表为空");
                }
                showResult(sb.toString());
            }
        }.start();
    }

    private void showVgateInfo() {
        new Thread() {
            public void run() {
                try {
                    // The raw response body is shown as is; any network error is shown as its
                    // message instead.
                    String res = HttpUtils.syncGet("http://vgate.lan:6767/config");
                    showResult(res);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showResult(ex.getLocalizedMessage());
                }
            }
        }.start();
    }

    /**
     * Listing and sizing the cache folders is file I/O, so it runs on a worker thread; any
     * exception becomes the dialog text.
     */
    private void showCacheInfo() {
        new Thread() {
            public void run() {
                try {
                    loadCacheInfo();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showResult(ex.getLocalizedMessage());
                }
            }
        }.start();
    }

    /**
     * For each cache folder under the files dir, counts its direct entries and sums the sizes of
     * the regular files only; entries that are folders raise File Number but add nothing to the
     * size.
     */
    private void loadCacheInfo() throws IOException {
        StringBuilder sb = new StringBuilder();
        File root = getFilesDir();
        String[] cacheList = new String[]{"httpcache", "http_core_data_cache", "http_data_cache"};

        // Only an option value of 1 switches to the second set of folder names; any other value,
        // including the default 0, keeps the first set.
        if (BusinessConfig.getExtIntOption("cache_info_option", 0) == 1) {
            cacheList = new String[]{"httpcache2", "http_core_data_cache2", "http_data_cache2"};
        }

        for (String cachePath : cacheList) {
            File folder = new File(root, cachePath);
            // Folders that do not exist are skipped without a line, so when none exist the report
            // is just "no cache file".
            if (folder.exists()) {
                File[] files = folder.listFiles();
                long totalSize = 0;
                for (File f : files) {
                    if (f.isFile()) {
                        totalSize += f.length();
                    }
                }
                sb.append(folder.getAbsolutePath()).append("\n");
                sb.append("  File Number: ").append(files.length).append("\n");
                // Integer division truncates: files of 1.5 MB, 2 MB and 0.7 MB (4.2 MB) report
                // 4MB, and anything under 1 MB reports 0MB.
                sb.append("  Total Size: ").append(totalSize / 1024 / 1024).append("MB").append("\n");
            }
        }

        if (sb.length() == 0) {
            sb.append("no cache file");
        }
        showResult(sb.toString());
    }

    private void restartApp() {
        StbApp.sApp.restartMain();
    }

    /**
     * Deletes the app_patch folder first, then wipes all user data; a failure in either step is
     * only printed, and the remaining steps are skipped.
     */
    private void clearAppData() {
        try {
            // delete app patch folder
            File patchFolder = new File(StbApp.sApp.getFilesDir(), "app_patch");
            Log.d(TAG, "delete patch folder " + patchFolder.getAbsolutePath());
            IOUtils.deleteRecursive(patchFolder, true);
            Log.d(TAG, "end delete patch folder");

            // clearApplicationUserData exists only from API 19 (KitKat), so older systems fall
            // back to running the pm clear shell command for this package.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
            } else {
                String pkgName = getApplicationContext().getPackageName();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("pm clear " + pkgName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a dialog whose content TextView holds focus, so every key press reaches the dialog's
     * onKeyDown and is shown with its code, name and active modifiers.
     */
    private void showKeyTest() {
        final TextView textView = new TextView(this);
        textView.setTextSize(24);
        int padding = SysUtils.dp2px(20);
        textView.setPadding(padding, padding, padding, padding);
        // Focusable in touch mode so requestFocus also succeeds when the device is in touch mode.
        textView.setFocusableInTouchMode(true);

        // LinkedHashMap keeps insertion order, so the side-specific flags are always printed
        // before the combined ones such as META_SHIFT_ON.
        final Map<Integer, String> map = new LinkedHashMap<>();
        map.put(KeyEvent.META_ALT_LEFT_ON, "META_ALT_LEFT_ON");
        map.put(KeyEvent.META_ALT_RIGHT_ON, "META_ALT_RIGHT_ON");
        map.put(KeyEvent.META_CTRL_LEFT_ON, "META_CTRL_LEFT_ON");
        map.put(KeyEvent.META_CTRL_RIGHT_ON, "META_CTRL_RIGHT_ON");
        map.put(KeyEvent.META_META_LEFT_ON, "META_META_LEFT_ON");
        map.put(KeyEvent.META_META_RIGHT_ON, "META_META_RIGHT_ON");
        map.put(KeyEvent.META_SHIFT_LEFT_ON, "META_SHIFT_LEFT_ON");
        map.put(KeyEvent.META_SHIFT_RIGHT_ON, "META_SHIFT_RIGHT_ON");
        map.put(KeyEvent.META_NUM_LOCK_ON, "META_NUM_LOCK_ON");
        map.put(KeyEvent.META_CAPS_LOCK_ON, "META_CAPS_LOCK_ON");
        map.put(KeyEvent.META_SCROLL_LOCK_ON, "META_SCROLL_LOCK_ON");
        map.put(KeyEvent.META_ALT_ON, "META_ALT_ON");
        map.put(KeyEvent.META_SHIFT_ON, "META_SHIFT_ON");
        map.put(KeyEvent.META_CTRL_ON, "META_CTRL_ON");
        map.put(KeyEvent.META_META_ON, "META_META_ON");
        map.put(KeyEvent.META_SYM_ON, "META_SYM_ON");
        map.put(KeyEvent.META_FUNCTION_ON, "META_FUNCTION_ON");

        // The history string accumulates key names across presses and is cleared once it passes
        // 250 characters, so the text stays bounded; the key that triggers the clear starts a
        // fresh history with no leading separator.
        Dialog dlg = new Dialog(this) {
            StringBuilder history = new StringBuilder();

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                String keyName = KeyEvent.keyCodeToString(keyCode);
                String text = "keyCode = " + keyCode + ", keyName = " + keyName + ", " +
                        "modifiers=" + modifierToString(event.getModifiers(), map);
                if (history.length() > 250) {
                    history.setLength(0);
                }
                if (history.length() > 0) {
                    history.append(", ");
                }
                history.append(keyName + "-" + keyCode);
                textView.setText(history.toString() + "\n" + text);
                // Calling super keeps default key handling, so BACK still dismisses the dialog.
                return super.onKeyDown(keyCode, event);
            }
        };
        dlg.setTitle("Click to show keyCode and name");
        dlg.setContentView(textView);
        dlg.show();
        // Focus is requested after show so the TextView, not the window, receives the keys.
        textView.requestFocus();
    }

    /**
     * An entry matches only when all of its mask bits are set, and names are joined with "|"; for
     * example, SHIFT_ON|SHIFT_LEFT_ON yields "META_SHIFT_LEFT_ON|META_SHIFT_ON", and no matches
     * yield an empty string.
     */
    public static String modifierToString(int modifier, Map<Integer, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            int state = entry.getKey();
            if ((modifier & state) == state) {
                if (sb.length() > 0) {
                    sb.append("|");
                }
                sb.append(entry.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * DNS lookups and HTTP calls block, so the whole check runs on a new thread.
     */
    private void checkNetworkStates() {
        new Thread() {
            public void run() {
                bgNetworkCheck();
            }
        }.start();
    }

    /**
     * isStop is checked before posting and again on the UI thread, because the activity may stop
     * between the two; no dialog is ever opened after onStop.
     */
    private void showResult(final String content) {
        if (isStop) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isStop)
                    new AlertDialog.Builder(HomedSettingsActivity.this).setMessage(content).show();
            }
        });
    }

    /**
     * Same stop guards as the text variant; each array element becomes one row of a simple list
     * adapter with no click listener.
     */
    private void showResult(final String[] list) {
        if (isStop) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isStop)
                    new AlertDialog.Builder(HomedSettingsActivity.this)
                        .setAdapter(new ArrayAdapter<>(HomedSettingsActivity.this,
                            android.R.layout.simple_list_item_1, list), null)
                        .show();
            }
        });
    }

    private void checkPortalInfo() {
        new Thread() {
            public void run() {
                bgPortalInfo();
            }
        }.start();
    }

    /**
     * Writes the report into an in-memory PrintWriter: the portal id and URL, the full request
     * URL, then the response pretty-printed with an indent of 2. A network or JSON failure appends
     * its stack trace to the same report, so the earlier lines are still shown.
     */
    private void bgPortalInfo() {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(bao);

        try {
            writer.println("portal id=" + StbApp.currentLogin.portal_id);
            writer.println("portal url=" + StbApp.currentLogin.portal_url);
            writer.println();

            String url = HomedAPI.APPLICATION_PORTALSTYLE_GET_LIST;
            writer.println("check " + url);
            final RequestParams params = new RequestParams();
            params.put("accesstoken", HomedDataManager.getToken());
            params.put("portalid", String.valueOf(StbApp.currentLogin.portal_id));
            params.put("pageidx", "1");
            // Requests the first page with up to 100 portal style entries.
            params.put("pagenum", "100");
            String fullUrl = AsyncHttpClient.getUrlWithQueryString(url, params);
            writer.println(fullUrl);

            String result = HttpUtils.syncGet(fullUrl);
            JSONObject obj = new JSONObject(result);
            writer.println(obj.toString(2));
        } catch (Exception ex) {
            ex.printStackTrace(writer);
        }
        writer.flush();
        writer.close();
        // new String without a charset uses the platform default, which is UTF-8 on Android.
        String content = new String(bao.toByteArray());
        showResult(content);
    }

    /**
     * Checks run in sequence: DNS for the access and slave hosts, device id readiness, the user
     * list query, then either the program type query or the last login response. The first
     * exception ends the sequence and its stack trace closes the report.
     */
    private void bgNetworkCheck() {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(bao);

        try {
            // check dns
            writer.println("check dns resolve for host: " + HomedDataManager.getHost());

            // Reads the same homed.usb.proxy switch that this screen mirrors in
            // onSharedPreferenceChanged; when it is on, DNS resolution is not attempted.
            if (HomedDataManager.getsHomedSettingsSP().getBoolean("homed.usb.proxy", false)) {
                writer.println("Skip DNS test for usb proxy mode, usbNetState = " + StbApp.usbNetState);
            } else {
                String host = Uri.parse(HomedConf.getAccessHost()).getHost();
                // getByName throws UnknownHostException on failure, which skips the slave host and
                // every later check.
                InetAddress addr = InetAddress.getByName(host);
                writer.println(host + " resolve to " + addr);
                writer.println();

                host = Uri.parse(HomedConf.getSlaveHost()).getHost();
                addr = InetAddress.getByName(host);
                writer.println(host + " resolve to " + addr);
            }
            writer.println();

            // Without a device id the HTTP checks are skipped, and CloudApi info is printed in
            // their place.
            if (!StbApp.sApp.mOpApp.isDeviceIdReady()) {
                writer.println("Device id not ready, sLoginDeviceId = " + BusinessConfig.sLoginDeviceId);
                CloudApi.printInfo(writer);
                writer.println();
                writer.println("请检查Dongle 信息");
            } else {
                // check user list
                {
                    writer.println("check account/user/get_list");
                    String url = HomedAPI.ACCOUNT_USER_GET_LIST;
                    RequestParams req = new RequestParams();
                    req.put("deviceno", HomedDataManager.getDeviceNo());
                    req.put("devicetype", HomedDataManager.getDeviceType() + "");
                    req.put("pageidx", "1");
                    // Asks for the first page of at most 16 users.
                    req.put("pagenum", "16");
                    String fullUrl = AsyncHttpClient.getUrlWithQueryString(url, req);
                    writer.println(fullUrl);

                    String result = HttpUtils.syncGet(fullUrl);
                    JSONObject obj = new JSONObject(result);
                    writer.println(obj.toString(2));
                    writer.println();
                }
                writer.println();

                // check program type
                if (StbApp.isLogin()) {
                    writer.println("check homed/programtype/get_list");
                    String url = HomedAPI.HOMED_PROGRAM_TYPE_GET_LIST;
                    // Starts from HomedDataManager's request parameters rather than an empty set,
                    // then adds label and depth.
                    RequestParams req = HomedDataManager.getRequestParams();
                    req.put("label", "0");
                    req.put("depth", "1");
                    String fullUrl = AsyncHttpClient.getUrlWithQueryString(url, req);
                    writer.println(fullUrl);

                    String result = HttpUtils.syncGet(fullUrl);
                    JSONObject obj = new JSONObject(result);
                    writer.println(obj.toString(2));
                } else {
                    writer.println("last login resp: ");
                    if (StbApp.lastLoginResp != null) {
                        // Serialises the stored login response with gson so a failed login can be
                        // inspected.
                        writer.println(HomedDataManager.gson.toJson(StbApp.lastLoginResp));
                    } else {
                        writer.println("Not available");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(writer);
        }
        writer.flush();
        writer.close();
        String content = new String(bao.toByteArray());
        showResult(content);
    }

    /**
     * Set in onStop and cleared in onStart; showResult reads it from worker threads and from the
     * UI thread.
     */
    private boolean isStop;

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
        // The screen finishes whenever it leaves the foreground; the isFinishing check avoids
        // calling finish a second time.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStop = false;
    }

    /**
     * Reads the synced theme file as UTF-8 and parses it as ThemeConfig only to validate it. A
     * parse failure returns the error, stack trace, URL and raw content; success returns the URL
     * and content; an unreadable file returns one error line.
     */
    private String loadTheme() {
        String url = HomedDataManager.getThemeConfigUrl();
        File themeFile = ThemeManager.getSyncedThemeFile();
        String content = IOUtils.loadFileText(themeFile.getAbsolutePath(), "UTF-8");
        if (content != null) {
            try {
                // parse only to validate the JSON format
                HomedDataManager.gson.fromJson(content, ThemeManager.ThemeConfig.class);
            } catch (Exception ex) {
                return "Theme JSON 格式错误!!!! ：\n" + ex.getLocalizedMessage() + "\n" + Log.getStackTraceString(ex) +
                        "\n\n" + url + "\n\n" + content;
            }
            return url + "\n\n" + content;
        } else {
            return "Error in load theme file for " + url;
        }
    }

    /**
     * @return 在应用中生成一个信息串（应用、网络及设备信息），以弹出窗的形式显示出来，方便研发、测试等进行跟踪
     */
    private String createInfo() {

        // Builds the info text in memory from StbApp and CrashMonitor printers: app info, then
        // network and device information.
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(bao);

        StbApp.printAppInfo(writer);
        writer.println();
        CrashMonitor.printAppInfo(writer, this);
        CrashMonitor.printNetworkInformation(writer);
        CrashMonitor.printDeviceInformation(writer, this);

        writer.flush();
        writer.close();
        return new String(bao.toByteArray());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and resetting changed means only edits made while the screen is resumed
        // are tracked.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        changed = false;
    }

    @Override
    protected void onPause() {
        // Unregisters before the reload, then clears changed, so a visit with edits reloads
        // settings at most once on pause.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (changed) {
            StbApp.sApp.reloadSettings();
            changed = false;
        }
        super.onPause();
    }

    /**
     * Set by any observed preference change and consumed in onPause.
     */
    boolean changed = false;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged key=" + key);
        // Set first for every key; the host branch below clears it after reloading, so onPause
        // does not reload again unless another key changes later.
        changed = true;
        if ("homed.host".equals(key)) {
            // Runs before the reload that follows, and the reload is immediate rather than
            // deferred to onPause.
            StbApp.sApp.mOpApp.commonOp(4);
            StbApp.sApp.reloadSettings();
            changed = false;
        } else if ("homed.vgate.udp".equals(key) || "homed.usb.proxy".equals(key) || "homed.speed.test".equals(key)) {
            // Stored as the text "true" or "false" in KVStore.
            String value = String.valueOf(sharedPreferences.getBoolean(key, false));
            KVStore.defaultStore().setAppKV(key, value);

            Writer w = null;
            try {
                // Strips the "homed." prefix, so homed.usb.proxy becomes usb.proxy=true;
                // FileWriter truncates the file, and store rewrites every entry loaded in onCreate
                // plus this one.
                settings.put(key.substring("homed.".length()), value);
                w = new BufferedWriter(new FileWriter(propFile));
                settings.store(w, null);
            } catch (Exception ex) {
                Log.w(TAG, ex);
            } finally {
                IOUtils.closeSilently(w);
            }
        } else if ("homed.sound_box".equals(key)) {
            // A sound box switch change is pushed out immediately.
            DeviceStateUtils.notifySoundBoxState();
        } else if (key.startsWith("platform")) {
            // Prefix routing mirrors onPreferenceTreeClick, sending platform and operator keys to
            // their own change handlers.
            StbApp.sApp.mPlatformApp.onSharedPreferenceChanged(sharedPreferences, key);
        } else if (key.startsWith("operator")) {
            StbApp.sApp.mOpApp.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }
}
