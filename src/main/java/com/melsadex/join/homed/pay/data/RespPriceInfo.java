/*
 * Response listing PriceItem entries with a total count. Here is_purchased is an int, unlike the
 * String field in PriceItem.
 */
package com.melsadex.join.homed.pay.data;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespPriceInfo extends BaseResponse {
    private static final long serialVersionUID = 4237478714474582533L;
    public int is_purchased;
    public int total;
    public List<PriceItem> list;

    public String message;

    public int bossRet;
    public int bossPrice;
}
