/*
 * Request whose preset action deletes one product from a user's trolley.
 */
package com.melsadex.cloud.model.trolley;

public class ModifyRequest {
    public String action = "del_trolley_product";
    public String access_token;
    public String user_id;
    public String product_id;
}
