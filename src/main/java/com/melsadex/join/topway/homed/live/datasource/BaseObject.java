/*
 * Serializable base that lets every model carry one loose tag plus an insertion-ordered map of
 * keyed tags for runtime data; both fields are transient, so serialization skips them.
 */
package com.melsadex.join.topway.homed.live.datasource;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaseObject implements Serializable {

    private static final long serialVersionUID = 3536991611283776414L;
    protected transient Object tag;

    protected transient Map<String, Object> tagMap = new LinkedHashMap<String, Object>();

    public void setTag(String key, Object obj) {
        tagMap.put(key, obj);
    }

    public Object getTag(String key) {
        return tagMap.get(key);
    }

    public void setTag(Object obj) {
        this.tag = obj;
    }

    public Object getTag() {
        return tag;
    }

}
