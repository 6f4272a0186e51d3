package com.melsadex.join.homed.stb.pay;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import cn.melsadex.android.CallbackT;

import com.melsadex.join.homed.pay.data.PriceItem;

/**
 * Entry to the pay dialogs (recharge, one-time purchase of a programme). The implementation
 * com.melsadex.join.homed.pay.PayImpl is loaded by name; without it nothing is shown and nothing
 * is ever reported paid.
 */
public class PayDelegate {
    public static BasePayInf sMe = create();

    static BasePayInf create() {
        try {
            Class<?> cls = Class.forName("com.melsadex.join.homed.pay.PayImpl");
            return (BasePayInf) cls.newInstance();
        } catch (Throwable e) {
            Log.w("PayDelegate", "no pay implementation", e);
        }
        return new BasePayInf();
    }

    public static class BasePayInf {

        /**
         * amount in yuan; 0 or less lets the user choose it.
         */
        public void showRecharge(long amount) {
        }

        public Dialog getShowingDialog() {
            return null;
        }

        /**
         * The callback gets 0 and the order id once the programme is paid.
         */
        public void showOneTimePlayDialog(Context context, String programId, PriceItem programPriceItem,
                                          CallbackT<String> callback) {
        }
    }
}
