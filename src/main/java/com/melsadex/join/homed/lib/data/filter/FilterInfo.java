/*
 * Pairs one filter category, type, with the list of choices that belong to it.
 */
package com.melsadex.join.homed.lib.data.filter;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class FilterInfo extends BaseResponse {
    private static final long serialVersionUID = -3289398644879044842L;

    public ItemType type;

    public List<ItemType> items;
}
