/*
 * Response to the cart query; the products sit one level down, so they are read as
 * result.product_list and result itself may be absent.
 */
package com.melsadex.cloud.model.payment;

import com.melsadex.cloud.model.BaseResponse;

import java.util.List;

public class CartProductsResp extends BaseResponse {
    public Result result;

    public static class CartProduct {
        public String product_id;
        public String shop_id;
        public int count;
        public String create_time;
        public Object extend;
    }

    public static class Result {
        public List<CartProduct> product_list;
    }
}
