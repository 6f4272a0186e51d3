/*
 * Wraps a list of recommendation groups and picks programs from them by position or by group name.
 * The by-name lookups scan recommend_list in order and fall back to the first or last group when
 * no name matches. The merged variants concatenate the program lists of every matching group.
 */
package com.melsadex.join.homed.lib.data.recommend;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.homed.Program;

import java.util.ArrayList;
import java.util.List;

public class RespRecommendList extends BaseResponse {
    /**
     * UID
     */
    private static final long serialVersionUID = -5992853424925311036L;

    public List<RecommendSubList> recommend_list ;

    /**
     * With 2 groups, index 2 gives a fresh empty list, as does a null recommend_list; a group
     * found by index returns its own list as is, which may be null.
     */
    public List<Program> getListByIndex(int index){
        if (recommend_list != null && recommend_list.size() > index){
            return recommend_list.get(index).list ;
        }
        return new ArrayList<>() ;
    }
    /**
     * The first group whose name equals name wins; with no match the first group's list is
     * returned, and an empty list only when there are no groups.
     */
    public List<Program> getFirstListByName(String name) {
        for (RecommendSubList p : recommend_list) {
            if (p.name.equals(name)) {
                return p.list;
            }
        }
        if (recommend_list.size() > 0) return recommend_list.get(0).list;
        return new ArrayList<Program>();
    }

    /**
     * Appends the non-null lists of every group named name, in group order; gives an empty list
     * when none match.
     */
    public List<Program> getMergedListByName(String name) {
        List<Program> list = new ArrayList<Program>();
        for (RecommendSubList p : recommend_list) {
            if (p.name.equals(name) && p.list != null) {
                list.addAll(p.list);
            }
        }
        return list;
    }

    public List<Program> getMergedList() {
        List<Program> list = new ArrayList<Program>();
        for (RecommendSubList p : recommend_list) {
            if (p.list != null) {
                list.addAll(p.list);
            }
        }
        return list;
    }

    /**
     * Scans from the end so the last matching group wins; with no match it falls back to the last
     * group.
     */
    public List<Program> getLastListByName(String name) {
        for (int i = recommend_list.size() - 1; i >= 0; i--) {
            if (recommend_list.get(i).name.equals(name)) return recommend_list.get(i).list;
        }
        if (recommend_list.size() > 0) return recommend_list.get(recommend_list.size() - 1).list;
        return new ArrayList<Program>();
    }
}
