/*
 * Full-screen confirm or cancel dialog whose tip asks, by default, whether to delete all play
 * records, styled from ThemeManager.mainTheme. onCreate inflates the layout, applies theme text
 * sizes and rounded backgrounds to the tip, the divider line and the two buttons, and registers
 * the dialog itself as the buttons' click listener. A click reports true for confirm or false
 * otherwise to the optional listener passed to the constructor, then dismisses the dialog.
 */
package com.melsadex.join.homed.stb.user.style.wn;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.ui.user.R;

public class DeleteTipDialog extends Dialog implements View.OnClickListener {
    private Button mBtnCancel;
    private Button mBtnConfirm;
    private OnDialogResultListener mListener;

    public DeleteTipDialog(Context context, int themeResId, OnDialogResultListener listener) {
        super(context, themeResId);
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_dialog_delete_tip);
        // -1 is MATCH_PARENT for width and height; together with the zeroed decor padding the
        // dialog content fills the whole window.
        getWindow().setLayout(-1, -1);
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        BaseMediaLayout layout = (BaseMediaLayout) findViewById(R.id.user_dialog_delete_tip_content);
        layout.enableHardwareLayer = false;
        // Five dp converted to pixels, used both as the content corner radius and as the radius of
        // both button backgrounds.
        int dp5 = SysUtils.dp2px(5);
        layout.setRadius(dp5);
        TextView tip = (TextView) findViewById(R.id.user_dialog_delete_tip_tv_hint);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, tip, theme.textDp24);
        // The text can be replaced through the ext string key user_delete_all_tip; the built-in
        // Chinese text is shown only when no value is configured.
        tip.setText(StringConfig.getExtString("user_delete_all_tip", "确定删除全部播放记录？"));
        View line = findViewById(R.id.user_dialog_delete_tip_top_line);
        line.setBackgroundDrawable(theme.getPrimaryFocusDrawable(0));
        mBtnConfirm = (Button) findViewById(R.id.user_dialog_delete_tip_btn_confirm);
        mBtnCancel = (Button) findViewById(R.id.user_dialog_delete_tip_btn_cancel);
        mBtnConfirm.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, mBtnConfirm, theme.textDp28);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, mBtnCancel, theme.textDp28);
        ThemeWidgetBuilder.setBgStyle((View) mBtnConfirm, theme, null, dp5, 0);
        ThemeWidgetBuilder.setBgStyle((View) mBtnCancel, theme, null, dp5, 0);
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            // Any clicked view other than the confirm button, that is cancel, counts as not
            // confirmed; the dialog is dismissed even when no listener was supplied.
            mListener.onDialogResult(view.getId() == R.id.user_dialog_delete_tip_btn_confirm);
        }
        dismiss();
    }

    public interface OnDialogResultListener {
        void onDialogResult(boolean confirmed);
    }
}
