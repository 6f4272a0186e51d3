/*
 * Search-history response with a total and entries, each holding a name, a numeric type and an id.
 */
package com.melsadex.join.homed.lib.data.history;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespSearchHistoryList extends BaseResponse {

    public int total;
    public List<SearchHistoryItem> list;

    public static class SearchHistoryItem {
        public String name;
        public int type;
        public long id;
    }
}
