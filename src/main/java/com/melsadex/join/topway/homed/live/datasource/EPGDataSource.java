/*
 * Base for EPG providers: subclasses fetch present/following and per-day guide data, then report
 * it through notifyPFUpdate and notifyEPGUpdate. Those wrap the results in OttoPFEvent or
 * OttoEPGEvent and post them via OttoUtils. The lookup helpers search channelEventsMap, a
 * concurrent map keyed by channel id whose values map a string key to an event list. findPf
 * combines two of those helpers to build a present/following pair from that cache. getPresentEvent
 * and getFollowEvent instead read whatever the subclass returns from getPF.
 */
package com.melsadex.join.topway.homed.live.datasource;

import android.util.Log;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.util.TimeHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class EPGDataSource {
    /**
     * The outer key is the channel id as returned by AbsChannel.getChannelId. Each inner list is
     * scanned in its own order, and the lookups below also check each event's own channel id
     * against that key.
     */
    protected final Map<String, Map<String, List<AbsEPGEvent>>> channelEventsMap = new ConcurrentHashMap<>();

    /**
     * 请求频道的P/F数据
     *
     * @param channel 频道
     */
    public abstract void requestPF(AbsChannel channel);

    /**
     * 请求频道指定天数的EPG数据
     *
     * @param channel       频道
     * @param offsetToToday 相对今天的天数
     */
    public abstract void requestEPG(AbsChannel channel, int offsetToToday);


    /**
     * 获取频道对应的P/F
     *
     * @param channel 频道
     * @return p/f列表
     */
    public abstract List<AbsEPGEvent> getPF(AbsChannel channel);

    /**
     * 返回指定频道的EPG数据
     *
     * @param channel       频道
     * @param offsetToToday 相对今天的天数
     * @return epg列表。应该是从最早到最后的顺序排列好的
     */
    public abstract List<AbsEPGEvent> getEPG(AbsChannel channel, int offsetToToday);

    /**
     * 在当前频道改变之后的钩子
     *
     * @param channel     当前频道
     * @param lastChannel 改变之前的频道
     */
    public void onChannelAfterChange(AbsChannel channel, AbsChannel lastChannel) {

    }

    public void notifyPFUpdate(AbsChannel channel, List<AbsEPGEvent> pfList) {
        OttoUtils.postOnUiThread(new OttoPFEvent(channel, pfList));
    }

    public void notifyEPGUpdate(AbsChannel channel, List<AbsEPGEvent> epgList, int offsetToToday) {
        OttoUtils.postOnUiThread(new OttoEPGEvent(channel, epgList, offsetToToday));
    }

    /**
     * Always returns a list, which is empty when channel is null or no cached event starts after
     * the current time. When no event covers now but a later one exists, index 0 holds null as a
     * placeholder and index 1 holds the upcoming event, so callers must allow a null present
     * entry.
     */
    public List<AbsEPGEvent> findPf(AbsChannel channel) {
        List<AbsEPGEvent> events = new ArrayList<>();
        if (channel != null) {
            long time = TimeHelper.currentTime();
            AbsEPGEvent pre = findEventByTime(channel.getChannelId(), time);
            if (pre != null) {
                events.add(pre);
                // The following event is searched from the present event's start, so it is the
                // first cached match that starts after the present one began.
                AbsEPGEvent next = findFirstEventAfterTime(channel.getChannelId(), pre.getStartTime());
                if (next != null)
                    events.add(next);
            } else {
                AbsEPGEvent first = findFirstEventAfterTime(channel.getChannelId(), time);
                if (first != null) {
                    events.add(null);
                    events.add(first);
                }
            }
        }
        return events;
    }

    public AbsEPGEvent getPresentEvent(AbsChannel channel) {
        Log.d("EPGDataSource", "getPresentEvent: ");
        // Position 0 of the P/F list is the present event; an empty or null list yields null, as
        // does a null placeholder at position 0.
        List<AbsEPGEvent> pf_events = getPF(channel);
        if (pf_events != null && pf_events.size() > 0)
            return pf_events.get(0);
        return null;
    }

    public AbsEPGEvent getFollowEvent(AbsChannel channel) {
        List<AbsEPGEvent> pf_events = getPF(channel);
        // Needs at least two entries, since position 1 is the following event.
        if (pf_events != null && pf_events.size() > 1)
            return pf_events.get(1);
        return null;
    }

    /**
     * 只在该频道的第一个事件列表中查找结束时间早于给定时间的最晚事件
     */
    public AbsEPGEvent findFirstEventBeforeTime(String channelId, long startTime) {
        AbsEPGEvent nextEvent = null;
        // For example, events ending at 100, 180 and 150 with startTime 200 yield the one ending
        // at 180. An end equal to startTime does not qualify.
        if (channelEventsMap.containsKey(channelId)) {
            Iterator<List<AbsEPGEvent>> iterator = this.channelEventsMap.get(channelId).values().iterator();
            if (iterator.hasNext()) {
                List<AbsEPGEvent> value = iterator.next();
                for (AbsEPGEvent event : value) {
                    if (event.getChannelId().equals(channelId) &&
                            event.getEndTime() < startTime) {
                        if (nextEvent == null || event.getEndTime() > nextEvent.getEndTime())
                            nextEvent = event;
                    }
                }
            }
        }
        return nextEvent;
    }

    public AbsEPGEvent findEventByTime(AbsChannel channel, int daysToToday, long time) {
        // Both bounds are inclusive here, unlike the String overload, where the end is exclusive.
        // For an event from 10 to 20, time 20 matches here but not there.
        List<AbsEPGEvent> epgEvents = getEPG(channel, daysToToday);
        if (epgEvents != null) {
            for (AbsEPGEvent event : epgEvents) {
                if (event.getStartTime() <= time && event.getEndTime() >= time)
                    return event;
            }
        }
        return null;
    }

    public AbsEPGEvent findFirstEventAfterTime(String channelId, long startTime) {
        // Returns the first match in iteration order across the inner lists rather than the
        // earliest start. The result is the next event only when the inner lists and their events
        // are iterated in start-time order.
        if (channelEventsMap.containsKey(channelId)) {
            Map<String, List<AbsEPGEvent>> channelEventsMap = this.channelEventsMap.get(channelId);
            for (List<AbsEPGEvent> value : channelEventsMap.values()) {
                for (AbsEPGEvent event : value) {
                    if (event.getChannelId().equals(channelId) &&
                            event.getStartTime() > startTime) {
                        return event;
                    }
                }
            }
        }
        return null;
    }

    public AbsEPGEvent findEventByTime(String channelId, long playTime) {
        // Returns the first cached event whose start is at or before playTime and whose end is
        // after it, or null when the channel has no entry.
        if (channelEventsMap.containsKey(channelId)) {
            Map<String, List<AbsEPGEvent>> channelEventsMap = this.channelEventsMap.get(channelId);
            for (List<AbsEPGEvent> value : channelEventsMap.values()) {
                for (AbsEPGEvent event : value) {
                    if (event.getChannelId().equals(channelId) &&
                            event.getStartTime() <= playTime &&
                            event.getEndTime() > playTime) {
                        return event;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Payload posted by notifyPFUpdate, carrying the channel and its present/following list.
     */
    public static class OttoPFEvent {
        public AbsChannel channel;
        public List<AbsEPGEvent> eventList;

        public OttoPFEvent(AbsChannel channel, List<AbsEPGEvent> eventList) {
            this.channel = channel;
            this.eventList = eventList;
        }
    }

    /**
     * Payload posted by notifyEPGUpdate; dayOffsetToToday tells subscribers which day's guide the
     * list belongs to.
     */
    public static class OttoEPGEvent {
        public AbsChannel channel;
        public List<AbsEPGEvent> eventList;
        public int dayOffsetToToday;

        public OttoEPGEvent(AbsChannel channel, List<AbsEPGEvent> eventList, int dayOffsetToToday) {
            this.channel = channel;
            this.eventList = eventList;
            this.dayOffsetToToday = dayOffsetToToday;
        }
    }
}
