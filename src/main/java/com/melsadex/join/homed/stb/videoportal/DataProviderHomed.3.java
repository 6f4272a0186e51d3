package com.melsadex.join.homed.stb.videoportal;

import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.util.JSONUtil;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.Template;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.RespMediaRelatedExtentContent;
import com.melsadex.join.homed.stb.util.DetailUtils;
import com.melsadex.join.homed.stb.util.VodPlayDataHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedEvent;
import com.squareup.otto.Subscribe;
import java.util.LinkedHashMap;
import java.util.List;

public class DataProviderHomed extends DataProviderFragment {
    public static String MEDIA_MENU_PF_BAR_CONTENT = HomedAPI.HOST_SLAVE + "/playbar/get_info";
    /**
     * The delay, in milliseconds, before a live URL is posted. It lets repeated switches replace
     * each other.
     */
    static long INTERVAL_TIME_LIVE = 100;
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    boolean isFirstLoading = true;
    boolean isUpdatingPfBar;

    @Subscribe
    public void onOttoPFEvent(EPGDataSource.OttoPFEvent e) {
        LogHelper.i(TAG + "onOttoPFEvent e.channel" + (e.channel != null ? e.channel.getChannelName() + "--" + e.channel.getChannelId() : null) + " e.eventList," + e.eventList);

        // Events for any channel other than the active item are ignored.
        if (e.channel != null && e.channel.getChannelId().equals(activeMediaItem.id)) {

            if (BusinessConfig.sSwitchChannelModeInAppUINewPerform == 1) {
                AbsChannel channel = e.channel;
                boolean shiftChannel = mDataSourceManager.getBusinessSource().isShiftChannel(channel);

                if (shiftChannel) {
                    // With a time-shift channel, an auto-time-shift event starts shift play. Any
                    // other event, or an empty list, plays live.
                    if (e.eventList != null && e.eventList.size() > 0) {
                        AbsEPGEvent event = e.eventList.get(0);
                        if (event instanceof HomedEvent) {
                            if (((HomedEvent) event).event.is_autotsplay == 1) {
                                startShiftPlay(true);
                            } else {
                                LogHelper.i(TAG + "onOttoPFEvent to live");

                                String url = getLiveUrlByScheme(channel);
                                uiHandler.obtainMessage(3, url).sendToTarget();
                            }
                        }

                        // 如果有事件，查询该事件属性，判断是否时移事件，如果是，则跳转到时移起始点播放；如果不是，则开始播放直播
                        // 如果无事件，则播放直播
                    } else {
                        String url = getLiveUrlByScheme(channel);
                        uiHandler.obtainMessage(3, url).sendToTarget();
                    }
                }
            }
            // The event info lookup runs in both switching modes, whenever a first event exists.
            if (e.eventList != null && e.eventList.size() > 0 && e.eventList.get(0) != null) {
                getEventInfo(activeMediaItem, e.eventList.get(0).getEventId());
            }
        }
    }

    private void getEventInfo(final BaseMediaItem mediaItem, final String eventId) {
        if (mediaItem == null) return;

        LogHelper.i(TAG + " getEventInfo eventid:" + eventId +" ,channelid:"+mediaItem.id);
        if (mediaItem instanceof DataUtils.HomedMediaItem) {
            // The same helper is shared with VodPlayDataHelper and the playbar request, so the
            // root URL is set again right before each call.
            sHelper.setRootUrl(HomedAPI.MEDIA_EVENT_GET_INFO);
            RequestParams params = new RequestParams();
            HomedDataManager.fillCommonParams(params);
            params.put("eventid", eventId);
            params.put("vcontrol", "0");
            sHelper.callServiceAsync(StbApp.sApp, params, Event.class, new ServiceHelper.ResponseHandlerT<Event>() {
                @Override
                public void onResponse(boolean success, Event result) {
                    if (success && result != null && result.ret == 0) {
                        if (result.template != null) {
                            ((DataUtils.HomedMediaItem) mediaItem).playbarModeId = result.template.id;
                        }
                    }
                    // Runs whether or not the event lookup succeeded. The playbar template id is
                    // updated only on success, and the request goes out for the active item, not
                    // the one passed in.
                    requestMediaRelatedExtentContent(activeMediaItem, eventId);
                }
            });
        }
    }

    private String getLiveUrlByScheme(AbsChannel channel) {
        if (channel != null) {
            if (HomedDataManager.isDvbPlayer() && BusinessConfig.sHostActivityVideoSurface == 1) {
                String url = channel.getIPPlayUrl();
                Uri.Builder builder = new Uri.Builder();

                int fflag = 0;
                int pflags = 1;
                String fUrl = StbApp.sApp.mOpApp.getChannelUrlByScheme(channel, "frequency");
                String pUrl = StbApp.sApp.mOpApp.getChannelUrlByScheme(channel, "program");

                Log.w(TAG, "getLiveUrlByScheme channel hasDvbChannel :" + channel.hasDvbChannel() + "---" + channel.getExternalChannel());
                // The swap happens after the HTTP URL and the frequency/program URIs have been
                // read. Only freq and program come from the external channel.
                if (BusinessConfig.sLiveChannelStrategy == 0 && channel.hasDvbChannel() && channel.getExternalChannel() != null) {
                    channel = channel.getExternalChannel();
                }

                // A frequency or service id of 0 is sent as an empty query value, not "0".
                builder.scheme("live").authority("")
                        .appendQueryParameter("freq", String.valueOf(channel.getFrequency() == 0 ? "" : channel.getFrequency()))
                        .appendQueryParameter("program", String.valueOf(channel.getServiceId() == 0 ? "" : channel.getServiceId()))
                        .appendQueryParameter("furi", fUrl != null ? fUrl : "")
                        .appendQueryParameter("puri", pUrl != null ? pUrl : "")
                        .appendQueryParameter("fflags", String.valueOf(fflag))
                        .appendQueryParameter("pflags", String.valueOf(pflags))
                        .appendQueryParameter("httpUrl", url);
                return builder.build().toString();
            } else {
                return channel.getIPPlayUrl();
            }
        } else {
            Log.w(TAG, "getLiveUrlByScheme channel is null");
            // With no channel, only a type 1 item can still produce a URL, built from the
            // program's own URL. Otherwise null is returned.
            if (activeMediaItem != null && activeMediaItem.type == 1) {
                DataUtils.HomedMediaItem item = (DataUtils.HomedMediaItem) activeMediaItem;
                return HomedDataManager.buildLivePlayUrl(item.program.url, item.id, "DUMMYTOKENLIVE");
            }

        }
        return null;
    }

    private void getPlayUrl(final BaseMediaItem mediaItem) {
        getPlayUrl(mediaItem, false);
    }

    private void getPlayUrl(final BaseMediaItem mediaItem, final boolean isFromBegin) {
        // In navigation style 1 no play URL is fetched at all.
        if (naviStyle == 1) {
            return;
        }

        // 获取播放链接
        final DataUtils.HomedMediaItem item = (DataUtils.HomedMediaItem) mediaItem;
        if (item.type == 1) {
            mediaItem.videoId = mediaItem.id;
            AbsChannel channel = mDataSourceManager.getChannelSource().getChannelByID(item.id);
            // Live is played directly unless the new switching mode is on and the program is
            // marked as time-shift. Only then is the present event consulted.
            if (BusinessConfig.sSwitchChannelModeInAppUINewPerform == 0 || item.program.is_tstv == 0) {
                String url = getLiveUrlByScheme(channel);
                Message message = uiHandler.obtainMessage(3, url);
                // The old pending message 3 is removed before the new one is queued, so rapid
                // channel switching sends only the last URL, 100 ms later. Removing after sending
                // would cancel the new message too.
                uiHandler.removeMessages(3);
                uiHandler.sendMessageDelayed(message, INTERVAL_TIME_LIVE);
            } else {
                Log.w(TAG, "getPlayUrl channel ==0");
                AbsEPGEvent presentEvent = getPresentEvent(mediaItem);

                // If there is no present event, or it is not a HomedEvent, no URL is posted on
                // this path.
                if (presentEvent != null && presentEvent instanceof HomedEvent) {
                    HomedEvent homedEvent = (HomedEvent) presentEvent;
                    if (homedEvent != null && homedEvent.event.is_autotsplay == 1) {
                        startShiftPlay(true);
                    } else {
                        String url = getLiveUrlByScheme(channel);
                        Message message = uiHandler.obtainMessage(3, url);
                        uiHandler.removeMessages(3);
                        uiHandler.sendMessageDelayed(message, INTERVAL_TIME_LIVE);
                    }
                }
            }
            preloadMediaData(item);
        } else if (item.type == 2 || item.type == 4 || item.type == 9) {
            VodPlayDataHelper vodPlayDataHelper = new VodPlayDataHelper(item.program, sHelper);
            if (BusinessConfig.sAppUINewPerform) {
                // useLastVideoIdx is set only for a series-level program (id equal to series_id)
                // of type 2 or 4.
                if (item.program.id == item.program.series_id && (item.program.type == 2 || item.program.type == 4)) {
                    vodPlayDataHelper.useLastVideoIdx = true;
                }
                if (!TextUtils.isEmpty(labelId)) {
                    vodPlayDataHelper.labelId = labelId;
                }
            }
            vodPlayDataHelper.load(new VodPlayDataHelper.OnDataResultListener() {
                @Override
                public void onDataResult(final VodPlayDataHelper dataHelper, boolean success, String msg) {
                    // 数据返回过慢，可能还有其他的播放请求已发出
                    if (success && mediaItem == activeMediaItem) {
                        String url = dataHelper.getPlayUrl(null);
                        mediaItem.videoId = dataHelper.programId;
                        //根据从头播放options和用户意愿
                        if (!isFromBegin) {
                            mediaItem.historyBreakPoint = dataHelper.getSeriesOffTime();
                        } else {
                            mediaItem.historyBreakPoint = 0;
                        }

                        if (dataHelper.vodInfo != null) {
                            item.vodInfo = dataHelper.vodInfo;
                            mediaItem.actors = dataHelper.vodInfo.actors;
                            mediaItem.actorid = dataHelper.vodInfo.actorid;
                            mediaItem.my_praise_record = dataHelper.vodInfo.my_praise_record;
                            mediaItem.iframe_url = dataHelper.vodInfo.iframe_url;
                            mediaItem.duration = dataHelper.vodInfo.duration;
                            mediaItem.content_type = dataHelper.vodInfo.content_type;
                            mediaItem.videoName = dataHelper.vodInfo.video_name;
                            item.program.package_id = dataHelper.vodInfo.package_id;
                            // For a series favourite, the binge-viewing flag decides isFavorite
                            // instead of the favourite flag.
                            mediaItem.isFavorite = mediaItem.isSeriesFav ? (dataHelper.vodInfo.is_binge_viewing == 1) : (dataHelper.vodInfo.is_favorite == 1);

                            if (dataHelper.vodInfo.template != null && !TextUtils.isEmpty(dataHelper.vodInfo.template.extendcontent)) {
                                item.templateConfig = HomedDataManager.gson.fromJson(dataHelper.vodInfo.template.extendcontent, Template.ExtendContent.class);
                                item.playbarModeId = dataHelper.vodInfo.template.id;
                            }

                            item.rateList = dataHelper.vodInfo.rate_list;

                            item.is_purchased = dataHelper.vodInfo.is_purchased;
                            item.free_trial_time = dataHelper.vodInfo.free_trial_time;
                            item.providerid = ((Video) dataHelper.vodInfo).providerid;
                            item.preview_relation = dataHelper.vodInfo.preview_relation;
                            // If the item is not purchased and has no trial time, a trial-end
                            // message goes to the callback, a null URL is posted, and the method
                            // returns before the star highlights, series info and preload.
                            if (item.is_purchased == 0 && item.free_trial_time == 0) {
                                Log.d(TAG, item.name + " no free trial");

                                if (dataProviderCallback != null) {
                                    dataProviderCallback.onDataMessage(9, StringConfig.sVodTrialEnd);
                                }
                                uiHandler.obtainMessage(3, null).sendToTarget();
                                return;
                            } else if (item.is_purchased == 0) {
                                item.historyBreakPoint = 0;
                            }

                            if (!TextUtils.isEmpty(dataHelper.vodInfo.star_highlights)) {
                                try {
                                    // Duplicate star names keep their first position in the map,
                                    // but the later entry's value replaces the earlier one.
                                    List<BaseMedia.StarTimeSequence> list = JSONUtil.fromJSONArray(dataHelper.vodInfo.star_highlights, BaseMedia.StarTimeSequence.class);
                                    item.starTimeSequenceMap = new LinkedHashMap<>(list.size());
                                    for (BaseMedia.StarTimeSequence sequence : list) {
                                        item.starTimeSequenceMap.put(sequence.star_name, sequence);
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "failed to parse star_list, error=" + e.getMessage(), e);
                                }
                            }
                        } else if (dataHelper.btvInfo != null) {
                            item.eventInfo = dataHelper.btvInfo;
                            mediaItem.my_praise_record = dataHelper.btvInfo.my_praise_record;
                            mediaItem.iframe_url = dataHelper.btvInfo.iframe_url;
                            // Duration comes from the event times. For example, start 68400 and
                            // end 72000 give 3600.
                            mediaItem.duration = dataHelper.btvInfo.end_time - dataHelper.btvInfo.start_time;
                            mediaItem.content_type = dataHelper.btvInfo.content_type;
                            mediaItem.videoName = dataHelper.btvInfo.event_name;

                            mediaItem.isFavorite = mediaItem.isSeriesFav ? (dataHelper.btvInfo.is_binge_viewing == 1) : (dataHelper.btvInfo.is_favorite == 1);
                            item.program.package_id = dataHelper.btvInfo.package_id;

                            if (dataHelper.btvInfo.template != null && !TextUtils.isEmpty(dataHelper.btvInfo.template.extendcontent)) {
                                item.templateConfig = HomedDataManager.gson.fromJson(dataHelper.btvInfo.template.extendcontent, Template.ExtendContent.class);
                                item.playbarModeId = dataHelper.btvInfo.template.id;
                            }

                            item.rateList = dataHelper.btvInfo.rate_list;
                            item.providerid = ((Event) dataHelper.btvInfo).providerid;
                        }
                        mediaItem.series_idx = dataHelper.getSeriesIdx();
                        ((DataUtils.HomedMediaItem) mediaItem).seriesInfo = dataHelper.seriesInfo;

                        if (BusinessConfig.sAppUINewPerform) {
                            // When this switches to another episode and returns true, this
                            // callback stops here, so the old URL is never posted and no preload
                            // runs for it.
                            if (playCompleteMediaAction(mediaItem)) {
                                return;
                            }
                            isFirstLoading = false;
                        }
                        LogHelper.i(TAG + " getPlayUrl mediaItem.content_type :" + mediaItem.content_type + " ,labelId:" + labelId);

                        preloadMediaData(item);
                        uiHandler.obtainMessage(3, url).sendToTarget();
                    }
                }
            });
        }
    }

    private boolean playCompleteMediaAction(final BaseMediaItem mediaItem) {
        if (mediaItem instanceof DataUtils.HomedMediaItem) {
            DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) mediaItem;
            if (hi.seriesInfo != null && hi.seriesInfo.video_list.size() > 0) {
                LogHelper.i(TAG + " playCompleteMediaAction mediaItem.historyBreakPoint:" + mediaItem.historyBreakPoint + "---" + mediaItem.duration + "---" + hi.id);

                // A breakpoint within one unit of the duration counts as watched to the end. For
                // example, with a duration of 2700 and a breakpoint of 2699, the item moves on to
                // the next episode instead of resuming.
                if (mediaItem.historyBreakPoint >= mediaItem.duration - 1) {
                    List<Program> list = DetailUtils.toProgramList(hi.seriesInfo, String.valueOf(hi.program.series_id));

                    // 剧集总数不足，从头播放
                    if (list == null || list.size() <= 1) {
                        LogHelper.i(TAG + " playCompleteMediaAction play from begin:" + (list == null ? 0 : list.size()));
                        mediaItem.historyBreakPoint = 0;
                        return false;
                    }

                    // If the current videoId is not in the list, nothing is switched and this
                    // returns false, so the caller plays from the stored breakpoint.
                    for (int i = 0; i < list.size(); i++) {
                        if (hi.videoId.equals(String.valueOf(list.get(i).id))) {
                            int index = i + 1;
                            // Wraps past the last episode back to the first. For example, with 10
                            // episodes, finishing i = 9 gives index 0.
                            index %= list.size();
                            LogHelper.i(TAG + " playCompleteMediaAction index :" + index + " ,list.size():" + list.size() + " ,i:" + i);
                            hi = new DataUtils.HomedMediaItem(list.get(index));
                            // The next-episode item keeps the id of the item it replaces, so later
                            // lookups keyed by mediaItem.id still match.
                            hi.id = mediaItem.id;
                            return setActiveMediaItem(hi);
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String getPlayErrorMsg(int what, int extra) {
        if (activeMediaItem instanceof DataUtils.HomedMediaItem) {
            DataUtils.HomedMediaItem mediaItem = (DataUtils.HomedMediaItem) activeMediaItem;
            // An error 465 with 401 or 404 on an unpurchased item with trial time is reported as
            // trial end.
            if (what == 465 && (extra == 401 || extra == 404) && mediaItem.is_purchased == 0 && mediaItem.free_trial_time > 0) {
                return StringConfig.sVodTrialEnd;
            }
        }
        return super.getPlayErrorMsg(what, extra);
    }

    private void preloadMediaData(BaseMediaItem mediaItem) {
        Log.d(TAG, "preloadMediaData");
        // Repeated calls within 200 ms collapse into a single preload run.
        if (procHandler != null) {
            procHandler.removeCallbacks(preloadMediaRb);
            procHandler.postDelayed(preloadMediaRb, 200L);
        }
    }

    private void requestMediaRelatedExtentContent(BaseMediaItem mediaItem) {
        requestMediaRelatedExtentContent(mediaItem, null);
    }

    private void requestMediaRelatedExtentContent(final BaseMediaItem mediaItem, final String eventId) {
        // Only one playbar request runs at a time. Calls made while one is pending are dropped,
        // not queued.
        if (isUpdatingPfBar) return;
        if (mediaItem instanceof DataUtils.HomedMediaItem) {
            final DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) mediaItem;
            isUpdatingPfBar = true;

            final String url = MEDIA_MENU_PF_BAR_CONTENT;
            RequestParams params = HomedDataManager.getRequestParams();
            String id = mediaItem.id;

            LogHelper.i(TAG + " requestMediaRelatedExtentContent :" + hi.seriesTotal + " ,mediaItem.seriesId:" + mediaItem.seriesId + " ,eventId:" + eventId);
            // Id precedence is eventId, then seriesId when there is more than one episode, then
            // the item id.
            if (hi.seriesTotal > 1 && mediaItem.seriesId != null) {
                id = mediaItem.seriesId; //剧集ID
            }

            if (!TextUtils.isEmpty(eventId)) {
                id = eventId;
            }

            params.put("programid", id);
            params.put("templateid", String.valueOf(((DataUtils.HomedMediaItem) mediaItem).playbarModeId));
            params.put("type", "0");

            // Root URL and serializer are reset here because the shared helper may have been
            // reconfigured by another call.
            sHelper.setRootUrl(url);
            sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            sHelper.callServiceAsync(getActivity(), params, RespMediaRelatedExtentContent.class, new ServiceHelper.ResponseHandlerT<RespMediaRelatedExtentContent>() {
                @Override
                public void onResponse(boolean success, RespMediaRelatedExtentContent result) {
                    // The flag is cleared on every response, whether it succeeded or failed, so a
                    // failed request does not block later ones.
                    isUpdatingPfBar = false;
                    LogHelper.i(TAG + " requestMediaRelatedExtentContent result:" + result);
                    if (success && result != null) {
                        ((DataUtils.HomedMediaItem) mediaItem).mRelatedExtentContent = result;
                    }
                }
            });
        }
    }

}
