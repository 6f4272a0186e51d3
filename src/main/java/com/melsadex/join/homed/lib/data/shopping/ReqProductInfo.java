/*
 * Request for a product's details, adding the product id to BaseRequest's fields.
 */
package com.melsadex.join.homed.lib.data.shopping;

import com.melsadex.join.homed.lib.data.BaseRequest;

/**
 * 获取商品详情
 */
public class ReqProductInfo extends BaseRequest {
    public long productid;
}
