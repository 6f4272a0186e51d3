/*
 * Response to the channel-by-program request, giving a channel name and a total count.
 */
package com.melsadex.cloud.model.addressbook;

import com.melsadex.cloud.model.BaseResponse;

public class ProgramRoomResp extends BaseResponse {
    public static class Result{
        public String channel_name;
        public int total;
    }

    public Result result;
}
