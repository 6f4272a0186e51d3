/*
 * Order list response; the orders sit in result.list as one OrderInfo each.
 */
package com.melsadex.cloud.model.payment;

import com.melsadex.cloud.model.BaseResponse;

import java.util.List;

public class RespOrderInfo extends BaseResponse {
    public Result result;

    public static class Result {
        public List<OrderInfo> list;
    }
}
