/*
 * Request body for removing cart items, carrying both a single product_id and a product_ids list.
 */
package com.melsadex.cloud.model.payment;

import java.util.List;

public class ModifyCartOperation {
    public String action = "del_trolley_product";
    public String access_token;
    public String app_id;
    public String user_id;
    public String product_id;

    public List<String> product_ids;
}
