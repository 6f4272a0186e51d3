/*
 * Response wrapper whose result carries a single Order state record.
 */
package com.melsadex.cloud.model.payment;

import com.melsadex.cloud.model.BaseResponse;

public class RespOrder extends BaseResponse {
    public Order result;
}
