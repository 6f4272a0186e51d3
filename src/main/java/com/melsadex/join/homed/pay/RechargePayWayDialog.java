/*
 * A payment-method dialog for recharging that reuses PayWayDialog, passing it 2 and no extra
 * argument. It hides the amount text, fills the method list from
 * PayDataManager.createRechargePayMethods, and closes itself after the wait time given when
 * payment succeeds.
 */
package com.melsadex.join.homed.pay;

import android.content.Context;
import android.view.View;

import com.melsadex.join.homed.pay.data.ReqCreateOrder;

public class RechargePayWayDialog extends PayWayDialog {
    public static final String TAG = RechargePayWayDialog.class.getSimpleName();

    public RechargePayWayDialog(Context context, ReqCreateOrder reqCreateOrder) {
        super(context, reqCreateOrder, 2, null);

        moneyTv.setVisibility(View.GONE);
    }

    @Override
    protected PayWayListAdapter getAdapter(Context context) {
        return new PayWayListAdapter(context, PayDataManager.createRechargePayMethods(null));
    }

    @Override
    protected void onPaySuccess(long waitMs) {
        // Dismissal is posted on the dialog's handler, so the dialog stays open for waitMs
        // milliseconds after success.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, waitMs);
    }
}
