/*
 * Builds the shop's themed dialogs in code. createPanel makes a vertical rounded panel with a
 * title line, and createDialog wraps it in a titleless dialog with a transparent window and a
 * dimmed background. addButton appends focusable fixed-size buttons that each carry a tag.
 * getOptionListDialog adds one button per option, and getPaymentConfirmDialog prefills an
 * OrderRequest from the product's ext info and the phone number known to PaymentManager.sMe. Both
 * dismiss their dialog before calling the listener, and both return the dialog without showing it,
 * so the caller must call show().
 */
package com.melsadex.join.homed.stb.pay;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.cloud.model.payment.AddressInfo;
import com.melsadex.cloud.model.payment.OrderRequest;
import com.melsadex.cloud.model.payment.ProductExtInfo;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;

import java.util.List;

/**
 * Dialogs of the shop: a list of options to pick one from, and the confirmation of a payment
 * that hands an OrderRequest on. Neither pays anything itself.
 */
public class PayDialogUtil {

    /**
     * Gets the single result of a dialog; it is called at most once per click, after the dialog
     * has been dismissed.
     */
    public interface DialogResultListener<T> {
        void onResult(T result);
    }

    /**
     * "13812345678" shows as "138 1234 5678".
     */
    public static CharSequence formatCellNumber(String raw) {
        // A null number gives an empty string, so the phone label shows only its prefix.
        if (raw == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            // Spaces go before index 3 and before index 7, which gives the 3-4-4 grouping. Nothing
            // checks the length: "12345" gives "123 45", and digits past the eleventh all stay in
            // the last group.
            if (i == 3 || i == 7) {
                sb.append(' ');
            }
            sb.append(raw.charAt(i));
        }
        // Returns the builder itself as a CharSequence; it is not converted to a String.
        return sb;
    }

    static Dialog createDialog(Activity activity, View content) {
        Dialog dialog = new Dialog(activity);
        // Android requires the window feature to be requested before setContentView.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        // The transparent window background leaves only the panel's rounded rectangle visible, and
        // everything behind the dialog is dimmed to 80%.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setDimAmount(0.8f);
        return dialog;
    }

    static LinearLayout createPanel(Activity activity, ThemeManager.Theme theme, CharSequence title) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = SysUtils.dp2px(40);
        // 40dp padding on the sides and half of that, 20dp, at the top and bottom.
        panel.setPadding(pad, pad / 2, pad, pad / 2);
        panel.setBackgroundDrawable(StaticResources.buildRoundRect(0xF0303246, SysUtils.dp2px(12)));
        TextView tv = new TextView(activity);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, tv, theme.textDp28);
        tv.setTextColor(theme.primaryTextColor);
        tv.setText(title);
        // -2 is WRAP_CONTENT, so the title is as wide as its text and fixed at 60dp high.
        panel.addView(tv, new LinearLayout.LayoutParams(-2, SysUtils.dp2px(60)));
        return panel;
    }

    static TextView addButton(LinearLayout parent, ThemeManager.Theme theme, CharSequence text, Object tag,
                              View.OnClickListener listener) {
        TextView btn = new TextView(parent.getContext());
        btn.setFocusable(true);
        btn.setGravity(Gravity.CENTER);
        btn.setText(text);
        // The tag is the value a shared click listener reads back; getOptionListDialog stores the
        // option string here.
        btn.setTag(tag);
        ThemeWidgetBuilder.setTextOnlyStyle(btn, theme, null, SysUtils.dp2px(8));
        btn.setOnClickListener(listener);
        // Every button is 400x60dp with a 12dp gap above it, so the panel grows by 72dp per
        // button.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SysUtils.dp2px(400), SysUtils.dp2px(60));
        lp.topMargin = SysUtils.dp2px(12);
        parent.addView(btn, lp);
        return btn;
    }

    /**
     * The listener gets the picked option; the dialog closes on a pick.
     */
    public static Dialog getOptionListDialog(Activity activity, ThemeManager.Theme theme, List<String> options,
                                             final DialogResultListener<String> listener) {
        LinearLayout panel = createPanel(activity, theme, "请选择");
        final Dialog dialog = createDialog(activity, panel);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, then the listener gets the tag of the clicked button as
                // the picked option.
                dialog.dismiss();
                listener.onResult((String) v.getTag());
            }
        };
        // The option is both the label and the tag. Duplicate options give identical buttons, and
        // an empty list leaves only the title.
        for (String option : options) {
            addButton(panel, theme, option, option, click);
        }
        return dialog;
    }

    /**
     * Confirmation before an order is made: the product and the phone number it is made for; the
     * product's first install type and pay type are taken (1 when it offers none). Confirming
     * hands them on as an OrderRequest; extInfo may be null.
     */
    public static Dialog getPaymentConfirmDialog(Activity activity, ProductExtInfo extInfo, ThemeManager.Theme theme,
                                                 final DialogResultListener<OrderRequest> listener) {
        final OrderRequest req = new OrderRequest();
        // firstOf falls back to 1 when extInfo is null, or when its list is null, empty, or starts
        // with null.
        req.install_type = firstOf(extInfo == null ? null : extInfo.getInstallType(), 1);
        req.paytype = firstOf(extInfo == null ? null : extInfo.getPayType(), 1);
        req.address = new AddressInfo();
        // This may be null when no number is stored; the label then shows an empty number.
        req.address.user_phone = PaymentManager.sMe.getKnownPhone();

        // The title prefers series_second_name, then series_name. It uses the default text when
        // extInfo is null or both names are empty.
        String name = extInfo == null ? null : !TextUtils.isEmpty(extInfo.series_second_name) ? extInfo.series_second_name : extInfo.series_name;
        LinearLayout panel = createPanel(activity, theme, TextUtils.isEmpty(name) ? "确认订单" : name);
        final Dialog dialog = createDialog(activity, panel);

        TextView phone = new TextView(activity);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, phone, theme.textDp24);
        phone.setTextColor(theme.primaryTextColor);
        phone.setText("手机号码：" + formatCellNumber(req.address.user_phone));
        panel.addView(phone, new LinearLayout.LayoutParams(-2, SysUtils.dp2px(50)));

        // The request is built once, when the dialog is created, and the listener receives that
        // same instance. The confirm button takes focus, so OK on the remote confirms at once.
        addButton(panel, theme, "确认支付", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onResult(req);
            }
        }).requestFocus();
        return dialog;
    }

    static int firstOf(List<Number> values, int def) {
        // For example, [3, 2] gives 3 and [null] gives def. intValue truncates a fractional
        // Number, so 2.7 gives 2.
        return values == null || values.isEmpty() || values.get(0) == null ? def : values.get(0).intValue();
    }
}
