/*
 * Response carrying a single receiver entry as its result.
 */
package com.melsadex.cloud.model.addressbook;

import com.melsadex.cloud.model.BaseResponse;

public class ReceiverResp extends BaseResponse {
    public ReceiverInfo result;
}
