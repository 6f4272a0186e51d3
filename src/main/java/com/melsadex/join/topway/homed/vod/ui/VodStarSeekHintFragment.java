/*
 * Displays a rounded hint that playback is limited to one star's segments, kept in step with the
 * host activity's activeStarTimeSequence. onRefresh hides the fragment when no sequence is active
 * and otherwise writes the star's name into the message, coloured green. While the hint is shown,
 * the fragment consumes every key.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.text.SpanUtils;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.topway.homed.vod.BaseFragment;

public class VodStarSeekHintFragment extends BaseFragment {

    public TextView mValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        View view = inflater.inflate(R.layout.vod_star_seek_hint, null);

        View frame = view.findViewById(R.id.frame);
        frame.setBackground(StaticResources.buildRoundRect(Color.parseColor("#a0000000"), SysUtils.dp2px(10)));
        mValue = (TextView) view.findViewById(R.id.hint);
        return view;
    }

    @Override
    public void onShow() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, escape, centre and enter close the whole activity, not just the hint.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            getActivity().finish();
        }
        // Returns true for every key, so nothing passes through to the player while the hint is
        // shown.
        return true;
    }

    @Override
    public void onRefresh() {
        if (getVodActivity().activeStarTimeSequence == null) {
            getUIManager().hideFragment(this);
        } else {
            String name = getVodActivity().activeStarTimeSequence.star_name;
            String text = "正在只看 " + name + " 片段";
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            // The colour span covers only the star name inside the message, not the surrounding
            // words.
            SpanUtils.append(ssb, text, name, new ForegroundColorSpan(Color.parseColor("#6FF719")), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            mValue.setText(ssb);
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onDataChange(int dataType, Object data) {
    }


}
