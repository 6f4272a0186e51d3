/*
 * Response holding a total count and the per-content-type filter groups as KeyWordsList entries.
 */
package com.melsadex.join.homed.lib.data.filter;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespKeyWordsList extends BaseResponse {
    private static final long serialVersionUID = -234134994981740739L;
    public int total;
    public List<KeyWordsList> list;
}
