/*
 * Request body that adds a product to the cart; action is preset and count defaults to one unit.
 */
package com.melsadex.cloud.model.payment;

public class AddToCartRequest {
    public String action = "add_trolley_product";
    public String access_token;
    public String app_id;
    public String user_id;
    public String shop_id;
    public String product_id;
    public int count = 1;
    public Object extend;
}
