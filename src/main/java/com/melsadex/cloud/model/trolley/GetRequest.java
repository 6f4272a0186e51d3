/*
 * Request, with its action preset, that fetches a user's trolley products.
 */
package com.melsadex.cloud.model.trolley;

public class GetRequest {
    public String action = "get_trolley_product";
    public String access_token;
    public String user_id;
}
