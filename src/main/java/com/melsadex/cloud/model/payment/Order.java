/*
 * Order and payment state reply, carried as the result of RespOrder, plus three integer code
 * tables: order lifecycle stages, listing categories and payment states. It is Serializable.
 */
package com.melsadex.cloud.model.payment;

import java.io.Serializable;

public class Order implements Serializable {
    // 订单状态码（订单状态枚举）
    public interface Status {
        // 0-100，订单生成
        int ORDER_STATUS_CREATE = 0;
        /**
         * Status codes are grouped by hundreds, so a code's stage is code / 100: 0 to 13 give 0
         * for creation and payment, 102 gives 1 for the pre-delivery steps, and 201 gives 2 for
         * delivery.
         */
        int ORDER_STATUS_PAY_SUCC = 1;
        int ORDER_STATUS_PAY_FAIL = 2;
        int ORDER_STATUS_PAYING = 3;
        /**
         * Closed uses 13, the same value as PayStatus.PAY_STATUS_ORDER_CLOSED, so that number
         * means a closed order in both tables.
         */
        int ORDER_STATUS_CLOSED = 13; //订单超时关闭

        // 100 ~199，支付完成，准备配送
        int ORDER_STATUS_CHECKOUT_PRINT = 100; // 打印订单
        int ORDER_STATUS_CHECKOUT_PACK = 101; // 制作包装
        int ORDER_STATUS_CHECKOUT_DELIVERY = 102; // 待配送
        // 200~299，配送中
        int ORDER_STATUS_DELIVERY_SORT = 200; // 分拣中
        int ORDER_STATUS_DELIVERYING = 201; // 配送中
        int ORDER_STATUS_DELIVERY_SUCC = 202; // 配送成功

        // 300~399 安装中
        int ORDER_STATUS_INSTALL_START = 300; // 待安装
        int ORDER_STATUS_INSTALL_DISPATCH = 301; // 已分派
        int ORDER_STATUS_INSTALL_BOOKING = 302; // 已预约
        int ORDER_STATUS_INSTALL_VISIT = 303; // 已回访
        int ORDER_STATUS_INSTALL_SUCC = 304; // 已完成
        // 400 ~ 499，支付尾款 // (可能需要)
        int ORDER_STATUS_BALANCE_PAYING = 400; // 支付尾款
        int ORDER_STATUS_BALANCE_PAY_SUCC = 401; // 已支付尾款
        // 500~599，售后处理// （需要展示）
        int ORDER_STATUS_SERVICE = 500;
    }

    // 分类的查询条件，类似web端服务端查询，有些状态都要查
    public interface Category {
        /**
         * Categories are query filters rather than order states, and one category can cover
         * several Status codes; their numbers do not line up with Status ranges, e.g. category 100
         * is awaiting payment while status 100 is the print step.
         */
        int ORDER_STATUS_CATEGORY_ALL = 0;
        int ORDER_STATUS_CATEGORY_WAIT_PAY = 100;
        int ORDER_STATUS_CATEGORY_WAIT_INSTALL = 200;
        int ORDER_STATUS_CATEGORY_WAIT_BALANCE = 300;
        int ORDER_STATUS_CATEGORY_FINISH = 400;
        int ORDER_STATUS_CATEGORY_CANCEL = 500;

        // TV版本额外的分类
        int ORDER_STATUS_CATEGORY_TV_WAIT_DELIVERY = 600; // 待收货，配送中和已完成
        int ORDER_STATUS_CATEGORY_TV_WAIT_CONFIRM = 700; // 待确认，确认收货
    }

    // 支付状态码
    public interface PayStatus {
        /**
         * Payment states form a separate code space from Status: 0 here means a payment QR code
         * was obtained, while Status 0 means the order was created.
         */
        int PAY_STATUS_GET_QRCODE_SUCC = 0; //获取支付二维码成功
        int PAY_STATUS_PAY_SUCCESS = 1; //已支付
        int PAY_STATUS_PAY_FAIL = 2; //支付失败
        int PAY_STATUS_PAYING = 3; //支付中
        int PAY_STATUS_TRANSACTION_ERR = 4; //支付流水异常
        int PAY_STATUS_REFUNDING = 5; //退款中
        int PAY_STATUS_REFUND_FAIL = 10; //退款失败
        int PAY_STATUS_REFUND_SUCC = 11; //退款成功
        int PAY_STATUS_ORDER_CLOSED = 13; //订单已关闭
        int PAY_STATUS_GET_QRCODE_FAIL = 19; //获取支付二维码失败
        int PAY_STATUS_NONE = 9999; //没有初始化
    }

    public String order_id;
    public String qr_code;
    public String qr_url;
    public String pay_time;
    /**
     * pay_status and order_status are Strings, so comparing them with the int tables needs a parse
     * first.
     */
    public String pay_status;
    public String order_status;
    public String init_pay_id;
    public String balance_pay_id;
    public int code;
    public String msg;
    public String fees;
    public String transaction_id;
}
