/*
 * Option of type 1 whose children are the choices; current_child holds the id of the chosen child,
 * and getValue reports that child's name.
 */
package com.melsadex.cloud.model.treeinput;

import android.text.TextUtils;

import java.util.List;

public class EnumOption extends Option {
    public EnumOption() {
        super.type = 1;
    }

    public int child_count;
    public String current_child;
    public int child_name_max_ems;
    public List<Option> children;

    public String getValue() {
        Option option = getCurrentOption();
        return option != null ? option.name : null;
    }

    /**
     * Returns the first child whose id matches current_child, compared with TextUtils.equals;
     * returns null if either is null or no id matches.
     */
    public Option getCurrentOption() {
        if (current_child != null && children != null) {
            for (Option op : children) {
                if (TextUtils.equals(op.id, current_child)) {
                    return op;
                }
            }
        }
        return null;
    }
}
