/*
 * Holds one named group of recommended programs: its label, name, content type, count and the
 * Program list that RespRecommendList's lookup methods hand back.
 */
package com.melsadex.join.homed.lib.data.recommend;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.homed.Program;

import java.util.List;

public class RecommendSubList extends BaseResponse {
    /**
     * UID
     */
    private static final long serialVersionUID = -6750653249455566619L;

    /**
     * "label": "",
     "name": "默认推荐",
     "content_type": 0,
     "num": 20,
     */
    public String label ;
    public String name ;
    public String content_type ;
    public int num ;

    public List<Program> list ;
}
