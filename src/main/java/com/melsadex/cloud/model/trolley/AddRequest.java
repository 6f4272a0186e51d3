/*
 * Request, with its action preset, that adds a product with a count and shop to a user's trolley.
 */
package com.melsadex.cloud.model.trolley;

public class AddRequest {
    public String action = "add_trolley_product";
    public String access_token;
    public String user_id;
    public int count;
    public Object extend;
    public String product_id;
    public String shop_id;
}
