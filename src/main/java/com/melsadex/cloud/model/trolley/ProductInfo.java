/*
 * One trolley entry: product, shop, count and a free-form extend payload.
 */
package com.melsadex.cloud.model.trolley;

public class ProductInfo {
    public String product_id;
    public int count;
    public Object extend;
    public String shop_id;
}
