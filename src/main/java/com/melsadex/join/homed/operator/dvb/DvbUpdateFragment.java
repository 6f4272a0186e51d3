/*
 * Drives one DVB update from this screen. onResume starts the download once, and progressPoll then
 * re-reads the download progress from the in-memory KV store every second. ART messages on the DVB
 * channel either end the screen on a download failure or pass the update to
 * VGateLoadingTask.doUpgrade for installing. The start failure, the download failure and the
 * install result each go through finishWith, which stops the poll, shows the outcome and closes
 * the activity three seconds later. The Otto registration made in onActivityCreated is undone in
 * onDestroy, together with any pending poll.
 */
package com.melsadex.join.homed.operator.dvb;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.operator.VGateLoadingTask;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.otto.OttoMsgFromArt;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.ralterix.UpgradeManager;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

/**
 * DVB software update ("dvb_update"), opened when the ART plug-in reports an update outside the
 * start-up loading: starts the download, shows its progress, and installs what the plug-in hands
 * over, as VGateLoadingTask does during loading.
 */
public class DvbUpdateFragment extends BaseFragment {
    static final String TAG = "DvbUpdateFragment";
    TextView textView;
    private boolean started;

    private final Runnable progressPoll = new Runnable() {
        @Override
        public void run() {
            // -1 is the default when no progress has been stored yet, so the text keeps its
            // earlier content. For example, 42 shows 42% and polls again in 1000 ms.
            int p = KVStore.defaultStore().getMemKVInt(VGateLoadingTask.DVB_UPGRADE_PROGRESS, -1);
            if (p != -1) {
                textView.setText("正在下载升级文件，请稍候 " + p + "%");
            }
            // The poll reschedules while the value is below 100, which includes -1. It stops only
            // when 100 or more is read or when the callback is removed.
            if (p < 100) {
                mUiHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(inflater.getContext());
        ThemeManager.mainTheme.setBackground(textView, ThemeManager.sImageFetcher);
        ThemeWidgetBuilder.setDefaultTextStyle(ThemeManager.mainTheme, textView, ThemeManager.mainTheme.textDp28);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OttoUtils.registerOnUiThread(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every return to the foreground; started makes sure the download is
        // started only once for this fragment.
        if (started) {
            return;
        }
        started = true;
        int ret = UpgradeManager.sMe.start(null);
        Log.d(TAG, "UpgradeManager start ret = " + ret);
        // Any nonzero result from UpgradeManager.start counts as a failure, and the code is shown
        // in the failure text.
        if (ret != 0) {
            finishWith("升级启动失败(" + ret + ")");
            return;
        }
        textView.setText("正在下载升级文件，请稍候");
        mUiHandler.post(progressPoll);
    }

    @Override
    public void onDestroy() {
        OttoUtils.unregister(this);
        mUiHandler.removeCallbacks(progressPoll);
        super.onDestroy();
    }

    @Subscribe
    public void onArtMessage(OttoMsgFromArt data) {
        // Only messages under the DVB plug-in name are handled; any other ART message is ignored.
        if (!"art.name@DVB".equals(data.name)) {
            return;
        }
        try {
            JSONObject jb = new JSONObject(data.message);
            String action = jb.optString("action");
            Log.d(TAG, "onArtMessage action = " + action);
            // An upgradeStatus with value -1 means the download failed. Other upgradeStatus
            // values, and other actions, fall through without effect.
            if ("upgradeStatus".equals(action) && "-1".equals(jb.optString("value"))) {
                finishWith("升级文件下载失败");
            } else if ("upgradeToDo".equals(action)) {
                // Polling stops before the install so that a late progress tick cannot overwrite
                // the install text.
                mUiHandler.removeCallbacks(progressPoll);
                textView.setText("正在安装升级文件，请勿断电");
                VGateLoadingTask.doUpgrade("now", jb, (type, result) -> {
                    // The result is handed to mUiHandler so that finishWith and the view change
                    // run on its thread. Type 0 means success; any other type is shown in the
                    // failure text.
                    mUiHandler.post(() -> finishWith(type == 0 ? "升级完成" : "升级失败(" + type + ")"));
                    return 0;
                });
            }
        } catch (Exception e) {
            Log.w(TAG, "failed to parse " + data.message, e);
        }
    }

    private void finishWith(String msg) {
        mUiHandler.removeCallbacks(progressPoll);
        // An empty msg leaves the current text in place.
        if (!TextUtils.isEmpty(msg) && textView != null) {
            textView.setText(msg);
        }
        // The 3 s delay keeps the outcome readable. getActivity() is checked again because the
        // fragment may be detached by then.
        mUiHandler.postDelayed(() -> {
            Activity activity = getActivity();
            if (activity != null) activity.finish();
        }, 3000);
    }
}
