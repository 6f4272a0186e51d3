/*
 * Runs one firmware flash of a dongle (type 1) or, for type 2, hands it off to the RC update
 * screen, driven by the extras set in getUpgradeIntent. On the first resume with an open dongle,
 * an http or https path is downloaded on a worker thread into a temp file and checked against the
 * MD5, and the upgrade step is then posted to the UI thread. Any other path is flashed directly.
 * Each failure ends in a confirm dialog that finishes the activity. The temp file is deleted in
 * onDestroyView unless the type 2 handoff clears the field first.
 */
package com.melsadex.join.homed.operator.usb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.HttpUtils;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.topway.homed.live.Messager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

public class DongleUpgradeFragment extends BaseFragment {
    static String TAG = DongleUpgradeFragment.class.getSimpleName();
    TextView textView;
    /**
     * Durations in seconds, kept to tenths. downloadTime stays 0 when the path is local.
     */
    private float downloadTime, updateTime;
    private File tempFile;
    /**
     * Set once the flow begins, so a later resume does not start a second download or flash.
     */
    private boolean started;

    /**
     * The path may be a URL or a local file path, and md5 is read only for URLs. Callers add
     * release_id themselves, because upgrade reads it from the same intent.
     */
    public static Intent getUpgradeIntent(int type, String name, String ver, String path, String md5) {
        Intent intent = EntryRouter.getHostedEntry("dongle_upgrade");
        intent.putExtra("type", type);
        intent.putExtra("name", name);
        intent.putExtra("ver", ver);
        intent.putExtra("path", path);
        intent.putExtra("md5", md5);
        return intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(inflater.getContext());
        ThemeManager.mainTheme.setBackground(textView, ThemeManager.sImageFetcher);
        ThemeWidgetBuilder.setDefaultTextStyle(ThemeManager.mainTheme, textView, ThemeManager.mainTheme.textDp28);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    @Override
    public void onResume() {
        // Runs before super.onResume so the screen stays on and the device can wake through the
        // keyguard while flashing. This method re-reads the intent and starts the flow only on the
        // first resume with an open dongle.
        setKeepScreenOn(true);
        super.onResume();
        Intent intent = getActivity().getIntent();
        Log.d(TAG, "intent=" + intent.toUri(0));

        int type = intent.getIntExtra("type", 0);
        String name = intent.getStringExtra("name");
        String ver = intent.getStringExtra("ver");
        String path = intent.getStringExtra("path");
        if (!DongleManager.sMe.protocol.isOpened()) {
            showError("dongle 未连接");
            return;
        }
        // The guard comes after the open check, so each resume with a closed dongle shows the
        // error again. started is set only once the flow can proceed.
        if (started) return;
        started = true;
        // For type 2, asks the dongle to set sleep mode with 120 before flashing. The result is
        // only logged and the flow does not wait for it.
        if (type == 2) {
            DongleManager.sMe.protocol.setSleepMode(120, new DongleProtocol.AsyncCallback<String>() {
                @Override
                public void onResult(String data) {
                    Log.d(TAG, "setSleepMode result = " + data);
                }
            });
        }

        // A null path, or one with any other scheme, goes to upgrade unchanged as a local file
        // path.
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            String md5 = intent.getStringExtra("md5");
            downloadUpgrade(path, md5, type, name, ver);
        } else {
            upgrade(type, name, ver, path);
        }
    }

    @Override
    public void onPause() {
        setKeepScreenOn(false);
        super.onPause();
    }

    /**
     * Removes a downloaded file even if the download or flash failed. A null field means there was
     * no download, or the RC screen now owns the file.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tempFile != null) {
            tempFile.delete();
        }
    }

    private void downloadUpgrade(final String path, final String md5, final int type, final String name, final String ver) {
        textView.setText("正在下载升级文件");
        final long starTime = SystemClock.elapsedRealtime();
        new Thread() {
            @Override
            public void run() {
                try {
                    // The prefix is built from type and name, so a type 2 call with a null name
                    // gives "2_null_". ver becomes the suffix, and the file goes in the app's
                    // private files directory.
                    tempFile = File.createTempFile(type + "_" + name + "_", ver, getActivity().getFilesDir());
                    HttpUtils.syncGet(path, null, null, new FileOutputStream(tempFile));
                    // A mismatch throws into the same catch as network errors, so it gets the same
                    // dialog. tempFile stays set and is deleted later.
                    if (!HashUtils.checkMD5(md5, tempFile)) {
                        throw new IOException("md5 mismatch");
                    }
                    // Integer division truncates to tenths, e.g. 12345 ms / 100 = 123, and 123 /
                    // 10.0 = 12.3 s.
                    downloadTime = (SystemClock.elapsedRealtime() - starTime) / 100L / 10.0F;
                    // upgrade touches textView and the activity, so it must run on the UI thread,
                    // not on this worker.
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            upgrade(type, name, ver, tempFile.getAbsolutePath());
                        }
                    });
                } catch (final Exception e) {
                    Log.w(TAG, e);
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showError("下载升级文件异常 " + e.getLocalizedMessage());
                        }
                    });
                }

            }
        }.start();
    }

    /**
     * Does nothing at all when the dongle is closed, so the screen keeps its last text.
     */
    public void upgrade(final int type, String name, String version, String path) {
        final long startTime = SystemClock.elapsedRealtime();
        if (DongleManager.sMe.protocol.isOpened()) {
            Log.d(TAG, "upgrade type=" + type + ", path=" + path);
            DongleProtocol.ImageInfo info = new DongleProtocol.ImageInfo();
            info.deviceType = type;
            // An empty or null name flashes the whole ROM. Otherwise only the partition with that
            // name is flashed, labelled with version.
            info.isRom = TextUtils.isEmpty(name);
            info.filePath = path;
            info.partitionName = name;
            info.partitionVersion = version;
            info.release_id = getActivity().getIntent().getStringExtra("release_id");

            // e.g. type 1 with name "fat0" gives the Dongle prefix, then "fat0" plus the partition
            // word, then the long-wait notice.
            StringBuilder promptText = new StringBuilder("正在升级");
            if (type == 1) {
                promptText.append("Dongle ");
            } else if (type == 2) {
                promptText.append("iStick ");
            }
            if (info.isRom) {
                promptText.append("ROM");
            } else {
                promptText.append(name);
                promptText.append("分区");
            }
            if ("fat0".equals(name)) {
                promptText.append("，升级时间较长，请耐心等待");
            }
            textView.setText(promptText.toString());

            // rcStatus 1 counts as a connected remote. The prompt above is already set when this
            // error appears.
            if (type == 2 && DongleManager.sMe.protocol.rcStatus != 1) {
                showError("RC 未连接，请重试");
                return;
            }
            // The file list and remote MAC are handed over through static fields on
            // RCUpdateFragment. NEW_TASK is needed because the app context starts the activity
            // while this one finishes.
            if (type == 2) {
                RCUpdateFragment.list = Collections.singletonList(info);
                RCUpdateFragment.rcMac = DongleManager.sMe.protocol.lastRcMac;
                Intent intent = EntryRouter.getHostedEntry("rc_update");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                StbApp.sApp.startActivity(intent);
                Log.d(TAG, "start rc update UI");

                // The RC screen reads info.filePath after this activity is gone, so clearing the
                // field stops onDestroyView deleting it.
                tempFile = null; // 不要删除这个升级文件
                Activity activity = getActivity();
                if (activity != null) activity.finish();
                return;
            }

            // Other statuses are only logged. Terminal results on type 1 show a 5-second message
            // and close; other types get a dialog instead.
            DongleProtocol.UpgradeStateListener listener = new DongleProtocol.UpgradeStateListener() {
                @Override
                public void onStateUpdate(int status, int progress, String msg) {
                    Log.d(TAG, "onStateUpdate status = " + status + ", progress=" + progress + ", msg=" + msg);
                    // -1: failed, 1: finished
                    if (status == -1 || status == 1) {
                        updateTime = (SystemClock.elapsedRealtime() - startTime) / 100L / 10.0F;
                        String timeInfo = "下载用时 " + downloadTime + " 秒, " + "烧写用时 " + updateTime + " 秒";
                        String resultMsg = "升级" + (status == 1 ? "成功, " + timeInfo : "失败, " + msg);
                        if (type == 1) {
                            Messager.show(resultMsg, 5000);
                            Activity activity = getActivity();
                            if (activity != null) activity.finish();
                        } else {
                            showError(resultMsg);
                        }
                    }
                }
            };
            // A false return means the flash never began, so the listener never fires and this
            // dialog is the only feedback.
            if (!DongleManager.sMe.protocol.upgradePartitions(Collections.singletonList(info), listener)) {
                showError("Dongle未连接，或正在升级中");
            }
        }
    }

    /**
     * Silent when the fragment is detached. Confirming the dialog always finishes the activity.
     */
    private void showError(String msg) {
        final Activity a = getActivity();
        Log.d(TAG, "showErrror " + msg + ", activity=" + a);
        if (a == null) return;
        DialogUtils.getConfirmDlg(a, null, msg, "确定", new DialogUtils.OnDialogResultListener() {
            @Override
            public void onDialogResult(boolean result) {
                Activity activity = getActivity();
                if (activity != null) activity.finish();
            }
        }).show();
    }

    /**
     * All four window flags are added or cleared together as one mask. onPause clears them.
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        Activity activity = getActivity();
        if (activity != null) {
            int mask = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            if (keepScreenOn) activity.getWindow().addFlags(mask);
            else activity.getWindow().clearFlags(mask);
        }
    }
}
