/*
 * Static helpers for a set-top-box UI. They run tree-input pickers for operator, student and
 * address, and pass the chosen ids to DongleUpgradeApi or to the education bind service. They also
 * build themed confirm, input and dongle-missing dialogs, and read values from the login's
 * auth_params query string. Entry points that take no context use
 * StbApp.sApp.getCurrentActivity(). Operator selection hands off to waitForOperatorSwitch, which
 * keeps a blocking dialog up until an Otto OttoOperatorSetComplete event dismisses it and the
 * picker activity is finished. Two static fields hold shared state: ottoObject (the pending Otto
 * subscriber) and sDongleMissingDlg (the one tracked dongle-missing dialog).
 */
package com.melsadex.join.homed.operator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.KeySequenceDetector;

import com.melsadex.cloud.model.BaseResponse;
import com.melsadex.cloud.model.edu.StudentResp;
import com.melsadex.cloud.model.treeinput.EnumOption;
import com.melsadex.cloud.model.treeinput.Option;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.operator.usb.DongleUpgradeApi;
import com.melsadex.join.homed.stb.BaseDialog;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.input.TreeInputManager;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.iot.usb_dongle.DongleUtils;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserUtils {
    static final String TAG = UserUtils.class.getSimpleName();

    /**
     * Falls through the overloads to the two-argument form, using the current activity and
     * CloudApi.getOperatorUUID(0) as the tree root.
     */
    public static void selectOperator() {
        selectOperator(StbApp.sApp.getCurrentActivity());
    }

    public static void selectOperator(String uuid) {
        selectOperator(StbApp.sApp.getCurrentActivity(), uuid);
    }

    public static void selectOperator(Context context) {
        // When no root is given, the tree starts at CloudApi.getOperatorUUID(0).
        selectOperator(context, CloudApi.getOperatorUUID(0));
    }

    public static void selectOperator(Context context, String uuid) {
        // The title is treated as HTML, so the StringConfig override for "tree_title_operator" may
        // also carry markup such as non-breaking spaces and small text.
        String title = StringConfig.getExtString("tree_title_operator",
                "请选择区域和运营商&nbsp;&nbsp;&nbsp;&nbsp;<small>请选择真实信息，以免影响产品的订购与观看<small>");
        // Only the last selected level is examined. For example, with selections [region,
        // operatorEnum] where operatorEnum's current option is itself an EnumOption,
        // setOperator(operatorEnum.id, current.id) is called. Any other shape, including an empty
        // or null list, simply finishes the activity.
        TreeInputManager.sMe.input(context, uuid, title, new TreeInputManager.ExtInputResultListener() {
            @Override
            public void onExtInputResult(Activity activity, int state, String data, List<Option> selected_options) {
                Log.d(TAG, "Operator input result = " + state + ", " + data);
                if (selected_options != null && selected_options.size() > 0) {
                    Option last = selected_options.get(selected_options.size() - 1);
                    if (last instanceof EnumOption) {
                        EnumOption enumOption = (EnumOption) last;
                        Option op = enumOption.getCurrentOption();
                        if (op instanceof EnumOption) {
                            Log.d(TAG, "Operator input, last selected = " + op);
                            DongleUpgradeApi.sMe.setOperator(enumOption.id, op.id);
                            // The return skips the finish below, because the wait dialog's dismiss
                            // listener finishes the activity once the operator switch is done.
                            waitForOperatorSwitch(activity);
                            return;
                        }
                    }
                }
                // The isFinishing check avoids finishing an activity that is already closing.
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Holds the subscriber registered by waitForOperatorSwitch so that the dismiss listener can
     * unregister the same instance. It is null when no wait is in progress, and only one
     * subscriber is tracked at a time.
     */
    private static Object ottoObject;

    /**
     * Shows a full-screen translucent dialog with a dimmed backdrop and a centered, rounded 548 by
     * 200 panel carrying a please-wait message. The dialog cannot be cancelled by the user. The
     * dismiss listener and the subscriber are both set up before show() so that an early
     * completion event is still handled.
     */
    private static void waitForOperatorSwitch(Activity ctx) {
        final ThemeManager.Theme theme = ThemeManager.forContext(ctx);
        final BaseDialog dialog = new BaseDialog(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        LayoutBuilder wrap = new LayoutBuilder(ctx, FrameLayout.class).bg(new ColorDrawable(0xcc000000));
        LayoutBuilder builder = wrap.add(BaseMediaLayout.class).bg(new ColorDrawable(0xff282834))
                .layout(548, 200).padding(0, 0, 0, 0).layoutGravity(Gravity.CENTER);
        BaseMediaLayout bml = (BaseMediaLayout) builder.getView();
        bml.setRadius(SysUtils.dp2px(8));

        builder.addText(TextView.class).color(theme.primaryTextColor)
                .text("正在加载运营商设置，请稍候").size(theme.textDp26)
                .lineSpace(SysUtils.dp2px(4), 1).padding(26, 10, 26, 10)
                .layout(-1, -1).gravity(Gravity.CENTER);

        dialog.setContentView((View) wrap.getView());
        dialog.setCancelable(false);
        dialog.countDown(5, false);
        // Every dismissal, whichever path causes it, unregisters the subscriber, finishes the
        // picker activity if it is still running, and clears the shared field.
        dialog.setOnDismissListener(d -> {
            OttoUtils.unregister(ottoObject);
            if (!ctx.isFinishing()) {
                ctx.finish();
            }
            ottoObject = null;
        });
        // The assignment inside the argument stores the subscriber in ottoObject before
        // registration, so the dismiss listener always has the instance to unregister.
        OttoUtils.registerOnUiThread(ottoObject = new Object(){
           @Subscribe
            public void onOttoOperatorSetComplete(DongleUpgradeApi.OttoOperatorSetComplete e) {
                // Dismissing here triggers the dismiss listener above, which completes the
                // cleanup.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void selectStudent() {
        // The tree is rooted at "edu_classroom". Unlike the operator picker, this one acts only
        // when state is 0. It accepts any non-null current option of the last EnumOption, and it
        // never finishes an activity.
        TreeInputManager.sMe.input(StbApp.sApp.getCurrentActivity(), "edu_classroom", new TreeInputManager.InputResultListener() {
            @Override
            public void onInputResult(int state, String data, List<Option> selected_options) {
                Log.d(TAG, "selectStudent input result = " + state + ", " + data);
                if (state == 0 && selected_options != null && selected_options.size() > 0) {
                    Option last = selected_options.get(selected_options.size() - 1);
                    if (last instanceof EnumOption) {
                        EnumOption enumOption = (EnumOption) last;
                        Option op = enumOption.getCurrentOption();
                        if (op != null) {
                            /// 调用学生ID绑定接口
                            bindStudent(op.id);
                        }
                    }
                }
            }
        });
    }

    private static void bindStudent(String id){
        // Sends an asynchronous JSON request whose root URL comes from CloudApi.apiEduBind(device
        // id, student id). No request parameters are passed, so the ids reach the service only
        // through that URL.
        String tvid = SysUtils.getDeviceId();
        Log.d(TAG, "bindStudent tvid=" + tvid + ", id=" + id);
        RequestParams req = null;
        ServiceHelper sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(CloudApi.apiEduBind(tvid,id));
        sHelper.callServiceAsync(StbApp.sApp, req, StudentResp.class, new ServiceHelper.ResponseHandlerT<StudentResp>() {
            @Override
            public void onResponse(boolean success, StudentResp result) {
                // The success flag is not consulted. A null result and a non-zero code both show
                // the same 3-second failure message, and only code 0 counts as bound.
                if (result == null) {
                    Messager.show("绑定失败",3000);
                    return;
                }
                if (result.code == 0) {
                    Messager.show("绑定成功",3000);
                } else {
                    Messager.show("绑定失败",3000);
                }
            }
        });
    }

    /**
     * 学生解绑
     */
    public static void unbindStudent(){
        // Same request shape as bindStudent, but uses CloudApi.apiEduUnBind with only the device
        // id and parses into BaseResponse. The outcome is shown as a 3-second message.
        String tvid = SysUtils.getDeviceId();
        Log.d(TAG, "unbindStudent tvid=" + tvid);
        RequestParams req = null;
        ServiceHelper sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(CloudApi.apiEduUnBind(tvid));
        sHelper.callServiceAsync(StbApp.sApp, req, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                if (result == null) {
                    Messager.show("解绑失败",3000);
                    return;
                }
                // Only code 0 counts as success. Any other code behaves like a null result.
                if (result.code == 0) {
                    Messager.show("解绑成功",3000);
                } else {
                    Messager.show("解绑失败",3000);
                }
            }
        });
    }

    public static void selectAddress() {
        // The tree is rooted at "10000" and the state is ignored. Here the chosen option's own id
        // is the first argument to setOperator, and CloudApi.getOperatorUUID(1) is the second. No
        // wait dialog is shown and no activity is finished.
        TreeInputManager.sMe.input(StbApp.sApp.getCurrentActivity(), "10000", new TreeInputManager.InputResultListener() {
            @Override
            public void onInputResult(int state, String data, List<Option> selected_options) {
                Log.d(TAG, "Operator input result = " + state + ", " + data);
                if (selected_options != null && selected_options.size() > 0) {
                    Option last = selected_options.get(selected_options.size() - 1);
                    if (last instanceof EnumOption) {
                        EnumOption enumOption = (EnumOption) last;
                        Option op = enumOption.getCurrentOption();
                        if (op instanceof EnumOption) {
                            Log.d(TAG, "Operator input, last selected = " + op);
                            DongleUpgradeApi.sMe.setOperator(op.id, CloudApi.getOperatorUUID(1));
                        }
                    }
                }
            }
        });
    }

    public static void showDialog(String key, String msg) {
        // No listener is passed, so a button click only dismisses the dialog unless the theme
        // gives that button an intent.
        UserUtils.getDialog(StbApp.sApp.getCurrentActivity(), ThemeManager.mainTheme, key, msg, null).show();
    }

    public static BaseDialog getDialog(final Context ctx, final ThemeManager.Theme theme, final String key, String msg, final DialogUtils.OnDialogResultListener l) {
        // Button keys default to "yes" and "no". Index 0 ("yes") is the confirming button.
        return getDialog(ctx, theme, key, msg, new String[]{"yes", "no"}, new String[]{"是", "否"}, l);
    }

    public static BaseDialog getDialog(final Context ctx, final ThemeManager.Theme theme, final String key, String msg,
                                       String[] btnKeys, String[] btnTexts, final DialogUtils.OnDialogResultListener l) {
        // key serves both as the dialog id and as the ThemeManager title-line lookup. Theme
        // entries "bg", "title" and each button key restyle the matching views. The dialog is
        // returned without being shown, so the caller must call show(). btnTexts must have at
        // least as many entries as btnKeys, or indexing it throws.
        final BaseDialog dlg = new BaseDialog(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).dlgId(key);
        LayoutBuilder wrap = new LayoutBuilder(ctx, FrameLayout.class).bg(new ColorDrawable(0xcc000000));
        final ThemeManager.TitleLine line = ThemeManager.getTitleLine(key);
        LayoutBuilder builder = wrap.add(BaseMediaLayout.class).bg(new ColorDrawable(0xff282834))
                .layout(548, 320).padding(0, 56, 0, 0).layoutGravity(Gravity.CENTER);
        BaseMediaLayout bml = (BaseMediaLayout) builder.getView();
        bml.setRadius(SysUtils.dp2px(8));

        // A "bg" theme entry can resize the default 548 by 320 panel from its bounds, given in dp,
        // apply its margin and set the background style. It is marked non-focusable so focus stays
        // on the buttons.
        if (line != null) {
            ThemeManager.ButtonItem bg = line.getOtherView("bg");
            if (bg != null) {
                bg.focusable = false;
                if (bg.bounds != null) {
                    bml.getLayoutParams().width = SysUtils.dp2px(bg.bounds.width());
                    bml.getLayoutParams().height = SysUtils.dp2px(bg.bounds.height());
                }
                if (bg.margin != null) {
                    ThemeWidgetBuilder.setMargin((ViewGroup.MarginLayoutParams)bml.getLayoutParams(), bg.margin);
                }
                ThemeWidgetBuilder.setBgStyle(bml, theme, bg, 0);
            }
        }

        LayoutBuilder lb = builder.add(LinearLayout.class).layout(-1, -1).orientation(LinearLayout.VERTICAL);
        // The title view is created only when the theme has a "title" entry. Without one, the
        // dialog shows just the message and buttons.
        if (line != null) {
            ThemeManager.ButtonItem item = line.getOtherView("title");
            if (item != null) {
                item.focusable = false;
                TextView tv = (TextView)lb.addText(TextView.class).color(theme.primaryTextColor)
                        .size(theme.textDp32).layout(-1, -2).getView();
                ThemeWidgetBuilder.setTextOnlyStyle(tv, theme, item, 0);
            }
        }
        // Weight 1 lets the message take the vertical space left between the title and the button
        // row.
        TextView msgView = (TextView) lb.addText(TextView.class).color(ResUtils.tintAlpha(0.6f, theme.primaryTextColor))
                .size(theme.textDp24).lineSpace(SysUtils.dp2px(4), 1).padding(56, 0, 56, 0)
                .layout(-2, -2).weight(1).getView();
        if (msg != null) {
            // The regex \n matches newline characters, so "a\nb" becomes "a<br/>b". This is needed
            // because setHtmlText renders the text as HTML, where raw newlines would collapse.
            msg = msg.replaceAll("\\n", "<br/>");
        }
        StringConfig.setHtmlText(msgView, msg);
        // Full-width divider of height 1 between the message and the buttons.
        lb.add(View.class).bg(theme.commonItemBgColor)
                .layout(-1, 1);
        // Each button has width 0 and weight 1, so they split the row evenly. Two buttons each
        // take half.
        lb = lb.add(LinearLayout.class).layout(-1, 76);
        for (int i = 0; i < btnKeys.length; i++) {
            // Each button captures whether it is index 0. That value is what the listener
            // receives: true for the first button, false for every other.
            final boolean confirm = i == 0;
            TextView textView = (TextView) lb.addText(Button.class).text(btnTexts[i])
                    .size(theme.textDp28).color(theme.getTextColorList(false))
                    .click(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag is set below only when the theme defines this button's key.
                            // If that entry has an intent URI, it is run through LocalIntentUtils
                            // with the listener and the dialog closes without onDialogResult. If
                            // running it throws, the click falls back to the normal result path.
                            ThemeManager.ButtonItem item = (ThemeManager.ButtonItem) v.getTag();
                            if (item != null && !TextUtils.isEmpty(item.intent)) {
                                try {
                                    LocalIntentUtils.runIntentUri(ctx, Uri.parse(item.intent), l);
                                    dlg.dismiss();
                                    return;
                                } catch (Exception e) {
                                    Log.w(TAG, "failed to run " + item.intent, e);
                                }
                            }
                            if (l != null) {
                                l.onDialogResult(confirm);
                            }
                            dlg.dismiss();
                        }
                    })
                    .bg(theme.getStateListBgDrawable(SysUtils.dp2px(8), true))
                    .layout(0, -1).weight(1).id(1000 + i).getView();
            if (line != null) {
                ThemeManager.ButtonItem item = line.getOtherView(btnKeys[i]);
                if (item != null) {
                    ThemeWidgetBuilder.setTextOnlyStyle(textView, theme, item, SysUtils.dp2px(8));
                    textView.setTag(item);
                }
            }
        }

        dlg.setContentView((View) wrap.getView());
        // Back-key cancellation reports false. A button's dismiss() does not fire
        // OnCancelListener, so each path reports at most one result.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (l != null) {
                    l.onDialogResult(false);
                }
            }
        });
        return dlg;
    }

    /**
     * The dongle-missing dialog currently tracked. showDongleMissing replaces it, and
     * dismissDongleMissing clears it.
     */
    private static Dialog sDongleMissingDlg;
    public static void showDongleMissing() {
        // Does nothing when there is no current activity. Otherwise any earlier dialog is
        // dismissed first, so at most one is tracked.
        Activity ctx = StbApp.sApp.getCurrentActivity();
        if (ctx == null) {
            return;
        }
        dismissDongleMissing();
        BaseDialog dlg = new BaseDialog(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (ctx instanceof MainActivity) {
                    KeySequenceDetector mKeySeqDetector = ((MainActivity) ctx).mKeySeqDetector;
                    if (mKeySeqDetector != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (!KeyConfigManager.isVKeyEvent(event)) {
                            mKeySeqDetector.onKeyDown(event.getKeyCode());
                        }
                    }
                }
                return super.dispatchKeyEvent(event);
            }
        };
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        String missingType = "dongle_missing";
        // The message type stays "dongle_missing" unless DongleUtils reports a supported dongle.
        // With a dongle present, an open result of -10 selects one of the two auth types, and any
        // other result selects "dongle_comm_error".
        if (DongleUtils.hasSupportedDongle(StbApp.sApp)) {
            Log.i(TAG, "showDongleMissing lastValidDongleOpenRet = " + DongleManager.sMe.lastValidDongleOpenRet);
            if (DongleManager.sMe.lastValidDongleOpenRet == -10) {
                Intent intent = new Intent();
                // An explicit intent for the system UI's USB permission activity. An empty query
                // result means this device has no such UI, which selects "dongle_auth_noui".
                intent.setClassName("com.android.systemui", "com.android.systemui.usb.UsbPermissionActivity");
                List<ResolveInfo> list = StbApp.sApp.getPackageManager().queryIntentActivities(intent, 0);
                if (list == null || list.isEmpty()) {
                    missingType = "dongle_auth_noui";
                } else {
                    missingType = "dongle_auth_error";
                }
            } else {
                missingType = "dongle_comm_error";
            }
        }
        Log.i(TAG, "showDongleMissing type = " + missingType);
        LinearLayout button = (LinearLayout) ThemeWidgetBuilder.buildButton(ctx, theme, theme.textDp28);
        ThemeManager.ButtonItem item = ThemeManager.getButton(missingType);
        // A theme button for the type supplies both style and text. Without one, a fixed
        // background color and a built-in message per type are used, centered in the button.
        if (item != null) {
            ThemeWidgetBuilder.setButtonStyle(button, theme, item, 0);
            ThemeWidgetBuilder.setButtonText(button, item);
        } else {
            button.setBackgroundColor(0xff282834);
            TextView text = (TextView) button.findViewById(R.id.name);
            switch (missingType) {
                case "dongle_auth_error":
                    text.setText("无法获取端子USB访问授权。");
                    break;
                case "dongle_auth_noui":
                    text.setText("无法获取端子USB访问授权，未检测到系统授权UI。");
                    break;
                case "dongle_comm_error":
                    text.setText("无法和端子建立通讯连接。");
                    break;
                default:
                    text.setText("请将端子插在电视机的USB插口上。");
                    break;
            }
            button.setGravity(Gravity.CENTER);
        }
        dlg.setContentView(button);
        // The dialog cannot be cancelled, so it stays until dismissDongleMissing or another
        // showDongleMissing call closes it.
        dlg.setCancelable(false);
        dlg.show();
        sDongleMissingDlg = dlg;
    }

    public static void dismissDongleMissing() {
        // Dismisses only a dialog that is still showing, and always clears the field. It can
        // therefore be called when nothing is displayed.
        if (sDongleMissingDlg != null && sDongleMissingDlg.isShowing()) {
            sDongleMissingDlg.dismiss();
        }
        sDongleMissingDlg = null;
    }

    public static void showInput(String title, String hint, String submit) {
        Activity context = StbApp.sApp.getCurrentActivity();
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        // No handler is given, so submit just dismisses the dialog and the typed text is
        // discarded.
        UserUtils.getInputDialog(context, theme, title, hint, submit, null).show();
    }

    /**
     * 获取输入框
     */
    public static BaseDialog getInputDialog(Context ctx, ThemeManager.Theme theme, String title,
                                      String hint, final String submit, final InputHandler handler) {
        // Builds a 660-wide panel whose height fits its content. It holds a top accent strip, a
        // title, a single-line input and a submit button. The dialog is returned unshown.
        final BaseDialog dlg = new BaseDialog(ctx, R.style.dialog);
        LayoutBuilder wrap = new LayoutBuilder(ctx, FrameLayout.class).bg(new ColorDrawable(0xcc000000));
        LayoutBuilder builder = wrap.add(BaseMediaLayout.class).bg(new ColorDrawable(0xff282834))
                .layout(660, -2).padding(0, 0, 0, 18).layoutGravity(Gravity.CENTER);
        BaseMediaLayout bml = (BaseMediaLayout) builder.getView();
        bml.setRadius(SysUtils.dp2px(8));
        LayoutBuilder lb = builder.add(LinearLayout.class).layout(-1, -2).orientation(LinearLayout.VERTICAL);
        lb.add(View.class).layout(-1,2).bg(theme.getPrimaryFocusDrawable(0));
        lb.addText(TextView.class).text(title).color(theme.primaryTextColor).size(theme.textDp32)
                .margin(56, 56, 18, 0).layout(-2, -2);
        final EditText input = (EditText) lb.addText(EditText.class).color(theme.getTextColorList(false))
                .hintColor(theme.getTextColorList(false))
                .hint(hint).size(theme.textDp32).singleLine(true)
                .imeOptions(EditorInfo.IME_ACTION_DONE)
                .margin(56, 56, 40, 44)
                .padding(42, 0, 42, 0)
                .bg(theme.getStateListBgDrawable(SysUtils.dp2px(28), false))
                .layout(-1, 56).getView();
        lb.addText(Button.class).text(submit).color(theme.getTextColorList(false))
                .size(theme.textDp28).layoutGravity(Gravity.CENTER_HORIZONTAL)
                .bg(theme.getStateListBgDrawable(SysUtils.dp2px(30), false))
                .click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no handler, or when onSubmit returns false, the dialog closes.
                        // Returning true keeps it open, for example so the handler can reject the
                        // text and let the user edit it.
                        if (handler == null || !handler.onSubmit(dlg, input.getText().toString())) {
                            dlg.dismiss();
                        }
                    }
                }).layout(260,60);

        dlg.setContentView((View) wrap.getView());
        // ADJUST_PAN shifts the window so the focused input stays visible above the soft keyboard,
        // instead of resizing the layout.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Called only on cancellation, such as the back key. Submitting never calls
                // onCancel.
                if (handler != null) {
                    handler.onCancel();
                }
            }
        });
        return dlg;
    }

    /**
     * Callback pair for getInputDialog. Exactly one of the two methods fires per dialog, except
     * when submit returns true and leaves the dialog open.
     */
    public interface InputHandler {
        /**
         * 回调设置好的输入框内容
         * @return true for not dismiss the dialog, otherwise false
         */
        boolean onSubmit(Dialog dlg, String result);
        void onCancel();
    }

    public static boolean isUsbAuth() {
        // Returns true exactly when BusinessConfig.sLoginDeviceId is 1, 2 or 3. Any other value,
        // including 0, gives false.
        return BusinessConfig.sLoginDeviceId == 1 ||
                BusinessConfig.sLoginDeviceId == 2 ||
                BusinessConfig.sLoginDeviceId == 3;
    }

    /**
     * 解析查询字符串，生成一个Map
     * @param queryString 例如：key1=value1&key2=value2
     * @return 包含查询参数的Map，键值对形式
     */
    public static Map<String, String> parseQueryString(String queryString) {
        // A null or empty input returns an empty, mutable map. Values are not URL-decoded. Pairs
        // without "=" are dropped, "a=" keeps an empty value, and a repeated key keeps its last
        // value. Example: "k1=v1&k2=a=b&flag&&k1=x" gives {k1=x, k2=a=b}.
        Log.d(TAG, "parseQueryString queryString = " + queryString);
        Map<String, String> params = new HashMap<>();
        if(TextUtils.isEmpty(queryString)){
            return params;
        }
        // 按照&符号分割查询参数
        String[] pairs = queryString.split("&");
        for (String pair : pairs) {
            // 再按照=号分割每个参数为键值对
            String[] keyValue = pair.split("=", 2); // 限制分割次数为2，防止值中包含=号
            if (keyValue.length == 2) {
                String key = keyValue[0];
                String value = keyValue[1];
                Log.d(TAG, "parseQueryString " + key + " : " + value);
                params.put(key, value);
            }
        }

        return params;
    }

    /**
     * 从auth_params中读取指定参数的值
     */
    public static String getAuthParamsByKey(String paramKey) {
        // Returns null both when there is no login or auth_params is empty and when the key is
        // absent, so callers cannot tell these cases apart. The query string is parsed again on
        // every call.
        if (StbApp.currentLogin == null || TextUtils.isEmpty(StbApp.currentLogin.auth_params)) {
            Log.d(TAG,"getAuthParamsByKey currentLogin or auth_params is null");
            return null;
        }
        Map<String, String> params = parseQueryString(StbApp.currentLogin.auth_params);
        String str = params.get(paramKey);
        Log.d(TAG,"getAuthParamsByKey paramValue = " + str);
        return str;
    }
}
