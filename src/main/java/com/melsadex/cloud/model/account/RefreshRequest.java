/*
 * Request body for the token refresh action, carrying both current tokens.
 */
package com.melsadex.cloud.model.account;

public class RefreshRequest {
    public String action = "refresh_token";
    public String refresh_token;
    public String access_token;
}
