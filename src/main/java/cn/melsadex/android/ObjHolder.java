package cn.melsadex.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Global registry of plug-in objects: single objects by key (such as "portal_play_hook") and
 * lists of objects by key (such as "live_source").
 */
public final class ObjHolder {
    private static final Map<String, Object> sObjs = new HashMap<>();
    private static final Map<String, List<Object>> sLists = new HashMap<>();

    private ObjHolder() {
    }

    public static synchronized Object getObj(String key) {
        return sObjs.get(key);
    }

    public static synchronized void putObj(String key, Object obj) {
        if (obj == null) {
            sObjs.remove(key);
        } else {
            sObjs.put(key, obj);
        }
    }

    /**
     * @return a copy of the objects added under key, empty when there is none
     */
    public static synchronized List<Object> getList(String key) {
        List<Object> list = sLists.get(key);
        return list == null ? new ArrayList<Object>() : new ArrayList<Object>(list);
    }

    public static synchronized void addToList(String key, Object obj) {
        List<Object> list = sLists.get(key);
        if (list == null) {
            list = new ArrayList<>();
            sLists.put(key, list);
        }
        if (!list.contains(obj)) {
            list.add(obj);
        }
    }
}
