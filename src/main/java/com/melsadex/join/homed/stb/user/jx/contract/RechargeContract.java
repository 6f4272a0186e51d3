/*
 * Describes a recharge screen where the presenter builds denomination and payment-method lists,
 * creates an order for an amount, and pays with a chosen ReqPay. The view gets a success or
 * failure callback for both order creation and payment. Neither side extends the shared base
 * types.
 */
package com.melsadex.join.homed.stb.user.jx.contract;

import android.graphics.Bitmap;

import com.melsadex.join.homed.lib.data.feemanager.ReqPay;
import com.melsadex.join.homed.stb.user.jx.bean.RechargeDenomination;

import java.util.List;

public interface RechargeContract {

    interface View {

        void onCreateOrderSuccess(String orderId);

        void onCreateOrderFailed(Exception e);

        /**
         * Receives the pay type together with a Bitmap on success.
         */
        void onPaySuccess(int payType, Bitmap bitmap);

        void onPayFailed(Exception e);
    }

    interface Presenter {
        // 创建充值面值表
        List<RechargeDenomination> createRechargeDenominations();

        // 创建支付方式表
        List<ReqPay> createPayMethoed(String orderId);

        // 创建订单
        void createOrder(long money);

        // 使用支付方式进行支付
        void pay(ReqPay pay);

        // detach View
        void onDetachView();

        /**
         * Takes a single flag that the presenter stores for binding a bank.
         */
        void setBindBank(boolean bind);
    }
}
