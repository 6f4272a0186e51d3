/*
 * Fetches and caches several lists shown beside a playing video: related items, per-user
 * recommendations, stars, subjects, watch history, a top chart and a rank list, each keyed by one
 * of the TYPE_ constants. requestData prefetches them when the activity's id changes. request asks
 * for one type and either hands over the cached list or starts a fetch. Every fetch goes through
 * the one shared ServiceHelper, and its async callback stores the list in datas (stars in
 * starData), stamps dataUpdateTime, clears the runningTask entry and notifies the
 * OnDataChangeListener, subject to the current type. getProgramList and request also tag the
 * collection action with a method and sceneId, and onDestroy drops the listener, activity and
 * caches, ending the manager's use.
 */
package com.melsadex.join.topway.homed.vod;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.history.RespHistoryList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.RespStarList;
import com.melsadex.join.homed.lib.data.media.RespSubjectList;
import com.melsadex.join.homed.lib.data.recommend.RecommendSubList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList2;
import com.melsadex.join.homed.lib.data.top.RespTopList;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecommendManager {
    protected static final String TAG = RecommendManager.class.getSimpleName();
    /**
     * Type whose results the listener is waiting for; starts at TYPE_RELATE (0). setType(-1) makes
     * notifyDataChange pass every type.
     */
    private int current=0;
    /**
     * Page size read from configuration once per instance; sent as num or pagenum by most
     * requests.
     */
    private final int pageNum =BusinessConfig.sVodRecommendNum;
    /**
     * Types with a fetch started by request() and not yet answered; it stops request() from firing
     * a second call for the same type. Callbacks remove the type on success, on failure and when
     * they throw.
     */
    private Set<Integer> runningTask=new HashSet<>();
    private OnDataChangeListener listener=null;

    private BaseHomedPlayerActivity mActivity;
    ServiceHelper serviceHelper;
    ImageFetcher imageFetcher;
    /**
     * Cached program lists keyed by TYPE_ constant; a missing key means not loaded yet or cleared
     * by requestData. Set to null in onDestroy.
     */
    private SparseArray<List<Program>> datas;
    /**
     * Star list kept apart because its elements are RespStarList.Star, not Program; only the key
     * TYPE_STAR is used.
     */
    private final SparseArray<List<RespStarList.Star>> starData;
    /**
     * SystemClock.elapsedRealtime() in milliseconds at each type's last successful load, read by
     * isDataValid.
     */
    private final SparseArray<Long> dataUpdateTime;

    /**
     * Type keys shared by datas, starData, dataUpdateTime, runningTask, setType and the listener
     * callback.
     */
    public static final int TYPE_RELATE=0;
    public static final int TYPE_LOOKING=1;
    public static final int TYPE_HISTORY=2;
    public static final int TYPE_RANK=3;
    public static final int TYPE_RECOMMEND=4;
    /** 主演 */
    public static final int TYPE_STAR=5;
    public static final int TYPE_SUBJECT=6;

    /**
     * Activity id recorded at the end of the last requestData, used to skip a repeat prefetch for
     * the same video; null until the first call and after onDestroy.
     */
    private String lastId;
    /**
     * Collection action whose method, sceneId and curr_column are set before each list is
     * requested or read. It stays null unless BusinessConfig.sEnableCollectV2 was set at
     * construction, so every write is guarded.
     */
    public AppICHelper.RecommendAction action;
    /**
     * One ServiceHelper and one ImageFetcher are made per manager and reused by every request and
     * preload; onDestroy clears and stops them.
     */
    public RecommendManager(BaseHomedPlayerActivity activity){
        mActivity=activity;
        serviceHelper = ServiceHelper.createOneHelper();
        imageFetcher = SharedImageFetcher.getNewFetcher(mActivity, 1);
        datas =new SparseArray<>();
        starData =new SparseArray<>();
        if (BusinessConfig.sEnableCollectV2){
            action= (AppICHelper.RecommendAction) AppICHelper.me.setRecommendAction();
        }
        dataUpdateTime=new SparseArray<>();
    }


    /**
     * Only one listener is held: a new one replaces the old and null stops notifications. While it
     * is null, the relate and subject callbacks preload posters instead.
     */
    public void setOnDataChangeListener(OnDataChangeListener listener){
        this.listener=listener;
    }

    /**
     * Chooses which type's callbacks reach the listener; request() also sets it.
     */
    public void setType(int type){
        current=type;
    }

    /**
     * Prefetches the lists for the activity's current id, guarded by lastId so repeated calls for
     * the same id do nothing. Video-bound lists (relate, history, subject, star) are dropped
     * first. Recommend, looking and rank are refetched only when isDataValid reports their copy
     * older than five minutes. Fetches started here are not added to runningTask, so a request()
     * for the same type can start a second call.
     */
    public void requestData(){
        String id;
        // The assignment inside the condition runs only when lastId is non-null; on the first call
        // id stays unassigned and is never read.
        if (lastId!=null && lastId.equals(id=mActivity.id)){
            Log.d(TAG, "requestData video id not changed id=" + id);
            return;
        }
        datas.remove(TYPE_RELATE);
        datas.remove(TYPE_HISTORY);
        datas.remove(TYPE_SUBJECT);
        starData.remove(TYPE_STAR);
        // Optional comma list of on/off flags, one per prefetch in this order: relate, user
        // recommend, stars, history, looking, rank. Missing entries keep the default "1" and
        // entries past the sixth are ignored; only the exact text "1" enables a step. Example:
        // "1,0,1" gives {1,0,1,1,1,1}, so only the user recommendation is skipped.
        String vodPreload = BusinessConfig.getExtOption("vod.recommend.preload");
        Log.d(TAG, "requestData vodPreload =" + vodPreload);
        String [] preloads = {"1", "1", "1", "1", "1", "1"};
        if (!TextUtils.isEmpty(vodPreload)) {
            String [] vodPreloads = vodPreload.split(",");
            int length = Math.min(preloads.length, vodPreloads.length);
            for (int i = 0; i < length; i++) {
                preloads[i] = vodPreloads[i];
            }
        }

        // Relate uses the activity's current id and is refetched on every id change, with no age
        // check.
        if (TextUtils.equals("1", preloads[0])) {
            requestRecommend(mActivity.id);
        }

        if (!isDataValid(TYPE_RECOMMEND) && TextUtils.equals("1", preloads[1])) {
            requestRecommend();
        }

        // Stars are fetched only when series info carries a non-empty star id.
        if (mActivity.seriesInfo != null &&
         !TextUtils.isEmpty(mActivity.seriesInfo.starid) &&
          TextUtils.equals("1", preloads[2])) {
            requestStars(mActivity.seriesInfo.starid);
        }
        // History is refetched on every id change regardless of its age.
        if (TextUtils.equals("1", preloads[3])) {
            requestHistoryData();
        }
        if (!isDataValid(TYPE_LOOKING) && TextUtils.equals("1", preloads[4])) {
            requestTopData();
        }
        if (!isDataValid(TYPE_RANK) && TextUtils.equals("1", preloads[5])) {
            requestRankData();
        }

        // Recorded last, after all fetches are started, so the id guard above applies from the
        // next call on.
        lastId =mActivity.id;
    }

    /**
     * True when the type loaded successfully within the last 5*60*1000 = 300000 ms. Example:
     * stamped at 1000000 and checked at 1250000 gives 250000, still valid. Checked at 1300000 it
     * gives 300000, which is not below the limit, so the copy is stale. A type never loaded has no
     * stamp and is invalid.
     */
    public boolean isDataValid(int type){
        Long uTime=dataUpdateTime.get(type);
        if (uTime==null){
            return false;
        }
        return (SystemClock.elapsedRealtime()-uTime)<5*60*1000;
    }

    /**
     * Stops pending callbacks and image work, then nulls the caches, task set, listener and
     * activity. If a response still arrives, touching the nulled datas or runningTask throws
     * inside the callback's try block. The catch checks runningTask for null so it does not throw
     * again.
     */
    public void onDestroy(){
        serviceHelper.clearCallbackHandler();
        imageFetcher.stopFetcher();
        datas.clear();
        dataUpdateTime.clear();
        datas=null;
        runningTask.clear();
        runningTask=null;
        listener=null;
        mActivity=null;
        lastId=null;
    }

    /**
     * Returns the related program at pos, or null when the relate list is not loaded, the manager
     * was destroyed, or pos is past the end.
     */
    public Program getRelateProgram(int pos){
        Log.d(TAG, "getRelateProgram datas = " + datas);
        if (datas != null && datas.get(TYPE_RELATE) != null) {
            Log.d(TAG, "getRelateProgram datas.get(TYPE_RELATE) = " + datas.get(TYPE_RELATE).size());
            List<Program> relateDatas = datas.get(TYPE_RELATE);
            if (pos < relateDatas.size()) {
                return relateDatas.get(pos);
            }
        }
        return null;
    }
    /**
     * Star list from the last successful star fetch; null until then or after requestData clears
     * it. The star callback notifies with an empty Program list, so listeners read the stars here.
     */
    public List<RespStarList.Star> getStarList(){
        return starData.get(TYPE_STAR);
    }
    /**
     * Returns the cached list for type, or null if it is not loaded, after tagging the action with
     * that type's method and sceneId, matching the tags used in request(). Types without their own
     * branch, such as TYPE_SUBJECT and TYPE_STAR, get the "4"/"2" pair.
     */
    public List<Program> getProgramList(int type){
        if(type==TYPE_RELATE){
            if(action!=null){
                action.method="3";
                action.sceneId="1";
            }
        }else if(type==TYPE_LOOKING){
            if(action!=null){
                action.method="2";
                action.sceneId="3";
            }
        }else if(type==TYPE_HISTORY){
            if(action!=null){
                action.method="0";
                action.sceneId="0";
            }
        }else if(type==TYPE_RANK){
            if(action!=null){
                action.method="1";
                action.sceneId="6";
            }
        }else{
            if(action!=null){
                action.method="4";
                action.sceneId="2";
            }
        }
        return datas.get(type);
    }

    /**
     * Makes type current, then either hands its cached list straight to the listener or starts a
     * fetch whose callback will deliver it. A null or empty cached list counts as missing. While a
     * fetch for the type is in runningTask, further calls return at once; the listener then hears
     * from that fetch's callback, since current already equals type.
     */
    public void request(int type){
        Log.d(TAG, "request type = " + type + ", current = " + current);
        current=type;
        List<Program> data=datas.get(type);
        Log.d(TAG, "request data size = " + ((data != null) ? data.size() : "0"));
        if(data==null || data.size()==0){
            if(runningTask.contains(type)){
                return;
            }else{
                runningTask.add(type);
            }

            // Each branch tags the action, then starts the fetch for that type. Any type not
            // matched above falls through to the per-user requestRecommend().
            if(type==TYPE_RELATE){
                if(action!=null){
                    action.method="3";
                    action.sceneId="1";
                }
                Log.d(TAG, "request id = " + mActivity.id);
                requestRecommend(mActivity.id);
            }else if(type==TYPE_SUBJECT){
                if(action!=null){
                    action.method="0";
                    action.sceneId="0";
                }
                requestSubject(mActivity.seriesId);
            }else if(type==TYPE_LOOKING){
                if(action!=null){
                    action.method="2";
                    action.sceneId="3";
                }
                requestTopData();
            }else if(type==TYPE_HISTORY){
                if(action!=null){
                    action.method="0";
                    action.sceneId="0";
                }
                requestHistoryData();
            }else if(type==TYPE_RANK){
                if(action!=null){
                    action.method="1";
                    action.sceneId="6";
                }
                requestRankData();
            }else{
                if(action!=null){
                    action.method="4";
                    action.sceneId="2";
                }
                requestRecommend();
            }

        }else{
            // Cached path: nothing is fetched, and without a listener nothing happens. The tags
            // mirror getProgramList, so TYPE_SUBJECT takes the "4"/"2" pair here, while the fetch
            // branch gives it "0"/"0".
            if(listener!=null){
                if(type==TYPE_RELATE){
                    if(action!=null){
                        action.method="3";
                        action.sceneId="1";
                    }
                }else if(type==TYPE_LOOKING){
                    if(action!=null){
                        action.method="2";
                        action.sceneId="3";
                    }
                }else if(type==TYPE_HISTORY){
                    if(action!=null){
                        action.method="0";
                        action.sceneId="0";
                    }
                }else if(type==TYPE_RANK){
                    if(action!=null){
                        action.method="1";
                        action.sceneId="6";
                    }
                }else{
                    if(action!=null){
                        action.method="4";
                        action.sceneId="2";
                    }
                }
                listener.onDataChange(type,data);
            }
        }
    }

    /**
     * Warms the image cache with the posters of at most the first seven programs of type,
     * cancelling any earlier pending loads first. Does nothing in minimum-memory mode or when the
     * list is missing or empty. Example: a list of 12 loads 7 posters and a list of 3 loads 3.
     * Programs without poster_list are skipped but still count toward the seven.
     */
    public void preloadImage(int type) {
        if (BusinessConfig.sMinMemoryMode) {
            return;
        }
        List<Program> data = datas.get(type);
        if (data != null && data.size() > 0) {
            Log.d(TAG, "preloadImage type=" + type + ", size=" + data.size());
            imageFetcher.clearTasks();
            String posterSize = PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg);
            int length = Math.min(7, data.size());
            for (int i = 0; i < length; i++) {
                Program program = data.get(i);
                if (program.poster_list != null) {
                    String posterUrl;
                    // Live programs (type 1) use the live poster URL unless the live poster
                    // strategy is 2.
                    if (BusinessConfig.sLivePosterStrategy != 2 && program.type == 1) {
                        posterUrl = program.poster_list.getLiveUrl(true, posterSize);
                    } else {
                        posterUrl = program.poster_list.getUrl(true, posterSize);
                    }
                    imageFetcher.loadImage(posterUrl, null);
                }
            }
        }
    }

    /**
     * Adds templatekey only when the activity has one; every request builder here calls this.
     */
    private void addFixedParams(RequestParams params) {
        if (mActivity.templateKey != null) {
            params.put("templatekey", mActivity.templateKey);
        }
    }

    // relate
    private void requestRecommend(final String id) {
        // Related list for the given id. When a label is configured it queries by label instead,
        // from page 1, and the id is not sent. Either way, the label or id used is also stored in
        // action.curr_column.
        String url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_ID;
        RequestParams req = HomedDataManager.getRequestParams();

        if (!TextUtils.isEmpty(BusinessConfig.sVodRecommendRelatedByLabel)) {
            url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_LABEL;
            // if the activity has no label, fall back to the configured one.
            req.put("label", (mActivity.label == null) ? BusinessConfig.sVodRecommendRelatedByLabel : mActivity.label);
            req.put("pageidx", "1");
            req.put("pagenum", String.valueOf(pageNum));
            if (action!=null){
                action.curr_column = (mActivity.label == null) ? BusinessConfig.sVodRecommendRelatedByLabel : mActivity.label;
            }
        } else {
            req.put("id", id);
            req.put("num", "" + pageNum);
            if (action!=null){
                action.curr_column=id;
            }
        }

        // Provider id is added only when configured; isdesc and postersize are always sent.
        if (!TextUtils.isEmpty(BusinessConfig.sVodRecommendProviderId)) {
            req.put("providerid", BusinessConfig.sVodRecommendProviderId);
        }
        req.put("isdesc", "0");
        req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
        addFixedParams(req);

        // When the ext option is exactly "1", origin fields are added for activity type "2" or
        // "4"; any other type adds none. For "2", origtype is sent even when vodInfo or
        // originalinfo is missing, in which case the two ids are left out.
        String enableExtendParams = BusinessConfig.getExtOption("vod.recommend.extend.params");
        Log.d(TAG, "requestRecommend enableExtendParams = " + enableExtendParams + ", type = " + mActivity.type);
        if (TextUtils.equals(enableExtendParams, "1")) {
            if (TextUtils.equals("2", mActivity.type)) {
                if (mActivity.vodInfo != null && mActivity.vodInfo.originalinfo != null) {
                    req.put("origsid", mActivity.vodInfo.originalinfo.seriesid);
                    req.put("origpid", mActivity.vodInfo.originalinfo.programid);
                }
                req.put("origtype", "3");
            } else if (TextUtils.equals("4", mActivity.type)) {
                req.put("origchnlid", mActivity.chnlid);
                req.put("origpid", mActivity.originalId);
                req.put("origtype", "2");
            }
        }
        // Root URL and serializer are set on the shared helper immediately before the async call,
        // as every request here does.
        ServiceHelper sh = serviceHelper;
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(mActivity, req, RespRecommendList.class, new ServiceHelper.ResponseHandlerT<RespRecommendList>() {

            @Override
            public void onResponse(boolean success, RespRecommendList rsp) {
                // Success needs a non-null response, a non-null recommend_list and ret 0. Anything
                // else reports null to the listener, but only if relate is current.
                int type =TYPE_RELATE;
                try {
                    if (rsp != null &&
                            rsp.recommend_list != null &&
                            rsp.ret == 0) {
                        // The list from getMergedList is what gets cached and delivered; the loops
                        // below only log each sub-list and its programs.
                        List<Program> results = rsp.getMergedList();
                        Log.d(TAG,"TYPE_RELATE:"+results.size()+", request_id = "+rsp.request_id);
                        for (RecommendSubList rs: rsp.recommend_list) {
                            Log.d(TAG,"TYPE_RELATE: recommend_list = "+rs.name);
                            for (Program p:rs.list) {
                                Log.d(TAG,"TYPE_RELATE: program List = "+p.name);
                            }
                        }
                        rsp.setRequestId(results);
                        datas.put(type, results);
                        dataUpdateTime.put(type, SystemClock.elapsedRealtime());
                        // Posters are preloaded only when no listener is attached. With a
                        // listener, notifyDataChange passes the list on instead, subject to the
                        // current type.
                        if(listener==null){
                            preloadImage(type);
                        }
                        notifyDataChange(type,results);
                    } else {
                        //获取失败
                        if(current==type && listener!=null){
                            Log.e(TAG,"error:"+(rsp==null ? "" : rsp.ret_msg));
                            listener.onDataChange(type,null);
                        }
                    }
                    // Removed on both success and failure so a later request() can fetch again;
                    // the catch does the same when anything above throws.
                    runningTask.remove(type);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (runningTask != null) {
                        runningTask.remove(type);
                    }
                }
            }
        });
    }
    // subject
    private void requestSubject(final String id) {
        // Subject list for the series id that request() takes from the activity, first page of
        // pageNum entries.
        String url = HomedAPI.MEDIA_SERIES_GET_SUBJECT_LIST;
        RequestParams req = HomedDataManager.getRequestParams();
        req.put("seriesid", id);
        req.put("pagenum", pageNum + "");
        req.put("pageidx", "1");
        addFixedParams(req);

        ServiceHelper sh = serviceHelper;
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(mActivity, req, RespSubjectList.class, new ServiceHelper.ResponseHandlerT<RespSubjectList>() {

            @Override
            public void onResponse(boolean success, RespSubjectList rsp) {
                // Same outcome rules as the relate callback, keyed by TYPE_SUBJECT.
                int type =TYPE_SUBJECT;
                try {
                    if (rsp != null &&
                            rsp.subject_list != null &&
                            rsp.ret == 0) {
                        List<Program> results = rsp.subject_list;
                        for (Program program:results) {
                            if (program.type==0){ //内容类型为0时强制改为21
                                program.type=21;
                            }
                        }
                        Log.d(TAG,"TYPE_SUBJECT:"+results.size());
                        datas.put(type, results);
                        dataUpdateTime.put(type, SystemClock.elapsedRealtime());
                        if(listener==null){
                            preloadImage(type);
                        }
                        notifyDataChange(type,results);
                    } else {
                        //获取失败
                        if(current==type && listener!=null){
                            Log.e(TAG,"error:"+(rsp==null ? "" : rsp.ret_msg));
                            listener.onDataChange(type,null);
                        }
                    }
                    runningTask.remove(type);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (runningTask != null) {
                        runningTask.remove(type);
                    }
                }
            }
        });
    }

    /**
     * Delivers results only when a listener exists and one of these holds: type is current,
     * current is -1, or type is TYPE_STAR. Star results therefore reach the listener whatever type
     * is current.
     */
    public void notifyDataChange(int type, List<Program> results) {
        if((current==-1 || current==type || type==TYPE_STAR) && listener!=null){
            Log.d(TAG,"notifyDataChange type="+type);
            listener.onDataChange(type,results);
        }
    }

    private void requestStars(final String starid) {
        // Star entries for the given star id. Poster size depends only on the circular-actor
        // setting: 160x160 when it is set, otherwise 320x400.
        Log.d(TAG, "requestStars starid=" + starid);
        String url = HomedAPI.BAIKE_GET_LIST;
        RequestParams requestParams = HomedDataManager.getRequestParams();
        requestParams.put("pageidx", "1");
        requestParams.put("pagenum", String.valueOf(pageNum));
        requestParams.put("sublemmaid", starid);
        if (BusinessConfig.sUserDetailCircularActor) {
            requestParams.put("postersize", "160x160");
        } else {
            requestParams.put("postersize", "320x400");
        }
        addFixedParams(requestParams);

        ServiceHelper sh = serviceHelper;
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(mActivity, requestParams, RespStarList.class, new ServiceHelper.ResponseHandlerT<RespStarList>() {

            @Override
            public void onResponse(boolean success, RespStarList rsp) {
                int type =TYPE_STAR;
                try {
                    if (rsp != null &&
                            rsp.list != null &&
                            rsp.ret == 0) {
                        // Stars go into starData, not datas, so getProgramList and request never
                        // return them; the notification carries an empty Program list.
                        starData.put(type, rsp.list);
                        dataUpdateTime.put(type, SystemClock.elapsedRealtime());
                        if(listener==null){
                            preloadImage(type);
                        }
                        notifyDataChange(type,new ArrayList<Program>());
                    } else {
                        //获取失败
                        if(current==type && listener!=null){
                            Log.e(TAG,"error:"+(rsp==null ? "" : rsp.ret_msg));
                            listener.onDataChange(type,null);
                        }
                    }
                    runningTask.remove(type);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (runningTask != null) {
                        runningTask.remove(type);
                    }
                }
            }
        });
    }
    /**
     * Per-user recommendations. A configured content-type list is sent together with its own
     * configured num; otherwise only num = pageNum is sent. When the user-recommend type is 1 or 2
     * and the activity has a positive contentType, contenttype is put again with that value.
     */
    private void requestRecommend() {
        RequestParams req = HomedDataManager.getRequestParams();
        String url=HomedAPI.RECOMMEND_GET_RECOMMEND_BY_USER;

        final String recommendByUserContentTypes = BusinessConfig.sRecommendByUserContentTypes;
        final String recommendByUserNum = BusinessConfig.sRecommendByUserNum;
        if (!TextUtils.isEmpty(recommendByUserContentTypes)) {
            req.put("contenttype", recommendByUserContentTypes);
            req.put("num", recommendByUserNum);
        } else {
            req.put("num", ""+pageNum);
        }
        if ((BusinessConfig.sRecommendByUserType == 1 || BusinessConfig.sRecommendByUserType == 2) && mActivity.contentType > 0) {
            req.put("contenttype", "" + mActivity.contentType);
        }
        req.put("isdesc","0");
        req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
        addFixedParams(req);

        ServiceHelper sh = serviceHelper;
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(mActivity, req, RespRecommendList2.class, new ServiceHelper.ResponseHandlerT<RespRecommendList2>() {
            @Override
            public void onResponse(boolean success, RespRecommendList2 rsp) {
                int type =TYPE_RECOMMEND;
                try {
                    if (rsp != null && rsp.recommend_list != null &&
                            rsp.ret == 0) {
                        List<Program> results = rsp.recommend_list;
                        // With sPosterHistoryForceSeries, each type-2 program whose series_id
                        // differs from its id has every occurrence of the id text in its poster
                        // directory replaced by the series id. Example: id 1234 and series_id 1200
                        // turn dir "a/1234/" into "a/1200/".
                        if (BusinessConfig.sPosterHistoryForceSeries) {
                            for (Program p : results) {
                                if (p.type == 2) {
                                    if (p.series_id != p.id) {
                                        p.poster_list.dir = p.poster_list.dir.replace(String.valueOf(p.id), String.valueOf(p.series_id));
                                    }
                                }
                            }
                        }
                        Log.d(TAG,"TYPE_RECOMMEND:"+results.size()+", request_id = "+rsp.request_id);
                        rsp.setRequestId(results);
                        datas.put(type, results);
                        dataUpdateTime.put(type, SystemClock.elapsedRealtime());
                        // No image preload on this path; notifyDataChange applies the usual
                        // current-type rule.
                        notifyDataChange(type,results);
                    }else {
                        if(current==type && listener!=null){
                            Log.e(TAG,"error:"+(rsp==null ? "" : rsp.ret_msg));
                            listener.onDataChange(type,null);
                        }
                    }
                    runningTask.remove(type);
                }catch (Exception e){
                    e.printStackTrace();
                    if (runningTask != null) {
                        runningTask.remove(type);
                    }
                }
            }
        });

    }

    /**
     * Watch history, first page of pageNum entries.
     */
    private void requestHistoryData() {
        String url = HomedAPI.HISTORY_GET_LIST;
        RequestParams req = HomedDataManager.getRequestParams();
        req.put("pageidx", "1");
        req.put("pagenum", ""+pageNum);
        req.put("isdesc","0");
        req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));

        ServiceHelper sh = serviceHelper;
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        addFixedParams(req);
        sh.callServiceAsync(mActivity, req, RespHistoryList.class, new ServiceHelper.ResponseHandlerT<RespHistoryList>() {

            @Override
            public void onResponse(boolean success, RespHistoryList rsp) {
                int type =TYPE_HISTORY;
                try {
                    if (rsp != null &&
                            rsp.list != null &&
                            rsp.ret == 0) {
                        Log.d(TAG,"TYPE_HISTORY:"+rsp.list.size());
                        // Copied into a new ArrayList, so the cached list is a different object
                        // from rsp.list. The listener is told only when history is current; unlike
                        // notifyDataChange, a current of -1 does not count.
                        List<Program> results = new ArrayList<Program>(rsp.list);
                        datas.put(type, results);
                        dataUpdateTime.put(type, SystemClock.elapsedRealtime());
                        if(current==type && listener!=null){
                            listener.onDataChange(type,results);
                        }
                    }else {
                        if(current==type && listener!=null){
                            Log.e(TAG,"error:"+(rsp==null ? "" : rsp.ret_msg));
                            listener.onDataChange(type,null);
                        }
                    }
                    runningTask.remove(type);
                }catch (Exception e){
                    e.printStackTrace();
                    if (runningTask != null) {
                        runningTask.remove(type);
                    }
                }
            }
        });
    }

    /**
     * Rank list across content types. A configured list is used as is; when none is configured,
     * the built-in list of 12 types is used and the disable flags can drop entries from it.
     */
    private void requestRankData() {
        String url = HomedAPI.RANK_GET_LIST;
        RequestParams req = HomedDataManager.getRequestParams();
        List<Integer> contentTypes = BusinessConfig.sRecommendContentTypes;
        if (contentTypes == null) {
            contentTypes = Arrays.asList(1001, 1100, 1101, 1102, 1103, 1104, 1105, 1106, 1107, 1112, 1113,
                    1114);
        }
        // Builds two parallel pipe-separated strings, one "1" per kept type. Example: the built-in
        // list with only news disabled keeps 11 types, so contenttype is
        // "1001|1100|1101|1102|1103|1105|1106|1107|1112|1113|1114" and num is eleven 1s joined by
        // pipes. If every type is dropped, both strings are empty.
        StringBuilder typeBuilder = new StringBuilder();
        StringBuilder numBuilder = new StringBuilder();
        for (Integer type : contentTypes) {
            // Disable flags are checked only for the built-in list; a configured list is never
            // filtered.
            if (BusinessConfig.sRecommendContentTypes == null) {
                if ((BusinessConfig.sDisableLiveRank && type == 1001)
                        || (BusinessConfig.sDisableApps && type == 1113)
                        || (BusinessConfig.sDisableNews && type == 1104)
                        || (BusinessConfig.sDisableStars && type == 1112)
                        || (BusinessConfig.sDisableMusics && type == 1103)) {
                    continue;
                }
            }
            if (typeBuilder.length() > 0) {
                typeBuilder.append("|");
                numBuilder.append("|");
            }
            typeBuilder.append(type);
            numBuilder.append("1");
        }
        req.put("contenttype", typeBuilder.toString());
        req.put("num", numBuilder.toString());
        req.put("isdesc", "0");
        req.put("accordtype", "0");
        req.put("period", "1");
        req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));

        addFixedParams(req);
        ServiceHelper sh = serviceHelper;
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        sh.callServiceAsync(mActivity, req, RespTopList.class, new ServiceHelper.ResponseHandlerT<RespTopList>() {

            @Override
            public void onResponse(boolean success, RespTopList rsp) {
                int type =TYPE_RANK;
                try {
                    if (rsp != null &&
                            rsp.top_list != null &&
                            rsp.ret == 0) {
                        // The merged top lists are cached, and the listener hears only when rank
                        // is current.
                        List<Program> results = rsp.getMergedList();
                        Log.d(TAG,"TYPE_RANK:"+results.size());
                        datas.put(type, results);
                        dataUpdateTime.put(type, SystemClock.elapsedRealtime());
                        Log.e(TAG,"rank success data.size:"+results.size());
                        if(current==type && listener!=null){
                            listener.onDataChange(type,results);
                        }
                    }else {
                        if(current==type && listener!=null){
                            Log.e(TAG,"error:"+(rsp==null ? "" : rsp.ret_msg));
                            listener.onDataChange(type,null);
                        }
                    }
                    runningTask.remove(type);
                }catch (Exception e){
                    e.printStackTrace();
                    if (runningTask != null) {
                        runningTask.remove(type);
                    }
                }
            }
        });
    }

    /**
     * Top chart stored under TYPE_LOOKING, with fixed content type 1100, chart type 2 and pageNum
     * entries. The response is parsed with the history response class and its list field is read.
     */
    private void requestTopData() {
        String url = HomedAPI.TOP_GET_LIST;
        RequestParams req = HomedDataManager.getRequestParams();
        req.put("contenttype", "1100");
        req.put("num", ""+pageNum);
        req.put("charttype","2");
        req.put("isdesc","0");
        req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));

        ServiceHelper sh = serviceHelper;
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);
        addFixedParams(req);
        sh.callServiceAsync(mActivity, req, RespHistoryList.class, new ServiceHelper.ResponseHandlerT<RespHistoryList>() {

            @Override
            public void onResponse(boolean success, RespHistoryList rsp) {
                int type =TYPE_LOOKING;
                try {
                    if (rsp != null &&
                            rsp.list != null &&
                            rsp.ret == 0) {
                        Log.d(TAG,"TYPE_RANK:"+rsp.list.size());
                        // Copied and delivered the same way as history: the listener is told only
                        // when looking is current.
                        List<Program> results = new ArrayList<Program>(rsp.list);
                        datas.put(type, results);
                        dataUpdateTime.put(type, SystemClock.elapsedRealtime());
                        if(current==type && listener!=null){
                            listener.onDataChange(type,results);
                        }
                    }else {
                        if(current==type && listener!=null){
                            Log.e(TAG,"error:"+(rsp==null ? "" : rsp.ret_msg));
                            listener.onDataChange(type,null);
                        }
                    }
                    runningTask.remove(type);
                }catch (Exception e){
                    e.printStackTrace();
                    if (runningTask != null) {
                        runningTask.remove(type);
                    }
                }
            }
        });
    }

    /**
     * Receives a type's list: the programs on success, null when the fetch for the current type
     * fails, or an empty list for TYPE_STAR.
     */
    public interface OnDataChangeListener{
        void onDataChange(int type, List<Program> datas);
    }
}
