/*
 * Lets a tester type an IR code and send it through the dongle. Pressing Done or Enter in the
 * single-line field passes the trimmed text to sendCode, which checks the dongle state and writes
 * the outcome into the status line above the field.
 */
package com.melsadex.join.homed.operator.usb;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;

import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;

/**
 * IR test ("dongle_ir_test"): the IR code typed in is sent through the dongle's IR emitter.
 */
public class DongleIRTestFragment extends BaseFragment {
    static final String TAG = "DongleIRTestFragment";
    TextView stateView;
    EditText codeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        theme.setBackground(root, ThemeManager.sImageFetcher);

        stateView = new TextView(context);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, stateView, theme.textDp28);
        stateView.setText("输入红外码后按确定发送");
        root.addView(stateView);

        codeView = new EditText(context);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, codeView, theme.textDp28);
        codeView.setSingleLine(true);
        codeView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeView.setOnEditorActionListener((v, actionId, event) -> {
            // A soft-keyboard Done arrives with no event, and a hardware Enter arrives as a down
            // and an up event; sending only for null or ACTION_DOWN sends once per press, and
            // returning true consumes both.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                sendCode(v.getText().toString().trim());
            }
            return true;
        });
        // Fixed field width of 600 pixels, since LayoutParams sizes are in pixels.
        root.addView(codeView, new LinearLayout.LayoutParams(600, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * Checks run in order: empty input is ignored without touching the status; a closed dongle or
     * a busy protocol each just sets a status text; only when all pass is the code sent and
     * echoed.
     */
    void sendCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        if (!DongleManager.sMe.isDongleOpened()) {
            stateView.setText("Dongle未连接");
            return;
        }
        if (DongleManager.sMe.protocol.isBusy()) {
            stateView.setText("Dongle通信中，请稍后再试");
            return;
        }
        Log.d(TAG, "sendIR " + code);
        DongleManager.sMe.protocol.sendIR(code);
        stateView.setText("已发送：" + code);
    }
}
