/*
 * Request body for the token action, sending an app id and key.
 */
package com.melsadex.cloud.model.account;

public class TokenRequest {
    public String action = "obtain_token";
    public String appid;
    public String appkey;
}
