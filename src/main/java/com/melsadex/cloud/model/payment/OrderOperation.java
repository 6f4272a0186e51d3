package com.melsadex.cloud.model.payment;

import com.melsadex.cloud.model.BaseRequest;

/**
 * {
     "action": "query_order",
     "access_token": "<access_token>",
     "app_id": "<app_id>",
     "order_id": "5450555",
     // 针对支付操作使用
     "pay_id": "4948389026",
     // 针对退款操作使用
     "reason":"Don't like."
 }
 */
public class OrderOperation extends BaseRequest {

    /**
     * action defaults to query_order; change it to pick another operation, and fill pay_id or
     * reason only when that action needs them.
     */
    public String action = "query_order";
    public String access_token;
    public String app_id;

    public String order_id;
    public String pay_id;

    public String reason;
}
