/*
 * Shows a row of single-character TextViews as an entry field; append, del and clear edit the
 * shared StringBuilder, and updateText redraws every cell from it. In password mode the newest
 * character stays readable briefly, and a delayed handler message redraws the cells so that it
 * turns into "*" after starDuration. A cell cursor is kept in index, where -1 means the group is
 * inactive; when active, the cursor follows the next empty cell. Filling every cell notifies the
 * completion listener.
 */
package com.melsadex.join.homed.stb.account.admin;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.stb.StaticResources;

public class InputGroup {
    public TextView[] digits;
    /**
     * -1 means no cell is selected and the group is inactive; NumberKeyboard treats any other
     * value as marking the active group.
     */
    public int index = -1;
    static final String TAG = InputGroup.class.getSimpleName();
    public StringBuilder builder = new StringBuilder();
    /**
     * How long, in milliseconds, the newest character stays readable before it is masked.
     */
    long starDuration = 1000;
    public boolean isPassword = true;
    private OnInputCompleteListener completeListener;
    public void setOnInputCompleteListener(OnInputCompleteListener l){
        completeListener = l;
    }

    public InputGroup(int textColorMode, boolean isSetBgDrawable, int maxCount, View root, int... resIds){
        if (resIds == null)
            return;

        // -1 means one cell per supplied id; ids beyond maxCount have their views hidden and are
        // not kept in digits.
        if (maxCount == -1) maxCount = resIds.length;
        digits = new TextView[maxCount];
        for (int i = 0; i < resIds.length; i++) {
            if (i >= maxCount){
                root.findViewById(resIds[i]).setVisibility(View.GONE);
                continue;
            }
            digits[i] = (TextView) root.findViewById(resIds[i]);
            float rd = SysUtils.dp2px(8.0F);
            // Mode 0 gives white text on translucent white backgrounds; any other value gives
            // black text on translucent black.
            if (textColorMode == 0){
                if (isSetBgDrawable)
                    digits[i].setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(0x80ffffff, rd), StaticResources.buildRoundRect(0x80ffffff, rd), StaticResources.buildRoundRect(0x30ffffff, rd)));
                digits[i].setTextColor(0xffffffff);
            }else{
                if (isSetBgDrawable)
                    digits[i].setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(0x50000000, rd), StaticResources.buildRoundRect(0x50000000, rd), StaticResources.buildRoundRect(0x20000000, rd)));
                digits[i].setTextColor(0xff000000);
            }
            digits[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        }
    }
    public InputGroup(View root, int... resIds){
        this(0, root, resIds);
    }
    public InputGroup(int textColorMode, View root, int... resIds){
        this(textColorMode, true, -1, root, resIds);
    }
    public InputGroup(int textColorMode, int maxCount, View root, int... resIds){
        this(textColorMode, true, maxCount, root, resIds);
    }

    /**
     * Only the cell at index is marked selected, so passing -1 deselects every cell.
     */
    public void setIndex(int index){
        if (this.index == index)
            return;
        this.index = index;
        for (int i = 0; i < digits.length; i++){
            digits[i].setSelected(i == index);
        }
    }

    public void clear(){
        builder.setLength(0);
        // Drops any pending unmask redraw, since nothing is left to mask.
        uiHandler.removeMessages(0);
        updateText();
        if (index != -1)
            setIndex(0);
    }

    public void del(){
        if (builder.length() > 0){
            uiHandler.removeMessages(0);
            // Zero makes the reveal window count as expired, so the character that is now last is
            // drawn as "*" at once.
            lastAddTime = 0;

            builder.setLength(builder.length() - 1);
            updateText();
            if (index != -1)
                updateIndex();
        }
    }

    /**
     * Puts the cursor on the next empty cell, clamped to the last one: with 4 cells, 2 characters
     * give index 2 and 4 characters give index 3.
     */
    public void updateIndex(){
        setIndex(Math.min(builder.length(), digits.length - 1));
    }

    long lastAddTime;
    public void append(String text){
        // With the cursor on the last cell, the last character is cut first so new input
        // overwrites it: "1234" plus "5" becomes "1235".
        if (index != -1 && index == digits.length - 1){
            builder.setLength(digits.length - 1);
        }

        if (builder.length() < digits.length) {
            lastAddTime = SystemClock.elapsedRealtime();
            builder.append(text);
            updateText();

            uiHandler.removeMessages(0);
            // The extra 100 ms makes the redraw run after lastAddTime + starDuration has passed,
            // so the newest character is masked by then.
            uiHandler.sendEmptyMessageDelayed(0, 100 + starDuration);
            if (index != -1)
                updateIndex();
        }

        // Checked after every append, so a full group that is appended to again reports completion
        // again.
        if (builder.length() == digits.length){
            if (completeListener != null)
                completeListener.onInputComplete(this);
        }
    }

    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            updateText();
            return false;
        }
    };
    private Handler uiHandler = new WeakRefHandler(callback);

    private void updateText(){
        String value = builder.toString();
        for (int i = 0; i < digits.length; i++){
            String text = "";
            if (i < value.length()){
                // In password mode every character but the last is masked; the last is masked only
                // once starDuration has elapsed since it was added.
                if (isPassword && (i != value.length() - 1 || lastAddTime + starDuration <= SystemClock.elapsedRealtime()))
                    text = "*";
                else
                    text = value.substring(i, i + 1);
            }
            digits[i].setText(text);
        }
    }

    public interface OnInputCompleteListener{
        void onInputComplete(InputGroup group);
    }
}
