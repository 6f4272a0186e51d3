/*
 * Holds a page of MosaicChannel entries with their total count.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespMosaicChannelList extends BaseResponse {
    public int total;
    public List<MosaicChannel> list;
}
