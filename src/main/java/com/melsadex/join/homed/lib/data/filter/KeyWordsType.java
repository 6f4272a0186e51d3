/*
 * Names one keyword category and lists the KeyWords entries that fall under it.
 */
package com.melsadex.join.homed.lib.data.filter;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class KeyWordsType extends BaseResponse {
    private static final long serialVersionUID = -6155678165944114473L;
    public String keywords_type;
    public List<KeyWords> keywords_list;
}
