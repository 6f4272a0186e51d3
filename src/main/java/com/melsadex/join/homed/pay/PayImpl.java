/*
 * Implements the platform pay delegate by tracking one payment dialog at a time. Each show method
 * dismisses the tracked dialog, builds a recharge or per-program payment dialog from
 * PayDataManager requests, shows it and stores it in a weak reference. getShowingDialog returns
 * null if nothing was shown or the dialog has been collected.
 */
package com.melsadex.join.homed.pay;

import android.app.Dialog;
import android.content.Context;

import cn.melsadex.android.CallbackT;

import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.pay.data.ReqCreateOrder;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.pay.PayDelegate;

import java.lang.ref.WeakReference;

public class PayImpl extends PayDelegate.BasePayInf {
	/**
	 * Held weakly and never cleared on dismiss, so it can still return a dismissed dialog until
	 * that dialog is collected.
	 */
	private WeakReference<Dialog> dlgRef;

	@Override
	public void showRecharge(long amount) {
		Dialog dlg = getShowingDialog();
		if (dlg != null) {
			if (dlg.isShowing())
				dlg.dismiss();
		}
		// An amount of zero or less opens the balance recharge dialog for the current user. A
		// positive amount opens a pay-way dialog for a recharge order of that many yuan, using the
		// user's source as the account type, or 2 when there is no user.
		if (amount <= 0) {
			dlg = new BalanceRechargeDialog(StbApp.sApp.getCurrentActivity(), StbApp.currentUser);
		} else {
			dlg = new RechargePayWayDialog(StbApp.sApp.getCurrentActivity(), PayDataManager.getRechargeOrder(amount, StbApp.currentUser != null ? StbApp.currentUser.source : 2));//默认返回源选择了用户选择
		}
		dlg.show();
		dlgRef = new WeakReference<>(dlg);
	}

	@Override
	public Dialog getShowingDialog() {
		return dlgRef != null ? dlgRef.get() : null;
	}

	@Override
	public void showOneTimePlayDialog(Context context, String programId, PriceItem programPriceItem, final CallbackT<String> callbackT) {
		Dialog old = dlgRef != null ? dlgRef.get() : null;
		if (old != null) {
			if (old.isShowing())
				old.dismiss();
		}

		// Only the first price entry is used, so an empty price list throws.
		final ReqCreateOrder orderReq = PayDataManager.getReqCreateOrder(programPriceItem, programPriceItem.price.get(0).price_id, null, programId);
		PayWayDialog dialog = new PayWayDialog(context, orderReq, 0, programPriceItem.price.get(0)) {

			@Override
			protected void onPaySuccess(long subscribeRequestId) {
				// Looks the dialog up through the tracked reference and returns early if it is
				// gone. Otherwise it reports code 0 with the successful order id, then dismisses
				// the dialog.
				PayWayDialog dlg = (PayWayDialog) PayImpl.this.getShowingDialog();
				if (dlg == null) {
					return;
				}
				if (callbackT != null) {
					callbackT.onCallback(0, dlg.successOrderId);
				}
				dlg.dismiss();
			}
		};
		// The amount is in fen and is shown in yuan, so 250 displays as 2.5.
		dialog.setMoneyText(programPriceItem.price.get(0).amount / 100.0, "元");
		dialog.setNameText(programPriceItem.target_name);
		dialog.getWindow().setDimAmount(0.9f);
		dialog.show();
		dlgRef = new WeakReference<>(dialog);
	}
}
