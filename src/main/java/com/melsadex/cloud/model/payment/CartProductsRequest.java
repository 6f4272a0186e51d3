/*
 * Request body that fetches a user's cart contents; only the credentials and user id vary.
 */
package com.melsadex.cloud.model.payment;

public class CartProductsRequest {
    public String action = "get_trolley_product";
    public String access_token;
    public String app_id;
    public String user_id;
}
