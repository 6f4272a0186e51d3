/*
 * Describes one selectable item by a numeric id, an optional string id and a display name, where
 * the string id takes priority.
 */
package com.melsadex.join.homed.lib.data.filter;

import android.text.TextUtils;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class ItemType extends BaseResponse {
    private static final long serialVersionUID = -6169142966606457124L;
    public long id;
    public String strid;

    public ItemType() {
    }

    public ItemType(long id) {
        this.id = id;
    }

    public ItemType(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public ItemType(String strid) {
        this.strid = strid;
    }

    public ItemType name(String name) {
        this.name = name;
        return this;
    }

    public String name;

    /**
     * Prefers the string id: ItemType("hd") gives "hd", while ItemType(42), whose strid is null,
     * gives "42"; an empty strid also falls back to the number.
     */
    public String getId() {
        if (!TextUtils.isEmpty(strid)) {
            return strid;
        }
        return String.valueOf(id);
    }
}
