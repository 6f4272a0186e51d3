/*
 * Every dialog here is assembled from the same blocks: newFrame makes the rounded panel, addText
 * stacks text lines in it, addButtons adds a focusable button row, and wrap puts the panel into a
 * full-screen BaseDialog and records it in sDialogs. A button click reports the index of its text,
 * and each public builder maps that index onto its own listener type. BACK goes through the cancel
 * listener with an index the builder chooses. A click finds its dialog through a tag that wrap
 * sets on the window's decor view, so a row only closes a dialog that wrap has built. clearDialogs
 * closes whatever tracked dialogs are still showing.
 */
package com.melsadex.join.homed.stb.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.stb.BaseDialog;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs of the app, built in code in the theme's colours: a frame (R.id.root_wrap) holding a
 * title (R.id.title), the content (R.id.content_wrap, with the message in R.id.msg) and a row of
 * buttons (R.id.yes, R.id.no, or one per option). Each button closes the dialog and reports which
 * one was pressed; BACK reports the negative answer (-1 for options).
 */
public class DialogUtils {
    static final String TAG = DialogUtils.class.getSimpleName();

    public interface OnDialogResultListener {
        void onDialogResult(boolean confirmed);
    }

    public interface OnDialogOptionsResultListener {
        void onDialogResult(int option);
    }

    public interface DialogClickListener {
        void onClickYes();

        void onClickNo();
    }

    public interface OnSelectListener {
        void onConfirm();

        void onCancel();
    }

    public interface OnLeftOrRightClickLienter {
        void onLeftClick();

        void onRightClick();

        void onDismiss(DialogInterface dialog);
    }

    public interface OnPortalDialogListener {
        void onConfirm();

        void onDismiss();
    }

    /**
     * Weak references let a closed dialog be collected while it is still listed; entries leave the
     * list only in clearDialogs.
     */
    private static final List<WeakReference<Dialog>> sDialogs = new ArrayList<>();

    // ------------------------------------------------------------ building blocks

    static ThemeManager.Theme theme() {
        // Builders without a theme parameter read the main theme here; each colour taken from a
        // theme falls back to a fixed value when the theme is null.
        return ThemeManager.mainTheme;
    }

    /**
     * The frame of a dialog widthDp wide; add the content to the returned layout.
     */
    public static LayoutBuilder getDlgFrame(Context ctx, ThemeManager.Theme theme, int widthDp) {
        FrameLayout full = new FrameLayout(ctx);
        // Alpha 0x80 over black dims the screen around the panel by about half.
        full.setBackgroundColor(0x80000000);
        return new LayoutBuilder(ctx, full).add(newFrame(ctx, theme, widthDp), true);
    }

    static LinearLayout newFrame(Context ctx, ThemeManager.Theme theme, int widthDp) {
        LinearLayout root = new LinearLayout(ctx);
        root.setId(R.id.root_wrap);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = StbApp.dp2px(30);
        root.setPadding(pad, pad, pad, pad);
        // OR-ing with 0xFF000000 makes the theme colour opaque; for example, 0x40303040 becomes
        // 0xFF303040.
        root.setBackgroundDrawable(StaticResources.buildRoundRect(theme != null ? theme.commonItemBgColor | 0xFF000000 : 0xFF303040,
                StbApp.dp2px(12)));
        // The width is fixed in dp and the height follows the content; the panel sits centred in
        // the full-screen FrameLayout.
        root.setLayoutParams(new FrameLayout.LayoutParams(StbApp.dp2px(widthDp), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    static TextView addText(LinearLayout parent, int id, CharSequence text, int sizeDp, int color) {
        TextView tv = new TextView(parent.getContext());
        tv.setId(id);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, StbApp.dp2px(sizeDp));
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        // Plain Strings go through StringConfig.setHtmlText, while other CharSequences such as
        // Spanned text are set unchanged so their styling stays.
        if (text instanceof String) {
            StringConfig.setHtmlText(tv, text);
        } else {
            tv.setText(text);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each text line keeps 20dp below it, which separates it from the next line or from the
        // button row.
        lp.bottomMargin = StbApp.dp2px(20);
        parent.addView(tv, lp);
        return tv;
    }

    /**
     * A row of buttons; a click closes the dialog the row is in and reports the button's index.
     */
    static LinearLayout addButtons(LinearLayout parent, ThemeManager.Theme theme, String[] texts, int[] ids,
                                   final OnDialogOptionsResultListener listener) {
        Context ctx = parent.getContext();
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        int focusColor = theme != null ? theme.primaryFocusColor : 0xFF2882F8;
        int textColor = theme != null ? theme.primaryTextColor : Color.WHITE;
        int textFocusColor = theme != null ? theme.primaryTextFocusColor : Color.WHITE;
        for (int i = 0; i < texts.length; i++) {
            // A null text makes no button, but the index still advances: {null, "B"} gives one
            // button that reports 1.
            if (texts[i] == null) continue;
            final int option = i;
            TextView btn = new TextView(ctx);
            // ids are matched by the text's index, so if ids is shorter than texts, the later
            // buttons get no id.
            if (ids != null && i < ids.length) btn.setId(ids[i]);
            btn.setText(texts[i]);
            btn.setGravity(Gravity.CENTER);
            btn.setFocusable(true);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, StbApp.dp2px(26));
            btn.setTextColor(ResUtils.getColorList(textFocusColor, textColor));
            btn.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(focusColor, StbApp.dp2px(30)),
                    StaticResources.buildRoundRect(0x20ffffff, StbApp.dp2px(30))));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getRootView reaches the decor view on which wrap stored the dialog; a row
                    // outside a wrapped dialog yields null, which dismissSilently ignores.
                    Dialog dlg = (Dialog) v.getRootView().getTag(R.id.root_wrap);
                    // The dialog is closed with dismiss, not cancel, so the cancel listener set in
                    // wrap does not fire and a click reports only one answer.
                    dismissSilently(dlg);
                    if (listener != null) listener.onDialogResult(option);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(StbApp.dp2px(160), StbApp.dp2px(56));
            lp.leftMargin = lp.rightMargin = StbApp.dp2px(12);
            row.addView(btn, lp);
        }
        parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (row.getChildCount() > 0) {
            // The first button shown takes focus, so the remote's OK key answers it without any
            // navigation.
            row.getChildAt(0).requestFocus();
        }
        return row;
    }

    /**
     * Adds a row of buttons to a frame from getDlgFrame: the first answers true.
     */
    public static void addBtns(LayoutBuilder lb, ThemeManager.Theme theme, String[] texts, int widthDp,
                               final OnDialogResultListener listener) {
        // The buttons get the yes/no ids; option 0 answers true and any other option answers
        // false.
        LinearLayout row = addButtons(lb.<LinearLayout>getView(), theme, texts, new int[]{R.id.yes, R.id.no}, option -> {
            if (listener != null) listener.onDialogResult(option == 0);
        });
        for (int i = 0; i < row.getChildCount(); i++) {
            // Widths are doubled from widthDp, so a widthDp of 100 gives buttons 200dp wide.
            row.getChildAt(i).getLayoutParams().width = StbApp.dp2px(widthDp * 2);
        }
    }

    /**
     * Puts a frame into a full-screen translucent dialog; BACK answers cancelIndex.
     */
    static BaseDialog wrap(Context ctx, LinearLayout frame, final int cancelIndex, final OnDialogOptionsResultListener listener) {
        // The translucent full-screen theme leaves the dimming to the content background set
        // below.
        final BaseDialog dlg = new BaseDialog(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        FrameLayout content = new FrameLayout(ctx);
        content.setId(R.id.content);
        content.setBackgroundColor(0x80000000);
        content.addView(frame);
        dlg.setContentView(content);
        // a button finds its dialog from its root view, the window's decor
        dlg.getWindow().getDecorView().setTag(R.id.root_wrap, dlg);
        // A cancel, as from BACK while the dialog is cancelable, reports cancelIndex through the
        // same listener the buttons use.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onDialogResult(cancelIndex);
            }
        });
        // From here on, clearDialogs can close this dialog.
        track(dlg);
        return dlg;
    }

    static void track(Dialog dlg) {
        synchronized (sDialogs) {
            sDialogs.add(new WeakReference<>(dlg));
        }
    }

    static Context context(Context ctx) {
        // Falls back from the given context to the app's current activity, then to the application
        // itself.
        return ctx != null ? ctx : StbApp.sApp.getCurrentActivity() != null ? StbApp.sApp.getCurrentActivity() : StbApp.sApp;
    }

    // ------------------------------------------------------------ dialogs

    /**
     * title (may be null) and msg with an ok and a cancel button (cancel may be null).
     */
    public static BaseDialog getDialog(Context ctx, CharSequence title, CharSequence msg, String ok, String cancel,
                                       final OnDialogResultListener listener) {
        ctx = context(ctx);
        ThemeManager.Theme theme = theme();
        LinearLayout frame = newFrame(ctx, theme, 640);
        int textColor = theme != null ? theme.primaryTextColor : Color.WHITE;
        // Both a null and an empty title leave out the title line.
        if (!TextUtils.isEmpty(title)) {
            addText(frame, R.id.title, title, 32, textColor);
        }
        // content_wrap is added even without a message, so callers can find it by id and put their
        // own views in it.
        LinearLayout contentWrap = new LinearLayout(ctx);
        contentWrap.setId(R.id.content_wrap);
        contentWrap.setOrientation(LinearLayout.VERTICAL);
        frame.addView(contentWrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (msg != null) {
            addText(contentWrap, R.id.msg, msg, 26, textColor);
        }
        OnDialogOptionsResultListener l = option -> {
            if (listener != null) listener.onDialogResult(option == 0);
        };
        // A null cancel text leaves only the ok button, which still reports 0.
        addButtons(frame, theme, new String[]{ok, cancel}, new int[]{R.id.yes, R.id.no}, l);
        // BACK reports index 1, which maps to false like the cancel button.
        return wrap(ctx, frame, 1, l);
    }

    /**
     * A dialog described by the theme button key: its text is the message; buttons take their
     * texts from the theme (buttonKeys) or the defaults. Options report the button index.
     */
    public static BaseDialog getDialog(Context ctx, ThemeManager.Theme theme, String key, int gravity,
                                       String[] buttonKeys, String[] defaultTexts, final OnDialogOptionsResultListener listener) {
        ctx = context(ctx);
        LinearLayout frame = newFrame(ctx, theme, 640);
        ((FrameLayout.LayoutParams) frame.getLayoutParams()).gravity = gravity;
        ThemeManager.ButtonItem item = ThemeManager.getButton(key);
        int textColor = theme != null ? theme.primaryTextColor : Color.WHITE;
        // The theme button for key supplies the message when it exists and has text; otherwise
        // StringConfig.getExtString(key, "") supplies it.
        addText(frame, R.id.msg, item != null && item.text != null ? item.text : StringConfig.getExtString(key, ""), 26, textColor);
        // There is one text per default text, so defaultTexts sets the number of buttons and must
        // not be null.
        String[] texts = new String[defaultTexts.length];
        for (int i = 0; i < texts.length; i++) {
            // Per-button keys join key and buttonKeys[i]: key "exit" with buttonKeys {"ok"} looks
            // up "exit_ok". A missing key or item keeps the default text.
            ThemeManager.ButtonItem bi = buttonKeys != null && i < buttonKeys.length ? ThemeManager.getButton(key + "_" + buttonKeys[i]) : null;
            texts[i] = bi != null && bi.text != null ? bi.text : defaultTexts[i];
        }
        addButtons(frame, theme, texts, null, listener);
        // BACK reports -1, which lies outside the range of button indices.
        return wrap(ctx, frame, -1, listener).dlgId(key);
    }

    /**
     * msg with option buttons (null texts are left out); BACK answers -1.
     */
    public static BaseDialog getOptionsDialog(Context ctx, String title, CharSequence msg,
                                              OnDialogOptionsResultListener listener, String... options) {
        ctx = context(ctx);
        ThemeManager.Theme theme = theme();
        LinearLayout frame = newFrame(ctx, theme, 720);
        int textColor = theme != null ? theme.primaryTextColor : Color.WHITE;
        if (!TextUtils.isEmpty(title)) addText(frame, R.id.title, title, 32, textColor);
        addText(frame, R.id.msg, msg, 26, textColor);
        // Null option texts are skipped, but each button keeps its index in the varargs array.
        addButtons(frame, theme, options, null, listener);
        return wrap(ctx, frame, -1, listener);
    }

    /**
     * A message with one button.
     */
    public static BaseDialog getConfirmDlg(Context ctx, String title, CharSequence msg, String ok, OnDialogResultListener listener) {
        // A null cancel text makes addButtons leave out the second button.
        return getDialog(ctx, title, msg, ok, null, listener);
    }

    /**
     * Two lines of hint and buttons; with seconds &gt; 0 the first button counts down and answers
     * true when the time is up.
     */
    public static BaseDialog getConfirmDialog(Context ctx, ThemeManager.Theme theme, String hint, String hint2,
                                              String[] buttons, int seconds, final OnDialogResultListener listener) {
        ctx = context(ctx);
        LinearLayout frame = newFrame(ctx, theme, 640);
        int textColor = theme != null ? theme.primaryTextColor : Color.WHITE;
        addText(frame, R.id.title, hint, 30, textColor);
        // A second line equal to the first is not shown twice.
        if (hint2 != null && !hint2.equals(hint)) addText(frame, R.id.msg, hint2, 24, textColor);
        OnDialogOptionsResultListener l = option -> {
            if (listener != null) listener.onDialogResult(option == 0);
        };
        LinearLayout row = addButtons(frame, theme, buttons, new int[]{R.id.yes, R.id.no}, l);
        BaseDialog dlg = wrap(ctx, frame, 1, l);
        // The countdown needs a positive seconds value and at least one shown button, since it
        // labels the first one.
        if (seconds > 0 && row.getChildCount() > 0) {
            final TextView first = (TextView) row.getChildAt(0);
            // The first button's label is passed with the format "%s(%d)", so the remaining
            // seconds can appear beside it.
            dlg.countDown(seconds, true).countDownText(first, first, "%s(%d)", first.getText())
                    .onCountDown(new BaseDialog.BaseCountDownListener() {
                        @Override
                        public boolean onCountDown(BaseDialog d, int second) {
                            if (second <= 0) {
                                // At zero the dialog closes without a cancel and answers true, as
                                // if the first button had been pressed.
                                dismissSilently(d);
                                if (listener != null) listener.onDialogResult(true);
                                return true;
                            }
                            return false;
                        }
                    });
        }
        return dlg;
    }

    /**
     * A dialog of the theme style config (a theme button key), with yes/no texts.
     */
    public static BaseDialog getStyleDialog(Context ctx, String config, String title, String msg, String yes, String no,
                                            OnDialogResultListener listener) {
        // An empty yes text gets the default label.
        BaseDialog dlg = getDialog(ctx, title, msg, TextUtils.isEmpty(yes) ? "确定" : yes, no, listener);
        if (!TextUtils.isEmpty(config)) {
            ThemeManager.ButtonItem item = ThemeManager.getButton(config);
            View frame = dlg.findViewById(R.id.root_wrap);
            // The panel background is replaced only when the theme has an item for config, the
            // panel is found and a main theme exists. A null image keeps the default background.
            if (item != null && frame != null && theme() != null) {
                Drawable bg = theme().syncGetImgOrGradient(config, null);
                if (bg != null) frame.setBackgroundDrawable(bg);
            }
            // The dialog id is set whenever config is non-empty, even when no theme item exists
            // for it.
            dlg.dlgId(config);
        }
        return dlg;
    }

    /**
     * The frame with an empty content (R.id.content_wrap) for a view of the caller's.
     */
    public static BaseDialog getTimeSetDialog(Context ctx, String title, CharSequence msg, String left, String right,
                                              final OnDialogResultListener listener) {
        // the right button goes on, the left one back
        ctx = context(ctx);
        ThemeManager.Theme theme = theme();
        LinearLayout frame = newFrame(ctx, theme, 500);
        int textColor = theme != null ? theme.primaryTextColor : Color.WHITE;
        addText(frame, R.id.title, title, 30, textColor);
        LinearLayout contentWrap = new LinearLayout(ctx);
        contentWrap.setId(R.id.content_wrap);
        contentWrap.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives content_wrap the space the frame has left over.
        frame.addView(contentWrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (msg != null) addText(contentWrap, R.id.msg, msg, 24, textColor);
        OnDialogResultListener l = listener;
        // The left button is index 0 with R.id.no and the right one is index 1 with R.id.yes, so
        // only the right one answers true.
        addButtons(frame, theme, new String[]{left, right}, new int[]{R.id.no, R.id.yes}, option -> {
            if (l != null) l.onDialogResult(option == 1);
        });
        // Any cancel answers false; this listener ignores the cancel index itself.
        return wrap(ctx, frame, 0, option -> {
            if (l != null) l.onDialogResult(false);
        });
    }

    public static Dialog ask(Context ctx, CharSequence msg, String yes, String no, OnDialogResultListener listener) {
        Dialog dlg = getDialog(ctx, null, msg, yes, no, listener);
        // Unlike the get methods, ask shows the dialog before returning it.
        dlg.show();
        return dlg;
    }

    public static Dialog showDialog(Context ctx, CharSequence msg, final DialogClickListener listener) {
        // true calls onClickYes, and false, which includes BACK, calls onClickNo.
        return ask(ctx, msg, "确定", "取消", ok -> {
            if (listener == null) return;
            if (ok) listener.onClickYes();
            else listener.onClickNo();
        });
    }

    public static Dialog showMessageDialog(Context ctx, String title, CharSequence msg, boolean cancelable,
                                           DialogInterface.OnDismissListener onDismiss) {
        // An empty message is passed as null, which leaves out the message line; the single button
        // reports to no listener.
        BaseDialog dlg = getDialog(ctx, title, TextUtils.isEmpty(msg) ? null : msg, "确定", null, null);
        // With cancelable false, BACK no longer closes the dialog and only the button does.
        dlg.setCancelable(cancelable);
        // The dismiss listener runs on every close, whether by the button or by BACK.
        dlg.setOnDismissListener(onDismiss);
        dlg.show();
        return dlg;
    }

    public static Dialog showTwoLinesSelectDialog(Context ctx, String line1, CharSequence line2, final OnSelectListener listener) {
        // showSelectThreeLinesDialog skips the null third line.
        return showSelectThreeLinesDialog(ctx, line1, line2, null, listener);
    }

    public static Dialog showSelectThreeLinesDialog(Context ctx, String line1, CharSequence line2, CharSequence line3,
                                                    final OnSelectListener listener) {
        ctx = context(ctx);
        ThemeManager.Theme theme = theme();
        LinearLayout frame = newFrame(ctx, theme, 640);
        int textColor = theme != null ? theme.primaryTextColor : Color.WHITE;
        addText(frame, R.id.title, line1, 30, textColor);
        if (line2 != null) addText(frame, R.id.msg, line2, 26, textColor);
        // The third line gets no id, so it cannot be found by id.
        if (line3 != null) addText(frame, View.NO_ID, line3, 26, textColor);
        OnDialogOptionsResultListener l = option -> {
            if (listener == null) return;
            if (option == 0) listener.onConfirm();
            else listener.onCancel();
        };
        addButtons(frame, theme, new String[]{"确定", "取消"}, new int[]{R.id.yes, R.id.no}, l);
        // BACK reports 1 and so calls onCancel.
        Dialog dlg = wrap(ctx, frame, 1, l);
        dlg.show();
        return dlg;
    }

    /**
     * Two icon buttons (delete one / delete all) with their texts.
     */
    public static Dialog showLeftAndRightDialog(Context ctx, Object leftIcon, Object rightIcon, String leftText, String rightText,
                                                final OnLeftOrRightClickLienter listener) {
        return showLeftAndRightDialog(ctx, leftIcon, rightIcon, leftText, rightText, true, true, listener);
    }

    /**
     * The same, showing only the choices whose show flag is set.
     */
    public static Dialog showLeftAndRightDialog(Context ctx, Object leftIcon, Object rightIcon, String leftText, String rightText,
                                                boolean showLeft, boolean showRight,
                                                final OnLeftOrRightClickLienter listener) {
        ctx = context(ctx);
        ThemeManager.Theme theme = theme();
        LinearLayout frame = newFrame(ctx, theme, 640);
        OnDialogOptionsResultListener l = option -> {
            if (listener == null) return;
            if (option == 0) listener.onLeftClick();
            else if (option == 1) listener.onRightClick();
        };
        // A hidden choice's text is null, so no button is made for it, but the right button keeps
        // index 1 and still calls onRightClick.
        LinearLayout row = addButtons(frame, theme, new String[]{showLeft ? leftText : null, showRight ? rightText : null},
                new int[]{R.id.yes, R.id.no}, l);
        // Icons follow the buttons actually made: with the left choice hidden, the only button
        // (child 0) gets rightIcon.
        Object[] icons = showLeft ? new Object[]{leftIcon, rightIcon} : new Object[]{rightIcon};
        for (int i = 0; i < row.getChildCount() && i < icons.length; i++) {
            // A Drawable is used as it is, an Integer is loaded as a drawable resource, and
            // anything else leaves the button without an icon.
            Drawable d = icons[i] instanceof Drawable ? (Drawable) icons[i]
                    : icons[i] instanceof Integer ? ctx.getResources().getDrawable((Integer) icons[i]) : null;
            if (d != null) {
                ((TextView) row.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
                // The fixed 56dp height is dropped so the icon above the text fits.
                row.getChildAt(i).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        // BACK reports -1, which calls neither click method; only onDismiss follows.
        Dialog dlg = wrap(ctx, frame, -1, l);
        dlg.setOnDismissListener(d -> {
            // onDismiss runs after every close, including a close by a click.
            if (listener != null) listener.onDismiss(d);
        });
        dlg.show();
        return dlg;
    }

    public static Dialog showPortalNoticeDialog(Context ctx, String title, CharSequence content, final OnPortalDialogListener listener) {
        // A one-element array lets the lambda record the answer for the dismiss listener to read.
        final boolean[] confirmed = {false};
        BaseDialog dlg = getDialog(ctx, title, content, "确定", null, ok -> {
            // BACK answers false, so confirmed stays false and onConfirm is not called.
            confirmed[0] = ok;
            if (listener != null && ok) listener.onConfirm();
        });
        // a confirmed notice has been answered; its dismissal is not reported again
        dlg.setOnDismissListener(d -> {
            if (listener != null && !confirmed[0]) listener.onDismiss();
        });
        dlg.show();
        return dlg;
    }

    /**
     * The description of the portal style name.
     */
    public static Dialog showPortalModelDescDialog(Context ctx, String name) {
        // The text comes from the extension key "portal.model.desc." + name, such as
        // "portal.model.desc.classic", with the name itself as the default.
        String desc = StringConfig.getExtString("portal.model.desc." + name, name);
        return showMessageDialog(ctx, name, desc, true, null);
    }

    /**
     * The app's current activity hosts a dialog whose own context is gone.
     */
    public static void dismissSilently(Dialog dlg) {
        if (dlg == null) return;
        try {
            // Only a showing dialog is dismissed; an exception from dismiss, such as when its
            // window is gone, is logged and not thrown.
            if (dlg.isShowing()) dlg.dismiss();
        } catch (Exception e) {
            Log.w(TAG, "dismissSilently " + e);
        }
    }

    /**
     * Closes every dialog made here that still shows.
     */
    public static void clearDialogs() {
        List<WeakReference<Dialog>> list;
        synchronized (sDialogs) {
            // The list is copied and cleared under the lock and the dialogs are dismissed outside
            // it. A dismiss listener that builds a new dialog then adds it to the cleared list,
            // not to the list being iterated.
            list = new ArrayList<>(sDialogs);
            sDialogs.clear();
        }
        for (WeakReference<Dialog> ref : list) {
            // A reference whose dialog was collected returns null, which dismissSilently ignores.
            dismissSilently(ref.get());
        }
    }
}
