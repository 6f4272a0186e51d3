/*
 * Response carrying a token pair and its expiry value as top-level fields.
 */
package com.melsadex.cloud.model.account;

import com.melsadex.cloud.model.BaseResponse;

public class TokenResp extends BaseResponse {
    public String access_token;
    public String refresh_token;
    public int expired_time;
}
