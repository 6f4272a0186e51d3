/*
 * Recommendation response with a flat program list and a total; the class-level JsonAdapter hands
 * Gson parsing to RespRecommendListAdapter instead of default field mapping.
 */
package com.melsadex.join.homed.lib.data.recommend;

import com.melsadex.google.gson.annotations.JsonAdapter;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.gson.adapter.RespRecommendListAdapter;
import com.melsadex.join.homed.lib.data.homed.Program;

import java.util.List;

@JsonAdapter(RespRecommendListAdapter.class)
public class RespRecommendList2 extends BaseResponse {
    /**
     * UID
     */
    private static final long serialVersionUID = -5992853424925311036L;

    public int total ;
    public List<Program> recommend_list ;
}
