/*
 * Shows the device base info from InfoCollectManager over the screen in a semi-transparent text
 * view. On each resume the info is gathered on a new thread and formatted one key per line. The
 * text is then posted to the UI handler for display.
 */
package com.melsadex.join.homed.operator.usb;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Device information overlay ("device_info"): the base information the device reports to the
 * cloud (InfoCollectManager), one "key: value" line each.
 */
public class DeviceInfoOverlay extends BaseFragment {
    static final String TAG = "DeviceInfoOverlay";
    TextView textView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(inflater.getContext());
        // 0xCC000000 is black at alpha 0xCC (204 of 255, about 80%), so the screen behind stays
        // faintly visible.
        textView.setBackgroundColor(0xCC000000);
        ThemeWidgetBuilder.setDefaultTextStyle(ThemeManager.mainTheme, textView, ThemeManager.mainTheme.textDp24);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // setPadding takes pixels, not dp.
        textView.setPadding(80, 40, 80, 40);
        return textView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getBaseInfo runs on its own thread, off the UI thread. Because a new thread starts on
        // every resume, coming back to the screen refreshes the text.
        new Thread(TAG) {
            @Override
            public void run() {
                String text;
                try {
                    JSONObject info = InfoCollectManager.get(StbApp.sApp).getBaseInfo();
                    StringBuilder sb = new StringBuilder();
                    for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Each value is appended through its string form, so nested objects and
                        // arrays print as JSON text. Keys follow the JSONObject's iteration order.
                        sb.append(key).append(": ").append(info.opt(key)).append('\n');
                    }
                    text = sb.toString();
                } catch (Exception e) {
                    // Any exception, including a null info that fails at keys(), shows the failure
                    // text instead.
                    Log.w(TAG, "getBaseInfo failed", e);
                    text = "获取设备信息失败";
                }
                final String shown = text;
                mUiHandler.post(() -> {
                    if (textView != null) textView.setText(shown);
                });
            }
        }.start();
    }
}
