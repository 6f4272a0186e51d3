/*
 * Shows a single full-screen line of text while a firmware image for the smit device is flashed
 * through DongleManager. On resume it reads the launching intent once. An http or https path is
 * downloaded to a temporary file, checked against the given MD5 and then flashed; any other path
 * is flashed directly. Progress and the final result come from bus events handled by
 * onUpgradeState, and the boolean from the start call is shown only when no such event has
 * arrived.
 */
package com.melsadex.join.homed.operator.usb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.HttpUtils;

import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.iot.smit.OttoSmitUpdateState;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SmitDongleFragment extends BaseFragment {
    static String TAG = SmitDongleFragment.class.getSimpleName();
    /**
     * Last bus event received; upgrade checks it to decide whether its own return value should be
     * shown.
     */
    OttoSmitUpdateState lastState;
    /**
     * Set once an intent with a path has been acted on, so later resumes do not start a second
     * upgrade.
     */
    boolean intentHandled = false;

    TextView textView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        textView = new TextView(inflater.getContext());
        ThemeManager.mainTheme.setBackground(textView, ThemeManager.sImageFetcher);
        ThemeWidgetBuilder.setDefaultTextStyle(ThemeManager.mainTheme, textView, ThemeManager.mainTheme.textDp28);
        textView.setGravity(Gravity.CENTER);

        return textView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OttoUtils.getBus().register(this);
    }

    /**
     * No UI messages are used; the text is set directly or through posted runnables.
     */
    @Override
    protected void handleUiMsg(Message msg) {
    }

    @Override
    public void onDestroy() {
        OttoUtils.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        handleIntent();
    }

    private void handleIntent() {
        if (intentHandled) {
            return;
        }

        Intent intent = getActivity().getIntent();
        Log.d(TAG, "intent=" + intent.toUri(0));
        String path = intent.getStringExtra("path");
        // Without a path the intent stays unhandled and is checked again on the next resume.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        if (!DongleManager.sMe.smitDeviceUtils.isConnected()) {
            showError("dongle 未连接");
        } else if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            String md5 = intent.getStringExtra("md5");
            downloadUpgrade(path, md5);
        } else {
            upgrade(path);
        }

        // Marked handled even when the dongle was not connected, so the error is shown only once.
        intentHandled = true;
    }

    /**
     * Downloaded image, removed when the view is destroyed.
     */
    private File tempFile;
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (tempFile != null) {
            tempFile.delete();
        }
    }

    private void downloadUpgrade(final String path, final String md5) {
        textView.setText("正在下载升级文件");
        new Thread() {
            public void run() {
                try {
                    // The download runs off the UI thread into the app's private files directory.
                    // A bad MD5 becomes an IOException, so it takes the same error path as a
                    // failed download.
                    tempFile = File.createTempFile("smit", ".sdl", getActivity().getFilesDir());
                    HttpUtils.syncGet(path, null, null, new FileOutputStream(tempFile));
                    if (!HashUtils.checkMD5(md5, tempFile)) {
                        throw new IOException("md5 mismatch");
                    }

                    // upgrade is started back on the UI thread because it sets the text before
                    // starting its own thread.
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            upgrade(tempFile.getAbsolutePath());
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
            };
        }.start();
    }

    @Subscribe
    public void onUpgradeState(OttoSmitUpdateState e) {
        lastState = e;

        Log.d(TAG, "onUpgradeState state = " + e.state + ", status = " + e.status);
        // State 2 reports progress in status as a percentage. State 3 is final: status 0 means
        // success, and any other status shows errcode in hex, for example 255 as 0Xff.
        if (e.state == 2) {
            textView.setText("正在升级 " + e.status + "%");
        } else if (e.state == 3) {
            if (e.status == 0) {
                textView.setText("升级成功");
            } else {
                textView.setText(String.format("升级失败, 错误码：0X%x", e.errcode));
            }
        }
    }

    private void upgrade(final String absolutePath) {
        textView.setText("正在升级");
        new Thread() {
            public void run() {
                final boolean result = DongleManager.sMe.smitDeviceUtils.startSmitDeviceUpgrade(absolutePath);
                Log.d(TAG, "startSmitDeviceUpgrade path=" + absolutePath + ", result=" + result);
                // Runs on a worker thread, so the text change is posted to the view; it is skipped
                // once a bus event has already set the text.
                if (lastState == null) {
                    textView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result) {
                                textView.setText("升级成功");
                            } else {
                                textView.setText("升级失败");
                            }
                        }
                    });
                }
            };
        }.start();
    }

    private void showError(java.lang.String msg) {
        textView.setText(msg);
    }
}
