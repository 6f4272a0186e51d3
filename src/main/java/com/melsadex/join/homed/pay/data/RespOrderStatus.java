/*
 * Response that adds a numeric order status code to the BaseResponse fields.
 */
package com.melsadex.join.homed.pay.data;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespOrderStatus extends BaseResponse {
    /*
     * 1 未支付成功; 2 id查无交易订单; 3 该订单已取消成功(只在cancel中有效);
     *  4 该笔订单已成功支付;
     */
    public int order_status;
}
