package com.melsadex.join.homed.stb.domain;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The functions (menu entries) a play-bar template offers for a media item, by function id ("p1"
 * …), for the play bar, the recommends and the play recommends.
 */
public class RespMediaRelatedExtentContent extends BaseResponse {
    public Map<String, FuncItem> playbar;
    public Map<String, FuncItem> recommends;
    public Map<String, FuncItem> playrecommends;

    public static class FuncItem {
        public String name;
        /**
         * "1" or "3" top level, "2" as a child only.
         */
        public String showlevel;
        /**
         * 1: the entries come from data; otherwise they are local.
         */
        public int datasource;
        /**
         * Order of the function in its menu.
         */
        public int idx;
        public List<Item> data;
        public Map<String, FuncItem> subfunction;

        public String[] getOrderedFuncIds(Map<String, FuncItem> functions) {
            return orderedIds(functions);
        }
    }

    public static class Item {
        public String id;
        public String name;
        public int type;
    }

    /**
     * The function ids in menu order (idx, then id).
     */
    public String[] getOrderedFuncIds(Map<String, FuncItem> functions) {
        return orderedIds(functions);
    }

    static String[] orderedIds(final Map<String, FuncItem> functions) {
        if (functions == null) {
            return new String[0];
        }
        List<String> ids = new ArrayList<>(functions.keySet());
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                FuncItem fa = functions.get(a);
                FuncItem fb = functions.get(b);
                int ia = fa != null ? fa.idx : 0;
                int ib = fb != null ? fb.idx : 0;
                return ia != ib ? Integer.compare(ia, ib) : a.compareTo(b);
            }
        });
        return ids.toArray(new String[0]);
    }
}
