/*
 * Resolves a channel event name to its series through three chained asynchronous requests. A
 * similar-event search comes first, then event info for the first hit, then series info for that
 * event's series_id. Each step starts the next from its response handler. The listener hears only
 * at the end: with the series and the event, or with two nulls when a step fails. Each request
 * sets the root URL and the JSON serializer on the helper before calling it.
 */
package com.melsadex.join.homed.stb.util;

import android.content.Context;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.search.RespEventList;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.protocol.a7.ServiceHelper;

public class EventUtils {

    /**
     * Receives the final result of the chain; both arguments are null on failure.
     */
    public interface OnSeriesInfoListener {
        public void onSeriesInfo(final SeriesInfo seriesInfo, final Event event);
    }

    /**
     * Asks for a single match (page 1, one item per page) restricted to channelId.
     */
    public static void searchSeriesInfo(final Context ctx, final String channelId, final String name, final OnSeriesInfoListener listener) {
        String url = HomedAPI.SEARCH_SEARCH_SIMILAR_EVENT;
        RequestParams req = HomedDataManager.getRequestParams();
        req.put("chnlid", channelId);
        req.put("eventname", name);
        req.put("pageidx", "1");
        req.put("pagenum", "1");

        ServiceHelper sh = ServiceHelper.getHelper();
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(ctx, req, RespEventList.class, new ServiceHelper.ResponseHandlerT<RespEventList>() {
            @Override
            public void onResponse(boolean success, RespEventList result) {
                if (success) {
                    try {
                        // A non-zero ret for a specific channel retries the search once with
                        // channel "0". That call has channelId "0", so it cannot retry again.
                        if (0 == result.ret) {
                            // An empty event_list or chnl_list throws here and is caught, ending
                            // in the null callback.
                            getEventInfo(ctx, "" + result.event_list.get(0).chnl_list.get(0).event_id, listener);
                        } else if (!"0".equals(channelId)) {
                            searchSeriesInfo(ctx, "0", name, listener);
                        }
                        // Returns when the work was handed on; only a failed search with channel
                        // "0", or an exception, reaches the null callback.
                        if (0 == result.ret || !"0".equals(channelId)) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (null != listener) {
                    listener.onSeriesInfo(null, null);
                }
            }
        });
    }

    public static void getEventInfo(final Context ctx, final String eventid, final OnSeriesInfoListener listener) {
        String url = HomedAPI.MEDIA_EVENT_GET_INFO;
        RequestParams req = HomedDataManager.getRequestParams();
        req.put("eventid", eventid);
        req.put("vcontrol", "0");

        ServiceHelper sh = ServiceHelper.getHelper();
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(ctx, req, Event.class, new ServiceHelper.ResponseHandlerT<Event>() {
            @Override
            public void onResponse(boolean success, Event result) {
                if (success) {
                    try {
                        // The event id is taken from the request's id. An id that is not a number
                        // lands in the catch and the null callback.
                        result.event_id = Long.parseLong(eventid);
                        getSeriesInfo(ctx, result, result.series_id + "", listener);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (null != listener) {
                    listener.onSeriesInfo(null, null);
                }
            }
        });
    }

    public static void getSeriesInfo(Context ctx, final Event event, String seriesId, final OnSeriesInfoListener listener) {
        String url = HomedAPI.MEDIA_SERIES_GET_INFO;
        RequestParams req = HomedDataManager.getRequestParams();
        req.put("seriesid", seriesId);
        req.put("pageidx", "1");
        req.put("pagenum", "1");
        req.put("isdesc", "0");

        ServiceHelper sh = ServiceHelper.getHelper();
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(ctx, req, SeriesInfo.class, new ServiceHelper.ResponseHandlerT<SeriesInfo>() {
            @Override
            public void onResponse(boolean success, SeriesInfo result) {
                if (success) {
                    try {
                        if (null != listener) {
                            // An exception thrown by the listener itself is caught here, after
                            // which the listener is called a second time with nulls.
                            listener.onSeriesInfo(result, event);
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (null != listener) {
                    listener.onSeriesInfo(null, null);
                }
            }
        });
    }
}
