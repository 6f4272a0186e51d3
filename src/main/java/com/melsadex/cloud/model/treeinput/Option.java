/*
 * Serializable base for tree-input options, holding id, display name, type code, a params map and
 * icon, poster and intent strings. EnumOption and NumberOption set type in their constructors and
 * override getValue, which here returns name.
 */
package com.melsadex.cloud.model.treeinput;

import java.io.Serializable;
import java.util.Map;

public class Option implements Serializable {
    public int type;
    public String id;
    public String name;
    public Map<String, Object> params;
    public String icon;
    public String poster;
    public String intent;

    public String getValue() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getPoster() {
        return poster;
    }

    public String getIntent() {
        return intent;
    }

    @Override
    public String toString() {
        return "Option{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                '}';
    }
}
