/*
 * Extends BaseResponse with the list of options a reply carries.
 */
package com.melsadex.cloud.model.treeinput;

import com.melsadex.cloud.model.BaseResponse;

import java.util.List;

public class RespOptionList extends BaseResponse {
    public List<Option> option_list;
}
