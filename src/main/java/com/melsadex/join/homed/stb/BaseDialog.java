/*
 * Dialog base adding an optional per-second count-down, hover-to-focus and layered key dispatch.
 * The count-down is set with chained setters before the dialog starts. onStart posts the first
 * MSG_COUNT_DOWN, and handleUiMessage calls onCountDown and reposts with one second less until
 * zero. At zero the action view is clicked or the dialog is dismissed. Key presses can cancel or
 * restart the count. Keys then pass through the app-wide dialog handler, KeyConfigManager with 1,
 * normal dispatch and KeyConfigManager with -1. onStop clears every pending message.
 */
package com.melsadex.join.homed.stb;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.util.BeanFactory;

/**
 * Supports count down: override {@link #onCountDown(int)} and {@link #onCountDownCancelled()} first,
 * then {@link #countDown(int, boolean)} maybe followed by {@link #countDownText(View, TextView, String, CharSequence)},
 * or {@link #resettable(boolean)}.
 */
public class BaseDialog extends Dialog {
    public static final int MSG_COUNT_DOWN = 1;

    /**
     * -1 means no count-down; onStart starts one only for values above zero.
     */
    private int countDown = -1;
    private boolean countDownCancellable = true;
    private boolean countDownReset = false;

    public interface OnCountDownListener {
        boolean onCountDown(BaseDialog dlg, int second);

        void onCountDownCancelled(BaseDialog dlg);
    }

    private OnCountDownListener countDownListener;
    private TextView countDownText;
    private String countDownTextFormat;
    private CharSequence textOrigin;
    private View countDownBtn;

    public static class BaseCountDownListener implements OnCountDownListener {
        @Override
        public boolean onCountDown(BaseDialog dlg, int second) {
            return false;
        }

        @Override
        public void onCountDownCancelled(BaseDialog dlg) {

        }
    }

    public interface ID {
        String INPUT_PHONE = "dlg_input_phone";
        String EDTV = "dlg_edtv";
        String ORDER_CONFIRM = "dlg_order_confirm";
    }

    public String mDlgId = "dlg_default";
    public String TAG = getClass().getSimpleName();
    /**
     * Sends every handler message to handleUiMessage, which subclasses may override; returning
     * true marks it handled.
     */
    private Handler.Callback callback = msg -> {
        handleUiMessage(msg);
        return true;
    };
    public Handler mUiHandler = new WeakRefHandler(callback);
    /**
     * When false, the app-wide dialogDispatchKeyEvent step is skipped.
     */
    public boolean dispatchDialogGlobalKeyEvent = true;

    public BaseDialog(Context context) {
        super(context);
        DisplayMetricsUtil.fakeScreenSWDP(context, 1280);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        DisplayMetricsUtil.fakeScreenSWDP(context, 1280);
    }

    protected BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        DisplayMetricsUtil.fakeScreenSWDP(context, 1280);
    }

    protected void handleUiMessage(Message msg) {
        switch (msg.what) {
            case MSG_COUNT_DOWN:
                // msg.obj holds the remaining seconds; e.g. countDown(3, ...) calls onCountDown
                // with 3, 2, 1 and 0 one second apart, and then stops.
                int val = (Integer) msg.obj;
                onCountDown(val);
                if (val > 0) {
                    Message m = mUiHandler.obtainMessage(MSG_COUNT_DOWN, val - 1);
                    mUiHandler.sendMessageDelayed(m, 1000);
                }
                break;
        }
    }

    protected void onCountDown(int second) {
        // A listener returning true replaces all default handling, including the end action at
        // zero.
        if (countDownListener != null && countDownListener.onCountDown(this, second)) return;
        if (countDownText != null && countDownTextFormat != null) {
            // The format gets the seconds as its one argument and is set as HTML; e.g. "%d s"
            // shows "3 s".
            StringConfig.setHtmlText(countDownText, String.format(countDownTextFormat, second));
        }
        if (second <= 0) {
            Log.d(TAG, "onCountDown end btn  = " + countDownBtn);
            // The action view's click handler runs instead of dismiss, so the dialog stays open
            // unless that handler closes it.
            if (countDownBtn != null) countDownBtn.performClick();
            else dismiss();
        }
    }

    protected void onCountDownCancelled() {
        Log.d(TAG, "onCountDownCancelled");
        if (countDownListener != null) countDownListener.onCountDownCancelled(this);
        // Puts back the text shown before the count-down, when one was given.
        if (countDownText != null && textOrigin != null) {
            countDownText.setText(textOrigin);
        }
    }

    public BaseDialog dlgId(String id) {
        this.mDlgId = id;
        return this;
    }

    /**
     * Read only in onStart, so it must be set before the dialog starts; cancellable lets the first
     * key press stop the count.
     */
    public BaseDialog countDown(int seconds, boolean cancellable) {
        countDown = seconds;
        countDownCancellable = cancellable;
        return this;
    }

    /**
     * Reset current countDown value to the initial countDown value
     * on key events that do not cancel the count down.
     */
    public BaseDialog resettable(boolean reset) {
        countDownReset = reset;
        return this;
    }

    /**
     * A null action view means dismiss at zero; a null format leaves the text unchanged.
     */
    public BaseDialog countDownText(View actionView, TextView countDownText, String textFormat, CharSequence textOrigin) {
        this.countDownBtn = actionView;
        this.countDownText = countDownText;
        this.countDownTextFormat = textFormat;
        this.textOrigin = textOrigin;
        return this;
    }

    public BaseDialog onCountDown(OnCountDownListener l) {
        countDownListener = l;
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart dlgId = " + mDlgId + ", countDown = " + countDown);
        if (countDown > 0) {
            // sendToTarget posts without delay, so the first tick shows the full value.
            mUiHandler.obtainMessage(MSG_COUNT_DOWN, countDown).sendToTarget();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop dlgId = " + mDlgId);
        // Clears count-down ticks and any other pending message, so a reopened dialog starts
        // fresh.
        mUiHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        Log.d(TAG, "dispatchGenericMotionEvent " + ev);
        // The option defaults to 1, which turns on focus following the pointer.
        if (BusinessConfig.getExtIntOption("host.hover_focus", 1) == 1) {
            if (ev.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                View v = BeanFactory.sMe.findFocusableView(getWindow().getDecorView(), ev.getX(), ev.getY());
                Log.d(TAG, "dispatchGenericMotionEvent findFocusableView result=" + v);
                // Focus is requested only when the view under the pointer neither has nor contains
                // focus.
                if (v != null && !v.isFocused() && !v.hasFocus()) {
                    boolean ret = v.requestFocus();
                    Log.d(TAG, "dispatchGenericMotionEvent requestFocus result=" + ret);
                }
            }
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Stamps the time of every key event in a static on HostActivity.
        HostActivity.lastKeyEventTime = SystemClock.elapsedRealtime();
        // Cancels only on key down and only while a tick is pending; the matching key up finds no
        // tick and does nothing.
        if (countDownCancellable && mUiHandler.hasMessages(MSG_COUNT_DOWN)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            mUiHandler.removeMessages(MSG_COUNT_DOWN);
            onCountDownCancelled();
        } else if (countDownReset && mUiHandler.hasMessages(MSG_COUNT_DOWN)) {
            mUiHandler.removeMessages(MSG_COUNT_DOWN);
            mUiHandler.obtainMessage(MSG_COUNT_DOWN, countDown).sendToTarget();
        }
        if (dispatchDialogGlobalKeyEvent && StbApp.sApp.mOpApp.dialogDispatchKeyEvent(event)) {
            Log.d(TAG, "dialogDispatchKeyEvent consumed " + event + ", for dialog " + mDlgId);
            return true;
        }
        if (KeyConfigManager.get().executeMappedKeyAction(this, 1, event)) {
            Log.d(TAG, "KeyConfigManager consumed " + event + ", for dialog " + mDlgId);
            return true;
        }
        // Mappings with -1 are tried only when normal dispatch did not consume the event.
        return super.dispatchKeyEvent(event) || KeyConfigManager.get().executeMappedKeyAction(this, -1, event);
    }

}
