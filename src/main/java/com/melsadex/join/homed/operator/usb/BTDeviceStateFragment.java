/*
 * Shows one text line for each Bluetooth device state that the dongle protocol reports, all in a
 * single centred, themed TextView. The fragment is registered on the Otto bus from
 * onActivityCreated until onDestroy, and each state-change event rebuilds the whole text. onResume
 * also rebuilds it by calling the handler directly with a null event. This works because the
 * handler ignores its argument and reads every state from DongleManager.sMe.protocol.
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

import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.squareup.otto.Subscribe;

public class BTDeviceStateFragment extends BaseFragment {
    TextView textView;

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
        OttoUtils.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        OttoUtils.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing null is allowed because the handler never reads the event. This call refreshes
        // the text for changes made while the fragment was not resumed.
        onBTDeviceStateChange(null);
    }

    @Subscribe
    public void onBTDeviceStateChange(DongleProtocol.OttoBtDeviceStateChange e) {
        StringBuilder sb = new StringBuilder();
        // If no device states are returned, the text view is cleared to an empty string.
        for (DongleProtocol.BTDeviceState dsi : DongleManager.sMe.protocol.allDeviceStates()) {
            sb.append(dsi.type == 0 ? "RC" : ("" + dsi.type))
                    .append("|  ").append(dsi.mac)
                    .append("    ")
                    .append(dsi.status > 0 ? "ON" : "OFF")
                    .append(dsi.battery > 0 ? ("[" + dsi.battery + "]") : "")
                    .append(dsi.batteryVoltage > 0 ? ("(" + dsi.batteryVoltage + "mV)") : "")
                    .append(dsi.temperature != -1f ? ("[" + dsi.temperature + "℃]") : "")
                    .append("    ").append(TimeHelper.getDetailTime(dsi.updateTime))
                    .append("\n");
        }
        textView.setText(sb.toString());
    }
}
