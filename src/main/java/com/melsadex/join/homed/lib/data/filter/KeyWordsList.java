/*
 * Groups the filters available for one content type as a list of FilterInfo entries.
 */
package com.melsadex.join.homed.lib.data.filter;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class KeyWordsList extends BaseResponse {
    private static final long serialVersionUID = -8846380244338390576L;
    public long contenttype;
    public List<FilterInfo> filter_info;
}
