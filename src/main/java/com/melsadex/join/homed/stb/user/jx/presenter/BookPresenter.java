/*
 * Fetches the user's bookings through ListPresenter's load and loaded cycle, wraps each server
 * record as a HomedOrderedEvent, then splits the shared item list into two pages by start time. A
 * delete joins the event ids into one cancel request; once the server confirms, ListPresenter
 * drops the items and showChanged trims both page lists so they stay subsets of mItems. The view
 * is always handed the same two list objects, so notifyPagerChange alone lets it redraw them.
 */
package com.melsadex.join.homed.stb.user.jx.presenter;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.EventOrdered;
import com.melsadex.join.homed.lib.data.media.RespEventOrderList;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.jx.contract.BookContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedOrderedEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The programmes the user booked, from the server, today's apart from later ones; a booked programme opens its
 * channel, delete mode cancels bookings.
 */
public class BookPresenter extends ListPresenter<BookContract.View, AbsEPGEvent> implements BookContract.Presenter {
    /** The bookings shown: today's, later ones. */
    private final List<AbsEPGEvent> mToday = new ArrayList<>();
    private final List<AbsEPGEvent> mLater = new ArrayList<>();

    @Override
    public void getBookedEventList() {
        load();
    }

    @Override
    protected void load() {
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.MEDIA_EVENT_GET_ORDER_LIST);
        // The response always reaches loaded, as an empty list when the call failed or had no
        // event_list, so the no-data tips replace any earlier list.
        helper.callServiceAsync(getContext(), listParams(), RespEventOrderList.class, new ServiceHelper.ResponseHandlerT<RespEventOrderList>() {
            @Override
            public void onResponse(boolean success, RespEventOrderList result) {
                List<AbsEPGEvent> events = new ArrayList<>();
                if (success && result != null && result.event_list != null) {
                    for (EventOrdered event : result.event_list) {
                        events.add(new HomedOrderedEvent(event));
                    }
                }
                loaded(events);
            }
        });
    }

    @Override
    protected void showItems() {
        // Builds next midnight from today's date at 00:00:00 plus one day. Any event starting
        // before it, including one earlier today, goes to mToday and the rest to mLater; at 20:00,
        // an event at 23:30 is today and one at 00:10 tomorrow is later.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, 1);
        mToday.clear();
        mLater.clear();
        for (AbsEPGEvent event : mItems) {
            (event.getStartTime() < day.getTimeInMillis() ? mToday : mLater).add(event);
        }
        getView().setBookPager(mToday, mLater);
    }

    /** The deleted bookings leave the lists shown; the pages keep their cards and the focus. */
    @Override
    protected void showChanged() {
        // retainAll keeps each list's order and removes only what ListPresenter has already taken
        // out of mItems.
        mToday.retainAll(mItems);
        mLater.retainAll(mItems);
        getView().notifyPagerChange();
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
        getView().setTotalPage(currentPage, totalPage);
    }

    @Override
    protected void open(AbsEPGEvent event) {
        HomedDataManager.startLiveActivityByChannelId(getContext(), event.getChannelId());
    }

    @Override
    protected void delete(List<AbsEPGEvent> events, boolean all, Runnable done) {
        // Ids are joined with commas, e.g. events 5 and 9 give "5,9"; the separator is added only
        // after the first id.
        StringBuilder ids = new StringBuilder();
        for (AbsEPGEvent event : events) {
            ids.append(ids.length() > 0 ? "," : "").append(event.getEventId());
        }
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("eventid", ids.toString());
        // done runs only if the server accepts the cancellation, so a failed request leaves both
        // lists as they were.
        post(HomedAPI.MEDIA_EVENT_CANCEL_ORDER, params, done);
    }
}
