package com.melsadex.join.homed.operator.usb;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;

public class BindDongleOverlay extends BaseFragment {
    private TextView hint;
    private ImageView qr;
    /**
     * This stays null when the intent carries no "entry" extra.
     */
    private DongleUpgradeApi.TodoEntry entry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        // The outer FrameLayout fills the container and supplies the translucent backdrop. The
        // card is added to it later with a fixed width.
        FrameLayout wrap = new FrameLayout(ctx);

        BaseMediaLayout root = new BaseMediaLayout(ctx);
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        // The card is opaque dark grey with corners rounded by 4dp.
        root.setBackgroundColor(0xff333333);
        root.setRadius(SysUtils.dp2px(4));
        {
            LinearLayout ll = new LinearLayout(ctx);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            root.addView(ll, lp);
            {
                // This is a 1px-high rule spanning the card's full width, painted with the theme's
                // primary focus drawable.
                View line = new View(ctx);
                line.setBackgroundDrawable(theme.getPrimaryFocusDrawable(0));
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, 1);
                ll.addView(line, lp2);
            }
            {
                TextView title = new TextView(ctx);
                title.setText("您的端子还未提交信息");
                ThemeWidgetBuilder.setDefaultTextStyle(theme, title, theme.textDp28);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2.topMargin = SysUtils.dp2px(20);
                lp2.bottomMargin = SysUtils.dp2px(20);
                ll.addView(title, lp2);
            }
            {
                // The QR view is a 280dp square with 10dp of white padding, so the image sits
                // inside a white frame. FIT_CENTER keeps the image's aspect ratio.
                qr = new ImageView(ctx);
                qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int pp = SysUtils.dp2px(10);
                qr.setPadding(pp, pp, pp, pp);
                qr.setBackgroundColor(0xffffffff);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(SysUtils.dp2px(280), SysUtils.dp2px(280));
                ll.addView(qr, lp2);
            }
            {
                // The hint is drawn at 70% opacity. Its text comes from entry.note in
                // onActivityCreated.
                hint = new TextView(ctx);
                ThemeWidgetBuilder.setDefaultTextStyle(theme, hint, theme.textDp22);
                hint.setAlpha(0.7f);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ll.addView(hint, lp2);
            }
            {
                Button btn = new Button(ctx);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(SysUtils.dp2px(220), SysUtils.dp2px(50));
                lp2.topMargin = SysUtils.dp2px(20);
                lp2.bottomMargin = SysUtils.dp2px(20);
                // The 25dp value passed here is half of the button's 50dp height.
                ThemeWidgetBuilder.setBgStyle(btn, theme, null, SysUtils.dp2px(25));
                ThemeWidgetBuilder.setDefaultTextStyle(theme, btn, theme.textDp24);
                ll.addView(btn, lp2);
                btn.setText("关闭");
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This finishes the whole activity, not just this fragment.
                        getActivity().finish();
                    }
                });
            }
        }


        // The card is 510dp wide, and -2 is WRAP_CONTENT, so its height follows its content.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(SysUtils.dp2px(510), -2);
        flp.gravity = Gravity.CENTER;
        wrap.addView(root, flp);

        // The alpha byte 0x66 is about 40% black, so the screen behind the card is dimmed.
        wrap.setBackgroundColor(0x66000000);
        return wrap;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String data = getActivity().getIntent().getStringExtra("entry");
        String TAG = getClass().getSimpleName();
        Log.d(TAG, "onActivityCreated data = " + data);
        // With a missing or empty extra, nothing is filled in and only the title, the empty QR
        // frame and the button are visible.
        if (!TextUtils.isEmpty(data)) {
            // The entry's note becomes the hint text, and its qrcode value is handed to the shared
            // image fetcher to load into the QR view.
            entry = HomedDataManager.gson.fromJson(data, DongleUpgradeApi.TodoEntry.class);
            hint.setText(entry.note);
            ThemeManager.sImageFetcher.loadImage(entry.qrcode, qr);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The wrapper itself is not made focusable, so requestFocus passes focus to a focusable
        // descendant; here that is the close button.
        getView().requestFocus();
    }
}
