/*
 * Shows the latest HID key message from the Otto event bus as text inside a themed, non-focusable
 * banner. lastMsg is static, so a recreated overlay shows the last message at once.
 */
package com.melsadex.join.homed.operator.usb;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.squareup.otto.Subscribe;

public class HidDebugOverlay extends BaseFragment {
    public static final String KEY = "dongle_hid_overlay";
    public static DongleProtocol.OttoDongleHidMsg lastMsg;
    private TextView tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ThemeManager.ButtonItem item = ThemeManager.getButton(KEY);
        // With no theme button configured for KEY there is no view. The bus registration in
        // onCreate still happens, so lastMsg keeps updating.
        if (item == null) return null;

        ThemeManager.Theme theme = ThemeManager.mainTheme;
        // The overlay must not take key focus away from the screen under it.
        item.focusable = false;

        FrameLayout root = new FrameLayout(inflater.getContext());
        View banner = ThemeWidgetBuilder.buildButton(inflater.getContext(), theme, theme.textDp24);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The optional root_gravity theme option positions the banner inside the root frame.
        String gravity = item.getOption("root_gravity");
        if (gravity != null) {
            lp.gravity = ThemeWidgetBuilder.parseGravity(gravity);
        }
        root.addView(banner, lp);
        ThemeWidgetBuilder.setButtonStyle(banner, theme, item, 0);
        ThemeWidgetBuilder.setLayoutBounds(item, banner);

        tv = (TextView) banner.findViewById(R.id.name);
        updateDisplay();
        return root;
    }

    @Subscribe
    public void onHidMsg(DongleProtocol.OttoDongleHidMsg e) {
        // Stored before display so a message received while there is no view is still shown once
        // the view is built.
        lastMsg = e;
        updateDisplay();
    }

    @Override
    public void updateDisplay() {
        // Covers both cases: no message yet, and no view because the theme entry is missing.
        if (lastMsg == null || tv == null) return;
        String msg = "状态: " + lastMsg.status + " HID: " + lastMsg.hidkey + " 间隔: " + lastMsg.internal + " 总D: " + lastMsg.downtotal + " 总U: " + lastMsg.uptotal;
        tv.setText(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, not the view's lifetime, so events keep
        // arriving while the view is torn down.
        OttoUtils.registerOnUiThread(this);
    }

    @Override
    public void onDestroy() {
        OttoUtils.unregister(this);
        super.onDestroy();
    }
}
