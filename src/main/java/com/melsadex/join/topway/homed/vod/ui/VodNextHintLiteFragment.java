/*
 * A lighter end-of-playback hint: a gradient shade, one themed button built in code and a hint
 * text. onShow stores the shown value as rawMsg and starts a 200 ms handler loop. That loop
 * appends a two-digit seconds suffix while 10 or fewer seconds remain and restores the bare
 * message otherwise. The button shows the activity's end fragment and hides this one, and every
 * arrow key is swallowed so focus stays on the button.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.IViewGroupSelector;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.RecommendManager;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerListener;

import java.util.List;

public class VodNextHintLiteFragment extends BaseFragment implements RecommendManager.OnDataChangeListener {
    TextView hintText;
    View btnNext;
    String rawMsg;

    /**
     * Appended to rawMsg with a leading space and zero padding, so 7 seconds becomes " (07)".
     */
    String timeFormat=" (%02d)";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.vod_frag_next_hint_lite, container, false);
        initView(view);
        return view;
    }


    private void initView(View view) {
        View shadow = view.findViewById(R.id.shadow);
        shadow.setBackgroundDrawable(StaticResources.buildRoundRect(
                new int[]{0, 0xbb000000, 0xff000000},
                GradientDrawable.Orientation.BOTTOM_TOP, 0));

        ThemeManager.Theme theme = ThemeManager.mainTheme;
        // The inflated root view itself must implement IViewGroupSelector, or this cast throws.
        ThemeSelectorHelper.setupSelector(((IViewGroupSelector) view).getViewGroupSelector(), theme);
        LinearLayout root = view.findViewById(com.melsadex.join.jscn.sdk.R.id.wrap);
        root.addView(btnNext = ThemeWidgetBuilder.buildButton(view.getContext(), theme, theme.textDp22));
        // The button config is looked up by key. When present its text is set as HTML; when null a
        // literal label, fixed padding and the "main_text" focus config are used instead.
        ThemeManager.ButtonItem config = ThemeManager.getButton("vod_next_hint_btn");
        ThemeWidgetBuilder.setButtonStyle(btnNext, theme, config, SysUtils.dp2px(24));
        TextView tv = btnNext.findViewById(R.id.name);
        if (config != null) {
            StringConfig.setHtmlText(tv, config.text);
        } else {
            tv.setText("立即播放");
            btnNext.setPadding(SysUtils.dp2px(12), SysUtils.dp2px(10), SysUtils.dp2px(10), SysUtils.dp2px(12));
            ThemeWidgetBuilder.setFocusConfig(btnNext, "main_text");
        }

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the end fragment first, then hides this hint.
                getVodActivity().showEndFragment();
                getUIManager().hideFragment(VodNextHintLiteFragment.this);
            }
        });

        hintText = view.findViewById(tvkit.item.R.id.text);
        hintText.setAlpha(0.85f);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, hintText, theme.textDp28);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onShow() {
        // The shown value must be a String or null, since any other type fails this cast.
        rawMsg = (String) getValue();
        Log.d(TAG, "onShow" + " rawMsg= " + rawMsg);
        hintText.setText(rawMsg);
        mHandler.sendEmptyMessage(0);

        btnNext.requestFocus();
    }


    @Override
    public void handleFragmentMessage(Message msg) {
        // Removing before re-posting keeps only one pending tick, so repeated onShow calls do not
        // speed up the loop.
        if (msg.what == 0) {
            updateCountDown();
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, 200);
        } else super.handleFragmentMessage(msg);
    }


    /**
     * Each tick rebuilds the text from rawMsg, so the suffix never piles up. For example, d=300
     * and p=295 give rawMsg plus " (05)". With no player the text is left as it was.
     */
    public void updateCountDown() {
        VideoPlayerListener player = getVodActivity().videoPlayerControl;
        if (player != null) {
            long d = player.getDuration() / 1000, p = player.getCurrentPosition() / 1000;
            if (d > 0 && (d - p) <= 10) {
                hintText.setText(rawMsg + String.format(timeFormat, (d - p)));
            } else {
                hintText.setText(rawMsg);
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // All four arrows are consumed without moving focus, which keeps focus on the single
        // button.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onHide() {
        // Stops the 200 ms loop so the hidden text is no longer rewritten.
        mHandler.removeMessages(0);
    }

    @Override
    public void onDataChange(int type, Object result) {

    }

    @Override
    public void onDataChange(int type, List<Program> list) {
    }
}
