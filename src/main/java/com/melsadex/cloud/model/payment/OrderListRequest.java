/*
 * Request for orders filtered by status; keys names the lookup field as user_id, and values
 * supplies its value.
 */
package com.melsadex.cloud.model.payment;

public class OrderListRequest {
    public String action = "get_order_by_status";
    public String access_token;
    public String app_id;
    public String keys = "user_id";
    public String values;

    public String status;
}
