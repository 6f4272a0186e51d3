package com.melsadex.join.topway.homed.live.datasource.homed;

import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespEventList;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.DateUtil;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The EPG of the Homed channels, asked from the server a day at a time (MEDIA_EVENT_GET_LIST) and
 * kept per channel and day key ("yyyyMMdd"). P/F is taken from today's and tomorrow's events. Channels that are not
 * Homed channels get their P/F and EPG from the DVB side through the station manager.
 */
public class HomedEPGDataSource extends EPGDataSource {
    static final String TAG = "HomedEPGDataSource";

    protected final HomedDataSourceManager dsm;
    protected final ServiceHelper serviceHelper = ServiceHelper.createOneHelper();
    /**
     * A day's events are asked again only after this long, unless the key is dropped from
     * {@link #chRequestTimeMap}.
     */
    static final long EPG_REQUEST_INTERVAL = 5 * 60 * 1000L;
    /**
     * "channelId@dayOfYear" of the requests made, with the time each was made. A failed request
     * drops its key; a subclass drops it to have the day asked again.
     */
    protected final Map<String, Long> chRequestTimeMap = new HashMap<String, Long>();

    public HomedEPGDataSource(HomedDataSourceManager dsm) {
        this.dsm = dsm;
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    }

    @Override
    public void requestPF(AbsChannel channel) {
        if (channel == null) {
            return;
        }
        if (!(channel instanceof HomedChannel)) {
            dsm.updateDvbPf(channel);
            return;
        }
        requestEPG(channel, 0);
        // the programme after today's last one is in tomorrow's list
        requestEPG(channel, 1);
    }

    @Override
    public void requestEPG(final AbsChannel channel, final int offsetToToday) {
        if (channel == null) {
            return;
        }
        if (!(channel instanceof HomedChannel)) {
            dsm.updateDvbEpg(channel, offsetToToday);
            return;
        }
        final String dayKey = TimeHelper.changeOffsetToKey(offsetToToday);
        final String loadingKey = channel.getChannelId() + "@"
                + DateUtil.getBeginOfDay(offsetToToday).get(Calendar.DAY_OF_YEAR);
        long now = System.currentTimeMillis();
        synchronized (chRequestTimeMap) {
            Long last = chRequestTimeMap.get(loadingKey);
            if (last != null && now - last < EPG_REQUEST_INTERVAL) {
                return;
            }
            chRequestTimeMap.put(loadingKey, now);
        }
        long start = TimeHelper.startWithDay(offsetToToday) / 1000;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("chnlid", ((HomedChannel) channel).homedChannel.getHomedId());
        params.put("starttime", String.valueOf(start));
        params.put("endtime", String.valueOf(start + 24 * 60 * 60 - 1));
        params.put("pageidx", "1");
        params.put("pagenum", "300");
        params.put("sortby", "4");
        serviceHelper.setRootUrl(HomedAPI.MEDIA_EVENT_GET_LIST);
        serviceHelper.callServiceAsync(dsm.mCtx, params, RespEventList.class, new ServiceHelper.ResponseHandlerT<RespEventList>() {
            @Override
            public void onResponse(boolean success, RespEventList result) {
                if (result == null || !result.isSuccess()) {
                    Log.d(TAG, "requestEPG failed for " + loadingKey);
                    synchronized (chRequestTimeMap) {
                        chRequestTimeMap.remove(loadingKey);
                    }
                    return;
                }
                List<AbsEPGEvent> events = new ArrayList<>();
                if (result.event_list != null) {
                    for (Event e : result.event_list) {
                        events.add(new HomedEvent(channel.getChannelId(), e));
                    }
                }
                putEvents(channel.getChannelId(), dayKey, events);
                notifyEPGUpdate(channel, events, offsetToToday);
                if (offsetToToday == 0 || offsetToToday == 1) {
                    notifyPFUpdate(channel, findPf(channel));
                }
            }
        });
    }

    protected void putEvents(String channelId, String dayKey, List<AbsEPGEvent> events) {
        Map<String, List<AbsEPGEvent>> days = channelEventsMap.get(channelId);
        if (days == null) {
            // days in order, so that the programme after a time is taken from the earliest day
            days = new ConcurrentSkipListMap<>();
            channelEventsMap.put(channelId, days);
        }
        days.put(dayKey, events);
    }

    @Override
    public List<AbsEPGEvent> getPF(AbsChannel channel) {
        if (channel == null) {
            return Collections.emptyList();
        }
        Map<String, List<AbsEPGEvent>> days = channelEventsMap.get(channel.getChannelId());
        if (days == null || !days.containsKey(TimeHelper.changeOffsetToKey(0))) {
            requestPF(channel);
        }
        return findPf(channel);
    }

    @Override
    public List<AbsEPGEvent> getEPG(AbsChannel channel, int offsetToToday) {
        if (channel == null) {
            return Collections.emptyList();
        }
        Map<String, List<AbsEPGEvent>> days = channelEventsMap.get(channel.getChannelId());
        List<AbsEPGEvent> events = days != null ? days.get(TimeHelper.changeOffsetToKey(offsetToToday)) : null;
        if (events == null) {
            requestEPG(channel, offsetToToday);
            return Collections.emptyList();
        }
        return events;
    }
}
