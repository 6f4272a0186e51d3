/*
 * Shows a numeric keypad screen and returns the typed digits through a callback. Builder.start
 * stores its builder in a static field and launches StubActivityA, naming this fragment and
 * setting NO_HISTORY. The fragment then reads its theme, texts, initial input, formatter and
 * callback from that static builder, so start must run before the fragment is created, and only
 * one builder is active at a time. Key presses edit the raw digit string, which is always shown
 * through the formatter. OK finishes the activity, the first pause hands the digits to the
 * callback, and onDestroy clears the static builder.
 */
package com.melsadex.join.homed.stb.input;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.pay.PayDialogUtil;
import com.melsadex.join.homed.stb.stub.StubActivityA;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;

import java.util.ArrayList;
import java.util.List;

public class NumberInputFragment extends BaseFragment {

    /**
     * Shared between Builder.start and the fragment; each view method below reads from it, so it
     * must be set while the fragment is alive.
     */
    static Builder builder;
    private TextView input;
    private WeightGridLayout grid;

    public static Builder create(String themeId) {
        return new Builder(themeId);
    }

    public static final String OK = "确定";
    public static final String DEL = "删除";
    /**
     * Formatter that delegates to PayDialogUtil.formatCellNumber for display only; the callback
     * still receives the unformatted digits.
     */
    public static TextFormatter PHONE = text -> PayDialogUtil.formatCellNumber(text);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        ThemeManager.Theme theme = builder.theme;
        final LayoutBuilder lb = new LayoutBuilder(ctx, LinearLayout.class)
                .padding(0, 95, 0, 0)
                .orientation(LinearLayout.VERTICAL);
        theme.setBackground((View) lb.getView(), ThemeManager.sImageFetcher);
        lb.addText(TextView.class)
                .text(builder.title)
                .color(theme.primaryTextColor)
                .size(theme.textDp32)
                .margin(200, 200, 0, 30)
                .layout(-2, -2);
        input = (TextView) lb.addText(TextView.class)
                .color(theme.primaryTextColor)
                .hint(builder.hint)
                .size(theme.textDp65)
                .hintColor(ResUtils.tintAlpha(0.4f, theme.primaryTextColor))
                .gravity(Gravity.CENTER)
                .margin(200, 200, 0, 0)
                .padding(16)
                .bg(theme.commonItemBgColor)
                .layout(-1, 164)
                .getView();
        //占位
        lb.add(View.class).layout(-1, 0)
                .weight(1.0f);
        //输入框
        grid = (WeightGridLayout) lb.add(FrameLayout.class)
                .bg(theme.commonItemBgColor)
                .layout(-1, 300)
                .add(WeightGridLayout.class)
                .layout(390, 220)
                .layoutGravity(Gravity.CENTER)
                .getView();

        // Twelve keys in this order: 1 to 9, then DEL, 0, OK.
        List<String> mList = new ArrayList<>();

        for (int i = 1; i < 10; i++) {
            mList.add(i + "");
        }

        mList.add(DEL);
        mList.add("0");
        mList.add(OK);

        grid.setAdapter(new KeyboardAdapter(mList));
        // builder.input may be null; addNum and deleteNum both tolerate a null raw.
        raw = builder.input;
        updateInput();
        return (View) lb.root().getView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focus starts on the keypad so key navigation works at once.
        grid.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Digits are delivered even if the user leaves without pressing OK, because OK only
        // finishes the activity.
        CallbackT<String> callback = builder.callback;
        // the number is handed back once, at the first pause
        builder.callback = null;
        if (callback != null) {
            callback.onCallback(0, raw);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the static reference once this fragment is gone.
        builder = null;
    }

    /**
     * The unformatted digits; only the display goes through the formatter.
     */
    private String raw = "";

    /**
     * Appends one key label, so "12" plus "3" gives "123", then refreshes the display.
     */
    private void addNum(String num) {
        if (raw == null) {
            raw = "";
        }
        raw += num;
        updateInput();
    }

    private void updateInput() {
        input.setText(builder.formatter != null ? builder.formatter.format(raw) : raw);
    }

    /**
     * Removes the last character, so "123" becomes "12"; an empty string stays empty.
     */
    private void deleteNum() {
        if (!TextUtils.isEmpty(raw)) {
            raw = raw.substring(0, raw.length() - 1);
        }
        updateInput();
    }


    /**
     * Each key's label is stored as its view tag, which onClick reads to choose the action.
     */
    class KeyboardAdapter extends ArrayLoopWeightGridAdapter<String> implements View.OnClickListener {

        public KeyboardAdapter(List<String> items) {
            super(12);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(items);
            setLineSize(4);
        }

        @Override
        public void bindData(View v, int position) {
            String data = getItem(position);
            TextView textView = (TextView) v;
            textView.setText(data);
            // OK and DEL are redrawn at textDp24, smaller than the textDp28 that createView gives
            // the digits.
            if (data.equals(OK) || data.equals(DEL)) {
                textView.setTextSize(builder.theme.textDp24);
            }
            v.setTag(data);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView textView = new TextView(parent.getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setFocusable(true);
            ThemeWidgetBuilder.setDefaultTextStyle(builder.theme, textView, builder.theme.textDp28);
            ThemeWidgetBuilder.setTextOnlyStyle(textView, builder.theme, null, SysUtils.dp2px(6));
            textView.setOnClickListener(this);
            return textView;
        }

        @Override
        public int getXSpace() {
            return StbApp.dp2px(12);
        }

        @Override
        public int getYSpace() {
            return StbApp.dp2px(11);
        }

        @Override
        public void onClick(View v) {
            String num = (String) v.getTag();
            if (num.equals(OK)) {
                // Finishing the activity pauses the fragment, which is when onPause delivers raw.
                getActivity().finish();
            } else if (num.equals(DEL)) {
                deleteNum();
            } else {
                addNum(num);
            }
        }
    }


    public interface TextFormatter {
        CharSequence format(String raw);
    }

    /**
     * Its fields are package-private and read directly by the fragment and the adapter.
     */
    public static class Builder {
        ThemeManager.Theme theme;
        String input;
        CharSequence title;
        CharSequence hint;
        CallbackT<String> callback;
        TextFormatter formatter;

        Builder(String themeId) {
            this.theme = ThemeManager.getTheme(themeId);
        }

        public Builder formatter(TextFormatter f) {
            formatter = f;
            return this;
        }

        public Builder callback(CallbackT<String> callback) {
            this.callback = callback;
            return this;
        }

        public Builder input(String input) {
            this.input = input;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder hint(CharSequence hint) {
            this.hint = hint;
            return this;
        }

        /**
         * Overwrites any earlier static builder; NO_HISTORY keeps the keypad activity out of the
         * back stack.
         */
        public void start(Context ctx) {
            NumberInputFragment.builder = this;
            Intent intent = new Intent(ctx, StubActivityA.class);
            intent.putExtra("fragment", NumberInputFragment.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            ctx.startActivity(intent);
        }
    }
}
