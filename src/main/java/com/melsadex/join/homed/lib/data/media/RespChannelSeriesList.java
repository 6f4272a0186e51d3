/*
 * Holds a page of SeriesInfo entries together with a total and a purchase flag.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespChannelSeriesList extends BaseResponse {
    private static final long serialVersionUID = 2184100026685551743L;

    public int is_purchased;
    public int total;
    public List<SeriesInfo> series_list;
}
