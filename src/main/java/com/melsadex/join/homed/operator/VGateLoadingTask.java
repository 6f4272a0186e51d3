/*
 * Holds the boot loading gate open until CA initialisation has reported, the upgrade check has
 * resolved and a VOD area code is known, then fires the caller's callback once. start() arms a
 * 15-second timeout and runs an upgrade check when the dongle is already open. ART messages and
 * dongle events arrive over the Otto bus and drive the upgrade prompt, download, install and
 * progress dialog. Every finishing path goes through MSG_FINISH on a main-looper handler, which
 * defers itself while CA or area code are still pending. The static volatile loadingState and
 * mutex are shared across instances, so a second start() during an active load waits for the first
 * to finish.
 */
package com.melsadex.join.homed.operator;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.BaseDialog;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.otto.OttoMsgFromArt;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.squareup.otto.Subscribe;
import com.ralterix.UpgradeManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;

import org.json.JSONObject;

public class VGateLoadingTask {
    /**
     * Message codes for uiHandler; MSG_TIMEOUT and MSG_FINISH share one branch, so a timeout goes
     * through the same pending-state guards as a normal finish.
     */
    static final int MSG_TIMEOUT = 1;
    static final int MSG_FINISH = 2;
    static final int MSG_PROGRESS = 3;
    static final int MSG_VOD_AREA_CODE_TIMEOUT = 4;
    static final int MSG_CA_INIT_TIMEOUT = 5;
    /**
     * ART channel name for area-code traffic, used both to match incoming messages and as the
     * target of the startup nudge.
     */
    static final String NAME = "art.name@VodAreaCode";

    static final String TAG = "VGateLoadingTask";
    public static final String DVB_UPGRADE_PROGRESS = "DVB.upgrade.progress";

    /**
     * Static so every instance sees it: 0 idle, 1 checking after start(), 2 installing after
     * upgradeToDo, 3 upgrade phase settled and ready to finish; it is reset to 0 only inside the
     * finish branch.
     */
    public static volatile int loadingState = 0;
    private static final Object mutex = new Object();

    CallbackT<Integer> callback;
    /**
     * regionCodeState is 0 until an area code arrives or its wait times out (then 1); caInitState
     * is 0 while pending, 1 once CA or dongle CA info reports, and 2 after the CA timeout.
     */
    int regionCodeState = 0, caInitState = 0;
    /**
     * Set only when a NIT version report shows two differing halves; the finish branch consumes it
     * and clears it.
     */
    String lastNitVersion;

    /**
     * Filled from the upgrade descriptor and later used to choose the download hint text and its
     * override key.
     */
    String upgradeName, upgradeVersion, upgradeType;

    Dialog progressDialog;
    /**
     * Held weakly so a bar whose dialog has gone can be collected; updateProgress tolerates a null
     * result.
     */
    WeakReference<ProgressBar> progressRef;

    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PROGRESS:
                // Download progress is scaled to 90% of the bar, leaving room for the install step
                // that sets 95; for example, p = 50 shows 45.
                int p = KVStore.defaultStore().getMemKVInt(DVB_UPGRADE_PROGRESS, -1);
                if (p != -1)
                    updateProgress(p * 9 / 10);
                // The poll repeats every second while the stored value is below 100, including -1
                // when nothing is stored yet, and stops once it reaches 100.
                if (p < 100)
                    uiHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
                break;
            case MSG_CA_INIT_TIMEOUT:
                Log.d(TAG, "MSG_CA_INIT_TIMEOUT");
                // A timed-out CA counts as settled, but the finish is only retried here when the
                // upgrade phase has already reached state 3.
                caInitState = 2;
                if (loadingState == 3)
                    sendEmptyMessage(MSG_FINISH);
                break;
            case MSG_VOD_AREA_CODE_TIMEOUT:
                Log.d(TAG, "MSG_VOD_AREA_CODE_TIMEOUT");
                // Gives up waiting for the area code so the next finish attempt skips the
                // area-code check.
                regionCodeState = 1;
                sendEmptyMessage(MSG_FINISH);
                break;
            case MSG_TIMEOUT:
            case MSG_FINISH:
                Log.d(TAG, "MSG_FINISH loadingState = " + loadingState + ", caInitState = " + caInitState
                        + ", regionCodeState = " + regionCodeState);
                // With CA still pending, one 5-second CA timeout is armed (hasMessages prevents
                // re-arming on repeated finishes) and the finish is postponed.
                if (caInitState == 0) {
                    if (!hasMessages(MSG_CA_INIT_TIMEOUT))
                        sendEmptyMessageDelayed(MSG_CA_INIT_TIMEOUT, 5000);
                    return;
                }
                // When no area code is stored, ART is nudged to set one and a fresh 5-second
                // timeout is armed; removing the old timeout first keeps only one pending.
                if (regionCodeState == 0) { // 还未取得地域编码
                    String code = KVStore.defaultStore().getAppKV("ipanel.vod.areacode");
                    Log.d(TAG, "MSG_FINISH ipanel.vod.areacode = " + code);
                    if (TextUtils.isEmpty(code)) {
                        removeMessages(MSG_VOD_AREA_CODE_TIMEOUT);
                        // 直接触发ART去设置地域编码
                        ArtMessageChannel.sendMsg2Art(NAME, "{\"action\":\"notifyStartup\"}");
                        sendEmptyMessageDelayed(MSG_VOD_AREA_CODE_TIMEOUT, 5000);
                        return;
                    }
                }
                // Clears every pending message, including timeouts and the progress poll, so no
                // queued message reruns this branch after the gate has opened.
                uiHandler.removeCallbacksAndMessages(null);
                // A non-null callback means this instance has not completed yet; nulling it
                // afterwards makes any later finish a no-op for the caller.
                if (callback != null) {
                    OttoUtils.unregister(VGateLoadingTask.this);
                    callback.onCallback(0, 1);
                }
                callback = null;

                // A NIT change seen during loading triggers the follow-up action once, then the
                // stored version is cleared.
                if (!TextUtils.isEmpty(lastNitVersion)) {
                    Log.d(TAG, "evalAction vgate_nit_change_loading");
                    BeanFactory.sMe.evalAction("vgate_nit_change_loading");
                    lastNitVersion = null;
                }

                // Returning to idle lets a later start() run a full load instead of waiting on the
                // mutex.
                loadingState = 0; // 此时可接收消息
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Wakes any start() threads blocked in mutex.wait so they can complete their own
                // callbacks.
                synchronized (mutex) {
                    mutex.notifyAll();
                }

                Log.d(TAG, "handleMessage onTaskFinished " + msg.what);
                break;
            }
        };
    };

    /**
     * Registers on the bus at construction, so ART and dongle events reach this instance even
     * before start() is called.
     */
    public VGateLoadingTask(CallbackT<Integer> callback) {
        this.callback = callback;
        OttoUtils.registerOnUiThread(this);
    }

    /**
     * Does nothing unless the progress dialog is showing; the bar is read through the weak
     * reference and may already be gone.
     */
    private void updateProgress(int progress) {
        Dialog dlg = progressDialog;
        if (dlg != null && dlg.isShowing()) {
            ProgressBar bar = progressRef.get();
            Log.d(TAG, "updateProgress " + progress + ", " + bar);
            if (bar != null)
                bar.setProgress(progress);
        }
    }

    @Subscribe
    public void onArtMessage(OttoMsgFromArt data) {
        // Only the first card present or absent report counts; once caInitState is non-zero, later
        // CA actions are ignored. The finish is sent only if the upgrade phase is already settled.
        if ("art.name@ca".equals(data.name)) {
            try {
                JSONObject jb = new JSONObject(data.message);
                String action = jb.getString("action");
                Log.d(TAG, "onArtMessage action = " + action + ", loadingState = " + loadingState + ", caInitState = "
                        + caInitState);
                if (caInitState != 0)
                    return;
                if ("caCardOnAbsent".equals(action) || "caCardOnPresent".equals(action)) {
                    caInitState = 1;
                    if (loadingState == 3) {
                        Log.d(TAG, "notify finish on ca init complete");
                        uiHandler.sendEmptyMessage(MSG_FINISH);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "failed to parse " + data.message, e);
            }
        }
        
        // An area-code notification marks the region as known and retries the finish, which may
        // still wait on CA.
        if (NAME.equals(data.name)) { // 地域编码
            try {
                JSONObject jb = new JSONObject(data.message);
                String action = jb.optString("action");
                Log.d(TAG, "onArtMessage action = " + action);
                if ("notifyAreaCode".equals(action)) {
                    regionCodeState = 1;
                    Log.d(TAG, "onArtMessage notifyAreaCode loadingState = " + loadingState);
                    uiHandler.sendEmptyMessage(MSG_FINISH);
                }
            } catch (Exception e) {
                Log.w(TAG, "failed to parse " + data.message, e);
            }
        } else if ("art.name@DVB".equals(data.name)) { // 可能更升
            try {
                JSONObject jb = new JSONObject(data.message);
                String action = jb.optString("action");
                Log.d(TAG, "onArtMessage action = " + action);

                // While an install runs, every DVB message is dropped, including status and
                // version reports, until the install callback moves to state 3.
                if (loadingState == 2) { // 安装固件中，等待完成
                    Log.d(TAG, "onArtMessage ignore, waiting for install to complete");
                    return;
                }

                if ("notifyUpgrade".equals(action)) {
                    String type = jb.optString("type");
                    String des = jb.optString("descriptor");
                    Log.d(TAG, "onArtMessage notifyUpgrade type = " + type + ",descriptor = " + des);
                    // Cancelling the 15-second timeout lets a user prompt or download take longer
                    // without the gate closing early.
                    uiHandler.removeMessages(MSG_TIMEOUT); // 升级处理中，超时消息取消
                    // 当判定有设备码和登录数据时，取消更新对话框
                    if ("1".equals(BusinessConfig.getBuildConfig("LOADING_UPGRADE_STRATEGY"))) {
                        RespLogin rsp = KVStore.defaultStore().decodeSerial("core.login", RespLogin.SERIALIZER);
                        if (SysUtils.hasDeviceId() && rsp != null) {
                            Log.i(TAG, "onArtMessage notifyUpgrade has device id and homed login, ignore");
                            loadingState = 3;
                            uiHandler.sendEmptyMessage(MSG_FINISH);
                            return;
                        }
                    }
                    // An empty descriptor uses the generic prompt; otherwise the prompt is built
                    // from its package type and version.
                    if (TextUtils.isEmpty(des))
                        des = StringConfig.getExtString("vgate_upgrade_hint", "检测到软件更新，是否立即更新？");
                    else {
                        try {
                            JSONObject dj = new JSONObject(des);
                            String packageType = dj.optString("package_type");
                            String version = dj.optString("version");
                            String name;
                            // The package type picks a readable name, with "1" depending on the
                            // current dongle type; an ext string keyed by type can override it.
                            // For example, type "3" with version "2.1" gives the TV app name and
                            // version 2.1 in the prompt.
                            switch (packageType) {
                            case "1":
                                if ("dvbgw-usb".equals(DongleManager.sMe.currentDeviceType))
                                    name = "DVB网关";
                                else
                                    name = "USB端子";
                                break;
                            case "3":
                                name = "电视APP";
                                break;
                            default:
                                name = "";
                                break;
                            }
                            name = StringConfig.getExtString("vgate_upgrade_type_" + packageType, name);
                            des = String.format(StringConfig.getExtString("vgate_upgrade_ask",
                                    "检测到%s更新，版本号：%s，是否立即更新？"), name, version);
                            upgradeName = name;
                            upgradeVersion = version;
                            upgradeType = packageType;
                        } catch (Throwable t) {
                            des = StringConfig.getExtString("vgate_upgrade_hint", "检测到软件更新，是否立即更新？");
                            Log.w(TAG, "onArtMessage notifyUpgrade error", t);
                        }
                    }
                    // "manual" asks the user, and declining or having no current activity
                    // finishes. "none" finishes at once, and any other type starts a silent
                    // upgrade.
                    if ("manual".equals(type)) {
                        Activity activity = StbApp.sApp.getCurrentActivity();
                        if (activity != null)
                            UserUtils.getDialog(activity, ThemeManager.mainTheme, "vgate_upgarde", des,
                                    (yes) -> {
                                        if (yes)
                                            startUpgrade();
                                        else {
                                            loadingState = 3;
                                            uiHandler.sendEmptyMessage(MSG_FINISH);
                                        }
                                    }).show();
                        else {
                            loadingState = 3;
                            uiHandler.sendEmptyMessage(MSG_FINISH);
                        }
                    } else if ("none".equals(type)) {
                        loadingState = 3;
                        uiHandler.sendEmptyMessage(MSG_FINISH);
                    } else
                        startUpgrade(); // 静默更新
                } else if ("upgradeStatus".equals(action)) {
                    String value = jb.optString("value");
                    Log.d(TAG, "onArtMessage upgradeStatus value = " + value);
                    // Value "1" refreshes progress from the stored value and "-1" ends the upgrade
                    // phase; any other value is ignored.
                    if ("1".equals(value)) {
                        int p = KVStore.defaultStore().getMemKVInt(DVB_UPGRADE_PROGRESS, -1);
                        Log.d(TAG, "onArtMessage upgradeStatus progress = " + p);
                        if (p != -1)
                            updateProgress(p * 9 / 10);
                    } else if ("-1".equals(value)) {
                        loadingState = 3;
                        uiHandler.sendEmptyMessage(MSG_FINISH);
                    }
                } else if ("upgradeToDo".equals(action)) {
                    // State 2 blocks further DVB handling and checkUpgrade until the install
                    // callback, which runs on the worker thread, sets 3 and posts the finish
                    // whatever result code it receives.
                    loadingState = 2;
                    doUpgrade("now", jb, (type, data1) -> {
                        loadingState = 3;
                        uiHandler.sendEmptyMessage(MSG_FINISH);
                        return 0;
                    });
                    // Jumps the bar past the 90% download ceiling to show that the install has
                    // started.
                    updateProgress(95);
                } else if ("notifyVersion".equals(action)) {
                    // The version is split on "/", and a change is recorded only when it differs
                    // from the last seen value and its first two parts differ; for example, "5/6"
                    // is recorded and "6/6" is not. A missing version throws from getString and is
                    // logged by the outer catch.
                    String table = jb.optString("table");
                    if ("NIT".equals(table)) {
                        String version = jb.getString("version");
                        if (version != null && !TextUtils.equals(version, lastNitVersion)) {
                            String[] vs = version.split("/");
                            if (vs.length >= 2 && !TextUtils.equals(vs[0], vs[1])) {
                                lastNitVersion = version;
                                Log.d(TAG, "onDvbMsg NIT version changed, " + version);
                            }
                        }
                    }   
                }
            } catch (Throwable t) {
                Log.w(TAG, "onArtMessage error", t);
            }
        }
    }
    
    /**
     * Parses the install description from the "info" field and installs on a new thread. The
     * callback receives 0 on completion, -1 if the install throws, or -2 synchronously on the
     * calling thread if the info JSON fails to parse.
     */
    public static void doUpgrade(String reload, JSONObject jb, CallbackT<Integer> callback) {
        String info = jb.optString("info");
        Log.d(TAG, "onArtMessage upgradeToDo info = " + info);
        try {
            JSONObject fj = new JSONObject(info);
            String path = fj.optString("path");
            String filename = fj.optString("filename");
            String type = fj.optString("type");
            String partion = fj.optString("partion");
            String version = fj.optString("version");
            String release_id = fj.optString("release_id");
            Log.d(TAG, "onArtMessage upgradeToDo path = " + path + ",filename = " + filename + ",type = " + type +
                    ",partion = " + partion + ",version = " + version);
            new Thread(() -> {
                try {
                    File folder = StbApp.sApp.getFilesDir();
                    // The path and filename are joined directly under the app files directory, so
                    // a folder path must end with a separator.
                    File imageFile = new File(folder, path + filename);
                    // Type "1" is a partition image, and an empty partition name marks it as a
                    // whole ROM. Type "3" installs an APK with the reload flag. Any other type
                    // installs nothing but still reports success.
                    if ("1".equals(type)) {
                        DongleProtocol.ImageInfo image = new DongleProtocol.ImageInfo();
                        image.filePath = imageFile.getAbsolutePath();
                        image.partitionName = partion;
                        image.partitionVersion = version;
                        image.deviceType = 1;
                        image.isRom = TextUtils.isEmpty(partion);
                        DongleManager.sMe.updatePartitions(Collections.singletonList(image), 1, null);
                    } else if ("3".equals(type)) { // APK
                        DongleManager.sMe.updateApk(imageFile.getAbsolutePath(), release_id, reload);
                    }
                    Log.d(TAG, "onArtMessage upgradeToDo end");
                    if (callback != null)
                        callback.onCallback(0, 1);
                } catch (Throwable t) {
                    if (callback != null)
                        callback.onCallback(-1, 0);
                    Log.w(TAG, "onArtMessage upgradeToDo error", t);
                }
            }).start();
        } catch (Throwable t) {
            Log.w(TAG, "onArtMessage upgradeToDo error", t);
            if (callback != null)
                callback.onCallback(-2, 0);
        }
    }

    /**
     * A non-zero start result ends the upgrade phase at once; zero shows the download dialog while
     * progress arrives through ART messages.
     */
    private void startUpgrade() {
        int ret = UpgradeManager.sMe.start(null);
        Log.d(TAG, "UpgradeManager start ret = " + ret);
        if (ret != 0) {
            loadingState = 3;
            uiHandler.sendEmptyMessage(MSG_FINISH);
        } else
            showUpgradeDialog();
    }

    /**
     * Returns early if a progress dialog is already showing, or if there is no current activity,
     * in which case the download continues without a dialog.
     */
    private void showUpgradeDialog() {
        Dialog dlg = progressDialog;
        if (dlg != null && dlg.isShowing())
            return;

        String hint;
        if (upgradeName != null)
            hint = "正在下载" + upgradeName + "升级文件，请稍候";
        else
            hint = "正在下载升级文件，请稍候";
        // The hint can be overridden per package type; for example, type "3" looks up
        // vgate_upgrade_msg_3.
        hint = StringConfig.getExtString("vgate_upgrade_msg_" + upgradeType, hint);

        Activity activity = StbApp.sApp.getCurrentActivity();
        if (activity == null)
            return;
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        BaseDialog baseDialog = new BaseDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        // Builds a dimmed full-screen overlay with a centered 700 by 200 rounded card holding the
        // hint and the bar.
        LayoutBuilder b = new LayoutBuilder(activity, FrameLayout.class).bg(new ColorDrawable(0xcc000000));
        LayoutBuilder card = b.add(BaseMediaLayout.class).bg(new ColorDrawable(0xff282834)).layout(700, 200).layoutGravity(Gravity.CENTER);
        BaseMediaLayout container = (BaseMediaLayout) card.getView();
        container.setRadius(SysUtils.dp2px(8));

        LayoutBuilder content = card.add(LinearLayout.class).layout(-1, -1).orientation(LinearLayout.VERTICAL).gravity(Gravity.CENTER);
        content.addText(TextView.class).text(hint).color(ResUtils.tintAlpha(0.6f, theme.primaryTextColor)).size(theme.textDp24).lineSpace(SysUtils.dp2px(4), 1).padding(56, 0, 56, 0).layout(-2, -2).getView();

        // A determinate 0 to 100 bar matching the scaled values from updateProgress.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setIndeterminate(false);
        float r = SysUtils.dp2px(7.0f);
        bar.setProgressDrawable(ThemeManager.toProgressDrawable(StaticResources.buildRoundRect(cn.melsadex.android.res.ResUtils.tintAlpha(0.1f, -1), r),
                StaticResources.buildRoundRect(0xff2fff87, r), new ColorDrawable(0)));
        content.add(bar, true).layout(-1, 14).margin(56, 56, 10, null);
        progressRef = new WeakReference<>(bar);

        baseDialog.setContentView((View) b.getView());
        // Not cancelable by the user; it is dismissed only in the finish branch.
        baseDialog.setCancelable(false);
        baseDialog.show();

        progressDialog = baseDialog;
    }

    /**
     * Dongle CA info counts as CA initialisation when no CA message has arrived yet. The upgrade
     * check runs only while this instance still has a pending callback, and it can run before
     * start() has set loadingState.
     */
    @Subscribe
    public void onDongleInfoLoaded(DongleProtocol.OttoDongleInfoLoaded event) {
        Log.d(TAG, "onDongleInfoLoaded start check upgrade loadingState = " + loadingState);
        if (caInitState == 0 && DongleManager.sMe.protocol.dvbgwCaInfo != null) {
            caInitState = 1;
            Log.d(TAG, "onDongleInfoLoaded dvbgwCaInfo = " + DongleManager.sMe.protocol.dvbgwCaInfo);
        }
        if (callback != null)
            checkUpgrade();
    }

    /**
     * Always returns 0. If another load is active, a background thread waits up to 5 seconds on
     * the shared mutex and then completes this instance's callback on the UI thread without
     * running its own checks.
     */
    public int start() {
        Log.d(TAG, "start " + loadingState + ", " + this);
        if (loadingState != 0) { // 此时正处于开机loading或检查更新，故停留
            new Thread(() -> {
                synchronized (mutex) {
                    try {
                        Log.d(TAG, "wait for loading complete");
                        mutex.wait(5000);
                    } catch (InterruptedException e) {
                        Log.w(TAG, "wait for loading complete error", e);
                    }
                }
                Log.d(TAG, "loading complete");
                uiHandler.post(() -> {
                    if (callback != null) {
                        OttoUtils.unregister(VGateLoadingTask.this);
                        callback.onCallback(0, 1);
                    }
                    callback = null;
                    Log.d(TAG, "end second loading");
                });
            }).start();
            return 0;
        }

        loadingState = 1;
        uiHandler.removeMessages(MSG_TIMEOUT);
        // The overall 15-second timeout is cancelled only once an upgrade check is accepted or an
        // upgrade notice arrives.
        uiHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 15000); // 如果升级期间一直没消息，需要超时

        // With the dongle closed, the check is deferred until onDongleInfoLoaded fires.
        if (DongleManager.sMe.isDongleOpened())
            checkUpgrade();

        return 0;
    }

    /**
     * Skipped once installing or settled. The check timeout comes from system preferences with a
     * 5000 ms default. A non-zero result means there is no upgrade to wait for, so it finishes;
     * zero means ART will report the outcome, so the global timeout is dropped.
     */
    private void checkUpgrade() {
        if (loadingState >= 2) {
            Log.d(TAG, "checkUpgrade ignore, loadingState = " + loadingState);
            return;
        }
        int timeout = SysUtils.getSysSp(StbApp.sApp).getInt("app.loading.timeout", 5000);
        int ret = UpgradeManager.sMe.check(null, timeout);
        Log.d(TAG, "UpgradeManager check ret = " + ret + ", timeout = " + timeout);
        if (ret != 0) {
            loadingState = 3;
            uiHandler.sendEmptyMessage(MSG_FINISH);
        } else
            uiHandler.removeMessages(MSG_TIMEOUT); // 升级处理中，超时消息取消
    }
}
