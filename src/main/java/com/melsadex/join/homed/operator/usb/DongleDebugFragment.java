/*
 * Shows the dongle driver's debug log on one full-screen text view while the screen is visible.
 * onResume subscribes to the event bus and turns on the protocol's debug flag, and onPause turns
 * the flag off before unsubscribing. Each posted message joins a rolling window of recent lines,
 * and the whole window is redrawn.
 */
package com.melsadex.join.homed.operator.usb;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.squareup.otto.Subscribe;

import java.util.ArrayDeque;

/**
 * Dongle debug console ("dongle_debug"): while it shows, the dongle driver posts its log lines,
 * and the latest of them are listed.
 */
public class DongleDebugFragment extends BaseFragment {
    /**
     * Window size: the 31st message drops the oldest, so at most 30 lines show.
     */
    static final int MAX_LINES = 30;
    TextView textView;
    private final ArrayDeque<String> lines = new ArrayDeque<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(inflater.getContext());
        ThemeManager.mainTheme.setBackground(textView, ThemeManager.sImageFetcher);
        ThemeWidgetBuilder.setDefaultTextStyle(ThemeManager.mainTheme, textView, ThemeManager.mainTheme.textDp18);
        // Bottom gravity keeps the newest line, which is appended last, at the bottom edge as the
        // window rolls.
        textView.setGravity(Gravity.BOTTOM | Gravity.START);
        return textView;
    }

    @Override
    public void onResume() {
        super.onResume();
        OttoUtils.registerOnUiThread(this);
        DongleManager.sMe.protocol.debugMsg = true;
    }

    @Override
    public void onPause() {
        DongleManager.sMe.protocol.debugMsg = false;
        OttoUtils.unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onDongleDebugMsg(DongleProtocol.OttoDongleDebugMsg e) {
        // Appends, trims from the front, then rebuilds the whole text from the deque in order,
        // oldest first, each line ending in a newline.
        lines.addLast(e.msg);
        while (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        textView.setText(sb);
    }
}
