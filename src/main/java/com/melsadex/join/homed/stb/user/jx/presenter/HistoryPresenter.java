/*
 * Loads the watch history through ListPresenter and splits mItems into three sections by comparing
 * last_used_time against local midnight. The section lists are reused objects: showItems refills
 * them after each load, and showChanged only trims them to what survived a delete, so the view
 * keeps working on the same lists. init empties mItems so that a reopened page starts with no
 * items.
 */
package com.melsadex.join.homed.stb.user.jx.presenter;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.jx.bean.HistoryItem;
import com.melsadex.join.homed.stb.user.jx.bean.RespHistoryList;
import com.melsadex.join.homed.stb.user.jx.contract.HistoryContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The viewing history from the server, split into today, this week and earlier by the time last watched.
 */
public class HistoryPresenter extends ListPresenter<HistoryContract.View, HistoryItem> implements HistoryContract.Presenter {
    /** The sections shown: today, this week, earlier. */
    private final List<HistoryItem> mToday = new ArrayList<>();
    private final List<HistoryItem> mWeek = new ArrayList<>();
    private final List<HistoryItem> mEarlier = new ArrayList<>();

    @Override
    public void init() {
        // Clears only the shared item list; the sections are rebuilt in the next showItems.
        mItems.clear();
    }

    @Override
    public void getVodHistoryList() {
        load();
    }

    @Override
    protected void load() {
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.HISTORY_GET_LIST);
        helper.callServiceAsync(getContext(), listParams(), RespHistoryList.class, new ServiceHelper.ResponseHandlerT<RespHistoryList>() {
            @Override
            public void onResponse(boolean success, RespHistoryList result) {
                // A failed call becomes null, which loaded treats as empty and answers with the
                // no-data tips.
                loaded(success && result != null ? result.list : null);
            }
        });
    }

    @Override
    protected void showItems() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        // Local midnight in seconds, the unit in which last_used_time is compared.
        long today = day.getTimeInMillis() / 1000;
        // This is six days before today's midnight, so the week section holds the six days before
        // today. With day 10's midnight, items from day 4's midnight up to day 10 go to mWeek,
        // anything older goes to mEarlier, and anything from day 10 on goes to mToday.
        long week = today - 6 * 24 * 3600;
        mToday.clear();
        mWeek.clear();
        mEarlier.clear();
        for (HistoryItem item : mItems) {
            (item.last_used_time >= today ? mToday : item.last_used_time >= week ? mWeek : mEarlier).add(item);
        }
        getView().setHistoryPage(mToday, mWeek, mEarlier);
    }

    /** The deleted items leave the sections; the pages shown keep their cards and the focus. */
    @Override
    protected void showChanged() {
        // retainAll keeps the order of each section and drops only the items that ListPresenter
        // has already removed.
        mToday.retainAll(mItems);
        mWeek.retainAll(mItems);
        mEarlier.retainAll(mItems);
        getView().notifyDataChange();
    }

    @Override
    protected void showDeleteMode(boolean deleteMode) {
        getView().setDeleteMode(deleteMode);
        getView().setTipsInfo(deleteMode);
    }

    @Override
    protected void showNoData(boolean noData) {
        getView().showTipNoData(noData);
    }

    @Override
    protected void showTotalPage(int currentPage, int totalPage) {
        // This view takes the page indicator through setPageNumber, with a 1-based current page
        // and the total.
        getView().setPageNumber(currentPage, totalPage);
    }

    @Override
    protected void open(HistoryItem item) {
        HomedDataManager.launch(getContext(), item);
    }

    @Override
    protected void delete(List<HistoryItem> items, boolean all, Runnable done) {
        RequestParams params = HomedDataManager.getRequestParams();
        StringBuilder ids = new StringBuilder();
        for (HistoryItem item : items) {
            ids.append(ids.length() > 0 ? "," : "").append(item.id);
        }
        params.put("programid", ids.toString());
        post(HomedAPI.HISTORY_DELETE, params, done);
    }
}
