package com.melsadex.join.homed.pay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsadex.join.homed.pay.data.User;
import com.melsadex.join.homed.pay.data.ReqCreateOrder;
import com.melsadex.join.homed.lib.data.feemanager.ReqPay;
import com.melsadex.join.homed.lib.data.feemanager.RespPay;
import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.lib.data.websocket.MsgPayRecharge;
import com.melsadex.join.homed.pay.data.AccountList;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.ui.user.R;

/**
 * The dialog that pays an order: the pay ways on the left; focusing a QR way creates the order and shows its QR code,
 * clicking a direct way (balance, coupon, points) pays at once. The order counts as paid only when the fee manager
 * says so (the pay reply of a direct way, the pay result of a QR way).
 */
public class PayWayDialog extends BasePayWayDialog {
    /** A result of 1 means paid. */
    private static final int RESULT_PAID = 1;

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    public TextView moneyTv;
    protected TextView nameTv;
    private ImageView qrIv;
    private View qrLayout;
    private View errorLayout;
    private TextView messageTv;
    private PayWayListAdapter adapter;
    /** Closing the dialog also ends the activity it was opened from. */
    public boolean finishOnDismiss;

    public PayWayDialog(Context context, ReqCreateOrder reqCreateOrder, int type, PriceItem.Price price) {
        super(context, reqCreateOrder, type, price);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mHandler.removeCallbacksAndMessages(null);
                if (finishOnDismiss && getPayContext() instanceof Activity) {
                    ((Activity) getPayContext()).finish();
                }
            }
        });
    }

    @Override
    protected void initLayout(Context context) {
        setContentView(R.layout.pay_way_layout);
        moneyTv = (TextView) findViewById(R.id.recharge_pay_money);
        nameTv = (TextView) findViewById(R.id.recharge_pay_name);
        qrIv = (ImageView) findViewById(R.id.recharge_pay_qrcode_iv);
        qrLayout = findViewById(R.id.recharge_pay_qrcode_layout);
        errorLayout = findViewById(R.id.recharge_pay_error_layout);
        messageTv = (TextView) findViewById(R.id.recharge_pay_info_tv);
        adapter = getAdapter(context);
        adapter.setOnFocusListener(new PayWayListAdapter.OnFocusListener<ReqPay>() {
            @Override
            public void onFocus(View view, int position, ReqPay item) {
                if (!isDirect(item) && item != activeItem) {
                    showState(false, null);
                    activeItem = item;
                    pay(item);
                }
            }
        });
        adapter.setOnClickListener(new PayWayListAdapter.OnClickListener<ReqPay>() {
            @Override
            public void onClick(View view, int position, ReqPay item) {
                if (isDirect(item) && !isKeyBlock) {
                    isKeyBlock = true;
                    activeItem = item;
                    pay(item);
                }
            }
        });
        ListView list = (ListView) findViewById(R.id.recharge_pay_lv);
        // the rows take the focus themselves: focusing a way pays with it. The list is focusable so
        // that it keeps the focus itself while the adapter rebinds (a focused row moves the selected
        // state) and then hands it back to its selected row, not to its first
        list.setItemsCanFocus(true);
        list.setFocusable(true);
        list.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        list.setAdapter(adapter);
    }

    /**
     * The pay ways of this order.
     */
    protected PayWayListAdapter getAdapter(Context context) {
        return new PayWayListAdapter(context, PayDataManager.createPayMethods(null, payType, price));
    }

    /**
     * Ways that pay without a QR code: balance (1), coupon (8), bonus points (10000).
     */
    static boolean isDirect(ReqPay item) {
        return item.paymentmode == 1 || item.paymentmode == 8 || item.paymentmode == 10000;
    }

    public void setMoneyText(double money, String unit) {
        moneyTv.setText(money + unit);
    }

    public void setNameText(String name) {
        nameTv.setText(name);
    }

    private void showState(boolean error, String message) {
        qrLayout.setVisibility(error ? View.GONE : View.VISIBLE);
        errorLayout.setVisibility(error ? View.VISIBLE : View.GONE);
        if (messageTv != null) {
            messageTv.setText(message);
        }
    }

    @Override
    protected void onShowBlanceInfo(AccountList accountList) {
    }

    @Override
    protected void onShowUserInfo(User user) {
        adapter.setBindBank(user != null && !TextUtils.isEmpty(user.bank_id));
    }

    @Override
    protected void onQRCodeShowSuccess(Bitmap bitmap, int paymentmode) {
        if (activeItem != null && activeItem.paymentmode == paymentmode) {
            showState(false, null);
            qrIv.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onShowCustomErCode(RespPay respPay) {
        showState(true, respPay != null ? respPay.ret_msg : null);
    }

    @Override
    protected void onQRCodeShowFaild(int paymentmode) {
        if (activeItem == null || activeItem.paymentmode == paymentmode) {
            errorLayout.setVisibility(View.VISIBLE);
            qrLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPayResult(MsgPayRecharge msgPayRecharge) {
        if (msgPayRecharge.result == RESULT_PAID) {
            onPaySuccess(500, successOrderId);
        } else {
            onPayFail();
        }
    }

    /**
     * The order is paid: tells the user and closes after delay ms.
     */
    @Override
    protected void onPaySuccess(long delay) {
        Messager.show(StringConfig.sPaySuccess, 3000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delay);
    }

    @Override
    protected void onPaySuccess(long delay, String orderid) {
        onPaySuccess(delay);
    }

    @Override
    protected void onPayFail() {
        Messager.show(StringConfig.sPayFailed, 3000);
        showState(true, StringConfig.sPayFailed);
    }
}
