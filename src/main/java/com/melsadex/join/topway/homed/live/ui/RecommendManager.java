/*
 * Caches five lists of programs for the live screen's recommendation panel: related to the playing
 * channel, top watching, history, rank, and per-user recommendations. Each list is keyed by a type
 * constant and stamped with an elapsed-realtime time that keeps it valid for five minutes.
 * requestData refreshes stale lists in the background and schedules a delayed related-list fetch
 * through the handler. request(type) either hands cached data to the listener at once or starts
 * one asynchronous fetch per type, guarded by runningTask, and each fetch callback stores the list
 * and notifies the listener only if that type is still current. After onDestroy, datas and
 * runningTask are null, so no other method may be called.
 */
package com.melsadex.join.topway.homed.live.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.history.RespHistoryList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList2;
import com.melsadex.join.homed.lib.data.top.RespTopList;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.otto.OttoEventHistoryDirty;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RecommendManager {
    protected static final String TAG = RecommendManager.class.getSimpleName();
    /**
     * These values key datas, dataUpdateTime and runningTask. TYPE_RELATE is 0, and in request any
     * value other than 0 to 3 falls into the per-user recommendation branch alongside
     * TYPE_RECOMMEND.
     */
    public static final int TYPE_LOOKING = 1;
    public static final int TYPE_HISTORY = 2;
    public static final int TYPE_RANK = 3;
    public static final int TYPE_RECOMMEND = 4;
    public static final int TYPE_RELATE = 0;

    final int pageNum = 30;
    ImageFetcher imageFetcher;
    /**
     * This is the only message the callback handles; it starts a related fetch that may also
     * preload poster images.
     */
    final static int MSG_PRELOAD_RELATED = 1;
    /**
     * Holds the types with a fetch in flight. Only request adds to it, while every response path
     * and each early return in requestRecommendById removes its type, so a second request for the
     * same type is ignored until the first fetch settles.
     */
    private Set<Integer> runningTask = new HashSet<Integer>();
    /**
     * Holds the latest list per type. An entry can outlive its timestamp (see onHistoryUpdate), in
     * which case request still serves it while requestData treats the type as stale.
     */
    private SparseArray<List<Program>> datas;
    /**
     * Records, per type, the SystemClock.elapsedRealtime() time of the last successful fetch;
     * isDataValid reads it, and removing an entry marks that type stale.
     */
    private final SparseArray<Long> dataUpdateTime;
    /**
     * Holds the type last passed to request. Callbacks deliver to the listener only when their own
     * type matches, so a late response for another type is cached silently.
     */
    private int current = 0;
    private LiveActivity mActivity;
    /**
     * Non-null only when sEnableCollectV2 is set at construction. Every write to its method,
     * sceneId and curr_column is guarded, and request sets a fixed method/sceneId pair per type
     * before data is shown or fetched.
     */
    public AppICHelper.RecommendAction action;

    // 暂存找不到介绍时的频道，用于回调时判断是否需要重新刷新
    AbsChannel pendingChannel;

    /**
     * Returning true marks every message as consumed, including any unknown message code.
     */
    private Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PRELOAD_RELATED:
                // Passing true lets the response preload posters when no listener is attached yet.
                requestRecommendById(true);
                break;
            }
            return true;
        }
    };

    /**
     * The handler is bound to the main looper, so the delayed related fetch always runs on the UI
     * thread.
     */
    private Handler handler = new WeakRefHandler(Looper.getMainLooper(),
            callback);

    private OnDataChangeListener listener = null;

    /**
     * The listener receives the list for a type, or null when a fetch fails or related data cannot
     * be queried.
     */
    public void setOnDataChangeListener(OnDataChangeListener listener) {
        this.listener = listener;
    }

    public RecommendManager(LiveActivity activity) {
        mActivity = activity;
        imageFetcher = SharedImageFetcher.getNewFetcher(activity, 1);
        datas = new SparseArray<List<Program>>();
        dataUpdateTime = new SparseArray<>();
        if (BusinessConfig.sEnableCollectV2) {
            action = (AppICHelper.RecommendAction) AppICHelper.me
                    .setRecommendAction();
        }
        OttoUtils.registerOnUiThread(this);
    }

    public void requestData() {
        // The related and history lists are dropped on every call, even when preloading is then
        // skipped, so the next request for them goes to the server. Their timestamps stay, so the
        // history check below can still skip a fetch within five minutes.
        if (datas != null) {
            datas.remove(TYPE_RELATE);
            datas.remove(TYPE_HISTORY);
        }

        // Only the exact option value "0" disables preloading; a missing or any other value leaves
        // it on.
        if (!StbApp.isLogin()
                || "0".equals(BusinessConfig.getExtOption("live.recommend.preload"))) {
            Log.d(TAG, "requestData skip, homed not login, or disabled");
            return;
        }

        // Removing before sending collapses repeated calls into one related fetch that fires
        // sLiveSaveOffChannelDelay milliseconds after the last call.
        handler.removeMessages(MSG_PRELOAD_RELATED);
        handler.sendEmptyMessageDelayed(MSG_PRELOAD_RELATED,
                BusinessConfig.sLiveSaveOffChannelDelay);
        // These background fetches do not add their type to runningTask, although their callbacks
        // still remove it.
        if (!isDataValid(TYPE_HISTORY)) {
            requestHistoryData();
        }
        if (!isDataValid(TYPE_LOOKING)) {
            requestTopData();
        }
        if (!isDataValid(TYPE_RANK)) {
            requestRankData();
        }
        if (!isDataValid(TYPE_RECOMMEND)) {
            requestRecommendByUser();
        }
    }

    /**
     * Only the timestamp is removed, so the next requestData refetches history while request can
     * still serve the cached list.
     */
    @Subscribe
    public void onHistoryUpdate(OttoEventHistoryDirty e) {
        dataUpdateTime.remove(TYPE_HISTORY);
    }

    /**
     * Any ProgramType event on the bus wipes every cached list and timestamp.
     */
    @Subscribe
    public void onProgramType(ProgramType e) {
        Log.d(TAG, "clear data on user switch");
        dataUpdateTime.clear();
        datas.clear();
    }

    /**
     * A type is valid for 300000 ms, which is five minutes. For example, a list stored at elapsed
     * time 1,000,000 is valid at 1,250,000 (a difference of 250000) but stale at 1,300,000,
     * because 300000 is not less than 300000. Elapsed realtime keeps counting regardless of
     * wall-clock changes.
     */
    public boolean isDataValid(int type) {
        Long uTime = dataUpdateTime.get(type);
        if (uTime == null)
            return false;

        return (SystemClock.elapsedRealtime() - uTime) < 300000L;
    }

    public void onDestroy() {
        // Pending messages are removed first so that a queued related fetch cannot run after datas
        // is nulled below.
        handler.removeCallbacksAndMessages(null);
        imageFetcher.stopFetcher();
        datas.clear();
        dataUpdateTime.clear();
        OttoUtils.getBus().unregister(this);
        datas = null;
        runningTask.clear();
        runningTask = null;
        listener = null;
    }

    /**
     * current is updated before anything else, so responses for other types stop reaching the
     * listener.
     */
    public void request(int type) {
        current = type;

        List<Program> data = datas.get(type);
        // An empty cached list counts as missing and triggers a new fetch. With a non-empty list
        // and no listener, nothing happens at all, not even the action update.
        if (data != null && data.size() != 0) {
            if (listener != null) {
                if (type == TYPE_RELATE) {
                    if (this.action != null) {
                        this.action.method = "3";
                        this.action.sceneId = "1";
                    }
                } else if (type == TYPE_LOOKING) {
                    if (this.action != null) {
                        this.action.method = "2";
                        this.action.sceneId = "3";
                    }
                } else if (type == TYPE_HISTORY) {
                    if (this.action != null) {
                        this.action.method = "0";
                        this.action.sceneId = "0";
                    }
                } else if (type == TYPE_RANK) {
                    if (this.action != null) {
                        this.action.method = "1";
                        this.action.sceneId = "6";
                    }
                } else {
                    if (this.action != null) {
                        this.action.method = "4";
                        this.action.sceneId = "2";
                    }
                }
                listener.onDataChange(type, data);
            }
        } else {
            // Only one fetch per type is allowed; a repeated call returns here, and the pending
            // result reaches the listener only if current still equals its type.
            if (runningTask.contains(type))
                return;

            runningTask.add(type);

            // request new
            if (type == TYPE_RELATE) {
                // The scheduled preload is cancelled because the fetch starts now. Passing false
                // skips image preloading, since a listener is expected to show the result.
                handler.removeMessages(MSG_PRELOAD_RELATED);
                if (this.action != null) {
                    this.action.method = "3";
                    this.action.sceneId = "1";
                }
                requestRecommendById(false);
            } else if (type == TYPE_LOOKING) {
                if (this.action != null) {
                    this.action.method = "2";
                    this.action.sceneId = "3";
                }
                requestTopData();
            } else if (type == TYPE_HISTORY) {
                if (this.action != null) {
                    this.action.method = "0";
                    this.action.sceneId = "0";
                }
                requestHistoryData();
            } else if (type == TYPE_RANK) {
                if (this.action != null) {
                    this.action.method = "1";
                    this.action.sceneId = "6";
                }
                requestRankData();
            } else {
                if (this.action != null) {
                    this.action.method = "4";
                    this.action.sceneId = "2";
                }
                requestRecommendByUser();
            }
        }
    }

    /**
     * The method prefetches posters for at most the first seven items of a cached list and returns
     * false when the list is missing or empty. Queued fetcher tasks are cleared first, so only the
     * latest type's posters load.
     */
    public boolean preloadImage(int type) {
        List<Program> data = datas.get(type);
        if (data != null && data.size() > 0) {
            imageFetcher.clearTasks();
            String size = PosterSizeConfig
                    .map(BusinessConfig.sListPosterDefaultImg);
            for (int i = 0, count = Math.min(7, data.size()); i < count; i++) {
                Program item = data.get(i);
                String url;
                // Items of type 1 use the live poster URL unless sLivePosterStrategy is 2; every
                // other case uses the plain URL for the same size.
                if (BusinessConfig.sLivePosterStrategy != 2
                        && item.type == 1)
                    url = item.poster_list.getLiveUrl(size);
                else
                    url = item.poster_list.getUrl(size);
                Log.d(TAG, "preloadImage type=" + type + ", url=" + url);
                imageFetcher.loadImage(url, null);
            }

            return true;
        }

        return false;
    }

    /**
     * The query id is taken either from the playing channel's id or from the id of its present EPG
     * event, depending on sLiveRecommendByChannelId. When neither is available, the method
     * notifies null for a current TYPE_RELATE and releases runningTask without any network call.
     */
    private void requestRecommendById(final boolean preloadImage) {
        final AbsChannel playChannel = mActivity.getStationManager()
                .getPlayChannel();
        if (playChannel == null) {
            if (current == TYPE_RELATE && listener != null) {
                listener.onDataChange(TYPE_RELATE, null);
            }
            runningTask.remove(TYPE_RELATE);
            return;
        }

        final AbsEPGEvent p = mActivity.getDataManager().getEpgSource()
                .getPresentEvent(playChannel);
        String query_id;
        // Clearing this on every call means only the most recent attempt without EPG data is
        // retried by onOttoPFEvent.
        pendingChannel = null;

        if (BusinessConfig.sLiveRecommendByChannelId) {
            query_id = playChannel.getChannelId();
        } else {
            if (p == null) {
                // The channel is remembered so that onOttoPFEvent can retry once this channel's
                // present event becomes known.
                pendingChannel = playChannel;
                if (current == TYPE_RELATE && listener != null) {
                    listener.onDataChange(TYPE_RELATE, null);
                }
                runningTask.remove(TYPE_RELATE);
                return;
            }
            query_id = p.getEventId();
        }

        if (this.action != null) {
            this.action.curr_column = query_id;
        }

        String url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_ID;
        RequestParams req = HomedDataManager.getRequestParams();
        // The request asks for 30 items in non-descending order, with the poster size mapped from
        // the default list poster setting.
        req.put("id", query_id);
        req.put("num", "30");
        req.put("isdesc", "0");
        req.put("postersize",
                PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));

        String enableExtendParams = BusinessConfig
                .getExtOption("live.recommend.extend.params");
        Log.d(TAG, "requestRecommendById enableExtendParams = "
                + enableExtendParams);
        // Extra parameters are added only when the option is exactly "1". origpid is sent only if
        // a present event exists, which can be absent in channel-id mode. origtype is "2" in shift
        // mode and "1" otherwise.
        if (TextUtils.equals(enableExtendParams, "1")) {
            req.put("origchnlid", playChannel.getChannelOriginalId());
            if (p != null) {
                req.put("origpid", p.getEventId());
            }

            String origtype = "1";
            if (mActivity.getStationManager().isShiftMode()) {
                origtype = "2";
            }
            req.put("origtype", origtype);
        }

        // The helper is configured with the root URL and JSON serializer before callServiceAsync,
        // so these two setters must precede the call.
        ServiceHelper sh = ServiceHelper.getHelper();
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(mActivity, req, RespRecommendList.class,
                new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
                    @Override
                    public void onResponse(boolean success,
                            RespRecommendList result) {
                        final int type = TYPE_RELATE;
                        try {
                            // Only success together with ret 0 stores data. On failure, the
                            // listener hears null only if related is still the current type.
                            if (success && result.ret == 0) {
                                List<Program> results = result.getMergedList();
                                LogHelper
                                        .i(TAG
                                                + " requestRecommendById mDisableRecommendSelfManagerData :"
                                                + BusinessConfig.mDisableRecommendSelfManagerData);
                                // The filter removes items of chnl_type 4 in place from the list
                                // returned by getMergedList.
                                if (BusinessConfig.mDisableRecommendSelfManagerData) {
                                    // 过滤自营数据
                                    Iterator<Program> it = results.iterator();
                                    for (; it.hasNext();) {
                                        Program item = it.next();
                                        if (item != null
                                                && item.chnl_type == 4) {
                                            it.remove();
                                        }
                                    }
                                }
                                Log.d(TAG, "TYPE_RELATE live request_id = "
                                        + result.request_id);
                                result.setRequestId(results);
                                // Storing the list and its timestamp together makes TYPE_RELATE
                                // valid for the next five minutes.
                                datas.put(type, results);
                                dataUpdateTime.put(type,
                                        SystemClock.elapsedRealtime());

                                // Posters are preloaded only when the fetch came from the delayed
                                // handler message and no listener is attached; an attached
                                // listener receives the data directly instead.
                                if (preloadImage && listener == null)
                                    preloadImage(type);
                                if (current == type && listener != null) {
                                    listener.onDataChange(type, results);
                                }
                            } else if (current == type && listener != null) {
                                Log.e(TAG, "error:" + result.ret_msg);
                                listener.onDataChange(type, null);
                            }
                            runningTask.remove(TYPE_RELATE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (runningTask != null)
                                runningTask.remove(type);
                        }
                    }
                });
    }

    /**
     * This fetch needs no id. It stores recommend_list directly after removing chnl_type 4 items
     * from it in place, and asks for 30 items.
     */
    private void requestRecommendByUser() {
        String url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_USER;
        RequestParams req = HomedDataManager.getRequestParams();
        req.put("num", "30");
        req.put("isdesc", "0");
        req.put("postersize",
                PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));

        ServiceHelper sh = ServiceHelper.getHelper();
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(mActivity, req, RespRecommendList2.class,
                new ServiceHelper.ResponseHandlerT<RespRecommendList2>() {
                    @Override
                    public void onResponse(boolean success,
                            RespRecommendList2 result) {
                        final int type = TYPE_RECOMMEND;
                        try {
                            if (success && result.ret == 0) {
                                List<Program> results = result.recommend_list;

                                if (BusinessConfig.mDisableRecommendSelfManagerData) {
                                    // 过滤自营数据
                                    Iterator<Program> it = results.iterator();
                                    for (; it.hasNext();) {
                                        Program item = it.next();
                                        if (item != null
                                                && item.chnl_type == 4) {
                                            it.remove();
                                        }
                                    }
                                }
                                Log.d(TAG, "TYPE_RECOMMEND live request_id = "
                                        + result.request_id);
                                result.setRequestId(results);
                                datas.put(type, results);
                                dataUpdateTime.put(type,
                                        SystemClock.elapsedRealtime());
                                if (current == type && listener != null) {
                                    listener.onDataChange(type, results);
                                }
                            } else if (current == type && listener != null) {
                                Log.e(TAG, "error:" + result.ret_msg);
                                listener.onDataChange(type, null);
                            }
                            runningTask.remove(type);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (runningTask != null)
                                runningTask.remove(type);
                        }
                    }
                });
    }

    /**
     * This fetch asks for the first page of 30 history entries. It requires a non-null list and
     * copies it into a new ArrayList before filtering, so result.list itself is left unchanged.
     */
    private void requestHistoryData() {
        String url = HomedAPI.HISTORY_GET_LIST;
        RequestParams req = HomedDataManager.getRequestParams();
        req.put("pageidx", "1");
        req.put("pagenum", "30");
        req.put("isdesc", "0");
        req.put("postersize",
                PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));

        ServiceHelper sh = ServiceHelper.getHelper();
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(mActivity, req, RespHistoryList.class,
                new ServiceHelper.ResponseHandlerT<RespHistoryList>() {
                    @Override
                    public void onResponse(boolean success,
                            RespHistoryList result) {
                        final int type = TYPE_HISTORY;
                        try {
                            if (success && result.ret == 0 && result.list != null) {
                                List<Program> results = new ArrayList<Program>();
                                results.addAll(result.list);
                                if (BusinessConfig.mDisableRecommendSelfManagerData) {
                                    // 过滤自营数据
                                    Iterator<Program> it = results.iterator();
                                    for (; it.hasNext();) {
                                        Program item = it.next();
                                        if (item != null
                                                && item.chnl_type == 4) {
                                            it.remove();
                                        }
                                    }
                                }
                                datas.put(type, results);
                                dataUpdateTime.put(type,
                                        SystemClock.elapsedRealtime());
                                if (current == type && listener != null) {
                                    listener.onDataChange(type, results);
                                }
                            } else if (current == type && listener != null) {
                                Log.e(TAG, "error:" + result.ret_msg);
                                listener.onDataChange(type, null);
                            }
                            runningTask.remove(type);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (runningTask != null)
                                runningTask.remove(type);
                        }
                    }
                });
    }

    private void requestRankData() {
        String url = HomedAPI.RANK_GET_LIST;
        RequestParams req = HomedDataManager.getRequestParams();
        // A configured sRecommendContentTypes is sent as is. The per-category disable flags below
        // apply only to the built-in default list.
        List<Integer> allTypes = BusinessConfig.sRecommendContentTypes;
        if (allTypes == null) {
            allTypes = Arrays.asList(new Integer[] { 1001, 1100, 1101, 1102,
                    1103, 1104, 1105, 1106, 1107, 1112, 1113, 1114 });
        }

        // The method builds a pipe-separated contenttype and a parallel num string of one "1" per
        // type. For example, [1001, 1100] with sDisableLiveRank set gives "1100" and "1", and
        // without it gives "1001|1100" and "1|1".
        StringBuilder type = new StringBuilder();
        StringBuilder num = new StringBuilder();
        for (int tp : allTypes) {
            if (BusinessConfig.sRecommendContentTypes == null
                    && (BusinessConfig.sDisableLiveRank && tp == 1001L
                            || BusinessConfig.sDisableApps && tp == 1113L
                            || BusinessConfig.sDisableNews && tp == 1104L
                            || BusinessConfig.sDisableStars && tp == 1112L
                            || BusinessConfig.sDisableMusics && tp == 1103L))
                continue;
            // A separator goes before every element except the first, so neither string gets a
            // leading or trailing pipe.
            if (type.length() > 0) {
                type.append("|");
                num.append("|");
            }
            type.append(tp);
            num.append("1");
        }
        req.put("contenttype", type.toString());
        req.put("num", num.toString());
        req.put("accordtype", "0");
        req.put("period", "1");
        req.put("isdesc", "0");
        req.put("postersize",
                PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));

        ServiceHelper sh = ServiceHelper.getHelper();
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(mActivity, req, RespTopList.class,
                new ServiceHelper.ResponseHandlerT<RespTopList>() {
                    @Override
                    public void onResponse(boolean success, RespTopList result) {
                        final int type = TYPE_RANK;
                        try {
                            if (success && result.ret == 0) {
                                // The merged list is filtered in place and stored under TYPE_RANK.
                                // The size log runs only on success.
                                List<Program> results = result.getMergedList();
                                if (BusinessConfig.mDisableRecommendSelfManagerData) {
                                    // 过滤自营数据
                                    Iterator<Program> it = results.iterator();
                                    for (; it.hasNext();) {
                                        Program item = it.next();
                                        if (item != null
                                                && item.chnl_type == 4) {
                                            it.remove();
                                        }
                                    }
                                }
                                datas.put(type, results);
                                dataUpdateTime.put(type,
                                        SystemClock.elapsedRealtime());
                                Log.e(TAG, "rank success data.size:"
                                        + results.size());
                                if (current == type && listener != null) {
                                    listener.onDataChange(type, results);
                                }
                            } else if (current == type && listener != null) {
                                Log.e(TAG, "error:" + result.ret_msg);
                                listener.onDataChange(type, null);
                            }
                            runningTask.remove(type);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (runningTask != null)
                                runningTask.remove(type);
                        }
                    }
                });
    }

    /**
     * This fetch asks for 10 entries of content type 1100 with chart type 2. The response is
     * parsed as RespHistoryList and needs a non-null list, which is copied, filtered and stored
     * under TYPE_LOOKING.
     */
    private void requestTopData() {
        String url = HomedAPI.TOP_GET_LIST;
        RequestParams req = HomedDataManager.getRequestParams();
        req.put("contenttype", "1100");
        req.put("num", "10");
        req.put("charttype", "2");
        req.put("isdesc", "0");
        req.put("postersize",
                PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));

        ServiceHelper sh = ServiceHelper.getHelper();
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(mActivity, req, RespHistoryList.class,
                new ServiceHelper.ResponseHandlerT<RespHistoryList>() {
                    @Override
                    public void onResponse(boolean success,
                            RespHistoryList result) {
                        final int type = TYPE_LOOKING;
                        try {
                            if (success && result.ret == 0 && result.list != null) {
                                List<Program> results = new ArrayList<Program>();
                                results.addAll(result.list);
                                if (BusinessConfig.mDisableRecommendSelfManagerData) {
                                    // 过滤自营数据
                                    Iterator<Program> it = results.iterator();
                                    for (; it.hasNext();) {
                                        Program item = it.next();
                                        if (item != null
                                                && item.chnl_type == 4) {
                                            it.remove();
                                        }
                                    }
                                }
                                datas.put(type, results);
                                dataUpdateTime.put(type,
                                        SystemClock.elapsedRealtime());
                                if (current == type && listener != null) {
                                    listener.onDataChange(type, results);
                                }
                            } else if (current == type && listener != null) {
                                Log.e(TAG, "error:" + result.ret_msg);
                                listener.onDataChange(type, null);
                            }
                            runningTask.remove(type);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (runningTask != null)
                                runningTask.remove(type);
                        }
                    }
                });
    }

    /**
     * The data argument is null when a fetch fails or when related data could not be queried for
     * the playing channel.
     */
    public interface OnDataChangeListener {
        public void onDataChange(int type, List<Program> data);
    }

    /**
     * The related fetch is retried, with image preload, only when the event's channel is the same
     * object saved in pendingChannel; events for any other channel are ignored. This retry does
     * not add TYPE_RELATE to runningTask.
     */
    public void onOttoPFEvent(EPGDataSource.OttoPFEvent e) {
        if (pendingChannel != null && pendingChannel == e.channel) {
            requestRecommendById(true);
        }
    }
}
