package com.melsadex.join.topway.homed.live.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.topway.homed.live.base.BaseFragment;

/**
 * The channel number in the top right corner while a number is typed or a channel is chosen; the
 * value is the number (shown with three digits) or the text to show.
 */
public class ChannelNumberFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        TextView number = new TextView(inflater.getContext());
        number.setId(R.id.channel_num);
        number.setTextColor(Color.WHITE);
        number.setTextSize(48);
        number.setShadowLayer(4, 2, 2, Color.BLACK);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        lp.topMargin = lp.rightMargin = StbApp.dp2px(40);
        root.addView(number, lp);
        return root;
    }

    @Override
    public void onRefresh() {
        TextView number = (TextView) getView().findViewById(R.id.channel_num);
        Object value = getValue();
        String text = value != null ? value.toString() : "";
        if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text) && text.length() < 9) {
            text = String.format("%03d", Integer.parseInt(text));
        }
        number.setText(text);
    }
}
