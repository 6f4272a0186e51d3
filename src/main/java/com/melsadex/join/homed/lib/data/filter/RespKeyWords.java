/*
 * Response carrying the keyword categories, each a KeyWordsType with its own keyword list.
 */
package com.melsadex.join.homed.lib.data.filter;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespKeyWords extends BaseResponse {
    private static final long serialVersionUID = 4113841767335936938L;
    public List<KeyWordsType> list;
}
