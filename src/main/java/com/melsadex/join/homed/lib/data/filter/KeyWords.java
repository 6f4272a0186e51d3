/*
 * Holds one keyword as an id and display name pair, both kept as strings.
 */
package com.melsadex.join.homed.lib.data.filter;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class KeyWords extends BaseResponse {
    private static final long serialVersionUID = 5553577187222957365L;
    public String keywords_id;
    public String keywords_name;
}
