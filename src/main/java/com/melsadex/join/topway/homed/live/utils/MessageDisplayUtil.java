package com.melsadex.join.topway.homed.live.utils;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melsadex.join.homed.stb.StbApp;

/**
 * The CA scroll message (OSD): one line of text scrolling across the top ("top" style) or the
 * bottom of the screen, count times (0 or less: until closed).
 */
public class MessageDisplayUtil {
    private static TextView sView;

    public static void showMessage(Activity activity, String msg, String style, int timeout, int count) {
        closeMessage();
        if (activity == null || TextUtils.isEmpty(msg)) {
            return;
        }
        TextView tv = new TextView(activity);
        tv.setText(msg);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(24);
        tv.setBackgroundColor(0x99000000);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setMarqueeRepeatLimit(count > 0 ? count : -1);
        tv.setHorizontallyScrolling(true);
        tv.setPadding(0, StbApp.dp2px(6), 0, StbApp.dp2px(6));
        tv.setSelected(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, "top".equalsIgnoreCase(style) ? Gravity.TOP : Gravity.BOTTOM);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(tv, lp);
        sView = tv;
    }

    public static void closeMessage() {
        if (sView != null) {
            ViewGroup parent = (ViewGroup) sView.getParent();
            if (parent != null) {
                parent.removeView(sView);
            }
            sView = null;
        }
    }
}
