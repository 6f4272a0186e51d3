/*
 * Response wrapping the list of receiver entries inside a nested result object.
 */
package com.melsadex.cloud.model.addressbook;

import com.melsadex.cloud.model.BaseResponse;

import java.util.List;

public class ReceiverListResp extends BaseResponse {

    public static class Result {
        public List<ReceiverInfo> list_receivers;
    }

    public Result result;
}
