/*
 * Response reporting praise and degrade counts as longs, beside the inherited BaseResponse fields.
 */
package com.melsadex.join.homed.lib.data.score;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespPraise extends BaseResponse {
    /**
     * UID
     */
    private static final long serialVersionUID = 4945418067207107325L;

    public long praise_num ; //点赞数
    public long degrade_num ; //点踩数
}
