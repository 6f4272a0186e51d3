/*
 * History response holding a total count and the list of HistoryItem entries.
 */
package com.melsadex.join.homed.lib.data.history;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespHistoryList extends BaseResponse {

    private static final long serialVersionUID = -1117244411976583408L;

    public int total;
    public List<HistoryItem> list;
}
