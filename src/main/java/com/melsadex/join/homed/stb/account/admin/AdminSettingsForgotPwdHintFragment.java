/*
 * Shows themed forgot-password guidance text with one button that dismisses the screen through the
 * activity's back handling. The text comes from StringConfig, and the button is focused once the
 * activity is ready.
 */
package com.melsadex.join.homed.stb.account.admin;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.SelectorFrameLayout;

import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.ext.R;

public class AdminSettingsForgotPwdHintFragment extends BaseFragment {
    private Button btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.admin_frag_settings_forgot_pwd_hint, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // btn is assigned in initView from onCreateView, which runs before this callback, so it is
        // not null here.
        btn.requestFocus();
    }

    private void initView(View view) {
        ThemeManager.Theme theme = ThemeManager.mainTheme;

        theme.setBackground(view, null);
        TextView hint = view.findViewById(R.id.hint);
        // The first field is used whenever it is non-empty; a null or empty value falls back to
        // the second field.
        if (!TextUtils.isEmpty(StringConfig.sChildLockFogotPwdHint)) {
            StringConfig.setHtmlText(hint, StringConfig.sChildLockFogotPwdHint);
        } else {
            StringConfig.setHtmlText(hint, StringConfig.sChildLockForgotPwdHint);
        }
        SelectorFrameLayout wrap = view.findViewById(R.id.btn_wrap);
        wrap.setSelector(getResources().getDrawable(R.drawable.t9_f1));
        btn = view.findViewById(R.id.btn);
        // One 8dp radius, converted to pixels, is shared by both background shapes so the corners
        // match in both states.
        float r = SysUtils.dp2px(8.0F);
        // Text colour and background each pair the theme's focus colour with its plain colour, so
        // the button looks different when it holds focus.
        btn.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
        btn.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, r), StaticResources.buildRoundRect(theme.commonItemBgColor, r)));
        btn.setText("我知道了！");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ForgotPwdHintFragment", "onClick: onBackPressed");
                // Delegates to the activity's back behaviour instead of finishing directly, so the
                // host activity decides what closing means.
                getActivity().onBackPressed();
            }
        });
    }
}
